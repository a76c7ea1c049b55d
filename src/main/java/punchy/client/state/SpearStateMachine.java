/*
 * Drives the spear poses on the shared pose handler each tick in a fixed order. First it handles
 * the staged charge while use is held, then impact detection, then a pending attack swing.
 * Charging picks pose 1, 2 or 3 from elapsed use ticks and stops once 30 ticks pass, until use is
 * released. Impact detection fires a movement effect on the first tick a target is in range while
 * charging. A swing is taken from AttackActionTracker only when the swinging hand holds a spear. A
 * running equip animation is aborted only when one of these spear actions is pending, and
 * otherwise the tick waits.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_1839;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;

public class SpearStateMachine {
    /**
     * Item tag "minecraft:spears". isSpearStack accepts stacks in this tag as well as stacks with
     * the matching use action.
     */
    private static final class_6862<class_1792> SPEAR_TAG = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "spears"));

    private boolean wasUsing = false;
    private class_1268 usingHand;
    private int activeStage = 0;
    private AnimationClip activeUseClip;
    /**
     * This latch is set once the charge reaches stage3Limit. It is cleared only when the use key
     * is released, so holding past full charge drops the pose until use is pressed again.
     */
    private boolean chargeMaxed = false;
    private boolean wasHitting = false;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        // The equip is aborted only for a spear use or spear swing. If the abort fails, the whole
        // tick is skipped.
        if (HandEquipStateMachine.isEquipInProgress()) {
            if (!shouldAbortEquipForAction(client)) {
                return;
            }
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        // tickUse runs before checkImpact because checkImpact reads the wasUsing value that
        // tickUse has just updated.
        tickUse(client);
        checkImpact(client);

        // The tracker is only peeked here. A pending swing from a hand without a spear is left
        // unconsumed.
        class_1268 swingHand = AttackActionTracker.peekHand();
        if (swingHand == null) {
            return;
        }

        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) {
            return;
        }

        class_1268 spearHand = resolveSpearHand(client);
        // The main hand wins when both hands hold spears, so an offhand swing then never matches
        // and is not consumed.
        if (spearHand == null || spearHand != swingHand) {
            return;
        }
        AttackActionTracker.consumeHand();

        AnimationClip clip = PunchyAnimationManager.ATTACK_SPEAR_CLIP;
        // The swing is consumed even when the attack clip is missing, so no animation plays for
        // it.
        if (clip == null) {
            return;
        }
        playSpearAttack(client, spearHand, clip);
    }

    private boolean shouldAbortEquipForAction(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        
        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        boolean usingItem = client.field_1724.method_6115();
        class_1799 usingStack = client.field_1724.method_6030();
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);
        
        // Peek the pending attack here for immediate abort logic.
        class_1268 swingHand = AttackActionTracker.peekHand();
        class_1268 spearHand = resolveSpearHand(client);
        boolean attacking = (swingHand != null && spearHand != null && spearHand == swingHand);
        
        return usingSpear || attacking;
    }

    private void tickUse(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        boolean usingItem = client.field_1724.method_6115();
        class_1799 usingStack = client.field_1724.method_6030();

        // Releasing use is the only thing that clears the full-charge latch.
        if (!useDown) {
            chargeMaxed = false;
        }

        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);

        if (usingSpear) {
            class_1268 hand = client.field_1724.method_6058();
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasUsing) {
                    UseActionTracker.clear();
                    stopUse();
                    wasUsing = false;
                }
                return;
            }
        }

        // While the latch is set and use is still held, any running charge pose is stopped and no
        // new stage is played.
        if (chargeMaxed && useDown) {
            if (wasUsing) {
                UseActionTracker.clear();
                stopUse();
                wasUsing = false;
            }
            return;
        }

        if (usingSpear) {
            UseActionTracker.clear();
            class_1268 hand = client.field_1724.method_6058();
            ChargeInfo info = resolveChargeInfo(client, usingStack);
            
            // Reaching the stage 3 limit stops the pose and sets the latch, which blocks charging
            // until use is released.
            if (info.hasLimit && info.elapsedTicks >= info.stage3Limit) {
                chargeMaxed = true;
                stopUse();
                wasUsing = false;
                return;
            }

            int stage = info.stage;
            if (stage == 0) {
                stopUse();
            } else {
                playUseStage(client, hand, stage);
            }
        } else if (wasUsing) {
            UseActionTracker.clear();
            stopUse();
        }

        wasUsing = usingSpear;
    }

    private void checkImpact(class_310 client) {
        // Impact is only checked while a spear charge was active after this tick's tickUse.
        // Otherwise the edge state resets.
        if (!wasUsing || client.field_1765 == null) {
            wasHitting = false;
            return;
        }

        boolean isHitting = false;
        // The first target type counts at any distance. Block targets count only closer than 3.0
        // to the player.
        if (client.field_1765.method_17783() == class_239.class_240.field_1331) {
            isHitting = true;
        } else if (client.field_1765.method_17783() == class_239.class_240.field_1332) {
            // Check if block is close enough (e.g. 3.0 blocks reach)
            double dist = client.field_1765.method_17784().method_1022(client.field_1724.method_33571());
            if (dist < 3.0) {
                isHitting = true;
            }
        }

        // This fires on the rising edge only, so a target held in range triggers once per
        // approach.
        if (isHitting && !wasHitting) {
            // Trigger forward animation on impact
            class_1268 hand = client.field_1724.method_6058();
            // The offhand maps to the arm opposite to method_6068's result, and the main hand uses
            // that result directly.
            class_1306 arm = hand == class_1268.field_5810 
                    ? (client.field_1724.method_6068() == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182)
                    : client.field_1724.method_6068();
            MovementStateMachine.get().triggerSpearImpact(arm);
        }

        wasHitting = isHitting;
    }

    private void playUseStage(class_310 client, class_1268 hand, int stage) {
        AnimationClip clip = resolveUseClip(client, hand, stage);
        if (clip == null) {
            return;
        }
        // A clip, stage and hand that are the same as last time mean the pose is already running,
        // which keeps each tick from restarting it.
        if (activeUseClip == clip && activeStage == stage && usingHand == hand) {
            return;
        }

        PunchyAnimationManager.setSourceHand(client, hand);
        boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        
        // Scale playback by the inverse of the global animation speed
        float speedMultiplier = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        
        // For stage 1-3, if the clip has hold_on_last_frame, it will stay there.
        // We use skipBlendIn = false for charging.
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false, clip.isHoldOnLastFrame());
        activeUseClip = clip;
        activeStage = stage;
        usingHand = hand;
    }

    private void stopUse() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        // The source hand is cleared and the tracking fields are reset, so the next playUseStage
        // always starts a clip.
        PunchyAnimationManager.clearSourceHand();
        activeUseClip = null;
        activeStage = 0;
        usingHand = null;
    }

    private AnimationClip resolveUseClip(class_310 client, class_1268 hand, int stage) {
        // Stages 1 and 2 use fixed clips. Stage 3 resolves a hand-specific clip, and any other
        // stage gives null.
        if (stage == 1) {
            return PunchyAnimationManager.USE_SPEAR_POSE_1;
        }
        if (stage == 2) {
            return PunchyAnimationManager.USE_SPEAR_POSE_2;
        }
        if (stage == 3) {
            return PunchyAnimationManager.resolveHandedClip("use_spear_pose_3", client, hand);
        }
        return null;
    }

    private ChargeInfo resolveChargeInfo(class_310 client, class_1799 stack) {
        if (client == null || client.field_1724 == null) {
            // Without a player, this returns stage 1 with an unreachable limit.
            return new ChargeInfo(1, 0, Integer.MAX_VALUE, false);
        }
        
        int useDuration = stack.method_7935(client.field_1724);
        int remaining = client.field_1724.method_6014();
        // elapsed is the use duration minus remaining ticks minus 1, floored at 0. For example, a
        // duration of 100 with 84 remaining gives 15, which is stage 2. Below 10 gives stage 1, 10
        // to 19 gives stage 2, and 20 or more gives stage 3.
        int elapsed = Math.max(0, useDuration - (remaining + 1));

        // Default thresholds (seconds: 0.5, 1.0, 1.5)
        int stage1Limit = 10;
        int stage2Limit = 20;
        int stage3Limit = 30;

        if (elapsed < stage1Limit) {
            return new ChargeInfo(1, elapsed, stage3Limit, false);
        }
        if (elapsed < stage2Limit) {
            return new ChargeInfo(2, elapsed, stage3Limit, false);
        }
        return new ChargeInfo(3, elapsed, stage3Limit, false);
    }

    private void playSpearAttack(class_310 client, class_1268 hand, AnimationClip clip) {
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // The swing plays once, with its blend-in.
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false);
    }

    private class_1268 resolveSpearHand(class_310 client) {
        class_1799 main = client.field_1724.method_6047();
        if (isSpear(main)) {
            return class_1268.field_5808;
        }
        class_1799 offhand = client.field_1724.method_6079();
        if (isSpear(offhand)) {
            return class_1268.field_5810;
        }
        return null;
    }

    private boolean isSpear(class_1799 stack) {
        return isSpearStack(stack);
    }

    /**
     * A stack counts as a spear only if it is non-empty, has no specific custom animation and is
     * not a class_1835. It must also either have the use action field_8951 or be in SPEAR_TAG.
     */
    public static boolean isSpearStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (ToolTuning.getSpecificCustomAnimation(stack) != null) {
            return false;
        }
        class_1792 item = stack.method_7909();
        if (item instanceof class_1835) {
            return false;
        }
        if (stack.method_7976() == class_1839.field_8951) {
            return true;
        }
        if (stack.method_31573(SPEAR_TAG)) {
            return true;
        }
        return false;
    }

    private long currentTick(class_310 client) {
        return client.field_1687 == null ? 0L : client.field_1687.method_8510();
    }

    /**
     * Holds one reading of the charge: the pose stage, ticks of use so far, the tick count at
     * which the charge counts as full, and whether that limit is applied.
     */
    private static class ChargeInfo {
        final int stage;
        final int elapsedTicks;
        final int stage3Limit;
        final boolean hasLimit;

        private ChargeInfo(int stage, int elapsedTicks, int stage3Limit, boolean hasLimit) {
            this.stage = stage;
            this.elapsedTicks = elapsedTicks;
            this.stage3Limit = stage3Limit;
            this.hasLimit = hasLimit;
        }
    }
}
