/*
 * Holds one contact entry for lists: a name fixed at construction, plus phone, image, role, group
 * letter and three int fields, each with a getter and setter. Being Serializable lets instances
 * travel in Intent extras or Bundles.
 */
package cad.common.model;

import java.io.Serializable;

/**
 * 联系人列表中的一个人（好友、手机通讯录、项目成员）。
 * sortLetters 是分组用的大写首字母，非字母为 "#"。
 */
public class ContactsModel implements Serializable {

    private String name;
    private String phone;
    private String image;
    /**
     * Must be set before sorting with PinyinComparator, which calls equals on it and would throw
     * on null.
     */
    private String sortLetters;
    private String role;
    private int isSelect;
    private int user_ids;
    private int first_project;

    /**
     * The name has no setter, so it stays as given here; GetPhoneNumberUtil passes the phone
     * number when a contact has no display name.
     */
    public ContactsModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(int isSelect) {
        this.isSelect = isSelect;
    }

    public int getUser_ids() {
        return user_ids;
    }

    public void setUser_ids(int user_ids) {
        this.user_ids = user_ids;
    }

    public int getFirst_project() {
        return first_project;
    }

    public void setFirst_project(int first_project) {
        this.first_project = first_project;
    }
}
