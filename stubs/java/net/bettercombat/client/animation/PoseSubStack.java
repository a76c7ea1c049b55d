// Stand-in for Better Combat's PoseSubStack: one pose layer of its client player; null clears the pose.
package net.bettercombat.client.animation;

public class PoseSubStack {
    public Object pose;
    public boolean mirrored;

    public void setPose(Object pose, boolean isLeftHanded) {
        this.pose = pose;
        this.mirrored = isLeftHanded;
    }
}
