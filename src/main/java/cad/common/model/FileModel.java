/*
 * Holds a status code, a message and a list of FileBean entries; file_size is a String, not a
 * number.
 */
package cad.common.model;

import java.util.List;

public class FileModel {

    public int status;
    public String msg;
    public List<FileBean> data;

    public static class FileBean {

        public int file_id;
        public String file_name;
        public String file_link;
        public String file_size;
        public String created_at;
        public String user_phone;
    }
}
