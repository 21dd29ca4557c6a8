/*
 * Runs the feedback form. The user writes a message, enters a phone number, and can attach a
 * picture. Tapping the image opens a camera/gallery chooser whose results are passed to the
 * ImageUtil crop helper, which calls back into this class as its CropHandler and stores the
 * cropped bitmap. Submit checks the fields, builds the form map, and posts it with VolleyRequest
 * to UrlUtil.FEEDBACK. On success it opens SuggestionsSuccessActivity and closes this screen.
 */
package cad.my.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.utils.ImageUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SuggestionsActivity extends Activity implements View.OnClickListener,ImageUtil.CropHandler {

    private EditText suggestion_text,suggestion_phone;
    private ImageView suggestion_image;
    /**
     * Null until a crop result arrives; while it is null, getParams_2 leaves out the image field.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);
        findViewById();
    }

    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));

        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setText("意见反馈");
        tv_center.setTextColor(Color.WHITE);
        tv_center.setVisibility(View.VISIBLE);

        Button btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        suggestion_text = (EditText)findViewById(R.id.suggestion_text);
        suggestion_phone = (EditText)findViewById(R.id.suggestion_phone);
        suggestion_image = (ImageView)findViewById(R.id.suggestion_image);
        suggestion_image.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_left:
                finish();
                break;
            case R.id.suggestion_image:
                mShowHeadDialog();
                break;
            case R.id.btn_submit:
                // The content is checked before the phone. For example, an empty message shows the
                // content toast even when the phone is also wrong.
                if (suggestion_text.getText().toString().length()>0){
                    // Only the character count is tested: a 10-character entry is rejected, and
                    // any 11-character entry passes.
                    if (suggestion_phone.getText().toString().length()==11){
                        // The map is built at tap time, so the attached bitmap is compressed and
                        // encoded only when the user submits.
                        VolleyRequest.getInstance(SuggestionsActivity.this).postStringRequest(UrlUtil.FEEDBACK,getParams_2(), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                Intent intent = new Intent(SuggestionsActivity.this,SuggestionsSuccessActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onError(VolleyError volleyError) {

                            }
                        });
                    }else{
                        ToastUtils.showShortToastSafe(this,"请填写正确的手机号");
                    }
                }else{
                    ToastUtils.showShortToastSafe(this,"请填写内容");
                }
                break;
        }
    }
    /**
     * Sends the keys user_phone and feed_content, plus feed_img only when an image has been
     * attached.
     */
    private Map<String, String> getParams_2(){
        Map<String, String> map = new HashMap<>();
        map.put("user_phone",suggestion_phone.getText().toString());
        map.put("feed_content",suggestion_text.getText().toString());
        if (mBitmap != null ) {
            map.put("feed_img",Bitmap2StrByBase64(mBitmap));
        }
        return map;
    }
    /**
     * Offers three buttons: the positive one opens the camera, the negative one opens the gallery,
     * and the neutral one only dismisses.
     */
    private void mShowHeadDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent cameraIntent = ImageUtil.getCropHelperInstance()
                                .buildCameraIntent();
                        // The camera and gallery request codes go back to ImageUtil, which reports
                        // the cropped result with its own codes to onPhotoCropped.
                        startActivityForResult(cameraIntent,ImageUtil.REQUEST_CAMERA);
                    }
                })
                .setNegativeButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent galleryIntent = ImageUtil.getCropHelperInstance()
                                .buildGalleryIntent();
                        // The gallery result also returns through onActivityResult to the crop
                        // helper.
                        startActivityForResult(galleryIntent, ImageUtil.REQUEST_GALLERY);
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.show();
    }
    /**
     * Compresses to JPEG at quality 40 into memory and Base64-encodes it with DEFAULT flags, which
     * wrap lines. It prefixes a data-URI header so the server receives a self-describing string.
     */
    public String Bitmap2StrByBase64(Bitmap bit) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);// 参数100表示不压缩
        byte[] bytes = bos.toByteArray();
        return "data:image/jpg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; the helper picks its own request codes. This activity is
        // passed twice, once as the host and once as the CropHandler that receives onPhotoCropped.
        ImageUtil.getCropHelperInstance().sethandleResultListerner(this,requestCode,resultCode,data,this);
    }
    @Override
    public void onPhotoCropped(Bitmap photo, int requesCode) {
        // RESULT_GALLERY and RESULT_CAMERA both set the preview and keep the bitmap for upload;
        // other codes are ignored and leave the earlier image in place.
        switch (requesCode) {
            case ImageUtil.RESULT_GALLERY:
                suggestion_image.setImageBitmap(photo);
                mBitmap = photo;
                break;
            case ImageUtil.RESULT_CAMERA:
                suggestion_image.setImageBitmap(photo);
                mBitmap = photo;
                break;
            default:
                break;
        }
    }

    /**
     * A cancelled crop leaves any earlier image and mBitmap unchanged.
     */
    @Override
    public void onCropCancel() {

    }

    /**
     * A failed crop is ignored, so the previous attachment, if any, is kept.
     */
    @Override
    public void onCropFailed(String message) {

    }

    @Override
    public Activity getContext() {
        return this;
    }
}
