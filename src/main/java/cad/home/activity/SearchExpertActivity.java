/*
 * Runs a remote, paged expert search. Each edit resets the keyword, sets page to 1 and hasMore to
 * false, clears the list, and sends a request if the keyword is not empty. When scrolling stops on
 * the last row and hasMore is set, the next page is loaded. Responses are checked against the
 * current keyword so stale results are dropped. A success appends the page and sets hasMore only
 * when exactly 10 items came back. An error for the current keyword steps the page back and sets
 * hasMore again, so the next scroll to the bottom retries.
 */
package cad.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cad.common.base.BaseActivity;
import cad.common.model.ExpertModel;
import cad.common.model.ExpertsModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.adapter.ExpertListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索专家：按输入的关键字请求 api/experts（不带行业，带 keyword），每页 10 条，滑到底部加载下一页；
 * 点击进入专家介绍
 */
public class SearchExpertActivity extends BaseActivity implements View.OnClickListener {
    private EditText edit_search;
    private ListView listView;
    private ExpertListAdapter adapter;
    /**
     * Shared with the adapter and changed in place.
     */
    private List<ExpertModel> data = new ArrayList<>();
    /**
     * The latest trimmed input; each callback compares it with the keyword captured when its
     * request was sent.
     */
    private String keyword = "";
    /**
     * Page number starting at 1, incremented before each load-more request.
     */
    private int page = 1;
    /**
     * 上一页满 10 条时才可能还有下一页
     */
    private boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_expert);
        findViewById();
    }

    private void findViewById() {
        findViewById(R.id.tv_quxiao).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new ExpertListAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchExpertActivity.this, ExpertIntroductionActivity.class);
                // The position indexes data directly, since the list has no header rows.
                intent.putExtra("experts_id", data.get(position).experts_id);
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling is idle and the last visible row is the last item;
                // e.g. with 10 items loaded and row 9 visible, page 2 is requested.
                if (scrollState == SCROLL_STATE_IDLE && hasMore
                        && listView.getLastVisiblePosition() == data.size() - 1) {
                    // Cleared before the request, so repeated idle events do not send the same
                    // page twice while it is loading.
                    hasMore = false;
                    page++;
                    search();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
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
                keyword = s.toString().trim();
                page = 1;
                hasMore = false;
                // Cleared at once, so rows for the old keyword disappear even if the new request
                // is slow.
                data.clear();
                adapter.notifyDataSetChanged();
                // An empty keyword sends no request and leaves the list empty.
                if (keyword.length() > 0) {
                    search();
                }
            }
        });
    }

    private void search() {
        // The keyword captured at send time, used by the callbacks to detect stale results.
        final String word = keyword;
        String url;
        try {
            // The keyword is URL-encoded as UTF-8 so spaces and non-ASCII characters survive in
            // the query; Java requires every platform to support UTF-8.
            url = UrlUtil.EXPERTS + "?page=" + page + "&keyword=" + URLEncoder.encode(word, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // All parameters travel in the URL, so the parameter map is empty.
        VolleyRequest.getInstance(this).getStringRequest(url, new HashMap<String, String>(), false, new VolleyRequest.onRequestListener() {
            @Override
            public void onSuccess(String response) {
                // 输入已经改变时丢弃旧关键字的结果
                if (!word.equals(keyword)) {
                    return;
                }
                ExpertsModel mExpertsModel = GsonUtil.getInstance().fromJson(response, ExpertsModel.class);
                data.addAll(mExpertsModel.data.data);
                // A full page of 10 suggests more may exist; pages of 10 and then 7 stop after the
                // second, and a last page of exactly 10 leads to one more request that returns
                // none.
                hasMore = mExpertsModel.data.data.size() == 10;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(VolleyError volleyError) {
                // Errors for an outdated keyword are ignored; for the current keyword, the page
                // goes back one and hasMore is set so loading can be retried.
                if (word.equals(keyword)) {
                    page--;
                    hasMore = true;
                }
            }
        });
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
