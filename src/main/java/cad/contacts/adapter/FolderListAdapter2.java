/*
 * Feeds a RecyclerView with folder rows, one per entry of the held list, each showing the folder's
 * name. Callers create it with a list and register an item listener and a delete listener through
 * the two setters. Later they can swap in a new list with changeList, which redraws every row.
 * Each bound row forwards two taps, one on the whole row and one on its delete icon, to the
 * matching listener with the row's position, and leaves all handling to the caller.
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

public class FolderListAdapter2 extends RecyclerView.Adapter<FolderListAdapter2.ViewHolder> {

    /**
     * Held by reference, so edits the caller makes to this list show only after a notify call such
     * as the one in changeList.
     */
    private List<FolderModel.FolderBean> mFolderList;
    private Context context;
    private OnItemClickLitener mOnItemClickLitener;
    private OnDeleteClickListener mDeleteClickListener;

    public FolderListAdapter2(Context context,List<FolderModel.FolderBean> mFolderList) {
        this.context=context;
        this.mFolderList=mFolderList;
    }

    /**
     * Replaces the whole list and tells the RecyclerView that any row may have changed, so every
     * visible row is bound again.
     */
    public void changeList(List<FolderModel.FolderBean> mFolderList) {
        this.mFolderList = mFolderList;
        notifyDataSetChanged();
    }

    //define interface
    public interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(View view, int position);
    }

    /**
     * Must be set before any row can be tapped, since the click handler calls it without a null
     * check.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener ;
    }

    /**
     * Same precondition as the item listener: it is called directly when the delete icon is
     * tapped.
     */
    public void setOnDeleteClickLitener(OnDeleteClickListener mDeleteClickListener) {
        this.mDeleteClickListener = mDeleteClickListener ;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_list2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Listeners are set again on every bind, so a recycled holder reports the position it was
        // last bound to, not the one it was created for.
        holder.linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickLitener.onItemClick(v, position);
            }
        });
        holder.image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleteClickListener.onDeleteClick(v, position);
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
        private ImageView image_delete;

        public ViewHolder(View itemView) {
            super(itemView);
            linear= (LinearLayout) itemView.findViewById(R.id.linear);
            tv_name= (TextView) itemView.findViewById(R.id.tv_name);
            image_delete= (ImageView) itemView.findViewById(R.id.image_delete);
        }
    }
}
