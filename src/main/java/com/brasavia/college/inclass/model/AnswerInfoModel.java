package com.brasavia.college.inclass.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Classmates' answers to one work, from the "sendAnswerInfo" command's args.
 */
public class AnswerInfoModel {
    private String workid;
    /**
     * The list starts empty, so a parse that leaves the field untouched gives an empty list rather
     * than null.
     */
    private List<StudentBean> answers = new ArrayList<>();

    public String getWorkid() {
        return workid;
    }

    public List<StudentBean> getAnswers() {
        return answers;
    }

    /**
     * One classmate with that classmate's answers to the work.
     */
    public static class StudentBean {
        private String userid;
        /**
         * URL-encoded.
         */
        private String username;
        /**
         * The answers of this one student, each holding its own image names.
         */
        private List<AnswersBean> answers = new ArrayList<>();

        public String getUserid() {
            return userid;
        }

        public String getUsername() {
            return username;
        }

        public List<AnswersBean> getAnswers() {
            return answers;
        }

        public static class AnswersBean {
            /**
             * Image file names, served by the classroom device under the student's id.
             */
            private List<String> imgpaths = new ArrayList<>();

            public List<String> getImgpaths() {
                return imgpaths;
            }
        }
    }
}
