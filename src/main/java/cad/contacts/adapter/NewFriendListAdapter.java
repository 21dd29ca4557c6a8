/*
 * Lists incoming friend requests in a ListView, each row a SwipeItemLayout with a second layout
 * behind it. Each row shows a portrait, the name, and the request note, or a greeting built from
 * the name when the note is empty. Tapping the add text posts an accept for that request to the
 * server. On success the request is removed from the caller's list and the view is rebuilt. Unlike
 * the group request list, no toast or callback follows, and a failed request leaves the list as it
 * was.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.FriendRequestModel;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.CircleImageView;
import cad.common.view.SwipeItemLayout;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewFriendListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Owned by the caller; accepted requests are removed from this same list object.
     */
    private List<FriendRequestModel.RequestBean> data;
    private Context context;

    public NewFriendListAdapter(Context context,List<FriendRequestModel.RequestBean> data) {
        inflater= LayoutInflater.from(context);
        this.context=context;
        this.data=data;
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
            ViewHolder mHolder=null;
            // Views are inflated only when nothing is recycled; the holder cached in the tag lets
            // recycled rows skip the lookups.
            if(view==null){

                view=inflater.inflate(R.layout.item_new_friend,null);
                // swipe-revealed layout behind the item
                View contentView = inflater.inflate(R.layout.item_delect, null);
                // The wrapper is the view returned and recycled, so the tag is set on it rather
                // than on the inflated row.
                view=new SwipeItemLayout(view, contentView, null, null);
                mHolder=new ViewHolder();
                mHolder.image= (CircleImageView) view.findViewById(R.id.image);
                mHolder.tv_name= (TextView) view.findViewById(R.id.tv_name);
                mHolder.tv_content= (TextView) view.findViewById(R.id.tv_content);
                mHolder.tv_add= (TextView) view.findViewById(R.id.tv_add);
                view.setTag(mHolder);
            }else {
                mHolder=(ViewHolder)view.getTag();
            }

            Glide.with(context).load(data.get(i).user_portrait).error(R.mipmap.morentouxiang0).into(mHolder.image);
            mHolder.tv_name.setText(data.get(i).user_name);
            // TextUtils.isEmpty treats null and an empty note alike, so both fall back to the
            // greeting built from the name.
            if(!TextUtils.isEmpty(data.get(i).note)){
                mHolder.tv_content.setText(data.get(i).note);

            }else {
                mHolder.tv_content.setText("我是"+data.get(i).user_name);
                }
            // Rebound on every call so that a recycled row posts for the request it now shows.
            mHolder.tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request tapped is kept, so the remove below drops that one even if the
                    // list changes before the reply arrives.
                    final FriendRequestModel.RequestBean request=data.get(i);
                    // getParams reads the request at i when the tap happens, before the call is
                    // sent.
                    VolleyRequest.getInstance(context).postStringRequest(UrlUtil.DEAL, getParams(i), new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            data.remove(request);
                            // Invalidation makes the ListView drop its rows and rebuild them from
                            // the shortened list.
                            notifyDataSetInvalidated();
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });

                }
            });

        return view;
    }

    /**
     * Fields for the accept call: agreed is fixed at 2, and friends_id is turned into text by
     * concatenation, so 7 becomes "7". Both phone fields are copied from the request unchanged.
     */
    private Map<String,String> getParams(int i) {

        Map<String,String> map=new HashMap<>();

        map.put("friends_id",data.get(i).friends_id+"");
        map.put("agreed",2+"");
        map.put("user_phone",data.get(i).user_phone);
        map.put("user_phones",data.get(i).user_phones);
        return map;
    }

    private class ViewHolder{
        CircleImageView image;
        TextView tv_name;
        TextView tv_content;
        TextView tv_add;
    }
}
