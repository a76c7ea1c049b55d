/*
 * Checks the Better Combat hand-over using a pack whose default_tuning.json gives swords a
 * two-step melee combo. With the compat setting off, Better Combat keeps its own first-person
 * animations and item poses. Once the setting is switched on through the F8 screen, each attack
 * plays the next clip of the combo, and the report shows Better Combat's first-person animations
 * set to NO with one attack animation stopped. Switching the setting back restores AUTO.
 */
package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.TestGame.steps;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class BetterCombatCompatTest {
    @TempDir
    Path run;
    @TempDir
    Path pack;

    @Test
    void withTheSettingOnBetterCombatsViewIsHandedOverAndItsComboPlays() throws Exception {
        Files.createDirectories(pack.resolve("assets/punchy"));
        Files.writeString(pack.resolve("assets/punchy/default_tuning.json"), """
                {"item": {"SWORD": {"betterCombat": [{"type": "melee_combo", "attack_1": "attack_mace", "attack_2": "attack_trident"}]}}}
                """);
        Game game = ModsPresent.start(run, pack);
        String off = steps(game, "firstperson=off", "main=minecraft:iron_sword", "weapon=minecraft:iron_sword", "tick:20");
        assertTrue(off.contains("bettercombat: firstPersonAnimations AUTO, attack animations stopped 0, item poses main minecraft:iron_sword"), off);

        // The label shows the current state, so clicking "Better Combat Compat: Off" switches the
        // setting on.
        ModsPresent.toggle(game, "Better Combat Compat: Off");
        // The tick after the toggle lets the setting take effect before the attack; the first
        // attack plays attack_1, which is attack_mace.
        String on = steps(game, "tick", "attack", "tick");
        assertTrue(on.contains("pose attack_mace") && on.contains("bettercombat: firstPersonAnimations NO, attack animations stopped 1, item poses main -"), on);
        // A second attack advances the combo to attack_2, which is attack_trident.
        String next = steps(game, "attack", "tick");
        assertTrue(next.contains("pose attack_trident"), next);

        ModsPresent.toggle(game, "Better Combat Compat: On");
        String back = steps(game, "tick");
        assertTrue(back.contains("bettercombat: firstPersonAnimations AUTO, attack animations stopped 0, item poses main minecraft:iron_sword"), back);
    }
}
