package punchy.client.state;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Whether the player is breaking a block, fed by a hook on the client's block breaking:
 * recordBreaking each tick the breaking of a block continues (one swing each), and
 * recordBreakingStopped when it is cancelled.
 */
public final class MiningActionTracker {
    private static boolean miningActive;
    private static boolean miningMud;
    private static boolean triggered;

    private MiningActionTracker() {
    }

    /**
     * Called each tick the player keeps breaking the block at pos. Raises the one-shot trigger and
     * notes whether that block is mud.
     */
    public static void recordBreaking(class_2338 pos) {
        miningActive = true;
        triggered = true;
        miningMud = isMud(pos);
    }

    public static void recordBreakingStopped() {
        miningActive = false;
        miningMud = false;
    }

    public static boolean isMiningActive() {
        return miningActive;
    }

    public static boolean isMiningMud() {
        return miningActive && miningMud;
    }

    /**
     * True once per recorded swing; reading it clears it.
     */
    public static boolean consumeTrigger() {
        boolean value = triggered;
        triggered = false;
        return value;
    }

    private static boolean isMud(class_2338 pos) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || pos == null) {
            return false;
        }
        class_2680 state = client.field_1687.method_8320(pos);
        if (state == null) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        String name = id == null ? "" : id.toString();
        return name.equals("minecraft:mud") || name.equals("minecraft:muddy_mangrove_roots");
    }
}
