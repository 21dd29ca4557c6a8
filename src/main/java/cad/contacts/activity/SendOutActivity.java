/*
 * Lets the user forward a shared file to a friend or to the current project's group chat. onCreate
 * issues three independent requests with the same project and user parameters: projectFirst fills
 * the project header row, projectMemberUser stores the member list, and friendsSelect loads
 * friends that initView sorts by pinyin and lists. Picking a friend or the project row sends an
 * optional image from the "path" extra, then a text message carrying the "file_link" extra, and
 * then opens the matching chat. The replies can arrive in any order, and the project row sends
 * only once projectFirst has succeeded.
 */
package cad.contacts.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.ContactsModel;
import cad.common.model.FriendsModel;
import cad.common.model.ProjectMemberModel;
import cad.common.model.ProjectModel;
import cad.common.utils.CharacterParser;
import cad.common.utils.GsonUtil;
import cad.common.utils.PinyinComparator;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.contacts.adapter.ContactsListAdapter;
import cad.news.activity.ChatActivity;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发送给
 */

public class SendOutActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    // 好友选择列表适配器
    private ContactsListAdapter adapter;
    // 汉字转换成拼音的类
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    // 根据拼音来排列ListView里面的数据类
    private List<ContactsModel> SourceDateList;
    private List<FriendsModel.FriendBean> data;

    private LinearLayout linear_project;
    private CircleImageView ima_head;
    private TextView tv_name;
    private ProjectModel mProjectModel;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_out);
        findViewById();
        // The three calls do not depend on each other, and each callback writes its own field, so
        // no ordering between them is needed.
        projectFirst();
        projectMemberUser();
        friendsSelect();
    }

    /**
     * Filled by projectMemberUser; stays null until that reply arrives.
     */
    private ProjectMemberModel mProjectMemberModel;
    private void friendsSelect() {
        VolleyRequest.getInstance(SendOutActivity.this).postStringRequest(UrlUtil.FRIENDS_SELECT, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                FriendsModel mFriendsModel = GsonUtil.getInstance().fromJson(response, FriendsModel.class);
                data = mFriendsModel.data;
                // The friend list is rendered only here, once the reply is parsed; before that the
                // list view has no adapter.
                initView();
            }
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void projectFirst() {
        VolleyRequest.getInstance(SendOutActivity.this).postStringRequest(UrlUtil.PROJECT_FIRST, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // A non-null mProjectModel is what the project row's click handler checks before
                // sending to the group.
                mProjectModel = GsonUtil.getInstance().fromJson(response, ProjectModel.class);
                // Falls back to the default avatar resource if the project portrait cannot be
                // loaded.
                Glide.with(SendOutActivity.this).load(mProjectModel.data.project_portrait).error(R.mipmap.morentouxiang0).into(ima_head);
                tv_name.setText(mProjectModel.data.project_name);
            }
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void projectMemberUser() {
        VolleyRequest.getInstance(SendOutActivity.this).postStringRequest(UrlUtil.PROJECT_MEMBER_USER, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                mProjectMemberModel = GsonUtil.getInstance().fromJson(response, ProjectMemberModel.class);
                // Appends the response's project_user entry to its data list so that user is part
                // of the stored members.
                mProjectMemberModel.data.add(mProjectMemberModel.project_user);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void findViewById() {
        RelativeLayout title_layout = ((RelativeLayout) findViewById(R.id.title_layout));
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setVisibility(View.VISIBLE);
        image_left.setOnClickListener(this);
        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        tv_center.setVisibility(View.VISIBLE);
        tv_center.setText("发送给");

        linear_project = (LinearLayout) findViewById(R.id.linear_project);
        linear_project.setOnClickListener(this);
        ima_head = (CircleImageView) findViewById(R.id.ima_head);
        tv_name = (TextView) findViewById(R.id.tv_name);

        listView = (ListView) findViewById(R.id.listView);

    }

    /**
     * 项目相关请求的参数
     *
     * @return
     */
    private Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        // project_id comes from the launching intent as an int extra and user_id from the "user"
        // preferences. Both default to 0 and are sent as strings.
        map.put("project_id", "" + getIntent().getIntExtra("project_id", 0));
        map.put("user_id", "" + getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0));
        return map;
    }

    private void initView() {
        // 实例化汉字转拼音类
        characterParser = new CharacterParser();
        pinyinComparator = new PinyinComparator();
        // Rows get a pinyin initial or "#" in filledData and are sorted before the adapter sees
        // them, so list positions match SourceDateList indexes.
        SourceDateList = filledData(data);
        // 根据a-z进行排序源数据
        Collections.sort(SourceDateList, pinyinComparator);
        adapter = new ContactsListAdapter(this, SourceDateList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//发送给好友逻辑

                // The image is sent only when a non-empty "path" extra was passed, and it is
                // handed to the chat manager before the text message.
                if(!TextUtils.isEmpty(getIntent().getStringExtra("path")))
                {
                    EMMessage imgSend =  EMMessage.createImageSendMessage(getIntent().getStringExtra("path"), false, SourceDateList.get(position).getPhone());
                    EMClient.getInstance().chatManager().sendMessage(imgSend);
                }
                //txt
                EMMessage text =  EMMessage.createTxtSendMessage(getIntent().getStringExtra("file_link"), SourceDateList.get(position).getPhone());
                EMClient.getInstance().chatManager().sendMessage(text);

                Intent intent = new Intent(SendOutActivity.this, ChatActivity.class);
                intent.putExtra("userId", SourceDateList.get(position).getPhone());
                // chatType 1 is passed for a friend here, while the project branch below passes 2
                // along with the group id.
                intent.putExtra("chatType", 1);
                intent.putExtra("name", SourceDateList.get(position).getName());
                startActivity(intent);
            }
        });
    }

    /**
     * 为ListView填充数据
     *
     * @param data
     * @return
     */
    private List<ContactsModel> filledData(List<FriendsModel.FriendBean> data) {
        List<ContactsModel> mSortList = new ArrayList<ContactsModel>();

        for (int i = 0; i < data.size(); i++) {
            ContactsModel sortModel = new ContactsModel(data.get(i).user_names);
            // 汉字转换成拼音
            String pinyin = characterParser.getSelling(data.get(i).user_names);
            String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            sortModel.setPhone(data.get(i).user_phones);
            sortModel.setImage(data.get(i).user_portraits);
            mSortList.add(sortModel);
        }
        return mSortList;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
            case R.id.linear_project:
                // Until projectFirst has succeeded there is no group id. A tap before that only
                // repeats the request, and the user has to tap again once the header has loaded.
                if(mProjectModel!=null)
                {
                    if(!TextUtils.isEmpty(getIntent().getStringExtra("path")))
                    {
                        EMMessage imgSend =  EMMessage.createImageSendMessage(getIntent().getStringExtra("path"), false,mProjectModel.data.group_id);
                        // Messages to the project are switched to GroupChat so the group id is
                        // addressed as a group rather than a user.
                        imgSend.setChatType(EMMessage.ChatType.GroupChat);
                        EMClient.getInstance().chatManager().sendMessage(imgSend);
                    }
                    EMMessage text =  EMMessage.createTxtSendMessage(getIntent().getStringExtra("file_link"), mProjectModel.data.group_id);
                    text.setChatType(EMMessage.ChatType.GroupChat);
                    EMClient.getInstance().chatManager().sendMessage(text);

                    // Opens the chat with the group id as userId, plus the project's id and name.
                    startActivity(new Intent(this, ChatActivity.class)
                            .putExtra("userId", mProjectModel.data.group_id)
                            .putExtra("chatType", 2)
                            .putExtra("project_id", mProjectModel.data.project_id)
                            .putExtra("name", mProjectModel.data.project_name));
                }else{
                    projectFirst();
                }
                break;
        }
    }


}
