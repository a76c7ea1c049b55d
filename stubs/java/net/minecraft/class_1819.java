// Stand-in for Minecraft's ShieldItem (class_1819): the item kind the mod tests with instanceof; its use action is set here.
package net.minecraft;

public class class_1819 extends class_1792 {
    public class_1819(class_2960 id) {
        super(id, class_1839.field_8949, 72000);
    }
}
