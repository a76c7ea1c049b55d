// Stand-in for Minecraft's ClientPlayerInteractionManager / MultiPlayerGameMode (class_636): block breaking progress,
// attacks and item use, without a server.
package net.minecraft;

import java.util.List;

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

    // interactItem: a fishing rod casts its hook or reels it in, a charged crossbow fires what it holds (no use starts),
    // and an item with a use action starts being used.
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (player.method_7325() || stack.method_7960()) {
            return class_1269.field_5811;
        }
        if (stack.method_7909() instanceof class_1787) {
            player.field_7513 = player.field_7513 == null ? new class_1536(player, player.method_37908()) : null;
            return class_1269.field_5812;
        }
        if (stack.method_7909() instanceof class_1764 && class_1764.method_7781(stack)) {
            stack.components.values.put(class_9334.field_49649, new class_9278(List.of()));
            return class_1269.field_21466;
        }
        if (stack.method_7976() == class_1839.field_8952) {
            return class_1269.field_5811;
        }
        player.method_6019(hand);
        return class_1269.field_21466;
    }

    // interactBlock: a block that has a use (a chest opens, a lever flips...) takes it; on others the item's use follows.
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        return player.method_37908().method_8320(hit.method_17777()).method_26204().usable ? class_1269.field_5812 : class_1269.field_5811;
    }
}
