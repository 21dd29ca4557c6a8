/*
 * Holds a status code, a message and one ExpertIntroductionBean, which carries a single expert's
 * profile fields and a nested list of SkillBean id/title pairs.
 */
package cad.common.model;

import java.util.List;

public class ExpertIntroductionModel {

    public int status;
    public String msg;
    public ExpertIntroductionBean data;

    public static class ExpertIntroductionBean {

        public int experts_id;
        public String img;
        public String name;
        public String nickname;
        public String title;
        public int industry_id;
        public String desctext;
        public String descimg;
        public int sort;
        public String phone;
        public String created_at;
        public String updated_at;
        /**
         * Typed Object, so any value, including null, can be stored.
         */
        public Object deleted_at;
        public int islove;
        public int recomm;
        /**
         * Each SkillBean pairs a skill_id with its title.
         */
        public List<SkillBean> skill;

        public static class SkillBean {

            public int skill_id;
            public String title;
        }
    }
}
