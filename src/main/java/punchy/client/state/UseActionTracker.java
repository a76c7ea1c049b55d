/*
 * Latches the most recent item or interaction use for other state machines, with a primary trigger
 * and a separate fallback trigger, each consumed once. A primary record bumps triggerEpoch and
 * stamps System.nanoTime, so readers can tell uses apart and measure how recent the last one was.
 * Both kinds are dropped while ConsumeStateMachine reports use suppression.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_3965;

public final class UseActionTracker {
    public enum TriggerType {
        USE_ITEM,
        USE_ITEM_ON,
        INTERACT,
        INTERACT_AT
    }

    public record Trigger(class_1268 hand, TriggerType type, class_3965 blockHit, boolean fallback) {}

    private static boolean triggered;
    private static class_1268 triggerHand = class_1268.field_5808;
    private static TriggerType triggerType = TriggerType.USE_ITEM;
    private static class_3965 triggerBlockHit;
    private static boolean fallbackTriggered;
    private static class_1268 fallbackHand = class_1268.field_5808;
    private static TriggerType fallbackType = TriggerType.USE_ITEM;
    private static class_3965 fallbackBlockHit;
    private static long triggerEpoch;
    private static long lastRecordNano;

    private UseActionTracker() {}

    public static void recordUse(class_1268 hand, TriggerType type) {
        recordUse(hand, type, null);
    }

    public static void recordUse(class_1268 hand, TriggerType type, class_3965 blockHit) {
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            return;
        }
        triggered = true;
        // A primary record discards any pending fallback, so a fallback only survives when no
        // primary use follows it.
        fallbackTriggered = false;
        fallbackBlockHit = null;
        // The epoch changes on every accepted primary record, even a repeat with the same hand and
        // type, so pollers can compare numbers instead of contents.
        triggerEpoch++;
        triggerHand = hand;
        triggerType = type == null ? TriggerType.USE_ITEM : type;
        triggerBlockHit = blockHit;
        lastRecordNano = System.nanoTime();
    }

    public static void recordFallbackUse(class_1268 hand, TriggerType type, class_3965 blockHit) {
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            return;
        }
        fallbackTriggered = true;
        fallbackHand = hand == null ? class_1268.field_5808 : hand;
        fallbackType = type == null ? TriggerType.USE_ITEM : type;
        fallbackBlockHit = blockHit;
    }

    /**
     * Unlike consumeTrigger, this leaves the latch set.
     */
    public static Trigger peekTrigger() {
        if (!triggered) {
            return null;
        }
        return new Trigger(triggerHand, triggerType, triggerBlockHit, false);
    }

    public static class_1268 peekLastHand() {
        return triggerHand;
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * lastRecordNano is zero before any record. For example, a use recorded 30 ms ago with a
     * 50_000_000 ns window returns true.
     */
    public static boolean wasRecentUse(long windowNs) {
        if (windowNs <= 0L || lastRecordNano <= 0L) {
            return false;
        }
        long now = System.nanoTime();
        return (now - lastRecordNano) <= windowNs;
    }

    public static Trigger consumeTrigger() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return new Trigger(triggerHand, triggerType, triggerBlockHit, false);
    }

    public static Trigger consumeFallbackTrigger() {
        if (!fallbackTriggered) {
            return null;
        }
        fallbackTriggered = false;
        return new Trigger(fallbackHand, fallbackType, fallbackBlockHit, true);
    }

    /**
     * Hand, type, epoch and timestamp survive, so peekLastHand, peekEpoch and wasRecentUse still
     * report the last use.
     */
    public static void clear() {
        triggered = false;
        triggerBlockHit = null;
        fallbackTriggered = false;
        fallbackBlockHit = null;
    }
}
