/*
 * Holds a status code, a message and a list that reuses ExpertModel.
 */
package cad.common.model;

import java.util.List;

public class IndexskillModel {

    public int status;
    public String msg;
    public List<ExpertModel> data;

}
