/*
 * Shows a project's pending invitations as RecyclerView rows, each with the project image, the
 * project name and a button styled for accepting. Tapping the button posts a join request built
 * from that row's invitation. On success a toast is shown, and the registered listener receives
 * the button and the row's current layout position so the owner can react, for example by removing
 * the row. That path calls the listener without a null check, so setOnItemClickLitener must be
 * called before any accept can succeed.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cad.common.model.MyProjectTeamModel;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectInvitationAdapter extends RecyclerView.Adapter<ProjectInvitationAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied, so the owner must call the notify methods after changing it.
     */
    private List<MyProjectTeamModel.PorjectInvitationBean> list;
    private OnItemClickLitener mOnItemClickLitener;
    /**
     * Called only after a join request succeeds, with the tapped button and the row's layout
     * position at that moment.
     */
    public interface OnItemClickLitener{
        void onItemClick(View view, int position);
    }
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public ProjectInvitationAdapter(Context context, List<MyProjectTeamModel.PorjectInvitationBean> list){
            this.context = context;
            this.list = list;
        }

    @Override
    public ProjectInvitationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_project_member, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Loads the portrait asynchronously, and shows the default avatar resource if loading
        // fails.
        Glide.with(context).load(list.get(position).project_portrait)
                .error(R.mipmap.morentouxiang0)
                .into(holder.image_home);
        holder.tv_name.setText(list.get(position).project_name);
        // Background, label and white text colour are set on every bind, so a recycled row always
        // shows the accept style.
        holder.tv_remove.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_shape));
        holder.tv_remove.setText("接受");
        holder.tv_remove.setTextColor(Color.parseColor("#FFFFFF"));
        holder.tv_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VolleyRequest.getInstance(context).postStringRequest(UrlUtil.PROJECT_JOIN, getParams(), new VolleyRequest.onRequestListener() {
                    @Override
                    public void onSuccess(String s) {
                        ToastUtils.showShortToastSafe(context, "已成功加入该项目组");
                        // getLayoutPosition gives the row's place when the request succeeds, which
                        // can differ from the bound position if rows moved while the request ran.
                        mOnItemClickLitener.onItemClick(holder.tv_remove, holder.getLayoutPosition());
                    }

                    @Override
                    public void onError(VolleyError volleyError) {

                    }
                });
            }
            // Builds the form fields from the invitation at the bound position, and join_status is
            // always "1". The numeric ids become strings by concatenation with "", and the phone
            // comes from the "user" preferences, or "" if it was never stored.
            private Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("member_id", "" + list.get(position).member_id);
                map.put("join_status", "1");
                map.put("project_id", "" + list.get(position).project_id);
                map.put("group_id", list.get(position).group_id);
                map.put("project_member_phone", context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone", ""));
                return map;
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private CircleImageView image_home;
        private TextView tv_name;
        private TextView tv_remove;
        public ViewHolder(View itemView) {
            super(itemView);
            // Looking the views up once per holder spares each bind from calling findViewById
            // again.
            image_home = (CircleImageView)itemView.findViewById(R.id.image_home);
            tv_name = (TextView)itemView.findViewById(R.id.tv_name);
            tv_remove = (TextView)itemView.findViewById(R.id.tv_remove);
        }
    }
}
