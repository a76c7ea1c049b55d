package punchy.client.render;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_7923;

/**
 * Draws a held chest, trapped chest or ender chest as the chest model (base, lid and latch) with
 * its entity texture, under the game's held-block display transform.
 */
public final class ChestInHandRenderer {
    /**
     * The game's single chest model, in block pixels: a 14×10×14 base, a 14×5×14 lid on top and
     * the latch on the front.
     */
    private static final class_630 MODEL = InHandBlockEntityRenderer.group(
            InHandBlockEntityRenderer.box(0, 19, 1f, 0f, 1f, 14f, 10f, 14f, 64f, 64f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 0, 1f, 0f, 0f, 14f, 5f, 14f, 64f, 64f), 0f, 9f, 1f, 0f, 0f, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 0, 7f, -2f, 14f, 2f, 4f, 1f, 64f, 64f), 0f, 8f, 0f, 0f, 0f, 0f));

    private ChestInHandRenderer() {
    }

    public static boolean isChestStack(class_1799 stack) {
        return texture(stack) != null;
    }

    /**
     * True when drawn, which is whenever the stack is a chest.
     */
    public static boolean tryRender(class_1799 stack, class_1268 hand, class_4587 poseStack, class_4597 buffer, int light) {
        class_2960 texture = texture(stack);
        if (texture == null || poseStack == null || buffer == null) return false;
        poseStack.method_22903();
        InHandBlockEntityRenderer.HELD_BLOCK_DISPLAY.method_3392(InHandBlockEntityRenderer.isLeftArm(hand), poseStack);
        poseStack.method_46416(-0.5f, -0.5f, -0.5f);
        MODEL.method_22698(poseStack, buffer.getBuffer(class_1921.method_23578(texture)), light, class_4608.field_21444);
        poseStack.method_22909();
        return true;
    }

    private static class_2960 texture(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (!"minecraft".equals(id.method_12836())) return null;
        String name = switch (id.method_12832()) {
            case "chest" -> "normal";
            case "trapped_chest" -> "trapped";
            case "ender_chest" -> "ender";
            default -> null;
        };
        return name == null ? null : class_2960.method_60655("minecraft", "textures/entity/chest/" + name + ".png");
    }
}
