/*
 * Holds a status code, a message and a list of id/title IndustryBean pairs.
 */
package cad.common.model;

import java.util.List;

public class IndustryModel {

    public int status;
    public String msg;
    public List<IndustryBean> data;

    public static class IndustryBean {

        public int industry_id;
        public String title;
    }
}
