package punchy.client.state;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.Gson;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_7923;

import punchy.TestGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;
import standin.PackResourceManager;

/**
 * Test helper for the state machines: a fresh stand-in game with the bundled clips loaded and the
 * shared pose handlers, trackers and equip state at rest, and one game tick the way PunchyClient
 * runs it (handlers first, then the machine).
 */
final class MachineTestGame {
    static final class_1792 PICKAXE = item("iron_pickaxe", class_1839.field_8952);
    static final class_1792 HOE = item("iron_hoe", class_1839.field_8952);
    static final class_1792 SPEAR = item("iron_spear", class_1839.field_8951);

    private MachineTestGame() {
    }

    static class_310 start(Path runDir) {
        class_310 client = TestGame.start(runDir);
        PunchyConfig.load();
        ToolTuning.resetDefaults();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        PunchyAnimationManager.loadAnimations(new PackResourceManager(List.of()));
        rest(PunchyAnimationManager.POSE_HANDLER);
        rest(PunchyAnimationManager.SWIM_HANDLER);
        AttackActionTracker.clearPendingCritical();
        AttackActionTracker.consumeHand();
        AttackActionTracker.consumeCritical();
        UseActionTracker.clear();
        MiningActionTracker.recordBreakingStopped();
        MiningActionTracker.consumeTrigger();
        // A fresh equip machine, settled on the items held now; a consume tick with use up lifts its flags.
        new HandEquipStateMachine().tick(client);
        new ConsumeStateMachine().tick(client);
        return client;
    }

    /** One client tick: the handlers advance 0.05 s, then the machine runs. */
    static void step(class_310 client, Consumer<class_310> machine) {
        client.field_1687.time++;
        PunchyAnimationManager.POSE_HANDLER.tick(0.05f, PunchyAnimationManager.ANIMATION_SPEED);
        PunchyAnimationManager.syncSourceHandToActiveClip();
        PunchyAnimationManager.SWIM_HANDLER.tick(0.05f, PunchyAnimationManager.ANIMATION_SPEED);
        machine.accept(client);
    }

    static void steps(class_310 client, int ticks, Consumer<class_310> machine) {
        for (int i = 0; i < ticks; i++) {
            step(client, machine);
        }
    }

    /** The clip the handler plays (not blending out), or null. */
    static String playing(PoseHandler handler) {
        return handler.isPlaying() ? handler.getCurrentClip().getName() : null;
    }

    static String pose() {
        return playing(PunchyAnimationManager.POSE_HANDLER);
    }

    static String swim() {
        return playing(PunchyAnimationManager.SWIM_HANDLER);
    }

    static void hold(class_310 client, class_1268 hand, class_1792 item) {
        client.field_1724.method_6122(hand, new class_1799(item));
    }

    /** Presses or releases a key the way the keyboard handler does ("key.mouse.right" is use). */
    static void key(String name, boolean down) {
        class_304.method_1416(class_3675.method_15981(name), down);
    }

    /** A custom animation rule for every item of that kind, written as in the tuning file. */
    static void rule(ToolKind kind, String json) {
        ToolTuning.setGroupAnimation(kind, List.of(new Gson().fromJson(json, CustomAnimationEntry.class)));
    }

    private static void rest(PoseHandler handler) {
        handler.setPaused(false);
        handler.setFrozen(false);
        handler.setLooping(false);
        handler.clearSecondaryClip();
        handler.setBlendOutDurationNext(0f);
        handler.stopImmediateWithBlendOut();
        while (handler.getCurrentClip() != null) {
            handler.tick(0.05f, 1f);
        }
    }

    private static class_1792 item(String path, class_1839 useAction) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_2378.method_10230(class_7923.field_41178, id, new class_1792(id, useAction, 72000));
    }
}
