/*
 * Shows the user's profile from the UserModel passed in the "user_info" extra and lets each field
 * be edited before it is posted back. Name, age, phone and email are edited on
 * InformationInputActivity, and the result code that comes back picks which field is updated. Sex,
 * company type, title and working years are picked in a list dialog, and the status field decides
 * which of them the confirm button writes. A new portrait comes from the camera or the gallery
 * through the crop helper and is kept as a bitmap. Leaving by the back arrow or the back key asks
 * whether to save; "是" posts the fields built by getParams_2 and finishes with result 1.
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
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.UserModel;
import cad.common.utils.ConvertUtils;
import cad.common.utils.ImageUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.my.adapter.StringListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账号信息
 */

public class AccountInformationActivity extends BaseActivity implements View.OnClickListener, ImageUtil.CropHandler {
    private TextView tv_name;
    private TextView tv_age;
    private TextView tv_sex;
    private TextView tv_company_type;
    private TextView tv_title;
    private TextView tv_working_life;
    private TextView tv_phone;
    private TextView tv_e_mail_address;
    /**
     * Items shown in the list dialog that is open now. It is rebuilt on each sex, company, title
     * or working-years click, and the working-years confirm reads its text from it.
     */
    private List<String> list;
    /**
     * Which field the list dialog's confirm button writes: 1 sex, 2 company type, 3 title, 4
     * working years. It is set in onClick before showDialog is called.
     */
    private int status;
    /**
     * Index of the row picked in the open list dialog. It is reset to 0 each time a dialog opens,
     * so confirming without a tap takes the first row.
     */
    private int position;
    /**
     * Set only when a company type is confirmed in this session. getParams_2 sends its id, and
     * sends no company at all while it is null.
     */
    private UserModel.TypeBean mTypeBean;
    /**
     * Set only when a title is confirmed in this session. getParams_2 sends its position_id, and
     * sends no title at all while it is null.
     */
    private UserModel.PositionBean mPositionBean;
    private UserModel mUserModel;
    /**
     * Cropped portrait waiting to be uploaded. It stays null unless a crop succeeds, and in that
     * case getParams_2 leaves the portrait out of the request.
     */
    private Bitmap mBitmap;
    private CircleImageView image_head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_information);
        // Must run before initData, because initData writes into the views that are looked up
        // here.
        findViewById();
        initData();
    }

    /**
     * 查找控件ID
     */
    private void findViewById() {
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(getResources().getColor(R.color.colorBlueText));//设置标题背景颜色
        ImageView image_left = (ImageView) findViewById(R.id.image_left);//最左侧按钮
        image_left.setImageResource(R.mipmap.arrow_left_w);//设置箭头图片
        image_left.setVisibility(View.VISIBLE);//设置控件显示
        image_left.setOnClickListener(this);//设置点击事件
        TextView tv_center = (TextView) findViewById(R.id.tv_center);//中间标题
        tv_center.setText("帐号信息");//设置标题内容
        tv_center.setTextColor(Color.WHITE);//设置标题文字颜色
        tv_center.setVisibility(View.VISIBLE);//设置控件显示

        LinearLayout linear_head = (LinearLayout) findViewById(R.id.linear_head);
        linear_head.setOnClickListener(this);
        image_head = (CircleImageView) findViewById(R.id.image_head);
        LinearLayout linear_name = (LinearLayout) findViewById(R.id.linear_name);
        linear_name.setOnClickListener(this);
        tv_name = (TextView) findViewById(R.id.tv_name);
        LinearLayout linear_age = (LinearLayout) findViewById(R.id.linear_age);
        linear_age.setOnClickListener(this);
        tv_age = (TextView) findViewById(R.id.tv_age);
        LinearLayout linear_sex = (LinearLayout) findViewById(R.id.linear_sex);
        linear_sex.setOnClickListener(this);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        LinearLayout linear_company_type = (LinearLayout) findViewById(R.id.linear_company_type);
        linear_company_type.setOnClickListener(this);
        tv_company_type = (TextView) findViewById(R.id.tv_company_type);
        LinearLayout linear_title = (LinearLayout) findViewById(R.id.linear_title);
        linear_title.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        LinearLayout linear_working_life = (LinearLayout) findViewById(R.id.linear_working_life);
        linear_working_life.setOnClickListener(this);
        tv_working_life = (TextView) findViewById(R.id.tv_working_life);
        LinearLayout linear_phone = (LinearLayout) findViewById(R.id.linear_phone);
        linear_phone.setOnClickListener(this);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        LinearLayout linear_e_mail_address = (LinearLayout) findViewById(R.id.linear_e_mail_address);
        linear_e_mail_address.setOnClickListener(this);
        tv_e_mail_address = (TextView) findViewById(R.id.tv_e_mail_address);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mUserModel = (UserModel) getIntent().getSerializableExtra("user_info");
        // Loads the saved portrait into the round image view, with the default avatar resource as
        // the fallback image.
        VolleyRequest.getInstance(getContext()).imageLoad(mUserModel.data.user_portrait, image_head, R.mipmap.morentouxiang0);
        // The name is set only when it is non-empty, so an empty name keeps the text the layout
        // already shows. The other fields below are set as they come.
        if (!TextUtils.isEmpty(mUserModel.data.user_name)) {
            tv_name.setText(mUserModel.data.user_name);
        }
        tv_age.setText(mUserModel.data.user_age);
        tv_sex.setText(mUserModel.data.user_sex);
        tv_company_type.setText(mUserModel.data.user_company);
        tv_title.setText(mUserModel.data.user_position);
        tv_working_life.setText(mUserModel.data.user_working_time);
        tv_phone.setText(mUserModel.data.user_contact_phone);
        tv_e_mail_address.setText(mUserModel.data.user_email);
    }

    /**
     * 设置点击事件
     *
     * @param view 被点击的控件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_head:
                mShowHeadDialog();
                break;
            case R.id.linear_name:
                // Type 1 tells the input screen this is the name, and request code 1 pairs with
                // it. The current text is sent as "text" unless it is still the "未填写" placeholder.
                Intent nameIntent = new Intent(this, InformationInputActivity.class);
                nameIntent.putExtra("type", 1);
                if (!tv_name.getText().toString().equals("未填写")) {
                    nameIntent.putExtra("text", tv_name.getText().toString());
                }
                startActivityForResult(nameIntent, 1);
                break;
            case R.id.linear_age:
                Intent ageIntent = new Intent(this, InformationInputActivity.class);
                ageIntent.putExtra("type", 2);
                if (!tv_age.getText().toString().equals("未填写")) {
                    ageIntent.putExtra("text", tv_age.getText().toString());
                }
                startActivityForResult(ageIntent, 2);
                break;
            case R.id.linear_sex:
                // Fixed two-row list. With two rows or fewer, showDialog shrinks the list
                // container to 100dp. Row 0 confirms as "男" and any other row as "女".
                list = new ArrayList<>();
                list.add("男");
                list.add("女");
                status = 1;
                showDialog(list);
                break;
            case R.id.linear_company_type:
                list = new ArrayList<>();
                // Rows follow the order of mUserModel.type, so the picked index can be used to
                // look up the TypeBean again on confirm.
                for (int i = 0; i < mUserModel.type.size(); i++) {
                    list.add(mUserModel.type.get(i).name);
                }
                status = 2;
                showDialog(list);
                break;
            case R.id.linear_title:
                list = new ArrayList<>();
                // Rows follow the order of mUserModel.position, so the picked index maps straight
                // back to its PositionBean on confirm.
                for (int i = 0; i < mUserModel.position.size(); i++) {
                    list.add(mUserModel.position.get(i).position_name);
                }
                status = 3;
                showDialog(list);
                break;
            case R.id.linear_working_life:
                // The chosen label is stored and sent as plain text, with no code. For example,
                // picking row 2 sends "5-10年" as user_working_time.
                list = new ArrayList<>();
                list.add("1-3年");
                list.add("3-5年");
                list.add("5-10年");
                list.add("10年以上");
                status = 4;
                showDialog(list);
                break;
            case R.id.linear_phone:
                Intent phoneIntent = new Intent(this, InformationInputActivity.class);
                phoneIntent.putExtra("type", 3);
                if (!tv_phone.getText().toString().equals("未填写")) {
                    phoneIntent.putExtra("text", tv_phone.getText().toString());
                }
                startActivityForResult(phoneIntent, 3);
                break;
            case R.id.linear_e_mail_address:
                Intent emailIntent = new Intent(this, InformationInputActivity.class);
                emailIntent.putExtra("type", 4);
                if (!tv_e_mail_address.getText().toString().equals("未填写")) {
                    emailIntent.putExtra("text", tv_e_mail_address.getText().toString());
                }
                startActivityForResult(emailIntent, 4);
                break;
            case R.id.image_left:
                // The back arrow does not finish the screen directly. It goes through the save
                // prompt, the same way the back key does in onKeyDown.
                updataUser();
                break;
        }
    }

    /**
     * 更新用户信息
     */
    private void updataUser() {
        // Nothing is sent until "是" is pressed. A successful post shows a toast, sets result 1 and
        // finishes. "否" finishes without posting anything.
        Dialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VolleyRequest.getInstance(AccountInformationActivity.this)
                                .postStringRequest(UrlUtil.UPDATE_USER, getParams_2(), new VolleyRequest.onRequestListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        ToastUtils.showLongToast(AccountInformationActivity.this, "修改成功");
                                        setResult(1);
                                        finish();
                                    }

                                    @Override
                                    public void onError(VolleyError volleyError) {

                                    }
                                });
                    }
                })
                .setNeutralButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setTitle("是否保存修改").create();
        dialog.show();
    }

    /**
     * 显示上传头像选择框
     */
    private void mShowHeadDialog() {
        // The three buttons are take a photo, choose from the album and cancel. Either image path
        // returns through onActivityResult and then onPhotoCropped.
        Dialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent cameraIntent = ImageUtil.getCropHelperInstance().buildCameraIntent();
                        // The camera and gallery request codes end up in the default branch of
                        // onActivityResult, which hands them to the crop helper.
                        startActivityForResult(cameraIntent, ImageUtil.REQUEST_CAMERA);
                    }
                })
                .setNegativeButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent galleryIntent = ImageUtil.getCropHelperInstance().buildGalleryIntent();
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
     * 设置Dialog内容
     */
    private void showDialog(final List<String> list) {
        // One dialog serves all four pickers. Its confirm button switches on the status field, so
        // status must be set before this is called.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);// 创建自定义样式dialog
        dialog.setContentView(dialogView);// 设置布局
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // The width is 80% of the screen's width. For example, a display 1080 px wide gives a
        // dialog 864 px wide.
        layoutParams.width = (int) (display.getWidth() * 0.8); // 设置为屏幕的宽度的百分比
        dialog.show();//显示Dialog

        ListView listView = (ListView) dialogView.findViewById(R.id.listView);//列表View
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.linear_list);
        // Short lists, such as the two sex options, get a fixed 100dp container. Longer lists keep
        // the height the layout gives them.
        if (list.size() <= 2) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(this, 100));
            linearLayout.setLayoutParams(params);
        }
        final StringListAdapter adapter = new StringListAdapter(this, list);
        listView.setAdapter(adapter);//设置列表适配器
        // Highlights row 0 to match the position reset on the next line, so what is highlighted
        // and what will be confirmed start out the same.
        adapter.setChangeColor(0);
        position = 0;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only records and highlights the tap. The views are not changed until the confirm
                // button is pressed.
                position = i;
                adapter.setChangeColor(i);
            }
        });
        Button btn_determine = (Button) dialogView.findViewById(R.id.btn_determine);//确定按钮
        btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (status) {
                    case 1:
                        tv_sex.setText(position == 0 ? "男" : "女");
                        break;
                    case 2:
                        // The bean is kept as well as its name, because getParams_2 sends the
                        // bean's id rather than the text shown.
                        mTypeBean = mUserModel.type.get(position);
                        tv_company_type.setText(mTypeBean.name);
                        break;
                    case 3:
                        mPositionBean = mUserModel.position.get(position);
                        tv_title.setText(mPositionBean.position_name);
                        break;
                    case 4:
                        // Reads from the list passed in, which in this case holds the
                        // working-years labels.
                        tv_working_life.setText(list.get(position));
                        break;
                }
                dialog.dismiss();
            }
        });
        ImageView image_guanbi = (ImageView) dialogView.findViewById(R.id.image_guanbi);//关闭图片
        image_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 设置修改用户信息时的上传的参数
     *
     * @return 参数列表
     */
    private Map<String, String> getParams_2() {
        // Builds the form body for UrlUtil.UPDATE_USER. Most fields are sent as the text on
        // screen, while company and title are sent as ids and only when they were picked in this
        // session.
        Map<String, String> map = new HashMap<>();
        // The empty-string concatenation turns user_id into text, whatever its field type.
        map.put("user_id", "" + mUserModel.data.user_id);
        if (mBitmap != null) {
            map.put("user_portrait", Bitmap2StrByBase64(mBitmap));
        }
        // Placeholder texts such as "未填写" are not filtered here, so they are sent as they appear
        // on screen.
        map.put("user_name", tv_name.getText().toString());
        map.put("user_age", tv_age.getText().toString());
        // "请选择" is the unselected placeholder and is left out, as is an empty text (a profile
        // loaded with no sex). Otherwise the sex is sent as a code: "1" for "男" and "2" for
        // anything else.
        if (tv_sex.length() > 0 && !tv_sex.getText().toString().equals("请选择")) {
            map.put("user_sex", tv_sex.getText().toString().equals("男") ? "1" : "2");
        }
        if (mTypeBean != null) {
            map.put("user_company", "" + mTypeBean.id);
        }
        if (mPositionBean != null) {
            map.put("user_position", "" + mPositionBean.position_id);
        }
        map.put("user_working_time", tv_working_life.getText().toString());
        map.put("user_contact_phone", tv_phone.getText().toString());
        map.put("user_email", tv_e_mail_address.getText().toString());
        return map;
    }

    /**
     * 将bitmap转为字符串
     */
    public String Bitmap2StrByBase64(Bitmap bitmap) {
        // Compresses to JPEG at quality 40 and Base64-encodes the bytes behind a
        // "data:image/jpg;base64," prefix. Base64.DEFAULT puts line breaks into long output.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
        byte[] bytes = bos.toByteArray();
        return "data:image/jpg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Any code other than the two below is ignored, which leaves the current portrait and mBitmap
     * as they were.
     */
    @Override
    public void onPhotoCropped(Bitmap photo, int requesCode) {
        switch (requesCode) {
            // RESULT_GALLERY and RESULT_CAMERA are the codes the crop helper reports back. Both
            // save the cropped photo, which is then uploaded on save.
            case ImageUtil.RESULT_GALLERY:
                image_head.setImageBitmap(photo);
                mBitmap = photo;
                break;
            case ImageUtil.RESULT_CAMERA:
                image_head.setImageBitmap(photo);
                mBitmap = photo;
                break;
        }
    }

    @Override
    public void onCropCancel() {

    }

    @Override
    public void onCropFailed(String message) {

    }

    @Override
    public Activity getContext() {
        return this;
    }

    /**
     * 从Activity返回是调用该方法，获取结果和设置结果
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the result code, not the request code. Result codes 1 to 4 put the
        // returned "data" extra into name, age, phone or email. For example, result 3 replaces the
        // phone text.
        switch (resultCode) {
            case 1:
                tv_name.setText(data.getStringExtra("data"));
                break;
            case 2:
                tv_age.setText(data.getStringExtra("data"));
                break;
            case 3:
                tv_phone.setText(data.getStringExtra("data"));
                break;
            case 4:
                tv_e_mail_address.setText(data.getStringExtra("data"));
                break;
            default:
                ImageUtil.getCropHelperInstance().sethandleResultListerner(this, requestCode, resultCode, data, this);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is caught, since a held key repeats with a count above 0. Returning
        // true stops the default close, so the save prompt decides whether the screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            updataUser();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
