// Stand-in for Minecraft's Fluids (class_3612): the empty fluid and water (in the water tag).
package net.minecraft;

import java.util.Set;

public final class class_3612 {
    public static final class_3611 field_15906 = new class_3611(class_2960.method_60655("minecraft", "empty"), Set.of());
    public static final class_3611 field_15910 = new class_3611(class_2960.method_60655("minecraft", "water"), Set.of(class_3486.field_15517));

    private class_3612() {
    }
}
