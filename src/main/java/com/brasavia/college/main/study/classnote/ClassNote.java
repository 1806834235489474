/*
 * Stores one class note as a LitePal record: a saved screenshot's local path, the class it belongs
 * to, the teacher and student it concerns, an interactive id and the save time. Each field is a
 * stored column. stuName has a getter but no setter here. getHourString turns the timestamp into a
 * clock time in the device's time zone.
 */
package com.brasavia.college.main.study.classnote;

import org.litepal.crud.LitePalSupport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 课堂笔记: 一张保存在本地的截图及其所属课堂, 存于 LitePal 数据库 (litepal.xml)
 */
public class ClassNote extends LitePalSupport {

    /**
     * 上课时间, 同一堂课的笔记归入同一文件夹
     */
    private String classId;
    private String teaId;
    private String stuId;
    private String teaName;
    private String stuName;
    private String interactiveId;
    private String localPath;
    /**
     * Milliseconds since the epoch, since getHourString passes it straight to Date. An unset 0
     * formats as the epoch's local clock time.
     */
    private long timestamp;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getTeaId() {
        return teaId;
    }

    public void setTeaId(String teaId) {
        this.teaId = teaId;
    }

    public String getStuId() {
        return stuId;
    }

    public void setStuId(String stuId) {
        this.stuId = stuId;
    }

    public String getTeaName() {
        return teaName;
    }

    public void setTeaName(String teaName) {
        this.teaName = teaName;
    }

    public String getStuName() {
        return stuName;
    }

    public String getInteractiveId() {
        return interactiveId;
    }

    public void setInteractiveId(String interactiveId) {
        this.interactiveId = interactiveId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 保存时刻, 如 "09:05"
     */
    public String getHourString() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. HH is the 24-hour clock, so 9:05 pm shows "21:05".
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }
}
