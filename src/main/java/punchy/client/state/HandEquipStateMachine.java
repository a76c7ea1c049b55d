/*
 * Animates the hands lowering and raising when held stacks change, and holds what the hands render
 * until each swap point. Each tick compares the current main and off stacks with rendered copies;
 * a change is queued into the pending fields and startLowering plays a hand_out clip. At a swap
 * effect or at clip end, applyPending moves pending into rendered, and startRaising plays hand_in
 * until finishRaise returns to IDLE. Rendered stacks reach the renderer as PunchyAnimationManager
 * equip overrides, and static fields publish the phase to other code.
 */
package punchy.client.state;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_9334;
import net.minecraft.class_9336;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * Keeps renderedMain/renderedOff as what is drawn and pendingMain/pendingOff as what waits to be
 * drawn; a pending stack counts only while its pendingMainChange/pendingOffChange flag is set,
 * though a few readers look at pendingOff directly. The cycleMain/cycleOff flags name the hands
 * taking part in the current cycle and steer clip lookup, arm choice and persistent animation
 * types.
 */
public class HandEquipStateMachine {
    /**
     * IDLE owns no equip clip, LOWERING runs a hand_out clip until a swap effect or its end, and
     * RAISING runs a hand_in clip until that clip stops playing.
     */
    private enum Phase {
        IDLE,
        LOWERING,
        RAISING
    }

    private Phase phase = Phase.IDLE;
    private boolean initialized;

    /**
     * Rendered stacks lag behind the real inventory during a cycle and are assigned only from
     * copyStack or class_1799.field_8037.
     */
    private class_1799 renderedMain = class_1799.field_8037;
    private class_1799 renderedOff = class_1799.field_8037;
    private class_1799 pendingMain = class_1799.field_8037;
    private class_1799 pendingOff = class_1799.field_8037;
    private boolean pendingMainChange;
    private boolean pendingOffChange;
    /**
     * Set when a change must apply without any hand_out/hand_in animation while a use clip plays;
     * handleIdle keeps queuing changes and applies them once the skip window closes.
     */
    private boolean deferSwapWithoutEquip;
    /**
     * Latches raised by updateSkipEquipLatches while a skip window is open, so the flag survives
     * into the tick where the swap is finally detected; shouldSkipHandEquipOnSwap consumes them.
     */
    private boolean skipNextEquipMain;
    private boolean skipNextEquipOff;
    /**
     * Ensures pending stacks are applied once per lowering, at the first tick a swap effect is
     * active; startLowering clears it.
     */
    private boolean swapTriggered;
    private boolean cycleMain;
    private boolean cycleOff;
    /**
     * Records that a trident or crossbow clip interrupted the cycle, so the tick after it ends can
     * resume the equip clip through resumeEquipClip.
     */
    private boolean pausedByUseClip;
    /**
     * Offhand visibility flags: suppressOffhandRender is recomputed every tick,
     * offhandRevealPending hides an incoming offhand stack until hand_in covers it, and
     * offhandAwaitingHandIn marks an offhand that went from empty to filled.
     */
    private boolean suppressOffhandRender;
    private boolean offhandRevealPending;
    private boolean offhandAwaitingHandIn;
    /**
     * Per-hand flags for a hand that stopped being blacklisted: it waits out a short vanilla
     * hand-out window, then raises with hand_in; blacklistTransitionHandIn makes that raise skip
     * blend-in.
     */
    private boolean pendingBlacklistHandInMain;
    private boolean pendingBlacklistHandInOff;
    private boolean blacklistTransitionHandIn;
    /**
     * Blacklist state from the previous tick; tick updates these only after the phase handler so
     * handleBlacklistToPunchyTransition can detect the edge.
     */
    private boolean lastMainHandBlacklisted;
    private boolean lastOffHandBlacklisted;
    private boolean lastOffhandEmpty = true;

    /**
     * Reflection handles for reading the selected hotbar slot, resolved lazily and cached on first
     * success.
     */
    private Method selectedSlotMethod;
    private Field selectedSlotField;

    /**
     * Identity of the clips started by this machine, used by isEquipClip, isClipPlaying and
     * isHandInActive to recognise them regardless of name.
     */
    private AnimationClip activeHandInClip;
    private AnimationClip activeHandOutClip;
    /**
     * Arm the current hand_in targets; null means both arms, a dual_handed clip, or a custom
     * single-hand split, and offhand visibility checks treat null as not covering the offhand.
     */
    private class_1306 activeHandInArm;

    /**
     * Set by the constructor, so the static queries read whichever instance was constructed last.
     */
    private static HandEquipStateMachine instance;
    /**
     * Volatile statics are written by tick and read through the static accessors; syncRequested is
     * the only one set from outside, by requestRenderedSync.
     */
    private static volatile boolean syncRequested;
    private static volatile boolean equipActive;
    private static volatile String activeType;
    /**
     * Extends shouldTreatHandOutActive briefly after an offhand hand_out ends; see tick for the
     * countdown.
     */
    private static volatile int handOutGraceTicks;
    /**
     * Ticks left in which vanilla hand-out is allowed for each hand after it leaves the blacklist;
     * shouldAllowVanillaHandOut reports true while a value is above zero.
     */
    private static volatile int vanillaHandOutMainTicks;
    private static volatile int vanillaHandOutOffTicks;
    /**
     * Clip effect names; shouldSwapNow applies pending stacks as soon as any of them is active at
     * the current clip time.
     */
    private static final String EFFECT_SWAP_END = "swap_end";
    private static final String EFFECT_SWAP_ITEMS = "swap_items";
    private static final String EFFECT_SWAP_ITEM = "swap_item";
    /**
     * On the transition tick the counter is set to 4 and decremented to 3 in the same call; later
     * idle ticks bring it to 2, 1 and 0, so hand_in starts on the fourth idle tick counting the
     * transition tick.
     */
    private static final int VANILLA_HAND_OUT_TICKS = 4;
    /**
     * A hotbar slot change raises the streak by one, capped at 8, and refills the window to 4;
     * rapid scrolling means window above 0 and streak at least 2. For example, changes on tick t
     * and t+2 give streak 2 with window 4, so the second change is rapid.
     */
    private static final int HOTBAR_RAPID_WINDOW_TICKS = 4;
    private static final int HOTBAR_RAPID_MIN_STREAK = 2;
    /**
     * Multiplies the hand_out speed during rapid scrolling: with a base multiplier of 1.0 the
     * lowering plays at 2.6.
     */
    private static final float HOTBAR_HAND_OUT_SPEED_BOOST = 2.6f;
    private int lastHotbarSlot = -1;
    private int hotbarRapidWindowTicks;
    private int hotbarChangeStreak;
    private static final boolean LOG_OFFHAND = true;
    /**
     * Snapshot of the offhand flags, phase and clip name compared by logOffhandState each tick.
     */
    private boolean lastLogRevealPending;
    private boolean lastLogAwaitingHandIn;
    private boolean lastLogSuppressOffhand;
    private boolean lastLogOffEmpty = true;
    private boolean lastLogCycleOff;
    private boolean lastLogCycleMain;
    private Phase lastLogPhase = Phase.IDLE;
    private boolean lastLogHandInActive;
    private String lastLogClipName = "";

    /**
     * Order matters: lazy init and resync come first, then skip latches and hotbar tracking,
     * blacklist overrides, blocking-clip pause or resume, change detection, offhand flags, the
     * phase handler, and finally the published statics and persistent animation types that reflect
     * the phase the handler left.
     */
    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        class_746 player = client.field_1724;

        // Initialisation waits for the first tick that has a player, so rendered copies and the
        // hotbar slot start from real values and no change is detected on the first tick.
        if (!initialized) {
            initialize(player);
        }

        if (syncRequested) {
            // The flag is cleared before syncing so a request arriving during the sync is kept for
            // the next tick.
            syncRequested = false;
            syncRenderedItems(player);
        }

        class_1799 currentMain = player.method_6047();
        class_1799 currentOff = player.method_6079();
        // Latches must be raised before the phase handler so shouldSkipHandEquipOnSwap sees a skip
        // flag that was only active earlier in the use clip.
        updateSkipEquipLatches(currentMain, currentOff);
        boolean hotbarChanged = updateHotbarSlot(player);
        // Streak and window follow the constants above; once the window has run down from 4 to 0
        // over four quiet ticks, the fifth quiet tick resets the streak to 0.
        if (hotbarChanged) {
            hotbarChangeStreak = Math.min(8, hotbarChangeStreak + 1);
            hotbarRapidWindowTicks = HOTBAR_RAPID_WINDOW_TICKS;
        } else if (hotbarRapidWindowTicks > 0) {
            hotbarRapidWindowTicks--;
        } else {
            hotbarChangeStreak = 0;
        }

        boolean mainHandBlacklistedNow = isHandBlacklisted(player, class_1268.field_5808);
        boolean offHandBlacklistedNow = isHandBlacklisted(player, class_1268.field_5810);
        // A hand becomes animated again on the tick its blacklist state flips from true to false;
        // this counts as a change even if the stack is identical.
        boolean mainBecamePunchy = lastMainHandBlacklisted && !mainHandBlacklistedNow;
        boolean offBecamePunchy = lastOffHandBlacklisted && !offHandBlacklistedNow;
        // A blacklisted hand is never animated here: its rendered copy follows the real stack
        // every tick and any pending change or vanilla window for it is dropped.
        if (mainHandBlacklistedNow) {
            renderedMain = copyStack(currentMain);
            pendingMainChange = false;
            pendingBlacklistHandInMain = false;
            vanillaHandOutMainTicks = 0;
        }
        if (offHandBlacklistedNow) {
            renderedOff = copyStack(currentOff);
            pendingOffChange = false;
            pendingBlacklistHandInOff = false;
            vanillaHandOutOffTicks = 0;
        }

        // While a trident or crossbow clip blocks equipping, the cycle is frozen; an emptied main
        // hand is cleared from rendered at once so the override does not keep drawing the old
        // stack.
        boolean blockingClipActive = isBlockingEquipClipActive(currentMain);
        if (blockingClipActive) {
            pausedByUseClip = true;
            if (currentMain.method_7960() && !renderedMain.method_7960()) {
                renderedMain = class_1799.field_8037;
            }
        } else if (pausedByUseClip && phase != Phase.IDLE) {
            resumeEquipClip(player);
            pausedByUseClip = false;
        } else if (pausedByUseClip) {
            pausedByUseClip = false;
        }

        // A hotbar change animates even when both slots hold equal stacks, but not when rendered
        // and current are both empty. For example, two identical stacks in slots 1 and 2 give
        // hasItemChanged false yet still lower and raise.
        boolean mainChanged = hasItemChanged(renderedMain, currentMain)
            || mainBecamePunchy
            || (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain));
        boolean offChanged = hasItemChanged(renderedOff, currentOff)
            || offBecamePunchy;
        // Offhand flags are derived before the phase handler runs, from the rendered and pending
        // state left by the previous tick.
        updateOffhandRevealPending(player, currentOff, offChanged);
        updateOffhandAwaitingHandIn(player, currentOff);
        suppressOffhandRender = shouldSuppressOffhandRender(currentOff);

        switch (phase) {
            case IDLE -> handleIdle(client, player, currentMain, currentOff, mainChanged, offChanged);
            case LOWERING -> handleLowering(client, player, currentMain, currentOff, hotbarChanged);
            case RAISING -> handleRaising(client, player, currentMain, currentOff, hotbarChanged);
        }
        // Stored after the handler so the next tick's edge detection compares with this tick's
        // values.
        lastMainHandBlacklisted = mainHandBlacklistedNow;
        lastOffHandBlacklisted = offHandBlacklistedNow;
        equipActive = phase != Phase.IDLE;
        activeType = switch (phase) {
            case LOWERING -> "hand_out";
            case RAISING -> "hand_in";
            default -> null;
        };
        // Each offhand hand_out tick sets the grace to 2; the first tick after it decrements to 1,
        // keeping shouldTreatHandOutActive true until the following tick drops it to 0.
        if ("hand_out".equals(activeType) && cycleOff) {
            handOutGraceTicks = 2;
        } else if (handOutGraceTicks > 0) {
            handOutGraceTicks--;
        }

        // Persistent types mirror the phase every tick, per cycling hand; the offhand hand_out
        // type is withheld when shouldSuppressOffhandHandOut holds, and the opposite type is
        // always cleared so both never stay set.
        if (phase == Phase.LOWERING) {
            if (cycleMain) {
                ItemAnimationManager.setPersistentType(class_1268.field_5808, "hand_out", false);
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_out");
            }
            if (cycleOff && !shouldSuppressOffhandHandOut(player, currentOff)) {
                ItemAnimationManager.setPersistentType(class_1268.field_5810, "hand_out", false);
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_out");
            }
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_in");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_in");
        } else if (phase == Phase.RAISING) {
            if (cycleMain) {
                ItemAnimationManager.setPersistentType(class_1268.field_5808, "hand_in", false);
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_in");
            }
            if (cycleOff) {
                ItemAnimationManager.setPersistentType(class_1268.field_5810, "hand_in", false);
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_in");
            }
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_out");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_out");
        } else {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_out");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_out");
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_in");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_in");
        }

        logOffhandState(player, currentOff);
    }

    /**
     * Checks run in priority order: a blacklist-to-animated transition, a deferred no-animation
     * swap, a looping action clip, a blocked equip, then a normal lowering; with no change the
     * rendered copies are refreshed.
     */
    private void handleIdle(class_310 client, class_746 player, class_1799 currentMain, class_1799 currentOff,
                            boolean mainChanged, boolean offChanged) {
        if (handleBlacklistToPunchyTransition(player, currentMain, currentOff, mainChanged, offChanged)) {
            return;
        }

        // Changes arriving during a deferred swap are merged into pending, and everything is
        // applied in one step when the skip window closes, clearing both latches.
        if (deferSwapWithoutEquip) {
            if (mainChanged || offChanged) {
                queuePending(currentMain, currentOff, mainChanged, offChanged);
            }
            if (!isSkipHandEquipWindowActive()) {
                applyPending(player);
                deferSwapWithoutEquip = false;
                skipNextEquipMain = false;
                skipNextEquipOff = false;
            } else {
                applyEquipOverrides(player);
            }
            return;
        }

        // During a looping action clip changes are shown at once without any equip animation, and
        // any queued pending change is dropped.
        if (isLoopingActionClip()) {
            if (mainChanged) {
                renderedMain = copyStack(currentMain);
            }
            if (offChanged) {
                renderedOff = copyStack(currentOff);
            }
            pendingMainChange = false;
            pendingOffChange = false;
            applyEquipOverrides(player);
            return;
        }

        // Because rendered stays unchanged, the same change is detected again on every later tick
        // and starts lowering once nothing blocks.
        if (shouldBlockEquip(client, currentMain) && (mainChanged || offChanged)) {
            queuePending(currentMain, currentOff, mainChanged, offChanged);
            applyEquipOverrides(player);
            return;
        }

        if (!shouldBlockEquip(client, currentMain) && (mainChanged || offChanged)) {
            // A stack whose use clip requests skipping the hand equip is swapped silently through
            // the deferred path instead of lowering.
            if (shouldSkipHandEquipOnSwap(currentMain, currentOff, mainChanged, offChanged)) {
                queuePending(currentMain, currentOff, mainChanged, offChanged);
                deferSwapWithoutEquip = true;
                applyEquipOverrides(player);
                return;
            }
            queuePending(currentMain, currentOff, mainChanged, offChanged);
            startLowering(player);
            return;
        }

        // Refreshing here picks up differences hasItemChanged ignores, such as the skipped
        // component type, so later comparisons start from the current stacks.
        renderedMain = copyStack(currentMain);
        renderedOff = copyStack(currentOff);
        applyEquipOverrides(player);
    }

    /**
     * Returns true while it owns the idle tick: first during the vanilla hand-out countdown, when
     * rendered follows the current stack, then on the tick it applies pending and starts a hand_in
     * for the ready hands. It returns false only when no transition is queued or waiting.
     */
    private boolean handleBlacklistToPunchyTransition(class_746 player, class_1799 currentMain, class_1799 currentOff,
                                                     boolean mainChanged, boolean offChanged) {
        if (player == null) {
            return false;
        }
        boolean mainBlacklistedNow = isHandBlacklisted(player, class_1268.field_5808);
        boolean offBlacklistedNow = isHandBlacklisted(player, class_1268.field_5810);
        boolean queued = false;
        // The pendingBlacklistHandIn guard keeps a second edge from restarting the countdown for a
        // hand already waiting.
        if (!pendingBlacklistHandInMain && lastMainHandBlacklisted && !mainBlacklistedNow) {
            pendingBlacklistHandInMain = true;
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
            vanillaHandOutMainTicks = VANILLA_HAND_OUT_TICKS;
            queued = true;
        }
        if (!pendingBlacklistHandInOff && lastOffHandBlacklisted && !offBlacklistedNow) {
            pendingBlacklistHandInOff = true;
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
            vanillaHandOutOffTicks = VANILLA_HAND_OUT_TICKS;
            queued = true;
        }
        if (!queued && !pendingBlacklistHandInMain && !pendingBlacklistHandInOff) {
            return false;
        }
        if (pendingBlacklistHandInMain && vanillaHandOutMainTicks > 0) {
            vanillaHandOutMainTicks--;
        }
        if (pendingBlacklistHandInOff && vanillaHandOutOffTicks > 0) {
            vanillaHandOutOffTicks--;
        }
        boolean readyMain = pendingBlacklistHandInMain && vanillaHandOutMainTicks <= 0;
        boolean readyOff = pendingBlacklistHandInOff && vanillaHandOutOffTicks <= 0;
        // Neither hand is ready yet, so the rendered copies track the real stacks and no equip
        // clip starts.
        if (!readyMain && !readyOff) {
            if (pendingBlacklistHandInMain) {
                renderedMain = copyStack(currentMain);
            }
            if (pendingBlacklistHandInOff) {
                renderedOff = copyStack(currentOff);
            }
            applyEquipOverrides(player);
            return true;
        }
        if (readyMain) {
            pendingBlacklistHandInMain = false;
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
        }
        if (readyOff) {
            pendingBlacklistHandInOff = false;
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
        }
        // Only ready hands join the raise; a hand still counting down keeps its pending flag and
        // finishes on a later tick.
        cycleMain = readyMain;
        cycleOff = readyOff;
        blacklistTransitionHandIn = true;
        applyPending(player);
        startRaising(player);
        return true;
    }

    /**
     * Constructing a machine replaces the instance the static queries use.
     */
    public HandEquipStateMachine() {
        instance = this;
    }

    /**
     * Asks the next tick to copy the real stacks into rendered and clear pending, skip latches and
     * offhand flags, without changing the phase.
     */
    public static void requestRenderedSync() {
        syncRequested = true;
    }

    /**
     * A looping action clip aborts the cycle entirely, a blocking clip pauses it, and any other
     * non-equip clip is stopped; after that, new changes restart the lowering and a swap effect or
     * clip end applies pending.
     */
    private void handleLowering(class_310 client, class_746 player, class_1799 currentMain, class_1799 currentOff,
                                boolean hotbarChanged) {
        if (isLoopingActionClip()) {
            resetToCurrent(player);
            return;
        }
        if (isBlockingEquipClipActive(currentMain)) {
            pausedByUseClip = true;
            return;
        }
        if (isInterruptedByOtherClip()) {
            stopConflictingClip();
            return;
        }

        // A change during lowering restarts hand_out with the newest pending stacks, except during
        // rapid scrolling, where the lowering is cut short and the new stacks are raised
        // immediately.
        boolean changedNow = updatePendingIfChanged(currentMain, currentOff, hotbarChanged);
        if (changedNow) {
            if (isRapidHotbarScrollActive()) {
                cycleMain = pendingMainChange;
                cycleOff = pendingOffChange;
                applyPending(player);
                startRaising(player);
            } else {
                startLowering(player);
            }
            return;
        }

        // The swap happens at most once per lowering and ends the LOWERING phase either way.
        if (!swapTriggered && shouldSwapNow()) {
            swapTriggered = true;
            // Evaluated before applyPending because that call clears pendingOffChange, which this
            // check needs; the After check covers an offhand that was already empty.
            boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
            applyPending(player);
            if (skipRaise || shouldSkipRaiseForOffhandRemovalAfter(player)) {
                finishLoweringWithoutRaise(player);
            } else {
                startRaising(player);
            }
            return;
        }

        // Reached when the hand_out clip ends or is replaced without ever showing a swap effect;
        // the stacks are swapped at that point instead.
        if (!isClipPlaying(activeHandOutClip)) {
            boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
            applyPending(player);
            if (skipRaise || shouldSkipRaiseForOffhandRemovalAfter(player)) {
                finishLoweringWithoutRaise(player);
            } else {
                startRaising(player);
            }
            return;
        }
    }

    /**
     * Same interruption handling as lowering; a change mid-raise restarts hand_in with the newest
     * pending stacks rather than lowering again.
     */
    private void handleRaising(class_310 client, class_746 player, class_1799 currentMain, class_1799 currentOff,
                               boolean hotbarChanged) {
        if (isLoopingActionClip()) {
            resetToCurrent(player);
            return;
        }
        if (isBlockingEquipClipActive(currentMain)) {
            pausedByUseClip = true;
            return;
        }
        if (isInterruptedByOtherClip()) {
            stopConflictingClip();
            return;
        }

        boolean changedNow = updatePendingIfChanged(currentMain, currentOff, hotbarChanged);
        if (changedNow) {
            restartRaisingFromPending(player);
            return;
        }

        if (!isClipPlaying(activeHandInClip)) {
            finishRaise(player);
        }
    }

    /**
     * Starts from the real stacks with no cycle in progress; phase is not touched here.
     */
    private void initialize(class_746 player) {
        renderedMain = copyStack(player.method_6047());
        renderedOff = copyStack(player.method_6079());
        lastHotbarSlot = resolveSelectedSlot(player);
        lastOffhandEmpty = renderedOff == null || renderedOff.method_7960();
        lastMainHandBlacklisted = isHandBlacklisted(player, class_1268.field_5808);
        lastOffHandBlacklisted = isHandBlacklisted(player, class_1268.field_5810);
        offhandAwaitingHandIn = false;
        offhandRevealPending = false;
        suppressOffhandRender = false;
        activeHandInClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        initialized = true;
    }

    /**
     * Full reset to IDLE with rendered matching the real stacks and all pending, latch, offhand
     * and blacklist state cleared; used when a looping clip or an external action cancels the
     * cycle.
     */
    private void resetToCurrent(class_746 player) {
        renderedMain = copyStack(player.method_6047());
        renderedOff = copyStack(player.method_6079());
        pendingMainChange = false;
        pendingOffChange = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        swapTriggered = false;
        cycleMain = false;
        cycleOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        lastOffhandEmpty = renderedOff == null || renderedOff.method_7960();
        lastMainHandBlacklisted = isHandBlacklisted(player, class_1268.field_5808);
        lastOffHandBlacklisted = isHandBlacklisted(player, class_1268.field_5810);
        activeHandInClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        phase = Phase.IDLE;
        applyEquipOverrides(player);
    }

    /**
     * Unlike resetToCurrent, this keeps the phase, cycle flags, swapTriggered and active clips, so
     * a running cycle continues with refreshed rendered stacks.
     */
    private void syncRenderedItems(class_746 player) {
        renderedMain = copyStack(player.method_6047());
        renderedOff = copyStack(player.method_6079());
        pendingMainChange = false;
        pendingOffChange = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        lastOffhandEmpty = renderedOff == null || renderedOff.method_7960();
        lastMainHandBlacklisted = isHandBlacklisted(player, class_1268.field_5808);
        lastOffHandBlacklisted = isHandBlacklisted(player, class_1268.field_5810);
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        applyEquipOverrides(player);
    }

    /**
     * If pending changes remain after the hand_in ends, the new stacks are raised directly without
     * a hand_out.
     */
    private void finishRaise(class_746 player) {
        phase = Phase.IDLE;
        cycleMain = false;
        cycleOff = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        activeHandInClip = null;
        activeHandInArm = null;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        applyEquipOverrides(player);

        if (!pendingMainChange && !pendingOffChange) {
            return;
        }

        restartRaisingFromPending(player);
    }

    /**
     * Cycles exactly the hands with pending changes; nothing happens when neither has one.
     */
    private void restartRaisingFromPending(class_746 player) {
        if (!pendingMainChange && !pendingOffChange) {
            return;
        }
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        applyPending(player);
        startRaising(player);
    }

    /**
     * The flags are overwritten, but a stack is copied only for a changed hand, so the other
     * pending stack may hold an older value while its flag is false.
     */
    private void queuePending(class_1799 currentMain, class_1799 currentOff, boolean mainChanged, boolean offChanged) {
        pendingMainChange = mainChanged;
        pendingOffChange = offChanged;
        if (mainChanged) {
            pendingMain = copyStack(currentMain);
        }
        if (offChanged) {
            pendingOff = copyStack(currentOff);
        }
    }

    /**
     * Chooses a hand_out clip for the cycling hands and plays it. When both hands cycle and a
     * custom clip targets one hand, the default clip for the other hand becomes primary and the
     * custom clip plays as a secondary clip on its own arm; without that default, the custom clip
     * plays alone. If no clip exists at all, the vanilla type is forced once and raising starts at
     * once.
     */
    private void startLowering(class_746 player) {
        deferSwapWithoutEquip = false;
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        boolean rapidHotbarLowering = cycleMain && isRapidHotbarScrollActive();
        stopConflictingClip();
        EquipSelection selection = resolveHandOutClip();
        AnimationClip clip = selection.clip;
        boolean customSingleHand = cycleMain
            && cycleOff
            && selection.entry != null
            && selection.hand != null;
        if (customSingleHand) {
            class_310 client = class_310.method_1551();
            class_1268 other = selection.hand == class_1268.field_5808
                ? class_1268.field_5810
                : class_1268.field_5808;
            AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip(
                "hand_out",
                client,
                other
            );
            if (defaultClip != null) {
                clip = defaultClip;
                CustomAnimationResolver.applyLoopSpeed(null);
            } else {
                customSingleHand = false;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        // Fallback to the default handed hand_out, using the offhand variant only when the offhand
        // cycles alone.
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            class_310 client = class_310.method_1551();
            class_1268 hand = cycleOff && !cycleMain ? class_1268.field_5810 : class_1268.field_5808;
            clip = PunchyAnimationManager.resolveHandedClip(
                "hand_out",
                client,
                hand
            );
        } else {
            if (!customSingleHand) {
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        // With no clip, the vanilla hand_out is forced once per cycling hand and the swap and
        // raise happen in the same tick, skipping the LOWERING phase.
        if (clip == null) {
            if (cycleMain) {
                ItemAnimationManager.forceTypeOnce(class_1268.field_5808, "hand_out");
            }
            if (cycleOff && !shouldSuppressOffhandHandOut(player, player.method_6079())) {
                ItemAnimationManager.forceTypeOnce(class_1268.field_5810, "hand_out");
            }
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
            applyPending(player);
            startRaising(player);
            return;
        }

        activeHandOutClip = clip;
        swapTriggered = false;

        applyEquipOverrides(player);
        // Both hands cycling gives a null arm, and a clip with the dual_handed effect at time 0
        // also forces null so the pose covers both arms.
        class_1306 arm = resolveActiveArm(player);
        if (customSingleHand) {
            class_1268 other = selection.hand == class_1268.field_5808
                ? class_1268.field_5810
                : class_1268.field_5808;
            arm = resolveArm(player, other);
        } else {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        if (clip.isEffectActive("dual_handed", 0f)) {
            arm = null;
        }
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        // The speed is the inverse of ANIMATION_SPEED, clamped below at 0.01: a value of 0.5 gives
        // 2.0, and rapid scrolling raises that to 5.2.
        float speedMultiplier = resolveEquipSpeedMultiplier();
        if (rapidHotbarLowering) {
            speedMultiplier *= HOTBAR_HAND_OUT_SPEED_BOOST;
        }
        if (customSingleHand) {
            class_1306 customArm = resolveArm(player, selection.hand);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(selection.clip, customArm, speedMultiplier);
        }
        // Blend-in is skipped during rapid scrolling, for default clips without a custom entry,
        // and where the entry asks for it.
        boolean skipBlendIn = rapidHotbarLowering
            || selection.entry == null
            || CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
        phase = Phase.LOWERING;
    }

    /**
     * Runs after applyPending, so pendingMain/pendingOff still hold the incoming stacks even
     * though their flags are cleared. An offhand that is now empty ends the cycle without raising
     * when it cycles alone, and is dropped from the raise when the main hand also cycles.
     */
    private void startRaising(class_746 player) {
        suppressOffhandRender = false;
        stopConflictingClip();
        if (player != null && cycleOff) {
            class_1799 currentOff = player.method_6079();
            if (currentOff == null || currentOff.method_7960()) {
                if (!cycleMain) {
                    finishLoweringWithoutRaise(player);
                    return;
                }
                cycleOff = false;
            }
        }
        EquipSelection selection = resolveHandInClip();
        AnimationClip clip = selection.clip;
        boolean customSingleHand = cycleMain
            && cycleOff
            && selection.entry != null
            && selection.hand != null;
        if (customSingleHand) {
            class_310 client = class_310.method_1551();
            class_1268 other = selection.hand == class_1268.field_5808
                ? class_1268.field_5810
                : class_1268.field_5808;
            AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip(
                "hand_in",
                client,
                other
            );
            if (defaultClip != null) {
                clip = defaultClip;
                CustomAnimationResolver.applyLoopSpeed(null);
            } else {
                customSingleHand = false;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            class_310 client = class_310.method_1551();
            class_1268 hand = cycleOff && !cycleMain ? class_1268.field_5810 : class_1268.field_5808;
            clip = PunchyAnimationManager.resolveHandedClip(
                "hand_in",
                client,
                hand
            );
        } else {
            if (!customSingleHand) {
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        // With no hand_in clip the vanilla type is forced once and all overrides are cleared, so
        // the renderer shows the real stacks and the phase returns to IDLE straight away.
        if (clip == null) {
            if (cycleMain) {
                ItemAnimationManager.forceTypeOnce(class_1268.field_5808, "hand_in");
            }
            if (cycleOff) {
                ItemAnimationManager.forceTypeOnce(class_1268.field_5810, "hand_in");
            }
            // No hand_in clip available; settle immediately at final rendered items.
            PunchyAnimationManager.clearAllEquipOverrides();
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
            phase = Phase.IDLE;
            cycleMain = false;
            cycleOff = false;
            blacklistTransitionHandIn = false;
            return;
        }

        activeHandInClip = clip;
        applyEquipOverrides(player);
        class_1306 poseArm = resolveActiveArm(player);
        if (customSingleHand) {
            class_1268 other = selection.hand == class_1268.field_5808
                ? class_1268.field_5810
                : class_1268.field_5808;
            poseArm = resolveArm(player, other);
        } else {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        if (clip.isEffectActive("dual_handed", 0f)) {
            poseArm = null;
        }
        // A custom single-hand raise stores null here, which the offhand visibility checks treat
        // as not covering the offhand.
        activeHandInArm = customSingleHand ? null : poseArm;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(poseArm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = resolveEquipSpeedMultiplier();
        if (customSingleHand) {
            class_1306 customArm = resolveArm(player, selection.hand);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(selection.clip, customArm, speedMultiplier);
        }
        // A blacklist-to-animated raise skips blend-in; the flag is then cleared so later raises
        // blend normally.
        boolean skipBlendIn = blacklistTransitionHandIn
            || selection.entry == null
            || CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
        blacklistTransitionHandIn = false;
        phase = Phase.RAISING;
    }

    /**
     * Copies pending into rendered only for flagged hands, then clears both flags and pushes the
     * result to the renderer.
     */
    private void applyPending(class_746 player) {
        if (pendingMainChange) {
            renderedMain = copyStack(pendingMain);
        }
        if (pendingOffChange) {
            renderedOff = copyStack(pendingOff);
        }
        pendingMainChange = false;
        pendingOffChange = false;
        applyEquipOverrides(player);
    }

    /**
     * The main arm always receives an override. The offhand override is cleared when the rendered
     * offhand is empty and the offhand is not cycling, or when it is empty and suppressed;
     * otherwise it is set, even when empty, so a cycling offhand draws nothing rather than the
     * real stack.
     */
    private void applyEquipOverrides(class_746 player) {
        class_1306 mainArm = resolveArm(player, class_1268.field_5808);
        class_1306 offArm = resolveArm(player, class_1268.field_5810);
        PunchyAnimationManager.setEquipOverride(mainArm, renderedMain);
        if (!cycleOff && renderedOff.method_7960()) {
            PunchyAnimationManager.clearEquipOverride(offArm);
        } else if (suppressOffhandRender && (renderedOff == null || renderedOff.method_7960())) {
            PunchyAnimationManager.clearEquipOverride(offArm);
        } else {
            PunchyAnimationManager.setEquipOverride(offArm, renderedOff);
        }
    }

    /**
     * A hand with a pending change is compared against its pending stack, so it only counts as
     * changed if it moved again; other hands are compared with rendered. For example, pending
     * holds B and the hand still holds B: no change, even though rendered holds A.
     */
    private boolean updatePendingIfChanged(class_1799 currentMain, class_1799 currentOff, boolean hotbarChanged) {
        boolean mainChanged = false;
        boolean offChanged = false;

        if (pendingMainChange) {
            mainChanged = hasItemChanged(pendingMain, currentMain);
        } else {
            mainChanged = hasItemChanged(renderedMain, currentMain)
                || (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain));
        }

        if (pendingOffChange) {
            offChanged = hasItemChanged(pendingOff, currentOff);
        } else {
            offChanged = hasItemChanged(renderedOff, currentOff);
        }

        if (mainChanged) {
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
        }
        if (offChanged) {
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
        }

        return mainChanged || offChanged;
    }

    /**
     * Equipping waits while there is no player, a looping action or consume animation runs,
     * method_6115 reports true, or a trident or crossbow clip blocks.
     */
    private boolean shouldBlockEquip(class_310 client, class_1799 currentMain) {
        if (client == null || client.field_1724 == null) {
            return true;
        }
        if (isLoopingActionClip()) {
            return true;
        }
        if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            return true;
        }
        if (client.field_1724.method_6115()) {
            return true;
        }
        if (isBlockingEquipClipActive(currentMain)) {
            return true;
        }
        return false;
    }

    /**
     * Blocking clips are handled by pausing, so they do not count as an interruption; any other
     * playing clip that is not an equip clip does.
     */
    private boolean isInterruptedByOtherClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isBlockingEquipClip(clip)) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && !isEquipClip(clip);
    }

    /**
     * Leaves equip and blocking clips running; any other clip is stopped with a blend-out and its
     * source hand cleared.
     */
    private void stopConflictingClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
    }

    public static boolean isEquipInProgress() {
        return equipActive;
    }

    public static String getActiveType() {
        return activeType;
    }

    /**
     * Also true during the short grace after an offhand hand_out, set in tick.
     */
    public static boolean shouldTreatHandOutActive() {
        if ("hand_out".equals(activeType)) {
            return true;
        }
        return handOutGraceTicks > 0;
    }


    /**
     * A null hand is treated as the main hand, and a playing clip with any dual_handed effect
     * denies vanilla hand-out for both hands.
     */
    public static boolean shouldAllowVanillaHandOut(class_1268 hand) {
        if (isDualHandedPoseBlockingVanillaHandOut()) {
            return false;
        }
        class_1268 resolved = hand == null ? class_1268.field_5808 : hand;
        if (resolved == class_1268.field_5810) {
            return vanillaHandOutOffTicks > 0;
        }
        return vanillaHandOutMainTicks > 0;
    }

    /**
     * True while an offhand is being lowered away to an empty stack, so the old offhand stays
     * drawn until the hand_out finishes.
     */
    public static boolean shouldKeepOffhandVisibleUntilHandOutEnds() {
        if (instance == null) {
            return false;
        }
        return instance.phase == Phase.LOWERING
            && instance.cycleOff
            && instance.pendingOffChange
            && (instance.pendingOff == null || instance.pendingOff.method_7960());
    }

    /**
     * Any offhand involvement counts only while a cycle runs; in IDLE it always returns false.
     */
    public static boolean isOffhandEquipTransitionActive() {
        if (instance == null) {
            return false;
        }
        if (instance.phase == Phase.IDLE) {
            return false;
        }
        return instance.cycleOff
            || instance.pendingOffChange
            || instance.offhandRevealPending
            || instance.offhandAwaitingHandIn;
    }

    /**
     * Only a non-empty incoming offhand can be hidden, and not while a hand_in covers it.
     * Otherwise it hides the offhand while a reveal is pending, while it awaits a hand_in that has
     * not started, or while rendered is empty and no pending stack carries an item.
     */
    public static boolean shouldHideIncomingOffhandUntilHandInStarts(class_746 player) {
        if (instance == null || player == null) {
            return false;
        }
        class_1799 currentOff = player.method_6079();
        if (currentOff == null || currentOff.method_7960()) {
            return false;
        }
        if (instance.isHandInActive()) {
            class_1306 offArm = instance.resolveArm(player, class_1268.field_5810);
            boolean offhandHandInActive = instance.cycleOff
                || instance.activeHandInArm == null
                || instance.activeHandInArm == offArm;
            if (offhandHandInActive) {
                return false;
            }
        }
        boolean renderedEmpty = instance.renderedOff == null || instance.renderedOff.method_7960();
        boolean pendingHasItem = instance.pendingOff != null && !instance.pendingOff.method_7960();
        return instance.offhandRevealPending
            || (instance.offhandAwaitingHandIn && !instance.isHandInActive())
            || (renderedEmpty && !pendingHasItem);
    }



    /**
     * Uses hasEffectAny, so a dual_handed effect anywhere in the playing clip counts, not only at
     * the current time.
     */
    private static boolean isDualHandedPoseBlockingVanillaHandOut() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return clip != null
            && PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && clip.hasEffectAny("dual_handed");
    }

    public static boolean abortEquipForAction(class_310 client) {
        if (instance == null || client == null || client.field_1724 == null) {
            return false;
        }
        return instance.abortEquipForActionInternal(client.field_1724);
    }


    public static void requestFlightOffhandLandingHide(class_746 player) {
        if (instance == null || player == null) {
            return;
        }
        instance.requestFlightOffhandLandingHideInternal(player);
    }

    /**
     * Returns false when the previous tick left the machine idle; otherwise stops a playing equip
     * clip and resets to the current stacks.
     */
    private boolean abortEquipForActionInternal(class_746 player) {
        if (!equipActive) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null && isEquipClip(clip) && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }
        resetToCurrent(player);
        return true;
    }

    /**
     * Only acts while idle with an empty offhand, method_6128() false, method_31549().field_7479
     * false, method_24828() true and no change in flight. It queues an offhand change to
     * field_8037 and starts lowering; because only the offhand cycles toward an empty stack, the
     * lowering ends without a raise.
     */
    private void requestFlightOffhandLandingHideInternal(class_746 player) {
        if (player == null) {
            return;
        }
        if (phase != Phase.IDLE) {
            return;
        }
        class_1799 currentOff = player.method_6079();
        if (currentOff != null && !currentOff.method_7960()) {
            return;
        }
        if (player.method_6128() || player.method_31549().field_7479) {
            return;
        }
        if (!player.method_24828()) {
            return;
        }

        if (pendingMainChange || pendingOffChange || cycleMain || cycleOff) {
            return;
        }

        pendingMainChange = false;
        pendingOffChange = true;
        pendingOff = class_1799.field_8037;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        startLowering(player);
    }

    /**
     * Clips are matched first by identity with the active clips, then by the hand_in/hand_out
     * names or their prefixed variants, and finally through PunchyAnimationManager.isClipNamed.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (clip == activeHandInClip || clip == activeHandOutClip) {
            return true;
        }
        String name = clip.getName();
        if (name != null) {
            if (name.equals("hand_in")
                || name.equals("hand_out")
                || name.startsWith("hand_in_")
                || name.startsWith("hand_out_")) {
                return true;
            }
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
            || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    /**
     * A looping action clip is any playing clip that loops or is force-looped, excluding equip and
     * blocking clips.
     */
    private boolean isLoopingActionClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        return clip.isLoop() || PunchyAnimationManager.POSE_HANDLER.isForceLooping();
    }

    private boolean isBlockingEquipClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")
            || PunchyAnimationManager.isClipNamed(clip, "use_crossbow_shot");
    }

    /**
     * Trident throw clips stop blocking once the main hand holds a stack that differs from the
     * rendered one; the crossbow clip blocks for as long as it plays.
     */
    private boolean isBlockingEquipClipActive(class_1799 currentMain) {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() || !isBlockingEquipClip(clip)) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")) {
            return !shouldBypassTridentThrowBlock(currentMain);
        }
        return true;
    }

    private void resumeEquipClip(class_746 player) {
        if (player == null) {
            return;
        }
        if (phase == Phase.LOWERING && !isClipPlaying(activeHandOutClip)) {
            startLowering(player);
            return;
        }
        if (phase == Phase.RAISING && !isClipPlaying(activeHandInClip)) {
            startRaising(player);
        }
    }

    /**
     * True when only the offhand cycles and its pending stack is empty, so there is nothing to
     * raise.
     */
    private boolean shouldSkipRaiseForOffhandRemovalBefore() {
        if (cycleMain || !cycleOff) {
            return false;
        }
        if (!pendingOffChange) {
            return false;
        }
        return pendingOff == null || pendingOff.method_7960();
    }

    /**
     * Covers an offhand cycle whose rendered and real offhand are both empty after applying
     * pending.
     */
    private boolean shouldSkipRaiseForOffhandRemovalAfter(class_746 player) {
        if (cycleMain || !cycleOff) {
            return false;
        }
        if (renderedOff != null && !renderedOff.method_7960()) {
            return false;
        }
        class_1799 currentOff = player == null ? class_1799.field_8037 : player.method_6079();
        return currentOff == null || currentOff.method_7960();
    }

    /**
     * Returns to IDLE without a hand_in; if changes were queued in the meantime, a fresh lowering
     * starts for them.
     */
    private void finishLoweringWithoutRaise(class_746 player) {
        phase = Phase.IDLE;
        cycleMain = false;
        cycleOff = false;
        swapTriggered = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        activeHandOutClip = null;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        applyEquipOverrides(player);
        if (pendingMainChange || pendingOffChange) {
            startLowering(player);
        }
    }

    /**
     * For example, a trident throw leaves an empty main hand: no bypass, the clip keeps blocking.
     * Holding a different non-empty stack than rendered bypasses it.
     */
    private boolean shouldBypassTridentThrowBlock(class_1799 currentMain) {
        if (currentMain == null || currentMain.method_7960()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")) {
            return false;
        }
        return hasItemChanged(renderedMain, currentMain);
    }


    /**
     * Also hides an offhand awaiting hand_in while no hand_in clip is playing.
     */
    public boolean isOffhandRenderSuppressed() {
        return suppressOffhandRender || (offhandAwaitingHandIn && !isHandInActive());
    }

    public boolean isHandInActiveForOffhand() {
        return isHandInActive();
    }

    /**
     * Only suppresses on the Fabric platform, and only for an empty offhand.
     */
    private boolean shouldSuppressOffhandHandOut(class_746 player, class_1799 currentOff) {
        if (!isFabricPlatform()) {
            return false;
        }
        return currentOff == null || currentOff.method_7960();
    }

    /**
     * Any failure while querying the platform is treated as not Fabric.
     */
    private static boolean isFabricPlatform() {
        try {
            return Services.PLATFORM != null
                && "fabric".equalsIgnoreCase(Services.PLATFORM.getPlatformName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The offhand is lowered while it is suppressed or awaiting reveal; an offhand awaiting
     * hand_in is also lowered until a hand_in plays, and then only when that hand_in targets a
     * specific other arm.
     */
    public boolean shouldLowerOffhand(class_746 player) {
        if (player == null) {
            return false;
        }
        if (!suppressOffhandRender && !offhandRevealPending) {
            if (offhandAwaitingHandIn) {
                if (!isHandInActive()) {
                    return true;
                }
                class_1306 offArm = resolveArm(player, class_1268.field_5810);
                return activeHandInArm != null && activeHandInArm != offArm;
            }
            return false;
        }
        return true;
    }

    /**
     * Hides the offhand while a reveal is pending, or while lowering an offhand whose rendered
     * copy is already empty.
     */
    private boolean shouldSuppressOffhandRender(class_1799 currentOff) {
        if (offhandRevealPending) {
            return true;
        }
        if (phase == Phase.LOWERING && cycleOff) {
            if (renderedOff == null || renderedOff.method_7960()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A hand_in that covers the offhand ends the reveal; a new item arriving into an empty
     * rendered offhand starts it; it also ends once the offhand and pending are empty with no
     * pending change.
     */
    private void updateOffhandRevealPending(class_746 player, class_1799 currentOff, boolean offChanged) {
        if (isHandInActive() && shouldClearOffhandReveal(player)) {
            offhandRevealPending = false;
            return;
        }

        boolean renderedEmpty = renderedOff == null || renderedOff.method_7960();
        boolean currentHasItem = currentOff != null && !currentOff.method_7960();
        if (renderedEmpty && currentHasItem && (offChanged || pendingOffChange)) {
            offhandRevealPending = true;
            return;
        }

        if (!currentHasItem && (pendingOff == null || pendingOff.method_7960()) && !pendingOffChange) {
            offhandRevealPending = false;
        }
    }

    /**
     * Raised on the empty-to-filled edge and cleared whenever the offhand is empty or a covering
     * hand_in plays; lastOffhandEmpty keeps the edge from firing again each tick.
     */
    private void updateOffhandAwaitingHandIn(class_746 player, class_1799 currentOff) {
        boolean handInActive = isHandInActive();
        if (handInActive && shouldClearOffhandReveal(player)) {
            offhandAwaitingHandIn = false;
            lastOffhandEmpty = currentOff == null || currentOff.method_7960();
            return;
        }

        boolean currentEmpty = currentOff == null || currentOff.method_7960();
        if (lastOffhandEmpty && !currentEmpty) {
            offhandAwaitingHandIn = true;
        } else if (currentEmpty) {
            offhandAwaitingHandIn = false;
        }
        lastOffhandEmpty = currentEmpty;
    }

    /**
     * True only in RAISING while the clip this machine started is the one playing.
     */
    private boolean isHandInActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return phase == Phase.RAISING
            && clip != null
            && clip == activeHandInClip
            && PunchyAnimationManager.POSE_HANDLER.isPlaying();
    }

    /**
     * Decides whether the current hand_in covers the offhand: true with no player or a cycling
     * offhand, otherwise only when the tracked arm is the offhand's arm.
     */
    private boolean shouldClearOffhandReveal(class_746 player) {
        if (player == null) {
            return true;
        }
        if (cycleOff) {
            // Offhand is actively animating; stop hiding it.
            return true;
        }
        class_1306 offArm = resolveArm(player, class_1268.field_5810);
        if (activeHandInArm == null) {
            // No specific arm is tracked for this hand-in; keep the offhand hidden.
            return false;
        }
        return activeHandInArm == offArm;
    }

    /**
     * Logging is gated by LOG_OFFHAND; the snapshot is rewritten only when at least one tracked
     * value differs from the stored one.
     */
    private void logOffhandState(class_746 player, class_1799 currentOff) {
        if (!LOG_OFFHAND) {
            return;
        }
        if (player == null) {
            return;
        }
        boolean currentEmpty = currentOff == null || currentOff.method_7960();
        boolean handInActive = isHandInActive();
        String clipName = PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null
            ? PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getName()
            : "null";
        boolean changed = false;
        changed |= lastLogRevealPending != offhandRevealPending;
        changed |= lastLogAwaitingHandIn != offhandAwaitingHandIn;
        changed |= lastLogSuppressOffhand != suppressOffhandRender;
        changed |= lastLogOffEmpty != currentEmpty;
        changed |= lastLogCycleOff != cycleOff;
        changed |= lastLogCycleMain != cycleMain;
        changed |= lastLogPhase != phase;
        changed |= lastLogHandInActive != handInActive;
        changed |= !clipName.equals(lastLogClipName);
        if (!changed) {
            return;
        }
        lastLogRevealPending = offhandRevealPending;
        lastLogAwaitingHandIn = offhandAwaitingHandIn;
        lastLogSuppressOffhand = suppressOffhandRender;
        lastLogOffEmpty = currentEmpty;
        lastLogCycleOff = cycleOff;
        lastLogCycleMain = cycleMain;
        lastLogPhase = phase;
        lastLogHandInActive = handInActive;
        lastLogClipName = clipName;
    }

    /**
     * With no current clip the swap happens immediately.
     */
    private boolean shouldSwapNow() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return true;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        return clip.isEffectActive(EFFECT_SWAP_END, time)
            || clip.isEffectActive(EFFECT_SWAP_ITEMS, time)
            || clip.isEffectActive(EFFECT_SWAP_ITEM, time);
    }

    /**
     * Requires the exact instance to be the current playing clip, not just a clip of the same
     * name.
     */
    private boolean isClipPlaying(AnimationClip clip) {
        return clip != null
            && PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    /**
     * An unresolvable slot reports no change and leaves lastHotbarSlot as it was.
     */
    private boolean updateHotbarSlot(class_746 player) {
        int slot = resolveSelectedSlot(player);
        if (slot < 0) {
            return false;
        }
        boolean changed = slot != lastHotbarSlot;
        lastHotbarSlot = slot;
        return changed;
    }

    private boolean shouldAnimateHotbarChange(class_1799 rendered, class_1799 current) {
        return !rendered.method_7960() || !current.method_7960();
    }

    private boolean isRapidHotbarScrollActive() {
        return hotbarRapidWindowTicks > 0 && hotbarChangeStreak >= HOTBAR_RAPID_MIN_STREAK;
    }

    /**
     * Null means both hands cycle or none does.
     */
    private class_1306 resolveActiveArm(class_746 player) {
        if (cycleMain && cycleOff) {
            return null;
        }
        if (cycleMain) {
            return resolveArm(player, class_1268.field_5808);
        }
        if (cycleOff) {
            return resolveArm(player, class_1268.field_5810);
        }
        return null;
    }

    /**
     * The offhand arm is always the opposite of the main arm, derived from whether method_6068
     * equals class_1306.field_6183.
     */
    private class_1306 resolveArm(class_746 player, class_1268 hand) {
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (hand == class_1268.field_5808) {
            return mainRight ? class_1306.field_6183 : class_1306.field_6182;
        }
        return mainRight ? class_1306.field_6182 : class_1306.field_6183;
    }

    /**
     * Hand_out looks up custom clips from the outgoing rendered stacks, trying the main hand
     * first; a non-cycling hand passes field_8037.
     */
    private EquipSelection resolveHandOutClip() {
        EquipSelection selection = resolveCustomEquipClip(
            cycleMain ? renderedMain : class_1799.field_8037,
            class_1268.field_5808,
            "hand_out"
        );
        if (selection.clip != null) {
            return selection;
        }
        return resolveCustomEquipClip(
            cycleOff ? renderedOff : class_1799.field_8037,
            class_1268.field_5810,
            "hand_out"
        );
    }

    /**
     * Hand_in looks up custom clips from the incoming pending stacks, again main hand first.
     */
    private EquipSelection resolveHandInClip() {
        EquipSelection selection = resolveCustomEquipClip(
            cycleMain ? pendingMain : class_1799.field_8037,
            class_1268.field_5808,
            "hand_in"
        );
        if (selection.clip != null) {
            return selection;
        }
        return resolveCustomEquipClip(
            cycleOff ? pendingOff : class_1799.field_8037,
            class_1268.field_5810,
            "hand_in"
        );
    }

    /**
     * The selection keeps the hand even when no clip is found, and keeps the entry only with a
     * resolved clip, so callers can test entry and hand together.
     */
    private EquipSelection resolveCustomEquipClip(class_1799 stack, class_1268 hand, String type) {
        if (stack == null || type == null) {
            return new EquipSelection(null, null, hand);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
        class_310 mc = class_310.method_1551();
        CustomAnimationResolver.ClipLookup lookup =
            CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, mc, hand);
        if (lookup.clip() == null) {
            return new EquipSelection(null, null, hand);
        }
        return new EquipSelection(lookup.clip(), entry, hand);
    }

    private float resolveEquipSpeedMultiplier() {
        return 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
    }

    /**
     * Clip, custom entry and hand chosen for one equip step; a null entry means a default clip.
     */
    private record EquipSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, class_1268 hand) {}

    /**
     * Empty or null stacks collapse to field_8037, and others are copied so later changes to the
     * live stack do not alter rendered or pending state.
     */
    private class_1799 copyStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return class_1799.field_8037;
        }
        return stack.method_7972();
    }

    private boolean wasItemBlacklisted(class_1799 stack) {
        return PunchyConfig.isItemBlacklisted(stack);
    }

    private boolean isHandBlacklisted(class_746 player, class_1268 hand) {
        return PunchyConfig.isHandBlacklisted(player, hand);
    }

    /**
     * Stacks differ when method_31574 rejects the other's item, or when a component type other
     * than class_9334.field_49629 is present on one side only or has a different value. Both
     * directions are checked so removed components also count; for two class_1764 items only the
     * item check applies.
     */
    private boolean hasItemChanged(class_1799 previous, class_1799 current) {
        class_1799 prev = previous == null ? class_1799.field_8037 : previous;
        class_1799 now = current == null ? class_1799.field_8037 : current;
        if (!prev.method_31574(now.method_7909())) {
            return true;
        }
        if (prev.method_7909() instanceof class_1764 && now.method_7909() instanceof class_1764) {
            // Component changes on crossbows (e.g. loading) don't count as an item change.
            return false;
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

    /**
     * The main hand is checked first; when it matches, the offhand latch is left for a later swap.
     */
    private boolean shouldSkipHandEquipOnSwap(class_1799 currentMain, class_1799 currentOff, boolean mainChanged, boolean offChanged) {
        if (!mainChanged && !offChanged) {
            return false;
        }
        if (mainChanged && (hasSkipHandEquipFlag(renderedMain, currentMain) || skipNextEquipMain)) {
            skipNextEquipMain = false;
            return true;
        }
        if (offChanged && (hasSkipHandEquipFlag(renderedOff, currentOff) || skipNextEquipOff)) {
            skipNextEquipOff = false;
            return true;
        }
        return false;
    }

    /**
     * Latches are raised only while a non-equip, non-blocking clip plays, which is when a skip
     * flag can be tied to the current use clip.
     */
    private void updateSkipEquipLatches(class_1799 currentMain, class_1799 currentOff) {
        if (!isSkipHandEquipWindowActive()) {
            return;
        }
        if (hasSkipHandEquipFlagForStack(currentMain)) {
            skipNextEquipMain = true;
        }
        if (hasSkipHandEquipFlagForStack(currentOff)) {
            skipNextEquipOff = true;
        }
    }

    private boolean hasSkipHandEquipFlag(class_1799 previous, class_1799 current) {
        return hasSkipHandEquipFlagForStack(previous) || hasSkipHandEquipFlagForStack(current);
    }

    /**
     * A stack requests skipping when one of its useDrink, useEat or useItem entries asks for it
     * and that entry matches the clip playing right now.
     */
    private boolean hasSkipHandEquipFlagForStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (activeClip == null) {
            return false;
        }
        String[] types = new String[]{
            "useDrink",
            "useEat",
            "useItem"
        };
        for (String type : types) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
            if (CustomAnimationResolver.shouldSkipHandEquip(entry)
                && isEntryActiveForCurrentUseClip(entry, type, activeClip)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSkipHandEquipWindowActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        return true;
    }

    /**
     * An entry naming a single custom clip matches only that clip; otherwise the type is trimmed,
     * lowercased and stripped of underscores, so " use_Drink" becomes "usedrink" and maps to the
     * default use_drink clip.
     */
    private boolean isEntryActiveForCurrentUseClip(PunchyTuningConfig.CustomAnimationEntry entry,
                                                   String type,
                                                   AnimationClip activeClip) {
        if (activeClip == null || type == null) {
            return false;
        }
        String customName = CustomAnimationResolver.resolveSingleName(entry);
        if (customName != null && !customName.isBlank()) {
            return PunchyAnimationManager.isClipNamed(activeClip, customName);
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT).replace("_", "");
        if ("usedrink".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "use_drink");
        }
        if ("useeat".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "use_eat");
        }
        if ("useitem".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "interact")
                || PunchyAnimationManager.isClipNamed(activeClip, "mining_use_foward")
                || PunchyAnimationManager.isClipNamed(activeClip, "mining_use_digging");
        }
        return false;
    }

    /**
     * The method is tried first and the field second; any failure or non-integer result yields -1,
     * which updateHotbarSlot ignores. A failed lookup leaves its cache null, so it is retried on
     * the next call.
     */
    private int resolveSelectedSlot(class_746 player) {
        if (player == null) {
            return -1;
        }
        Object inventory = player.method_31548();
        if (inventory == null) {
            return -1;
        }
        try {
            Method method = selectedSlotMethod;
            if (method == null) {
                method = tryResolveSelectedSlotMethod(inventory);
                selectedSlotMethod = method;
            }
            if (method != null) {
                Object value = method.invoke(inventory);
                if (value instanceof Integer i) {
                    return i;
                }
            }
        } catch (Exception ignored) {
        }
        try {
            Field field = selectedSlotField;
            if (field == null) {
                field = tryResolveSelectedSlotField(inventory);
                selectedSlotField = field;
            }
            if (field == null) {
                return -1;
            }
            return field.getInt(inventory);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Only public no-argument methods returning int qualify, tried in the listed order.
     */
    private Method tryResolveSelectedSlotMethod(Object inventory) {
        String[] candidates = new String[]{
            "getSelectedSlot",
            "getSelectedHotbarSlot",
            "getSelectedSlotIndex"
        };
        for (String name : candidates) {
            try {
                Method method = inventory.getClass().getMethod(name);
                if (method.getReturnType() != int.class) {
                    continue;
                }
                return method;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * getDeclaredField searches only the inventory's own class; the field is made accessible
     * before caching.
     */
    private Field tryResolveSelectedSlotField(Object inventory) {
        String[] candidates = new String[]{
            "selected",
            "selectedSlot"
        };
        for (String name : candidates) {
            try {
                Field field = inventory.getClass().getDeclaredField(name);
                if (field.getType() != int.class) {
                    continue;
                }
                field.setAccessible(true);
                return field;
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
