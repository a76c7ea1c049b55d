package punchy.client.debug;

/**
 * Debug positioning for the first-person view. While enabled, both arms and items are moved by the
 * offsets below and a pivot marker is drawn at the item pivot. Offsets are in pixels, rotations in
 * degrees.
 */
public final class PunchyDebug {
    public static boolean DEBUG_POSITION_ENABLED = false;
    public static float POS_X = 0f;
    public static float POS_Y = 0f;
    public static float POS_Z = 0f;
    public static float ROT_X = 0f;
    public static float ROT_Y = 0f;
    public static float ROT_Z = 0f;

    private PunchyDebug() {
    }

    public static void setDebugPositionEnabled(boolean enabled) {
        DEBUG_POSITION_ENABLED = enabled;
    }
}
