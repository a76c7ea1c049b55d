// Stand-in for Minecraft's BlockRenderView / BlockAndTintGetter (class_1920): the light level look-up by position (the world implements it).
package net.minecraft;

public interface class_1920 {
    int method_8314(class_1944 type, class_2338 pos);
}
