// Stand-in for Minecraft's PlayerEntity / Player (class_1657): inventory, abilities, attack cooldown, view bob and fishing hook.
package net.minecraft;

public class class_1657 extends class_1309 {
    public final class_1661 inventory = new class_1661();
    public final class_1656 abilities = new class_1656();
    public float field_7505;
    public float field_7483;
    public class_1536 field_7513;
    public int lastAttackedTicks = 100;
    public double attackSpeed = 4.0;

    public class_1657(class_1937 world) {
        super(world);
        standingEyeHeight = 1.62f;
    }

    // The main hand is the selected hotbar slot, as in Minecraft.
    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.hotbar[inventory.selected] : super.method_6118(slot);
    }

    @Override
    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) {
            inventory.hotbar[inventory.selected] = stack;
        } else {
            super.method_6122(hand, stack);
        }
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    // Minecraft's formula: ticks since the last attack over the cooldown length (20 / attack speed), clamped to 0..1.
    public float method_7261(float baseTime) {
        float cooldown = (float) (1.0 / attackSpeed * 20.0);
        return class_3532.method_15363((lastAttackedTicks + baseTime) / cooldown, 0.0f, 1.0f);
    }

    // isUsingSpyglass: using a spyglass, as in Minecraft.
    public boolean method_31550() {
        return method_6115() && method_6030().method_31574(class_1802.field_27070);
    }
}
