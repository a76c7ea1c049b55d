// Stand-in for Fabric API's KeyBindingHelper: registers a mod's key mapping with the game. The stand-in's key mappings
// (class_304) already take their key's presses once made, so there is nothing more to keep.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return keyBinding;
    }
}
