/*
 * Plays an eat or drink clip on POSE_HANDLER while the use key is held on a stack with one of
 * those use actions, with tick called once per client tick. When item use ends with the key still
 * down, a finishing phase lets the clip run to its end; otherwise the clip is stopped with a
 * blend-out. Static volatile flags tell other code whether equipping is blocked, whether use input
 * should be suppressed after a consume, and which stack to force on which arm while the clip
 * plays. resolveConsumeClip picks the clip, trying configured custom entries before the handed
 * default clips.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class ConsumeStateMachine {
    /**
     * Static and volatile so other classes can read them through the getters; only the instance
     * logic writes them.
     */
    private static volatile boolean equipBlockedByConsumeAnimation;
    private static volatile boolean suppressUseAfterConsume;
    private static volatile class_1306 forcedRenderArm;
    private static volatile class_1799 forcedRenderStack = class_1799.field_8037;
    private boolean wasConsuming;
    private boolean finishingConsume;
    /**
     * Set when a completed consume enters the finishing phase; once the clip reaches its last
     * frame the forced stack is cleared and a rendered sync is requested, and swappedOnLastFrame
     * stops this from repeating.
     */
    private boolean swapOnLastFramePending;
    private boolean swappedOnLastFrame;
    private AnimationClip activeClip;
    private class_1268 activeHand;
    /**
     * Taken from the custom entry at play time and applied as a zero blend-out when the clip is
     * stopped.
     */
    private boolean skipBlendOut;

    public void tick(class_310 client) {
        // Without a player, the equip block and forced stack are cleared, but
        // suppressUseAfterConsume keeps its value.
        if (client == null || client.field_1724 == null) {
            equipBlockedByConsumeAnimation = false;
            clearForcedRenderStack();
            return;
        }

        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        // Use suppression after a consume lasts only until the use key is released.
        if (!useDown) {
            suppressUseAfterConsume = false;
        }

        boolean usingItem = client.field_1724.method_6115();
        class_1799 usingStack = client.field_1724.method_6030();
        boolean consuming = usingItem && useDown && isConsumeStack(usingStack);

        // While finishing, the tick returns early, so no new consume starts until the clip has
        // stopped both playing and blending out.
        if (finishingConsume) {
            UseActionTracker.clear();
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            boolean stillFinishing = current != null && activeClip != null && current == activeClip
                    && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
            if (stillFinishing) {
                if (swapOnLastFramePending && !swappedOnLastFrame) {
                    float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
                    float length = activeClip.getLength();
                    // The last frame counts as reached when time is within 0.0001 of the clip
                    // length, or at once for a zero or negative length.
                    if (length <= 0.0f || time >= length - 0.0001f) {
                        clearForcedRenderStack();
                        HandEquipStateMachine.requestRenderedSync();
                        swappedOnLastFrame = true;
                    }
                }
                equipBlockedByConsumeAnimation = true;
                return;
            }
            finishingConsume = false;
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            activeClip = null;
            activeHand = null;
            skipBlendOut = false;
            PunchyAnimationManager.clearSourceHand();
            clearForcedRenderStack();
            // Use stays suppressed after finishing until the key is released, so holding the key
            // does not start another use straight away.
            suppressUseAfterConsume = true;
        }

        // An equip in progress must be aborted before consuming; if the abort is refused, this
        // tick does nothing more.
        if (consuming && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        if (consuming) {
            UseActionTracker.clear();
            suppressUseAfterConsume = true;
            equipBlockedByConsumeAnimation = true;
            class_1268 hand = client.field_1724.method_6058();
            // Falls back to field_5808 when method_6058 gives no hand.
            if (hand == null) {
                hand = class_1268.field_5808;
            }
            // A blacklisted hand stops any consume clip already running and clears all consume
            // state.
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasConsuming) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                    PunchyAnimationManager.clearSourceHand();
                }
                wasConsuming = false;
                finishingConsume = false;
                activeClip = null;
                activeHand = null;
                equipBlockedByConsumeAnimation = false;
                clearForcedRenderStack();
                return;
            }

            ConsumeSelection selection = resolveConsumeClip(usingStack);
            AnimationClip clip = selection.clip();
            // Plays again when a consume starts, when the chosen clip changes, or when the handler
            // has stopped; activeClip is recorded even when it is null.
            if (clip != null && (!wasConsuming || activeClip != clip || !PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
                playConsume(client, hand, usingStack, clip, selection.entry());
            }
            wasConsuming = true;
            finishingConsume = false;
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            activeClip = clip;
            activeHand = hand;
        } else {
            if (wasConsuming) {
                // Item use ending while the key is still down counts as a finished consume;
                // releasing the key or moving to a non-consume stack stops the clip at once
                // instead.
                boolean consumeCompleted = !usingItem && useDown;
                if (consumeCompleted) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    if (skipBlendOut) {
                        PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                    }
                    // Releasing the hold and stopping after the current pass lets the clip play to
                    // its end, while finishingConsume keeps equipping blocked.
                    PunchyAnimationManager.POSE_HANDLER.releaseHold();
                    PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                    finishingConsume = true;
                    swapOnLastFramePending = true;
                    swappedOnLastFrame = false;
                    equipBlockedByConsumeAnimation = true;
                    suppressUseAfterConsume = true;
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    if (skipBlendOut) {
                        PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                    }
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                    finishingConsume = false;
                    swapOnLastFramePending = false;
                    swappedOnLastFrame = false;
                    equipBlockedByConsumeAnimation = false;
                    clearForcedRenderStack();
                }
            }
            wasConsuming = false;
            // Any path that did not enter the finishing phase leaves equipping unblocked and no
            // forced stack set.
            if (!finishingConsume) {
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                equipBlockedByConsumeAnimation = false;
                clearForcedRenderStack();
            }
        }
    }

    public static boolean isEquipBlockedByConsumeAnimation() {
        return equipBlockedByConsumeAnimation;
    }

    public static boolean isUseSuppressedAfterConsume() {
        return suppressUseAfterConsume;
    }

    /**
     * Returns the stored stack only for the arm it was recorded for and only when it is non-empty;
     * otherwise returns field_8037.
     */
    public static class_1799 getForcedRenderStack(class_1306 arm) {
        if (arm == null) {
            return class_1799.field_8037;
        }
        if (forcedRenderArm == arm && forcedRenderStack != null && !forcedRenderStack.method_7960()) {
            return forcedRenderStack;
        }
        return class_1799.field_8037;
    }

    /**
     * Maps the forced stack's use action to the same type names used for entry lookup. Returns
     * null when there is no forced stack for this arm or its action is neither eat nor drink.
     */
    public static String getForcedConsumeTypeForArm(class_1306 arm) {
        if (arm == null) {
            return null;
        }
        if (forcedRenderArm != arm || forcedRenderStack == null || forcedRenderStack.method_7960()) {
            return null;
        }
        class_1839 useAnim = forcedRenderStack.method_7976();
        if (useAnim == class_1839.field_8946) {
            return "useDrink";
        }
        if (useAnim == class_1839.field_8950) {
            return "useEat";
        }
        return null;
    }

    /**
     * An empty stack leaves the previously stored arm and stack untouched.
     */
    private void updateForcedRenderStack(class_1268 hand, class_1799 stack) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || hand == null) {
            return;
        }
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        if (stack == null || stack.method_7960()) {
            return;
        }
        forcedRenderArm = arm;
        forcedRenderStack = stack.method_7972();
    }

    private static void clearForcedRenderStack() {
        forcedRenderArm = null;
        forcedRenderStack = class_1799.field_8037;
    }

    private void playConsume(class_310 client, class_1268 hand, class_1799 sourceStack, AnimationClip clip,
                             PunchyTuningConfig.CustomAnimationEntry entry) {
        PunchyAnimationManager.setSourceHand(client, hand);
        updateForcedRenderStack(hand, sourceStack);
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Blend-in is skipped whenever no custom entry was found, so handed default clips start
        // without blending in.
        boolean skipBlendIn = entry == null || CustomAnimationResolver.shouldSkipBlendIn(entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, clip.isHoldOnLastFrame());
        skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
    }

    public static boolean isConsumeStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_1839 useAnim = stack.method_7976();
        return useAnim == class_1839.field_8950 || useAnim == class_1839.field_8946;
    }

    private record ConsumeSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {}

    /**
     * Looks up a custom entry under the camelCase type name, then the snake_case one. When an
     * entry yields a clip, that clip is returned with the entry; otherwise the handed default clip
     * is returned without an entry.
     */
    private ConsumeSelection resolveConsumeClip(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return new ConsumeSelection(null, null);
        }
        class_1839 useAnim = stack.method_7976();
        class_310 client = class_310.method_1551();
        class_1268 hand = client != null && client.field_1724 != null ? client.field_1724.method_6058() : class_1268.field_5808;
        if (hand == null) {
            hand = class_1268.field_5808;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = null;
        if (useAnim == class_1839.field_8950) {
            entry = CustomAnimationResolver.findEntry(stack, "useEat");
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_eat");
            }
        } else if (useAnim == class_1839.field_8946) {
            entry = CustomAnimationResolver.findEntry(stack, "useDrink");
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_drink");
            }
        }
        if (entry != null) {
            String targetType = useAnim == class_1839.field_8950 ? "useEat" : "useDrink";
            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                    stack, targetType, entry, client, hand);
            if (lookup.clip() != null) {
                return new ConsumeSelection(lookup.clip(), entry);
            }
        }
        if (useAnim == class_1839.field_8950) {
            return new ConsumeSelection(PunchyAnimationManager.resolveHandedClip("use_eat", client, hand), null);
        }
        if (useAnim == class_1839.field_8946) {
            return new ConsumeSelection(PunchyAnimationManager.resolveHandedClip("use_drink", client, hand), null);
        }
        return new ConsumeSelection(null, null);
    }

    /**
     * True only while a consume clip was chosen on the last consuming tick; the finishing phase
     * counts as inactive because wasConsuming is already false by then.
     */
    public boolean isActive() {
        return wasConsuming && activeClip != null;
    }
}
