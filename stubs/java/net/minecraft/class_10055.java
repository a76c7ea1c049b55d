// Stand-in for Minecraft's PlayerEntityRenderState / AvatarRenderState (class_10055): the per-frame values the player model is posed from.
package net.minecraft;

public class class_10055 {
    public int field_53528;   // id: the player's entity id
    public float field_53328;   // age / ageInTicks: ticks lived plus the frame's tick delta
    public float field_53450;   // limbFrequency / walkAnimationPos
    public float field_53451;   // limbAmplitudeMultiplier / walkAnimationSpeed
}
