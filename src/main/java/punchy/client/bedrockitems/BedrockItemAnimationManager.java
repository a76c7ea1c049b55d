package punchy.client.bedrockitems;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_746;

import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.config.PunchyTuningConfig;

/**
 * Which animation entry of the held Bedrock item is active on each arm, and what that entry
 * turns off. An entry's type names the action it plays on: "useItem" while the arm's hand uses
 * its item, "mining" while the main hand mines, "attack" from an attack with that hand until its
 * clip ends, and "idle" otherwise. An arm without a Bedrock item, or without an entry for the
 * action, has no active entry.
 */
public final class BedrockItemAnimationManager {
    private static final EnumMap<class_1306, PunchyTuningConfig.CustomAnimationEntry> ACTIVE = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> SEEN_ATTACK_EPOCH = new EnumMap<>(class_1306.class);

    private BedrockItemAnimationManager() {
    }

    /**
     * Picks the arm's entry for this tick from the item's entries. clipPlaying tells whether the
     * clip of the current entry still plays. Returns true when the entry changed (to another one
     * or to none) or a new attack started, that is when its clip has to start over.
     */
    static boolean update(class_746 player, class_1306 arm, List<PunchyTuningConfig.CustomAnimationEntry> entries,
                          boolean clipPlaying) {
        class_1268 hand = player.method_6068() == arm ? class_1268.field_5808 : class_1268.field_5810;
        long epoch = AttackActionTracker.peekEpoch();
        // The first tick only records the epoch, so an attack from before the item was held does not count.
        Long seen = SEEN_ATTACK_EPOCH.put(arm, epoch);
        boolean attackStarted = seen != null && epoch > seen && AttackActionTracker.peekLastRecordedHand() == hand;
        PunchyTuningConfig.CustomAnimationEntry previous = ACTIVE.get(arm);

        String type;
        if (player.method_6115() && player.method_6058() == hand) {
            type = "useItem";
        } else if (hand == class_1268.field_5808 && MiningActionTracker.isMiningActive()) {
            type = "mining";
        } else if (attackStarted || (previous != null && "attack".equalsIgnoreCase(previous.type) && clipPlaying)) {
            type = "attack";
        } else {
            type = "idle";
        }

        PunchyTuningConfig.CustomAnimationEntry entry = null;
        for (PunchyTuningConfig.CustomAnimationEntry candidate : entries) {
            if (type.equalsIgnoreCase(candidate.type)) {
                entry = candidate;
                break;
            }
        }
        if (entry == null) {
            ACTIVE.remove(arm);
        } else {
            ACTIVE.put(arm, entry);
        }
        return entry != previous || (attackStarted && "attack".equals(type));
    }

    /** Forgets the arm's entry, e.g. when it no longer holds a Bedrock item. */
    static void clear(class_1306 arm) {
        ACTIVE.remove(arm);
        SEEN_ATTACK_EPOCH.remove(arm);
    }

    /** The entry active on the arm, or null. */
    public static PunchyTuningConfig.CustomAnimationEntry getActiveEntry(class_1306 arm) {
        return ACTIVE.get(arm);
    }

    /** The active entry turns off the swim clip on that arm (disable_swim_animation). */
    public static boolean isSwimSuppressed(class_1306 arm) {
        PunchyTuningConfig.CustomAnimationEntry entry = ACTIVE.get(arm);
        return entry != null && Boolean.TRUE.equals(entry.disable_swim_animation);
    }

    /** The active entry turns off the walk-on-water clip on that arm (disable_walk_on_water_animation). */
    public static boolean isWalkOnWaterSuppressed(class_1306 arm) {
        PunchyTuningConfig.CustomAnimationEntry entry = ACTIVE.get(arm);
        return entry != null && Boolean.TRUE.equals(entry.disable_walk_on_water_animation);
    }

    /** The active entry turns off the rain dry-out clip on that arm (disable_rain_dry_out). */
    public static boolean isRainDryOutSuppressed(class_1306 arm) {
        PunchyTuningConfig.CustomAnimationEntry entry = ACTIVE.get(arm);
        return entry != null && Boolean.TRUE.equals(entry.disable_rain_dry_out);
    }
}
