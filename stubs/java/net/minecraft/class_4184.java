// Stand-in for Minecraft's Camera (class_4184): position and yaw/pitch rotation of the view.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 pos = new class_243(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();

    /** getPos / getPosition */
    public class_243 method_19326() {
        return pos;
    }

    /** getRotation / rotation (live) */
    public Quaternionf method_23767() {
        return rotation;
    }

    /**
     * update: at the entity's eyes, looking its way (turned round for the front view); in third person 4 blocks back
     * (the game pulls it in front of blocks of area in the way; the stand-in does not).
     */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        float yaw = class_3532.method_16439(tickDelta, focusedEntity.lastYaw, focusedEntity.yaw);
        float pitch = class_3532.method_16439(tickDelta, focusedEntity.lastPitch, focusedEntity.pitch);
        method_19325(inverseView ? yaw + 180.0f : yaw, inverseView ? -pitch : pitch);
        method_19322(focusedEntity.method_5836(tickDelta));
        if (thirdPerson) {
            Vector3f back = new Vector3f(0.0f, 0.0f, 4.0f).rotate(rotation);
            method_19322(pos.method_1031(back.x, back.y, back.z));
        }
    }

    /** setPos */
    public void method_19322(class_243 pos) {
        this.pos = pos;
    }

    /** setRotation(yaw, pitch) in degrees, as the game builds it. */
    public void method_19325(float yaw, float pitch) {
        rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0f), -pitch * ((float) Math.PI / 180.0f), 0.0f);
    }
}
