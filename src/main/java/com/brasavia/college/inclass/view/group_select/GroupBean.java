/*
 * Plain mutable holder for one group in a group selection: its number, display name and whether it
 * is selected. The fields start as 0, null and false until their setters are called.
 */
package com.brasavia.college.inclass.view.group_select;

/**
 * One selectable group, numbered from 1.
 */
public class GroupBean {
    private int groupNum;
    private String groupName;
    private boolean selected;

    public int getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(int groupNum) {
        this.groupNum = groupNum;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
