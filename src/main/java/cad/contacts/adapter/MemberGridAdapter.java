/*
 * Lays out a project's members in a RecyclerView, plus one extra cell at the end for adding
 * members. Member cells show a portrait and a name, and a tap opens FriendInformationActivity with
 * that member's phone, name and id. The extra cell shows an add icon. Tapping it opens
 * SelectContactsActivity with the project id and role when role is below 2, and otherwise shows a
 * toast. The count is always one more than the list size, so an empty list still yields the add
 * cell.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cad.common.model.ProjectMemberModel;
import cad.common.utils.ToastUtils;
import cad.common.view.CircleImageView;
import cad.my.activity.SelectContactsActivity;
import cad.news.activity.FriendInformationActivity;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class MemberGridAdapter extends RecyclerView.Adapter<MemberGridAdapter.ViewHolder> {

    private List<ProjectMemberModel.ProjectMemberBean> data;
    private Context context;
    private String project_id;
    private RelativeLayout.LayoutParams params;
    /**
     * The viewer's role; here only values below 2 may add members, so a lower number carries more
     * rights.
     */
    private int role;

    public MemberGridAdapter(Context context,List<ProjectMemberModel.ProjectMemberBean> data,String project_id,int role) {
        this.context=context;
        this.data=data;
        this.project_id=project_id;
        this.role=role;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member_grid, parent, false);
        ViewHolder viewHolder=new ViewHolder(view);
         params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The trailing add cell has no member: it shows the add icon and no name, also on a
        // recycled holder that showed a member.
        if(position<data.size()){
            // Glide loads into the view asynchronously, and the error drawable covers a missing or
            // broken portrait.
            Glide.with(context).load(data.get(position).user_portrait).error(R.mipmap.morentouxiang0).into(holder.image);
            holder.text.setText(data.get(position).user_name);

        }else{
            // Clearing first cancels any load still pending from a member this holder showed, so
            // it cannot later overwrite the add icon.
            Glide.clear(holder.image);
            holder.image.setImageResource(R.mipmap.tianjia0);
            holder.text.setText("");
        }

        holder.ll_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // the extra last cell adds new members
                if(position==data.size()){
                    // Only roles below 2 may open the picker: role 1 passes, while role 2 gets a
                    // toast.
                    if(role<2){
                        Intent intent=new Intent(context, SelectContactsActivity.class);
                        intent.putExtra("project_id",project_id);
                        // The phone sent is the last member's, read at position-1. For example,
                        // with 3 members the add cell is position 3 and the phone comes from index
                        // 2.
                        intent.putExtra("project_phone",data.get(position-1).user_phone);
                        intent.putExtra("role",role);
                        context.startActivity(intent);
                    }else {
                        ToastUtils.showShortToastSafe(context,"权限不足");
                    }
                }else {
                    Intent intent=new Intent(context, FriendInformationActivity.class);
                    intent.putExtra("user_phone",data.get(position).user_phone);
                    intent.putExtra("user_name",data.get(position).user_name);
                    // user_id is passed as text through concatenation, and type is passed as the
                    // boolean true.
                    intent.putExtra("user_id",data.get(position).user_id+"");
                    intent.putExtra("type",true);
                    context.startActivity(intent);
                }

            }
        });



    }

    @Override
    public int getItemCount() {
        // One more than the member count, for the add cell: 4 members give 5 cells, positions 0 to
        // 3 for members and 4 for adding.
        return data.size()+1;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout ll_content;
        private CircleImageView image;
        private TextView text;

        public ViewHolder(View itemView) {
            super(itemView);

            ll_content= (LinearLayout) itemView.findViewById(R.id.ll_content);
            image= (CircleImageView) itemView.findViewById(R.id.image);
            text= (TextView) itemView.findViewById(R.id.text);
        }
    }
}
