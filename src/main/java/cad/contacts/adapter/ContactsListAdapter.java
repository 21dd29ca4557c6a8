/*
 * Feeds a ListView of friends: each row shows an avatar and a name, and the first row of each run
 * with the same sort letter also shows that letter as a header. The grouping depends on the list
 * already being sorted by sort letter. Inflated rows are reused through a ViewHolder kept in the
 * view's tag.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.ContactsModel;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 好友列表适配器：按首字母分组，每组第一行显示字母标题
 */
public class ContactsListAdapter extends BaseAdapter {
    /**
     * Held by reference, so the caller's changes appear after notifyDataSetChanged.
     */
    private List<ContactsModel> list;
    private LayoutInflater inflater;
    private Context mContext;

    public ContactsListAdapter(Context context, List<ContactsModel> list) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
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
        // The position serves as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder mHolder;
        // Inflates only when there is no recycled view; recycled views carry their holder in the
        // tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_contacts_list, parent, false);
            mHolder = new ViewHolder();
            mHolder.tv_letter = (TextView) view.findViewById(R.id.tv_letter);
            mHolder.image_head = (CircleImageView) view.findViewById(R.id.image_head);
            mHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }
        // A header shows when the row is first or its letter differs from the row above; with
        // letters A, A, B, headers appear on rows 0 and 2.
        ContactsModel model = list.get(position);
        // 该字母的第一行显示字母标题，其余行隐藏
        if (position == 0 || !model.getSortLetters().equals(list.get(position - 1).getSortLetters())) {
            mHolder.tv_letter.setVisibility(View.VISIBLE);
            mHolder.tv_letter.setText(model.getSortLetters());
        } else {
            // Set explicitly on every bind because a recycled view may still have its header
            // visible; GONE also removes the header's space.
            mHolder.tv_letter.setVisibility(View.GONE);
        }
        Glide.with(mContext).load(model.getImage()).error(R.mipmap.morentouxiang0).into(mHolder.image_head);
        mHolder.tv_name.setText(model.getName());
        return view;
    }

    /**
     * Caches one row's child views so getView skips repeated lookups.
     */
    private class ViewHolder {
        TextView tv_letter;
        CircleImageView image_head;
        TextView tv_name;
    }
}
