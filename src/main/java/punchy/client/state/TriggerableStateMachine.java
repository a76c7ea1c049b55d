/*
 * Plays a one-shot "triggerable" clip when a programmatic trigger is pending in
 * TriggerableActionTracker or when a key bound in the held items' triggerable entries is newly
 * pressed. Each tick it takes the pending trigger first, otherwise it polls keys. It then resolves
 * the clip from the trigger's hand, or from the main hand and then the off hand when no hand is
 * given, and plays it on the shared pose handler. LAST_KEY_STATE keeps the previous down state for
 * each key code across ticks, which turns held keys into single press edges.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class TriggerableStateMachine {
    /**
     * Static, so every instance shares one edge-detection history. It is pruned to the current
     * candidate codes on each poll and emptied when no entries are held.
     */
    private static final Map<Integer, Boolean> LAST_KEY_STATE = new HashMap<>();

    private record ClipSelection(AnimationClip clip, class_1268 hand, PunchyTuningConfig.CustomAnimationEntry entry) {}
    private record KeyCandidate(class_1268 hand, int keyCode) {}

    /**
     * Key code -1 makes resolveEntryForKey prefer an entry that has no key.
     */
    public static void trigger(class_1268 hand) {
        TriggerableActionTracker.record(hand, -1);
    }

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        TriggerableActionTracker.Trigger trigger = TriggerableActionTracker.consumeTrigger();
        if (trigger == null) {
            trigger = pollKeyTrigger(client);
        }
        if (trigger == null) {
            return;
        }

        // Runs for every trigger, including ones that end with no clip.
        ItemAnimationManager.forceTypeOnce(trigger.hand(), "triggerable");

        ClipSelection selection;
        if (trigger.hand() != null) {
            class_1799 stack = client.field_1724.method_5998(trigger.hand());
            selection = resolveFromStack(client, stack, trigger.hand(), "triggerable", trigger.keyCode());
        } else {
            selection = resolveCustomClip(client, "triggerable", trigger.keyCode());
        }
        if (selection.clip == null) {
            return;
        }

        playClip(client, selection);
    }

    private void playClip(class_310 client, ClipSelection selection) {
        AnimationClip clip = selection.clip;
        if (clip == null) {
            return;
        }
        // Applied before play so the entry's loop speed is in place when the clip starts.
        CustomAnimationResolver.applyLoopSpeed(selection.entry);

        class_1306 arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
        if (clip.isEffectActive("dual_handed", 0f)) {
            arm = null;
        }

        // A handless trigger still needs a source hand, so the main hand is used; the arm stays
        // null, as it does for dual_handed clips.
        PunchyAnimationManager.setSourceHand(client, selection.hand == null ? class_1268.field_5808 : selection.hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
    }

    private ClipSelection resolveCustomClip(class_310 client, String type, int keyCode) {
        if (client == null || client.field_1724 == null) {
            return new ClipSelection(null, null, null);
        }

        class_1799 main = client.field_1724.method_6047();
        ClipSelection selection = resolveFromStack(client, main, class_1268.field_5808, type, keyCode);
        if (selection.clip != null) {
            return selection;
        }

        class_1799 off = client.field_1724.method_6079();
        return resolveFromStack(client, off, class_1268.field_5810, type, keyCode);
    }

    private ClipSelection resolveFromStack(class_310 client, class_1799 stack, class_1268 hand, String type, int keyCode) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }
        if (PunchyConfig.isItemBlacklisted(stack)) {
            return new ClipSelection(null, null, null);
        }
        var entries = CustomAnimationResolver.findEntries(stack, type);
        var entry = resolveEntryForKey(entries, keyCode);
        var lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }
        return new ClipSelection(lookup.clip(), hand, entry);
    }

    private PunchyTuningConfig.CustomAnimationEntry resolveEntryForKey(List<PunchyTuningConfig.CustomAnimationEntry> entries, int keyCode) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // A real key only matches entries bound to that key and never falls back. For example,
        // entries keyed "G" and "H" return the second for the H code and null for any other code.
        if (keyCode >= 0) {
            for (var entry : entries) {
                if (entry == null) {
                    continue;
                }
                if (!TriggerableKeyResolver.matches(entry.key, keyCode)) {
                    continue;
                }
                return entry;
            }
            return null;
        }
        // Without a key, the first unkeyed entry wins, otherwise the first entry, which may itself
        // be null.
        for (var entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.key == null || entry.key.isBlank()) {
                return entry;
            }
        }
        return entries.get(0);
    }

    private TriggerableActionTracker.Trigger pollKeyTrigger(class_310 client) {
        // Polling is skipped while client.field_1755 is set; key states are left as they were
        // until polling resumes.
        if (client == null || client.field_1724 == null || client.field_1755 != null) {
            return null;
        }
        class_1041 window = client.method_22683();
        if (window == null) {
            return null;
        }

        var mainEntries = CustomAnimationResolver.findEntries(client.field_1724.method_6047(), "triggerable");
        var offEntries = CustomAnimationResolver.findEntries(client.field_1724.method_6079(), "triggerable");

        // After this clear, a key still held when matching entries reappear reads as a fresh press
        // and fires.
        if (mainEntries.isEmpty() && offEntries.isEmpty()) {
            LAST_KEY_STATE.clear();
            return null;
        }

        List<KeyCandidate> candidates = new ArrayList<>();
        addCandidates(candidates, mainEntries, class_1268.field_5808);
        addCandidates(candidates, offEntries, class_1268.field_5810);

        if (candidates.isEmpty()) {
            LAST_KEY_STATE.clear();
            return null;
        }

        Set<Integer> activeCodes = new HashSet<>();
        KeyCandidate fired = null;

        // Only the first newly pressed candidate fires, main hand before off hand, yet every key's
        // state is still recorded. A second key pressed in the same tick is therefore lost until
        // it is released and pressed again. When both hands bind the same code, the main hand
        // fires and the off-hand candidate then sees the key already down.
        for (var candidate : candidates) {
            int code = candidate.keyCode;
            activeCodes.add(code);
            boolean down = class_3675.method_15987(window.method_4490(), code);
            boolean wasDown = LAST_KEY_STATE.getOrDefault(code, false);
            if (down && !wasDown && fired == null) {
                fired = candidate;
            }
            LAST_KEY_STATE.put(code, down);
        }

        // Dropping codes that are no longer bound keeps a later rebinding from inheriting a stale
        // down state.
        LAST_KEY_STATE.keySet().removeIf(key -> !activeCodes.contains(key));

        if (fired == null) {
            return null;
        }

        return new TriggerableActionTracker.Trigger(fired.hand, fired.keyCode);
    }

    private void addCandidates(List<KeyCandidate> out, List<PunchyTuningConfig.CustomAnimationEntry> entries, class_1268 hand) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (var entry : entries) {
            if (entry == null) {
                continue;
            }
            // Keys that resolve to a negative code produce no candidate, so they are never polled.
            int keyCode = TriggerableKeyResolver.resolveKeyCode(entry.key);
            if (keyCode < 0) {
                continue;
            }
            out.add(new KeyCandidate(hand, keyCode));
        }
    }
}
