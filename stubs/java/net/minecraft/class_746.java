// Stand-in for Minecraft's ClientPlayerEntity / LocalPlayer (class_746): the player the client controls. It carries what
// Better Combat puts on the client player: its attack animation (PlayerAttackAnimatable) and a weapon pose layer per hand.
package net.minecraft;

import net.bettercombat.client.animation.ItemPoseLayer;
import net.bettercombat.client.animation.PlayerAttackAnimatable;

public class class_746 extends class_742 implements PlayerAttackAnimatable {
    public final ItemPoseLayer mainHandItemPose = new ItemPoseLayer();
    public final ItemPoseLayer offHandItemPose = new ItemPoseLayer();
    // Better Combat: attack animations stopped since the launcher last told.
    public int attackAnimationsStopped;

    public class_746(class_638 world) {
        super(world);
    }

    @Override
    public void stopAttackAnimation(float length) {
        attackAnimationsStopped++;
    }
}
