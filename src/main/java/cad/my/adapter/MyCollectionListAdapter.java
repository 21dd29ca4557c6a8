/*
 * Adapts a list of ExpertModel entries to list rows. Each new row wraps the item layout and a
 * delete layout in a SwipeItemLayout and caches its child views in a ViewHolder stored as the tag.
 * Recycled rows reuse that holder. Every bind loads the avatar with Glide, falling back to a
 * default image, and fills the name, nickname and creation-time text.
 */
package cad.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.ExpertModel;
import cad.common.view.CircleImageView;
import cad.common.view.SwipeItemLayout;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class MyCollectionListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list is held, not copied here, and getCount reads its size on each call.
     */
    private List<ExpertModel> data;

    public MyCollectionListAdapter(Context context,List<ExpertModel> data) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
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
        // Uses the position as the id, so ids are not stable when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null){
            View itemView = inflater.inflate(R.layout.item_my_collection, null);
            View delView = inflater.inflate(R.layout.item_delect, null);
            // The wrapper holds both layouts, so the findViewById calls below search the whole
            // swipe row and find the children of itemView.
            convertView = new SwipeItemLayout(itemView, delView, null, null);
            mHolder = new ViewHolder();
            mHolder.image = (CircleImageView)convertView.findViewById(R.id.image);
            mHolder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
            mHolder.tv_content = (TextView)convertView.findViewById(R.id.tv_content);
            mHolder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
            convertView.setTag(mHolder);
        }else{
            mHolder = (ViewHolder)convertView.getTag();
        }
        // Runs on every bind, including recycled rows, so the new load replaces the image request
        // left from the row's previous item.
        Glide.with(context)
                .load(data.get(position).img)
                .error(R.mipmap.morentouxiang0)
                .into(mHolder.image);
        mHolder.tv_name.setText(data.get(position).name);
        // The content field shows the nickname.
        mHolder.tv_content.setText(data.get(position).nickname);
        mHolder.tv_time.setText(data.get(position).created_at);
        return convertView;
    }

    private class ViewHolder{
        CircleImageView image;
        TextView tv_name;
        TextView tv_content;
        TextView tv_time;
    }
}
