/*
 * Loads the user's friends, turns them into contacts grouped by the first letter of the pinyin of
 * their names, sorts them and shows them with an add action on each row. The add action has two
 * modes, chosen by whether the launching intent carries a "type" extra. With it, the tapped friend
 * is set as an agent through the agent-creation request. Without it, a popup asks for a role and
 * sends a project invitation to the friend's phone. The role field is shared by the popup's radio
 * group and getInvitationParams, so the invitation sends whichever role was set last. Both modes
 * finish the activity only after their request succeeds.
 */
package cad.my.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.ContactsModel;
import cad.common.model.FriendsModel;
import cad.common.utils.CharacterParser;
import cad.common.utils.ConvertUtils;
import cad.common.utils.GsonUtil;
import cad.common.utils.PinyinComparator;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.home.adapter.SortGroupMemberAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectContactsActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private List<FriendsModel.FriendBean> data;
    private SortGroupMemberAdapter adapter;
    private CharacterParser characterParser;
    /**
     * The sorted list the adapter shows; every position the adapter reports indexes into this
     * list, not into data, whose order differs after sorting.
     */
    private List<ContactsModel> SourceDateList;
    private PinyinComparator pinyinComparator;
    /**
     * Reset to "1" each time a popup opens, then changed by the radio group or the role-1
     * restriction.
     */
    private String role = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project_member);
        findViewById();

        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.FRIENDS_SELECT, getParams_1(), new VolleyRequest
                .onRequestListener() {
            @Override
            public void onSuccess(String response) {
                FriendsModel mFriendsModel = GsonUtil.getInstance().fromJson(response, FriendsModel.class);
                data = mFriendsModel.data;
                initView();
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }


    private Map<String, String> getParams_1() {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "");
        return map;
    }

    private void findViewById() {

        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));

        TextView tv_center = (TextView) findViewById(R.id.tv_center);
        tv_center.setVisibility(View.VISIBLE);
        tv_center.setText("联系人");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));


        ImageView image_left = (ImageView) findViewById(R.id.image_left);
        image_left.setVisibility(View.VISIBLE);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);

    }

    private void initView() {
        characterParser = new CharacterParser();
        pinyinComparator = new PinyinComparator();
        // characterParser must be created before this call, because filledData uses it for every
        // name.
        SourceDateList = filledData(data);
        // Sorted in place before the adapter is built, so the adapter and SourceDateList share one
        // order.
        Collections.sort(SourceDateList, pinyinComparator);
        adapter = new SortGroupMemberAdapter(SelectContactsActivity.this, SourceDateList);
        listView.setAdapter(adapter);
        adapter.setOnItemAddClickLitener(new SortGroupMemberAdapter.OnItemAddClickLitener() {
            @Override
            public void onItemAddClick(final View view, final int position) {
                // Only the presence of the "type" extra matters; its value is never read.
                if (getIntent().getStringExtra("type") != null) {
                    // The friend's numeric user id is taken from the sorted list, so it matches
                    // the row that was tapped.
                    VolleyRequest.getInstance(SelectContactsActivity.this).postStringRequest(UrlUtil.CREATE_AGENT, getAgentParams(SourceDateList.get(position).getUser_ids()), new VolleyRequest
                            .onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            ToastUtils.showShortToastSafe(SelectContactsActivity.this, "设置代理成功");
                            finish();
                        }

                        @Override
                        public void onError(VolleyError volleyError) {

                        }
                    });

                } else {
                    // The popup is inflated afresh on every tap, so no radio state carries over
                    // from an earlier popup.
                    final View v = LayoutInflater.from(SelectContactsActivity.this).inflate(R.layout
                            .window_add_project_member, null);

                    CircleImageView img_head = (CircleImageView) v.findViewById(R.id.img_head);
                    Glide.with(SelectContactsActivity.this).load(SourceDateList.get(position).getImage()).error(R.mipmap.morentouxiang0).into
                            (img_head);
                    TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
                    tv_name.setText(SourceDateList.get(position).getName());
                    final RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radio);
                    // check() is called before the change listener is attached, so it fires
                    // nothing; that is why role is set by hand on the next lines.
                    radioGroup.check(R.id.radio1);

                    role = "1";
                    RadioButton radio1 = (RadioButton) v.findViewById(R.id.radio1);
                    // When the launching intent has role 1, the first option is hidden and the
                    // second preselected, so the popup cannot send role "1".
                    if (getIntent().getIntExtra("role", 0) == 1) {
                        radio1.setVisibility(View.GONE);
                        radioGroup.check(R.id.radio2);
                        role = "2";
                    }

                    // Maps the three radio ids to the role strings "1" to "3"; any other id leaves
                    // role unchanged.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.radio1:
                                    role = "1";
                                    break;
                                case R.id.radio2:
                                    role = "2";
                                    break;
                                case R.id.radio3:
                                    role = "3";
                                    break;
                            }
                        }
                    });


                    TextView tv_invitation = (TextView) v.findViewById(R.id.tv_invitation);

                    // A focusable popup takes key and touch focus while it is shown, and with the
                    // background set below, a touch outside it or the back key closes it.
                    final PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                            .LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    Log.d("position...last", position + "..." + listView.getLastVisiblePosition());

                    // Anchored under the tapped row and moved up by 60 dp, so it overlaps the row.
                    // The conversion keeps the offset the same physical size on every screen
                    // density.
                    popupWindow.showAsDropDown(view, 0, -ConvertUtils.dp2px(SelectContactsActivity.this, 60));
                    final WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Dims the whole window to 40% while the popup is open; the dismiss listener
                    // puts alpha back to 1.0, so every way of closing the popup restores the
                    // screen.
                    lp.alpha = 0.4f;
                    getWindow().setAttributes(lp);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.alpha = 1.0f;
                            getWindow().setAttributes(lp);
                        }
                    });

                    tv_invitation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing before the request restores the dim right away, even if
                            // the invitation then fails and the activity stays open.
                            popupWindow.dismiss();
                            VolleyRequest.getInstance(SelectContactsActivity.this).postStringRequest(UrlUtil.INVITATION,
                                    getInvitationParams(SourceDateList.get(position).getPhone()), new VolleyRequest.onRequestListener() {
                                @Override
                                public void onSuccess(String response) {
                                    ToastUtils.showShortToastSafe(SelectContactsActivity.this, "邀请成功");
                                    finish();
                                }

                                @Override
                                public void onError(VolleyError volleyError) {

                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the current user id and the chosen friend's id, both as Strings; a missing login sends
     * "0".
     */
    private Map<String, String> getAgentParams(int user_ids) {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", getSharedPreferences("user", MODE_PRIVATE).getInt("user_id", 0) + "");
        map.put("user_ids", user_ids + "");
        return map;
    }

    /**
     * project_id and project_phone come from the launching intent; if either extra is absent,
     * getStringExtra returns null and that null is put in the map.
     */
    private Map<String, String> getInvitationParams(String phone) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", getIntent().getStringExtra("project_id"));
        map.put("project_phone", getIntent().getStringExtra("project_phone"));
        map.put("project_member_phone", phone);
        // Read when the invitation is sent, so it reflects the last radio change in the popup.
        map.put("role", role);
        return map;
    }


    /**
     * Builds one ContactsModel per friend, keeping the server order; sorting happens afterwards in
     * initView. An empty friend list gives an empty result.
     */
    private List<ContactsModel> filledData(List<FriendsModel.FriendBean> data) {
        List<ContactsModel> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            ContactsModel contactsModel = new ContactsModel(data.get(i).user_names);
            String pinyin = characterParser.getSelling(data.get(i).user_names);
            // The first character of the pinyin decides the group; for example "zhang" gives "Z".
            // An empty pinyin string (an empty name) goes under "#".
            String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
            // A first character that is not A–Z after upper-casing, such as a digit "7", also
            // falls into the "#" group.
            if (sortString.matches("[A-Z]")) {
                contactsModel.setSortLetters(sortString.toUpperCase());
            } else {
                contactsModel.setSortLetters("#");
            }
            // The phone is used for invitations and user_ids for agent creation; the portrait is
            // what the popup loads into its head image.
            contactsModel.setPhone(data.get(i).user_phones);
            contactsModel.setImage(data.get(i).user_portraits);
            contactsModel.setUser_ids(data.get(i).user_ids);
            list.add(contactsModel);
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow uses this listener; the row actions are handled by the adapter's add
        // callback.
        switch (v.getId()) {
            case R.id.image_left:
                finish();
                break;
        }
    }
}
