/*
 * A plain data holder for one class comment entry: a student's name and avatar, a score, a comment
 * type given by id, name and image, and a list of student ids. Every field is private and reached
 * through a getter and setter pair with no extra logic, so values come back exactly as stored; all
 * stay null until set.
 */
package com.brasavia.college.inclass.model;

import java.util.List;

public class ClassCommentModel {

    private String stuname;
    private String stuavatar;
    private String score;
    private String typeid;
    private String typename;
    private String typeimage;
    /**
     * The setter keeps the given list reference, and the getter returns that same reference.
     */
    private List<String> stuids;

    public String getStuname() {
        return stuname;
    }

    public void setStuname(String stuname) {
        this.stuname = stuname;
    }

    public String getStuavatar() {
        return stuavatar;
    }

    public void setStuavatar(String stuavatar) {
        this.stuavatar = stuavatar;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getTypeimage() {
        return typeimage;
    }

    public void setTypeimage(String typeimage) {
        this.typeimage = typeimage;
    }

    public List<String> getStuids() {
        return stuids;
    }

    public void setStuids(List<String> stuids) {
        this.stuids = stuids;
    }
}
