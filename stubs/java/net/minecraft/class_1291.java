// Stand-in for Minecraft's StatusEffect / MobEffect (class_1291): a status effect kind.
package net.minecraft;

public class class_1291 {
}
