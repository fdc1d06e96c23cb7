package com.quanetia.android.biometric.core.utils;

import android.graphics.Bitmap;

/** Stand-in for the reader SDK: turns the reader's grey image into a Bitmap. */
public class ToolUtils {

    /** One byte a pixel, row after row, width x height; each byte is the grey level. */
    public static Bitmap renderCroppedGreyScaleBitmap(byte[] grey, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int g = grey[i] & 0xff;
            pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
