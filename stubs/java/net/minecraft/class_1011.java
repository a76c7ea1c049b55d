// Stand-in for Minecraft's NativeImage (class_1011): a decoded PNG (javax.imageio) with its size and ARGB pixels.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    /** read */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        return new class_1011(image);
    }

    /** getWidth */
    public int method_4307() {
        return image.getWidth();
    }

    /** getHeight */
    public int method_4323() {
        return image.getHeight();
    }

    /** getColorArgb / getPixel */
    public int method_61940(int x, int y) {
        return image.getRGB(x, y);
    }

    /** close: frees the native pixels; the stand-in holds none */
    @Override
    public void close() {
    }
}
