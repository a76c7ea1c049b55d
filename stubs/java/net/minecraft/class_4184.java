// Stand-in for Minecraft's Camera (class_4184): position and yaw/pitch rotation of the view.
package net.minecraft;

import org.joml.Quaternionf;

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

    /** setPos */
    public void method_19322(class_243 pos) {
        this.pos = pos;
    }

    /** setRotation(yaw, pitch) in degrees, as the game builds it. */
    public void method_19325(float yaw, float pitch) {
        rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0f), -pitch * ((float) Math.PI / 180.0f), 0.0f);
    }
}
