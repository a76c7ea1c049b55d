/*
 * Decides each client tick whether the first-person use-item pose should play, which clip it uses
 * and how it ends. tick is the only entry point. It first checks the consume, equip and blacklist
 * guards, hands off to bow, crossbow and spear use, and handles sword-blocking compat. Then it
 * takes a trigger from UseActionTracker and either starts a clip through playInteract, which uses
 * resolveUseSelection to pick a clip and config entry, or stops the pose handler. The fields carry
 * the active clip and its stop flags from the tick that played it to the tick that ends it, so
 * tick must keep being called on the same instance.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_9362;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.config.PunchyTuningConfig;

public class UseItemStateMachine {
    /**
     * Window used by shouldSkipBlendIn. If the last play was at world tick 100, a new play at tick
     * 104 skips the blend-in (104 - 100 = 4 <= 4), while one at tick 105 blends in normally.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;

    private boolean wasUseDown;
    /**
     * Value of `using` from the previous tick. The stop branch in tick and both reset methods
     * check it, so the pose handler is told to stop once, on the tick use ends, and not again on
     * every idle tick.
     */
    private boolean wasUsing;
    /**
     * Starts at -1, meaning nothing has played yet. shouldSkipBlendIn also requires a value above
     * zero, so a play recorded at tick 0 (for example, when currentTick finds no world) never
     * shortens the next blend-in.
     */
    private long lastTriggerTick = -1L;
    /**
     * playInteract sets holdOnLastFrame, activeClip, stopImmediate and skipBlendOut together from
     * the chosen clip and entry. clearUseItemState and resetPoseStateOnly clear them together, so
     * they describe one clip at a time.
     */
    private boolean holdOnLastFrame;
    private AnimationClip activeClip;
    private boolean stopImmediate;
    private boolean skipBlendOut;
    /**
     * Set once the sword-blocking compat clip has been stopped. While it is set and the use key is
     * held, tick clears use state every tick and resolveUseSelection skips the compat clip.
     * Releasing the key clears it.
     */
    private boolean swordBlockingSuppressed;
    /**
     * Hand the compat blocking clip last played for, kept so tick can spot a hand switch and
     * restart the clip on the new hand.
     */
    private class_1268 lastSwordBlockingHand;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1761 == null) {
            return;
        }
        // During post-consume suppression, all use state is dropped without telling the pose
        // handler to stop, unlike resetState, so whatever pose is running is left alone. The
        // equip-block guard below does the same.
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            UseActionTracker.clear();
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            holdOnLastFrame = false;
            activeClip = null;
            stopImmediate = false;
            skipBlendOut = false;
            wasUsing = false;
            swordBlockingSuppressed = false;
            lastSwordBlockingHand = null;
            wasUseDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
            return;
        }
        if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            UseActionTracker.clear();
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            holdOnLastFrame = false;
            activeClip = null;
            stopImmediate = false;
            skipBlendOut = false;
            wasUsing = false;
            swordBlockingSuppressed = false;
            lastSwordBlockingHand = null;
            wasUseDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
            return;
        }
        // Blacklisted hands get no use pose. resetState stops a running clip and clears
        // everything, including sword-blocking suppression.
        if (client.field_1724.method_6115()) {
            class_1268 usedHand = client.field_1724.method_6058();
            if (PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
                resetState();
                return;
            }
        }
        class_1799 usingStack = client.field_1724.method_6030();
        // A stack that ConsumeStateMachine treats as consumable ends the use clip here, before any
        // trigger is read.
        if (ConsumeStateMachine.isConsumeStack(usingStack)) {
            resetState();
            return;
        }
        // While a bow, crossbow or spear is being used with the key held, only the pose fields are
        // reset. The persistent item types and the source hand stay as they are.
        if (isBowUseActive(client) || isCrossbowUseActive(client) || isSpearUseActive(client)) {
            resetPoseStateOnly();
            return;
        }
        // Ends the compat blocking clip as soon as the use key is up, before triggers are read, so
        // a pending trigger is left for the next tick.
        if (shouldStopSwordBlockingCompat(client)) {
            stopSwordBlockingCompat(client);
            return;
        }
        boolean usingItem = client.field_1724.method_6115();
        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        if (!useDown) {
            swordBlockingSuppressed = false;
        }
        // Keeps `using` true while the compat blocking clip is active and the key is held, even
        // when method_6115 reports no active use.
        boolean forceSwordBlockHold = useDown
            && activeClip != null
            && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat");
        // The primary trigger wins. A fallback trigger is taken only when shouldUseFallbackTrigger
        // accepts it, and it is consumed this tick even when rejected.
        UseActionTracker.Trigger trigger = UseActionTracker.consumeTrigger();
        if (trigger == null) {
            UseActionTracker.Trigger fallbackTrigger = UseActionTracker.consumeFallbackTrigger();
            if (shouldUseFallbackTrigger(client, fallbackTrigger)) {
                trigger = fallbackTrigger;
            }
        }
        class_1268 triggerHand = trigger == null ? null : trigger.hand();
        UseActionTracker.TriggerType triggerType = trigger == null ? null : trigger.type();
        class_3965 triggerBlockHit = trigger == null ? null : trigger.blockHit();
        class_2680 triggerBlockState = resolveBlockState(client, triggerBlockHit);
        // While suppression holds, clearUseItemState(false) clears the clip state but keeps the
        // suppression flag set.
        if (swordBlockingSuppressed && useDown) {
            clearUseItemState(false);
            return;
        }
        if (triggerHand != null && PunchyAnimationManager.isHandBlacklisted(client, triggerHand)) {
            resetState();
            wasUseDown = useDown;
            return;
        }
        // A trigger on a consumable stack is ignored unless it is USE_ITEM_ON. wasUsing is cleared
        // so no stop is sent on the next tick.
        if (triggerHand != null) {
            class_1799 triggerStack = client.field_1724.method_5998(triggerHand);
            if (ConsumeStateMachine.isConsumeStack(triggerStack)
                && triggerType != UseActionTracker.TriggerType.USE_ITEM_ON) {
                wasUsing = false;
                return;
            }
        }
        // Example: no trigger, method_6115 true and key held gives using; method_6115 true with
        // the key released gives not using, unless the hold-last-frame rule below applies.
        boolean using = triggerHand != null || (usingItem && useDown) || forceSwordBlockHold;
        // A hold-on-last-frame clip stays active for as long as the key is held, whatever the
        // item-use state.
        if (holdOnLastFrame && activeClip != null && useDown) {
            using = true;
        }
        // If the equip animation cannot be aborted, tick returns with all fields unchanged, so the
        // same use is tried again next tick.
        if (using && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }
        if (using) {
            class_1268 usedHandNow = usingItem ? client.field_1724.method_6058() : null;
            // The compat blocking clip is running but method_6058 now names a different hand. The
            // clip is cut and the state cleared, so the play chain below starts it again for the
            // new hand.
            if (activeClip != null
                && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")
                && usedHandNow != null
                && lastSwordBlockingHand != null
                && lastSwordBlockingHand != usedHandNow) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
                activeClip = null;
                holdOnLastFrame = false;
                stopImmediate = false;
            }
            // Hand choice: the trigger's hand first, then method_6058 while an item is in use,
            // otherwise class_1268.field_5808.
            class_1268 activeHand = triggerHand != null
                ? triggerHand
                : (usingItem ? client.field_1724.method_6058() : class_1268.field_5808);
            if (PunchyAnimationManager.isHandBlacklisted(client, activeHand)) {
                resetState();
                wasUseDown = useDown;
                return;
            }
            // Re-marked on every using tick. The first flag is false while a hold-on-last-frame
            // clip is active.
            ItemAnimationManager.setPersistentType(activeHand, "useItem", !holdOnLastFrame, true);
            // Play priority: a fresh trigger that is not ignored, then a forced compat block over
            // a running attack clip, then any clip if the pose handler is idle. A held use
            // therefore does not restart its clip every tick.
            if (triggerHand != null && !shouldIgnoreTrigger(client, triggerHand, triggerType, triggerBlockState)) {
                playInteract(client, triggerHand, triggerType, triggerBlockState, trigger.fallback());
            } else if (shouldForceSwordBlockingPlay(client)) {
                playInteract(client, activeHand, null, null, false);
            } else if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
                playInteract(client,
                    usingItem ? client.field_1724.method_6058() : class_1268.field_5808,
                    null,
                    null,
                    false
                );
            }
        } else if (wasUsing) {
            // Falling edge of use. Looping is turned off before any stop call so the current clip
            // does not start another cycle. skipBlendOut makes the next blend-out zero-length.
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (skipBlendOut) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
            }
            // A hold clip is cut with blend-out only once the key is up. A stopImmediate clip is
            // cut at once. Any other clip finishes its current pass.
            if (holdOnLastFrame) {
                if (!useDown) {
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                }
            } else if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
            clearUseItemState(false);
        } else {
            // Idle with no use on the previous tick: the persistent useItem types are cleared for
            // both hands on every such tick.
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
        }
        wasUseDown = useDown;
        wasUsing = using;
        // The blocking hand is tracked only while the compat clip is active. When no item is in
        // use, the previous hand is kept.
        if (using && activeClip != null && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")) {
            lastSwordBlockingHand = usingItem ? client.field_1724.method_6058() : lastSwordBlockingHand;
        } else {
            lastSwordBlockingHand = null;
        }
    }

    /**
     * Stops a running clip, cutting it if stopImmediate is set or otherwise letting it finish its
     * pass, then clears all use state, including suppression.
     */
    private void resetState() {
        if (wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
        clearUseItemState(true);
    }

    /**
     * Same stop as resetState, but it resets only the fields. It does not touch
     * ItemAnimationManager persistent types or the source hand.
     */
    private void resetPoseStateOnly() {
        if (wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
        holdOnLastFrame = false;
        activeClip = null;
        stopImmediate = false;
        skipBlendOut = false;
        wasUsing = false;
        swordBlockingSuppressed = false;
        lastSwordBlockingHand = null;
    }

    /**
     * True only while the compat blocking clip is active and the use key is not held. Missing
     * options count as released.
     */
    private boolean shouldStopSwordBlockingCompat(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        if (activeClip == null) return false;
        if (!PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")) return false;
        if (client.field_1690 == null) return true;
        return !client.field_1690.field_1904.method_1434();
    }

    private void stopSwordBlockingCompat(class_310 client) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        clearUseItemState(false);
        if (client != null && client.field_1690 != null && client.field_1690.field_1904.method_1434()) {
            swordBlockingSuppressed = true;
        }
    }

    /**
     * Builds the pose for one use. It resolves the clip and entry, may schedule an interface
     * delay, sets arm, looping and blends, plays the clip, and records the flags that tick later
     * uses to stop it.
     */
    private void playInteract(class_310 client,
                              class_1268 hand,
                              UseActionTracker.TriggerType triggerType,
                              class_2680 blockState,
                              boolean fallbackOnly) {
        UseSelection selection = resolveUseSelection(client, hand, triggerType, blockState, fallbackOnly);
        AnimationClip clip = selection.clip;
        // An interface delay is scheduled only for a USE_ITEM_ON trigger whose selected entry is
        // an interaction entry with a delay above zero.
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
            && CustomAnimationResolver.isInteractionEntry(selection.entry)) {
            Float delay = selection.entry.interfaceDelay;
            if (delay != null && delay.floatValue() > 0.0f) {
                InterfaceDelayState.schedule(delay.floatValue());
            }
        }
        // A null clip (for example, a charge item with a USE_ITEM or null trigger) plays nothing
        // and leaves every field unchanged.
        if (clip != null) {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
            PunchyAnimationManager.setSourceHand(client, hand);
            // A dual_handed clip drives both arms, so no single arm is set. Otherwise the arm
            // comes from the hand through getUseArm.
            boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
            if (dualHanded) {
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
            } else {
                class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            }
            // The compat blocking clip always holds. Looping is the inverse of hold, so hold clips
            // freeze on their last frame instead of repeating.
            boolean hold = clip.isHoldOnLastFrame() || PunchyAnimationManager.isClipNamed(clip, "sword_blocking_compat");
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Blend-in is skipped for a quick retrigger, for the use_bow clip, or when the entry
            // asks for it.
            boolean skipBlendIn = shouldSkipBlendIn(client) || PunchyAnimationManager.isClipNamed(clip, "use_bow");
            if (CustomAnimationResolver.shouldSkipBlendIn(selection.entry)) {
                skipBlendIn = true;
            }
            // Switching from an attack clip to the compat block blends from the live pose. A
            // zero-length blend-in is set first if skipping was chosen.
            if (shouldBlendFromAttackToBlocking(clip)) {
                if (skipBlendIn) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
                }
                PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, hold);
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, hold);
            }
            // Recorded after play so the next call to shouldSkipBlendIn measures from this tick.
            lastTriggerTick = currentTick(client);
            holdOnLastFrame = hold;
            activeClip = clip;
            stopImmediate = CustomAnimationResolver.shouldStopImmediately(selection.entry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
        }
    }

    /**
     * Compares the world tick with lastTriggerTick. When there is no world, now is 0 and the
     * difference is negative, which is also within the window, so the blend-in is skipped if a
     * trigger was ever recorded.
     */
    private boolean shouldSkipBlendIn(class_310 client) {
        long now = currentTick(client);
        return lastTriggerTick > 0L && now - lastTriggerTick <= FAST_TRIGGER_WINDOW_TICKS;
    }

    private long currentTick(class_310 client) {
        return client.field_1687 == null ? 0L : client.field_1687.method_8510();
    }

    private AnimationClip resolveUseClip(class_310 client,
                                         class_1268 hand,
                                         UseActionTracker.TriggerType triggerType,
                                         class_2680 blockState) {
        if (client == null || client.field_1724 == null) {
            return PunchyAnimationManager.INTERACT_CLIP;
        }
        class_1799 stack = client.field_1724.method_5998(hand);
        if (isChargeItem(stack) && shouldBlockChargeForTrigger(triggerType)) {
            return null;
        }
        if (isInteractionAwareTrigger(triggerType)) {
            PunchyTuningConfig.CustomAnimationEntry interactionEntry =
                CustomAnimationResolver.findInteractionEntry(stack, blockState);
            String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
            if (interactionName != null && !interactionName.isBlank()) {
                AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                if (override != null) {
                    return override;
                }
            }
        }
        PunchyTuningConfig.CustomAnimationEntry entry =
            CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
            if (lookup.clip() != null) {
                return lookup.clip();
            }
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.HOE || kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
            return PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand);
        }
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
            return PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand);
        }
        return PunchyAnimationManager.resolveHandedClip("interact", client, hand);
    }

    /**
     * A typed trigger is never ignored. An untyped one is ignored only while a hold clip is
     * playing and the selection resolves to that same clip instance, which avoids restarting it.
     */
    private boolean shouldIgnoreTrigger(class_310 client,
                                        class_1268 hand,
                                        UseActionTracker.TriggerType triggerType,
                                        class_2680 blockState) {
        if (triggerType != null) {
            return false;
        }
        if (holdOnLastFrame && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            AnimationClip clip = resolveUseSelection(client, hand, triggerType, blockState, false).clip;
            return clip != null && clip == activeClip;
        }
        return false;
    }

    /**
     * Accepts a fallback trigger only if it is a fallback USE_ITEM_ON with a block hit, on a hand
     * that is not blacklisted, holding a stack that is neither consumable nor a charge item. It
     * must also have something to play: an attack candidate, an interaction entry for the block, a
     * useItem entry, or a hoe, axe or shovel kind.
     */
    private boolean shouldUseFallbackTrigger(class_310 client, UseActionTracker.Trigger trigger) {
        if (client == null || client.field_1724 == null || trigger == null) {
            return false;
        }
        if (!trigger.fallback() || trigger.type() != UseActionTracker.TriggerType.USE_ITEM_ON) {
            return false;
        }
        if (trigger.blockHit() == null) {
            return false;
        }
        class_1268 hand = trigger.hand();
        if (hand == null || PunchyAnimationManager.isHandBlacklisted(client, hand)) {
            return false;
        }
        class_1799 stack = client.field_1724.method_5998(hand);
        if (stack == null || ConsumeStateMachine.isConsumeStack(stack) || isChargeItem(stack)) {
            return false;
        }
        class_2680 blockState = resolveBlockState(client, trigger.blockHit());
        if (isFallbackAttackCandidate(client, hand, stack)) {
            return true;
        }
        PunchyTuningConfig.CustomAnimationEntry interactionEntry =
            CustomAnimationResolver.findInteractionEntry(stack, blockState);
        if (interactionEntry != null) {
            return true;
        }
        if (CustomAnimationResolver.findEntry(stack, "useItem") != null) {
            return true;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return kind == VanillaFirstPersonItemLayer.ToolKind.HOE
            || kind == VanillaFirstPersonItemLayer.ToolKind.AXE
            || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
    }

    private UseSelection resolveUseSelection(class_310 client,
                                             class_1268 hand,
                                             UseActionTracker.TriggerType triggerType,
                                             class_2680 blockState) {
        return resolveUseSelection(client, hand, triggerType, blockState, false);
    }

    /**
     * Picks a clip in fixed priority order. The entry is returned only for interaction or useItem
     * config matches. playInteract reads it for loop speed, blend, stop and delay settings, and a
     * null entry leaves those at their defaults.
     */
    private UseSelection resolveUseSelection(class_310 client,
                                             class_1268 hand,
                                             UseActionTracker.TriggerType triggerType,
                                             class_2680 blockState,
                                             boolean fallbackOnly) {
        if (client == null || client.field_1724 == null) {
            return new UseSelection(PunchyAnimationManager.INTERACT_CLIP, null);
        }
        class_1799 stack = client.field_1724.method_5998(hand);
        // For class_1753, class_1764 and class_1835 stacks, a USE_ITEM or null trigger returns an
        // empty selection.
        if (isChargeItem(stack) && shouldBlockChargeForTrigger(triggerType)) {
            return new UseSelection(null, null);
        }
        // The compat blocking clip comes first, unless suppression is set or the clip cannot be
        // resolved.
        if (!swordBlockingSuppressed && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(client, hand)) {
            AnimationClip compatClip = PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand);
            if (compatClip != null) {
                return new UseSelection(compatClip, null);
            }
        }
        // Only when fallbackOnly is set, a USE_ITEM_ON on an attack-candidate stack plays an
        // attack-style clip.
        if (fallbackOnly
            && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
            && isFallbackAttackCandidate(client, hand, stack)) {
            return new UseSelection(resolveFallbackAttackClip(client, hand, stack), null);
        }
        if (isInteractionAwareTrigger(triggerType)) {
            PunchyTuningConfig.CustomAnimationEntry interactionEntry =
                CustomAnimationResolver.findInteractionEntry(stack, blockState);
            String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
            if (interactionName != null && !interactionName.isBlank()) {
                AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                if (override != null) {
                    return new UseSelection(override, interactionEntry);
                }
            }
        }
        PunchyTuningConfig.CustomAnimationEntry entry =
            CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
            if (lookup.clip() != null) {
                return new UseSelection(lookup.clip(), entry);
            }
        }
        // With no config match, the clip is chosen by tool kind. The resolver is given INGREDIENT
        // as its default kind, which leads to the generic interact clip.
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.HOE || kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
            return new UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand), null);
        }
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
            return new UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand), null);
        }
        return new UseSelection(PunchyAnimationManager.resolveHandedClip("interact", client, hand), null);
    }

    /**
     * An empty stack counts only for class_1268.field_5808. Sword, mace, spear and trident kinds
     * count, and anything else is left to BetterCombatCompat.
     */
    private boolean isFallbackAttackCandidate(class_310 client, class_1268 hand, class_1799 stack) {
        if (client == null || hand == null) {
            return false;
        }
        if (stack == null || stack.method_7960()) {
            return hand == class_1268.field_5808;
        }
        VanillaFirstPersonItemLayer.ToolKind kind =
            ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SWORD
            || kind == VanillaFirstPersonItemLayer.ToolKind.MACE
            || kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR
            || kind == VanillaFirstPersonItemLayer.ToolKind.TRIDENT) {
            return true;
        }
        return BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * Clip choice for an attack-candidate stack. class_9362 items try attack_mace, class_1835
     * items try attack_trident, and spear kinds try attack_spear. Each falls through to the
     * generic attack clip when its handed clip is missing. An empty hand uses punch, or PUNCH_CLIP
     * if that cannot be resolved.
     */
    private AnimationClip resolveFallbackAttackClip(class_310 client, class_1268 hand, class_1799 stack) {
        if (client == null) {
            return PunchyAnimationManager.ATTACK_CLIP;
        }
        if (stack == null || stack.method_7960()) {
            AnimationClip punch = PunchyAnimationManager.resolveHandedClip("punch", client, hand);
            return punch != null ? punch : PunchyAnimationManager.PUNCH_CLIP;
        }
        if (stack.method_7909() instanceof class_9362) {
            AnimationClip mace = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand);
            if (mace != null) {
                return mace;
            }
        }
        if (stack.method_7909() instanceof class_1835) {
            AnimationClip trident = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand);
            if (trident != null) {
                return trident;
            }
        }
        VanillaFirstPersonItemLayer.ToolKind kind =
            ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR) {
            AnimationClip spear = PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
            if (spear != null) {
                return spear;
            }
        }
        return PunchyAnimationManager.resolveHandedClip("attack", client, hand);
    }

    /**
     * True when compat reports blocking for the hand from method_6058 and the pose handler's
     * current clip is an attack clip. It does not check whether that clip is still playing.
     */
    private boolean shouldForceSwordBlockingPlay(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        if (!SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(client, client.field_1724.method_6058())) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null) {
            return false;
        }
        return isAttackClip(current);
    }

    /**
     * Applies only when the next clip is the compat block and an attack clip is currently playing.
     */
    private boolean shouldBlendFromAttackToBlocking(AnimationClip nextClip) {
        if (nextClip == null) return false;
        if (!PunchyAnimationManager.isClipNamed(nextClip, "sword_blocking_compat")) return false;
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) return false;
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null) return false;
        return isAttackClip(current);
    }

    /**
     * Clears the fields and persistent types. The source hand is kept while a dual_handed clip is
     * still playing, so that pose keeps its hand as it winds down. Suppression is cleared only
     * when the caller asks.
     */
    private void clearUseItemState(boolean clearSuppression) {
        ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
        ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean keepDualHandedSource = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && currentClip != null
            && currentClip.hasEffectAny("dual_handed");
        holdOnLastFrame = false;
        activeClip = null;
        stopImmediate = false;
        skipBlendOut = false;
        wasUsing = false;
        if (clearSuppression) {
            swordBlockingSuppressed = false;
        }
        if (!keepDualHandedSource) {
            PunchyAnimationManager.clearSourceHand();
        }
    }

    /**
     * Stacks whose item is a class_1753, class_1764 or class_1835 instance. A null stack is not a
     * charge item.
     */
    private boolean isChargeItem(class_1799 stack) {
        if (stack == null) {
            return false;
        }
        return stack.method_7909() instanceof class_1753
            || stack.method_7909() instanceof class_1764
            || stack.method_7909() instanceof class_1835;
    }

    /**
     * Charge items are blocked for a plain USE_ITEM trigger and when there is no trigger type.
     * Interaction triggers still pass.
     */
    private boolean shouldBlockChargeForTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == null || triggerType == UseActionTracker.TriggerType.USE_ITEM;
    }

    private boolean isInteractionAwareTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
            || triggerType == UseActionTracker.TriggerType.INTERACT
            || triggerType == UseActionTracker.TriggerType.INTERACT_AT;
    }

    /**
     * Null when there is no world or hit. Otherwise it is the state at the hit's block position.
     */
    private class_2680 resolveBlockState(class_310 client, class_3965 hit) {
        if (client == null || client.field_1687 == null || hit == null) {
            return null;
        }
        return client.field_1687.method_8320(hit.method_17777());
    }

    /**
     * Matches the configured attack name, or any name containing "attack" in any case. For
     * example, "Attack_Mace" matches and "punch" does not.
     */
    private boolean isAttackClip(AnimationClip clip) {
        if (clip == null) return false;
        if (PunchyAnimationManager.isClipNamed(clip, "attack")) return true;
        String name = clip.getName();
        return name != null && name.toLowerCase(Locale.ROOT).contains("attack");
    }

    /**
     * Pairs the chosen clip with the config entry that produced it. The entry is null for built-in
     * or compat clips.
     */
    private record UseSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {}

    /**
     * Each of these three checks requires an active use (method_6115), a stack of the given type
     * and the use key held. Releasing the key ends the hand-off in tick.
     */
    private boolean isBowUseActive(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1799 usingStack = client.field_1724.method_6030();
        return client.field_1724.method_6115()
            && usingStack.method_7909() instanceof class_1753
            && client.field_1690 != null
            && client.field_1690.field_1904.method_1434();
    }

    private boolean isSpearUseActive(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1799 usingStack = client.field_1724.method_6030();
        return client.field_1724.method_6115()
            && SpearStateMachine.isSpearStack(usingStack)
            && client.field_1690 != null
            && client.field_1690.field_1904.method_1434();
    }

    private boolean isCrossbowUseActive(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1799 usingStack = client.field_1724.method_6030();
        return client.field_1724.method_6115()
            && usingStack.method_7909() instanceof class_1764
            && client.field_1690 != null
            && client.field_1690.field_1904.method_1434();
    }
}
