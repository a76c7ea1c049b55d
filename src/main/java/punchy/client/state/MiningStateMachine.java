package punchy.client.state;

import java.util.Objects;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_310;
import net.minecraft.class_9334;
import net.minecraft.class_9336;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/**
 * Drives the looping main-hand mining pose from MiningActionTracker. Short gaps in the tracker
 * signal are bridged so the loop does not restart each time the signal drops for a tick or two.
 */
public class MiningStateMachine {
    private boolean wasMining = false;
    private long lastTriggerTick = -1;
    /**
     * A swing that follows the previous trigger within this many ticks skips blend-in. See
     * shouldSkipBlendIn.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4;
    
    // Grace period for continuous mining
    private int stopGraceTicks = 0;
    private static final int MAX_GRACE_TICKS = 20; // ~1 second grace period
    
    // Track config for each swing
    private boolean stopImmediate = false;
    private class_1799 lastMiningStack = class_1799.field_8037;
    /**
     * -1 means no minimum is pending. Otherwise it is the last trigger tick plus
     * MIN_MINING_DURATION_TICKS: a swing at tick 200 keeps mining forced on until tick 204.
     */
    private long minStopTick = -1;
    private static final long MIN_MINING_DURATION_TICKS = 4; // 0.2 seconds

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1761 == null) {
            return;
        }

        // A blacklisted main hand always clears the persistent type. The pose handler is stopped
        // only if this machine was mining. This path returns before the tracker trigger is
        // consumed.
        if (PunchyAnimationManager.isHandBlacklisted(client, class_1268.field_5808)) {
            if (wasMining) {
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                stopImmediate = false;
                lastMiningStack = class_1799.field_8037;
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
            }
            wasMining = false;
            return;
        }

        boolean rawMining = MiningActionTracker.isMiningActive()
                && (client.field_1724 == null || !client.field_1724.method_7325());
        boolean mining = rawMining;
        long now = currentTick();

        // Handle continuous mining grace period
        if (rawMining) {
            // A run can only begin through this branch, so the grace counter is reset only here
            // and not when mining stops.
            stopGraceTicks = 0;
        } else if (wasMining && minStopTick >= 0 && now < minStopTick) {
            // Enforce minimum duration to prevent stuttering on short gaps
            // Force mining=true effectively "masks" the stop event until the min duration passes
            mining = true;
        } else if (wasMining && stopGraceTicks < MAX_GRACE_TICKS) {
            // Check if attack button is still held
            boolean attackKeyDown = client.field_1690.field_1886.method_1434();
            // The minimum-duration branch above is checked first and spends no grace ticks. Grace
            // then lasts at most MAX_GRACE_TICKS ticks, and only while the attack key stays down.
            if (attackKeyDown) {
                stopGraceTicks++;
                mining = true; // Continue mining
            }
        }

        // Consumed on every tick that gets past the blacklist check, whether or not mining is
        // active.
        MiningActionTracker.consumeTrigger();

        if (mining && HandEquipStateMachine.isEquipInProgress()) {
            // If the equip cannot be aborted, return before wasMining is updated, so the start is
            // retried next tick.
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        if (mining) {
            // Initialize state if just started
            class_1799 stack = client.field_1724.method_6047();
            ItemAnimationManager.setPersistentType(class_1268.field_5808, "mining", true, true);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            
            // Play on start, if playback ended, or if item changed while holding
            boolean isStart = !wasMining;
            // Replay when the handler has stopped playing while mining continues.
            boolean playbackEnded = wasMining && !PunchyAnimationManager.POSE_HANDLER.isPlaying();
            // Compared against the snapshot taken at the last played punch, not against the
            // previous tick.
            boolean itemChanged = wasMining && hasItemChanged(lastMiningStack, stack);
            
            if (isStart || playbackEnded || itemChanged) {
                playPunch();
            }
            
        } else if (wasMining) {
            // Mining stopped (after grace period expired)
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            
            // stopImmediate comes from the custom entry of the last played clip. It is reset so
            // the next run reads it again.
            if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                // Playback on finish (stop_immediate = false)
                // Stop looping and let it finish the current cycle, then blend out
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
            
            stopImmediate = false;
            lastMiningStack = class_1799.field_8037;
            minStopTick = -1; // Reset
        } else {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
        }
        
        wasMining = mining;
    }

    /**
     * A custom "mining" clip is tried first. Otherwise "punch" is used, replaced by a tool-kind
     * clip. The trident clip replaces it only if it resolves. Pickaxe, hoe, axe and shovel clips
     * replace it even when they resolve to null. Loop speed is taken from the entry, or cleared
     * with null.
     */
    private void playPunch() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        
        class_1799 stack = mc.field_1724.method_6047();
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        PunchyTuningConfig.CustomAnimationEntry customEntry = CustomAnimationResolver.findEntry(stack, "mining");
        AnimationClip clip = resolveCustomMiningClip(mc, stack, customEntry);
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("punch", mc, class_1268.field_5808);
            if (stack.method_7909() instanceof class_1835) {
                AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", mc, class_1268.field_5808);
                if (tridentClip != null) {
                    clip = tridentClip;
                }
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, class_1268.field_5808);
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", mc, class_1268.field_5808);
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_digging", mc, class_1268.field_5808);
            }
        } else {
            CustomAnimationResolver.applyLoopSpeed(customEntry);
        }

        // When no clip resolves, stopImmediate, minStopTick, lastTriggerTick and the stack
        // snapshot keep their previous values.
        if (clip != null) {
            // Apply stop config from entry
            this.stopImmediate = CustomAnimationResolver.shouldStopImmediately(customEntry);

            // Set arm and play with DEDICATED handler
            class_1306 arm = PunchyAnimationManager.getMiningArm();
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            
            // Use standard speed but with fast transitions
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            
            // Use skipBlendIn for consecutive swings to prevent vibration/swelling
            // But only if we haven't stopped long enough for the tool to return to IDLE stably.
            boolean skipBlendIn = shouldSkipBlendIn();
            
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
            
            lastTriggerTick = currentTick();
            // Set min duration for the new mining animation
            this.minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
            this.lastMiningStack = copyStack(stack);
        }
    }

    private class_1799 copyStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return class_1799.field_8037;
        }
        return stack.method_7972();
    }

    /**
     * A null stack counts as field_8037. Returns true if the items differ, if a component of
     * current is missing from previous or unequal to it, or if previous has one that current
     * lacks. Components of type field_49629 are ignored in both directions.
     */
    private boolean hasItemChanged(class_1799 previous, class_1799 current) {
        class_1799 prev = previous == null ? class_1799.field_8037 : previous;
        class_1799 now = current == null ? class_1799.field_8037 : current;
        if (!prev.method_31574(now.method_7909())) {
            return true;
        }
        for (class_9336<?> dataComponent : now.method_57353()) {
            if (dataComponent.comp_2443() == class_9334.field_49629) {
                continue;
            }
            if (!prev.method_57353().method_57832(dataComponent.comp_2443())) {
                return true;
            }
            if (!Objects.equals(prev.method_58694(dataComponent.comp_2443()), dataComponent.comp_2444())) {
                return true;
            }
        }
        for (class_9336<?> dataComponent : prev.method_57353()) {
            if (dataComponent.comp_2443() == class_9334.field_49629) {
                continue;
            }
            if (!now.method_57353().method_57832(dataComponent.comp_2443())) {
                return true;
            }
        }
        return false;
    }

    private AnimationClip resolveCustomMiningClip(class_310 mc, class_1799 stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null || entry == null) return null;
        return CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "mining", entry, mc, class_1268.field_5808).clip();
    }

    /**
     * Checks if we should skip the blend-in phase for the animation trigger.
     * 
     * Aggressively skip if:
     * 1. Mining was triggered recently (short window).
     * 2. We have a valid lastTriggerTick (ensuring we aren't skipping the "Start Mining" transition).
     */
    private boolean shouldSkipBlendIn() {
        long now = currentTick();
        // Skip if triggered within the fast window
        if (lastTriggerTick > 0 && now - lastTriggerTick <= FAST_TRIGGER_WINDOW_TICKS) {
            return true;
        }
        return false;
    }

    private long currentTick() {
        class_310 mc = class_310.method_1551();
        // 0 while field_1687 is null.
        return mc.field_1687 == null ? 0L : mc.field_1687.method_8510();
    }
}
