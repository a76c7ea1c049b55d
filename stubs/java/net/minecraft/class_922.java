// Stand-in for Minecraft's LivingEntityRenderer (class_922): an entity renderer drawing through one entity model.
package net.minecraft;

public class class_922<T extends class_1309, S, M extends class_583<? super S>> extends class_897<T, S> {
    private final M model;

    public class_922(M model) {
        this.model = model;
    }

    /** getModel */
    public M method_4038() {
        return model;
    }
}
