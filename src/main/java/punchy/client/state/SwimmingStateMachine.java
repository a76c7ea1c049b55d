/*
 * Drives one overlay animation handler, PunchyAnimationManager.SWIM_HANDLER, with four clips:
 * swimming, walking on water, falling into water and drying out. tick must run once per client
 * tick, because every counter here counts calls. Each tick it reads player and input state, then
 * works in a fixed priority order: mud wash, rain wetness, falling into water, dry-out, and
 * finally swim or walk-on-water. The was* flags record which clip this class started, so it stops
 * only those clips. Whenever the main POSE_HANDLER has a clip, the overlay either avoids the arm
 * the main animation holds or stands down. Wetness is reported to SweatStateMachine.
 */
package punchy.client.state;

import net.minecraft.class_1306;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_5819;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.render.PunchyArmRenderer;
import punchy.config.PunchyConfig;

public class SwimmingStateMachine {

    /**
     * Smallest drop, in blocks from the player's block position to the water surface below, that
     * lets the falling clip start.
     */
    private static final int MIN_FALL_HEIGHT_BLOCKS = 5;
    /**
     * The scan loop runs i from 0 to this value inclusive, so it checks 65 blocks.
     */
    private static final int MAX_WATER_SCAN_BLOCKS = 64;
    /**
     * Continuous water-contact ticks before the player counts as soaked; waterContactTicks is
     * capped here, so it cannot grow without bound.
     */
    private static final int DRY_OUT_MIN_WATER_TICKS = 80;
    /**
     * Rain-contact ticks before the player counts as wet; rainContactTicks is capped at this
     * value.
     */
    private static final int RAIN_WET_MIN_TICKS = 20;
    /**
     * Blend timings handed to SWIM_HANDLER just before a play or stop of the matching clip.
     */
    private static final float WALK_ON_WATER_BLEND_IN_SECONDS = 0.42f;
    private static final float FALLING_IN_WATER_BLEND_IN_SECONDS = 0.64f;
    private static final float WALK_ON_WATER_BLEND_OUT_SECONDS = 0.48f;
    private static final float WALK_ON_WATER_BLEND_OUT_SLOW = 1.35f;

    /**
     * The three was* flags are set only when this class starts that clip and are cleared when it
     * stops it.
     */
    private boolean wasSwimming;
    private boolean wasFallingInWater;
    private boolean wasWalkingOnWater;
    /**
     * Reset at the start of every tick and set only by handleFallingInWater when the falling clip
     * ends, so no swim or walk overlay starts on that same tick.
     */
    private boolean suppressSwimThisTick;
    /**
     * Arm that single-arm swimming last played on, or null for dual-arm or walk-on-water; it is
     * compared with the new arm so the old one can be cleared when the arm switches.
     */
    private class_1306 lastSwimArm;
    /**
     * Arm currently skipped for the main animation, remembered so it is blended back in once that
     * animation ends.
     */
    private class_1306 suppressedMainArm;
    private boolean wasDryingOut;
    private int dryOutCooldownTicks;
    /**
     * Set when a mud-wash dry-out has finished while the player is in water, so the next swim or
     * walk overlay crossfades from the handler's current clip.
     */
    private boolean blendNextWaterOverlay;
    private boolean wasTouchingWater;
    private boolean pendingDryOut;
    /**
     * Capped at DRY_OUT_MIN_WATER_TICKS; reset to 0 on the first tick out of water.
     */
    private int waterContactTicks;
    private boolean wasRaining;
    private int rainContactTicks;
    private boolean pendingDryOutFromRain;
    /**
     * Countdown after long rain stops; when it reaches 0, pendingDryOutFromRain is raised.
     */
    private int rainStopDelayTicks;

    public void tick(class_310 client) {
        // Without a client or player there is nothing to read, and no state changes.
        if (client == null || client.field_1724 == null) return;
        // With swimming disabled, every tick stops any of the four clips and clears the flags.
        if (!PunchyConfig.enableSwimAnimation()) {
            stopAllSwimOverlays();
            return;
        }
        // Runs before any play this tick, so the arm skip and blend-in requests are in place
        // first.
        suppressSwimArmForMainAnimation();
        suppressSwimThisTick = false;
        boolean submerged = client.field_1724.method_5869();
        boolean inWater = client.field_1724.method_5799();
        boolean anyWater = inWater || submerged;
        boolean onGround = client.field_1724.method_24828();

        boolean forward = client.field_1690 != null && client.field_1690.field_1894.method_1434();
        boolean left = client.field_1690 != null && client.field_1690.field_1913.method_1434();
        boolean right = client.field_1690 != null && client.field_1690.field_1849.method_1434();
        float strafe = client.field_1724.field_6212;
        // Actual strafe input overrides the raw key state
        if (Math.abs(strafe) > 0.001f) {
            // Example: strafe 0.98 gives left true and right false, whatever the keys report.
            left = strafe > 0.0f;
            right = strafe < 0.0f;
        }
        // Only the forward, left and right keys count, so backward input alone is not movement.
        boolean moving = forward || left || right;

        boolean touchingWater = isTouchingWater(client);
        boolean raining = isRainingOnPlayer(client);
        boolean deepWater = submerged && isDeepWaterForSwim(client);
        // Mud wash takes priority; while it holds the tick, wasTouchingWater is still updated so
        // leaving water is detected correctly next tick.
        if (MudStateMachine.hasMud() && anyWater && handleMudWash(client, anyWater, PunchyClient.MUD_STATE)) {
            wasTouchingWater = touchingWater;
            return;
        }
        // Rain is handled before dry-out, so a pendingDryOutFromRain raised by the countdown is
        // seen by handleDryOut on the same tick.
        handleRainWet(client, raining);
        handleFallingInWater(client, inWater, onGround);
        // A dry-out that starts this tick ends the tick, so no swim or walk clip replaces it.
        if (handleDryOut(client, touchingWater, onGround)) {
            wasTouchingWater = touchingWater;
            wasRaining = raining;
            return;
        }

        // When submerged, walk-on-water is always stopped, and swimming plays only while there is
        // movement input; it is stopped once input ends.
        if (submerged) {
            if (wasWalkingOnWater) {
                stopWalkOnWater();
                wasWalkingOnWater = false;
                lastSwimArm = null;
            }
            if (!moving) {
                if (wasSwimming) {
                    stopSwim();
                    wasSwimming = false;
                    lastSwimArm = null;
                }
                return;
            }
            // The falling clip ended this tick, so swimming waits one tick.
            if (suppressSwimThisTick) return;
            if (playOverlay(PunchyAnimationManager.SWIMING_CLIP, forward, left, right, false)) {
                wasSwimming = true;
            }
            return;
        }
        // Leaving the submerged state ends any swim this class started.
        if (wasSwimming) {
            stopSwim();
            wasSwimming = false;
            lastSwimArm = null;
        }

        // Partly in water: walk-on-water needs shallow water, ground contact, the config switch
        // and at least one arm free of suppression; each failed check stops a walk clip that is
        // running.
        if (inWater && !submerged) {
            if (suppressSwimThisTick) return;
            if (!isShallowWater(client)) {
                if (wasWalkingOnWater) {
                    stopWalkOnWater();
                    wasWalkingOnWater = false;
                    lastSwimArm = null;
                }
                return;
            }
            if (!onGround) {
                if (wasWalkingOnWater) {
                    stopWalkOnWater();
                    wasWalkingOnWater = false;
                    lastSwimArm = null;
                }
                return;
            }
            if (!PunchyConfig.enableWalkOnWaterAnimation()) {
                if (wasWalkingOnWater) {
                    stopWalkOnWater();
                    wasWalkingOnWater = false;
                    lastSwimArm = null;
                }
                return;
            }
            boolean leftSuppressed = BedrockItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6182)
                    || ItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6182);
            boolean rightSuppressed = BedrockItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6183)
                    || ItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6183);
            if (leftSuppressed && rightSuppressed) {
                if (wasWalkingOnWater) {
                    stopWalkOnWater();
                    wasWalkingOnWater = false;
                    lastSwimArm = null;
                }
                return;
            }
            // With no movement input, the clip is passed with the freeze flag set.
            if (playOverlay(PunchyAnimationManager.WALK_ON_WATER_CLIP, forward, left, right, !moving)) {
                wasWalkingOnWater = true;
            }
            wasTouchingWater = touchingWater;
            wasRaining = raining;
            return;
        }
        // Out of water entirely, so any walk clip this class started is stopped.
        if (wasWalkingOnWater) {
            stopWalkOnWater();
            wasWalkingOnWater = false;
            lastSwimArm = null;
        }
    }


    /**
     * The main animation counts as active only if POSE_HANDLER is playing and has a current clip.
     */
    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * True when the manager reports dual-handed, or when a main clip is active with neither a
     * POSE_HANDLER active arm nor a source arm.
     */
    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) return false;
        if (PunchyAnimationManager.isDualHandedActive()) return true;
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) return false;
        if (PunchyAnimationManager.getSourceArm() != null) return false;
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
    }

    /**
     * Returns the one arm a single-arm main animation uses, preferring POSE_HANDLER's active arm
     * over the source arm; returns null with no main animation or a dual-handed one.
     */
    private class_1306 resolveMainArm() {
        if (!isMainAnimationActive()) return null;
        if (isMainDualHanded()) return null;
        class_1306 active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (active != null) return active;
        return PunchyAnimationManager.getSourceArm();
    }

    /**
     * Acts only while the swim or walk clip plays. Example: a main animation on field_6183 makes
     * this request a skip of field_6183 on each tick; on the first tick after it ends, field_6183
     * gets one blend-in request and the memory is cleared.
     */
    private void suppressSwimArmForMainAnimation() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            suppressedMainArm = null;
            return;
        }
        AnimationClip current = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (current != PunchyAnimationManager.SWIMING_CLIP && current != PunchyAnimationManager.WALK_ON_WATER_CLIP) {
            suppressedMainArm = null;
            return;
        }

        class_1306 mainArm = resolveMainArm();
        if (mainArm != null) {
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(mainArm);
            suppressedMainArm = mainArm;
            return;
        }

        if (suppressedMainArm != null) {
            PunchyAnimationManager.SWIM_HANDLER.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
    }

    /**
     * Does nothing while the dry-out clip is playing, so stopping a swim can never cut a dry-out
     * short.
     */
    private void stopSwim() {
        if (isDryOutActive()) return;
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    /**
     * The WithoutClear variants call stopWithoutClear instead of stopImmediateWithBlendOut; they
     * are used where another clip takes over or the main animation is active.
     */
    private void stopSwimWithoutClear() {
        if (isDryOutActive()) return;
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Unlike the other stops, this one has no isDryOutActive guard, because dry-out is the clip it
     * targets.
     */
    private void stopDryOutWithoutClear() {
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * The blend-out duration and slow value are set first, so they apply to this stop.
     */
    private void stopWalkOnWater() {
        if (isDryOutActive()) return;
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setBlendOutDurationNext(WALK_ON_WATER_BLEND_OUT_SECONDS);
        PunchyAnimationManager.SWIM_HANDLER.setBlendOutSlowNext(WALK_ON_WATER_BLEND_OUT_SLOW);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    private void stopWalkOnWaterWithoutClear() {
        if (isDryOutActive()) return;
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Stops the handler only when it plays one of the four clips this class owns; the flags are
     * cleared either way, but the tick counters are kept.
     */
    private void stopAllSwimOverlays() {
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            AnimationClip current = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            if (current == PunchyAnimationManager.SWIMING_CLIP || current == PunchyAnimationManager.WALK_ON_WATER_CLIP
                    || current == PunchyAnimationManager.FALLING_IN_WATER_CLIP || current == PunchyAnimationManager.DRY_OUT_CLIP) {
                PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
                PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
            }
        }
        wasSwimming = false;
        wasWalkingOnWater = false;
        wasFallingInWater = false;
        wasDryingOut = false;
        pendingDryOut = false;
        pendingDryOutFromRain = false;
        lastSwimArm = null;
    }

    /**
     * Always false while dry-out is disabled, which lets the stop methods act normally then.
     */
    private boolean isDryOutActive() {
        if (!PunchyConfig.enableDryOutAnimation()) return false;
        return PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.DRY_OUT_CLIP;
    }
    /**
     * Returns true when the clip is started or kept playing. It first reads each arm's suppression
     * (walk-on-water adds its own), and gives up if both arms are suppressed. If the main
     * animation is dual-handed, it stops its own clip and yields. Otherwise it picks null for both
     * arms or a single arm, steering the single arm away from any suppressed side, then plays,
     * crossfades or leaves the clip running.
     */
    private boolean playOverlay(AnimationClip clip, boolean forward, boolean left, boolean right, boolean freezeAtStart) {
        if (clip == null) return false;
        // Loop speed parameters are reset to (1, 0) on every call.
        PunchyAnimationManager.SWIM_HANDLER.setLoopSpeedParams(1.0f, 0.0f);
        class_1306 mainArm = resolveMainArm();
        boolean isWalkOnWater = clip == PunchyAnimationManager.WALK_ON_WATER_CLIP;
        // Walk-on-water always allows both arms; swimming allows them only with forward input or
        // with both strafe directions at once.
        boolean dualAllowed = isWalkOnWater || (forward || (left && right));
        boolean leftSuppressed = BedrockItemAnimationManager.isSwimSuppressed(class_1306.field_6182)
                || ItemAnimationManager.isSwimSuppressed(class_1306.field_6182);
        boolean rightSuppressed = BedrockItemAnimationManager.isSwimSuppressed(class_1306.field_6183)
                || ItemAnimationManager.isSwimSuppressed(class_1306.field_6183);
        if (isWalkOnWater) {
            leftSuppressed = leftSuppressed
                    || BedrockItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6182)
                    || ItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6182);
            rightSuppressed = rightSuppressed
                    || BedrockItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6183)
                    || ItemAnimationManager.isWalkOnWaterSuppressed(class_1306.field_6183);
            if (leftSuppressed && rightSuppressed) {
                return false;
            }
            if (leftSuppressed || rightSuppressed) {
                dualAllowed = false;
            }
        } else {
            if (leftSuppressed && rightSuppressed) {
                return false;
            }
            if (leftSuppressed || rightSuppressed) {
                dualAllowed = false;
            }
        }
        // Dual-handed playback is ignored when it is not allowed or when the main animation holds
        // an arm.
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(!dualAllowed || mainArm != null);
        // A dual-handed main animation takes both arms, so the overlay stops its clip and reports
        // nothing played.
        if (mainArm == null && isMainDualHanded()) {
            if (wasSwimming) {
                stopSwimWithoutClear();
                wasSwimming = false;
                lastSwimArm = null;
            }
            if (wasWalkingOnWater) {
                stopWalkOnWaterWithoutClear();
                wasWalkingOnWater = false;
                lastSwimArm = null;
            }
            return false;
        }
        // The dual_handed effect is sampled at the current time if this clip is already playing,
        // otherwise at time 0.
        float effectTime = 0.0f;
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == clip) {
            effectTime = PunchyAnimationManager.SWIM_HANDLER.getCurrentTime();
        }

        boolean dualHanded = dualAllowed && clip.isEffectActive("dual_handed", effectTime);
        class_1306 arm;
        // The overlay goes on the arm opposite the main animation; if only that arm is suppressed,
        // it moves to the other one.
        if (mainArm != null) {
            dualHanded = false;
            arm = opposite(mainArm);
            if (arm == class_1306.field_6182 && leftSuppressed && !rightSuppressed) {
                arm = class_1306.field_6183;
            } else if (arm == class_1306.field_6183 && rightSuppressed && !leftSuppressed) {
                arm = class_1306.field_6182;
            } else if ((arm == class_1306.field_6182 && leftSuppressed) || (arm == class_1306.field_6183 && rightSuppressed)) {
                return false;
            }
        } else {
            // When not dual and not walk-on-water, the arm comes from the input. If it is still
            // null and exactly one side is suppressed, the free side is used; for example, with
            // field_6182 suppressed it becomes field_6183.
            arm = (dualHanded || isWalkOnWater) ? null : resolveSwimArm(forward, left, right, mainArm);
            if (arm == null && (leftSuppressed ^ rightSuppressed)) {
                arm = leftSuppressed ? class_1306.field_6183 : class_1306.field_6182;
            }

            // For single-arm swimming, starting fresh clears the arm opposite the chosen one, and
            // switching arms clears the previous arm, so no stale pose remains on the unused arm.
            if (!dualHanded && !isWalkOnWater) {
                if (lastSwimArm == null && arm != null) {
                    class_1306 clearArm = opposite(arm);
                    if (clearArm == mainArm) {
                        PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(clearArm);
                    } else {
                        PunchyAnimationManager.SWIM_HANDLER.requestClearArm(clearArm);
                    }
                } else if (lastSwimArm != null && arm != null && lastSwimArm != arm) {
                    if (lastSwimArm == mainArm) {
                        PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(lastSwimArm);
                    } else {
                        PunchyAnimationManager.SWIM_HANDLER.requestClearArm(lastSwimArm);
                    }
                }
            }
        }
        // Playing on both arms skips each suppressed arm; a chosen single arm that is suppressed
        // is moved to the other side.
        if (arm == null) {
            if (leftSuppressed && rightSuppressed) {
                return false;
            }
            if (leftSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(class_1306.field_6182);
            }
            if (rightSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(class_1306.field_6183);
            }
        } else if (arm == class_1306.field_6182 && leftSuppressed) {
            if (rightSuppressed) {
                return false;
            }
            arm = class_1306.field_6183;
        } else if (arm == class_1306.field_6183 && rightSuppressed) {
            if (leftSuppressed) {
                return false;
            }
            arm = class_1306.field_6182;
        }
        if (isWalkOnWater) {
            PunchyAnimationManager.SWIM_HANDLER.setBlendInDurationNext(WALK_ON_WATER_BLEND_IN_SECONDS);
        }
        // Only single-arm swimming records its arm; walk-on-water leaves it null.
        lastSwimArm = isWalkOnWater ? null : arm;
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(freezeAtStart);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Three outcomes: a pending crossfade request with the handler playing crossfades; an idle
        // handler starts fresh; a different clip playing crossfades. If the same clip is already
        // playing, it just continues.
        if (blendNextWaterOverlay && PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, false);
            blendNextWaterOverlay = false;
        } else if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
            blendNextWaterOverlay = false;
        } else if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, false);
        }
        return true;
    }

    /**
     * Example: the left key alone returns field_6183, the right key alone returns field_6182, and
     * forward or both strafe keys return null, meaning both arms.
     */
    private class_1306 resolveSwimArm(boolean forward, boolean left, boolean right, class_1306 mainArm) {
        if (mainArm != null) return opposite(mainArm);
        if (forward || (left && right)) return null;
        if (left) return class_1306.field_6183;
        if (right) return class_1306.field_6182;
        return null;
    }

    /**
     * Any value other than field_6182, null included, maps to field_6182.
     */
    private class_1306 opposite(class_1306 arm) {
        return arm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
    }

    /**
     * Starts the looping falling clip when the player is airborne above water at least
     * MIN_FALL_HEIGHT_BLOCKS down. It ends the clip on entering water, landing or no longer
     * falling, and then holds off swimming for this tick. An active main animation stops it
     * without clear.
     */
    private void handleFallingInWater(class_310 client, boolean inWater, boolean onGround) {
        AnimationClip clip = PunchyAnimationManager.FALLING_IN_WATER_CLIP;
        if (clip == null) {
            wasFallingInWater = false;
            return;
        }
        if (isMainAnimationActive()) {
            if (wasFallingInWater) {
                stopFallingInWaterWithoutClear();
                wasFallingInWater = false;
                lastSwimArm = null;
            }
            return;
        }
        if (wasFallingInWater) {
            if (inWater || onGround || !isActuallyFallingTowardWater(client)) {
                stopFallingInWater();
                suppressSwimThisTick = true;
                wasFallingInWater = false;
                lastSwimArm = null;
            }
            return;
        }
        if (inWater) return;
        if (!shouldStartFallingInWater(client)) return;
        // Never overrides a different clip already on the handler.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) return;
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(null);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Only a fresh start sets the blend-in time and plays, so a clip that is already running
        // is not restarted.
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying() || PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            PunchyAnimationManager.SWIM_HANDLER.setBlendInDurationNext(FALLING_IN_WATER_BLEND_IN_SECONDS);
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        }
        wasFallingInWater = true;
    }

    private void stopFallingInWater() {
        if (isDryOutActive()) return;
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    private void stopFallingInWaterWithoutClear() {
        if (isDryOutActive()) return;
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Example: standing at y 80 with water in block y 70, the surface is at 71, so the distance is
     * 9, which is at least 5, and the clip starts.
     */
    private boolean shouldStartFallingInWater(class_310 client) {
        if (client.field_1724 == null) return false;
        if (!isActuallyFallingTowardWater(client)) return false;
        int distanceToWater = findWaterDistanceBelow(client.field_1724.method_37908(), client.field_1724.method_24515());
        return distanceToWater >= MIN_FALL_HEIGHT_BLOCKS;
    }

    /**
     * Requires no ground contact and no water contact, method_6128 false, the abilities flag
     * field_7479 false, vertical velocity below -0.08 and field_6017 above 1.5.
     */
    private boolean isActuallyFallingTowardWater(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        if (client.field_1724.method_24828() || client.field_1724.method_5799()) return false;
        if (client.field_1724.method_6128()) return false;
        if (client.field_1724.method_31549().field_7479) return false;
        if (client.field_1724.method_18798().field_1351 >= -0.08) return false;
        return client.field_1724.field_6017 > 1.5;
    }

    // Distance from start down to the water surface, or -1 if a solid block comes first or nothing is found
    private int findWaterDistanceBelow(class_1937 world, class_2338 start) {
        if (world == null || start == null) return -1;
        int startY = start.method_10264();
        class_2338.class_2339 pos = new class_2338.class_2339(start.method_10263(), startY, start.method_10260());

        // Fluid is tested before solidity, so water in the start block itself gives a surface of
        // startY + 1, which max clamps to 0.
        for (int i = 0; i <= MAX_WATER_SCAN_BLOCKS; i++) {
            int y = startY - i;
            pos.method_33098(y);
            if (world.method_8316(pos).method_15767(class_3486.field_15517)) {
                int waterSurfaceY = y + 1;
                return Math.max(0, startY - waterSurfaceY);
            }
            if (world.method_8320(pos).method_51366()) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns true only on the tick the dry-out clip starts. Leaving water after at least
     * DRY_OUT_MIN_WATER_TICKS of contact sets pendingDryOut. The pending dry-out, from water or
     * rain, plays once the player is on ground or standing on solid, no main animation runs and
     * not both arms are suppressed.
     */
    private boolean handleDryOut(class_310 client, boolean touchingWater, boolean onGround) {
        AnimationClip clip = PunchyAnimationManager.DRY_OUT_CLIP;
        // With dry-out disabled, wetness is still tracked, but the clip never plays; wetness stops
        // only when the player is out of water, no rain countdown is left and it is not raining.
        if (!PunchyConfig.enableDryOutAnimation()) {
            if (wasDryingOut) {
                stopDryOutWithoutClear();
                wasDryingOut = false;
            }
            if (touchingWater) {
                waterContactTicks = Math.min(DRY_OUT_MIN_WATER_TICKS, waterContactTicks + 1);
                if (waterContactTicks >= DRY_OUT_MIN_WATER_TICKS) {
                    SweatStateMachine.startWet(true);
                }
            } else {
                waterContactTicks = 0;
                if (rainStopDelayTicks <= 0 && !isRainingOnPlayer(client)) {
                    SweatStateMachine.stopWet();
                }
            }
            wasTouchingWater = touchingWater;
            pendingDryOut = false;
            pendingDryOutFromRain = false;
            return false;
        }
        if (clip == null) {
            wasDryingOut = false;
            wasTouchingWater = touchingWater;
            waterContactTicks = touchingWater ? waterContactTicks + 1 : 0;
            return false;
        }

        // The earlier count is kept before the reset. Example: 80 ticks in water, then one tick
        // out gives previous 80, which sets pendingDryOut; after only 50 ticks, wetness stops and
        // nothing is pending.
        int previousWaterTicks = waterContactTicks;
        if (touchingWater) {
            waterContactTicks = Math.min(DRY_OUT_MIN_WATER_TICKS, waterContactTicks + 1);
        } else {
            waterContactTicks = 0;
        }
        boolean leftWaterThisTick = wasTouchingWater && !touchingWater;
        wasTouchingWater = touchingWater;
        if (touchingWater) {
            pendingDryOut = false;
            if (waterContactTicks >= DRY_OUT_MIN_WATER_TICKS) {
                SweatStateMachine.startWet(true);
            }
        } else if (leftWaterThisTick && previousWaterTicks >= DRY_OUT_MIN_WATER_TICKS) {
            pendingDryOut = true;
        } else if (leftWaterThisTick) {
            pendingDryOut = false;
            SweatStateMachine.stopWet();
        }

        // The main animation cancels a running dry-out, but the pending flags survive, so the
        // dry-out can still play after it ends.
        if (isMainAnimationActive()) {
            if (wasDryingOut) {
                stopDryOutWithoutClear();
                wasDryingOut = false;
                SweatStateMachine.stopWet();
            }
            return false;
        }

        // A pending dry-out waits while the player is airborne over no solid block, so it plays on
        // landing; a dry-out that has finished clears its flag and stops wetness.
        if ((!pendingDryOut && !pendingDryOutFromRain) || (!onGround && !isStandingOnSolid(client))) {
            if (wasDryingOut && !isDryOutPlaying()) {
                wasDryingOut = false;
                SweatStateMachine.stopWet();
            }
            return false;
        }

        final boolean drySupL = BedrockItemAnimationManager.isRainDryOutSuppressed(class_1306.field_6182)
                || ItemAnimationManager.isRainDryOutSuppressed(class_1306.field_6182);
        final boolean drySupR = BedrockItemAnimationManager.isRainDryOutSuppressed(class_1306.field_6183)
                || ItemAnimationManager.isRainDryOutSuppressed(class_1306.field_6183);
        // With both arms suppressed, the pending dry-out is dropped, not deferred.
        if (drySupL && drySupR) {
            pendingDryOut = false;
            pendingDryOutFromRain = false;
            return false;
        }

        if (wasSwimming) {
            stopSwimWithoutClear();
            wasSwimming = false;
            lastSwimArm = null;
        }
        if (wasWalkingOnWater) {
            stopWalkOnWaterWithoutClear();
            wasWalkingOnWater = false;
            lastSwimArm = null;
        }
        // Any other clip is stopped without clear before dry-out takes the handler.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
        }
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(null);
        // The one suppressed arm is forced to be skipped on this play only.
        if (drySupL ^ drySupR) {
            class_1306 skip = drySupL ? class_1306.field_6182 : class_1306.field_6183;
            PunchyAnimationManager.SWIM_HANDLER.setForcedSkipArmForNextPlay(skip);
        } else if (drySupL) {
            PunchyAnimationManager.SWIM_HANDLER.setForcedSkipArmForNextPlay(class_1306.field_6182);
        } else if (drySupR) {
            PunchyAnimationManager.SWIM_HANDLER.setForcedSkipArmForNextPlay(class_1306.field_6183);
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // The splash particles are spawned once, on the tick the dry-out starts.
        spawnDryOutSplash(client);
        PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        SweatStateMachine.startWet(false);
        wasDryingOut = true;
        pendingDryOut = false;
        pendingDryOutFromRain = false;
        return true;
    }

    private boolean isDryOutPlaying() {
        if (!PunchyConfig.enableDryOutAnimation()) return false;
        return PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.DRY_OUT_CLIP;
    }

    /**
     * Counts rain ticks up to RAIN_WET_MIN_TICKS. When long rain stops, the stop tick sets 30 and
     * then decrements it to 29 in the same call, so pendingDryOutFromRain rises on the 30th call
     * counting that tick. Rain that stops earlier ends wetness at once unless a dry-out is
     * running. Rain that resumes cancels the countdown.
     */
    private void handleRainWet(class_310 client, boolean raining) {
        if (!raining) {
            if (wasRaining) {
                if (rainContactTicks >= RAIN_WET_MIN_TICKS) {
                    // Wait a little after the rain stops before drying out
                    rainStopDelayTicks = 30;
                } else {
                    pendingDryOutFromRain = false;
                    rainStopDelayTicks = 0;
                    if (!isDryOutPlaying() && !wasDryingOut) {
                        SweatStateMachine.stopWet();
                    }
                }
            }
            if (rainStopDelayTicks > 0) {
                rainStopDelayTicks--;
                if (rainStopDelayTicks == 0) pendingDryOutFromRain = true;
            }
            rainContactTicks = 0;
            wasRaining = false;
            return;
        }
        rainStopDelayTicks = 0;
        pendingDryOutFromRain = false;
        wasRaining = true;
        rainContactTicks = Math.min(RAIN_WET_MIN_TICKS, rainContactTicks + 1);
        if (rainContactTicks >= RAIN_WET_MIN_TICKS) {
            SweatStateMachine.startWet(true);
        }
    }

    /**
     * True only when the world reports rain through method_8419 and method_8520 holds for the
     * player's block position.
     */
    private boolean isRainingOnPlayer(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        class_1937 world = client.field_1724.method_37908();
        if (world == null || !world.method_8419()) return false;
        return world.method_8520(client.field_1724.method_24515());
    }

    /**
     * Returns true while a mud-wash dry-out is playing or has just started, which makes tick skip
     * everything else. It starts only when mud is present, the player is in water, no dry-out flag
     * is set, the mud state is waiting to dry out (or no state is given) and no main animation
     * runs. A finished wash sets blendNextWaterOverlay.
     */
    private boolean handleMudWash(class_310 client, boolean inAnyWater, MudStateMachine mudState) {
        if (client == null || client.field_1724 == null) return false;
        if (!PunchyConfig.enableDryOutAnimation()) {
            if (wasDryingOut) {
                stopDryOutWithoutClear();
                wasDryingOut = false;
            }
            return false;
        }
        if (!inAnyWater) return false;
        if (!MudStateMachine.hasMud()) return false;
        if (isDryOutPlaying()) return true;
        if (wasDryingOut) {
            if (!isDryOutPlaying()) {
                wasDryingOut = false;
                blendNextWaterOverlay = true;
            }
            return false;
        }
        if (mudState != null && !mudState.isWaitingDryOut()) return false;
        if (MudStateMachine.getMudAmount() > 0.0f) {
            if (wasDryingOut && !isDryOutPlaying()) {
                wasDryingOut = false;
            }
        }
        AnimationClip clip = PunchyAnimationManager.DRY_OUT_CLIP;
        if (clip == null) return false;
        if (isMainAnimationActive()) return false;

        // Any swim or walk clip this class started is stopped without clear, so the wash can take
        // the handler.
        if (wasWalkingOnWater) {
            stopWalkOnWaterWithoutClear();
            wasWalkingOnWater = false;
            lastSwimArm = null;
        }
        if (wasSwimming) {
            stopSwimWithoutClear();
            wasSwimming = false;
            lastSwimArm = null;
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
        }
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(null);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // If the handler is still playing, the wash crossfades from that clip rather than starting
        // cold.
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        } else {
            PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, false);
        }
        wasDryingOut = true;
        return true;
    }

    /**
     * Counts either of the player's water flags, or water fluid in the player's block position.
     */
    private boolean isTouchingWater(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        class_1937 world = client.field_1724.method_37908();
        class_2338 feet = client.field_1724.method_24515();
        boolean fluidAtFeet = world.method_8316(feet).method_15767(class_3486.field_15517);
        return client.field_1724.method_5799() || client.field_1724.method_5869() || fluidAtFeet;
    }

    /**
     * A water-filled feet block rules this out; otherwise the answer is method_51366 on the block
     * below.
     */
    private boolean isStandingOnSolid(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        class_1937 world = client.field_1724.method_37908();
        class_2338 feet = client.field_1724.method_24515();
        if (world.method_8316(feet).method_15767(class_3486.field_15517)) return false;
        class_2338 below = feet.method_10074();
        return world.method_8320(below).method_51366();
    }

    /**
     * Spawns five particles per class_1306 value around each arm's splash point. Each position
     * offset is (r - 0.5) * 0.15 and each horizontal speed is (r - 0.5) * 0.05, with r from
     * method_43058; the vertical speed is 0.1 plus r * 0.05.
     */
    private void spawnDryOutSplash(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) return;
        class_5819 random = client.field_1724.method_59922();
        for (class_1306 arm : class_1306.values()) {
            class_243 base = resolveArmSplashPos(client, arm);
            for (int i = 0; i < 5; ++i) {
                double dx = (random.method_43058() - 0.5) * 0.15d;
                double dy = (random.method_43058() - 0.5) * 0.15d;
                double dz = (random.method_43058() - 0.5) * 0.15d;
                double vx = (random.method_43058() - 0.5) * 0.05d;
                double vy = 0.1d + random.method_43058() * 0.05d;
                double vz = (random.method_43058() - 0.5) * 0.05d;
                client.field_1687.method_8406(class_2398.field_11202, base.field_1352 + dx, base.field_1351 + dy,
                        base.field_1350 + dz, vx, vy, vz);
            }
        }
    }

    /**
     * With a cached arm matrix for a class_746 player, the point is that matrix applied to the
     * origin.
     */
    private class_243 resolveArmSplashPos(class_310 client, class_1306 arm) {
        if ((Object) client.field_1724 instanceof class_746 local) {
            Matrix4f armWorld = PunchyArmRenderer.getCachedArmWorld(local, arm);
            if (armWorld != null) {
                Vector3f pos = new Vector3f(0.0f, 0.0f, 0.0f);
                armWorld.transformPosition(pos);
                return new class_243(pos.x, pos.y, pos.z);
            }
        }
        // Fall back to a point in front of the player, offset to the arm's side
        class_243 look = client.field_1724.method_5720();
        class_243 right = look.method_1036(new class_243(0.0d, 1.0d, 0.0d));
        if (right.method_1027() > 0.0001d) right = right.method_1029();
        class_243 eye = client.field_1724.method_19538().method_1031(0.0d, client.field_1724.method_5751() * 0.6d, 0.0d);
        class_243 forward = look.method_1021(0.5d);
        // field_6183 goes +0.2 along the side vector and the other arm -0.2, added to a point 0.5
        // along the look vector from 0.6 of method_5751 above the player's position.
        class_243 side = right.method_1021(arm == class_1306.field_6183 ? 0.2d : -0.2d);
        return eye.method_1019(forward).method_1019(side);
    }

    /**
     * Counts consecutive water blocks upward from the feet, checking at most 4. Example: water at
     * feet and feet + 1 with none at feet + 2 gives 2, so the result is true.
     */
    private boolean isDeepWaterForSwim(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        class_1937 world = client.field_1724.method_37908();
        class_2338 feet = client.field_1724.method_24515();
        if (!world.method_8316(feet).method_15767(class_3486.field_15517)) return false;
        class_2338.class_2339 pos = new class_2338.class_2339(feet.method_10263(), feet.method_10264(), feet.method_10260());
        int waterAbove = 0;
        for (int i = 0; i < 4; i++) {
            pos.method_33098(feet.method_10264() + i);
            if (!world.method_8316(pos).method_15767(class_3486.field_15517)) break;
            waterAbove++;
        }
        return waterAbove >= 2;
    }

    /**
     * True only for water exactly one block deep: water at the feet, none in the blocks below or
     * above, and a block below that passes method_51366.
     */
    private boolean isShallowWater(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        class_1937 world = client.field_1724.method_37908();
        class_2338 feet = client.field_1724.method_24515();
        if (!world.method_8316(feet).method_15767(class_3486.field_15517)) return false;
        class_2338 below = feet.method_10074();
        if (world.method_8316(below).method_15767(class_3486.field_15517)) return false;
        class_2338 above = feet.method_10084();
        if (world.method_8316(above).method_15767(class_3486.field_15517)) return false;
        return world.method_8320(below).method_51366();
    }
}
