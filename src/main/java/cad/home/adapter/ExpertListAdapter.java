/*
 * Fills a ListView with expert entries showing avatar, title, name, nickname and collection count.
 * getView reuses a row view when one is passed in and keeps its child views in a ViewHolder tag,
 * so each row view is searched once, then rebinds every field from data on each call. Item ids are
 * plain positions.
 */
package cad.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.ExpertModel;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 首页空间专家列表适配器
 */
public class ExpertListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ExpertModel> data;

    public ExpertListAdapter(Context context, List<ExpertModel> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder mHolder;
        // A null view means there is no row to recycle; inflating with the parent but without
        // attaching it keeps the row's XML layout parameters.
        if (view == null) {
            view = inflater.inflate(R.layout.item_expert_list, viewGroup, false);
            mHolder = new ViewHolder();
            mHolder.head = (CircleImageView) view.findViewById(R.id.item_expert_list_head);
            mHolder.title = (TextView) view.findViewById(R.id.item_expert_list_title);
            mHolder.author = (TextView) view.findViewById(R.id.item_expert_list_author);
            mHolder.position = (TextView) view.findViewById(R.id.item_expert_list_position);
            mHolder.collection = (TextView) view.findViewById(R.id.item_expert_list_collection);

            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }

        Glide.with(context).load(data.get(i).img).error(R.mipmap.morentouxiang0).into(mHolder.head);
        mHolder.title.setText(data.get(i).title);
        mHolder.author.setText(data.get(i).name);
        mHolder.position.setText(data.get(i).nickname);
        // Appends the collected-by suffix to the count, so a collectNum of 12 shows as 12人收藏.
        mHolder.collection.setText(data.get(i).collectNum + "人收藏");

        return view;
    }

    /**
     * Holds the child views of one row; stored in the row's tag so that a recycled row skips the
     * findViewById calls.
     */
    private class ViewHolder {
        CircleImageView head;
        TextView title, author, position, collection;
    }
}
