/*
 * Lists project members in a ListView with a portrait and a name, with a role label appended to
 * the name. Each row has a delete icon. A tap on it is forwarded to the listener set with
 * setOnItemAddClickLitener only when the viewer's role is below 2 and below the member's role;
 * otherwise a toast is shown. The viewer's role is fixed at construction.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cad.common.model.ProjectMemberModel;
import cad.common.utils.ToastUtils;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class MemberListAdapter extends BaseAdapter {
    private List<ProjectMemberModel.ProjectMemberBean> data;
    private LayoutInflater inflater;
    private Context context;
    private OnItemAddClickLitener mOnItemAddClickLitener;
    /**
     * The viewer's role; a smaller number ranks higher in the check made on the delete icon.
     */
    private int role;

    /**
     * Must be set before any permitted tap, since the click handler calls it directly.
     */
    public void setOnItemAddClickLitener(OnItemAddClickLitener mOnItemAddClickLitener) {
        this.mOnItemAddClickLitener = mOnItemAddClickLitener ;
    }



    public MemberListAdapter(Context context,List<ProjectMemberModel.ProjectMemberBean> data,int role) {
        inflater= LayoutInflater.from(context);
        this.context=context;
        this.data=data;
        this.role=role;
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
        final ViewHolder mHolder;
        // Views are inflated only when nothing is recycled; later binds reuse the holder kept in
        // the tag.
        if(view==null){

            view=inflater.inflate(R.layout.item_member_list,null);
            mHolder=new ViewHolder();
            mHolder.image_head= (CircleImageView) view.findViewById(R.id.image_head);
            mHolder.tv_name= (TextView) view.findViewById(R.id.tv_name);
            mHolder.image_delete= (ImageView) view.findViewById(R.id.image_delete);
            view.setTag(mHolder);
        }else {
            mHolder=(ViewHolder)view.getTag();
        }

        Glide.with(context).load(data.get(i).user_portrait).error(R.mipmap.morentouxiang0).into(mHolder.image_head);

        // Starts empty, so a role other than 1, 2 or 3 shows the bare name with no label.
        String roleName="";
        switch (data.get(i).role){

            case 1:
                roleName="（管理员）";
                break;
            case 2:
                roleName="（组员）";
                break;
            case 3:
                roleName="（非组成员）";
                break;
        }

        // The label is joined straight onto the name, with no space between them.
        mHolder.tv_name.setText(data.get(i).user_name+roleName);

        mHolder.image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tests must pass. For example, viewer 1 on member 2 is forwarded, while
                // viewer 1 on member 1, or viewer 2 on member 3, gets the toast.
                if(role<data.get(i).role&&role<2){
                    mOnItemAddClickLitener.onItemAddClick(v,i);
                }else {
                    ToastUtils.showShortToastSafe(context,"权限不足");
                }



            }
        });

        return view;
    }

    private class ViewHolder{
        CircleImageView image_head;
        TextView tv_name;
        ImageView image_delete;
    }

    //define interface
    public interface OnItemAddClickLitener
    {
        void onItemAddClick(View view, int position);
    }
}
