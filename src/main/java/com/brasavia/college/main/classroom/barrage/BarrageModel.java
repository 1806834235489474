/*
 * Holds one page of barrage messages from a server reply. DateText turns the rows' create_date
 * strings into a day label and an hour-minute label by reading fixed character positions. getData
 * returns null when the reply had no data, and toString then prints rows=null.
 */
package com.brasavia.college.main.classroom.barrage;

import com.brasavia.lib_common.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the barrage list: data.rows.
 */
public class BarrageModel extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BarrageModel{code=" + code + ", msg='" + msg + "', rows=" + (data == null ? null : data.rows) + '}';
    }

    public static class DataBean {
        private int total;
        private List<RowsBean> rows = new ArrayList<>();

        public int getTotal() {
            return total;
        }

        public List<RowsBean> getRows() {
            return rows;
        }

        public static class RowsBean {
            private String id;
            private String user_id;
            private String realname;
            private String avatar;
            private String content;
            /**
             * "yyyy-MM-dd HH:mm:ss"
             */
            private String create_date;

            public String getId() {
                return id;
            }

            public String getUser_id() {
                return user_id;
            }

            public String getRealname() {
                return realname;
            }

            public String getAvatar() {
                return avatar;
            }

            public String getContent() {
                return content;
            }

            public String getCreate_date() {
                return create_date;
            }

            // "2020-03-05 08:30:00" gives "2020年3月5号"; a date too short to hold a day gives "".
            public String getDateString() {
                return DateText.day(create_date);
            }

            // "2020-03-05 08:30:00" gives "08:30".
            public String getHourString() {
                return DateText.hour(create_date);
            }

            @Override
            public String toString() {
                return "RowsBean{user_id='" + user_id + "', realname='" + realname + "', content='" + content
                        + "', create_date='" + create_date + "'}";
            }
        }
    }

    /**
     * Display forms of a "yyyy-MM-dd HH:mm:ss" date, shared with the discussion rows.
     */
    public static class DateText {

        /**
         * Reads "yyyy-MM-dd" by position: the year from characters 0–3, the month from 5–6, and
         * the day from 8–9. Any input of at least 10 characters passes the length check.
         */
        public static String day(String date) {
            if (date == null || date.length() < 10) {
                return "";
            }
            // The year is kept as text, so it is printed exactly as given.
            String year = date.substring(0, 4);
            // Parsing to int drops leading zeros, so "12" stays 12 and "07" becomes 7. A non-digit
            // in these places, as in "2020/3/5 8:30", throws NumberFormatException.
            int month = Integer.parseInt(date.substring(5, 7));
            int day = Integer.parseInt(date.substring(8, 10));
            return String.format("%s年%s月%s号", year, month, day);
        }

        public static String hour(String date) {
            // Sixteen characters are needed so that positions 11 to 15, the "HH:mm" part, exist;
            // "2020-03-05" alone gives "".
            if (date == null || date.length() < 16) {
                return "";
            }
            // Seconds are dropped: "2021-12-31 23:59:59" gives "23:59".
            return date.substring(11, 16);
        }
    }
}
