// Stand-in for Minecraft's ModelTransform / PartPose (class_5603): a part's pivot, rotation (radians) and scale, as stored and restored by ModelPart.
package net.minecraft;

public final class class_5603 {
    final float pivotX, pivotY, pivotZ, pitch, yaw, roll, xScale, yScale, zScale;

    class_5603(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll, float xScale, float yScale, float zScale) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }
}
