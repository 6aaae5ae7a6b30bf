/*
 * Headless activity that crops and scales a picture file inside onCreate and finishes at once,
 * handing the saved path back to its caller. onCreate reads the paths and sizes from the intent
 * and passes them to cropAndSave. cropAndSave decodes the file within a bound taken from the
 * screen and applies the rotation step. It then cuts the centred region, scales it when asked,
 * saves it and recycles every bitmap it made. RESULT_OK is set only when saving returned true.
 */
package com.evdavan.sdk.util.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evdavan.sdk.util.ImageUtil;
import com.evdavan.sdk.util.LogUtil;

/**
 * Crops the picture at "image-path" to the centred region of ratio aspectX:aspectY, scales it to
 * outputX x outputY and saves it to "save-path" (JPEG for a .jpg name). Finishes at once, with
 * RESULT_OK and "save-path" in the result, or RESULT_CANCELED when the picture cannot be read or
 * saved. With "scale" false a crop smaller than the output size is not enlarged.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    private static final String EXTRA_IMAGE_PATH = "image-path";
    private static final String EXTRA_SAVE_PATH = "save-path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);
        String savePath = intent.getStringExtra(EXTRA_SAVE_PATH);
        boolean saved = false;
        // Both paths must be non-empty; otherwise saved stays false and the activity cancels
        // without reading or writing any file.
        if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(savePath)) {
            // Missing int extras default to 0, which cropAndSave reads as no ratio or no output
            // size; scale defaults to true.
            saved = cropAndSave(imagePath, savePath,
                    intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0),
                    intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0),
                    intent.getBooleanExtra("scale", true));
        }
        if (saved) {
            Intent result = new Intent();
            result.putExtra(EXTRA_SAVE_PATH, savePath);
            setResult(RESULT_OK, result);
        } else {
            LogUtil.e(TAG, "cannot crop " + imagePath + " to " + savePath);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean cropAndSave(String imagePath, String savePath, int aspectX, int aspectY, int outputX,
            int outputY, boolean scale) {
        // Decoding is bounded by the screen size, which is still larger than any avatar output.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longer screen side is passed as both limits, so the bound is the same whether the
        // screen is held upright or sideways.
        int bound = Math.max(metrics.widthPixels, metrics.heightPixels);
        Bitmap source = ImageUtil.getBitmapFromFile(imagePath, bound, bound);
        if (source == null) {
            return false;
        }
        // Width and height are read after this step, so the crop is computed on the rotated
        // bitmap.
        source = ImageUtil.rotateBitmap(ImageUtil.readPictureDegree(imagePath), source);

        // Without an aspect ratio the output size gives it; without both the whole picture is kept.
        if (aspectX <= 0 || aspectY <= 0) {
            // If outputX or outputY is 0 as well, the check below fails and the crop spans the
            // whole picture.
            aspectX = outputX;
            aspectY = outputY;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            // Cross-multiplying in long compares width/height with aspectX/aspectY without
            // division or overflow; 1200x800 at 1:1 gives 1200 > 800, so cropWidth is 800 and the
            // crop starts at x = (1200-800)/2 = 200.
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                // The picture is relatively taller: 600x1000 at 4:3 gives 1800 <= 4000, so
                // cropHeight is 600*3/4 = 450, starting at y = 275; Math.max keeps at least one
                // pixel for extreme ratios.
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);

        Bitmap output = cropped;
        // With scale false the crop is only ever shrunk: for output 200x200 an 800x800 crop is
        // scaled and a 150x150 crop is saved as it is; scaling stretches to exactly outputX by
        // outputY.
        if (outputX > 0 && outputY > 0 && (scale || cropWidth > outputX || cropHeight > outputY)) {
            output = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        boolean saved = ImageUtil.saveBitmapToFile(output, savePath);
        // Bitmap.createBitmap and createScaledBitmap may return their input itself, so the
        // identity checks keep any bitmap from being recycled twice.
        output.recycle();
        if (cropped != output) {
            cropped.recycle();
        }
        if (source != cropped && source != output) {
            source.recycle();
        }
        return saved;
    }
}
