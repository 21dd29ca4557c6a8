/*
 * Adapts a list of project-team beans for an AdapterView, showing each project's image, its name
 * and a member count followed by a unit suffix. The constructor's type picks which count is shown:
 * 1 selects countCreate, and any other value selects countParticipate. Row views are recycled
 * through a ViewHolder kept in each view's tag.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.MyProjectTeamModel;
import cad.common.view.CircleImageView;

import com.LandaRex.LandaRexSample.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class ProjectListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<MyProjectTeamModel.MyProjectTeamBean> list;
    private int type;

        public ProjectListAdapter(Context context, List<MyProjectTeamModel.MyProjectTeamBean> list, int type){
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.list = list;
            this.type = type;
        }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder mHolder;
        // A new row is inflated, and its views are cached in the tag, only when no recycled view
        // is passed in; otherwise the cached holder is reused and no lookups are repeated.
        if(view == null){
            view = inflater.inflate(R.layout.item_project_list, null);

            mHolder = new ViewHolder();
            mHolder.image = (CircleImageView) view.findViewById(R.id.image);
            mHolder.tv_name = (TextView)view.findViewById(R.id.tv_name);
            mHolder.tv_number = (TextView) view.findViewById(R.id.tv_number);

            view.setTag(mHolder);
        }else{
            mHolder = (ViewHolder) view.getTag();
        }
        Glide.with(context).load(list.get(i).project_portrait)
                .error(R.mipmap.morentouxiang0)
                .into(mHolder.image);
        mHolder.tv_name.setText(list.get(i).project_name);
        // For example, with type 1 and countCreate 5 the row reads "5" followed by the suffix.
        if (type == 1){
            mHolder.tv_number.setText(list.get(i).countCreate+"人");
        }else {
            mHolder.tv_number.setText(list.get(i).countParticipate+"人");
        }

        return view;
    }

    private class ViewHolder{
        CircleImageView image;
        TextView tv_name;
        TextView tv_number;
    }


}
