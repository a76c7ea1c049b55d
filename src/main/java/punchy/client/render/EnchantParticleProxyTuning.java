package punchy.client.render;

import java.util.EnumMap;
import java.util.Map;

/**
 * Placement of the enchantment particles around a held enchanted book, per kind and hand. A kind
 * without a profile for a hand is drawn unadjusted in that hand.
 */
public final class EnchantParticleProxyTuning {
    private static final Map<Kind, Profile> RIGHT = new EnumMap<>(Kind.class);
    private static final Map<Kind, Profile> LEFT = new EnumMap<>(Kind.class);

    private EnchantParticleProxyTuning() {
    }

    public enum Kind {
        BOOK
    }

    /**
     * Offsets in blocks, rotations in degrees. The constructor takes the scale last.
     */
    public static final class Profile {
        public float offX, offY, offZ;
        public float rotX, rotY, rotZ;
        public float scale;

        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.scale = scale;
        }
    }

    public static void apply(Kind kind, boolean left, Profile profile) {
        (left ? LEFT : RIGHT).put(kind, profile);
    }

    /** The kind's profile for that hand, or null when it has none. */
    public static Profile get(Kind kind, boolean left) {
        return (left ? LEFT : RIGHT).get(kind);
    }

    /** Back to no profile for that hand. */
    public static void reset(Kind kind, boolean left) {
        (left ? LEFT : RIGHT).remove(kind);
    }
}
