/*
 * Back-style easing curves that map 0 to 0 and 1 to 1 but overshoot past that range between the
 * ends.
 */
package punchy.client.animation;

public final class Easing {
    private static final float C1 = 1.9F;
    private static final float C3 = 2.9F;

    private Easing() {
    }

    public static float easeInBack(final float t) {
        return C3 * t * t * t - C1 * t * t;
    }

    public static float easeOutBack(final float t) {
        final float x = t - 1.0F;
        return 1.0F + C3 * x * x * x + C1 * x * x;
    }
}
