package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * One named clip: bone tracks, untimed effects, timeline effects and sound effects keyed by clip
 * time in seconds.
 */
public class AnimationClip {
    /**
     * Times within this distance count as reached, so a marker keyed at 0.5 is active at 0.49995.
     */
    private static final float TIME_EPSILON = 0.0001f;

    private final String name;
    private final float length;
    private final boolean loop;
    private boolean holdOnLastFrame;
    private boolean lengthDefined;
    private boolean loopDefined;
    private final Map<String, BoneTrack> tracks = new LinkedHashMap<>();
    private final Set<String> effects = new LinkedHashSet<>();
    private final TreeMap<Float, Set<String>> timelineEffects = new TreeMap<>();
    private final TreeMap<Float, List<String>> soundEffects = new TreeMap<>();

    public AnimationClip(String name, float length, boolean loop) {
        this.name = name;
        this.length = length;
        this.loop = loop;
    }

    public String getName() {
        return name;
    }

    /**
     * animation_length when the file gave one (or gave a positive one); otherwise the time of the
     * last keyframe of any track, 0 without keyframes.
     */
    public float getLength() {
        if (lengthDefined || length > 0f) {
            return length;
        }
        float last = 0f;
        for (BoneTrack track : tracks.values()) {
            List<Keyframe> keyframes = track.getKeyframes();
            if (!keyframes.isEmpty()) {
                last = Math.max(last, keyframes.get(keyframes.size() - 1).time());
            }
        }
        return last;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isHoldOnLastFrame() {
        return holdOnLastFrame;
    }

    public void setHoldOnLastFrame(boolean holdOnLastFrame) {
        this.holdOnLastFrame = holdOnLastFrame;
    }

    public void setLengthDefined(boolean lengthDefined) {
        this.lengthDefined = lengthDefined;
    }

    public void setLoopDefined(boolean loopDefined) {
        this.loopDefined = loopDefined;
    }

    /**
     * One track per bone name; a second track for the same bone replaces the first.
     */
    public void addTrack(BoneTrack track) {
        tracks.put(track.getBoneName(), track);
    }

    public Collection<BoneTrack> getTracks() {
        return Collections.unmodifiableCollection(tracks.values());
    }

    public void addEffect(String effect) {
        effects.add(effect);
    }

    public void addTimelineEffect(float time, String effect) {
        timelineEffects.computeIfAbsent(time, key -> new LinkedHashSet<>()).add(effect);
    }

    /**
     * Sound ids keep their case; several sounds may share a time.
     */
    public void addSoundEffect(float time, String sound) {
        soundEffects.computeIfAbsent(time, key -> new ArrayList<>()).add(sound);
    }

    /**
     * True when the effect is an untimed effect or appears at any time of the timeline.
     */
    public boolean hasEffectAny(String effect) {
        if (effect == null) {
            return false;
        }
        if (effects.contains(effect)) {
            return true;
        }
        for (Set<String> names : timelineEffects.values()) {
            if (names.contains(effect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Untimed effects are always active. A timeline effect is active from its key time on.
     */
    public boolean isEffectActive(String effect, float time) {
        if (effect == null) {
            return false;
        }
        if (effects.contains(effect)) {
            return true;
        }
        for (Set<String> names : timelineEffects.headMap(time + TIME_EPSILON, true).values()) {
            if (names.contains(effect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Timeline entries keyed at or before the given time, in ascending time order.
     */
    public Iterable<Map.Entry<Float, Set<String>>> getTimelineEffectsUpTo(float to) {
        return Collections.unmodifiableMap(timelineEffects.headMap(to, true)).entrySet();
    }

    public NavigableMap<Float, List<String>> getSoundEffects() {
        return Collections.unmodifiableNavigableMap(soundEffects);
    }
}
