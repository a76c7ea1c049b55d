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
 * Draws a held minecart (of any kind) as a small minecart model with its entity texture.
 */
public final class MinecartInHandRenderer {
    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final class_2960 TEXTURE = class_2960.method_60655("minecraft", "textures/entity/minecart.png");
    /**
     * The game's minecart model in entity pixels: the floor and four walls.
     */
    private static final class_630 MODEL = InHandBlockEntityRenderer.group(
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 10, -10f, -8f, -1f, 20f, 16f, 2f, 64f, 32f), 0f, 4f, 0f, HALF_PI, 0f, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 0, -8f, -9f, -1f, 16f, 8f, 2f, 64f, 32f), -9f, 4f, 0f, 0f, 3f * HALF_PI, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 0, -8f, -9f, -1f, 16f, 8f, 2f, 64f, 32f), 9f, 4f, 0f, 0f, HALF_PI, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 0, -8f, -9f, -1f, 16f, 8f, 2f, 64f, 32f), 0f, 4f, -7f, 0f, 2f * HALF_PI, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 0, -8f, -9f, -1f, 16f, 8f, 2f, 64f, 32f), 0f, 4f, 7f, 0f, 0f, 0f));
    private static final float SCALE = 0.35f;

    private MinecartInHandRenderer() {
    }

    /**
     * The minecart and its variants: items whose id is "minecart" or ends in "_minecart".
     */
    public static boolean isMinecartStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        return path.equals("minecart") || path.endsWith("_minecart");
    }

    /**
     * True when drawn, which is whenever the stack is a minecart.
     */
    public static boolean tryRender(class_1799 stack, class_1268 hand, class_4587 poseStack, class_4597 buffer, int light) {
        if (!isMinecartStack(stack) || poseStack == null || buffer == null) return false;
        float side = InHandBlockEntityRenderer.isLeftArm(hand) ? -1f : 1f;
        poseStack.method_22903();
        // Entity models are upside down and mirrored in x; the cart sits on the palm, a little
        // outward.
        poseStack.method_46416(side * 0.1f, 0.15f, 0f);
        poseStack.method_22905(-SCALE, -SCALE, SCALE);
        MODEL.method_22698(poseStack, buffer.getBuffer(class_1921.method_23578(TEXTURE)), light, class_4608.field_21444);
        poseStack.method_22909();
        return true;
    }
}
