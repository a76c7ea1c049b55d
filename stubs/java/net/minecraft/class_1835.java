// Stand-in for Minecraft's TridentItem (class_1835): the item kind the mod tests with instanceof; its use action is set here.
package net.minecraft;

public class class_1835 extends class_1792 {
    public class_1835(class_2960 id) {
        super(id, class_1839.field_8951, 72000);
    }
}
