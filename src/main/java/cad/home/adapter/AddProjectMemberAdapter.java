/*
 * Shows project members in a RecyclerView, each row with an avatar, a name and a label that reads
 * creator for row 0 and remove for every other row. Tapping remove on a non-creator row opens a
 * confirmation dialog, and confirming hands that row to the registered OnItemClickLitener and then
 * announces the removal to the RecyclerView. The adapter keeps the caller's list by reference and
 * reads it at every bind and count, so the list's owner must keep it in step with those removal
 * notifications.
 */
package cad.home.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cad.common.model.ContactsModel;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 添加项目成员适配器
 */
public class AddProjectMemberAdapter extends RecyclerView.Adapter<AddProjectMemberAdapter.ViewHolder> {

    /**
     * context is used for Glide loading, resource lookup and building the dialog, and it is cast
     * to Activity when the dialog opens, so it must be an Activity.
     */
    private Context context;
    private List<ContactsModel> list;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Read at bind time: rows bound while this is null get no click handler on their remove label
     * until they are bound again.
     */
    private OnItemClickLitener mOnItemClickLitener;


    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    public AddProjectMemberAdapter(Context context, List<ContactsModel> list) {
        this.context = context;
        this.list = list;
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView image_home;
        private TextView tv_name;
        private TextView tv_remove;

        public ViewHolder(View itemView) {
            super(itemView);
            image_home = (CircleImageView) itemView.findViewById(R.id.image_home);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_remove = (TextView) itemView.findViewById(R.id.tv_remove);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_project_member, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Glide.with(context).load(list.get(position).getImage()).error(R.mipmap.morentouxiang0).into(holder.image_home);
        holder.tv_name.setText(list.get(position).getName());

        // Row 0 is taken to be the project creator, so the list must put the creator first; the
        // white background and creator text replace the remove button look used by the other rows.
        if (position == 0) {
            holder.tv_remove.setBackgroundColor(Color.parseColor("#FFFFFF"));
            holder.tv_remove.setText("创建人");
        } else {
            holder.tv_remove.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tv_shape));
            holder.tv_remove.setText("移除");
        }


        if (mOnItemClickLitener != null) {
            holder.tv_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Checks the row's current layout position rather than the position it was
                    // bound at, so the creator row never opens the dialog, even after other rows
                    // have moved.
                    if (holder.getLayoutPosition() != 0) {
                        //初始化布局
                        View v = LayoutInflater.from(context).inflate(R.layout.dialog_remove_project_member, null);
                        //设置对话框
                        final Dialog dialog = new Dialog(context, R.style.dialog);
                        dialog.setContentView(v);
                        Window dialogWindow = dialog.getWindow();
                        WindowManager m = ((Activity) context).getWindowManager();
                        Display d = m.getDefaultDisplay(); //为获取屏幕宽、高
                        WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值
                        // Width is 80% of the display width, truncated to an int: a display 1080
                        // px wide gives 864.
                        p.width = (int) (d.getWidth() * 0.8); //宽度设置为屏幕宽度的80%
                        dialog.show();
                        //确定
                        Button btn_determine = (Button) v.findViewById(R.id.btn_determine);
                        btn_determine.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

                                // The callback runs before notifyItemRemoved, and both read the
                                // layout position at that moment. The adapter never changes list
                                // itself, yet getItemCount reports list.size(), so the entry must
                                // already be gone from list when the removal is announced.
                                mOnItemClickLitener.onItemClick(holder.tv_remove, holder.getLayoutPosition());
                                notifyItemRemoved(holder.getLayoutPosition());
                            }
                        });
                        //关闭
                        ImageView image_guanbi = (ImageView) v.findViewById(R.id.image_guanbi);
                        image_guanbi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        //视图
                        TextView item1 = (TextView) v.findViewById(R.id.item1);
                        // The name comes from the current layout position too: rows below a removed
                        // one move up without being bound again.
                        item1.setText("你确定要移除组员" + list.get(holder.getLayoutPosition()).getName() + "吗？");
                    }


                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
