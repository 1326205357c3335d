package com.valrelor.beat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap helpers: decoding files, scaling, cropping, saving and the blurred backgrounds.
 */
public final class ImageUtil {

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        return decodeFile(path, options, false);
    }

    /**
     * Decodes the file; with correctOrientation the bitmap is turned upright as its EXIF
     * orientation says. Null when the file can't be decoded.
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options, boolean correctOrientation) {
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || !correctOrientation) {
            return bitmap;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        } catch (IOException e) {
            return bitmap;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The largest centred square of bitmap. */
    public static Bitmap cropCenter(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /** Saves as JPEG (quality 95). */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        return saveBitmap(bitmap, new File(path), Bitmap.CompressFormat.JPEG, 95);
    }

    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * Box-blurs the (mutable) bitmap in place with the given radius and adds brightness (-255 ..
     * 255) to each colour channel. Returns the same bitmap.
     */
    public static Bitmap blurAndBrightenOnSourceBitmap(Bitmap bitmap, int radius, int brightness) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        boxBlur(pixels, buffer, w, h, Math.min(radius, Math.max(w, h)), true);
        boxBlur(buffer, pixels, w, h, Math.min(radius, Math.max(w, h)), false);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = clamp(((p >> 16) & 0xff) + brightness);
            int g = clamp(((p >> 8) & 0xff) + brightness);
            int b = clamp((p & 0xff) + brightness);
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** One pass of a box blur along rows (horizontal) or columns, with edge pixels repeated. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = src[index(line, Math.min(Math.max(k, 0), length - 1), w, horizontal)];
                sumA += (p >>> 24); sumR += (p >> 16) & 0xff; sumG += (p >> 8) & 0xff; sumB += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, w, horizontal)] = ((sumA / window) << 24) | ((sumR / window) << 16) | ((sumG / window) << 8) | (sumB / window);
                int out = src[index(line, Math.max(i - radius, 0), w, horizontal)];
                int in = src[index(line, Math.min(i + radius + 1, length - 1), w, horizontal)];
                sumA += (in >>> 24) - (out >>> 24);
                sumR += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sumG += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sumB += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
