/*
 * Holds a status code, a message and a list of ProAddressBean entries, each pairing an add_id with
 * an add_name.
 */
package cad.common.model;

import java.util.List;

public class ProAddressModel {

    public int status;
    public String msg;
    public List<ProAddressBean> data;

    public static class ProAddressBean {

        public int add_id;
        public String add_name;
    }
}
