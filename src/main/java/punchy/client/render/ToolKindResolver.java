package punchy.client.render;

import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_7923;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

/**
 * Tells which tool kind a stack is: an empty hand, the kind its item's tuning entry names, a tool
 * by the last word of its item id ("minecraft:golden_pickaxe" is a pickaxe), a block item, or the
 * fallback.
 */
public final class ToolKindResolver {
    private ToolKindResolver() {
    }

    public static VanillaFirstPersonItemLayer.ToolKind resolveItemKind(class_1799 stack, VanillaFirstPersonItemLayer.ToolKind fallback) {
        if (stack == null || stack.method_7960()) {
            return VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
        }
        VanillaFirstPersonItemLayer.ToolKind tuned = ToolTuning.getSpecificKind(stack);
        if (tuned != null) {
            return tuned;
        }
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        String word = path.substring(path.lastIndexOf('_') + 1);
        VanillaFirstPersonItemLayer.ToolKind tool = switch (word) {
            case "sword" -> VanillaFirstPersonItemLayer.ToolKind.SWORD;
            case "axe" -> VanillaFirstPersonItemLayer.ToolKind.AXE;
            case "pickaxe" -> VanillaFirstPersonItemLayer.ToolKind.PICKAXE;
            case "shovel" -> VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
            case "hoe" -> VanillaFirstPersonItemLayer.ToolKind.HOE;
            case "mace" -> VanillaFirstPersonItemLayer.ToolKind.MACE;
            case "spear" -> VanillaFirstPersonItemLayer.ToolKind.SPEAR;
            case "trident" -> VanillaFirstPersonItemLayer.ToolKind.TRIDENT;
            default -> null;
        };
        if (tool != null) {
            return tool;
        }
        if (stack.method_7909() instanceof class_1747) {
            return VanillaFirstPersonItemLayer.ToolKind.BLOCK;
        }
        return fallback;
    }

    /**
     * The arm kind named like the stack's item kind, else the fallback.
     */
    public static PlayerArmModelLayer.ToolKind resolveArmKind(class_1799 stack, PlayerArmModelLayer.ToolKind fallback) {
        VanillaFirstPersonItemLayer.ToolKind itemKind = resolveItemKind(stack, null);
        if (itemKind != null) {
            for (PlayerArmModelLayer.ToolKind armKind : PlayerArmModelLayer.ToolKind.values()) {
                if (armKind.name().equals(itemKind.name())) {
                    return armKind;
                }
            }
        }
        return fallback;
    }
}
