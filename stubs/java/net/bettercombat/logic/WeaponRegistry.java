// Stand-in for Better Combat's WeaponRegistry: the weapon attributes registered per item, looked up for a stack.
package net.bettercombat.logic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

public class WeaponRegistry {
    /** Item to its weapon attributes, here the name of the pose the weapon is held in; the launcher's weapon= step fills it. */
    public static final Map<class_1792, String> REGISTRATIONS = new HashMap<>();

    public static String getAttributes(class_1799 itemStack) {
        return itemStack == null ? null : REGISTRATIONS.get(itemStack.method_7909());
    }
}
