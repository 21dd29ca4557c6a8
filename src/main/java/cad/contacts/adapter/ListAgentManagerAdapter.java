/*
 * Shows agents in a ListView, each row a SwipeItemLayout holding the agent's portrait and name
 * with an action layout behind it. On every bind the action text is set to a cancel-agent label.
 * Tapping that text hands the row position to the listener passed in the constructor, which does
 * the actual work. updateListView swaps in a new list and refreshes the rows.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.AgentModel;
import cad.common.view.CircleImageView;
import cad.common.view.SwipeItemLayout;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class ListAgentManagerAdapter extends BaseAdapter {
    private List<AgentModel.AgentBean> data;
    private Context mContext;
    private OnSetAgentManagerClickListener mOnSetAgentManagerClickListener;

    public ListAgentManagerAdapter(Context context, List<AgentModel.AgentBean> data, OnSetAgentManagerClickListener onSetAgentManagerClickListener) {
        this.mContext = context;
        this.data = data;
        this.mOnSetAgentManagerClickListener = onSetAgentManagerClickListener;
    }

    /**
     * Replaces the reference rather than copying, then asks the ListView to rebind, so getCount
     * and getView read the new list from then on.
     */
    public void updateListView(List<AgentModel.AgentBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // New rows are built only when there is no view to recycle; the holder kept in the tag
        // spares the lookups on later binds.
        if (view == null) {
            viewHolder = new ViewHolder();
            View deleteItemView = LayoutInflater.from(mContext).inflate(R.layout.item_agent_manager_quxiao, null);
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_agent_manager, null);
            // Built like the other swipe rows, with the agent row layout first and the cancel
            // layout second.
            view = new SwipeItemLayout(itemView, deleteItemView, null, null);
            viewHolder.image_agent_manager = (CircleImageView) view.findViewById(R.id.image_agent_manager);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            // The action text is looked up through the wrapper by the id tv_agent_manager, which
            // sits in the cancel layout.
            viewHolder.tv_agent_manager_quxiao = (TextView) view.findViewById(R.id.tv_agent_manager);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        Glide.with(mContext).load(data.get(position).user_portrait).error(R.mipmap.morentouxiang0).into(viewHolder.image_agent_manager);
        viewHolder.tv_name.setText(data.get(position).user_name);
        viewHolder.tv_agent_manager_quxiao.setText("取消代理");
        // The listener is rebound on each call so a recycled row reports its new position, not the
        // one it was first built for.
        viewHolder.tv_agent_manager_quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnSetAgentManagerClickListener.onClick(position);
            }
        });
        return view;
    }

    /**
     * Receives only the position, so the caller must look the agent up in the same list it last
     * gave to the adapter.
     */
    public interface OnSetAgentManagerClickListener {
        void onClick(int position);
    }

    static final class ViewHolder {
        TextView tv_agent_manager_quxiao;
        CircleImageView image_agent_manager;
        TextView tv_name;

    }

}
