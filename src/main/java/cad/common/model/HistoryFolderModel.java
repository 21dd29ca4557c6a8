/*
 * Holds a status code, a message and a list that reuses FolderListModel.DataBean.
 */
package cad.common.model;

import java.util.List;

public class HistoryFolderModel {

    public int status;
    public String msg;
    public List<FolderListModel.DataBean> data;

}
