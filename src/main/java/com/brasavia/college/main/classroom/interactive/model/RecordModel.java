/*
 * A plain holder of public string fields, all null until assigned, with no logic of its own.
 */
package com.brasavia.college.main.classroom.interactive.model;

public class RecordModel {
    public String userid;
    public String ip;
    public String port;
    public String imgurl;
    public String streamid;
    public String group;
}
