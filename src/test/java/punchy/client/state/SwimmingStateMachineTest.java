/*
 * Checks the water clips on the swim handler through the game's text steps, such as "water=on" or
 * "tick:3" for three ticks. Each test first washes off leftover mud and lets leftover clips end,
 * so it starts dry with nothing playing.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import standin.Game;

/** The water clips on the swim handler, as the started mod plays them each tick. */
class SwimmingStateMachineTest {
    @TempDir
    Path runDir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = new Game(runDir, List.of());
        game.boot();
        TestGame.settle(game);
        // Mud an earlier game left washes off first; then, on dry land, whatever it left playing ends.
        game.step("water=on");
        // Capped at 100 ticks, so setup ends even if mud never clears.
        for (int i = 0; i < 100 && MudStateMachine.hasMud(); i++) {
            game.step("tick");
        }
        game.step("water=off");
        for (int i = 0; i < 100 && (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null
                || PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null); i++) {
            game.step("tick");
        }
    }

    /**
     * Counts a blending-out clip as not playing, like the helper in MachineTestGame.
     */
    private String swim() {
        PoseHandler swim = PunchyAnimationManager.SWIM_HANDLER;
        return swim.isPlaying() ? swim.getCurrentClip().getName() : null;
    }

    private String after(String... steps) {
        for (String step : steps) {
            game.step(step);
        }
        return swim();
    }

    @Test
    void swimmingUnderWaterStrokesWhileMoving() {
        assertEquals("swiming", after("underwater=on", "forward=on", "tick:3"));
        // Stopping in the water must change the clip away from the stroke.
        assertNotEquals("swiming", after("forward=off", "tick"));
    }

    @Test
    void wadingInShallowWaterWalksOnWater() {
        assertEquals("walk_on_water", after("water=on", "forward=on", "tick:3"));
    }

    @Test
    void fallingTowardWaterPlaysUntilTheSplash() {
        // The clip runs while falling toward water and changes once the fall ends.
        assertEquals("falling_in_water", after("fall=water", "tick:3"));
        assertNotEquals("falling_in_water", after("fall=off", "tick"));
    }

    @Test
    void leavingWaterAfterFourSecondsDriesOutWithWetArms() {
        // 85 ticks is just over four seconds at 20 ticks a second, passing the time in water
        // needed for dry_out.
        after("underwater=on", "forward=on", "tick:85", "underwater=off", "forward=off");
        assertEquals("dry_out", after("tick"));
        // The sweat machine's fade rises with dry_out, so the arms show wet.
        assertTrue(SweatStateMachine.getFadeAlpha() > 0f, "the arms are wet while drying out");
    }
}
