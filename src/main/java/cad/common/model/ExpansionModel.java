/*
 * Holds a status code, a message and a list of ExpansionBean entries; space_price is a String,
 * while space_time and space_size are ints.
 */
package cad.common.model;

import java.util.List;

public class ExpansionModel {

    public int status;
    public String msg;
    public List<ExpansionBean> data;

    public static class ExpansionBean {

        public int space_id;
        public String original_place;
        public int space_time;
        public String space_price;
        public int space_size;
    }
}
