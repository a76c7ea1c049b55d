// Stand-in for Minecraft's BowItem (class_1753): the item kind the mod tests with instanceof; its use action is set here.
package net.minecraft;

public class class_1753 extends class_1792 {
    public class_1753(class_2960 id) {
        super(id, class_1839.field_8953, 72000);
    }
}
