package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The keyframes of one bone, in ascending time order as the loaders add them.
 */
public class BoneTrack {
    private final String boneName;
    private final List<Keyframe> keyframes = new ArrayList<>();

    public BoneTrack(String boneName) {
        this.boneName = boneName;
    }

    public void addKeyframe(Keyframe keyframe) {
        keyframes.add(keyframe);
    }

    public String getBoneName() {
        return boneName;
    }

    public List<Keyframe> getKeyframes() {
        return Collections.unmodifiableList(keyframes);
    }
}
