package punchy.client.render;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

/**
 * Draws a held boat, chest boat or raft as a small boat model with its wood's entity texture,
 * held by its side.
 */
public final class BoatInHandRenderer {
    private static final float HALF_PI = (float) (Math.PI / 2);
    /**
     * The game's boat model in entity pixels: the floor and four walls.
     */
    private static final class_630 BOAT = InHandBlockEntityRenderer.group(
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 0, -14f, -9f, -3f, 28f, 16f, 3f, 128f, 64f), 0f, 3f, 1f, HALF_PI, 0f, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 19, -13f, -7f, -1f, 18f, 6f, 2f, 128f, 64f), -15f, 4f, 4f, 0f, 3f * HALF_PI, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 27, -8f, -7f, -1f, 16f, 6f, 2f, 128f, 64f), 15f, 4f, 0f, 0f, HALF_PI, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 35, -14f, -7f, -1f, 28f, 6f, 2f, 128f, 64f), 0f, 4f, -9f, 0f, 2f * HALF_PI, 0f),
            InHandBlockEntityRenderer.posed(InHandBlockEntityRenderer.box(0, 43, -14f, -7f, -1f, 28f, 6f, 2f, 128f, 64f), 0f, 4f, 9f, 0f, 0f, 0f));
    /**
     * The game's raft model: one flat deck.
     */
    private static final class_630 RAFT = InHandBlockEntityRenderer.posed(
            InHandBlockEntityRenderer.box(0, 0, -14f, -11f, -4f, 28f, 20f, 4f, 128f, 64f), 0f, -2f, 1f, HALF_PI, 0f, 0f);
    private static final float SCALE = 0.3f;

    private BoatInHandRenderer() {
    }

    /**
     * Boats and rafts, with or without a chest: items whose id ends in "_boat" or "_raft".
     */
    public static boolean isBoatStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        return path.endsWith("_boat") || path.endsWith("_raft");
    }

    /**
     * True when drawn, which is whenever the stack is a boat or raft.
     */
    public static boolean tryRender(class_1799 stack, class_1268 hand, class_4587 poseStack, class_4597 buffer, int light) {
        if (!isBoatStack(stack) || poseStack == null || buffer == null) return false;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        String path = id.method_12832();
        boolean raft = path.endsWith("_raft");
        boolean chest = path.contains("_chest_");
        String wood = path.substring(0, path.indexOf(chest ? "_chest_" : raft ? "_raft" : "_boat"));
        class_2960 texture = class_2960.method_60655(id.method_12836(), "textures/entity/" + (chest ? "chest_boat/" : "boat/") + wood + ".png");
        float side = InHandBlockEntityRenderer.isLeftArm(hand) ? -1f : 1f;
        poseStack.method_22903();
        // Entity models are upside down and mirrored in x; the boat's length then runs across the
        // hand, reaching outward.
        poseStack.method_46416(side * 0.2f, 0.1f, 0f);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(90f));
        poseStack.method_22905(-SCALE, -SCALE, SCALE);
        (raft ? RAFT : BOAT).method_22698(poseStack, buffer.getBuffer(class_1921.method_23578(texture)), light, class_4608.field_21444);
        poseStack.method_22909();
        return true;
    }
}
