// Stand-in for Better Combat's PlayerAttackAnimatable: what its client player offers to stop an attack animation.
package net.bettercombat.client.animation;

public interface PlayerAttackAnimatable {
    /** Fades the attack animation out over {@code length} ticks. */
    void stopAttackAnimation(float length);
}
