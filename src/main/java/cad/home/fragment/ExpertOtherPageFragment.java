/*
 * Shows a paged list of experts for one industry id, which newInstance passes in through the
 * fragment arguments. Each time the view is created, the list and paging state are reset and page
 * 1 is requested. Every successful response appends its page. The first one binds the adapter, the
 * load-more listener and the row clicks, and later ones only notify the adapter. Load-more
 * increments page and requests the next page while hasMore is true. Two header controls each open
 * a drop-down popup with three radio options. The chosen index is stored in check1_number or
 * check2_number, and the page is dimmed with a shadow view while a popup is open.
 */
package cad.home.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cad.common.model.ExpertModel;
import cad.common.model.ExpertsModel;
import cad.common.utils.GsonUtil;
import cad.common.utils.MyListView;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.home.activity.ExpertIntroductionActivity;
import cad.home.adapter.ExpertListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 其他
 */
public class ExpertOtherPageFragment extends Fragment implements View.OnClickListener {
    /**
     * Indices 0 to 2 of the option chosen in each popup. They live on the fragment, so reopening a
     * popup re-checks the last choice.
     */
    private int check1_number = 0, check2_number = 0;
    private MyListView listView;
    private ExpertListAdapter mExpertListAdapter;
    private TextView tv_comprehensive_ranking;
    private ImageView image_comprehensive_ranking;
    private ImageView image_screen;
    private TextView tv_screen;
    private FrameLayout shadow;

    /**
     * This starts empty and is cleared on each view creation, together with the paging state
     * below, so the rebuilt view loads again from page 1. Later pages are appended to it.
     */
    private List<ExpertModel> data = new ArrayList<>();                 //数据

    /**
     * initData and getParams both read "id" from the arguments, so the fragment has to be created
     * with arguments that hold it. This factory sets them up.
     */
    public static ExpertOtherPageFragment newInstance(int id) {
        ExpertOtherPageFragment fragment = new ExpertOtherPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expert_other, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViewById(view);

        //获取数据
        data.clear();
        // Resetting page and hasMore together with clearing data makes a recreated view fetch from
        // the first page instead of continuing an earlier sequence.
        page = 1;
        hasMore = true;
        initData();
    }

    private void initData() {
        // For page 2 and id 5, the query is "?page=2&industryid=5". The same industry id is also
        // sent in the parameter map from getParams.
        VolleyRequest.getInstance(getContext()).getStringRequest(UrlUtil.EXPERTS + "?page=" + page + "&industryid=" + getArguments().getInt("id"), getParams(),
                new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        // An answer after the fragment has left its activity has no list to fill.
                        if (!isAdded()) return;
                        ExpertsModel mExpertsModel = GsonUtil.getInstance().fromJson(response, ExpertsModel.class);
                        // Pages of exactly 10 items mean more may follow. Any other size,
                        // including 0, sets hasMore to false and stops further paging.
                        if (mExpertsModel.data.data.size() > 0) {
                            if (data == null) {
                                data = mExpertsModel.data.data;
                            } else {
                                data.addAll(mExpertsModel.data.data);
                            }
                        }
                        if (mExpertsModel.data.data.size() != 10) {
                            hasMore = false;
                        }
                        initView();
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        // Rolls back the increment made by load-more, so the next load-more asks
                        // for the same page again. For example, page 3 fails, page returns to 2,
                        // and the next attempt requests 3.
                        page--;
                    }
                });
    }

    private Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        // The id is turned into a string by appending an empty string, because the map holds
        // String values.
        map.put("industryid", getArguments().getInt("id") + "");
        return map;
    }

    private void findViewById(View view) {
        listView = (MyListView) view.findViewById(R.id.listView);

        // Only the two container views get the click listener. onClick tells them apart by id, and
        // the inner text and image views are just restyled.
        view.findViewById(R.id.linear_comprehensive_ranking).setOnClickListener(this);
        tv_comprehensive_ranking = (TextView) view.findViewById(R.id.tv_comprehensive_ranking);
        image_comprehensive_ranking = (ImageView) view.findViewById(R.id.image_comprehensive_ranking);

        view.findViewById(R.id.linear_screen).setOnClickListener(this);
        tv_screen = (TextView) view.findViewById(R.id.tv_screen);
        image_screen = (ImageView) view.findViewById(R.id.image_screen);
        shadow = (FrameLayout) view.findViewById(R.id.shadow);
    }

    /**
     * page starts at 1. hasMore stays true until a short page arrives, and after that load-more
     * does nothing.
     */
    private int page = 1;
    private boolean hasMore = true;

    private void initView() {
        // The first response of a view sets the adapter over the combined data; a later page only
        // refreshes it, so the list keeps its scroll position.
        if (listView.getAdapter() != null) {
            mExpertListAdapter.notifyDataSetChanged();
            return;
        }
        mExpertListAdapter = new ExpertListAdapter(getActivity(), data);
        listView.setAdapter(mExpertListAdapter);
        listView.isCanRefresh(false);
        listView.setOnRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void setOnRefreshXia() {

            }

            @Override
            public void setOnLoadShang() {
                // The request only goes out while hasMore is true. LoadComplete is called at once
                // on every load-more, whether or not a request was sent and before any response
                // arrives.
                if (hasMore) {
                    page++;
                    initData();
                }
                listView.LoadComplete();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ExpertIntroductionActivity.class);
                // The row position is shifted down by one to reach the data index, so position 1
                // opens data[0].
                intent.putExtra("experts_id", data.get(position - 1).experts_id);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_comprehensive_ranking:
                // Highlights the label and arrow while the popup is open. onDismiss puts back the
                // grey colour and the other arrow.
                tv_comprehensive_ranking.setTextColor(Color.parseColor("#449CFF"));
                image_comprehensive_ranking.setImageResource(R.mipmap.arrow_bottom1);
                View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.window_comprehensive_ranking, null);
                RadioGroup ranking_group = (RadioGroup) view1.findViewById(R.id.radio_group);
                RadioButton radio_1 = (RadioButton) view1.findViewById(R.id.radio1);
                RadioButton radio_2 = (RadioButton) view1.findViewById(R.id.radio2);
                RadioButton radio_3 = (RadioButton) view1.findViewById(R.id.radio3);

                // Pre-checks the radio that matches the stored choice. This runs before the change
                // listener is attached, so pre-checking does not write to check1_number.
                switch (check1_number) {
                    case 0:
                        radio_1.setChecked(true);
                        break;
                    case 1:
                        radio_2.setChecked(true);
                        break;
                    case 2:
                        radio_3.setChecked(true);
                        break;
                }

                // The popup is created focusable and given a transparent background drawable, so a
                // touch outside it dismisses it and onDismiss runs.
                PopupWindow popupWindow = new PopupWindow(view1, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.showAsDropDown(v, 0, 0);
                // Dims the page behind the popup. The dismiss listener hides the shadow again.
                shadow.setVisibility(View.VISIBLE);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        shadow.setVisibility(View.GONE);
                        tv_comprehensive_ranking.setTextColor(Color.parseColor("#444444"));
                        image_comprehensive_ranking.setImageResource(R.mipmap.arrow_bottom0);
                    }
                });
                // Maps each radio id to its index 0 to 2, which is what the pre-check switch reads
                // the next time this popup opens.
                ranking_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio1:
                                check1_number = 0;
                                break;
                            case R.id.radio2:
                                check1_number = 1;
                                break;
                            case R.id.radio3:
                                check1_number = 2;
                                break;
                        }
                    }
                });
                break;
            // Works the same way as the ranking popup, but uses the screen layout, its own label
            // and arrow, and check2_number.
            case R.id.linear_screen:
                tv_screen.setTextColor(Color.parseColor("#449CFF"));
                image_screen.setImageResource(R.mipmap.arrow_bottom1);
                View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.window_screen, null);
                RadioGroup screen_group = (RadioGroup) view2.findViewById(R.id.radio_group);
                RadioButton screen_radio1 = (RadioButton) view2.findViewById(R.id.radio1);
                RadioButton screen_radio2 = (RadioButton) view2.findViewById(R.id.radio2);
                RadioButton screen_radio3 = (RadioButton) view2.findViewById(R.id.radio3);

                switch (check2_number) {
                    case 0:
                        screen_radio1.setChecked(true);
                        break;
                    case 1:
                        screen_radio2.setChecked(true);
                        break;
                    case 2:
                        screen_radio3.setChecked(true);
                        break;
                }

                PopupWindow popupWindow1 = new PopupWindow(view2, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                popupWindow1.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow1.showAsDropDown(v, 0, 0);
                shadow.setVisibility(View.VISIBLE);
                popupWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        shadow.setVisibility(View.GONE);
                        tv_screen.setTextColor(Color.parseColor("#444444"));
                        image_screen.setImageResource(R.mipmap.arrow_bottom0);
                    }
                });
                screen_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio1:
                                check2_number = 0;
                                break;
                            case R.id.radio2:
                                check2_number = 1;
                                break;
                            case R.id.radio3:
                                check2_number = 2;
                                break;
                        }
                    }
                });
                break;
        }
    }
}
