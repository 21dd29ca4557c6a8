/*
 * Loads the signed-in user's friends from the server, turns them into contact rows sorted by
 * pinyin initial, and marks those already in the invitation list carried in the intent's "data"
 * extra. A popup lets the user pick a role and add a friend to that list. findViewById has to run
 * before the request because it takes the model and its list from the intent, and initView later
 * compares against that list and appends to it. Leaving through the back arrow or the back key
 * writes the list back into the same model and returns it with result code 1.
 */
package cad.home.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.base.BaseActivity;
import cad.common.model.AddProModel;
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

public class AddProjectMemberActivity extends BaseActivity implements View.OnClickListener{
    private CharacterParser characterParser;
    /**
     * Rows built from the friend response and sorted in place; every adapter position used in the
     * popup indexes into this list, so it must stay in the same order the adapter shows.
     */
    private List<ContactsModel> SourceDateList;
    private PinyinComparator pinyinComparator;
    private ListView listView;
    private SortGroupMemberAdapter adapter;
    private List<FriendsModel.FriendBean> data;
    private AddProModel mAddProModel=new AddProModel();
    /**
     * Invitation list; findViewById replaces it with the list object inside the incoming model, so
     * additions land in that model's list.
     */
    private List<ContactsModel> list=new ArrayList<>();
    /**
     * Role for the next invitation: reset to "1" each time a popup opens, changed by the radio
     * buttons, and read when the invite button is tapped.
     */
    private String role="1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project_member);
        findViewById();
        // Sent after findViewById so that list is already set; initView runs only on success, and
        // on error the list view stays empty.
        VolleyRequest.getInstance(this).postStringRequest(UrlUtil.FRIENDS_SELECT, getParams_2(), new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String result) {
                FriendsModel mFriendsModel= GsonUtil.getInstance().fromJson(result, FriendsModel.class);
                data=mFriendsModel.data;
                initView();
            }
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private Map<String, String> getParams_2() {
        Map<String,String> map=new HashMap<>();
        // User id from the "user" preferences, defaulting to 0 when absent, sent as a string.
        map.put("user_id",""+getSharedPreferences("user",MODE_PRIVATE).getInt("user_id",0));
        return map;
    }


    private void findViewById(){
        // Precondition: the caller must put an AddProModel under "data", since its list is read on
        // the next line.
        mAddProModel= (AddProModel) getIntent().getSerializableExtra("data");
        list=mAddProModel.list;
        RelativeLayout title_layout=findViewById(R.id.title_layout);
        title_layout.setBackgroundColor(Color.parseColor("#449CFF"));
        TextView tv_center=findViewById(R.id.tv_center);
        tv_center.setVisibility(View.VISIBLE);
        tv_center.setText("联系人");
        tv_center.setTextColor(Color.parseColor("#FFFFFF"));
        ImageView image_left=findViewById(R.id.image_left);
        image_left.setVisibility(View.VISIBLE);
        image_left.setImageResource(R.mipmap.arrow_left_w);
        image_left.setOnClickListener(this);
        listView=findViewById(R.id.listView);
    }

    private void initView() {
        characterParser = new CharacterParser();
        pinyinComparator=new PinyinComparator();
        // filledData uses characterParser, so the parser has to be created first.
        SourceDateList=filledData(data);
        Collections.sort(SourceDateList,pinyinComparator);
        // For each invited entry, the first row with an equal phone gets isSelect 1; the break
        // means that if the friend list holds a phone twice, only the earlier row is marked.
        for(int i=0;i<list.size();i++){
            for(int j=0;j<SourceDateList.size();j++){
                if(list.get(i).getPhone().equals(SourceDateList.get(j).getPhone())){
                    SourceDateList.get(j).setIsSelect(1);
                    break;
                }
            }
        }
        adapter=new SortGroupMemberAdapter(this,SourceDateList);
        listView.setAdapter(adapter);
        adapter.setOnItemAddClickLitener(new SortGroupMemberAdapter.OnItemAddClickLitener() {
            @Override
            public void onItemAddClick(View anchor,final int position) {
                //加载popupWindow的布局
                View view= LayoutInflater.from(AddProjectMemberActivity.this).inflate(R.layout.window_add_project_member,null);
                CircleImageView img_head=view.findViewById(R.id.img_head);
                // Falls back to the default avatar when the image cannot be loaded.
                Glide.with(AddProjectMemberActivity.this).load(SourceDateList.get(position).getImage()).error(R.mipmap.morentouxiang0).into(img_head);
                RadioGroup radioGroup=view.findViewById(R.id.radio);
                // Each popup starts on radio1 with role "1", so a choice made in an earlier popup
                // is not carried over.
                radioGroup.check(R.id.radio1);
                role="1";
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Maps the three radio ids to roles "1", "2" and "3"; any other id leaves
                        // role unchanged.
                        switch (i){
                            case R.id.radio1:
                                role="1";
                                break;
                            case R.id.radio2:
                                role="2";
                                break;
                            case R.id.radio3:
                                role="3";
                                break;
                        }
                    }
                });
                TextView tv_invitation=view.findViewById(R.id.tv_invitation);
                final PopupWindow popupWindow=new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
                //给popupWindow设置背景颜色
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Log.d("position...last",position+"..."+listView.getLastVisiblePosition());
                //popupWindow出现在指定view的下方
                popupWindow.showAsDropDown(anchor,0,-ConvertUtils.dp2px(AddProjectMemberActivity.this,60));
                //popupWindow在弹窗的时候背景半透明
                WindowManager.LayoutParams lp=getWindow().getAttributes();
                // Dims the activity window to 40% while the popup shows; the dismiss listener
                // restores 1, so every way of closing the popup undoes the dimming.
                lp.alpha=0.4f;
                getWindow().setAttributes(lp);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp=getWindow().getAttributes();
                        lp.alpha=1f;
                        getWindow().setAttributes(lp);
                    }
                });
                tv_invitation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Duplicate check by phone against every invited entry; on a match a toast
                        // is shown and nothing is added, and the popup is dismissed either way.
                        boolean isAdd=true;
                        for(int i=0;i<list.size();i++){
                            if(SourceDateList.get(position).getPhone().equals(list.get(i).getPhone())){
                                ToastUtils.showShortToastSafe(AddProjectMemberActivity.this,"该好友已在邀请列表");
                                isAdd=false;
                                break;
                            }
                        }
                        if(isAdd){
                            // The role is set on the row object itself and that same object is
                            // added to list, so the returned entry and the displayed row share
                            // state.
                            SourceDateList.get(position).setRole(role);
                            list.add(SourceDateList.get(position));
                            ToastUtils.showShortToastSafe(AddProjectMemberActivity.this,"加入邀请列表成功");
                            SourceDateList.get(position).setIsSelect(1);
                            // Refreshes the adapter so the newly added row shows as selected.
                            adapter.updateListView(SourceDateList);
                        }
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Builds one ContactsModel per friend. The sort letter is the uppercased first character of
     * the pinyin: "zhang" gives "Z", an empty result gives "#", and a first character such as "1"
     * fails the [A-Z] test and also becomes "#". An empty friend list yields an empty list.
     */
    private List<ContactsModel> filledData(List<FriendsModel.FriendBean> data) {
        List<ContactsModel> list=new ArrayList<>();
        for(int i=0;i<data.size();i++){
            ContactsModel contactsModel=new ContactsModel(data.get(i).user_names);
            String selling=characterParser.getSelling(data.get(i).user_names);
            String sortString=selling.isEmpty()?"#":selling.substring(0,1).toUpperCase();
            //正则表达式，判断首字母是否是英文字母
            if(sortString.matches("[A-Z]")){
                contactsModel.setSortLetters(sortString.toUpperCase());
            }else{
                contactsModel.setSortLetters("#");
            }
            contactsModel.setPhone(data.get(i).user_phones);
            contactsModel.setImage(data.get(i).user_portraits);
            contactsModel.setUser_ids(data.get(i).user_ids);
            contactsModel.setFirst_project(data.get(i).first_project);
            list.add(contactsModel);
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.image_left:
                // Returns the accumulated list inside the original model with result code 1, the
                // same way as the back-key path below.
                mAddProModel.list=list;
                Intent intent=new Intent();
                intent.putExtra("data",mAddProModel);
                setResult(1,intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down is handled, so holding the key does not finish twice; returning
        // true keeps the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            mAddProModel.list=list;
            Intent intent=new Intent();
            intent.putExtra("data",mAddProModel);
            setResult(1,intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
