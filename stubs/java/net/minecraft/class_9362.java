// Stand-in for Minecraft's MaceItem (class_9362): the item kind the mod tests with instanceof.
package net.minecraft;

public class class_9362 extends class_1792 {
    public class_9362(class_2960 id) {
        super(id);
    }
}
