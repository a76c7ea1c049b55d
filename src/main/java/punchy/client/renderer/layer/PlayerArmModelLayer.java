package punchy.client.renderer.layer;

/**
 * Holds the arm tool kinds that arm tuning is keyed by. An item kind with the same constant name
 * shares that kind's arm pose; every other item uses AXE.
 */
public final class PlayerArmModelLayer {
    private PlayerArmModelLayer() {
    }

    public enum ToolKind {
        EMPTY_HAND,
        AXE
    }
}
