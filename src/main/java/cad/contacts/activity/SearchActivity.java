/*
 * Searches for people as the user types and lists the matches sorted by pinyin initial. Every text
 * change posts the current query, and a successful reply is parsed into the friend list. initView
 * then converts that list with filledData into ContactsModel rows, sorts them with
 * PinyinComparator and shows them through a fresh adapter. Tapping a row opens a chat with that
 * person, using the same sorted list the adapter was built from.
 */
package cad.contacts.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cad.common.model.ContactsModel;
import cad.common.model.FriendsModel;
import cad.common.utils.CharacterParser;
import cad.common.utils.GsonUtil;
import cad.common.utils.PinyinComparator;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.contacts.adapter.ContactsListAdapter;
import cad.news.activity.ChatActivity;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查找人
 */

public class SearchActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText edit_search;
    private ListView listView;
    // 好友选择列表适配器
    private ContactsListAdapter adapter;
    // 汉字转换成拼音的类
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    // 根据拼音来排列ListView里面的数据类
    private List<ContactsModel> SourceDateList;
    private List<FriendsModel.FriendBean> data;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Wires the cancel button, the list and the search box; nothing is fetched until the first
        // edit.
        findViewById();
    }

    private void findViewById() {
        findViewById(R.id.tv_quxiao).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listView);
        edit_search = (EditText) findViewById(R.id.edit_search);
        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, including deletions, so each keystroke posts a request for
                // the full current text. A successful reply for the text still in the box
                // overwrites data and rebuilds the list; a reply for older text is dropped.
                final String text = s.toString();
                VolleyRequest.getInstance(SearchActivity.this).postStringRequest(UrlUtil.SEARCH_FRIENDS, getParams(text), false, new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        if (!text.equals(edit_search.getText().toString())) return;
                        FriendsModel mFriendsModel = GsonUtil.getInstance().fromJson(response, FriendsModel.class);
                        data = mFriendsModel.data;
                        initView();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Only the raw friend list is emptied; the rows on screen come from
                        // SourceDateList and stay as they were.
                        if (data != null) {
                            data.clear();
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilt from scratch on each successful search. The parser, comparator, list, adapter and
     * click listener are all replaced, so the previous result is discarded rather than merged.
     */
    private void initView() {
        // 实例化汉字转拼音类
        characterParser = new CharacterParser();
        pinyinComparator = new PinyinComparator();
        SourceDateList = filledData(data);
        // 根据a-z进行排序源数据
        Collections.sort(SourceDateList, pinyinComparator);
        adapter = new ContactsListAdapter(this, SourceDateList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, ChatActivity.class);
                // position indexes SourceDateList directly, which holds because the adapter was
                // built from that same sorted list; the phone number serves as the chat user id.
                intent.putExtra("userId",SourceDateList.get(position).getPhone());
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
        // Maps each friend to a row keyed by its first pinyin letter; an empty pinyin (an empty
        // name) goes under "#".
        List<ContactsModel> mSortList = new ArrayList<ContactsModel>();

        for (int i = 0; i < data.size(); i++) {
            ContactsModel sortModel = new ContactsModel(data.get(i).user_names);
            // 汉字转换成拼音
            String pinyin = characterParser.getSelling(data.get(i).user_names);
            // For example, a pinyin of "li" gives "L", while a first character such as "1" fails
            // the [A-Z] test below and the row is grouped under "#".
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
            case R.id.tv_quxiao:
                finish();
                break;
        }
    }

    /**
     * 查找人请求网络接口抽取
     *
     * @return
     */
    private Map<String, String> getParams(String str) {
        Map<String, String> map = new HashMap<>();
        // Sends the signed-in user's phone from the "user" preferences, or an empty string if none
        // is stored, along with the raw search text.
        map.put("user_phone", getSharedPreferences("user", MODE_PRIVATE).getString("user_phone", ""));
        map.put("search_friends", str);
        return map;
    }

}
