package punchy.client.render;

import java.util.EnumMap;
import java.util.Map;

/**
 * Placement of the fluid drawn inside a held water, lava or milk bucket, per kind. A kind without
 * a profile is drawn unadjusted.
 */
public final class FluidProxyTuning {
    private static final Map<Kind, Profile> PROFILES = new EnumMap<>(Kind.class);

    private FluidProxyTuning() {
    }

    public enum Kind {
        WATER, LAVA, MILK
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

    public static void apply(Kind kind, Profile profile) {
        PROFILES.put(kind, profile);
    }

    /** The kind's profile, or null when it has none. */
    public static Profile get(Kind kind) {
        return PROFILES.get(kind);
    }

    /** Back to no profile. */
    public static void reset(Kind kind) {
        PROFILES.remove(kind);
    }
}
