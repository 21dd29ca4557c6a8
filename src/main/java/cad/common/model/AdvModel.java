/*
 * Holds a status code, a message and a list of AdvBean entries, as public fields with no logic.
 */
package cad.common.model;

import java.util.List;

public class AdvModel {

    public int status;
    public String msg;
    public List<AdvBean> data;

    /**
     * One entry of the data list; the nested ExpertsBean is a smaller set of expert fields.
     */
    public static class AdvBean {

        public int adv_id;
        public int experts_id;
        public String title;
        public String image;
        public String link;
        public int sort;
        public String created_at;
        public String updated_at;
        /**
         * Typed Object, so it can hold any value, including null.
         */
        public Object deleted_at;
        public int advposition;
        public int isopen;
        public ExpertsBean experts;

        public static class ExpertsBean {

            public int experts_id;
            public String name;
            public String nickname;
            public String title;
        }
    }
}
