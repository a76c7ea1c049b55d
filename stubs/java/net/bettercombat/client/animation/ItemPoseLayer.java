// Stand-in for the pose layer Better Combat keeps per hand on the client player: the pose the held weapon is shown in,
// set again each tick while a weapon is held; null for none.
package net.bettercombat.client.animation;

public class ItemPoseLayer {
    public Object pose;

    public void setPose(Object pose, boolean leftHanded) {
        this.pose = pose;
    }
}
