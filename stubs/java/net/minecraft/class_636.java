// Stand-in for Minecraft's ClientPlayerInteractionManager / MultiPlayerGameMode (class_636): block breaking progress,
// attacks and item use, without a server.
package net.minecraft;

public class class_636 {
    public class_2338 breakingPos;
    public int breakingTicks;
    public boolean breakingBlock;

    // attackBlock: starts breaking the block.
    public boolean method_2910(class_2338 pos, class_2350 side) {
        breakingPos = pos.method_10062();
        breakingTicks = 0;
        breakingBlock = true;
        return true;
    }

    // updateBlockBreakingProgress: one more tick on the same block, or a fresh start on another.
    public boolean method_2902(class_2338 pos, class_2350 side) {
        if (breakingBlock && pos.equals(breakingPos)) {
            breakingTicks++;
            return true;
        }
        return method_2910(pos, side);
    }

    public void method_2925() {
        breakingBlock = false;
        breakingTicks = 0;
    }

    public boolean method_2923() {
        return breakingBlock;
    }

    // attackEntity: the attack resets the player's attack cooldown.
    public void method_2918(class_1657 player, class_1297 target) {
        player.lastAttackedTicks = 0;
    }

    // interactItem: an item with a use action starts being used.
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (player.method_7325() || stack.method_7960() || stack.method_7976() == class_1839.field_8952) {
            return class_1269.field_5811;
        }
        player.method_6019(hand);
        return class_1269.field_21466;
    }

    // interactBlock: no stand-in block reacts to use.
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }
}
