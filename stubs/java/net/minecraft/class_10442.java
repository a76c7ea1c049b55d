// Stand-in for Minecraft's ItemModelManager / ItemModelResolver (class_10442): resolves a stack's model into an item render state.
package net.minecraft;

public class class_10442 {
    private final class_10468 usingItem = new class_10468();
    private final class_10463 fishingRodCast = new class_10463();

    /**
     * updateForLivingEntity / updateForLiving: the stand-in's item models pick "cast" while a fishing rod's cast property
     * holds, "using" while "using_item" holds for any other item, else "idle"; each has the identity display transform.
     */
    public void method_65597(class_10444 state, class_1799 stack, class_811 context, class_1309 entity) {
        state.method_65605();
        if (stack.method_7960()) {
            return;
        }
        state.field_55338 = context == class_811.field_4323 || context == class_811.field_4321;
        class_638 world = entity != null && entity.method_37908() instanceof class_638 clientWorld ? clientWorld : null;
        int seed = context.ordinal();
        boolean rod = stack.method_7909() instanceof class_1787;
        boolean active = rod
                ? fishingRodCast.method_65638(stack, world, entity, seed, context)
                : usingItem.method_65638(stack, world, entity, seed, context);
        state.model = active ? rod ? "cast" : "using" : "idle";
        class_10444.class_10446 layer = state.method_65601();
        layer.field_56967 = class_804.field_4284;
        // Items are drawn from the block atlas, as the game's item layers are.
        layer.field_55347 = class_1921.method_23580(class_1059.field_5275);
    }
}
