/*
 * Builds numbered group entries for a group picker and looks up the selected group's display name,
 * with a default label as fallback.
 */
package com.brasavia.college.inclass.helper;

import com.brasavia.college.inclass.view.group_select.GroupBean;

import java.util.ArrayList;
import java.util.List;

public class GroupHelper {
    /**
     * Numbering starts at 1: totalCount 3 gives groups 1, 2 and 3, each named with its number;
     * zero or less yields an empty list.
     */
    public static List<GroupBean> getGroupData(int totalCount) {
        List<GroupBean> mData = new ArrayList<>();
        for (int i = 0; i < totalCount; i++) {
            GroupBean bean = new GroupBean();
            bean.setGroupNum(i + 1);
            bean.setGroupName("第" + (i + 1) + "组");
            mData.add(bean);
        }
        return mData;
    }

    /**
     * 获取选择小组的名字，下标无效时返回默认文案
     */
    public static String getSelectGroupName(List<GroupBean> groupData, int groupIndex) {
        // A null list, index -1, or an index at or past the end gives the default label.
        if (groupData != null && groupIndex != -1 && groupIndex < groupData.size()) {
            return groupData.get(groupIndex).getGroupName();
        }

        return "选择小组";
    }

}
