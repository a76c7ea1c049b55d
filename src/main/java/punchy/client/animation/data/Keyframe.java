package punchy.client.animation.data;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One keyed time of a bone track, already in this code's axes. A null channel is not keyed at
 * this time. rotationEulerDeg holds degrees; rotation is the same turn as a quaternion.
 * interpolation is the lowercase mode of the segment that starts here: "linear", "step",
 * "catmullrom", or an Easing curve name such as "easeoutback".
 */
public record Keyframe(float time, Vector3f position, Vector3f rotationEulerDeg, Quaternionf rotation,
                       Vector3f scale, String interpolation) {
}
