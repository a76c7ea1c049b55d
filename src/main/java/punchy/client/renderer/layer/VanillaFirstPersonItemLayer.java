package punchy.client.renderer.layer;

/**
 * Holds the item tool kinds that item tuning, custom animation rules and the state machines are
 * keyed by. The constant names are the keys of the tuning file's "item" section.
 */
public final class VanillaFirstPersonItemLayer {
    private VanillaFirstPersonItemLayer() {
    }

    public enum ToolKind {
        EMPTY_HAND,
        SWORD,
        AXE,
        PICKAXE,
        SHOVEL,
        HOE,
        MACE,
        SPEAR,
        TRIDENT,
        BLOCK,
        INGREDIENT
    }
}
