/*
 * Lets the user crop an image file and writes the result to the target path named in the launching
 * intent. onCreate reads the source path, target path and an optional output size, wires the two
 * buttons, and after a 500 ms delay starts ImageProcessTask. That task decodes the image as
 * RGB_565, builds a copy that fits the screen, and hands both bitmaps to the crop view. If
 * decoding fails, it copies the file unchanged and the activity finishes. OK runs ImageSaveTask,
 * which maps the view's crop rectangle onto the source bitmap, draws it into a new bitmap and
 * saves that. A progress dialog stays up while each task runs.
 */
package com.valrelor.beat.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valrelor.beat.R;
import com.valrelor.beat.dialogs.Progress;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.ImageUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.CropableImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ImageCropActivity extends BeatActivity {
    private CropableImageView imageCropView;
    private Button okButton;
    private Button cancelButton;

    private String imagePath;
    private String imageTargetPath;
    private int outputX;
    private int outputY;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.image_crop);

        final Intent intent = getIntent();
        imagePath = intent.getStringExtra("image_path");
        imageTargetPath = intent.getStringExtra("image_crop_target_path");
        // Missing extras give 0, and negative values are made positive. Both values go to the crop
        // view, and the save task fixes the output size only when both are above zero.
        outputX = Math.abs(intent.getIntExtra("image_crop_output_x", 0));
        outputY = Math.abs(intent.getIntExtra("image_crop_output_y", 0));
        String.format("imagepath: %s %s %s", imagePath, outputX, outputY);
        
        imageCropView = (CropableImageView) findViewById(R.id.image_crop_view);

        okButton = (Button)findViewById(R.id.image_crop_bottom_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Progress.show(ImageCropActivity.this);
                final ImageSaveTask task = new ImageSaveTask();
                // When the check holds, the task is put on the serial executor explicitly;
                // otherwise plain execute() is used.
                if (BeatUtil.isIceCreamSandwichCompatibility()) {
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        });
        
        cancelButton = (Button)findViewById(R.id.image_crop_bottom_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // This dialog covers the 500 ms delay plus the decode, and ImageProcessTask.onPostExecute
        // dismisses it.
        Progress.show(ImageCropActivity.this);
        
        // The Handler is bound to the main thread's looper, so the task is created and started on
        // the UI thread as AsyncTask requires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final ImageProcessTask task = new ImageProcessTask();
                if (BeatUtil.isIceCreamSandwichCompatibility()) {
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }, 500);
    }
    
    /**
     * Carries the decoded bitmap and its screen-fitted copy; scaled is the same object as original
     * when no copy was drawn.
     */
    static final class ImageProcessedData {
        public Bitmap original;
        public Bitmap scaled;
    }
    
    final class ImageProcessTask extends AsyncTask {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible there.
         */
        private boolean copyFailed;

        @Override
        protected Object doInBackground(final Object[] params) {
            return processImage();
        }

        @Override
        protected void onPostExecute(final Object result) {
            final ImageProcessedData data = (ImageProcessedData)result;
            
            Progress.dismiss();
            // Null means the image could not be decoded and the file was copied unchanged to the
            // target path. So the activity returns RESULT_OK without showing a crop, or
            // RESULT_CANCELED if the copy did not succeed.
            if(data == null) {
                setResult(copyFailed ? RESULT_CANCELED : RESULT_OK);
                finish();
            } else {
                imageCropView.setImage(data.original, data.scaled, outputX, outputY);
            }
        }
        
        /**
         * Runs off the UI thread and returns non-null data when decoding succeeds; otherwise it
         * tries the file copy and returns null.
         */
        private ImageProcessedData processImage() {
            ImageProcessedData data = null;
            
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel and has no alpha, which halves memory compared
                // with ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                options.inPurgeable = true;//Tell to gc that whether it needs free memory, the Bitmap can be cleared
                options.inInputShareable = true;//Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
                final Bitmap bitmap = ImageUtil.decodeFile(imagePath, options, true);

                if(bitmap == null) {
                    data = null;
                } else {
                    final Point size = ScreenUtil.getDisplaySize();
                    // The space available for the image is the display size minus toPx(20) across
                    // and toPx(72) down.
                    final int sw = size.x - ScreenUtil.toPx(20);
                    final int sh = size.y - ScreenUtil.toPx(72);
                    // Fit to screen width, shrinking further if too tall
                    int h = (int)(((double)bitmap.getHeight() / bitmap.getWidth()) * sw);
                    int w;
                    // Example: sw=1060, sh=1800, a 1000x2000 bitmap gives h=2120, which exceeds
                    // sh, so w=(1800/2120)*1060=900 and h=1800, keeping the 1:2 aspect ratio.
                    if(h > sh) {
                        w = (int)(((double)sh / h) * sw);
                        h = sh;
                    } else {
                        w = sw;
                    }
                    
                    String.format("sw: %s sh: %s w: %s h: %s", sw, sh, bitmap.getWidth(), bitmap.getHeight());
                    // A zero width or height makes createBitmap throw. The catch below logs it,
                    // and because data is still null at that point, the copy path runs.
                    final Bitmap resized = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    
                    data = new ImageProcessedData();
                    data.original = bitmap;
                    data.scaled = bitmap;
                    
                    if(resized != null) {
                        String.format("resized: %s %s", resized.getWidth(), resized.getHeight());
                        // Drawing the whole source rectangle into the whole destination rectangle
                        // scales the image to w by h.
                        new Canvas(resized).drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, resized.getWidth(), resized.getHeight()), new Paint());
                        data.scaled = resized;
                    }
                }
            } catch (final Exception e) {
                Log.e("ImageCropActivity", "ImageProcessTask", e);
            }
            
            if(data == null) {
                // Decoding failed: copy the original file to the target unchanged
                FileInputStream inputStream = null;
                FileOutputStream outputStream = null;
                
                try {
                    final File inputFile = new File(imagePath);
                    inputStream = new FileInputStream(inputFile);
                    outputStream = new FileOutputStream(new File(imageTargetPath));
                    final FileChannel inputChannel = inputStream.getChannel();
                    final FileChannel outputChannel = outputStream.getChannel();
                    inputChannel.transferTo(0, inputFile.length(), outputChannel);
                } catch (final Exception e) {
                    // This makes onPostExecute report RESULT_CANCELED instead of RESULT_OK.
                    copyFailed = true;
                    Log.e("ImageCropActivity", "ImageProcessTask", e);
                } finally {
                    // Each stream is closed in its own try, so a failing close on one does not
                    // skip the other.
                    if(inputStream != null) try { inputStream.close(); } catch(final IOException e) { Log.e("ImageCropActivity", "ImageProcessTask", e); }
                    if(outputStream != null) try { outputStream.close(); } catch(final IOException e) { Log.e("ImageCropActivity", "ImageProcessTask", e); }
                }
            }
            
            return data;
        }
    }
    
    final class ImageSaveTask extends AsyncTask {
        @Override
        protected Object doInBackground(final Object[] params) {
            // Reads the view's fields from the background thread while the progress dialog is
            // shown.
            final CropableImageView view = imageCropView;

            final RectF r = view.getFaceRect();
            Bitmap bitmap = null;
            
            if (r != null) {
                // Crops from the full-resolution original when the view holds one, otherwise from
                // the displayed bitmap.
                bitmap = view.originalBitmap;
                if (view.originalBitmap == null) {
                    bitmap = view.imageBitmap;
                }
                int w = (int)r.width();
                int h = (int)r.height();
                final int outputX = view.outputX;
                final int outputY = view.outputY;
                // Only a positive pair of output sizes overrides the crop rectangle's own size.
                if (outputX > 0 && outputY > 0) {
                    w = outputX;
                    h = outputY;
                }
                
                Rect input = new Rect((int)r.left,
                        (int)r.top,
                        (int)r.right,
                        (int)r.bottom);
                
                // The rectangle is treated as lying in imageBitmap's coordinates. Example: a
                // 2000-wide source shown as a 1000-wide imageBitmap gives scale 2.0, so left 100
                // becomes 200.
                if(bitmap.getWidth() != view.imageBitmap.getWidth()) {
                    double scale = (double)bitmap.getWidth() / view.imageBitmap.getWidth();
                    input = new Rect((int)(r.left * scale),
                            (int)(r.top * scale),
                            (int)(r.right * scale),
                            (int)(r.bottom * scale));
                }
                String.format("image: %s %s", bitmap.getWidth(), bitmap.getHeight());
                String.format("createCropBitmap rect: %s", r);
                String.format("createCropBitmap resizedRect: %s", input);
                
                // If input and output aspect ratios differ, the crop is stretched to fill w by h.
                final Bitmap cropBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(cropBitmap);
                canvas.drawBitmap(bitmap, input, new Rect(0, 0, w, h), new Paint());
                
                bitmap = cropBitmap;
            }
            
            ImageUtil.saveBitmap(bitmap, imageTargetPath);
            return null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Always reports RESULT_OK once the save call returns.
            Progress.dismiss();
            setResult(RESULT_OK);
            finish();
        }
    }
}
