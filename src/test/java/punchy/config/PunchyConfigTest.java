/*
 * Tests the PunchyConfig settings file and its item blacklist against a game started in a
 * temporary run folder. Settings are written with applyAndSave and read back through static
 * queries, so the AfterEach puts the defaults back for later classes. The blacklist tests build
 * entries through blacklist, whose map gives each pattern and whether it also covers the other
 * hand. They then query items by stack or by player hand.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import punchy.TestGame;

class PunchyConfigTest {
    @TempDir
    Path run;

    /** Other test classes share the settings: leave the defaults (an item blacklist stops every animation). */
    @AfterEach
    void restoreDefaults() {
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    @Test
    void corruptSettingsFileGivesTheDefaults() throws IOException {
        TestGame.start(run);
        PunchyConfig.Data data = new PunchyConfig.Data();
        data.enableMod = false;
        PunchyConfig.applyAndSave(data);
        // The object is cut off mid-value, so the file cannot be parsed; load must then fall back
        // to the defaults rather than keep the saved enableMod false.
        Files.writeString(run.resolve("config/punchy.json"), "{\"enableMod\": false, \"animationSpeed\": ");

        PunchyConfig.load();
        assertTrue(PunchyConfig.isModEnabled());
        assertEquals(new PunchyConfig.Data().animationSpeed, PunchyConfig.getAnimationSpeed());
    }

    static void blacklist(Map<String, Boolean> entries) {
        PunchyConfig.Data data = new PunchyConfig.Data();
        // The patterns come from the map's keys and the dual-hand flags from the same map, so each
        // pattern has its flag.
        data.itemBlacklist = List.copyOf(entries.keySet());
        data.blacklistApplyDualHanded = entries;
        PunchyConfig.applyAndSave(data);
    }

    static boolean listed(class_1792 item) {
        return PunchyConfig.isItemBlacklisted(new class_1799(item));
    }

    @Test
    void blacklistMatchesNamespacesAndWildcards() {
        TestGame.start(run);
        // From the matches below, * stands for any run of characters and ? for exactly one,
        // applied to the whole path after the namespace.
        blacklist(Map.of("minecraft:*_bucket", false, "minecraft:b?w", false));
        assertTrue(listed(class_1802.field_8187));   // lava_bucket
        assertTrue(listed(class_1802.field_8103));   // milk_bucket
        assertTrue(listed(class_1802.field_8102));   // bow
        assertFalse(listed(class_1802.field_8399));  // crossbow: the pattern is the whole path
        assertFalse(listed(class_1802.field_8894));  // blaze_rod

        // A bare namespace lists every item in it, blaze_rod included.
        blacklist(Map.of("minecraft", false));
        assertTrue(listed(class_1802.field_8894));
        // The class_1799.field_8037 stack is not listed, even with the whole minecraft namespace
        // blacklisted.
        assertFalse(PunchyConfig.isItemBlacklisted(class_1799.field_8037));

        // Entries for another namespace, whether bare or with a wildcard, leave minecraft items
        // unlisted.
        blacklist(Map.of("othermod", false, "othermod:*", false));
        assertFalse(listed(class_1802.field_8894));
    }

    @Test
    void dualHandedEntryAlsoBlacklistsTheOtherHand() {
        class_1657 player = TestGame.start(run).field_1724;
        // The bow goes in hand field_5808 and a field_8255 stack in field_5810, so only the first
        // hand holds a listed item.
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8102));
        player.method_6122(class_1268.field_5810, new class_1799(class_1802.field_8255));

        // With the dual-hand flag false, only the hand holding the bow is blacklisted.
        blacklist(Map.of("minecraft:bow", false));
        assertTrue(PunchyConfig.isHandBlacklisted(player, class_1268.field_5808));
        assertFalse(PunchyConfig.isHandBlacklisted(player, class_1268.field_5810));

        // With the flag true, the bow also blacklists the other hand, even though that hand holds
        // an unlisted item.
        blacklist(Map.of("minecraft:bow", true));
        assertTrue(PunchyConfig.isHandBlacklisted(player, class_1268.field_5808));
        assertTrue(PunchyConfig.isHandBlacklisted(player, class_1268.field_5810));
    }
}
