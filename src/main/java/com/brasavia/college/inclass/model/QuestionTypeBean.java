/*
 * Question kinds, each with a numeric code. parse maps command strings to constants, and toString
 * and toZhString map the code back to an English name and a Chinese label.
 */
package com.brasavia.college.inclass.model;

public enum QuestionTypeBean {
    /**
     * Codes run from 0 to 8 in declaration order, with none at -1; the switches use these codes,
     * not ordinal().
     */
    choice(0), judge(1), subject(2), blankfilling(3), h5(4), rand(5), quick(6), share(7), randEnd(8), none(-1);
    private int nCode;


    QuestionTypeBean(int _nCode) {
        this.nCode = _nCode;
    }

    /**
     * Matching is exact and case-sensitive, and null gives none. Lower-case "randend" gives
     * randEnd, while randEnd.toString() returns "randEnd", so parsing that output gives none.
     */
    public static QuestionTypeBean parse(String strType) {
        if ("choice".equals(strType))
            return choice;
        if ("judge".equals(strType))
            return judge;
        if ("subject".equals(strType))
            return subject;
        if ("blankfilling".equals(strType))
            return blankfilling;
        if ("h5".equals(strType))
            return h5;
        if ("rand".equals(strType))
            return rand;
        if ("randend".equals(strType))
            return randEnd;
        if ("quick".equals(strType))
            return quick;
        if ("share".equals(strType))
            return share;
        return none;
    }

    @Override
    public String toString() {
        // none has code -1 and falls to the default branch.
        switch (this.nCode) {
            case 0:
                return "choice";
            case 1:
                return "judge";
            case 2:
                return "subject";
            case 3:
                return "blankfilling";
            case 4:
                return "h5";
            case 5:
                return "rand";
            case 6:
                return "quick";
            case 7:
                return "share";
            case 8:
                return "randEnd";
            default:
                return "none";
        }
    }

    /**
     * rand and randEnd share the same label.
     */
    public String toZhString() {
        switch (this.nCode) {
            case 0:
                return "选择题";
            case 1:
                return "判断题";
            case 2:
                return "主观题";
            case 3:
                return "填空题";
            case 4:
                return "H5互动";
            case 5:
                return "随机点名";
            case 6:
                return "抢答";
            case 7:
                return "分享";
            case 8:
                return "随机点名";
            default:
                return "未知题型";
        }
    }


}
