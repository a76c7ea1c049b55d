// Stand-in for the First-person Model mod's published API (dev.tr7zw.firstperson.api.FirstPersonAPI): the mod's on/off
// switch (the launcher's firstperson= step) and its "drawing the player in first person now" flag (set while the
// launcher's frame draws the player's body in first person).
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
