/*
 * Checks the cast property on a copy of the rod held in hand field_5808. It is false with no hook
 * out. Once the player's field_7513 holds a new hook entity, it becomes true for the field_4322
 * and field_4320 contexts. It stays false for field_4317.
 */
package punchy.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_10463;
import net.minecraft.class_1268;
import net.minecraft.class_1536;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_811;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;

class FishingRodCastPropertyMixinTest {
    @TempDir
    Path runDir;

    @Test
    void copiedRodInHandShowsTheCastModelWhileTheHookIsOut() {
        class_310 client = TestGame.start(runDir);
        class_746 player = client.field_1724;
        class_1799 rod = new class_1799(class_1802.field_8378);
        player.method_6122(class_1268.field_5808, rod);
        class_1799 copy = rod.method_7972();
        class_10463 cast = new class_10463();

        assertFalse(cast.method_65638(copy, client.field_1687, player, 0, class_811.field_4322), "no hook out");
        // The hook is put in place by assigning field_7513 directly, without a cast action.
        player.field_7513 = new class_1536(player, client.field_1687);
        assertTrue(cast.method_65638(copy, client.field_1687, player, 0, class_811.field_4322));
        assertTrue(cast.method_65638(copy, client.field_1687, player, 0, class_811.field_4320));
        assertFalse(cast.method_65638(copy, client.field_1687, player, 0, class_811.field_4317), "a copy in the GUI keeps the default");
    }
}
