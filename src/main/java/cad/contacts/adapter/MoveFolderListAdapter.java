/*
 * Feeds a RecyclerView with folder rows showing the folder name. It mirrors FolderListAdapter2 but
 * uses its own row layout and a copy text in place of a delete icon. Callers register two
 * listeners through the setters. A tap on the row goes to the item listener, and a tap on the copy
 * text goes to the listener registered with setOnDeleteClickLitener; each receives the bound
 * position. changeList swaps the list and rebinds every row.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cad.common.model.FolderModel;

import com.LandaRex.LandaRexSample.R;

import java.util.List;

public class MoveFolderListAdapter extends RecyclerView.Adapter<MoveFolderListAdapter.ViewHolder> {

    /**
     * Held by reference; changes to it are shown only after a notify call such as the one in
     * changeList.
     */
    private List<FolderModel.FolderBean> mFolderList;
    private Context context;
    private OnItemClickLitener mOnItemClickLitener;
    private OnDeleteClickListener mDeleteClickListener;

    public MoveFolderListAdapter(Context context,List<FolderModel.FolderBean> mFolderList) {
        this.context=context;
        this.mFolderList=mFolderList;
    }


    /**
     * Replaces the list and signals that any row may have changed, so all visible rows are bound
     * again.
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
     * Both listeners must be set before rows can be tapped, since the handlers call them without a
     * null check.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener ;
    }

    public void setOnDeleteClickLitener(OnDeleteClickListener mDeleteClickListener) {
        this.mDeleteClickListener = mDeleteClickListener ;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_move_folder_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Listeners are set again on every bind, so a recycled holder reports the position it now
        // shows.
        holder.linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickLitener.onItemClick(v, position);
            }
        });
        // The copy text reports to the delete listener; what that tap does is decided entirely by
        // the caller.
        holder.tv_copy.setOnClickListener(new View.OnClickListener() {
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
        private TextView tv_copy;

        public ViewHolder(View itemView) {
            super(itemView);
            linear= (LinearLayout) itemView.findViewById(R.id.linear);
            tv_copy= (TextView) itemView.findViewById(R.id.tv_copy);
            tv_name= (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
