/*
 * Holds a status code, a message and a list of FolderBean entries, each holding only a folder
 * name.
 */
package cad.common.model;

import java.util.List;

public class FolderModel {

    public int status;
    public String msg;
    public List<FolderBean> data;

    public static class FolderBean {

        public String folder_name;
    }
}
