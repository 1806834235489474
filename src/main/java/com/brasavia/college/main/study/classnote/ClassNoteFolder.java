/*
 * Groups class notes that share one class id. It copies identifying fields, the timestamp and the
 * local image path from a single seed note, and keeps the notes themselves in a list. It derives
 * two display strings: a date label from the timestamp and a time range from the first and last
 * notes in the list. Both depend on the order in which notes were added; ClassNoteHelper adds them
 * newest first.
 */
package com.brasavia.college.main.study.classnote;

import com.brasavia.lib_common.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class ClassNoteFolder {

    private String classId;
    private String teaId;
    private String stuId;
    private String teaName;
    private String stuName;
    private String interactiveId;
    private long timestamp;
    private String localPath;

    private List<ClassNote> mClassNotes;

    // Leaves the note list null; addClassNote creates it on first use. The seed note's timestamp
    // and path become the folder's, so callers pass the note that should represent the folder.
    public ClassNoteFolder(ClassNote classNote) {
        this.classId = classNote.getClassId();
        this.teaId = classNote.getTeaId();
        this.stuId = classNote.getStuId();
        this.teaName = classNote.getTeaName();
        this.stuName = classNote.getStuName();
        this.interactiveId = classNote.getInteractiveId();
        this.timestamp = classNote.getTimestamp();
        this.localPath = classNote.getLocalPath();
    }

    // Starts with an empty list but sets no timestamp or path, so timestamp stays 0 and localPath
    // stays null until set.
    public ClassNoteFolder(String classId, String teaId, String stuId, String teaName, String stuName) {
        this.classId = classId;
        this.teaId = teaId;
        this.stuId = stuId;
        this.teaName = teaName;
        this.stuName = stuName;
        mClassNotes = new ArrayList<>();
    }

    public void addClassNote(ClassNote classNote) {
        if (mClassNotes == null) {
            mClassNotes = new ArrayList<>();
        }
        mClassNotes.add(classNote);
    }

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

    public void setStuName(String stuName) {
        this.stuName = stuName;
    }

    public List<ClassNote> getClassNotes() {
        return mClassNotes;
    }

    public void setClassNotes(List<ClassNote> classNotes) {
        mClassNotes = classNotes;
    }

    public String getInteractiveId() {
        return interactiveId;
    }

    public void setInteractiveId(String interactiveId) {
        this.interactiveId = interactiveId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestampString() {
        return TimeUtils.millis2String(timestamp);
    }


    // Takes the year from characters 0 to 3, the month from 5 to 6 and the day from 8 to 9 of the
    // formatted timestamp, so it relies on that layout. Month and day go through parseInt, which
    // drops a leading zero: "03" becomes 3.
    public String getDateString() {
        String dateString = getTimestampString();
        String year = dateString.substring(0, 4);
        int month = Integer.parseInt(dateString.substring(5, 7));
        int day = Integer.parseInt(dateString.substring(8, 10));
        return String.format("%s年%s月%s号", year, month, day);
    }

    // Prints the last note's hour string, then the first's. With notes added newest first, this
    // reads earliest~latest. It needs at least one note; an empty list makes get throw.
    public String getTimeSpan() {
        return String.format("%s~%s", mClassNotes.get(mClassNotes.size() - 1).getHourString(), mClassNotes.get(0).getHourString());
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
