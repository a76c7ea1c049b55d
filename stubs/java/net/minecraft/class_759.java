// Stand-in for Minecraft's HeldItemRenderer / ItemInHandRenderer (class_759): draws the first-person hands and items into the buffers and records each draw.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_759 {
    /**
     * One thing drawn: "item", "map" or "arm", with its stack (empty for an arm), context and item model (null unless an
     * item) and pose.
     */
    public record Draw(String kind, class_1799 stack, class_811 context, String model, Matrix4f pose, int light) {
    }

    private static final class_2960 MAP_BACKGROUND = class_2960.method_60655("minecraft", "textures/map/map_background_checkerboard.png");

    /** Everything drawn through this renderer, in order. */
    public final List<Draw> drawn = new ArrayList<>();

    private final class_898 entityRenderDispatcher;
    private final class_10442 itemModelManager;
    private final class_10444 itemRenderState = new class_10444();

    public class_759(class_898 entityRenderDispatcher, class_10442 itemModelManager) {
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.itemModelManager = itemModelManager;
    }

    /** renderItem(tickDelta, matrices, immediate, player, light): both hands at rest (maps flat, items through their model), the main hand's bare arm when it is empty. */
    public void method_22976(float tickDelta, class_4587 matrices, class_4597.class_4598 vertexConsumers, class_746 player, int light) {
        class_1306 mainArm = player.method_6068();
        class_1306 offArm = mainArm == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
        renderFirstPersonItem(player, player.method_6047(), mainArm, true, matrices, vertexConsumers, light);
        renderFirstPersonItem(player, player.method_6079(), offArm, false, matrices, vertexConsumers, light);
    }

    private void renderFirstPersonItem(class_746 player, class_1799 stack, class_1306 arm, boolean mainHand, class_4587 matrices, class_4597 vertexConsumers, int light) {
        boolean right = arm == class_1306.field_6183;
        float side = right ? 1.0f : -1.0f;
        matrices.method_22903();
        if (stack.method_7960()) {
            if (mainHand) {
                renderArm(player, arm, side, matrices, vertexConsumers, light);
            }
        } else if (stack.method_7909() instanceof class_1806) {
            matrices.method_46416(side * 0.56f, -0.52f, -0.72f);
            method_3223(matrices, vertexConsumers, light, stack);
        } else {
            matrices.method_46416(side * 0.56f, -0.52f, -0.72f);
            method_3233(player, stack, right ? class_811.field_4322 : class_811.field_4321, matrices, vertexConsumers, light);
        }
        matrices.method_22909();
    }

    /** The game's renderArmHoldingItem at rest: the player model's arm under the default skin. */
    private void renderArm(class_746 player, class_1306 arm, float side, class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (!(entityRenderDispatcher.method_3953(player) instanceof class_922<?, ?, ?> renderer && renderer.method_4038() instanceof class_591 model)) {
            return;
        }
        matrices.method_46416(side * 0.64f, -0.6f, -0.72f);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * 45.0f));
        matrices.method_46416(side * -1.0f, 3.6f, 3.5f);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(side * 120.0f));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(200.0f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * -135.0f));
        matrices.method_46416(side * 5.6f, 0.0f, 0.0f);
        class_630 part = arm == class_1306.field_6183 ? model.field_3401 : model.field_27433;
        part.method_41923();
        part.field_3665 = true;
        part.field_3674 = side * 0.1f;   // as the game poses it: right arm roll 0.1, left arm -0.1
        part.method_22698(matrices, vertexConsumers.getBuffer(class_1921.method_23580(class_1068.method_4649())), light, class_4608.field_21444);
        drawn.add(new Draw("arm", class_1799.field_8037, null, null, new Matrix4f(matrices.method_23760().method_23761()), light));
    }

    /** renderItem(entity, stack, context, matrices, vertexConsumers, light): resolves the item model and draws its layers. */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 context, class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (stack.method_7960()) {
            return;
        }
        itemModelManager.method_65597(itemRenderState, stack, context, entity);
        itemRenderState.method_65604(matrices, vertexConsumers, light, class_4608.field_21444);
        drawn.add(new Draw("item", stack, context, itemRenderState.model, new Matrix4f(matrices.method_23760().method_23761()), light));
    }

    /** renderFirstPersonMap: the map background quad, 128 map pixels scaled to 0.38 blocks. */
    private void method_3223(class_4587 matrices, class_4597 vertexConsumers, int light, class_1799 stack) {
        matrices.method_22903();
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0f));
        matrices.method_22905(0.38f, 0.38f, 0.38f);
        matrices.method_46416(-0.5f, -0.5f, 0.0f);
        matrices.method_22905(0.0078125f, 0.0078125f, 0.0078125f);
        Matrix4f pose = matrices.method_23760().method_23761();
        class_4588 consumer = vertexConsumers.getBuffer(class_1921.method_23028(MAP_BACKGROUND));
        consumer.method_22918(pose, -7.0f, 135.0f, 0.0f).method_1336(255, 255, 255, 255).method_22913(0.0f, 1.0f).method_60803(light);
        consumer.method_22918(pose, 135.0f, 135.0f, 0.0f).method_1336(255, 255, 255, 255).method_22913(1.0f, 1.0f).method_60803(light);
        consumer.method_22918(pose, 135.0f, -7.0f, 0.0f).method_1336(255, 255, 255, 255).method_22913(1.0f, 0.0f).method_60803(light);
        consumer.method_22918(pose, -7.0f, -7.0f, 0.0f).method_1336(255, 255, 255, 255).method_22913(0.0f, 0.0f).method_60803(light);
        drawn.add(new Draw("map", stack, null, null, new Matrix4f(pose), light));
        matrices.method_22909();
    }
}
