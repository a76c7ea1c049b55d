package punchy.client.tuning;

/**
 * The tuning keys. The workbench and settings keys (F9, F8) are TuningEditorKeybinds'.
 */
public final class TuningKeybinds {
    private TuningKeybinds() {
    }

    public static void register() {
        // No tuning action beside the workbench and settings keys has a key of its own, so none is registered here.
    }
}
