/*
 * Fills the options of a choice dialog with one text row per string. The row whose position equals
 * changeColor is drawn in the blue accent, and every other row in dark grey. setChangeColor stores
 * the chosen position and asks the list to redraw, so the highlight moves without rebuilding the
 * adapter.
 */
package cad.my.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.LandaRex.LandaRexSample.R;

import java.util.List;

/**
 * 选择对话框（dialog_list）的选项列表，setChangeColor 标出当前选中的一项
 */
public class StringListAdapter extends BaseAdapter {
    private List<String> list;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * -1 matches no position, so nothing is highlighted until setChangeColor is called; a position
     * past the end also highlights nothing.
     */
    private int changeColor = -1;

    public StringListAdapter(Context context, List<String> list) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    public void setChangeColor(int position) {
        this.changeColor = position;
        // Without this call, rows already on screen keep their old colours.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_string_list, parent, false);
        }
        TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
        tv_text.setText(list.get(position));
        if (position == changeColor) {
            tv_text.setTextColor(mContext.getResources().getColor(R.color.colorBlueText));
        } else {
            // The colour is set on both branches because a recycled row keeps the colour of the
            // position it last showed. For example, with changeColor at 2, a row reused from
            // position 2 for position 5 would otherwise stay blue.
            tv_text.setTextColor(Color.parseColor("#444444"));
        }
        return view;
    }
}
