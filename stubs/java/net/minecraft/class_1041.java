// Stand-in for Minecraft's Window (class_1041): the window handle and its GUI-scaled size.
package net.minecraft;

public final class class_1041 {
    private final long handle;
    public int scaledWidth;
    public int scaledHeight;

    public class_1041(long handle, int scaledWidth, int scaledHeight) {
        this.handle = handle;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public long method_4490() {
        return handle;
    }

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }
}
