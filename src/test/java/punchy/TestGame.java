package punchy;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;

import punchy.client.PunchyClient;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.HandEquipStateMachine;
import standin.Game;

/**
 * Test helper: a fresh stand-in client, with a world, a player and an interaction manager, running in {@code runDir};
 * the mod's state that outlives a game in one JVM put back at rest; and the launcher's steps.
 */
public final class TestGame {
    private TestGame() {}

    public static class_310 start(Path runDir) {
        class_310 client = new class_310(runDir.toFile());
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(client.field_1687);
        client.field_1761 = new class_636();
        return client;
    }

    /**
     * The items held now are drawn as they are: a fresh equip machine adopts them (no equip override an earlier game
     * left), and a consume tick with use up lets go of a consumed item kept drawn.
     */
    public static void settleHeldItems(class_310 client) {
        new HandEquipStateMachine().tick(client);
        new ConsumeStateMachine().tick(client);
        PunchyAnimationManager.updateItemOverrides(client);
    }

    /**
     * A booted game brought to rest: the equip machine the mod ticks (PunchyClient's, made once a JVM) is again the one
     * the static accessors of HandEquipStateMachine read, as in the game (a machine a test made took its place); it
     * adopts the new player's items without an equip, and the game ticks until no equip runs and no clip plays.
     */
    public static void settle(Game game) throws ReflectiveOperationException {
        Field own = PunchyClient.class.getDeclaredField("HAND_EQUIP_STATE");
        Field instance = HandEquipStateMachine.class.getDeclaredField("instance");
        own.setAccessible(true);
        instance.setAccessible(true);
        instance.set(null, own.get(null));
        HandEquipStateMachine.requestRenderedSync();
        game.step("tick");
        for (int i = 0; i < 100 && (HandEquipStateMachine.isEquipInProgress()
                || PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null
                || PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null); i++) {
            game.step("tick");
        }
    }

    /** Runs the launcher's steps in order and returns what it printed after the last one. */
    public static String steps(Game game, String... steps) {
        String out = "";
        for (String step : steps) {
            out = game.step(step);
        }
        return out;
    }

    /**
     * The launcher's click at {@code fraction} of the way along the track of the shown slider whose label starts with
     * {@code label}, where its handle goes.
     */
    public static String clickAt(Game game, String label, double fraction) {
        class_339 slider = (class_339) game.client.field_1755.method_25396().stream()
                .filter(c -> c instanceof class_339 w && w.field_22764 && w.method_25369().getString().startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError("No slider " + label));
        return "click:" + (slider.method_46426() + 4 + fraction * (slider.method_25368() - 8)) + ","
                + (slider.method_46427() + slider.method_25364() / 2.0);
    }
}
