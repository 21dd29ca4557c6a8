/*
 * Lists phone contacts with letter headers, name and phone, plus a button on the right chosen by
 * each contact's role string. Role "0" opens the SMS composer with an invitation text. Role "1"
 * posts the contact's phone and the signed-in user's saved phone to the user-info endpoint, then
 * opens FriendVerification with the raw response. Role "2" shows a passive label, and any other
 * value hides the button. Each branch resets the button's listener because rows are recycled.
 */
package cad.contacts.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cad.common.model.ContactsModel;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.contacts.activity.FriendVerification;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机通讯录列表适配器。role 为 admin/contacts 返回的 user_status：
 * "0" 未注册（邀请），"1" 已注册还不是好友（添加），"2" 已是好友（已添加）；
 * 状态未返回时（null）右侧不显示。
 */
public class PhoneBookListAdapter extends BaseAdapter {
    /**
     * Shared by reference; SearchPhoneBookActivity changes this list in place before notifying.
     */
    private List<ContactsModel> list;
    private LayoutInflater inflater;
    private Context mContext;

    public PhoneBookListAdapter(Context context, List<ContactsModel> list) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder mHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_phone_book_list, parent, false);
            mHolder = new ViewHolder();
            mHolder.tv_letter = (TextView) view.findViewById(R.id.tv_letter);
            mHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            mHolder.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
            mHolder.tv_state = (TextView) view.findViewById(R.id.tv_state);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }
        // Final so that the click listeners capture this row's model rather than whatever the
        // recycled view shows later.
        final ContactsModel model = list.get(position);
        // Same header rule as the friends list: the first row, or a sort letter different from the
        // row above; this relies on a sorted list.
        if (position == 0 || !model.getSortLetters().equals(list.get(position - 1).getSortLetters())) {
            mHolder.tv_letter.setVisibility(View.VISIBLE);
            mHolder.tv_letter.setText(model.getSortLetters());
        } else {
            mHolder.tv_letter.setVisibility(View.GONE);
        }
        mHolder.tv_name.setText(model.getName());
        mHolder.tv_phone.setText(model.getPhone());

        // Calling "0".equals puts the literal first, so a null role does not throw and falls
        // through to the last branch.
        if ("0".equals(model.getRole())) {
            // 未注册：发短信邀请
            mHolder.tv_state.setVisibility(View.VISIBLE);
            mHolder.tv_state.setText("邀请");
            mHolder.tv_state.setTextColor(Color.WHITE);
            mHolder.tv_state.setBackgroundColor(Color.parseColor("#FFAD42"));
            mHolder.tv_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SENDTO with an smsto: URI targets SMS apps with the recipient filled
                    // in; sms_body fills in the message, including the app name.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + model.getPhone()));
                    intent.putExtra("sms_body", "我正在使用" + mContext.getString(R.string.app_name) + "协同办公，快来加入吧！");
                    mContext.startActivity(intent);
                }
            });
        } else if ("1".equals(model.getRole())) {
            // 已注册：查询对方信息后进入身份验证页发送好友请求
            mHolder.tv_state.setVisibility(View.VISIBLE);
            mHolder.tv_state.setText("添加");
            mHolder.tv_state.setTextColor(Color.WHITE);
            mHolder.tv_state.setBackgroundColor(mContext.getResources().getColor(R.color.colorBlueText));
            mHolder.tv_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success, the raw response string and the contact's phone are passed on to
                    // FriendVerification.
                    VolleyRequest.getInstance(mContext).postStringRequest(UrlUtil.USER_INFORMATION, getParams(model.getPhone()), new VolleyRequest.onRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            Intent intent = new Intent(mContext, FriendVerification.class);
                            intent.putExtra("data", response);
                            intent.putExtra("user_phone", model.getPhone());
                            mContext.startActivity(intent);
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                }
            });
        } else if ("2".equals(model.getRole())) {
            mHolder.tv_state.setVisibility(View.VISIBLE);
            mHolder.tv_state.setText("已添加");
            mHolder.tv_state.setTextColor(Color.parseColor("#999999"));
            mHolder.tv_state.setBackgroundColor(Color.TRANSPARENT);
            // The listener is cleared so a recycled row that last showed "0" or "1" does not keep
            // its old action.
            mHolder.tv_state.setOnClickListener(null);
        } else {
            // A null or unrecognised role hides the button and clears any listener left from a
            // recycled row.
            mHolder.tv_state.setVisibility(View.GONE);
            mHolder.tv_state.setOnClickListener(null);
        }
        return view;
    }

    private Map<String, String> getParams(String phone) {
        Map<String, String> map = new HashMap<>();
        map.put("user_phone", phone);
        // The signed-in user's phone comes from the "user" shared preferences and falls back to an
        // empty string if it was never saved.
        map.put("phone", mContext.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_phone", ""));
        return map;
    }

    /**
     * Caches one row's child views for reuse.
     */
    private class ViewHolder {
        TextView tv_letter;
        TextView tv_name;
        TextView tv_phone;
        TextView tv_state;
    }
}
