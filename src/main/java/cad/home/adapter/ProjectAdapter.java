/*
 * Shows project tiles in a RecyclerView, each with a cover image and a translucent name label.
 * Each bind sets the tile's margins by position, loads the cover through Glide with a fallback
 * picture, and wires the image to open the project space screen. That screen is started through
 * MainActivity with request code 2 and gets the project id, group id, name and the type given to
 * the constructor, so the hosting context must be that activity.
 */
package cad.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.activity.MainActivity;
import cad.common.model.ProjectsModel;
import cad.common.utils.ConvertUtils;
import cad.contacts.activity.ProjectSpaceActivity;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 项目适配器
 */
public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ViewHolder> {


    private Context context;
    private List<ProjectsModel.ProjectBean> data;
    private RelativeLayout.LayoutParams params;
    /**
     * Passed unchanged to every project space screen opened from this list, as the type extra.
     */
    private int type;

    public ProjectAdapter(Context context, List<ProjectsModel.ProjectBean> data, int type) {
        this.context = context;
        this.data = data;
        this.type = type;
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout layout;
        private ImageView image;
        private TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.layout);
            image = (ImageView) itemView.findViewById(R.id.image);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_project, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // 每个条目使用独立的布局参数，避免共享实例的边距被后绑定的条目覆盖
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The first three positions get an 11 dp top margin and the rest get none, with bottom
        // margins of 3 dp and 6 dp respectively; dp2px turns these into pixels for the current
        // screen.
        if (position < 3) {
            params.setMargins(ConvertUtils.dp2px(context, 3), ConvertUtils.dp2px(context, 11),
                    ConvertUtils.dp2px(context, 3), ConvertUtils.dp2px(context, 3));
        } else {
            params.setMargins(ConvertUtils.dp2px(context, 3), 0,
                    ConvertUtils.dp2px(context, 3), ConvertUtils.dp2px(context, 6));
        }
        holder.layout.setLayoutParams(params);

        Glide.with(context).load(data.get(position).project_portrait).error(R.mipmap.shsjds0).into(holder.image);
        // mutate gives this label its own drawable state, so the alpha of 100 out of 255 does not
        // spread to other views that share the same background.
        holder.text.getBackground().mutate().setAlpha(100);
        holder.text.setText(data.get(position).project_name);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProjectSpaceActivity.class);
                // The extras come from the position captured when this row was bound.
                intent.putExtra("project_id", data.get(position).project_id);
                intent.putExtra("group_id", data.get(position).group_id);
                intent.putExtra("project_name", data.get(position).project_name);
                intent.putExtra("type", type);
                ((MainActivity) context).startActivityForResult(intent, 2);
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
