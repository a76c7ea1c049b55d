package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.UseAnimationSuppressor;

/**
 * Plays "use_crossbow" while an uncharged crossbow is loaded with the use key held, and stops it
 * on release, once the crossbow is charged, on a hand change or when the hand is blacklisted. A
 * use of a charged crossbow fires it and plays "use_crossbow_shot" once.
 */
public class CrossbowStateMachine {
    /**
     * Ticks a use of a charged crossbow waits for the crossbow to come back empty (the server
     * fires it and syncs the stack a little later). A use that fires nothing, such as opening a
     * chest with it, runs out.
     */
    private static final int SHOT_CONFIRM_TICKS = 20;

    private boolean wasLoading = false;
    private AnimationClip activeClip;
    private class_1268 lastUsedHand;
    private boolean wasMainCharged;
    private boolean wasOffCharged;
    private long lastUseEpoch = UseActionTracker.peekEpoch();
    private class_1268 pendingShotHand;
    private int pendingShotTicks;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null)
            return;

        class_746 player = client.field_1724;
        class_1268 firedHand = updateShot(player);
        wasMainCharged = isChargedCrossbow(player.method_6047());
        wasOffCharged = isChargedCrossbow(player.method_6079());

        // As with the bow, nothing plays while an equip animation runs.
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        class_1799 usingStack = player.method_6030();
        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        boolean loading = player.method_6115()
            && usingStack.method_7909() instanceof class_1764
            && !class_1764.method_7781(usingStack)
            && useDown;
        class_1268 usedHand = player.method_6058();

        if (loading && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasLoading) {
                stopLoad();
            }
            wasLoading = false;
            lastUsedHand = null;
            return;
        }

        if (loading) {
            // On a hand switch mid-load, the old clip is stopped and the new hand's clip starts below.
            if (wasLoading && lastUsedHand != null && lastUsedHand != usedHand) {
                stopLoad();
                HandEquipStateMachine.requestRenderedSync();
            }
            if (!wasLoading || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || activeClip == null) {
                playLoad(client, usedHand);
            }
        } else {
            if (wasLoading) {
                stopLoad();
            }
            if (firedHand != null && !PunchyAnimationManager.isHandBlacklisted(client, firedHand)) {
                playShot(client, firedHand);
            }
        }
        wasLoading = loading;
        lastUsedHand = loading ? usedHand : null;
    }

    /**
     * Returns the hand whose crossbow was just fired, or null. A use recorded on a hand holding a
     * charged crossbow (at the last tick or now) is a shot once that crossbow is empty.
     */
    private class_1268 updateShot(class_746 player) {
        long useEpoch = UseActionTracker.peekEpoch();
        if (useEpoch != lastUseEpoch) {
            class_1268 hand = UseActionTracker.peekLastHand();
            boolean wasCharged = hand == class_1268.field_5808 ? wasMainCharged : wasOffCharged;
            if (hand != null && (wasCharged || isChargedCrossbow(player.method_5998(hand)))) {
                pendingShotHand = hand;
                pendingShotTicks = SHOT_CONFIRM_TICKS;
            }
        }
        lastUseEpoch = useEpoch;
        if (pendingShotHand == null) {
            return null;
        }
        class_1268 hand = pendingShotHand;
        class_1799 stack = player.method_5998(hand);
        if (stack.method_7909() instanceof class_1764 && !class_1764.method_7781(stack)) {
            pendingShotHand = null;
            return hand;
        }
        if (!(stack.method_7909() instanceof class_1764) || --pendingShotTicks <= 0) {
            pendingShotHand = null;
        }
        return null;
    }

    private static boolean isChargedCrossbow(class_1799 stack) {
        return stack.method_7909() instanceof class_1764 && class_1764.method_7781(stack);
    }

    private void stopLoad() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        activeClip = null;
        PunchyAnimationManager.clearSourceHand();
    }

    private void playLoad(class_310 client, class_1268 hand) {
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_crossbow", client, hand);
        if (clip == null)
            return;

        // These effect names gate the crossbow's mesh animation, as in the item property hook.
        if (clip.hasEffectAny("start_mesh_animation")
            || clip.hasEffectAny("loadstart")
            || clip.hasEffectAny("load_start")
            || clip.hasEffectAny("suppress_mesh_animation")) {
            UseAnimationSuppressor.suppress();
        }

        // Hold-on-last-frame clips play once and stay on the last frame; others loop while loading.
        boolean hold = clip.isHoldOnLastFrame();
        start(client, hand, clip, !hold, hold);
        activeClip = clip;
    }

    private void playShot(class_310 client, class_1268 hand) {
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_crossbow_shot", client, hand);
        if (clip == null)
            return;
        // The shot plays once; HandEquipStateMachine holds equips back while it plays.
        start(client, hand, clip, false, false);
    }

    private void start(class_310 client, class_1268 hand, AnimationClip clip, boolean loop, boolean hold) {
        PunchyAnimationManager.setSourceHand(client, hand);
        if (clip.isEffectActive("dual_handed", 0.0f)) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(loop);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Skips blend-in so the pose starts the moment the use does.
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
    }
}
