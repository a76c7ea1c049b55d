/*
 * Replaces the position returned by the hooked renderer method with a point taken from the
 * animated Bedrock player geometry, but only for the local player in first person. It loads the
 * geometry if needed, resets the relevant parts, runs the pose and swim handlers on them and
 * records camera state. It then picks the arm holding the rod and chains local matrices from the
 * camera down to that side's grip. A point ahead of the camera is blended toward the grip by an
 * FOV-dependent factor, optionally tuned per hand, and moved into world space by camera position
 * and player rotation. Any missing part or transform returns early without setting a value, so the
 * vanilla result stands.
 */
package punchy.mixin.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_630;
import net.minecraft.class_898;
import net.minecraft.class_906;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.render.CameraAnimationState;
import punchy.client.render.FishingLineProxyTuning;

@Mixin(class_906.class)
public abstract class FishingHookRendererMixin {
    /**
     * Runs at HEAD; only setReturnValue at the end cancels the vanilla body, and every earlier
     * return lets vanilla compute the position.
     */
    @Inject(method = "method_59755(Lnet/minecraft/class_1657;FF)Lnet/minecraft/class_243;", at = @At("HEAD"), cancellable = true)
    private void punchy$useAnimatedGrip(class_1657 player, float handAngle, float partialTick, CallbackInfoReturnable<class_243> cir) {
        class_310 mc = class_310.method_1551();
        // Other players, and a null client, fall through to vanilla.
        if (mc == null || mc.field_1724 != player) {
            return;
        }
        class_898 dispatcher = mc.method_1561();
        // Requires the dispatcher's options and the first-person perspective.
        if (dispatcher == null || dispatcher.field_4692 == null || !dispatcher.field_4692.method_31044().method_31034()) {
            return;
        }

        // Loads lazily: it reloads when the part map is empty or has neither camera bone, so later
        // frames reuse the loaded parts.
        if (SimpleBedrockGeo.loadedParts.isEmpty() || (!SimpleBedrockGeo.loadedParts.containsKey("camera_animation") && !SimpleBedrockGeo.loadedParts.containsKey("camera"))) {
            class_2960 playerGeoId = class_2960.method_60655("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }

        class_630 cameraAnim = SimpleBedrockGeo.loadedParts.get("camera_animation");
        class_630 camera = SimpleBedrockGeo.loadedParts.get("camera");
        // Without a camera_animation bone both variables refer to the camera part, and it then
        // appears twice in each chain below.
        if (cameraAnim == null) cameraAnim = camera;
        class_630 body = SimpleBedrockGeo.loadedParts.get("body");
        class_630 rightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        class_630 leftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        class_630 rightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        class_630 leftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        class_630 rightGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_right");
        class_630 leftGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_left");
        // Arm, item and grip parts may be absent here; only the camera bones and body are required
        // to run the handlers.
        if (cameraAnim == null || camera == null || body == null) return;

        // Resets each part so the handlers start from the default pose on every call instead of
        // building on the previous frame's transforms.
        resetPose(cameraAnim);
        resetPose(camera);
        resetPose(body);
        resetPose(rightArm);
        resetPose(leftArm);
        resetPose(rightItem);
        resetPose(leftItem);
        resetPose(rightGrip);
        resetPose(leftGrip);

        // Holds only non-null parts, so the handlers only see parts that exist.
        Map<String, class_630> geoMap = new HashMap<>();
        geoMap.put("camera_animation", cameraAnim);
        geoMap.put("camera", camera);
        geoMap.put("body", body);
        if (rightArm != null) geoMap.put("right_arm", rightArm);
        if (leftArm != null) geoMap.put("left_arm", leftArm);
        if (rightItem != null) geoMap.put("item_right", rightItem);
        if (leftItem != null) geoMap.put("item_left", leftItem);
        if (rightGrip != null) geoMap.put("itemgrip_right", rightGrip);
        if (leftGrip != null) geoMap.put("itemgrip_left", leftGrip);
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTick);
        PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTick, false);
        // Runs after both handlers so it reads the camera as posed this frame.
        CameraAnimationState.update(camera);

        class_1306 arm = resolveHoldingArm(player);
        class_630 armPart = arm == class_1306.field_6182 ? leftArm : rightArm;
        class_630 itemPart = arm == class_1306.field_6182 ? leftItem : rightItem;
        class_630 gripPart = arm == class_1306.field_6182 ? leftGrip : rightGrip;
        // The chosen side needs arm, item and grip parts, or there is no grip to follow.
        if (armPart == null || itemPart == null || gripPart == null) return;

        // Parts are multiplied parent first, so each child's local matrix sits inside its parent's
        // frame.
        Matrix4f cameraTransform = resolveJointTransform(cameraAnim, camera);
        Matrix4f itemTransform = resolveJointTransform(cameraAnim, camera, body, armPart, itemPart, gripPart);
        if (cameraTransform == null || itemTransform == null) return;

        // Scales model units by 1/16 and flips Y and Z, then offsets 5 model units along the
        // camera's local -Z axis to give a point in front of the camera.
        Matrix4f cameraCenter = new Matrix4f()
                .scale(0.0625f)
                .scale(1.0f, -1.0f, -1.0f)
                .mul(cameraTransform)
                .translate(0.0f, 0.0f, -5.0f);
        Matrix4f itemGrip = new Matrix4f()
                .scale(0.0625f)
                .scale(1.0f, -1.0f, -1.0f)
                .mul(itemTransform);
        // Blend factor grows with the square of the FOV setting (1.0 at 70)
        float fovScale = dispatcher.field_4692.method_41808().method_41753().intValue();
        // 0.00020408163 times FOV squared: FOV 70 gives 4900 × 0.00020408163 ≈ 1.0, FOV 30 gives ≈
        // 0.18 (close to the camera point), and FOV 90 gives ≈ 1.65, extrapolating past the grip.
        fovScale = 0.00020408163f * (fovScale * fovScale);
        // JOML lerp writes into cameraCenter and blends each matrix element, so the rotation part
        // may not be orthonormal; getNormalizedRotation below accounts for that.
        Matrix4f blended = cameraCenter.lerp(itemGrip, fovScale);
        FishingLineProxyTuning.Profile lineProfile = FishingLineProxyTuning.get(
                FishingLineProxyTuning.Kind.ROD, arm == class_1306.field_6182);
        // No profile for this kind and side means the blended matrix is used as is.
        if (lineProfile != null) {
            // Post-multiplied, so the offset is applied in the scaled and rotated frame.
            Matrix4f tuning = new Matrix4f()
                    .scale(lineProfile.scale)
                    .rotateX((float) Math.toRadians(lineProfile.rotX))
                    .rotateY((float) Math.toRadians(lineProfile.rotY))
                    .rotateZ((float) Math.toRadians(lineProfile.rotZ))
                    .translate(lineProfile.offX, lineProfile.offY, lineProfile.offZ);
            blended.mul(tuning);
        }

        float pitch = player.method_36455() * ((float)Math.PI / 180f);
        // Yaw is negated so that rotateY turns the same way as the player's yaw.
        float yaw = player.method_36454() * (-(float)Math.PI / 180f);
        Quaternionf playerRotation = new Quaternionf()
                .rotateY(yaw)
                .rotateX(pitch);
        class_243 cameraPos = dispatcher.field_4686.method_19326();
        Matrix4f playerTransform = new Matrix4f()
                .translate(new Vector3f((float)cameraPos.field_1352, (float)cameraPos.field_1351, (float)cameraPos.field_1350))
                .rotate(playerRotation);
        // JOML translate and rotate mutate playerTransform; the resulting translation is the
        // camera position plus the blended translation rotated by the player's yaw and pitch.
        Vector3f gripPos = playerTransform
                .translate(blended.getTranslation(new Vector3f()))
                .rotate(blended.getNormalizedRotation(new Quaternionf()))
                .getTranslation(new Vector3f());
        cir.setReturnValue(new class_243(gripPos));
    }

    /**
     * Accepts null because the arm, item and grip parts are optional.
     */
    private static void resetPose(class_630 part) {
        if (part != null) {
            part.method_41923();
        }
    }

    /**
     * Returns null on an empty array or if any part is null, which makes the caller fall back to
     * vanilla.
     */
    private static Matrix4f resolveJointTransform(class_630... parts) {
        if (parts == null || parts.length == 0) {
            return null;
        }
        Matrix4f out = new Matrix4f();
        for (class_630 part : parts) {
            if (part == null) {
                return null;
            }
            out.mul(getLocalMatrix(part));
        }
        return out;
    }

    /**
     * An explicit transform from TransformablePart wins and is copied, so the caller's in-place
     * mul does not change the part's stored matrix. Otherwise it builds pivot translation, then Z,
     * Y, X rotation, then scale.
     */
    private static Matrix4f getLocalMatrix(class_630 part) {
        if (part == null) return null;
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        return new Matrix4f()
                .translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZ(part.field_3674)
                .rotateY(part.field_3675)
                .rotateX(part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
    }

    /**
     * A rod in the main hand only gives the main arm, and a rod in the off hand only gives the
     * opposite arm. With rods in both hands or in neither, the active hand decides, with off hand
     * mapping to the opposite arm. A null player gives field_6183.
     */
    private static class_1306 resolveHoldingArm(class_1657 player) {
        if (player == null) return class_1306.field_6183;
        class_1799 main = player.method_6047();
        class_1799 off = player.method_6079();
        boolean mainRod = isFishingRod(main);
        boolean offRod = isFishingRod(off);
        if (mainRod && !offRod) return player.method_6068();
        if (offRod && !mainRod) return player.method_6068() == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
        class_1268 used = player.method_6058();
        if (used == class_1268.field_5810) return player.method_6068() == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
        return player.method_6068();
    }

    private static boolean isFishingRod(class_1799 stack) {
        // Uses an instanceof check, so subclasses of class_1787 count as rods too.
        return stack != null && stack.method_7909() instanceof class_1787;
    }
}
