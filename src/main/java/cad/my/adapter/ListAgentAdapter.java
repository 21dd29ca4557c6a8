/*
 * Fills a list with agent beans, showing each one's portrait, name and phone. A row is inflated
 * once, and its child views are cached in a ViewHolder stored as the row's tag, so a recycled row
 * skips the lookups and only has its contents rebound. Portraits load asynchronously through Glide
 * with the stored context and fall back to a default image when loading fails.
 */
package cad.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.AgentModel;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 代理创建页的委托人列表
 */
public class ListAgentAdapter extends BaseAdapter {
    private List<AgentModel.AgentBean> data;
    private LayoutInflater inflater;
    /**
     * Kept for Glide, which ties each image request to this context's lifecycle.
     */
    private Context mContext;

    public ListAgentAdapter(Context context, List<AgentModel.AgentBean> data) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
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
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder mHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_agent, parent, false);
            mHolder = new ViewHolder();
            mHolder.image_head = (CircleImageView) view.findViewById(R.id.image_head);
            mHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            mHolder.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
            view.setTag(mHolder);
        } else {
            // A recycled row was inflated in the branch above, so its tag holds the ViewHolder set
            // there.
            mHolder = (ViewHolder) view.getTag();
        }
        // All three fields are set on every call because a reused row still shows the previous
        // position's data. Glide also replaces any load still pending into the same image view.
        Glide.with(mContext).load(data.get(position).user_portrait).error(R.mipmap.morentouxiang0).into(mHolder.image_head);
        mHolder.tv_name.setText(data.get(position).user_name);
        mHolder.tv_phone.setText(data.get(position).user_phone);
        return view;
    }

    private class ViewHolder {
        CircleImageView image_head;
        TextView tv_name;
        TextView tv_phone;
    }
}
