/*
 * Checks how CustomAnimationResolver picks an entry for a stack: the item's own entries before its
 * kind's group entries, an items list limiting a group entry to listed ids, and entries with a
 * blockState kept for interaction lookups.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.google.gson.Gson;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;

class CustomAnimationResolverTest {
    /**
     * Parses an entry from the same JSON shape the tuning file uses.
     */
    private static CustomAnimationEntry entry(String json) {
        return new Gson().fromJson(json, CustomAnimationEntry.class);
    }

    @Test
    void anItemsOwnEntriesComeFirstAndItemListsAndBlockEntriesNarrowItsKinds() {
        ToolTuning.resetDefaults();
        // The second entry's type is written Mining and looked up as MINING below, so types match
        // without regard to case.
        ToolTuning.setGroupAnimation(ToolKind.BLOCK, List.of(
                entry("{\"type\": \"attack\", \"name\": \"punch\"}"),
                entry("{\"type\": \"Mining\", \"name\": \"mining_digging\", \"items\": [\"minecraft:dirt\"]}"),
                entry("{\"type\": \"mining\", \"name\": \"interact\", \"blockState\": {\"Name\": \"stone\"}}")));
        // Gives stone its own attack entry, ahead of the group's punch.
        ToolTuning.applySpecific(class_2960.method_60655("minecraft", "stone"), ToolKind.BLOCK, null,
                List.of(entry("{\"type\": \"attack\", \"name\": \"attack_mace\"}")), null, null, null, null, null);
        class_1799 stone = new class_1799(class_1802.field_20391);
        class_1799 dirt = new class_1799(class_1802.field_8831);
        try {
            assertEquals("attack_mace", CustomAnimationResolver.findEntry(stone, "attack").name);
            // Dirt has no entries of its own, so the group's attack entry applies.
            assertEquals("punch", CustomAnimationResolver.findEntry(dirt, "attack").name);
            // The items list admits only dirt, and the blockState entry is not offered here, so
            // stone finds no mining entry.
            assertNull(CustomAnimationResolver.findEntry(stone, "mining"));
            assertEquals("mining_digging", CustomAnimationResolver.findEntry(dirt, "MINING").name);
            // The block state named stone matches the third group entry.
            assertEquals("interact", CustomAnimationResolver.findInteractionEntry(stone, class_2246.field_10340.method_9564()).name);
        } finally {
            // Resets the static tuning even when an assertion fails, so other tests do not see
            // these entries.
            ToolTuning.resetDefaults();
        }
    }
}
