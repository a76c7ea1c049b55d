package punchy.client.render;

/**
 * Global state that holds the vanilla use animation of the item model back while a clip animates
 * the use. A clip carrying a mesh trigger (start_mesh_animation, loadstart, load_start) suppresses
 * it until the trigger is reached. force is a separate switch that callers set around a model
 * resolve to read the idle (not in use) model.
 */
public final class UseAnimationSuppressor {
    private static boolean suppressed;
    private static boolean forced;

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
     * Ends the suppression, at the mesh trigger or when the item is no longer used: the vanilla
     * animation runs from here.
     */
    public static void release() {
        suppressed = false;
    }
}
