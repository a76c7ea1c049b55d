// Stand-in for Minecraft's PlayerEntityRenderer / PlayerRenderer (class_1007): the player model, posed from the render
// state it fills from the player.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_10055, class_591> {
    public class_1007(class_591 model) {
        super(model);
    }

    /** getAndUpdateRenderState: a fresh state filled from the player at that tick delta, as updateRenderState fills it. */
    public class_10055 method_62425(class_742 player, float tickDelta) {
        class_10055 state = new class_10055();
        state.field_53528 = player.method_5628();
        state.field_53328 = player.field_6012 + tickDelta;
        state.field_53450 = player.limbPos - player.limbSpeed * (1.0f - tickDelta);
        state.field_53451 = class_3532.method_16439(tickDelta, player.lastLimbSpeed, player.limbSpeed);
        return state;
    }
}
