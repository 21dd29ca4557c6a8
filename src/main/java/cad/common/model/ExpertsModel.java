/*
 * Holds a status code, a message and one ExpertsBean, which pairs page counters with a list of
 * ExpertModel records.
 */
package cad.common.model;

import java.util.List;

public class ExpertsModel {

    public int status;
    public String msg;
    public ExpertsBean data;

    public static class ExpertsBean {

        public int current_page;
        public int from;
        public int last_page;
        /**
         * Typed Object, as is prev_page_url, so either can hold null.
         */
        public Object next_page_url;
        public int per_page;
        public Object prev_page_url;
        public int to;
        public int total;
        public List<ExpertModel> data;

    }
}
