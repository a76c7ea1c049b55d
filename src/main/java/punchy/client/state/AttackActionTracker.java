package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_310;

/**
 * All state is static and shared. A trigger stays set until consumeTrigger or consumeHand clears
 * it, and further recordAttack calls before that merge into the same trigger.
 */
public final class AttackActionTracker {
    private static boolean triggered;
    private static class_1268 lastHand = class_1268.field_5808;
    private static boolean lastCritical;
    private static boolean pendingCritical;
    private static long triggerEpoch;

    private AttackActionTracker() {
    }

    /**
     * The sampled value is copied into lastCritical only when a later recordAttack starts a new
     * trigger, and is cleared then.
     */
    public static void recordCriticalCandidate(class_310 client) {
        if (client == null || client.field_1724 == null) {
            pendingCritical = false;
            return;
        }

        pendingCritical = isCriticalHit(client);
    }

    public static void clearPendingCritical() {
        pendingCritical = false;
    }

    /**
     * lastHand is reset to field_5808 only on a new trigger. A repeat call while still triggered
     * keeps the hand already recorded.
     */
    public static void recordAttack() {
        boolean wasTriggered = triggered;
        triggered = true;
        if (!wasTriggered) {
            triggerEpoch++;
            lastHand = class_1268.field_5808;
            lastCritical = pendingCritical;
            pendingCritical = false;
        }
    }

    /**
     * A non-null hand overwrites lastHand even when already triggered, so the last hand before
     * consumption wins. The epoch and critical flag change only on the first call.
     */
    public static void recordAttack(class_1268 hand) {
        boolean wasTriggered = triggered;
        triggered = true;
        if (hand != null) {
            lastHand = hand;
        }
        if (!wasTriggered) {
            // Start new epoch for a NEW trigger
            triggerEpoch++;
            lastCritical = pendingCritical;
            pendingCritical = false;
        }
    }

    public static boolean isTriggered() {
        return triggered;
    }

    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    public static class_1268 peekHand() {
        if (!triggered) {
            return null;
        }
        return lastHand;
    }

    /**
     * Gets the current trigger epoch.
     */
    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * Ignores the trigger state, so after a consume this still returns the previous hand.
     */
    public static class_1268 peekLastRecordedHand() {
        return lastHand;
    }

    /**
     * Consumes the trigger and returns the recorded hand in one step,
     * or null when nothing was triggered.
     */
    public static class_1268 consumeHand() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return lastHand;
    }

    /**
     * Read-and-clear: later calls return false until a new trigger copies another pending
     * critical.
     */
    public static boolean consumeCritical() {
        boolean critical = lastCritical;
        lastCritical = false;
        return critical;
    }

    private static boolean isCriticalHit(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }

        // Vanilla critical conditions:
        // - Cooldown progress >= 90%
        // - Player is falling (not on ground)
        // - Not in liquid, climbing, riding or sprinting
        // - Not blind
        
        if (client.field_1724.method_7261(1.0f) < 0.9f) {
            return false; // Cooldown not full
        }
        if (client.field_1724.method_24828()) {
            return false; // On ground
        }
        if (client.field_1724.field_6017 <= 0.0) {
            return false; // Not falling
        }
        if (client.field_1724.method_5799() || client.field_1724.method_5771()) {
            return false; // In liquid
        }
        if (client.field_1724.method_6101()) {
            return false; // Climbing
        }
        if (client.field_1724.method_5765()) {
            return false; // In vehicle
        }
        if (client.field_1724.method_5624()) {
            return false; // Sprinting
        }
        if (client.field_1724.method_6059(class_1294.field_5919)) {
            return false; // Blind
        }
        
        return true; // All conditions met - would deal critical
    }
}
