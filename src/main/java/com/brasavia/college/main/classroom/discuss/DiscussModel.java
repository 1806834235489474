package com.brasavia.college.main.classroom.discuss;

import android.text.TextUtils;

import com.brasavia.college.main.classroom.barrage.BarrageModel;
import com.brasavia.lib_common.config.HttpPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One discussion message, from the server list or built locally after sending.
 */
public class DiscussModel {
    private String id;
    private String user_id;
    private String realname;
    private String avatar;
    private String content;
    /**
     * "yyyy-MM-dd HH:mm:ss"
     */
    private String create_date;
    /**
     * A JSON array of image keys or URLs from the server (a List after parsing), or the local
     * paths of a message just sent; anything else means no images.
     */
    private Object imgs;

    public String getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public Object getImgs() {
        return imgs;
    }

    /**
     * Takes only a List, so a locally built message always holds a list of local paths.
     */
    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }

    /**
     * The images as strings: local paths (starting with "/") stay as they are, server keys get the
     * OSS address. A comma-joined string is split; null gives null.
     */
    public List<String> getImgList() {
        List<?> raw;
        // A parsed JSON array may hold non-strings. Each element becomes text through
        // String.valueOf, so a null element becomes "null".
        if (imgs instanceof List) {
            raw = (List<?>) imgs;
        } else if (imgs instanceof String && !TextUtils.isEmpty((String) imgs)) {
            // "a.jpg,b.jpg" gives two items. split drops trailing empties, so "a.jpg," gives one.
            // An empty string falls through to null.
            raw = Arrays.asList(((String) imgs).split(","));
        } else {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object o : raw) {
            String s = String.valueOf(o);
            // Local paths start with "/" and stay unchanged, because addAliYunUrlIfNeed would
            // strip that slash and prefix the OSS address. "img/1.jpg" becomes getOssUrl() +
            // "img/1.jpg".
            list.add(s.startsWith("/") ? s : HttpPath.addAliYunUrlIfNeed(s));
        }
        return list;
    }

    /**
     * Same display forms as the barrage rows, and "" for a missing or short date.
     */
    public String getDateString() {
        return BarrageModel.DateText.day(create_date);
    }

    public String getHourString() {
        return BarrageModel.DateText.hour(create_date);
    }
}
