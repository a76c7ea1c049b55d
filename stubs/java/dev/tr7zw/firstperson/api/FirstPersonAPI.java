// Stand-in for the First-person Model mod's published API (dev.tr7zw.firstperson.api.FirstPersonAPI): the mod's on/off
// switch and its "drawing the player in first person now" flag, held in public fields the launcher and tests set.
package dev.tr7zw.firstperson.api;

public final class FirstPersonAPI {
    public static boolean enabled = true;
    public static boolean renderingPlayer;

    private FirstPersonAPI() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isRenderingPlayer() {
        return renderingPlayer;
    }
}
