// Stand-in for Minecraft's PlayerAbilities / Abilities (class_1656): the player's flying state.
package net.minecraft;

public class class_1656 {
    public boolean field_7479;
}
