package punchy.client.renderer.layer;

/**
 * The global pose of each first-person arm mesh, applied before the skin is drawn: translate,
 * rotate X, Y, Z in degrees, then scale. A hand without a pose is drawn unadjusted.
 */
public final class ArmMeshTuning {
    private static Profile right;
    private static Profile left;

    private ArmMeshTuning() {
    }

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
    }

    /** The live pose of that hand, or null when it has none. */
    public static Profile getGlobal(boolean leftArm) {
        return leftArm ? left : right;
    }

    /** A copy of that hand's pose, or null when it has none. */
    public static Profile snapshotGlobal(boolean leftArm) {
        Profile p = getGlobal(leftArm);
        return p == null ? null : new Profile(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
    }

    public static void applyGlobal(boolean leftArm, Profile profile) {
        if (leftArm) {
            left = profile;
        } else {
            right = profile;
        }
    }

    public static void resetGlobal(boolean leftArm) {
        applyGlobal(leftArm, null);
    }

    public static void resetDefaults() {
        resetGlobal(false);
        resetGlobal(true);
    }
}
