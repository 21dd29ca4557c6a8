/*
 * Handles picking a photo from the camera or the gallery and turning the result into a Bitmap. A
 * caller starts one of the CropHelper intents with the matching request code, then forwards every
 * onActivityResult to sethandleResultListerner. That method ignores other codes and reports cancel
 * or failure. Otherwise it decodes the image and passes it to the CropHandler with a result code
 * saying where it came from. One CropHelper is shared through a lazily created singleton.
 */
package cad.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * 拍照 / 相册选图。调用方用 buildCameraIntent()（请求码 161）或 buildGalleryIntent()（请求码 160）
 * 启动，在 onActivityResult 中交给 sethandleResultListerner，图片解码（缩小到边长不超过 800px）后通过
 * CropHandler.onPhotoCropped 回调：相册为 127，拍照为 128。
 */
public class ImageUtil {

    public static final int REQUEST_GALLERY = 160;
    public static final int REQUEST_CAMERA = 161;
    public static final int RESULT_GALLERY = 127;
    public static final int RESULT_CAMERA = 128;
    /**
     * Limit in pixels for each side of a decoded URI image; decode doubles the sample size until
     * both sides fit.
     */
    private static final int MAX_SIZE = 800;

    private static CropHelper sCropHelper;

    public static synchronized CropHelper getCropHelperInstance() {
        if (sCropHelper == null) {
            sCropHelper = new CropHelper();
        }
        return sCropHelper;
    }

    public interface CropHandler {
        void onPhotoCropped(Bitmap photo, int requestCode);

        void onCropCancel();

        void onCropFailed(String message);

        Activity getContext();
    }

    public static class CropHelper {

        public Intent buildCameraIntent() {
            return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }

        public Intent buildGalleryIntent() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            return intent;
        }

        /**
         * 处理拍照 / 相册的返回结果，其他请求码不处理。
         */
        public void sethandleResultListerner(Activity activity, int requestCode, int resultCode, Intent data, CropHandler handler) {
            if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                handler.onCropCancel();
                return;
            }
            // Any result other than OK or CANCELED, or a missing data Intent, counts as failure.
            if (resultCode != Activity.RESULT_OK || data == null) {
                handler.onCropFailed("获取图片失败");
                return;
            }
            Bitmap bitmap = null;
            try {
                if (data.getData() != null) {
                    bitmap = decode(activity, data.getData());
                } else if (data.getExtras() != null) {
                    // 未指定输出文件时，相机把缩略图放在 "data" 中
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
            } catch (Exception e) {
                // Decode errors are printed and leave bitmap null, which is reported as a failure
                // just below.
                e.printStackTrace();
            }
            if (bitmap == null) {
                handler.onCropFailed("获取图片失败");
                return;
            }
            // The request code is translated: 161 becomes 128 and 160 becomes 127, so handlers see
            // RESULT_CAMERA or RESULT_GALLERY.
            handler.onPhotoCropped(bitmap, requestCode == REQUEST_CAMERA ? RESULT_CAMERA : RESULT_GALLERY);
        }

        private Bitmap decode(Activity activity, Uri uri) throws Exception {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions without allocating pixels. It consumes the
            // stream, so a second stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            InputStream in = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            CloseUtils.closeIO(in);
            int sampleSize = 1;
            // A 3000 x 2000 image goes 1, 2, 4. At 4 it is 750 x 500, within 800, so it is decoded
            // at a quarter of each side.
            while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            in = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            CloseUtils.closeIO(in);
            return bitmap;
        }
    }
}
