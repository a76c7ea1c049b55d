package punchy;

/**
 * State shared across the mod.
 */
public final class Punchy {
    /**
     * Name of the compat profile the tuning save writes to (for example "items_compat"). Null or
     * blank means a normal save into the user's tuning file.
     */
    public static String ACTIVE_COMPAT_EDIT_TARGET;

    private Punchy() {
    }
}
