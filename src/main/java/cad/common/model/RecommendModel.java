/*
 * Holds a status code, a message and a list of RecommendBean entries; user_status is a String, not
 * an int.
 */
package cad.common.model;

import java.util.List;

public class RecommendModel {

    public int status;
    public String msg;
    public List<RecommendBean> data;

    public static class RecommendBean {

        public String user_phone;
        public String user_status;
    }
}
