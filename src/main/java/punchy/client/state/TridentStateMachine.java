/*
 * Plays trident animations from the client tick. A use clip runs while usingStack is a trident,
 * method_6115 reports use and the use key is held. On release, a throw clip is chosen by the
 * riptide or loyalty flags read from the stack, or the pose blends out if the charge was short.
 * wasUsing and lastUsedHand carry the previous tick's state, so releases and hand switches are
 * detected as edges. Clips go to the shared PunchyAnimationManager.POSE_HANDLER, so other writers
 * can interrupt a use clip, which this class then restarts.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2378;
import net.minecraft.class_310;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class TridentStateMachine {
    private boolean wasUsing;
    private class_1268 lastHand = class_1268.field_5808;
    private AnimationClip activeClip;
    private boolean lastWasRiptide;
    private boolean lastWasLoyalty;
    private int lastUseTicks;
    private class_1268 lastUsedHand;
    /**
     * A release with lastUseTicks below this value only blends the pose out instead of throwing.
     */
    private static final int THROW_MIN_CHARGE_TICKS = 10;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        class_1799 usingStack = client.field_1724.method_6030();
        boolean isTrident = usingStack.method_7909() instanceof class_1835;

        // Requiring the use key to be held means letting it go counts as a release even before
        // method_6115 turns false.
        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        boolean usingTrident = client.field_1724.method_6115() && isTrident && useDown;
        class_1268 usedHand = client.field_1724.method_6058();
        // A blacklisted hand drops tracking without playing anything; because wasUsing becomes
        // false, the release path later sees no use and plays no throw.
        if (usingTrident && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }
        if (usingTrident && HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client)) {
            return;
        }
        if (usingTrident) {
            // Recomputed on every using tick, so on release it holds the value from the last using
            // tick. For example, method_7935 returning 100 and method_6014 returning 89 gives 100
            // − 90 = 10, just enough to throw.
            lastUseTicks = usingStack.method_7935(client.field_1724) - (client.field_1724.method_6014() + 1);
            try {
                // When client.field_1687 is null, both flags keep their previous values; any
                // exception clears both.
                if (client.field_1687 != null) {
                    class_2378<class_1887> registry = client.field_1687.method_30349().method_30530(class_7924.field_41265);
                    class_6880<class_1887> riptide = registry.method_46747(class_1893.field_9104);
                    class_6880<class_1887> loyalty = registry.method_46747(class_1893.field_9120);
                    lastWasRiptide = class_1890.method_8225(riptide, usingStack) > 0;
                    lastWasLoyalty = class_1890.method_8225(loyalty, usingStack) > 0;
                }
            } catch (Throwable ignored) {
                lastWasRiptide = false;
                lastWasLoyalty = false;
            }
            // Switching hands mid-use cuts the old clip with a blend-out and clears the source
            // hand; the check below then replays the use clip for the new hand.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            // Also restarts when the pose handler has stopped or playUse found no clip, so a
            // missing clip is retried every tick.
            if (!wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                lastHand = client.field_1724.method_6058();
                playUse(client, lastHand);
            }
        } else if (wasUsing) {
            // The throw uses lastHand and the flags from the final using tick, since the stack may
            // no longer be in use.
            if (lastUseTicks >= THROW_MIN_CHARGE_TICKS) {
                playThrow(client, lastHand);
            } else {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            lastUseTicks = 0;
            lastUsedHand = null;
        }

        wasUsing = usingTrident;
        lastUsedHand = usingTrident ? usedHand : null;
    }

    private void playUse(class_310 client, class_1268 hand) {
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident", client, hand);
        if (clip == null) {
            return;
        }
        PunchyAnimationManager.setSourceHand(client, hand);
        boolean dualHanded = clip.isEffectActive("dual_handed", 0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }

        // A hold-on-last-frame clip plays once and freezes; any other use clip loops until
        // release.
        boolean hold = clip.isHoldOnLastFrame();
        PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
        activeClip = clip;
    }

    private void playThrow(class_310 client, class_1268 hand) {
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand);
        // Riptide wins over loyalty when both are set, and a missing variant falls back to the
        // plain throw clip.
        if (lastWasRiptide) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_riptide", client, hand);
        } else if (lastWasLoyalty) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_loyalty", client, hand);
        }
        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand);
        }
        if (clip == null) {
            return;
        }
        PunchyAnimationManager.setSourceHand(client, hand);
        boolean dualHanded = clip.isEffectActive("dual_handed", 0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        // activeClip is not set here because the caller clears it right after.
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
    }
}
