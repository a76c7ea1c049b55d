// Stand-in for Minecraft's BlockRenderView / BlockAndTintGetter (class_1920): block, fluid and light look-ups by position.
package net.minecraft;

public interface class_1920 {
    class_2680 method_8320(class_2338 pos);

    class_3610 method_8316(class_2338 pos);

    int method_8314(class_1944 type, class_2338 pos);
}
