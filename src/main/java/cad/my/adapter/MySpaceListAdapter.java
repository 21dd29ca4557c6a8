/*
 * Fills a list with project beans, showing each project's portrait, name and size. A row is
 * inflated once, and its child views are cached in a ViewHolder stored as the row's tag; a
 * recycled row takes that holder back and only has its contents rebound. Portraits load
 * asynchronously through Glide with the stored context and fall back to a default image when
 * loading fails.
 */
package cad.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.ProjectsModel;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 我的空间页的项目列表：项目头像、名称和占用空间
 */
public class MySpaceListAdapter extends BaseAdapter {
    private List<ProjectsModel.ProjectBean> data;
    private LayoutInflater inflater;
    /**
     * Kept for Glide, which ties each image request to this context's lifecycle.
     */
    private Context mContext;

    public MySpaceListAdapter(Context context, List<ProjectsModel.ProjectBean> data) {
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
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder mHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_my_space_list, parent, false);
            mHolder = new ViewHolder();
            mHolder.image_head = (CircleImageView) view.findViewById(R.id.image_head);
            mHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            mHolder.tv_size = (TextView) view.findViewById(R.id.tv_size);
            view.setTag(mHolder);
        } else {
            // A recycled row was inflated in the branch above, so its tag holds the ViewHolder set
            // there.
            mHolder = (ViewHolder) view.getTag();
        }
        // Every field is rebound on each call so that a reused row drops the previous project's
        // portrait, name and size.
        Glide.with(mContext).load(data.get(position).project_portrait).error(R.mipmap.morentouxiang0).into(mHolder.image_head);
        mHolder.tv_name.setText(data.get(position).project_name);
        mHolder.tv_size.setText(data.get(position).project_size);
        return view;
    }

    private class ViewHolder {
        CircleImageView image_head;
        TextView tv_name;
        TextView tv_size;
    }
}
