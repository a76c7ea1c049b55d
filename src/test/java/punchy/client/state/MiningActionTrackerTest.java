/*
 * Checks MiningActionTracker as the client's breaking call feeds it: each breaking tick raises a
 * trigger that reads true once, and stopping leaves mining inactive with no trigger.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;

class MiningActionTrackerTest {
    @TempDir
    Path runDir;

    /** Fed by the interaction manager's block breaking, as the client's breaking key drives it. */
    @Test
    void eachBreakingTickRaisesTheTriggerOnceUntilItIsRead() {
        class_310 client = TestGame.start(runDir);
        class_2338 pos = new class_2338(0, 0, 1);
        client.field_1687.blockStates.put(pos, class_2246.field_10340.method_9564());
        client.field_1765 = new class_3965(new class_243(0.5, 0.5, 1.0), class_2350.field_11043, pos, false);
        // Clears mining state and any trigger left by earlier tests, since the tracker is static.
        MiningActionTracker.recordBreakingStopped();
        MiningActionTracker.consumeTrigger();

        client.method_1590(true);
        assertTrue(MiningActionTracker.consumeTrigger());
        // Reading clears it; without another breaking tick it stays false.
        assertFalse(MiningActionTracker.consumeTrigger());
        client.method_1590(true);
        assertTrue(MiningActionTracker.consumeTrigger());
        // Passing false stops breaking, which ends mining without raising a trigger.
        client.method_1590(false);
        assertFalse(MiningActionTracker.isMiningActive());
        assertFalse(MiningActionTracker.consumeTrigger());
    }
}
