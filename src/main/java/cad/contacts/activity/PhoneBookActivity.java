/*
 * Lists the device's phone contacts, grouped by the first letter of each name's pinyin, then asks
 * the CONTACTS endpoint for a status for each number. READ_CONTACTS is requested on first entry;
 * once it is granted, onRequestPermissionsResult runs initView again. initView reads, tags, sorts
 * and shows the contacts before posting their numbers. The status reply is written into the same
 * list by position, and the adapter is rebuilt. The search icon hands the current list to
 * SearchPhoneBookActivity inside a PhoneBookModel.
 */
package cad.contacts.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.model.ContactsModel;
import cad.common.model.PhoneBookModel;
import cad.common.model.RecommendModel;
import cad.common.utils.CharacterParser;
import cad.common.utils.GetPhoneNumberUtil;
import cad.common.utils.GsonUtil;
import cad.common.utils.PinyinComparator;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.contacts.adapter.PhoneBookListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneBookActivity extends Activity implements View.OnClickListener {

    private ListView listView;
    private PhoneBookListAdapter adapter;
    /**
     * Null until the contacts are read. After sorting, its order is both the order of the numbers
     * posted in getParams_2 and the order in which statuses are written back.
     */
    private List<ContactsModel> SourceDateList;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_book);
        findViewById();
        initView();
    }

    /**
     * Joins the numbers with commas and then drops the trailing one, so "111" and "222" become
     * "111,222". At least one contact is needed, because deleteCharAt(-1) throws on an empty
     * buffer; initView calls this only when the list is non-empty. The user's own phone is sent
     * too, as "" when none is stored.
     */
    private Map<String, String> getParams_2() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < SourceDateList.size(); i++) {
            stringBuffer.append(SourceDateList.get(i).getPhone() + ",");
        }
        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        Map<String, String> map = new HashMap<>();
        map.put("user_tel", stringBuffer.toString());
        map.put("user_phone", getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone", ""));
        return map;
    }

    private void findViewById() {
        RelativeLayout title_layout = findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = findViewById(R.id.tv_center);
        tv_center.setText("手机通讯录");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        if (getIntent().getBooleanExtra("isAdd", true)) {
            ImageView image_right = findViewById(R.id.image_right);
            image_right.setImageResource(R.mipmap.sousuo0);
            image_right.setVisibility(View.VISIBLE);
            image_right.setOnClickListener(this);
        } else {
            ImageView image_right = findViewById(R.id.image_right);
            image_right.setImageResource(R.mipmap.sousuo0);
            image_right.setVisibility(View.VISIBLE);
            image_right.setOnClickListener(this);
        }
        listView = findViewById(R.id.listView);
    }

    private void initView() {
        //实例化汉字转拼音类
        characterParser = new CharacterParser();
        pinyinComparator = new PinyinComparator();
        // Request code 1 is the code onRequestPermissionsResult checks. Without the permission,
        // nothing is listed until the user answers the prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
        } else {
            SourceDateList = filledData(GetPhoneNumberUtil.getPhoneContacts(this));
            if (SourceDateList.size() > 0) {
                // 根据a-z进行排序源数据
                Collections.sort(SourceDateList, pinyinComparator);
                adapter = new PhoneBookListAdapter(this, SourceDateList);
                listView.setAdapter(adapter);
                // The server status lookup, also after a fresh grant (onRequestPermissionsResult).
                VolleyRequest.getInstance(this).postStringRequest(UrlUtil.CONTACTS, getParams_2(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        RecommendModel mRecommendModel = GsonUtil.getInstance().fromJson(response, RecommendModel.class);
                        // Statuses are matched to contacts by index, so the reply is expected to
                        // list them in the order of the posted numbers. The list is sorted before
                        // the numbers are posted, so both sides share that order.
                        for (int i = 0; i < mRecommendModel.data.size(); i++) {
                            SourceDateList.get(i).setRole(mRecommendModel.data.get(i).user_status);
                        }
                        // A new adapter is set rather than refreshing the old one, so the rows are
                        // redrawn with the roles just set.
                        adapter = new PhoneBookListAdapter(PhoneBookActivity.this, SourceDateList);
                        listView.setAdapter(adapter);
                    }

                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first result is checked, since READ_CONTACTS is the only permission
            // requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Now that the permission is held, initView reads the phone book and looks up
                // its statuses.
                initView();
            } else {
                ToastUtils.showLongToast(this, "请检查权限");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.image_right:
                // The current list, including any statuses already set, is wrapped in a
                // PhoneBookModel and passed as the "data" extra.
                Intent intent = new Intent(this, SearchPhoneBookActivity.class);
                PhoneBookModel phoneBookModel = new PhoneBookModel();
                phoneBookModel.SourceDateList = SourceDateList;
                intent.putExtra("data", phoneBookModel);
                startActivity(intent);
                break;
        }
    }

    /**
     * Tags each contact in place with a section letter and returns the same list. A name whose
     * pinyin is "wang" gets "W"; an empty pinyin, or one that starts with a digit or symbol, gets
     * "#".
     */
    private List<ContactsModel> filledData(List<ContactsModel> date) {
        //汉字转换成汉语拼音
        for (int i = 0; i < date.size(); i++) {
            String pinyin = characterParser.getSelling(date.get(i).getName());
            String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                date.get(i).setSortLetters(sortString.toUpperCase());
            } else {
                date.get(i).setSortLetters("#");
            }
        }
        return date;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
