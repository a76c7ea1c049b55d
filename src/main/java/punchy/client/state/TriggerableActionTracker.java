/*
 * One-slot latch for a triggerable action: record overwrites any pending trigger, consumeTrigger
 * hands it out once, and a keyCode of -1 marks a trigger without a key.
 */
package punchy.client.state;

import net.minecraft.class_1268;

public final class TriggerableActionTracker {
    private static boolean triggered;
    private static class_1268 triggerHand;
    private static int triggerKeyCode = -1;

    private TriggerableActionTracker() {}

    public static void record(class_1268 hand, int keyCode) {
        triggered = true;
        triggerHand = hand;
        triggerKeyCode = keyCode;
    }

    public static Trigger consumeTrigger() {
        if (!triggered) {
            return null;
        }
        // Hand and key stay stored; only clear resets them.
        triggered = false;
        return new Trigger(triggerHand, triggerKeyCode);
    }

    public static void clear() {
        triggered = false;
        triggerHand = null;
        triggerKeyCode = -1;
    }

    public record Trigger(class_1268 hand, int keyCode) {}
}
