// Stand-in for Minecraft's GameRenderer (class_757): owns the camera and the hand renderer, applies the view bob and draws the first-person hands.
package net.minecraft;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    public final class_759 field_4012;   // firstPersonRenderer / itemInHandRenderer
    /** What the last hand pass wrote, per render layer (the game's entity vertex consumers for that frame). */
    public class_4597.class_4598 handVertexConsumers = new class_4597.class_4598();

    public class_757(class_310 client, class_898 entityRenderDispatcher, class_10442 itemModelManager) {
        this.client = client;
        this.field_4012 = new class_759(entityRenderDispatcher, itemModelManager);
        entityRenderDispatcher.field_4686 = camera;   // the game hands the dispatcher this camera each frame (configure)
    }

    /** getCamera */
    public class_4184 method_19418() {
        return camera;
    }

    /**
     * renderHand (the game also passes the camera and position matrix): bob, then the first-person hands in fresh buffers;
     * none in third person or while the camera entity sleeps.
     */
    public void method_3172(float tickDelta) {
        class_746 player = client.field_1724;
        handVertexConsumers = new class_4597.class_4598();
        if (player == null || !client.field_1690.method_31044().method_31034()
                || client.method_1560() instanceof class_1309 camera && camera.method_6113()) {
            return;
        }
        class_4587 matrices = new class_4587();
        matrices.method_22903();
        method_3186(matrices, tickDelta);
        int light = class_761.method_23794(client.field_1687, player.method_24515());
        field_4012.method_22976(tickDelta, matrices, handVertexConsumers, player, light);
        matrices.method_22909();
    }

    /** bobView: sways the view with the camera player's walk distance and stride (private in the game; the launcher shows it). */
    public void method_3186(class_4587 matrices, float tickDelta) {
        if (!(client.method_1560() instanceof class_742 player)) {
            return;
        }
        float delta = player.field_53039 - player.field_53038;
        float walk = -(player.field_53039 + delta * tickDelta);
        float bob = class_3532.method_16439(tickDelta, player.field_7505, player.field_7483);
        float phase = walk * (float) Math.PI;
        matrices.method_46416(class_3532.method_15374(phase) * bob * 0.5f, -Math.abs(class_3532.method_15362(phase) * bob), 0.0f);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(class_3532.method_15374(phase) * bob * 3.0f));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(Math.abs(class_3532.method_15362(phase - 0.2f) * bob) * 5.0f));
    }
}
