/*
 * Friend picker list: sorted ContactsModel entries with letter headers, avatar, name, and a
 * checked or unchecked icon taken from isSelect. Tapping a row's body passes the view and position
 * to the listener set through setOnItemAddClickLitener. The adapter never changes isSelect itself,
 * so the caller updates the model and then calls updateListView or notifyDataSetChanged.
 */
package cad.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cad.common.model.ContactsModel;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 按首字母分组的好友选择列表；isSelect 为 1 的行显示已选中
 */
public class SortGroupMemberAdapter extends BaseAdapter {
    private List<ContactsModel> list;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Invoked on every row tap without a null check, so it must be set before rows can be tapped.
     */
    private OnItemAddClickLitener mOnItemAddClickLitener;

    public interface OnItemAddClickLitener {
        void onItemAddClick(View view, int position);
    }

    public void setOnItemAddClickLitener(OnItemAddClickLitener mOnItemAddClickLitener) {
        this.mOnItemAddClickLitener = mOnItemAddClickLitener;
    }

    public SortGroupMemberAdapter(Context context, List<ContactsModel> list) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    /**
     * Replaces the reference rather than copying, then redraws; later position lookups use the new
     * list.
     */
    public void updateListView(List<ContactsModel> list) {
        this.list = list;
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

    /**
     * Position is final so the click listener created below reports this row's position.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder mHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_sort_group_member, parent, false);
            mHolder = new ViewHolder();
            mHolder.tv_letter = (TextView) view.findViewById(R.id.tv_letter);
            mHolder.linear_item = view.findViewById(R.id.linear_item);
            mHolder.image_head = (CircleImageView) view.findViewById(R.id.image_head);
            mHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            mHolder.image_select = (ImageView) view.findViewById(R.id.image_select);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }
        ContactsModel model = list.get(position);
        // Header on the first row or wherever the sort letter changes from the row above; this
        // relies on the list being sorted.
        if (position == 0 || !model.getSortLetters().equals(list.get(position - 1).getSortLetters())) {
            mHolder.tv_letter.setVisibility(View.VISIBLE);
            mHolder.tv_letter.setText(model.getSortLetters());
        } else {
            mHolder.tv_letter.setVisibility(View.GONE);
        }
        Glide.with(mContext).load(model.getImage()).error(R.mipmap.morentouxiang0).into(mHolder.image_head);
        mHolder.tv_name.setText(model.getName());
        // Only isSelect == 1 shows the checked icon; any other value shows unchecked.
        mHolder.image_select.setImageResource(model.getIsSelect() == 1 ? R.mipmap.yigouxuan0 : R.mipmap.weigouxuan0);
        // 点击好友行（不含字母标题），把这一行作为弹窗的锚点交给调用方
        mHolder.linear_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new listener is attached on every bind, so a recycled row reports its current
                // position; v is the row body, which the caller can use as an anchor.
                mOnItemAddClickLitener.onItemAddClick(v, position);
            }
        });
        return view;
    }

    /**
     * Caches one row's child views, including the clickable row body.
     */
    private class ViewHolder {
        TextView tv_letter;
        View linear_item;
        CircleImageView image_head;
        TextView tv_name;
        ImageView image_select;
    }
}
