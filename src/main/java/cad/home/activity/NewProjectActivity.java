/*
 * Collects a new project's name, type, address, portrait and member list, then posts them to the
 * create endpoint. onCreate puts one founder entry in the member list and fetches the type and
 * address lists into typeData and addressData. The type and address rows open a pick dialog over
 * those lists, or fetch again while a list is still null. A choice is kept as an index, -1 until
 * chosen. The portrait arrives through the crop helper into mBitmap, and the member list comes
 * back from AddProjectMemberActivity under request code 1. The create button checks these fields,
 * may ask for a space name, and sends getCreateParams.
 */
package cad.home.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.AddProModel;
import cad.common.model.ContactsModel;
import cad.common.model.ProAddressModel;
import cad.common.model.ProTypeModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.ImageUtil;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.common.view.DividerItemDecoration;
import cad.home.adapter.AddProjectMemberAdapter;
import cad.my.adapter.StringListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the crop helper's handler so that onActivityResult can pass this activity to the
 * helper and receive onPhotoCropped, onCropCancel and onCropFailed.
 */
public class NewProjectActivity extends BaseActivity implements View.OnClickListener, ImageUtil.CropHandler {
    private TextView et_name;
    private TextView tv_project_type;
    private TextView tv_project_address;
    private TextView tv_project_head;
    private CircleImageView image_project_head;
    private RecyclerView recyclerView;
    private TextView number_of_members;
    private LinearLayout linear_add_project_member;

    /**
     * Null until a crop result arrives; the create button refuses to send while it is null.
     */
    private Bitmap mBitmap;
    /**
     * The adapter and the member screen share this list, and getCreateParams skips its first
     * entry, which onCreate fills with the founder.
     */
    private List<ContactsModel> list;
    private AddProjectMemberAdapter adapter;

    /**
     * Both lists stay null until their request succeeds, and onClick fetches again while they are
     * null.
     */
    private List<ProTypeModel.ProTypeBean> typeData;
    private List<ProAddressModel.ProAddressBean> addressData;
    /**
     * type and address index typeData and addressData, with -1 meaning nothing chosen; item holds
     * the row highlighted in an open pick dialog and is copied into one of them only on confirm.
     */
    private int type = -1;
    private int address = -1;
    private int item = -1;
    /**
     * Carries the member list to the member screen as a Serializable extra and is replaced by the
     * copy that comes back.
     */
    private AddProModel mAddProModel = new AddProModel();
    private Button btn_create;
    /**
     * The "user" preferences, assigned in findViewById and read by the create branch that asks for
     * a space name only once.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_project);
        // Must run before initView, which uses recyclerView and number_of_members bound here.
        findViewById();
        list = new ArrayList<>();
        // A project_founder extra of "0" makes the logged-in user from preferences the founder;
        // any other value takes the name, portrait and agent_phone from the intent extras instead.
        if (getIntent().getStringExtra("project_founder").equals("0")) {
            ContactsModel contactsModel = new ContactsModel(getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_name", ""));
            contactsModel.setImage(getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_portrait", ""));
            contactsModel.setPhone(getSharedPreferences("user",Context.MODE_PRIVATE).getString("user_phone",""));
            list.add(contactsModel);
        } else {
            ContactsModel contactsModel = new ContactsModel(getIntent().getStringExtra("user_name"));
            contactsModel.setImage(getIntent().getStringExtra("user_portrait"));
            contactsModel.setPhone(getIntent().getStringExtra("agent_phone"));
            list.add(contactsModel);
        }
        // Runs after the founder is added, so the counter opens at one member, as "（1/10）".
        initView();
        // Both requests run asynchronously, so a tap on a row can come before they finish; in that
        // case onClick sends the request again instead of opening the dialog.
        getType();
        getAddress();
    }

    /**
     * 获得项目类型
     */
    private void getType() {
        // Posts the user id and on success replaces typeData with the parsed list; an error leaves
        // typeData as it was, so a tap while it is still null retries.
        VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.PROJECT_CATEGORY, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                ProTypeModel mProTypeModel = GsonUtil.getInstance().fromJson(response, ProTypeModel.class);
                typeData = mProTypeModel.data;
            }

            @Override
            public void onError(VolleyError volleyError) {
            }
        });
    }

    /**
     * 获得地址
     */
    private void getAddress() {
        // Same pattern as getType, filling addressData, whose add_name values label the rows and
        // whose add_id is sent on create.
        VolleyRequest.getInstance(getContext()).postStringRequest(UrlUtil.PROJECT_ADDRESS, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                ProAddressModel mProAddressModel = GsonUtil.getInstance().fromJson(response, ProAddressModel.class);
                addressData = mProAddressModel.data;
            }

            @Override
            public void onError(VolleyError volleyError) {
            }
        });
    }

    /**
     * Sends the stored user id as a string; getInt returns 0 when no id is stored, so the value is
     * then "0".
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", "" + getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0));
        return map;
    }

    /**
     * Besides binding views, this styles the title bar, sets the title and registers this activity
     * as click listener for the back arrow, the three picker rows, the add-member row and the
     * create button.
     */
    private void findViewById() {
        mSharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setVisibility(View.VISIBLE);
        tv_center.setText("新建项目");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setVisibility(View.VISIBLE);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setOnClickListener(this);
        et_name = (TextView) findViewById(R.id.et_name);
        findViewById(R.id.linear_project_type).setOnClickListener(this);
        tv_project_type = (TextView) findViewById(R.id.tv_project_type);
        findViewById(R.id.linear_project_address).setOnClickListener(this);
        tv_project_address = (TextView) findViewById(R.id.tv_project_address);
        findViewById(R.id.linear_project_head).setOnClickListener(this);
        tv_project_head = (TextView) findViewById(R.id.tv_project_head);
        image_project_head = (CircleImageView) findViewById(R.id.image_project_head);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        number_of_members = (TextView) findViewById(R.id.number_of_members);
        linear_add_project_member = (LinearLayout) findViewById(R.id.linear_add_project_member);
        linear_add_project_member.setOnClickListener(this);
        btn_create = (Button) findViewById(R.id.btn_create);
        btn_create.setOnClickListener(this);
    }

    private void initView() {
        // The counter shows the list size over a fixed 10; for example, three members read
        // "（3/10）".
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        number_of_members.setText("（" + list.size() + "/10）");
        adapter = new AddProjectMemberAdapter(this, list);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // Tapping a member row removes that entry from the shared list and updates the counter, so
        // the removed member is not sent on create.
        adapter.setOnItemClickLitener(new AddProjectMemberAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                list.remove(position);
                number_of_members.setText("（" + list.size() + "/10）");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
            // Names are copied in typeData order, so the position confirmed in the dialog is also
            // the index into typeData.
            case R.id.linear_project_type:
                if (typeData != null) {
                    List<String> stringList = new ArrayList<>();
                    for (int i = 0; i < typeData.size(); i++) {
                        stringList.add(typeData.get(i).name);
                    }
                    showDialog(stringList, 1);
                }else{
                    getType();
                }
                break;
            // Same as the type row, with add_name labels in addressData order.
            case R.id.linear_project_address:
                if (addressData!=null){
                    List<String> stringList = new ArrayList<>();
                    for (int i = 0; i < addressData.size(); i++) {
                        stringList.add(addressData.get(i).add_name);
                    }
                    showDialog(stringList, 2);
                }else{
                    getAddress();
                }

                break;
            case R.id.linear_project_head:
                mShowHeadDialog();
                break;
            case R.id.linear_add_project_member:
                // Hands the current list to the member screen; the edited list comes back in
                // onActivityResult under request code 1.
                mAddProModel.list = list;
                Intent intent = new Intent(this, AddProjectMemberActivity.class);
                intent.putExtra("data", mAddProModel);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_create:
                // Checks run in order (name, type, address, portrait), and only the first missing
                // field is reported; nothing is sent until all four are present.
                if (TextUtils.isEmpty(et_name.getText().toString())) {
                    ToastUtils.showShortToastSafe(this, "请填写项目名");
                } else if (type == -1) {
                    ToastUtils.showShortToastSafe(this, "请选择类型");
                } else if (address == -1) {
                    ToastUtils.showShortToastSafe(this, "请选择地址");
                } else if (mBitmap == null) {
                    ToastUtils.showShortToastSafe(this, "请添加头像");
                } else {
                    // The first_project extra defaults to 2. A value of 0 asks for a space name, 1
                    // sends an empty one, and any other value, including a missing extra, defers
                    // to the stored preference.
                    if (getIntent().getIntExtra("first_project", 2) == 0) {
                        final EditText editText = new EditText(this);
                        new AlertDialog.Builder(this).setTitle("请输入空间名称").setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button stays off while a create request is in flight,
                                // so a second tap sends no duplicate; the answer turns it on.
                                btn_create.setClickable(false);
                                VolleyRequest.getInstance(NewProjectActivity.this).postStringRequest(UrlUtil.USER_FOUNDER, getCreateParams(editText.getText().toString()), new VolleyRequest.onRequestListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        btn_create.setClickable(true);
                                        ToastUtils.showLongToastSafe(NewProjectActivity.this, "创建成功");
                                        // Result code 2 tells the caller that a project was
                                        // created before this screen closes.
                                        setResult(2);
                                        finish();
                                    }

                                    @Override
                                    public void onError(VolleyError volleyError) {
                                        btn_create.setClickable(true);
                                    }
                                });
                            }
                        }).setNegativeButton("取消", null).show();
                    } else if (getIntent().getIntExtra("first_project", 2) == 1) {
                        // Disabled here for the same reason as in the dialog branch, and turned
                        // back on by either callback.
                        btn_create.setClickable(false);
                        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.USER_FOUNDER, getCreateParams(""), new VolleyRequest.onRequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                btn_create.setClickable(true);
                                ToastUtils.showLongToastSafe(NewProjectActivity.this, "创建成功");
                                setResult(2);
                                finish();
                            }

                            @Override
                            public void onError(VolleyError volleyError) {
                                btn_create.setClickable(true);
                            }
                        });
                    } else {
                        // The stored value defaults to 1, so only a stored 0 asks for a space
                        // name; after a success the value becomes 1 and later projects skip the
                        // prompt.
                        if (mSharedPreferences.getInt("first_project", 1) == 0) {
                            final EditText editText = new EditText(this);
                            new AlertDialog.Builder(this).setTitle("请输入空间名称").setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    btn_create.setClickable(false);
                                    VolleyRequest.getInstance(NewProjectActivity.this).postStringRequest(UrlUtil.USER_FOUNDER, getCreateParams(editText.getText().toString()), new VolleyRequest.onRequestListener() {
                                        @Override
                                        public void onSuccess(String response) {
                                            btn_create.setClickable(true);
                                            ToastUtils.showLongToastSafe(NewProjectActivity.this, "创建成功");
                                            SharedPreferences sd = getSharedPreferences("user", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor edit = sd.edit();
                                            // Keeps the entered space name under the same key it
                                            // was sent with, so later screens can read it from
                                            // preferences; the space is named now, so later
                                            // projects are not asked for it again.
                                            edit.putString("user_commany", editText.getText().toString());
                                            edit.putInt("first_project", 1);
                                            edit.commit();
                                            setResult(2);
                                            finish();
                                        }

                                        @Override
                                        public void onError(VolleyError volleyError) {
                                            btn_create.setClickable(true);
                                        }
                                    });
                                }
                            }).setNegativeButton("取消", null).show();
                        } else {
                            btn_create.setClickable(false);
                            VolleyRequest.getInstance(this).postStringRequest(UrlUtil.USER_FOUNDER, getCreateParams(""), new VolleyRequest.onRequestListener() {
                                @Override
                                public void onSuccess(String response) {
                                    btn_create.setClickable(true);
                                    ToastUtils.showLongToastSafe(NewProjectActivity.this, "创建成功");
                                    setResult(2);
                                    finish();
                                }

                                @Override
                                public void onError(VolleyError volleyError) {
                                    btn_create.setClickable(true);
                                }
                            });
                        }

                    }
                }
                break;
        }
    }

    /**
     * Builds the create request. type, address and mBitmap must already be set, because this
     * indexes typeData and addressData and encodes the bitmap without checks. The space name is
     * sent as user_commany and may be empty.
     */
    private Map<String, String> getCreateParams(String spaceName) {
        Map<String, String> map = new HashMap<>();
        map.put("user_commany", spaceName);
        // The creator comes from preferences: an id of 0 and an empty phone when nothing is
        // stored.
        map.put("project_user_id", "" + getSharedPreferences("user", Context.MODE_PRIVATE).getInt("user_id", 0));
        map.put("project_phone", getSharedPreferences("user",Context.MODE_PRIVATE).getString("user_phone",""));
        map.put("project_name", et_name.getText().toString());
        // address and type are indexes chosen in showDialog and are turned here into the server
        // ids add_id and id.
        map.put("project_address", "" + addressData.get(address).add_id);
        map.put("project_type_id", "" + typeData.get(type).id);
        // Must match the founder choice made in onCreate: a founder other than "0" also sends the
        // agent phone and id from the intent.
        if (getIntent().getStringExtra("project_founder").equals("0")) {
            map.put("project_founder", "0");
        } else {
            map.put("project_founder", "1");
            map.put("agent_phone", getIntent().getStringExtra("agent_phone"));
            map.put("agent_id", getIntent().getStringExtra("agent_id"));
        }
        // The portrait is sent inline as a data-URI string built by Bitmap2StrByBase64.
        map.put("project_portrait", Bitmap2StrByBase64(mBitmap));
        StringBuffer stringBuffer = new StringBuffer();
        List<Map<String, String>> maps = new ArrayList<>();
        // Starting from index 1, each member adds its phone plus a comma to the buffer and a map
        // of phone, role, id and first_project to maps. With phones p1, p2 and p3 the buffer
        // becomes "p2,p3,".
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                stringBuffer.append(list.get(i).getPhone() + ",");
                Map<String, String> mMap = new HashMap<>();
                mMap.put("project_member_phone", list.get(i).getPhone());
                mMap.put("role", list.get(i).getRole());
                mMap.put("project_member_id", "" + list.get(i).getUser_ids());
                mMap.put("first_project", "" + list.get(i).getFirst_project());
                maps.add(mMap);
            }
        }
        try {
            // Converts the member maps to a JSON array string with Gson, so each value stays a
            // string. If parsing throws, both member fields are left out of the request.
            JSONArray array = new JSONArray(GsonUtil.getInstance().toJson(maps));
            // Removes the trailing comma, so "p2,p3," is sent as "p2,p3"; with only the founder
            // the buffer is empty, and project_members is "" and project_member is "[]".
            if (stringBuffer.length() > 0) {
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            }
            map.put("project_members", stringBuffer.toString());
            map.put("project_member", array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 修改头像弹框
     */
    private void mShowHeadDialog() {
        // The positive button opens the camera, the negative one the gallery, and the neutral one
        // only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent cameraIntent = ImageUtil.getCropHelperInstance().buildCameraIntent();
                // The camera and gallery request codes, like any code other than 1, go to the crop
                // helper in onActivityResult.
                startActivityForResult(cameraIntent, ImageUtil.REQUEST_CAMERA);
            }
        }).setNegativeButton("相册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent galleryIntent = ImageUtil.getCropHelperInstance().buildGalleryIntent();
                startActivityForResult(galleryIntent, ImageUtil.REQUEST_GALLERY);
            }
        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        dialog.show();
    }

    /**
     * page selects what the dialog edits: 1 for type, 2 for address. list holds the labels shown,
     * in the same order as the source data.
     */
    private void showDialog(final List<String> list, final int page) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(v);
        Window dialogWindow = dialog.getWindow();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Sets the window attribute width to 80% of the display width, for example 864 px on a
        // 1080 px wide display.
        p.width = (int) (d.getWidth() * 0.8);
        dialog.show();
        ListView listView = (ListView) v.findViewById(R.id.listView);
        final StringListAdapter adapter = new StringListAdapter(this, list);
        listView.setAdapter(adapter);
        // Highlights the earlier choice, or row 0 when none was made, and sets item to match, so
        // confirming without a tap picks that row; on a first open, confirm picks index 0.
        switch (page) {
            case 1:
                if (type != -1) {
                    adapter.setChangeColor(type);
                    item = type;
                } else {
                    adapter.setChangeColor(0);
                    item = 0;
                }
                break;
            case 2:
                if (address != -1) {
                    adapter.setChangeColor(address);
                    item = address;
                } else {
                    adapter.setChangeColor(0);
                    item = 0;
                }
                break;
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only moves the highlight and item; type and address change only on
                // confirm.
                adapter.setChangeColor(position);
                item = position;
            }
        });
        Button btn_determine = (Button) v.findViewById(R.id.btn_determine);
        btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies item into type or address, shows the chosen label and switches the row
                // text to the darker color that marks a chosen value.
                dialog.dismiss();
                switch (page) {
                    case 1:
                        type = item;
                        tv_project_type.setText(list.get(type));
                        tv_project_type.setTextColor(Color.parseColor("#444444"));
                        break;
                    case 2:
                        address = item;
                        tv_project_address.setText(list.get(address));
                        tv_project_address.setTextColor(Color.parseColor("#444444"));
                        break;
                }
            }
        });
        // Closing with this icon leaves type and address unchanged; the item it leaves behind is
        // reset the next time the dialog opens.
        ImageView image_guanbi = (ImageView) v.findViewById(R.id.image_guanbi);
        image_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A cancelled crop changes nothing, so any earlier portrait and mBitmap stay.
     */
    @Override
    public void onCropCancel() {
    }

    /**
     * A failed crop is ignored the same way, and the message is not shown.
     */
    @Override
    public void onCropFailed(String message) {
    }

    @Override
    public void onPhotoCropped(Bitmap photo, int requesCode) {
        // Only crop results with codes RESULT_GALLERY and RESULT_CAMERA set the portrait. Other codes are ignored.
        switch (requesCode) {
            case ImageUtil.RESULT_GALLERY:
            case ImageUtil.RESULT_CAMERA:
                // Shows the cropped image, keeps it for the create request and clears the
                // placeholder text beside it.
                image_project_head.setImageBitmap(photo);
                mBitmap = photo;
                image_project_head.setVisibility(View.VISIBLE);
                tv_project_head.setText("");
                break;
        }
    }

    @Override
    public Activity getContext() {
        // Used as the Context for the VolleyRequest singleton in getType and getAddress.
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the member screen: its returned model replaces mAddProModel and list, and
        // initView binds a new adapter to the new list and updates the counter.
        if (requestCode == 1) {
            mAddProModel = (AddProModel) data.getSerializableExtra("data");
            list = mAddProModel.list;
            initView();
        } else {
            // Any other request code is handed to the crop helper together with this handler, and
            // the helper answers through onPhotoCropped, onCropCancel or onCropFailed.
            ImageUtil.getCropHelperInstance().sethandleResultListerner(this, requestCode, resultCode, data, this);
        }
    }

    //    String编码添加前缀
    public String Bitmap2StrByBase64(Bitmap bit) {
        // Compresses the bitmap as JPEG at quality 40 to keep the request body small.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);
        byte[] bytes = bos.toByteArray();
        // Base64.DEFAULT inserts line breaks in the encoded text; the data-URI prefix marks the
        // string as an inline JPEG image.
        return "data:image/jpg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
