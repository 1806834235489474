/*
 * Carries a control command: its type as ControlType, plus teacher, class, subject and work
 * fields, a screen flag and free-form broadData and args. get turns the command string into the
 * matching enum constant.
 */
package com.brasavia.college.inclass.model;

public class ControlCmdBean {
    public ControlType controltype;
    public String teaid;
    public String teaname;
    public String classname;
    public String subid;
    public String subname;
    public String workid;
    public boolean isparascreen;
    public String broadData;
    public String args;

    /**
     * Matching is exact and case-sensitive. Some strings differ from their constant:
     * "stu_on_screen" gives stuonscreen and "close" gives question_close. Any unlisted string
     * gives none; a null string throws NullPointerException, because a switch on a String calls
     * its hashCode.
     */
    public static ControlType get(String type) {
        switch (type) {
            case "startclass":
                return ControlType.startclass;
            case "classover":
                return ControlType.classover;
            case "endsubmit":
                return ControlType.endsubmit;
            case "lockscreen":
                return ControlType.lockscreen;
            case "unlockscreen":
                return ControlType.unlockscreen;
            case "showgoodview":
                return ControlType.showgoodview;
            case "haveclass":
                return ControlType.haveclass;
            case "screenbroad":
                return ControlType.screenbroad;
            case "clearchche":
                return ControlType.clearchche;
            case "stu_on_screen":
                return ControlType.stuonscreen;
            case "close":
                return ControlType.question_close;
            case "classcomment":
                return ControlType.classcomment;
            case "openpen":
                return ControlType.openpen;
            case "sendAnswerInfo":
                return ControlType.sendAnswerInfo;
            default:
                return ControlType.none;

        }
    }

    /**
     * none is the fallback from get; no case in get maps to it directly.
     */
    public enum ControlType {
        startclass, classover, showgoodview, none, haveclass, endsubmit, lockscreen, unlockscreen, screenbroad, clearchche, stuonscreen, question_close, classcomment, openpen, sendAnswerInfo;
    }

}
