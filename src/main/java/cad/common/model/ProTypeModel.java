/*
 * Holds a status code, a message and a list of ProTypeBean entries, each pairing an id with a
 * name.
 */
package cad.common.model;

import java.util.List;

public class ProTypeModel {

    public int status;
    public String msg;
    public List<ProTypeBean> data;

    public static class ProTypeBean {

        public int id;
        public String name;
    }
}
