package punchy.client.state;

import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

/**
 * Drives the looping "crawl" clip on SWIM_HANDLER while the player crawls (the swimming pose out
 * of water). Standing still pauses the clip where it is. Pressing the swap-hands key keeps the
 * crawl overlay off the arms for a moment, so the swap shows. Every early exit goes through
 * stopCrawlIfNeeded, so a clip started earlier never keeps looping after a guard fails.
 */
public class CrawlStateMachine {
    private static final String CRAWL_CLIP_NAME = "crawl";
    private static final int SWAP_HOLD_TICKS = 12;

    private boolean wasCrawling;
    private boolean swapKeyDown;
    private int swapHoldTicks;

    private static boolean suppressSwimForSwap;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null || !PunchyConfig.enableCrawlAnimation()
                || !client.field_1690.method_31044().method_31034() || !client.field_1724.method_20448()) {
            stopCrawlIfNeeded();
            return;
        }
        AnimationClip clip = PunchyAnimationManager.resolveCustomClip(CRAWL_CLIP_NAME);
        if (clip == null) {
            stopCrawlIfNeeded();
            return;
        }
        // A fresh press starts the hold; it then counts down one tick at a time.
        boolean swapDown = client.field_1690.field_1831.method_1434();
        if (swapDown && !swapKeyDown) {
            swapHoldTicks = SWAP_HOLD_TICKS;
        } else if (swapHoldTicks > 0) {
            swapHoldTicks--;
        }
        swapKeyDown = swapDown;
        suppressSwimForSwap = swapHoldTicks > 0;

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(null);
        handler.setLooping(true);
        handler.setFrozen(false);
        handler.setPaused(!isMoving(client.field_1724));
        // Replay only when stopped or replaced by another clip, so the loop is not restarted.
        if (!handler.isPlaying() || handler.getCurrentClip() != clip) {
            handler.play(clip, PunchyAnimationManager.clipSpeedMultiplier(clip), false, false);
        }
        wasCrawling = true;
    }

    private boolean isMoving(class_746 player) {
        return Math.abs(player.field_6212) > 0.001f || Math.abs(player.field_6250) > 0.001f;
    }

    /**
     * Stops the clip only if it is the crawl clip, so another clip on SWIM_HANDLER is not cut.
     */
    private void stopCrawlIfNeeded() {
        suppressSwimForSwap = false;
        swapHoldTicks = 0;
        if (!wasCrawling) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        // The pause is this machine's, so it is lifted even when a swim clip has already replaced
        // the crawl.
        handler.setPaused(false);
        AnimationClip clip = handler.getCurrentClip();
        if (clip != null && PunchyAnimationManager.isClipNamed(clip, CRAWL_CLIP_NAME)) {
            handler.setLooping(false);
            handler.setFrozen(false);
            handler.stopImmediateWithBlendOut();
        }
        wasCrawling = false;
    }

    /**
     * True while a hand swap during a crawl keeps the swim layer off the arms.
     */
    public static boolean shouldSuppressSwimForSwap() {
        return suppressSwimForSwap;
    }
}
