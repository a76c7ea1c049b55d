// Stand-in for Minecraft's AbstractClientPlayerEntity / AbstractClientPlayer (class_742): walk distances and skin.
package net.minecraft;

public class class_742 extends class_1657 {
    public float field_53039;
    public float field_53038;
    public class_8685 skinTextures = new class_8685(class_1068.method_4649(), class_8685.class_7920.field_41123);

    public class_742(class_638 world) {
        super(world);
    }

    public class_8685 method_52814() {
        return skinTextures;
    }
}
