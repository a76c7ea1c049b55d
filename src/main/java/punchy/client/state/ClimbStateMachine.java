/*
 * Drives a looping climb clip on the shared SWIM_HANDLER while the player climbs upward, with tick
 * called once per client tick. Each tick does one of three things: it stops and resets everything
 * through stopClimbIfNeeded; it blends the clip out while a dual-handed clip plays on
 * POSE_HANDLER; or it keeps the climb clip playing while hiding one arm for a one-handed main clip
 * or an equip sequence. Snapshots of the held stacks from the previous tick let updateSwapHold
 * spot hand swaps. Its result is published through a static flag that other code reads with
 * shouldSuppressSwimForSwap.
 */
package punchy.client.state;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

public class ClimbStateMachine {
    private static final String CLIMB_CLIP_NAME = "climb";
    /**
     * Blend-in time in seconds used when the climb clip or a hidden arm comes back after a main
     * clip.
     */
    private static final float RESUME_BLEND_IN_SECONDS = 0.25f;
    /**
     * Ticks an equip or swap hold lingers after its trigger ends; both updateEquipSequenceState
     * and the stack-swap path of updateSwapHold count down from this value.
     */
    private static final int EQUIP_RELEASE_TICKS = 6;
    /**
     * Ticks the hold lasts after a fresh press of the swap key, so counting the press tick itself
     * the hold is reported for 13 ticks.
     */
    private static final int SWAP_HOLD_TICKS = 12;

    /**
     * True after a tick that reached the end of tick; stopClimbIfNeeded does nothing while it is
     * false, and the first tick with it false re-seeds the stack snapshots.
     */
    private boolean wasClimbing;
    /**
     * Set when a dual-handed main clip forced the climb clip out, so the next climbing tick
     * without a main clip gets the resume blend.
     */
    private boolean suspendedByMain;
    /**
     * Arm currently skipped on the climb clip, kept so it can be blended back in once the main
     * clip and any equip hold end.
     */
    private class_1306 suppressedMainArm;
    private boolean equipSequenceActive;
    private int equipReleaseTicks;
    private boolean equipTransitionActiveThisTick;
    private boolean swapHoldActiveThisTick;
    /**
     * Countdown shared by the swap-key and stack-swap paths of updateSwapHold; any positive value
     * means the hold is active.
     */
    private int swapHoldTicks;
    /**
     * Swap key state from the previous tick, so that only the press edge starts a hold.
     */
    private boolean swapKeyDown;
    /**
     * Held stacks as of the end of the last climbing tick; empty stacks mean nothing was held.
     */
    private class_1799 lastMain = class_1799.field_8037;
    private class_1799 lastOff = class_1799.field_8037;
    private boolean swapSuspendActive;

    /**
     * Static so it can be read without an instance; written on each climbing tick that reaches the
     * swap check and cleared when climbing stops.
     */
    private static boolean suppressSwimForSwap;

    public void tick(class_310 client) {
        // Each early exit funnels through stopClimbIfNeeded, which only acts if a climb was
        // running.
        if (client == null || client.field_1724 == null) {
            stopClimbIfNeeded();
            return;
        }
        if (!PunchyConfig.enableClimbAnimation()) {
            stopClimbIfNeeded();
            return;
        }
        if (!client.field_1690.method_31044().method_31034()) {
            stopClimbIfNeeded();
            return;
        }
        class_746 player = client.field_1724;
        if (!isClimbingUp(client, player)) {
            stopClimbIfNeeded();
            return;
        }

        boolean mainActive = isMainAnimationActive();
        // A dual-handed main clip needs both arms, so the climb clip is blended out instead of
        // playing under it; a one-handed main clip is handled below by hiding only its arm.
        if (mainActive && isMainDualHanded()) {
            suspendForMainAnimation();
            return;
        }

        AnimationClip clip = PunchyAnimationManager.resolveCustomClip(CLIMB_CLIP_NAME);
        if (clip == null) {
            stopClimbIfNeeded();
            return;
        }
        // On the first tick of a climb the snapshots are taken from the current stacks, so the
        // swap check cannot read stale ones as a swap.
        if (!wasClimbing) {
            lastMain = copyStack(player.method_6047());
            lastOff = copyStack(player.method_6079());
            swapHoldTicks = 0;
            swapSuspendActive = false;
        }

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        swapHoldActiveThisTick = updateSwapHold(client, player);
        suppressSwimForSwap = swapHoldActiveThisTick;
        boolean equipTransition = updateEquipSequenceState();
        equipTransitionActiveThisTick = equipTransition;
        // During an equip sequence the main clip's arm is skipped; if no single arm resolves, the
        // arm already hidden stays hidden.
        if (equipTransition) {
            class_1306 equipArm = resolveMainArm();
            if (equipArm != null) {
                suppressedMainArm = equipArm;
                handler.requestSkipArm(equipArm);
            } else if (suppressedMainArm != null) {
                handler.requestSkipArm(suppressedMainArm);
            }
        }
        // With no main clip and no equip hold, the hidden arm is blended back in and forgotten.
        if (mainActive) {
            suppressClimbArmForMainAnimation();
        } else if (!equipTransition && suppressedMainArm != null) {
            handler.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
        // An arm is still set here only while a main clip is playing, so the next blend-in of that
        // arm uses the resume duration.
        if (!equipTransition && suppressedMainArm != null) {
            handler.setBlendInDurationNext(RESUME_BLEND_IN_SECONDS);
        }
        if (!mainActive && suspendedByMain) {
            handler.setBlendInDurationNext(RESUME_BLEND_IN_SECONDS);
            suspendedByMain = false;
        }
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(null);
        handler.setLooping(true);
        handler.setFrozen(false);
        // The clip keeps its place but holds its pose while there is no movement input or vertical
        // motion.
        handler.setPaused(!isMoving(client));
        // Restarts only when the handler is idle or showing another clip, so a running climb loop
        // is not reset each tick.
        if (!handler.isPlaying() || handler.getCurrentClip() != clip) {
            handler.play(clip, speedMultiplier, false, false);
        }
        // Snapshots are refreshed last so the next tick's swap check compares against this tick's
        // stacks.
        lastMain = copyStack(player.method_6047());
        lastOff = copyStack(player.method_6079());
        wasClimbing = true;
    }

    /**
     * Climbing up means method_6101 is true and either vertical velocity exceeds 0.02 or the
     * forward or jump key is held; for example, velocity 0.01 with no key held counts as not
     * climbing up.
     */
    private boolean isClimbingUp(class_310 client, class_746 player) {
        if (client == null || player == null) {
            return false;
        }
        if (!player.method_6101()) {
            return false;
        }
        if (player.method_18798().field_1351 > 0.02) {
            return true;
        }
        if (client.field_1690 == null) {
            return false;
        }
        return client.field_1690.field_1894.method_1434() || client.field_1690.field_1903.method_1434();
    }

    /**
     * Acts only when the climb clip is the one on SWIM_HANDLER; looping and pause are turned off
     * first so the blend-out can run through.
     */
    private void suspendForMainAnimation() {
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            return;
        }
        handler.setLooping(false);
        handler.setPaused(false);
        handler.setFrozen(false);
        handler.stopImmediateWithBlendOut();
        suspendedByMain = true;
        suppressedMainArm = null;
    }

    /**
     * Blends out the climb clip if it is still showing, and resets every field, including the
     * static swap flag, to its idle value.
     */
    private void stopClimbIfNeeded() {
        if (!wasClimbing) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (clip != null && PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            handler.setLooping(false);
            handler.setPaused(false);
            handler.setFrozen(false);
            handler.stopImmediateWithBlendOut();
        }
        wasClimbing = false;
        suspendedByMain = false;
        suppressedMainArm = null;
        equipSequenceActive = false;
        equipReleaseTicks = 0;
        equipTransitionActiveThisTick = false;
        swapHoldActiveThisTick = false;
        swapHoldTicks = 0;
        swapKeyDown = false;
        lastMain = class_1799.field_8037;
        lastOff = class_1799.field_8037;
        swapSuspendActive = false;
        suppressSwimForSwap = false;
    }

    /**
     * Any of six movement keys counts; otherwise a climbing player counts as moving when vertical
     * speed exceeds 0.001, and any other player when field_6212 or field_6250 exceeds 0.001 in
     * size.
     */
    private boolean isMoving(class_310 client) {
        if (client == null || client.field_1690 == null || client.field_1724 == null) {
            return false;
        }
        boolean forward = client.field_1690.field_1894.method_1434();
        boolean back = client.field_1690.field_1881.method_1434();
        boolean left = client.field_1690.field_1913.method_1434();
        boolean right = client.field_1690.field_1849.method_1434();
        boolean jump = client.field_1690.field_1903.method_1434();
        boolean sneak = client.field_1690.field_1832.method_1434();

        if (forward || back || left || right || jump || sneak) {
            return true;
        }
        if (client.field_1724.method_6101()) {
            return Math.abs(client.field_1724.method_18798().field_1351) > 0.001;
        }
        return Math.abs(client.field_1724.field_6212) > 0.001f || Math.abs(client.field_1724.field_6250) > 0.001f;
    }

    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying() && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    private boolean isEquipClipActive() {
        if (!isMainAnimationActive()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "hand_in".equals(name) || "hand_out".equals(name);
    }

    /**
     * Without a dual-handed flag from the manager, a main clip that has neither an active arm nor
     * a source arm is treated as using both hands.
     */
    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) {
            return false;
        }
        if (PunchyAnimationManager.isDualHandedActive()) {
            return true;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        if (PunchyAnimationManager.getSourceArm() != null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
    }

    /**
     * Returns the single arm the main clip uses, preferring the handler's active arm over the
     * manager's source arm. Returns null when no main clip plays or the clip is dual-handed.
     */
    private class_1306 resolveMainArm() {
        if (!isMainAnimationActive()) {
            return null;
        }
        if (isMainDualHanded()) {
            return null;
        }
        class_1306 active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (active != null) {
            return active;
        }
        return PunchyAnimationManager.getSourceArm();
    }

    /**
     * Hides the main clip's arm on the climb clip, but only while the climb clip is playing; if no
     * arm resolves and no equip hold runs, a previously hidden arm is blended back in.
     */
    private void suppressClimbArmForMainAnimation() {
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        if (!handler.isPlaying()) {
            suppressedMainArm = null;
            return;
        }
        AnimationClip clip = handler.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            suppressedMainArm = null;
            return;
        }
        class_1306 mainArm = resolveMainArm();
        boolean equipTransition = equipTransitionActiveThisTick;
        if (isEquipClipActive() && equipTransition) {
            class_1306 equipArm = resolveMainArm();
            if (equipArm != null) {
                mainArm = equipArm;
            }
        }
        if (mainArm != null) {
            handler.requestSkipArm(mainArm);
            suppressedMainArm = mainArm;
            return;
        }
        if (suppressedMainArm != null && !equipTransition) {
            handler.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
    }

    private boolean isEquipTransitionActive() {
        if (HandEquipStateMachine.isEquipInProgress()) {
            return true;
        }
        return HandEquipStateMachine.getActiveType() != null;
    }

    private boolean isEquipActiveRaw() {
        if (HandEquipStateMachine.isEquipInProgress()) {
            return true;
        }
        if (HandEquipStateMachine.getActiveType() != null) {
            return true;
        }
        return isEquipClipActive();
    }

    /**
     * Returns true while an equip is detected and for a tail afterwards: after the last active
     * tick, the next 6 ticks return true while the counter drops from 6 to 0, and the 7th returns
     * false and ends the sequence.
     */
    private boolean updateEquipSequenceState() {
        boolean activeNow = isEquipTransitionActive() || isEquipClipActive();
        if (activeNow) {
            equipSequenceActive = true;
            equipReleaseTicks = EQUIP_RELEASE_TICKS;
            return true;
        }
        if (!equipSequenceActive) {
            return false;
        }
        if (equipReleaseTicks > 0) {
            equipReleaseTicks--;
            return true;
        }
        equipSequenceActive = false;
        return false;
    }

    /**
     * A fresh press of the swap key starts a 12-tick hold and returns before any stacks are
     * compared.
     */
    private boolean updateSwapHold(class_310 client, class_746 player) {
        if (player == null || client == null || client.field_1690 == null) {
            swapHoldTicks = 0;
            return false;
        }
        boolean down = client.field_1690.field_1831.method_1434();
        boolean pressed = down && !swapKeyDown;
        swapKeyDown = down;
        if (pressed) {
            swapHoldTicks = SWAP_HOLD_TICKS;
            return true;
        }

        // Detect a main/offhand swap by comparing last tick's stacks with the current ones.
        class_1799 currentMain = player.method_6047();
        class_1799 currentOff = player.method_6079();
        boolean mainChanged = !isSameStack(lastMain, currentMain);
        boolean offChanged = !isSameStack(lastOff, currentOff);
        boolean swapDetected = false;
        // Counts as a swap when two held stacks trade hands, or when a stack moves into an empty
        // other hand and leaves its own hand empty; for example, a stack in the main hand with an
        // empty off hand becoming an empty main hand with that stack in the off hand.
        if (mainChanged || offChanged) {
            boolean lastMainEmpty = isEmpty(lastMain);
            boolean lastOffEmpty = isEmpty(lastOff);
            boolean currentMainEmpty = isEmpty(currentMain);
            boolean currentOffEmpty = isEmpty(currentOff);
            if (!lastMainEmpty && !lastOffEmpty && isSameStack(currentMain, lastOff) && isSameStack(currentOff, lastMain)) {
                swapDetected = true;
            } else if (!lastMainEmpty && lastOffEmpty && currentMainEmpty && isSameStack(currentOff, lastMain)) {
                swapDetected = true;
            } else if (lastMainEmpty && !lastOffEmpty && currentOffEmpty && isSameStack(currentMain, lastOff)) {
                swapDetected = true;
            }
        }
        // The counter is not decremented on a detecting tick, so a detected swap reports active
        // for that tick and the 6 after it.
        if (swapDetected) {
            swapHoldTicks = EQUIP_RELEASE_TICKS;
        }

        boolean active = swapHoldTicks > 0;
        if (swapHoldTicks > 0 && !swapDetected) {
            swapHoldTicks--;
        }
        return active;
    }

    /**
     * Two empty or null stacks match, and one empty against one non-empty never does; otherwise
     * method_31577 decides.
     */
    private boolean isSameStack(class_1799 first, class_1799 second) {
        if (isEmpty(first) && isEmpty(second)) {
            return true;
        }
        if (isEmpty(first) || isEmpty(second)) {
            return false;
        }
        return class_1799.method_31577(first, second);
    }

    private boolean isEmpty(class_1799 stack) {
        return stack == null || stack.method_7960();
    }

    private class_1799 copyStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return class_1799.field_8037;
        }
        return stack.method_7972();
    }

    public static boolean shouldSuppressSwimForSwap() {
        return suppressSwimForSwap;
    }
}
