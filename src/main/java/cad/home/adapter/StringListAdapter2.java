/*
 * Feeds a list view one text row per string of the given list, reusing a row the list view hands
 * back instead of inflating a new one.
 */
package cad.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;

import java.util.List;

/**
 * 专家介绍页的擅长技能列表
 */
public class StringListAdapter2 extends BaseAdapter {
    private List<String> list;
    private LayoutInflater inflater;

    public StringListAdapter2(Context context, List<String> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        // The count is read from the stored list on every call, so strings added to that list
        // later appear once the owner notifies the list view.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated against the parent for its layout params but not attached, because the list
            // view adds the row itself.
            view = inflater.inflate(R.layout.item_string_list2, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_text)).setText(list.get(position));
        return view;
    }
}
