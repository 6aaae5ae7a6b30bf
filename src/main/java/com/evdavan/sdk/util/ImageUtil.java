/*
 * Static helpers for pictures on disk and in memory: decoding a file at a bounded size, saving a
 * bitmap as JPEG or PNG, rounding corners, reading the EXIF rotation and rotating.
 * readPictureDegree returns the clockwise angle in the form rotateBitmap takes. getBitmapFromFile
 * and rotateBitmap recycle the intermediate or source bitmaps they replace, while toRoundCorner
 * leaves its source to the caller.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap decoding, saving and transforming.
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /** Corner radius of toRoundCorner, in dip. */
    private static final int ROUND_CORNER_DIP = 6;

    private static final int JPEG_QUALITY = 90;

    /**
     * Decodes the file scaled down to fit within width x height, keeping its aspect ratio; a
     * bound of 0 or less leaves that side unbounded. Null when the file cannot be decoded.
     */
    public static Bitmap getBitmapFromFile(String path, int width, int height) {
        if (StringUtil.isNullOrEmpty(path)) {
            return null;
        }
        return getBitmapFromFile(new File(path), width, height);
    }

    public static Bitmap getBitmapFromFile(File file, int width, int height) {
        if (file == null || !file.isFile()) {
            return null;
        }
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        // A file that is not a decodable picture leaves these sizes unset or negative, and the
        // method stops here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        float scale = fitScale(options.outWidth, options.outHeight, width, height);
        // Subsampling by powers of two keeps the decoded bitmap at least as large as the target.
        int sampleSize = 1;
        // For example, 4000x3000 with bounds 1000x1000 gives scale 0.25 and targets of 1000x750. A
        // sample of 2 gives 2000x1500 and 4 gives 1000x750, while 8 would give 500, below 1000, so
        // the loop stops at 4. With both bounds 0 or less the scale is 1 and the sample stays 1.
        while (options.outWidth / (sampleSize * 2) >= options.outWidth * scale
                && options.outHeight / (sampleSize * 2) >= options.outHeight * scale) {
            sampleSize *= 2;
        }
        // Fresh options turn inJustDecodeBounds off, so this decode allocates pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "out of memory decoding " + path);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // Sampling can leave the bitmap up to twice the target per side. For example, 3000x2000
        // with bounds 1000x1000 samples at 2 to 1500x1000, and this resize brings it to 1000x667.
        float bitmapScale = fitScale(bitmap.getWidth(), bitmap.getHeight(), width, height);
        if (bitmapScale < 1f) {
            // Math.max keeps each side at least 1 pixel for extreme aspect ratios.
            int targetWidth = Math.max(1, Math.round(bitmap.getWidth() * bitmapScale));
            int targetHeight = Math.max(1, Math.round(bitmap.getHeight() * bitmapScale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            // createScaledBitmap can return the source itself, and recycling it then would destroy
            // the result.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /** Scale (at most 1) that fits width x height into the bounds. */
    private static float fitScale(int width, int height, int maxWidth, int maxHeight) {
        // Starting at 1 means a picture already inside the bounds is never enlarged.
        float scale = 1f;
        if (maxWidth > 0 && width > maxWidth) {
            scale = Math.min(scale, (float) maxWidth / width);
        }
        if (maxHeight > 0 && height > maxHeight) {
            scale = Math.min(scale, (float) maxHeight / height);
        }
        return scale;
    }

    /**
     * Saves the bitmap to path, creating the parent directories: JPEG for a .jpg or .jpeg name,
     * PNG otherwise. Returns false for a null or recycled bitmap or a write failure.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null || bitmap.isRecycled() || StringUtil.isNullOrEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result is not checked; if the directories cannot be made, opening the stream
            // fails and the method returns false.
            parent.mkdirs();
        }
        String lowerPath = path.toLowerCase();
        // The format depends only on the name's ending; for example, "a/b.JPG" saves as JPEG and
        // "a/b.webp" as PNG.
        Bitmap.CompressFormat format = lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless and ignores the quality value; only JPEG uses 90.
            boolean saved = bitmap.compress(format, JPEG_QUALITY, out);
            out.flush();
            return saved;
        } catch (IOException e) {
            LogUtil.e(TAG, "cannot save bitmap to " + path + ": " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // already reported or written
                }
            }
        }
    }

    /**
     * A copy of the bitmap with rounded corners; null for a null or recycled bitmap.
     */
    public static Bitmap toRoundCorner(Context context, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A new ARGB_8888 bitmap is needed to hold the transparent corners; the source is not
        // recycled and remains the caller's.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        // For example, 6 dip at density 2 is 12 px, but a 16x10 bitmap caps the radius at 5 so
        // that opposite corners never overlap.
        float radius = Math.min(LayoutUtil.GetPixelByDIP(context, ROUND_CORNER_DIP), Math.min(width, height) / 2f);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, leaving the
        // corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect is used for source and destination, so the bitmap is copied at its own
        // size.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Clockwise rotation in degrees recorded in the picture's EXIF orientation; 0 when there is
     * none or the file cannot be read.
     */
    public static int readPictureDegree(String path) {
        if (StringUtil.isNullOrEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations also fall through to here and report 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "cannot read exif of " + path + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * The bitmap rotated clockwise by degree. The source is recycled when a new bitmap is made,
     * so callers keep only the result.
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        // An angle of 0, 360 or -360 returns the same object; a negative angle such as -90 turns
        // the bitmap counterclockwise.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated;
        try {
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "out of memory rotating bitmap");
            // On this failure the source is returned unrotated and not recycled, so the caller
            // still holds a usable bitmap.
            return bitmap;
        }
        // createBitmap may hand back the source itself, which must then stay alive.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
