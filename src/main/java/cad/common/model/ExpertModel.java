/*
 * Flat expert record; IndexskillModel and ExpertsModel both reuse it as their list element type.
 */
package cad.common.model;

public class ExpertModel {

    public int experts_id;
    public String img;
    public String name;
    public String title;
    public String created_at;
    public String nickname;
    public int collectNum;
}
