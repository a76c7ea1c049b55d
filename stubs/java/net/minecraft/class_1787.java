// Stand-in for Minecraft's FishingRodItem (class_1787): the item kind the mod tests with instanceof.
package net.minecraft;

public class class_1787 extends class_1792 {
    public class_1787(class_2960 id) {
        super(id);
    }
}
