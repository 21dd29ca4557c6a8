/*
 * Reads every phone-number row from the device contacts into ContactsModel entries with only the
 * name and phone filled in.
 */
package cad.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import cad.common.model.ContactsModel;

/**
 * 读取手机通讯录（需要 READ_CONTACTS 权限）。
 */
public class GetPhoneNumberUtil {

    /**
     * 每个号码一条：姓名 + 去掉空格和横线的号码。没有姓名的联系人用号码当姓名。
     */
    public static List<ContactsModel> getPhoneContacts(Context context) {
        List<ContactsModel> list = new ArrayList<>();
        // Column indexes 0 and 1 below depend on this projection order: display name, then number.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        // A null cursor yields an empty list rather than an exception.
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            String phone = cursor.getString(1);
            if (TextUtils.isEmpty(phone)) {
                continue;
            }
            // Rows with an empty number were skipped above; here "12 34-56" becomes "123456".
            phone = phone.replace(" ", "").replace("-", "");
            String name = cursor.getString(0);
            ContactsModel contactsModel = new ContactsModel(TextUtils.isEmpty(name) ? phone : name);
            contactsModel.setPhone(phone);
            list.add(contactsModel);
        }
        cursor.close();
        return list;
    }
}
