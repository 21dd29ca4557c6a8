/*
 * Holds a status code and a message, two separate lists of the same DataBean type (data and
 * datas), and a folder_name list that reuses FolderModel.FolderBean.
 */
package cad.common.model;

import java.util.List;

public class FolderListModel {

    public int status;
    public String msg;
    public List<DataBean> data;
    public List<FolderModel.FolderBean> folder_name;
    public List<DataBean> datas;

    /**
     * HistoryFolderModel reuses this type for its own list.
     */
    public static class DataBean {

        public int file_id;
        public int file_type;
        public String folder_path;
        public String file_hidden_name;
        public String file_name;
        public String file_link;
        public String file_size;
        public String created_at;
        public String user_phone;
    }
}
