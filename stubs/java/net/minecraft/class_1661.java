// Stand-in for Minecraft's PlayerInventory / Inventory (class_1661): the hotbar and its selected slot.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    public final class_1799[] hotbar = new class_1799[9];
    // Read by reflection (HandEquipStateMachine.resolveSelectedSlot looks for a declared int field "selected").
    public int selected;

    public class_1661() {
        Arrays.fill(hotbar, class_1799.field_8037);
    }
}
