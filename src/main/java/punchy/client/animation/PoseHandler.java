package punchy.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

/**
 * Plays one clip at a time on the bones of one arm, or of both. A clip that replaces another
 * cross-fades from it; a stopped clip fades back to the rest pose. Clip time is in seconds and
 * advances in tick; applyTransformations adds the blended pose to model parts as offsets from
 * their rest pose, into each part's explicit transform, so the part's own fields keep the rest.
 *
 * Bones whose name contains "right" or "left" belong to that arm; the others (camera, body) are
 * shared. A clip authored for one side only is mirrored onto the other side when its active arm is
 * that other side.
 */
public class PoseHandler {
    private static final float DEFAULT_BLEND_IN_SECONDS = 0.15f;
    private static final float DEFAULT_BLEND_OUT_SECONDS = 0.2f;
    private static final String EFFECT_DUAL_HANDED = "dual_handed";
    /**
     * While active on an arm the clip poses, the item's arm tuning, its item tuning, or its
     * pendulum physics give way to the clip, in proportion to the clip's blend weight.
     */
    private static final String EFFECT_DISABLE_ARM_TUNING = "disable_arm_tuning";
    private static final String EFFECT_DISABLE_TUNING = "disable_tuning";
    private static final String EFFECT_DISABLE_PENDULUM = "disable_pendulum";

    /**
     * One posed clip: the current clip, an earlier one fading out under it, or the secondary clip.
     * Arm weights are indexed by arm ordinal and scale the bones of that arm.
     */
    private static final class Layer {
        final AnimationClip clip;
        final float speed;
        /** The arm posed, as of the last tick; kept by a layer once it fades. */
        class_1306 arm;
        float time;
        float prevTime;
        float weight;
        float prevWeight;
        /** Weight change per second; negative while fading out. */
        float weightRate;
        final float[] armWeight = {1f, 1f};
        final float[] prevArmWeight = {1f, 1f};
        /** A fading layer that keeps playing instead of holding the pose it had when replaced. */
        boolean advancing;
        boolean looping;

        Layer(AnimationClip clip, float speed, class_1306 arm) {
            this.clip = clip;
            this.speed = speed;
            this.arm = arm;
        }

        void rememberPrevious() {
            prevTime = time;
            prevWeight = weight;
            prevArmWeight[0] = armWeight[0];
            prevArmWeight[1] = armWeight[1];
        }
    }

    private Layer current;
    private boolean blendingOut;
    private final List<Layer> fading = new ArrayList<>();
    private Layer secondary;

    private class_1306 activeArm;
    private boolean forceLooping;
    private boolean holdOnLastFrame;
    private boolean stopAfterCurrent;
    private boolean paused;
    private boolean frozen;
    private boolean ignoreDualHanded;
    private float loopSpeedMax = 1f;
    private float loopSpeedRamp = 0f;
    private float loopSpeedFactor = 1f;

    private Float blendInNext;
    private Float blendOutNext;
    private Float blendOutSlowNext;
    private boolean overlapNext;
    private class_1306 forcedSkipArmNext;
    private class_1306 forcedSkipArm;
    private final boolean[] skippedArms = new boolean[2];
    private final float[] armBlendInRate = {1f / DEFAULT_BLEND_IN_SECONDS, 1f / DEFAULT_BLEND_IN_SECONDS};

    /**
     * Starts the clip from time 0. Without skipBlendIn the previous pose, held as it was, fades
     * into the new clip.
     */
    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn) {
        play(clip, speedMultiplier, skipBlendIn, false);
    }

    /**
     * With holdOnLastFrame the clip stays on its last frame, still counted as playing, until it is
     * stopped or releaseHold is called.
     */
    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        start(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
    }

    /**
     * Like play, but the replaced clip keeps playing while it fades, so the blend starts from the
     * moving pose. A zero setBlendInDurationNext just before skips the blend.
     */
    public void playWithBlendFromCurrentDynamic(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        start(clip, speedMultiplier, false, holdOnLastFrame, true);
    }

    private void start(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean hold, boolean dynamic) {
        if (clip == null) {
            return;
        }
        float blendIn = skipBlendIn ? 0f : (blendInNext != null ? blendInNext : DEFAULT_BLEND_IN_SECONDS);
        blendInNext = null;
        boolean overlap = overlapNext;
        overlapNext = false;

        if (current != null && (blendIn > 0f || overlap)) {
            // An overlapped clip keeps playing and fades over its own blend-out, underneath the new
            // clip; otherwise the old pose fades out while the new clip fades in.
            Layer old = current;
            old.advancing = (dynamic || overlap) && !blendingOut;
            old.looping = isLooping();
            float duration = overlap ? DEFAULT_BLEND_OUT_SECONDS : blendIn;
            old.weightRate = -Math.max(old.weight, 0.0001f) / duration;
            fading.add(old);
        }

        current = new Layer(clip, speedMultiplier, activeArm);
        current.weight = blendIn > 0f ? 0f : 1f;
        current.weightRate = blendIn > 0f ? 1f / blendIn : 0f;
        blendingOut = false;
        holdOnLastFrame = hold;
        stopAfterCurrent = false;
        loopSpeedFactor = 1f;
        forcedSkipArm = forcedSkipArmNext;
        forcedSkipArmNext = null;
        for (class_1306 arm : class_1306.values()) {
            current.armWeight[arm.ordinal()] = armTarget(arm);
        }
        current.rememberPrevious();
    }

    /**
     * Advances clip time by dtSeconds × speed × the play's speed multiplier × the loop speed
     * factor, and the blends by dtSeconds.
     */
    public void tick(float dtSeconds, float speed) {
        float advance = dtSeconds * speed;

        Iterator<Layer> it = fading.iterator();
        while (it.hasNext()) {
            Layer layer = it.next();
            layer.rememberPrevious();
            if (layer.advancing) {
                layer.time += advance * layer.speed;
                float length = layer.clip.getLength();
                if (layer.time >= length) {
                    layer.time = layer.looping && length > 0f ? layer.time % length : length;
                }
            }
            layer.weight += layer.weightRate * dtSeconds;
            if (layer.weight <= 0f) {
                it.remove();
            }
        }

        if (secondary != null) {
            secondary.rememberPrevious();
            secondary.time = Math.min(secondary.clip.getLength(), secondary.time + advance * secondary.speed);
        }

        if (current == null) {
            return;
        }
        current.rememberPrevious();
        if (blendingOut) {
            current.weight += current.weightRate * dtSeconds;
            if (current.weight <= 0f) {
                clearCurrent();
            }
            return;
        }

        current.arm = activeArm;
        current.weight = Math.min(1f, current.weight + current.weightRate * dtSeconds);
        for (class_1306 arm : class_1306.values()) {
            int i = arm.ordinal();
            float target = armTarget(arm);
            float w = current.armWeight[i];
            if (w < target) {
                w = Math.min(target, w + armBlendInRate[i] * dtSeconds);
            } else if (w > target) {
                w = Math.max(target, w - dtSeconds / DEFAULT_BLEND_OUT_SECONDS);
            }
            current.armWeight[i] = w;
        }

        if (frozen) {
            current.time = 0f;
        } else if (!paused) {
            current.time += advance * current.speed * loopSpeedFactor;
        }
        float length = current.clip.getLength();
        if (current.time >= length) {
            if (isLooping()) {
                if (length > 0f) {
                    while (current.time >= length) {
                        current.time -= length;
                        stepLoopSpeed();
                    }
                } else {
                    current.time = 0f;
                }
            } else {
                current.time = length;
                if (!holdOnLastFrame) {
                    beginBlendOut();
                }
            }
        }
    }

    /**
     * Each completed loop moves the loop speed factor by loop_speed_ramp toward loop_speed_max.
     */
    private void stepLoopSpeed() {
        if (loopSpeedRamp == 0f) {
            return;
        }
        float step = Math.abs(loopSpeedRamp);
        if (loopSpeedFactor < loopSpeedMax) {
            loopSpeedFactor = Math.min(loopSpeedMax, loopSpeedFactor + step);
        } else if (loopSpeedFactor > loopSpeedMax) {
            loopSpeedFactor = Math.max(loopSpeedMax, loopSpeedFactor - step);
        }
    }

    private boolean isLooping() {
        return current != null && (forceLooping || current.clip.isLoop()) && !stopAfterCurrent;
    }

    /**
     * 0 for an arm that is skipped or that the current clip does not pose, else 1. A null active
     * arm poses both arms, and so does an active dual_handed effect unless it is ignored.
     */
    private float armTarget(class_1306 arm) {
        if (current == null || arm == forcedSkipArm || skippedArms[arm.ordinal()]) {
            return 0f;
        }
        if (activeArm == null || activeArm == arm || isDualHandedActive()) {
            return 1f;
        }
        return 0f;
    }

    private void beginBlendOut() {
        float duration = (blendOutNext != null ? blendOutNext : DEFAULT_BLEND_OUT_SECONDS)
                * (blendOutSlowNext != null ? blendOutSlowNext : 1f);
        blendOutNext = null;
        blendOutSlowNext = null;
        if (current == null) {
            return;
        }
        if (duration <= 0f || current.weight <= 0f) {
            clearCurrent();
            return;
        }
        blendingOut = true;
        current.weightRate = -current.weight / duration;
    }

    private void clearCurrent() {
        current = null;
        blendingOut = false;
        secondary = null;
        forcedSkipArm = null;
    }

    /**
     * Stops now and fades the pose back to rest. Arms skipped with requestSkipArm are released.
     */
    public void stopImmediateWithBlendOut() {
        stop();
        skippedArms[0] = false;
        skippedArms[1] = false;
    }

    /**
     * Stops now and fades back to rest like stopImmediateWithBlendOut, but keeps the skipped arms,
     * so the next clip leaves them alone too.
     */
    public void stopWithoutClear() {
        stop();
    }

    private void stop() {
        if (current != null && !blendingOut) {
            beginBlendOut();
        } else {
            blendOutNext = null;
            blendOutSlowNext = null;
        }
    }

    /**
     * Looping ends: the current cycle plays to its end and then blends out. A held clip still holds
     * until releaseHold.
     */
    public void requestStopAfterCurrent() {
        if (current != null && !blendingOut) {
            stopAfterCurrent = true;
        }
    }

    public void releaseHold() {
        holdOnLastFrame = false;
    }

    public boolean isPlaying() {
        return current != null && !blendingOut;
    }

    public boolean isBlendOutActive() {
        return current != null && blendingOut;
    }

    /**
     * The clip playing, held or blending out; null once it has faded away.
     */
    public AnimationClip getCurrentClip() {
        return current == null ? null : current.clip;
    }

    public float getCurrentTime() {
        return current == null ? 0f : current.time;
    }

    public class_1306 getActiveArm() {
        return activeArm;
    }

    /**
     * The arm the clip poses; null poses both. It takes effect at once, blending the arms in and
     * out.
     */
    public void setActiveArm(class_1306 arm) {
        this.activeArm = arm;
    }

    /**
     * Loops the clip even when the clip itself does not loop.
     */
    public void setLooping(boolean looping) {
        this.forceLooping = looping;
    }

    public boolean isForceLooping() {
        return forceLooping;
    }

    /**
     * True while the playing clip's dual_handed effect is active and not ignored.
     */
    public boolean isDualHandedActive() {
        return isPlaying() && !ignoreDualHanded && current.clip.isEffectActive(EFFECT_DUAL_HANDED, current.time);
    }

    public void setBlendOutDurationNext(float seconds) {
        blendOutNext = seconds;
    }

    /**
     * Multiplies the duration of the next blend-out.
     */
    public void setBlendOutSlowNext(float factor) {
        blendOutSlowNext = factor;
    }

    /**
     * Used by the next play, or the next requestBlendInArm.
     */
    public void setBlendInDurationNext(float seconds) {
        blendInNext = seconds;
    }

    public void setForcedSkipArmForNextPlay(class_1306 arm) {
        forcedSkipArmNext = arm;
    }

    /**
     * When the next play replaces a clip on another arm, or another clip, the replaced clip keeps
     * playing on its arm while it blends out underneath the new one.
     */
    public void prepareOverlapBlendOut(class_1306 arm, AnimationClip next) {
        overlapNext = isPlaying() && (arm != current.arm || current.clip != next);
    }

    /**
     * A second clip posed on one arm only, beside the current clip and fading with it. It plays
     * once and holds its last frame until cleared.
     */
    public void setSecondaryClip(AnimationClip clip, class_1306 arm, float speedMultiplier) {
        if (clip == null || arm == null) {
            secondary = null;
            return;
        }
        secondary = new Layer(clip, speedMultiplier, arm);
        secondary.rememberPrevious();
    }

    public void clearSecondaryClip() {
        secondary = null;
    }

    /**
     * Blends the arm off while the clip continues, until requestBlendInArm or a full stop.
     */
    public void requestSkipArm(class_1306 arm) {
        if (arm != null) {
            skippedArms[arm.ordinal()] = true;
        }
    }

    /**
     * Brings a skipped arm back, blending over setBlendInDurationNext or the default blend-in.
     */
    public void requestBlendInArm(class_1306 arm) {
        if (arm == null) {
            return;
        }
        float seconds = blendInNext != null ? blendInNext : DEFAULT_BLEND_IN_SECONDS;
        blendInNext = null;
        skippedArms[arm.ordinal()] = false;
        armBlendInRate[arm.ordinal()] = seconds > 0f ? 1f / seconds : Float.MAX_VALUE;
    }

    /**
     * Drops whatever pose the arm shows at once, with no blend; it fades in again when the clip
     * poses it later.
     */
    public void requestClearArm(class_1306 arm) {
        if (arm == null) {
            return;
        }
        int i = arm.ordinal();
        if (current != null) {
            current.armWeight[i] = 0f;
            current.prevArmWeight[i] = 0f;
        }
        for (Layer layer : fading) {
            layer.armWeight[i] = 0f;
            layer.prevArmWeight[i] = 0f;
        }
        if (secondary != null && secondary.arm == arm) {
            secondary = null;
        }
        armBlendInRate[i] = 1f / DEFAULT_BLEND_IN_SECONDS;
    }

    /**
     * From a custom entry's loop_speed_max and loop_speed_ramp; (1, 0) keeps the play speed.
     */
    public void setLoopSpeedParams(float max, float ramp) {
        loopSpeedMax = max;
        loopSpeedRamp = ramp;
        if (ramp == 0f) {
            loopSpeedFactor = 1f;
        }
    }

    public void setIgnoreDualHanded(boolean ignore) {
        ignoreDualHanded = ignore;
    }

    /**
     * Holds the clip at its first frame.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /**
     * Stops time at the current frame; unpausing continues from there.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Share of the arm tuning to keep on that arm: 1 minus the weight with which a clip carrying
     * disable_arm_tuning poses the arm.
     */
    public float getArmTuningFactor(float partialTicks, class_1306 arm) {
        return 1f - effectShare(partialTicks, arm, EFFECT_DISABLE_ARM_TUNING);
    }

    /**
     * Share of the item tuning to keep, the same way for disable_tuning.
     */
    public float getTuningFactor(float partialTicks, class_1306 arm) {
        return 1f - effectShare(partialTicks, arm, EFFECT_DISABLE_TUNING);
    }

    public boolean isPendulumDisabled(float partialTicks, class_1306 arm) {
        return effectShare(partialTicks, arm, EFFECT_DISABLE_PENDULUM) > 0f;
    }

    private float effectShare(float partialTicks, class_1306 arm, String effect) {
        if (arm == null) {
            return 0f;
        }
        float share = 0f;
        for (Layer layer : fading) {
            share += layerEffectShare(layer, layerWeight(layer, partialTicks), partialTicks, arm, effect);
        }
        if (current != null) {
            float weight = layerWeight(current, partialTicks);
            share += layerEffectShare(current, weight, partialTicks, arm, effect);
            if (secondary != null && secondary.arm == arm) {
                share += layerEffectShare(secondary, weight, partialTicks, arm, effect);
            }
        }
        return Math.max(0f, Math.min(1f, share));
    }

    private static float layerEffectShare(Layer layer, float weight, float partialTicks, class_1306 arm, String effect) {
        if (weight <= 0f || !layer.clip.isEffectActive(effect, sampleTime(layer, partialTicks))) {
            return 0f;
        }
        return weight * armWeight(layer, arm, partialTicks);
    }

    /**
     * Resets every given part to its rest pose, then adds this handler's pose.
     */
    public void applyTransformations(Map<String, class_630> parts, float partialTicks) {
        applyTransformations(parts, partialTicks, true);
    }

    /**
     * Adds this handler's pose to the given parts, keyed by bone name. With resetFirst false the
     * parts keep what was applied to them before, so an overlay handler adds on top of another.
     */
    public void applyTransformations(Map<String, class_630> parts, float partialTicks, boolean resetFirst) {
        if (parts == null) {
            return;
        }
        if (resetFirst) {
            for (class_630 part : parts.values()) {
                if (part != null) {
                    part.method_41923();
                }
            }
        }
        Map<String, BonePose> pose = new HashMap<>();
        for (Layer layer : fading) {
            accumulate(pose, layer, layerWeight(layer, partialTicks), layer.arm, false, partialTicks);
        }
        if (current != null) {
            float weight = layerWeight(current, partialTicks);
            // A clip blending out keeps the arm it last played on.
            accumulate(pose, current, weight, blendingOut ? current.arm : activeArm, false, partialTicks);
            if (secondary != null) {
                accumulate(pose, secondary, weight, secondary.arm, true, partialTicks);
            }
        }
        for (Map.Entry<String, BonePose> entry : pose.entrySet()) {
            class_630 part = parts.get(entry.getKey());
            if (part == null) {
                continue;
            }
            BonePose bone = entry.getValue();
            // The renderer reads a part's animated offset as its explicit transform relative to
            // the rest pose in its fields; an overlay's offset goes on top of an earlier one.
            Matrix4f rest = localMatrix(part.field_3657, part.field_3656, part.field_3655,
                    part.field_3654, part.field_3675, part.field_3674,
                    part.field_37938, part.field_37939, part.field_37940);
            Matrix4f posed = localMatrix(part.field_3657 + bone.position.x, part.field_3656 + bone.position.y,
                    part.field_3655 + bone.position.z, part.field_3654 + bone.rotation.x,
                    part.field_3675 + bone.rotation.y, part.field_3674 + bone.rotation.z,
                    part.field_37938 * bone.scale.x, part.field_37939 * bone.scale.y, part.field_37940 * bone.scale.z);
            TransformablePart transformable = (TransformablePart) part;
            Matrix4f earlier = transformable.punchy$getExplicitTransform();
            transformable.punchy$setExplicitTransform(
                    earlier == null ? posed : new Matrix4f(earlier).mul(rest.invert().mul(posed)));
        }
    }

    /**
     * A part's local transform as the game draws it: the pivot, rotations in Z, Y, X order, then
     * the scale.
     */
    private static Matrix4f localMatrix(float x, float y, float z, float pitch, float yaw, float roll,
                                        float scaleX, float scaleY, float scaleZ) {
        return new Matrix4f().translate(x, y, z).rotateZ(roll).rotateY(yaw).rotateX(pitch).scale(scaleX, scaleY, scaleZ);
    }

    /**
     * The sum of the weighted layer offsets on one bone; rotations in radians, scale as a factor.
     */
    private static final class BonePose {
        final Vector3f position = new Vector3f();
        final Vector3f rotation = new Vector3f();
        final Vector3f scale = new Vector3f(1f, 1f, 1f);
    }

    private void accumulate(Map<String, BonePose> pose, Layer layer, float layerWeight, class_1306 arm,
                            boolean armOnly, float partialTicks) {
        if (layerWeight <= 0f) {
            return;
        }
        float time = sampleTime(layer, partialTicks);
        boolean mirror = shouldMirror(layer.clip, arm);
        for (BoneTrack track : layer.clip.getTracks()) {
            String bone = mirror ? mirrorName(track.getBoneName()) : track.getBoneName();
            class_1306 side = sideOf(bone);
            if (armOnly && side != arm) {
                continue;
            }
            float weight = layerWeight;
            if (side != null && !armOnly) {
                weight *= armWeight(layer, side, partialTicks);
            }
            if (weight <= 0f) {
                continue;
            }
            List<Keyframe> keyframes = track.getKeyframes();
            Vector3f position = sampleChannel(keyframes, 0, time);
            Vector3f rotation = sampleChannel(keyframes, 1, time);
            Vector3f scale = sampleChannel(keyframes, 2, time);
            if (position == null && rotation == null && scale == null) {
                continue;
            }
            BonePose out = pose.computeIfAbsent(bone, key -> new BonePose());
            if (position != null) {
                if (mirror) {
                    position.x = -position.x;
                }
                out.position.add(position.mul(weight));
            }
            if (rotation != null) {
                if (mirror) {
                    rotation.y = -rotation.y;
                    rotation.z = -rotation.z;
                }
                out.rotation.add(rotation.mul((float) Math.toRadians(1.0) * weight));
            }
            if (scale != null) {
                out.scale.mul(1f + (scale.x - 1f) * weight, 1f + (scale.y - 1f) * weight, 1f + (scale.z - 1f) * weight);
            }
        }
    }

    /**
     * Smoothstep of the interpolated blend weight.
     */
    private static float layerWeight(Layer layer, float partialTicks) {
        float w = layer.prevWeight + (layer.weight - layer.prevWeight) * clamp01(partialTicks);
        w = clamp01(w);
        return w * w * (3f - 2f * w);
    }

    private static float armWeight(Layer layer, class_1306 arm, float partialTicks) {
        int i = arm.ordinal();
        return clamp01(layer.prevArmWeight[i] + (layer.armWeight[i] - layer.prevArmWeight[i]) * clamp01(partialTicks));
    }

    /**
     * Interpolates between the previous and current tick's time; a time that went back wrapped
     * around the loop end.
     */
    private static float sampleTime(Layer layer, float partialTicks) {
        float p = clamp01(partialTicks);
        if (layer.time >= layer.prevTime) {
            return layer.prevTime + (layer.time - layer.prevTime) * p;
        }
        float length = layer.clip.getLength();
        float t = layer.prevTime + (layer.time + length - layer.prevTime) * p;
        return t >= length ? t - length : t;
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }

    /**
     * A clip keyed on one side only is mirrored when it plays on the other arm.
     */
    private static boolean shouldMirror(AnimationClip clip, class_1306 arm) {
        if (arm == null) {
            return false;
        }
        boolean hasRight = false;
        boolean hasLeft = false;
        for (BoneTrack track : clip.getTracks()) {
            class_1306 side = sideOf(track.getBoneName());
            hasRight |= side == class_1306.field_6183;
            hasLeft |= side == class_1306.field_6182;
        }
        return arm == class_1306.field_6183 ? (hasLeft && !hasRight) : (hasRight && !hasLeft);
    }

    private static class_1306 sideOf(String bone) {
        if (bone == null) {
            return null;
        }
        String name = bone.toLowerCase(Locale.ROOT);
        if (name.contains("right")) {
            return class_1306.field_6183;
        }
        if (name.contains("left")) {
            return class_1306.field_6182;
        }
        return null;
    }

    private static String mirrorName(String bone) {
        if (bone.contains("right")) {
            return bone.replace("right", "left");
        }
        if (bone.contains("left")) {
            return bone.replace("left", "right");
        }
        return bone;
    }

    /**
     * Samples one channel (0 position, 1 rotation in degrees, 2 scale) from the keyframes that key
     * it. Before the first and after the last key the end values hold. Null when nothing keys it.
     */
    private static Vector3f sampleChannel(List<Keyframe> keyframes, int channel, float time) {
        List<Keyframe> keyed = new ArrayList<>(keyframes.size());
        for (Keyframe keyframe : keyframes) {
            if (channelValue(keyframe, channel) != null) {
                keyed.add(keyframe);
            }
        }
        if (keyed.isEmpty()) {
            return null;
        }
        Keyframe first = keyed.get(0);
        if (time <= first.time()) {
            return new Vector3f(channelValue(first, channel));
        }
        Keyframe last = keyed.get(keyed.size() - 1);
        if (time >= last.time()) {
            return new Vector3f(channelValue(last, channel));
        }
        int i = 0;
        while (keyed.get(i + 1).time() <= time) {
            i++;
        }
        Keyframe a = keyed.get(i);
        Keyframe b = keyed.get(i + 1);
        Vector3f va = channelValue(a, channel);
        Vector3f vb = channelValue(b, channel);
        float span = b.time() - a.time();
        float alpha = span <= 0f ? 1f : (time - a.time()) / span;
        String mode = normalizeMode(a.interpolation());
        if ("step".equals(mode)) {
            return new Vector3f(va);
        }
        if ("catmullrom".equals(mode) || "catmullrom".equals(normalizeMode(b.interpolation()))) {
            Vector3f p0 = channelValue(keyed.get(Math.max(0, i - 1)), channel);
            Vector3f p3 = channelValue(keyed.get(Math.min(keyed.size() - 1, i + 2)), channel);
            return new Vector3f(
                    catmullRom(p0.x, va.x, vb.x, p3.x, alpha),
                    catmullRom(p0.y, va.y, vb.y, p3.y, alpha),
                    catmullRom(p0.z, va.z, vb.z, p3.z, alpha));
        }
        if ("easeinback".equals(mode)) {
            alpha = Easing.easeInBack(alpha);
        } else if ("easeoutback".equals(mode)) {
            alpha = Easing.easeOutBack(alpha);
        }
        return new Vector3f(va).lerp(vb, alpha);
    }

    private static Vector3f channelValue(Keyframe keyframe, int channel) {
        return switch (channel) {
            case 0 -> keyframe.position();
            case 1 -> keyframe.rotationEulerDeg();
            default -> keyframe.scale();
        };
    }

    /**
     * Lowercase without underscores, so "ease_out_back" and "easeOutBack" name the same curve.
     */
    private static String normalizeMode(String mode) {
        return mode == null ? "linear" : mode.toLowerCase(Locale.ROOT).replace("_", "");
    }

    private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5f * ((2f * p1) + (-p0 + p2) * t + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2
                + (-p0 + 3f * p1 - 3f * p2 + p3) * t3);
    }
}
