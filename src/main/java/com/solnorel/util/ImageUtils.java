package com.solnorel.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/** Scaling and turning pictures for thumbnails. */
public class ImageUtils {

    /**
     * The image scaled down to fit in a square of the given size (never enlarged) and turned upright
     * by its EXIF orientation (1 upright, 2 mirrored, 3 upside down, 4 flipped, 5-8 lying on a side).
     */
    public static BufferedImage transformImage(BufferedImage src, int imageType, int size, int orientation) {
        double scale = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));

        AffineTransform turn;
        switch (orientation) {
            case 2: turn = new AffineTransform(-1, 0, 0, 1, w, 0); break;
            case 3: turn = new AffineTransform(-1, 0, 0, -1, w, h); break;
            case 4: turn = new AffineTransform(1, 0, 0, -1, 0, h); break;
            case 5: turn = new AffineTransform(0, 1, 1, 0, 0, 0); break;
            case 6: turn = new AffineTransform(0, 1, -1, 0, h, 0); break;
            case 7: turn = new AffineTransform(0, -1, -1, 0, h, w); break;
            case 8: turn = new AffineTransform(0, -1, 1, 0, 0, w); break;
            default: turn = new AffineTransform(); break;
        }
        boolean sideways = orientation >= 5 && orientation <= 8;

        BufferedImage result = new BufferedImage(sideways ? h : w, sideways ? w : h, imageType);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.transform(turn);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return result;
    }
}
