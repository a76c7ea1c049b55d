/*
 * Checks that the "using_item" item-model condition (class_10468) turns false for a stack in use
 * once UseAnimationSuppressor suppresses it. It also checks that the field_4320 context under the
 * field_26665 perspective stays true, and that a bow turns false only while forcing is on.
 * Suppressor state is static, so the test resets it at both ends.
 */
package punchy.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_10468;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_746;
import net.minecraft.class_811;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.render.UseAnimationSuppressor;
import punchy.config.PunchyConfig;

class IsUsingItemPropertyMixinTest {
    @TempDir
    Path runDir;

    @Test
    void usingItemReadsFalseWhileAClipAnimatesTheUse() {
        class_310 client = TestGame.start(runDir);
        class_746 player = client.field_1724;
        // Clears suppression and forcing first, so state left by another test cannot change the
        // first assertion.
        PunchyConfig.load();
        UseAnimationSuppressor.release();
        UseAnimationSuppressor.force(false);
        class_10468 using = new class_10468();

        class_1799 shield = use(player, new class_1799(class_1802.field_8255));
        assertTrue(using.method_65638(shield, client.field_1687, player, 0, class_811.field_4322));
        UseAnimationSuppressor.suppress();
        assertFalse(using.method_65638(shield, client.field_1687, player, 0, class_811.field_4322));
        client.field_1690.perspective = class_5498.field_26665;
        assertTrue(using.method_65638(shield, client.field_1687, player, 0, class_811.field_4320), "third person keeps the use");
        // Restores the perspective so the bow checks run in the same view as the first shield
        // check.
        client.field_1690.perspective = class_5498.field_26664;

        // Suppression alone holds only shields and tridents; forcing holds every item.
        class_1799 bow = use(player, new class_1799(class_1802.field_8102));
        assertTrue(using.method_65638(bow, client.field_1687, player, 0, class_811.field_4322));
        UseAnimationSuppressor.force(true);
        assertFalse(using.method_65638(bow, client.field_1687, player, 0, class_811.field_4322));
        // Resets the static suppressor state for later tests.
        UseAnimationSuppressor.force(false);
        UseAnimationSuppressor.release();
    }

    /**
     * Returns the very object it was given, because the stub condition compares the holder's
     * active stack to the stack by identity; a copy would read false.
     */
    private static class_1799 use(class_746 player, class_1799 stack) {
        player.method_6021();
        player.method_6122(class_1268.field_5808, stack);
        player.method_6019(class_1268.field_5808);
        return stack;
    }
}
