package punchy.client.state;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_7923;

import punchy.TestGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;
import standin.Game;

/**
 * Test helper for the state machines: the launcher's game, started through the mod's entrypoint and brought to rest;
 * a step is the launcher's client tick, whose end-client-tick event runs every machine as PunchyClient ticks it.
 */
final class MachineTestGame {
    static final class_1792 PICKAXE = item("iron_pickaxe", class_1839.field_8952);
    static final class_1792 HOE = item("iron_hoe", class_1839.field_8952);
    static final class_1792 SPEAR = item("iron_spear", class_1839.field_8951);

    private MachineTestGame() {
    }

    static Game start(Path runDir) throws Exception {
        Game game = new Game(runDir, List.of());
        game.boot();
        TestGame.settle(game);
        return game;
    }

    static void step(Game game) {
        game.tick();
    }

    static void steps(Game game, int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.tick();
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

    /** Puts the item in that hand and lets its equip play out, as a player who then waits. */
    static void hold(Game game, class_1268 hand, class_1792 item) throws Exception {
        game.client.field_1724.method_6122(hand, new class_1799(item));
        TestGame.settle(game);
    }

    /** Presses or releases a key the way the keyboard handler does ("key.mouse.right" is use). */
    static void key(String name, boolean down) {
        class_304.method_1416(class_3675.method_15981(name), down);
    }

    /** A custom animation rule for every item of that kind, written as in the tuning file. */
    static void rule(ToolKind kind, String json) {
        ToolTuning.setGroupAnimation(kind, List.of(new Gson().fromJson(json, CustomAnimationEntry.class)));
    }

    private static class_1792 item(String path, class_1839 useAction) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_2378.method_10230(class_7923.field_41178, id, new class_1792(id, useAction, 72000));
    }
}
