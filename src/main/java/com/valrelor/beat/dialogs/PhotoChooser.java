/*
 * Lets an activity pick a photo from the album and handles the results for camera (request 6),
 * album (5), crop (4) and image search (7), ending with a File and a Bitmap handed to
 * onCapturedListener. The host activity must forward its onActivityResult here. A handled result
 * may start another activity, such as a crop, whose result comes back through the same method and
 * reads the same fields. source chooses whether requestCropPhoto crops tempAlbumPath or
 * tempSearchPath, and targetFileName, built by showAlbum, names every output file resolved by
 * getPhotoTempFile.
 */
package com.valrelor.beat.dialogs;

import org.apache.commons.io.IOUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events.PlayHeadHideEvent;
import com.valrelor.beat.Events.PlayHeadShowEvent;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.ImageCropActivity;
import com.valrelor.beat.api.model.MixImage;
import com.valrelor.beat.utils.ImageUtil;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 사진 선택 dialog들에 대한 클래스
 */
public final class PhotoChooser {
    /**
     * PhotoChooser 객체를 생성한 activity
     */
    private WeakReference<Activity> activity;

    /**
     * Callback for the finished image: file is where the image was written or found, and bitmap is
     * its decoded form, which after a crop can be null when decoding failed.
     */
    public interface OnCapturedListener {
        void onCaptured(File file, Bitmap bitmap);
    }
    /**
     * Never assigned in this class; when it is null, results are still consumed, but no image is
     * delivered, the uncropped album and camera branches skip copying and decoding, and a search
     * result is never loaded.
     */
    public OnCapturedListener onCapturedListener;

    /**
     * 크롭해서 가져올 이미지의 가로 사이즈
     */
    private int outputX = 600;

    /**
     * 크롭해서 가져올 이미지의 세로 사이즈
     */
    private int outputY = 600;

    /**
     * 이미지 크롭시 영역 가로비율. outputX / outputY로 하면 된다.
     */
    private int aspectX = 600;

    /**
     * 이미지 크롭시 영역 세로비율. outputX / outputY로 하면 된다.
     */
    private int aspectY = 600;

    /**
     * 이미지 크롭 여부. false일 경우는 원본을 그대로 가져온다.
     */
    boolean needCrop = true;

    /**
     * 이미지를 가져오다가 progress 띄워야 할 경우
     */
    ProgressDialog progressDialog;

    /**
     * 이미지 가져오는 소스 카메라 / 앨범 / 검색 중 하나
     */
    private int source;

    /**
     * Selected image path from album
     */
    private String tempAlbumPath;

    /**
     * Selected image path from search
     */
    String tempSearchPath;

    /**
     * Name of the file the selected photo is copied or cropped to,
     * in beat_camera_yyyyMMddhhmmssSSS.jpg format.
     */
    String targetFileName;

    /**
     * Never added to a layout; it only gives ImageLoader a target view so the search image gets
     * downloaded, and the Bitmap is taken from onLoadingComplete.
     */
    private final ImageView dummyIv;

    public PhotoChooser(final Activity activity, boolean needCrop) {
        this.needCrop = needCrop;
        // The matching PlayHeadShowEvent is posted by onActivityResult for each result it accepts.
        EventBus.getDefault().post(new PlayHeadHideEvent(true));
        this.dummyIv = new ImageView(activity);
        // Held weakly so this chooser does not keep a finished activity alive; the methods here
        // call getActivity() without null checks, so the activity must still exist when they run.
        setActivity(activity);
    }

    final Activity getActivity() {
        // Returns null both when no activity was set and when the referenced activity has been
        // garbage collected.
        return this.activity != null ? this.activity.get() : null;
    }

    private void setActivity(final Activity activity) {
        // showAlbum replaces it, so later results use whichever activity started the most recent
        // pick.
        this.activity = new WeakReference<>(activity);
    }

    private boolean adjustOrientation = false;
    /**
     * 앨범에서 사진 고르기
     */
    public final void showAlbum(final Activity activity) {
        // hh is the 12-hour hour field; the whole pattern yields 17 digits (4+2+2+2+2+2+3).
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        // Cutting the extension off "beat_camera.jpg" leaves "beat_camera", so "%s_%s.jpg" gives
        // beat_camera_, then the 17 timestamp digits, then .jpg.
        this.targetFileName = String.format("%s_%s.jpg", "beat_camera.jpg".substring(0, "beat_camera.jpg".lastIndexOf('.')), sdf.format(new Date()));
        setActivity(activity);
        // 1 marks the album source, so requestCropPhoto crops tempAlbumPath once onActivityResult
        // has filled it.
        this.source = 1;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");
        // Request code 5 is routed to the album branch of onActivityResult.
        getActivity().startActivityForResult(intent, 5);
    }

    /**
     * 외부 temp file 생성자
     */
    File getPhotoTempFile(String type, String fileName) {
        File ret;
        BeatApp app = BeatApp.getInstance();

        // When the external images folder is null, the else branch puts the file in the app's
        // internal cache directory, and type is ignored.
        File folder = app.getExternalImagesFolder();
        if (folder != null) {
            // check image directories
            if (!folder.exists() && BeatApp.isAvailableExternalMemory()) {
                // Runs only when the images folder is missing and external storage is available;
                // it builds /Android/data/<package>, its cache and images/camera folders under
                // external storage, creating each one only if absent.
                File cache = new File(BeatApp.getExternalStorageDirectory(), "/Android/data/" + app.getPackageName());
                if (cache.exists() == false) {
                    cache.mkdirs();
                }
                File cache2 = new File(cache.getAbsolutePath() + "/cache");
                if (cache2.exists() == false) {
                    cache2.mkdirs();
                }
                File images = new File(cache.getAbsoluteFile() + "/images/camera");
                if (images.exists() == false) {
                    images.mkdirs();
                }
                // A .nomedia file tells the Android media scanner to skip that folder, so the
                // temporary images are not indexed; if it cannot be created, the failure is only
                // logged.
                File nomediaFile = new File(cache2, ".nomedia");
                if (nomediaFile.exists() == false) {
                    try {
                        nomediaFile.createNewFile();
                    } catch (IOException e) {
                        Log.e("beat.app", "createCacheFolder", e);
                    }
                }
            }
            // type is a path segment with a leading slash, so folder /x, type "/cache" and name
            // a.jpg give /x/cache/a.jpg; only the path is built here and no file is created.
            File file = new File(folder.getAbsolutePath() + type + "/", fileName);
            String.format("getPhotoTempFile(), folder is NOT null, file.getPath(%s)", file.getPath());
            ret = file;
        }
        else {
            File file = new File(getActivity().getCacheDir().getAbsolutePath(), fileName);
            String.format("getPhotoTempFile(), folder is null, file.getPath(%s)", file.getPath());
            ret = file;
        }
        return ret;
    }

    /**
     * 사진 crop 요청
     */
    void requestCropPhoto() {
        String cropFilePath = null;
        // source is 0 until showAlbum or a search result sets it, so a call before then reaches
        // default and throws.
        switch (this.source) {
            // Source 2 sets no path, so cropFilePath stays null; new File(null) below throws
            // NullPointerException, and the catch logs it and returns without starting a crop.
            case 2:
                break;
            case 1:
                cropFilePath = tempAlbumPath;
                break;
            case 3:
                cropFilePath = tempSearchPath;
                break;
            default:
                // Thrown rather than ignored, so an unknown source propagates out of
                // onActivityResult.
                RuntimeException e = new RuntimeException("Unknown source");
                Log.e("PhotoChooser", "Unknown source", e);
                throw e;
        }

        File source;
        try {
            source = new File(cropFilePath);
        } catch (Exception e) {
            Log.e("PhotoChooser", "Unable to open file", e);
            return;
        }
        // The crop writes to "/cache" under targetFileName, the same file that request 4 in
        // onActivityResult decodes afterwards.
        checkBlackListDeviceBeforeCrop(source, targetFileName);
    }

    private void checkBlackListDeviceBeforeCrop(File file, String name) {
        File target;
        try {
            // Resolved first, so a failure to build the output path aborts before any activity is
            // started.
            target = getPhotoTempFile("/cache", name);
            String.format("requestCropPhoto: %s", target.getAbsolutePath());
        } catch (Exception e) {
            Log.e("PhotoChooser", "checkBlackListDeviceBeforeCrop", e);
            return;
        }

        targetFileName = name;

        Uri uri = Uri.fromFile(file);
        Uri saveUri = Uri.fromFile(target);

        String.format("checkBlackListDeviceBeforeCrop: FILE(%s)", file.getAbsolutePath());
        String.format("checkBlackListDeviceBeforeCrop: TARGET(%s)", target.getAbsolutePath());

        // Upper-cased because every blacklist entry below is upper case.
        String currentModel = Build.MODEL.toUpperCase();
        String.format("currentModel:   %s", currentModel);
        // Devices whose system crop activity is not used
        boolean isBlacklist = Build.MANUFACTURER.equalsIgnoreCase("Motorola");
        if (isBlacklist == false) {
            // Matching is by substring: a model such as "Nexus 5" becomes "NEXUS 5" and matches
            // "NEXUS", and any model containing "IM" matches too.
            String[] blackList = {"SHW", "GT-P7", "NEXUS", "HTC", "IM"};
            for (String model : blackList) {
                if (currentModel.contains(model)) {
                    isBlacklist = true;
                    break;
                }
            }
        }

        // Blacklisted devices get the app's ImageCropActivity, with source path, target path and
        // output size as extras; all others get the system crop intent, which writes to saveUri
        // via EXTRA_OUTPUT. Both use request code 4, so their results share one branch of
        // onActivityResult.
        if (isBlacklist) {
            Intent intent = new Intent(getActivity(), ImageCropActivity.class);
            intent.putExtra("image_path", file.getAbsolutePath());
            intent.putExtra("image_crop_target_path", target.getAbsolutePath());
            intent.putExtra("image_crop_output_x", outputX);
            intent.putExtra("image_crop_output_y", outputY);
            getActivity().startActivityForResult(intent, 4);
            Log.e("PhotoChooser", "NOT IMPLEMENTED");
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
            // aspectX and aspectY are both 600, a 1:1 ratio, so the crop frame is square.
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            intent.putExtra("scale", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
            getActivity().startActivityForResult(intent, 4);
        }
    }

    /**
     * Starts at 0, so the first result always passes the 150 ms check.
     */
    private long lastActivityResultTime = 0;
    /**
     * A concrete Activity should be calling this method on its onActivityResult
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays false for results dropped by the time check and for request codes that no case
        // handles, so the caller can pass those on.
        boolean ret = false;

        // Ignore results that arrive within 150ms of the previous one
        if (System.currentTimeMillis() - lastActivityResultTime < 150) {
            ret = false;
        } else {
            // Updated only when a result is accepted, so any result that arrives less than 150 ms
            // after the last accepted one is dropped.
            lastActivityResultTime = System.currentTimeMillis();

            EventBus.getDefault().post(new PlayHeadShowEvent());

            switch (requestCode) {
                case 6:
                    if (data != null) {
                        String.format("onActivityResultPhotoUpload(), CAMERA uri(%s)", data.getData());
                    }
                    if (resultCode==Activity.RESULT_OK){
                        String.format("onActivityResultPhotoUpload(), CAMERA RESULT_OK : %s %s", targetFileName, onCapturedListener);
                        // With cropping, requestCropPhoto picks its path from source, not from
                        // this camera result.
                        if (needCrop) {
                            requestCropPhoto();
                        } else if (onCapturedListener != null && targetFileName != null) {
                            // Without cropping, the listener gets the "/camera" file named
                            // targetFileName.
                            File file = getPhotoTempFile("/camera", targetFileName);
                            // These options, with inSampleSize 8, go to ImageUtil.decodeFile; in
                            // BitmapFactory that value decodes each side at one eighth, e.g.
                            // 4000x3000 becomes 500x375, while the file given to the listener
                            // stays full size.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 8;        // Crop이 false일 경우 Original 이미지지만, 그래도 Scale을 맞춰서 return
                            Bitmap bitmap = ImageUtil.decodeFile(file.getAbsolutePath(), options, false);
                            onCapturedListener.onCaptured(file, bitmap);
                        }
                    }
                    // Reported as handled even when the camera was cancelled, because the request
                    // code is one this chooser owns.
                    ret = true;
                    break;
                case 5:
                    if (resultCode==Activity.RESULT_OK){
                        Uri uri = data.getData();
                        String.format("onActivityResultAlbumUpload(), ALBUM getData uri(%s)", uri);
                        if(uri != null) {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};

                            // Asks the MediaStore for the DATA column, the file path of the picked
                            // image, for the returned URI.
                            Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                                // This can be null when the provider keeps no path for the item;
                                // for gallery3d URIs the code below then copies the content to a
                                // temp file instead.
                                tempAlbumPath = cursor.getString(columnIndex);
                                cursor.close();
                                
                                if (tempAlbumPath == null && uri.toString().contains("/com.google.android.gallery3d.")) {
                                    // Google gallery 로 가져온 파일은 MediaStore.Images.Media.DATA 정보가 없음
                                    try {
                                        // createTempFile puts the copy in the default temp
                                        // directory, and deleteOnExit removes it only when the JVM
                                        // exits.
                                        File temp = File.createTempFile("beat", ".image");
                                        temp.deleteOnExit();
                                        InputStream in = getActivity().getContentResolver().openInputStream(uri);
                                        FileOutputStream out = new FileOutputStream(temp);
                                        try {
                                            IOUtils.copy(in, out);
                                        } finally {
                                            // closeQuietly ignores errors while closing, so a
                                            // failed close cannot undo a finished copy.
                                            IOUtils.closeQuietly(in, out);
                                        }
                                        tempAlbumPath = temp.getAbsolutePath();
                                    } catch (IOException e) {
                                        Log.e("PhotoChooser", "copyGalleryPath failed", e);
                                    }
                                }
                                String.format("onActivityResultAlbumUpload(), ALBUM tempAlbumPath(%s)", tempAlbumPath);

                                // Cropping works from tempAlbumPath through source 1; if that path
                                // is still null, requestCropPhoto's catch returns without
                                // cropping.
                                if (needCrop) {
                                    requestCropPhoto(); // call onActivityResult_RESULT_CROP_PHOTO
                                } else {
                                    if (onCapturedListener != null) {
                                        try {
                                            // Without cropping, the picked file is copied to
                                            // "/cache" under targetFileName, and the listener gets
                                            // that copy rather than the album file.
                                            File file = getPhotoTempFile("/cache", targetFileName);
                                            File source = new File(tempAlbumPath);
                                            FileChannel inChannel = null;
                                            FileChannel outChannel = null;
                                            FileInputStream in = null;
                                            FileOutputStream out = null;
                                            try {
                                                in = new FileInputStream(source);
                                                out = new FileOutputStream(file);

                                                inChannel = in.getChannel();
                                                outChannel = out.getChannel();
                                                // transferTo copies through the two file channels
                                                // from offset 0, using in.available() as the byte
                                                // count.
                                                inChannel.transferTo(0, in.available(), outChannel);
                                            } catch (Exception e) {
                                                Log.e("PhotoChooser", "copyFile()", e);
                                                // Rethrown after logging, so the outer catch skips
                                                // decoding and the listener is not called.
                                                throw e;
                                            } finally {
                                                // Each stream is closed in its own try, so a failure
                                                // closing the input still lets the output close;
                                                // closing a stream also closes its channel.
                                                if (in != null) {
                                                    try {
                                                        in.close();
                                                    } catch (IOException e) {
                                                        Log.e("PhotoChooser", "copyFile()", e);
                                                    }
                                                }
                                                if (out != null) {
                                                    try {
                                                        out.close();
                                                    } catch (IOException e) {
                                                        Log.e("PhotoChooser", "copyFile()", e);
                                                    }
                                                }
                                            }

                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 8;        // Crop이 false일 경우 Original 이미지지만, 그래도 Scale을 맞춰서 return
                                            Bitmap bitmap = ImageUtil.decodeFile(file.getAbsolutePath(), options, false);
                                            onCapturedListener.onCaptured(file, bitmap);
                                        } catch (Exception e) {
                                            // Any failure in copying or decoding is logged, and
                                            // the listener is not called.
                                            Log.e("PhotoChooser", "onActivityResultAlbumUpload", e);
                                        }
                                    }
                                }
                            }
                            else {
                                // When the cursor is null or empty, the URI content is copied into
                                // "/cache" under targetFileName and decoded at full size, with no sampling.
                                if (cursor != null) {
                                    cursor.close();
                                }
                                Log.w("PhotoChooser", "onActivityResultAlbumUpload(), cursor is invalid");
                                if (onCapturedListener != null) {
                                    try {
                                        File target = getPhotoTempFile("/cache", targetFileName);
                                        // Reads the picked content through the ContentResolver,
                                        // which needs no file path, so this fallback still works
                                        // when the cursor gave none.
                                        InputStream in = getActivity().getContentResolver().openInputStream(uri);
                                        FileOutputStream out = new FileOutputStream(target);
                                        try {
                                            IOUtils.copy(in, out);
                                        } finally {
                                            IOUtils.closeQuietly(in, out);
                                        }
                                        String.format("onActivityResultAlbumUpload(), CHECKPOINT!! target.getAbsolutePath(%s)", target.getAbsolutePath());
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        Bitmap bitmap = ImageUtil.decodeFile(target.getAbsolutePath(), options, false);
                                        onCapturedListener.onCaptured(target, bitmap);
                                    } catch (Exception e) {
                                        Log.e("PhotoChooser", "onActivityResultAlbumUpload()", e);
                                    }
                                }
                            }
                        }
                    }
                    // Set even when the pick was cancelled or returned no URI.
                    ret = true;
                    break;
                case 4:
                    // Decoded before resultCode is checked, so even a cancelled crop reads the
                    // target file and may rescale it.
                    File file = getPhotoTempFile("/cache", targetFileName);
                    Bitmap bitmap = ImageUtil.decodeFile(file.getAbsolutePath(), null);
                    if (bitmap == null) {
                        Log.e("PhotoChooser", String.format("onActivityResultCropPhoto(), photo is null -> %s", targetFileName));
                    } else {
                        String.format("onActivityResultCropPhoto(), photo %s, w: %s h: %s", file.getAbsolutePath(), bitmap.getWidth(), bitmap.getHeight());
                    }
                    // A result smaller than the configured output in either side is passed to
                    // ImageUtil.scaleBitmap with outputX and outputY, then saved as JPEG at
                    // quality 95 over the same file; e.g. a 400x600 crop has width under 600, so
                    // it is rescaled and saved again.
                    if (bitmap != null && (bitmap.getWidth() < outputX || bitmap.getHeight() < outputY)) {
                        bitmap = ImageUtil.scaleBitmap(bitmap, outputX, outputY);
                        String.format("onActivityResultCropPhoto() - Rescaled bitmap and save again. w: %d h: %d", bitmap.getWidth(), bitmap.getHeight());
                        ImageUtil.saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG, 95);
                        file = new File(file.getAbsolutePath());
                    }
                    // Only a successful crop reaches the listener, and bitmap can be null here if
                    // decoding failed.
                    if (resultCode==Activity.RESULT_OK){
                        String.format("onActivityResultCropPhoto(), CAMERA RESULT_OK : %s %s", targetFileName, onCapturedListener);
                        if (onCapturedListener != null) {
                            onCapturedListener.onCaptured(file, bitmap);
                        }
                    }
                    ret = true;
                    break;
                // Case 7 hands the image to ImageLoader and reports the search result as
                // handled.
                case 7:
                    // Loading starts only when the result has extras and a listener exists; in
                    // every case the result is still reported as handled.
                    if (resultCode == Activity.RESULT_OK && data.getExtras() != null && onCapturedListener != null) {
                        MixImage image;
                        image = data.getExtras().getParcelable("image");
                        if (image != null) {
                            new StringBuilder("Image selected: ").append(image.toString());
                            // displayImage loads asynchronously, so onActivityResult returns true
                            // before the image is saved or cropped; the callbacks below finish the
                            // flow.
                            ImageLoader.getInstance().displayImage(image.getUrl(), dummyIv, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    // Created when loading starts and dismissed in each of the
                                    // other three callbacks.
                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage(getActivity().getString(R.string.loading_image));
                                    progressDialog.show();
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    progressDialog.dismiss();
                                    BeatToastDialog.showError(R.string.load_image_failed);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    String.format("Image loaded: %s", imageUri);
                                    progressDialog.dismiss();
                                    File file;
                                    try {
                                        // The image is saved under "/cache" with targetFileName,
                                        // and source becomes 3 so requestCropPhoto crops this
                                        // saved file.
                                        file = getPhotoTempFile("/cache", targetFileName);
                                        tempSearchPath = file.getAbsolutePath();
                                        source = 3;
                                        FileOutputStream fos = new FileOutputStream(file);
                                        try {
                                            // Written as PNG, which is lossless, so the quality
                                            // value 90 has no effect.
                                            loadedImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
                                        } finally {
                                            fos.close();
                                        }
                                    }
                                    catch (Exception ex) {
                                        Log.e("PhotoChooser", "Cannot save file", ex);
                                        // Wrapped in an unchecked exception because
                                        // onLoadingComplete cannot declare checked ones; neither
                                        // the crop nor the listener runs after it.
                                        throw new RuntimeException(ex);
                                    }
                                    if (needCrop) {
                                        requestCropPhoto();
                                    } else {
                                        // Without cropping, the listener gets the full loaded
                                        // bitmap rather than a sampled decode of the saved file.
                                        onCapturedListener.onCaptured(file, loadedImage);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    progressDialog.dismiss();
                                    BeatToastDialog.showError(R.string.load_image_failed);
                                }
                            });
                        }
                    }
                    ret = true;
                    break;
            }
        }
        return ret;
    }
}
