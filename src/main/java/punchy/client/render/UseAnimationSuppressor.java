package punchy.client.render;

/**
 * Global state that holds the vanilla use animation of the item model back while a clip animates
 * the use. A clip carrying a mesh trigger (start_mesh_animation, loadstart, load_start) suppresses
 * it until the trigger is reached; the release then records the game tick and the remaining use
 * ticks, from which the item-model properties measure the draw. force is a separate switch that
 * callers set around a model resolve to read the idle (not in use) model.
 */
public final class UseAnimationSuppressor {
    private static boolean suppressed;
    private static boolean forced;
    /** Game tick of the release, or -1. */
    private static long releaseStartTick = -1L;
    /** The player's remaining use ticks at the release, or -1. */
    private static int releaseStartRemainingTicks = -1;
    /** The player's remaining use ticks when the mesh animation started, or -1. */
    private static int meshStartRemainingTicks = -1;

    private UseAnimationSuppressor() {
    }

    public static void suppress() {
        suppressed = true;
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    public static void force(boolean force) {
        forced = force;
    }

    public static boolean isForced() {
        return forced;
    }

    /**
     * Ends the suppression at the mesh trigger: the vanilla animation runs from here, measured
     * from this tick and these remaining use ticks.
     */
    public static void release(long gameTick, int remainingUseTicks) {
        suppressed = false;
        releaseStartTick = gameTick;
        releaseStartRemainingTicks = remainingUseTicks;
        meshStartRemainingTicks = remainingUseTicks;
    }

    /**
     * Ends the suppression and forgets the recorded start points, when the item is no longer used.
     */
    public static void reset() {
        suppressed = false;
        clearReleaseStart();
        clearMeshStart();
    }

    public static void clearReleaseStart() {
        releaseStartTick = -1L;
        releaseStartRemainingTicks = -1;
    }

    public static void clearMeshStart() {
        meshStartRemainingTicks = -1;
    }

    public static long getReleaseStartTick() {
        return releaseStartTick;
    }

    public static int getReleaseStartRemainingTicks() {
        return releaseStartRemainingTicks;
    }

    public static int getMeshStartRemainingTicks() {
        return meshStartRemainingTicks;
    }
}
