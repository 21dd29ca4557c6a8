/*
 * Lists folder names in a RecyclerView and forwards taps to two callbacks supplied by the host:
 * one opens a folder, the other handles its delete icon. The host owns the list and can swap it
 * through changeList, which redraws every row. Both callbacks receive the position the row was
 * bound with, so both must be set before the user can tap a row.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cad.common.model.FolderModel;

import com.LandaRex.LandaRexSample.R;

import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder>{
    private Context context;
    private List<FolderModel.FolderBean> mFolderList;
    private FolderListAdapter.OnItemClickLitener mOnItemClickLitener;
    private FolderListAdapter.OnDeleteClickListener mDeleteClickListener;

    public FolderListAdapter(Context context, List<FolderModel.FolderBean> folderList) {
        this.context = context;
        mFolderList=folderList;

    }
    /**
     * Replaces the list reference and rebinds all rows, so the positions handed to callbacks match
     * the new list.
     */
    public void changeList(List<FolderModel.FolderBean> folderList){
        mFolderList=folderList;
        notifyDataSetChanged();
    }
    //定义接口，在点击方法里调用
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
    //定义接口，删除文件夹
    public interface OnDeleteClickListener{
        void onDeleteClick(View view, int position);
    }
    /**
     * 接口的set方法
     */

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
    public void setOnDeleteClickLitener(OnDeleteClickListener mDeleteClickListener){
        this.mDeleteClickListener=mDeleteClickListener;
    }

    @Override
    public FolderListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_list,parent,false);
        return new FolderListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FolderListAdapter.ViewHolder holder, final int position) {
        // Only the first two positions set this icon here.
        if(position<2){
            holder.img_head.setImageResource(R.mipmap.gxwjj0);
        }
        holder.linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured when the row was bound; it is not read again at
                // click time.
                mOnItemClickLitener.onItemClick(view,position);
            }
        });
        holder.image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete icon only reports the position; removing the folder and refreshing is
                // left to the listener.
                mDeleteClickListener.onDeleteClick(view,position);
            }
        });
        holder.tv_name.setText(mFolderList.get(position).folder_name);
    }



    @Override
    public int getItemCount() {
        return mFolderList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout linear;
        private TextView tv_name;
        private ImageView img_head;
        private ImageView image_delete;
        public ViewHolder(View itemView) {
            super(itemView);
            linear=(LinearLayout) itemView.findViewById(R.id.linear) ;
            tv_name=(TextView) itemView.findViewById(R.id.tv_name);
            img_head=(ImageView) itemView.findViewById(R.id.img_head);
            image_delete=(ImageView) itemView.findViewById(R.id.image_delete) ;
        }
    }

}
