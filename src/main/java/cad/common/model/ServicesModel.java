/*
 * Holds a status code, a message and a list of ServiceBean entries, each with an id, a title and a
 * link.
 */
package cad.common.model;

import java.util.List;

public class ServicesModel {

    public int status;
    public String msg;
    public List<ServiceBean> data;

    public static class ServiceBean {

        public int server_id;
        public String title;
        public String link;
    }
}
