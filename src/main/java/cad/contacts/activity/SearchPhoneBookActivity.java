/*
 * Searches locally through the phone contacts handed over in the "data" extra as a PhoneBookModel.
 * Each text change filters the whole source list again into resultList, which the adapter shares,
 * and then notifies the adapter. The cancel button finishes the activity.
 */
package cad.contacts.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cad.common.base.BaseActivity;
import cad.common.model.ContactsModel;
import cad.common.model.PhoneBookModel;
import cad.contacts.adapter.PhoneBookListAdapter;

import com.LandaRex.LandaRexSample.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索手机通讯录：在 PhoneBookActivity 传来的列表中按姓名或手机号查找
 */
public class SearchPhoneBookActivity extends BaseActivity implements View.OnClickListener {

    private EditText edit_search;
    private ListView listView;
    private PhoneBookListAdapter adapter;
    private List<ContactsModel> SourceDateList;
    /**
     * The same list instance is given to the adapter; it is cleared and refilled in place, so
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<ContactsModel> resultList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_phone_book);
        SourceDateList = ((PhoneBookModel) getIntent().getSerializableExtra("data")).SourceDateList;
        // 未授权读取通讯录时 PhoneBookActivity 传来的列表为 null，按空列表搜索
        if (SourceDateList == null) SourceDateList = new ArrayList<>();
        findViewById();
    }

    private void findViewById() {
        findViewById(R.id.tv_quxiao).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new PhoneBookListAdapter(this, resultList);
        listView.setAdapter(adapter);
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
                // The input is trimmed, so input made only of whitespace shows no results.
                search(s.toString().trim());
            }
        });
    }

    /**
     * 姓名或手机号包含输入内容的联系人，按原来的字母顺序列出；输入为空时不显示
     */
    private void search(String str) {
        // Cleared first, so each keystroke shows a fresh result instead of adding to the previous
        // one.
        resultList.clear();
        if (str.length() > 0) {
            for (int i = 0; i < SourceDateList.size(); i++) {
                ContactsModel model = SourceDateList.get(i);
                // Case-sensitive substring match on name or phone; e.g. "138" matches any number
                // containing those digits anywhere. Matches keep the source order, so the
                // adapter's letter headers still group correctly.
                if (model.getName().contains(str) || model.getPhone().contains(str)) {
                    resultList.add(model);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_quxiao:
                finish();
                break;
        }
    }
}
