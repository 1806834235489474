/*
 * Process-wide holder for the current classroom session. init sets the device and teacher details
 * and destory blanks them. It also holds the open class id, the last check-in id, the class time,
 * the player data and two flags. The login type is not kept in a field but read and written
 * through SPManager. One lazily created instance is shared by every caller.
 */
package com.brasavia.college.main.classroom;

import com.brasavia.lib_common.utils.SPManager;

public class ClassRoomGlobal {

    /**
     * Values passed through setLoginType and getLoginType.
     */
    public final static int TYPE_PASSWORD = 1;//密码
    public final static int TYPE_WECHAT = 2;//微信

    private static ClassRoomGlobal instance;

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static ClassRoomGlobal getInstance() {
        if (instance == null) {
            synchronized (ClassRoomGlobal.class) {
                if (instance == null) {
                    instance = new ClassRoomGlobal();
                }
            }
        }
        return instance;
    }

    private ClassRoomGlobal() {

    }

    public boolean isNsIsOpen() {
        return NsIsOpen;
    }

    public void setNsIsOpen(boolean nsIsOpen) {
        NsIsOpen = nsIsOpen;
    }

    /**记住是否开了网思*/
    private  boolean NsIsOpen = false;
    /**判断是否可以提交随堂测*/
    private  boolean canSubmit = true;
    /**上课时间*/
    private  String inClassTime;
    /**网思视频包含的一些信息*/
    private  String  playerData = "";

    /**
     * 交互课堂id
     */
    private String device;

    /**
     * 开课ID
     */
    private String interactiveId;

    /**
     * 老师ID
     */
    private String teaId;

    /**
     * 老师姓名
     */
    private String teaName;

    public boolean isCanSubmit() {
        return canSubmit;
    }

    public void setCanSubmit(boolean canSubmit) {
        this.canSubmit = canSubmit;
    }

    public String getInClassTime() {
        return inClassTime;
    }

    public void setInClassTime(String inClassTime) {
        this.inClassTime = inClassTime;
    }

    public String getPlayerData() {
        return playerData;
    }

    public void setPlayerData(String playerData) {
        this.playerData = playerData;
    }

    /**
     * Delegates to SPManager instead of a field of this object, so the value is whatever SPManager
     * last saved.
     */
    public int getLoginType() {
        return SPManager.getLoginType();
    }

    public void setLoginType(int loginType) {
        SPManager.saveLoginType(loginType);
    }

    /**
     * 用来筛选刷新
     */
    private String lastCheckInId = "";

    public String getLastCheckInId() {
        return lastCheckInId;
    }

    public void setLastCheckInId(String lastCheckInId) {
        this.lastCheckInId = lastCheckInId;
    }

    /**
     * Sets only device, teacher id and teacher name; interactiveId, lastCheckInId and the flags
     * keep their current values.
     */
    public void init(String device, String teaId, String teaName) {
        this.device = device;
        this.teaId = teaId;
        this.teaName = teaName;
    }

    /**
     * Resets the same three fields to empty strings, not null; interactiveId and the other state
     * are left unchanged.
     */
    public void destory() {
        this.device = "";
        this.teaId = "";
        this.teaName = "";
    }


    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * ClassRoomNavigatorAdapter treats a null or empty value here as not checked in and blocks
     * tabs 1 and 2.
     */
    public String getInteractiveId() {
        return interactiveId;
    }

    public void setInteractiveId(String interactiveId) {
        this.interactiveId = interactiveId;
    }

    public String getTeaId() {
        return teaId;
    }

    public void setTeaId(String teaId) {
        this.teaId = teaId;
    }

    public String getTeaName() {
        return teaName;
    }

    public void setTeaName(String teaName) {
        this.teaName = teaName;
    }
}
