/*
 * Lists pending requests to join a group in a ListView, each row wrapped in a SwipeItemLayout with
 * a second layout behind it. Each row shows a portrait, the requester's name, and a greeting built
 * from that name. Tapping a row's add text posts an approval for that request to the server. On
 * success the request is removed from the shared list, the view is rebuilt, a short toast appears,
 * and the listener given to the constructor is told. A failed request leaves the list as it was.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.GroupRequestModel;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.common.view.SwipeItemLayout;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupRequestListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Shared with the caller: approved requests are removed from this same list object.
     */
    private List<GroupRequestModel.GroupRequestBean> data;
    private Context context;
    /**
     * Called after each successful approval, once the row has been removed and the toast shown; it
     * must not be null.
     */
    private OnAddClickListener onAddClickListener;

    public GroupRequestListAdapter(Context context, List<GroupRequestModel.GroupRequestBean> data, OnAddClickListener onAddClickListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;
        this.onAddClickListener = onAddClickListener;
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
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder mHolder = null;
        // Views are built only when the ListView has none to recycle; the holder stored as the tag
        // saves the lookups on later binds.
        if (view == null) {

            view = inflater.inflate(R.layout.item_new_friend, null);
            // swipe-revealed layout behind the item
            View contentView = inflater.inflate(R.layout.item_delect, null);
            // The wrapper, not the inflated layout, is returned as the row, so the tag is set on
            // it and it is what the ListView hands back for recycling.
            view = new SwipeItemLayout(view, contentView, null, null);
            mHolder = new ViewHolder();
            mHolder.image = (CircleImageView) view.findViewById(R.id.image);
            mHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            mHolder.tv_content = (TextView) view.findViewById(R.id.tv_content);
            mHolder.tv_add = (TextView) view.findViewById(R.id.tv_add);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }

        // A missing or failed portrait falls back to the default avatar drawable.
        Glide.with(context).load(data.get(i).user_portrait).error(R.mipmap.morentouxiang0).into(mHolder.image);
        mHolder.tv_name.setText(data.get(i).user_name);
        mHolder.tv_content.setText("我是" + data.get(i).user_name);
        // The listener is replaced on every bind so that it refers to the position this view now
        // shows.
        mHolder.tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request tapped is kept, so the remove below drops that one even if the list
                // shrinks before the reply arrives.
                final GroupRequestModel.GroupRequestBean request = data.get(i);
                // getParams reads the request at i when the tap happens, so the parameters are
                // fixed before the call is sent.
                VolleyRequest.getInstance(context).postStringRequest(UrlUtil.PROJECT_ADD_JOIN, getParams(i), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        data.remove(request);
                        // Invalidation makes the ListView treat its current data as no longer
                        // valid and rebuild its rows from the shortened list.
                        notifyDataSetInvalidated();
                        ToastUtils.showShortToastSafe(context, "已同意");
                        onAddClickListener.onClick();
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });

            }
        });

        return view;
    }

    /**
     * Builds the approval form: group and member ids, the requester's phone, and join_status fixed
     * at 1. member_id is turned into text by concatenation, so a value of 42 is sent as "42".
     */
    private Map<String, String> getParams(int i) {
        Map<String, String> map = new HashMap<>();
        map.put("group_id", data.get(i).group_id);
        map.put("member_id", data.get(i).member_id + "");
        map.put("join_status", "1");
        map.put("project_member_phone", data.get(i).user_phone);
        return map;
    }

    private class ViewHolder {
        CircleImageView image;
        TextView tv_name;
        TextView tv_content;
        TextView tv_add;
    }

    /**
     * Supplied through the constructor and called with no arguments after each approval succeeds.
     */
    public interface OnAddClickListener {
        void onClick();
    }
}
