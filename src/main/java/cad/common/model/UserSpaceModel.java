/*
 * Holds a status code, a message and one UserSpaceBean; user_proportion is an int while the space
 * sizes are Strings.
 */
package cad.common.model;

public class UserSpaceModel {

    public int status;
    public String msg;
    public UserSpaceBean data;

    public static class UserSpaceBean {

        public String day;
        public int user_proportion;
        public String user_space;
        public String user_actual_space;
    }
}
