package punchy.client.renderer.layer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import punchy.client.renderer.layer.PlayerArmModelLayer.ToolKind;

/**
 * First-person arm poses: one global pose per hand, one per arm kind and hand, and per-item
 * poses. Values are absolute (the global pose included). A kind side stays attached to the global
 * pose, copying it whenever the global changes, until a pose of its own is marked detached. An
 * item side made on demand by {@link #getSpecificProfile} follows its kind until it is committed
 * or applied.
 */
public final class ArmToolTuning {
    private static final Profile[] GLOBAL = new Profile[2];
    private static final Map<ToolKind, Profile[]> KINDS = new EnumMap<>(ToolKind.class);
    private static final Map<ToolKind, boolean[]> ATTACHED = new EnumMap<>(ToolKind.class);
    private static final Map<class_2960, Specific> SPECIFICS = new HashMap<>();

    static {
        resetDefaults();
    }

    private ArmToolTuning() {
    }

    /**
     * Offsets in blocks, rotations in degrees. {@code Profile(1,0,0,0,0,0,0)} is the identity.
     */
    public static final class Profile {
        public float scale;
        public float offX, offY, offZ;
        public float rotX, rotY, rotZ;

        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
        }

        /** The same pose for the other hand: X offset, Y and Z rotations negated. */
        public Profile mirror() {
            return new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ);
        }

        private Profile copy() {
            return new Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        private void set(Profile p) {
            scale = p.scale;
            offX = p.offX;
            offY = p.offY;
            offZ = p.offZ;
            rotX = p.rotX;
            rotY = p.rotY;
            rotZ = p.rotZ;
        }
    }

    /** One tuned item: its arm kind and the pose of each hand (null when not tuned). */
    public record SpecificSnapshot(ToolKind kind, Profile right, Profile left) {
    }

    private static final class Specific {
        ToolKind kind;
        final Profile[] profiles = new Profile[2];
        /** False while a side only follows its kind. */
        final boolean[] explicit = new boolean[2];
    }

    private static int side(boolean left) {
        return left ? 1 : 0;
    }

    private static Profile copyOf(Profile p) {
        return p == null ? null : p.copy();
    }

    /** Identity global poses, every kind attached to them, no item poses. */
    public static void resetDefaults() {
        GLOBAL[0] = new Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        GLOBAL[1] = new Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        for (ToolKind kind : ToolKind.values()) {
            KINDS.put(kind, new Profile[]{GLOBAL[0].copy(), GLOBAL[1].copy()});
            ATTACHED.put(kind, new boolean[]{true, true});
        }
        SPECIFICS.clear();
    }

    public static Profile getGlobal(boolean left) {
        return GLOBAL[side(left)];
    }

    public static Profile snapshotGlobal(boolean left) {
        return copyOf(getGlobal(left));
    }

    public static void applyGlobal(boolean left, Profile profile) {
        GLOBAL[side(left)] = profile;
        follow();
    }

    /** Takes an in-place edit of {@link #getGlobal} into the kinds and items that follow it. */
    public static void commitGlobal(boolean left) {
        follow();
    }

    public static Profile get(ToolKind kind, boolean left) {
        Profile[] profiles = KINDS.get(kind);
        return profiles == null ? null : profiles[side(left)];
    }

    public static Profile snapshot(ToolKind kind, boolean left) {
        return copyOf(get(kind, left));
    }

    public static void apply(ToolKind kind, boolean left, Profile profile) {
        KINDS.get(kind)[side(left)] = profile;
    }

    public static boolean isKindAttached(ToolKind kind, boolean left) {
        return ATTACHED.get(kind)[side(left)];
    }

    public static void markKindDetached(ToolKind kind, boolean left) {
        ATTACHED.get(kind)[side(left)] = false;
        follow();
    }

    /** Stores the item's arm poses; a null side keeps what the item had. */
    public static void applySpecific(class_2960 id, ToolKind kind, Profile right, Profile left) {
        Specific specific = SPECIFICS.computeIfAbsent(id, key -> new Specific());
        specific.kind = kind;
        if (right != null) {
            specific.profiles[0] = right;
            specific.explicit[0] = true;
        }
        if (left != null) {
            specific.profiles[1] = left;
            specific.explicit[1] = true;
        }
    }

    /**
     * The item's live pose for that hand. An item without one gets a copy of its kind's pose,
     * which follows the kind until {@link #commitSpecific} is called.
     */
    public static Profile getSpecificProfile(class_2960 id, ToolKind kind, boolean left) {
        Specific specific = SPECIFICS.computeIfAbsent(id, key -> new Specific());
        if (specific.kind == null) {
            specific.kind = kind;
        }
        int side = side(left);
        if (specific.profiles[side] == null) {
            specific.profiles[side] = copyOf(get(specific.kind, left));
        }
        return specific.profiles[side];
    }

    /** Makes an in-place edit of {@link #getSpecificProfile} the item's own pose. */
    public static void commitSpecific(class_2960 id, boolean left) {
        Specific specific = SPECIFICS.get(id);
        if (specific != null && specific.profiles[side(left)] != null) {
            specific.explicit[side(left)] = true;
        }
    }

    /** True when the stack's item has an arm pose of its own for that hand. */
    public static boolean hasSpecificProfile(class_1799 stack, boolean left) {
        Specific specific = specificOf(stack);
        return specific != null && specific.explicit[side(left)];
    }

    /** The stack's item pose for that hand, else the kind's pose. */
    public static Profile resolveProfile(class_1799 stack, ToolKind kind, boolean left) {
        Specific specific = specificOf(stack);
        if (specific != null && specific.profiles[side(left)] != null) {
            return specific.profiles[side(left)];
        }
        return get(kind, left);
    }

    public static Map<class_2960, SpecificSnapshot> snapshotSpecifics() {
        Map<class_2960, SpecificSnapshot> out = new HashMap<>();
        for (Map.Entry<class_2960, Specific> entry : SPECIFICS.entrySet()) {
            Specific specific = entry.getValue();
            out.put(entry.getKey(), new SpecificSnapshot(specific.kind, copyOf(specific.profiles[0]), copyOf(specific.profiles[1])));
        }
        return out;
    }

    private static Specific specificOf(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        return SPECIFICS.get(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /** Copies the global pose into attached kinds, then each kind's pose into the item sides that follow it. */
    private static void follow() {
        for (ToolKind kind : ToolKind.values()) {
            for (int side = 0; side < 2; side++) {
                Profile[] profiles = KINDS.get(kind);
                if (ATTACHED.get(kind)[side] && GLOBAL[side] != null) {
                    if (profiles[side] == null) {
                        profiles[side] = GLOBAL[side].copy();
                    } else {
                        profiles[side].set(GLOBAL[side]);
                    }
                }
            }
        }
        for (Specific specific : SPECIFICS.values()) {
            for (int side = 0; side < 2; side++) {
                Profile kindProfile = get(specific.kind, side == 1);
                if (!specific.explicit[side] && specific.profiles[side] != null && kindProfile != null) {
                    specific.profiles[side].set(kindProfile);
                }
            }
        }
    }
}
