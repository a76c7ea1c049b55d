// Stand-in for Minecraft's LivingEntity (class_1309): equipment, hands, item use, effects, movement input and limbs.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

public class class_1309 extends class_1297 {
    public final EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    public class_1306 mainArm = class_1306.field_6183;
    public float health = 20.0f;
    public int field_6235;
    public boolean climbing;
    public boolean gliding;
    public boolean sleeping;
    public boolean field_6252;
    public float field_6212;
    public float field_6250;
    public final Set<class_6880<class_1291>> effects = new HashSet<>();
    public boolean usingItem;
    public class_1268 activeHand = class_1268.field_5808;
    public class_1799 activeItem = class_1799.field_8037;
    public int itemUseTimeLeft;
    // The limb animator: the walk cycle's position, and its speed now and a tick ago.
    public float limbPos;
    public float limbSpeed;
    public float lastLimbSpeed;

    public class_1309(class_1937 world) {
        super(world);
        for (class_1304 slot : class_1304.values()) {
            equipment.put(slot, class_1799.field_8037);
        }
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.get(slot);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        equipment.put(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
    }

    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    public class_1799 method_6079() {
        return method_5998(class_1268.field_5810);
    }

    public class_1306 method_6068() {
        return mainArm;
    }

    public class_1799 method_61420(class_1306 arm) {
        return arm == mainArm ? method_6047() : method_6079();
    }

    // swingHand: starts a swing (of either hand; the stand-in keeps only that one is under way).
    public void method_6104(class_1268 hand) {
        field_6252 = true;
    }

    // setCurrentHand: starts using the stack in that hand for its full use time.
    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || usingItem) {
            return;
        }
        activeItem = stack;
        itemUseTimeLeft = stack.method_7935(this);
        activeHand = hand;
        usingItem = true;
    }

    // stopUsingItem: the use key is let go; the item reacts (a fully pulled crossbow charges), then the use ends.
    public void method_6075() {
        if (!activeItem.method_7960()) {
            activeItem.method_7909().method_7840(activeItem, world, this, itemUseTimeLeft);
        }
        method_6021();
    }

    // clearActiveItem: stops using.
    public void method_6021() {
        activeItem = class_1799.field_8037;
        itemUseTimeLeft = 0;
        usingItem = false;
    }

    public boolean method_6115() {
        return usingItem;
    }

    public class_1268 method_6058() {
        return activeHand;
    }

    public class_1799 method_6030() {
        return activeItem;
    }

    public int method_6014() {
        return itemUseTimeLeft;
    }

    public boolean method_6101() {
        return climbing;
    }

    public boolean method_6128() {
        return gliding;
    }

    public boolean method_6113() {
        return sleeping;
    }

    public boolean method_6059(class_6880<class_1291> effect) {
        return effects.contains(effect);
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0f;
    }
}
