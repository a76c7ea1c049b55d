// Stand-in for Minecraft's Sprite / TextureAtlasSprite (class_1058): a named region of an atlas in UV space.
package net.minecraft;

public class class_1058 {
    private final class_2960 id;
    private final float minU, maxU, minV, maxV;

    class_1058(class_2960 id, float minU, float maxU, float minV, float maxV) {
        this.id = id;
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    /** getMinU */
    public float method_4594() {
        return minU;
    }

    /** getMaxU */
    public float method_4577() {
        return maxU;
    }

    /** getMinV */
    public float method_4593() {
        return minV;
    }

    /** getMaxV */
    public float method_4575() {
        return maxV;
    }

    @Override
    public String toString() {
        return "Sprite[" + id + "]";
    }
}
