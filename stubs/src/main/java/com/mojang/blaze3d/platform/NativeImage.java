/* Stand-in for Minecraft's NativeImage: an RGBA picture read from PNG bytes, held as a BufferedImage. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Not an image");
        return new NativeImage(read);
    }

    @Override
    public void close() { image = null; }
}
