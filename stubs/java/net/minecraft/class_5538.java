// Stand-in for Minecraft's SpyglassItem (class_5538): the item kind the mod tests with instanceof; its use action is set here.
package net.minecraft;

public class class_5538 extends class_1792 {
    public class_5538(class_2960 id) {
        super(id, class_1839.field_27079, 1200);
    }
}
