/*
 * Executes one classroom control instruction from its stored JSON, choosing the action by the
 * questype field. Many branches change shared state, such as the lock manager, ClassRoomGlobal,
 * QuestionHelper, saved preferences and the current connection, and post EventBus events. The
 * screen broadcast and student push branches start or stop the player activity, PlayerService and
 * RealCastService. The class start, end and exit branches rewrite the saved teacher and subject
 * fields and the connection. Instances come from the dispatcher's factory and run on the main
 * thread in its polling loop.
 */
package com.brasavia.college.main.classroom.interactive.command;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.brasavia.college.inclass.InClassActivity;
import com.brasavia.college.inclass.model.ClassCommentModel;
import com.brasavia.college.inclass.model.ControlCmdBean;
import com.brasavia.college.inclass.view.CheerViewToast;
import com.brasavia.college.inclass.view.question.ClassCommentHelper;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.college.main.classroom.interactive.event.AnswerEvent;
import com.brasavia.college.main.classroom.interactive.event.ClearCacheEvent;
import com.brasavia.college.main.classroom.interactive.event.ControlEvent;
import com.brasavia.college.main.classroom.interactive.event.QuesStudentListEvent;
import com.brasavia.college.main.classroom.interactive.model.PlayModel;
import com.brasavia.college.main.classroom.interactive.model.RecordModel;
import com.brasavia.lib_common.multicast.DeviceFindModel;
import com.brasavia.lib_common.multicast.DeviceFindWithIpListModel;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.AppUtils;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.IpUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.PreferenceHelper;
import com.brasavia.lib_common.utils.ServiceUtils;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.lib_websocket.util.StringUtils;
import com.brasavia.rtsp.LockScreenManager;
import com.brasavia.rtsp.PlayerActivity;
import com.brasavia.rtsp.PlayerService;
import com.brasavia.rtsp.RealCastService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ControlCommand extends BaseCommand {
    private static final String TAG = "ControlCmdBean";
    /**
     * Created on this object's first classcomment and bound to whichever activity is on top at
     * that moment.
     */
    private ClassCommentHelper classCommentHelper;

    public ControlCommand(CmdType cmdType, JSONObject commandJson) {
        super(cmdType, commandJson);
    }

    /**
     * 解析控制命令
     */
    private static ControlCmdBean parseControlCmdJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ControlCmdBean info = new ControlCmdBean();
        info.controltype = ControlCmdBean.get(json.optString("questype"));
        info.classname = json.optString("classname");
        info.teaname = json.optString("teaname");
        info.teaid = json.optString("teaid");
        info.subid = json.optString("subid");
        info.subname = json.optString("subname");
        info.workid = json.optString("workid");
        info.broadData = json.optString("data");
        info.isparascreen = json.optBoolean("isparascreen", false);
        info.args = json.optString("args");
        return info;
    }

    /**
     * app 切换到前台
     */
    private static void startAppForeground() {
        // Below API level 21 nothing happens and the app stays where it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!AppUtils.isAppForeground()) {
                LogUtils.iTag(TAG, "课堂互动在后台活动，上课了拉到前台");
                Intent starter = new Intent();
                // The activity is started from the application context, not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                starter.setComponent(new ComponentName("com.brasavia.college", "com.brasavia.college.splash.SplashActivity"));
                starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Utils.getApp().startActivity(starter);
            }
        }
    }

    @Override
    public void execute() {
        if (getCommandJson() == null) return;
        JSONObject json = getCommandJson();
        String questype = json.optString("questype");
        if (questype == null) {
            return;
        }
        LogUtils.iTag(TAG, "执行指令 控制:" + getCommandJson().toString());
        // An empty or unlisted questype reaches default and does nothing. endquestion is handled
        // like endsubmit here, though parseType files it under the catch-all control type.
        switch (questype) {
            case "startclass":
            // haveclass takes the same path as startclass.
            case "haveclass":
                startClass();
                return;
            case "classover":
                classOver(ControlEvent.END_CLASS);
                return;
            // End and exit share one path and differ only in the event code posted.
            case "classexit":
                classOver(ControlEvent.EXIT_CLASS);
                return;
            case "lockscreen": {
                // The lock state is set before the event, so subscribers reading LockScreenManager
                // see the new value.
                LockScreenManager.getInstance().setLock(true);
                EventBus.getDefault().post(new ControlEvent(ControlEvent.LOCK_SCREEN));
                return;
            }
            case "unlockscreen": {
                LockScreenManager.getInstance().setLock(false);
                EventBus.getDefault().post(new ControlEvent(ControlEvent.UNLOCK_SCREEN));
                return;
            }
            case "screenbroad":
                screenBroad();
                return;
            case "stu_on_screen":
                stuOnScreen();
                return;
            case "switchrs":
                switchRS();
                return;
            case "endquestion":
            case "endsubmit":
                endSubmit(json);
                return;
            case "close":
                closeType(json);
                return;
            case "showgoodview":
                new CheerViewToast(Utils.getApp()).show();
                return;
            case "clearchche":
                EventBus.getDefault().post(new ClearCacheEvent());
                return;
            case "classcomment": {
                String broadData = json.optString("data");
                // Missing or unparsable data yields null and no dialog is shown.
                ClassCommentModel classCommentModel = GsonUtil.json2Bean(broadData, ClassCommentModel.class);
                if (classCommentModel == null) return;
                Activity top = ActivityUtils.getTopActivity();
                if (classCommentHelper == null) {
                    classCommentHelper = new ClassCommentHelper(top);
                }
                classCommentHelper.showDialog(classCommentModel);
                return;
            }
            case "sendAnswerInfo": {
                // The raw args string is passed on unparsed.
                QuesStudentListEvent quesStudentListEvent = new QuesStudentListEvent(json.optString("args"));
                EventBus.getDefault().post(quesStudentListEvent);
                return;
            }
            default:
                return;
        }
    }

    /**
     * 关闭答题处理指令
     *
     * @param json 关闭指令
     */
    private void closeType(JSONObject json) {
        // Posts CLOSE for the work id and marks submission as ended. Unlike endSubmit, it
        // saves no record and leaves canSubmit unchanged.
        String workid = json.optString("workid");
        EventBus.getDefault().post(new AnswerEvent(AnswerEvent.CLOSE, workid));
        QuestionHelper.getInstance().setIsEndSubmit(true);
    }

    /**
     * @param json 结束答题指令
     */
    private void endSubmit(JSONObject json) {
        // The end is saved for the work id before ENDSUBMIT is posted, and submission is then
        // disabled globally.
        String workid = json.optString("workid");
        QuestionHelper.getInstance().saveEndSubmit(workid);
        EventBus.getDefault().post(new AnswerEvent(AnswerEvent.ENDSUBMIT, workid));
        QuestionHelper.getInstance().setIsEndSubmit(true);
        ClassRoomGlobal.getInstance().setCanSubmit(false);
    }

    /**
     * 跳转到播放器
     */
    private void toPlayer() {
        if (!ActivityUtils.isTopActivity(InClassActivity.class)) {
            ActivityUtils.finishToActivity(InClassActivity.class, false, true);
        }

        if (!TextUtils.isEmpty(ClassRoomGlobal.getInstance().getPlayerData()) && !ActivityUtils.isTopActivity(PlayerActivity.class)) {
            PlayerActivity.startPlayerActivity(ActivityUtils.getTopActivity(), ClassRoomGlobal.getInstance().getPlayerData(), false);
        }
    }

    private void switchRS() {
        // Parses the whole command JSON, not just its data field; if parsing yields null, no
        // reconnect happens.
        DeviceFindWithIpListModel ipListModel = GsonUtil.json2Bean(getCommandJson().toString(), DeviceFindWithIpListModel.class);
        if (ipListModel != null) {
            DeviceFindModel model = new DeviceFindModel();
            model.classname = ipListModel.a;
            model.device = ipListModel.b;
            model.rtmp = ipListModel.e;
            model.http = ipListModel.f;
            model.ws = ipListModel.g;
            model.udp = ipListModel.h;
            model.ppt = ipListModel.i;
            model.im = ipListModel.key;
            model.version = ipListModel.j;
            if (ipListModel.c != null && !ipListModel.c.isEmpty()) {
                // Each address is tested against the Wi-Fi network and the last match wins. With
                // no match, ip stays unset on the new model.
                for (String cip : ipListModel.c) {
                    if (IpUtils.isSameSectionWithWiFi(ActivityUtils.getTopActivity(), cip)) {
                        model.ip = cip;
                    }
                }
            }
            model.steamId = ipListModel.k;
            model.masterDevice = ipListModel.m;
            if (ipListModel.l != null && !ipListModel.l.isEmpty()) {
                // Only the first entry is used.
                model.subIp = ipListModel.l.get(0);
            }
            NsConnectHelper.getInstance().connectLightClass(model);
        }
    }

    private void stuOnScreen() {
        String data = getCommandJson().optString("data");
        RecordModel recordModel = GsonUtil.json2Bean(data, RecordModel.class);
        // A null parse closes any running push and returns.
        if (recordModel == null) {
            RealCastService.closePush();
            return;
        }
        // Commands addressed to another user id are logged and dropped.
        if (!TextUtils.equals(recordModel.userid, UserHelper.getUId())) {
            LogUtils.iTag(TAG, "错误的UserId");
            return;
        }
        startAppForeground();
        // An active lock is released before pushing starts.
        if (LockScreenManager.getInstance().isLock()) {
            LockScreenManager.getInstance().notifyLockChange(false);
        }
        // A running PlayerService is stopped before the push starts.
        if (ServiceUtils.isServiceRunning(PlayerService.class)) {
            ServiceUtils.stopService(PlayerService.class);
        }
        recordModel.group = getCommandJson().optString("group");
        // group comes from the outer command JSON and ip from the current connection, not from the
        // data payload.
        recordModel.ip = NsConnectHelper.getInstance().getModel().ip;
        RealCastService.startPush(Utils.getApp(), recordModel);
    }


    /**
     * 1. 判断是否为关闭
     * 2. 获取视频播放ip
     * 3. 开启视频播放Activity
     * 4. 保存视频播放json
     */
    private void screenBroad() {
        String data = getCommandJson().optString("data");
        PlayModel playModel = GsonUtil.json2Bean(data, PlayModel.class);
        if (playModel == null) {
            return;
        }
        // open == 0 closes playback and clears the stored player data. Any other value goes on to
        // play.
        if (playModel.getOpen() == 0) {
            PlayerActivity.closePlayerActivity();
            ServiceUtils.stopService(PlayerService.class);
            ClassRoomGlobal.getInstance().setPlayerData(null);
            return;
        }
        // If sharing has not ended, submission is marked ended and CLOSESHARE is posted before
        // playback starts.
        if (!QuestionHelper.getInstance().getIsEndShare()) {
            QuestionHelper.getInstance().setIsEndSubmit(true);
            EventBus.getDefault().post(new AnswerEvent(AnswerEvent.CLOSESHARE));
        }
        //如果IP列表size=1,则使用iplist下IP,否则使用当前连接的IP
        if (playModel.getIplist() != null && playModel.getIplist().size() == 1) {
            playModel.setIp(playModel.getIplist().get(0));
        } else {
            // A null iplist also falls back to the current connection's ip.
            playModel.setIp(NsConnectHelper.getInstance().getModel().ip);
        }
        // The same serialized JSON is passed to the player and saved in ClassRoomGlobal.
        PlayerActivity.startPlayerActivity(Utils.getApp(), GsonUtil.jsonCreate(playModel), false);
        ClassRoomGlobal.getInstance().setPlayerData(GsonUtil.jsonCreate(playModel));
    }

    /**
     * 上课结束
     * 1. 清空缓存
     * 2. 通知上课结束广播
     * 3. 断开网络
     * 4. 跳到上课界面
     */
    private void classOver(int endClass) {
        // The five saved class fields are blanked before the event is posted, so END_CLASS or
        // EXIT_CLASS subscribers already see them empty. The connection is torn down only after
        // posting.
        PreferenceHelper.saveClassName("");
        PreferenceHelper.saveTeacherName("");
        PreferenceHelper.saveTeacherId("");
        PreferenceHelper.saveSubjectId("");
        PreferenceHelper.saveSubjectName("");
        EventBus.getDefault().post(new ControlEvent(endClass));
        NsConnectHelper.getInstance().destroyConnect();
        ActivityUtils.finishToActivity(InClassActivity.class, true, true);
    }

    /**
     * 上课开始
     * 1. 获取老师信息
     * 2. 保存
     * 3. 初始化课堂信息
     * 4. 通知上课开始
     */
    private void startClass() {
        LogUtils.iTag(TAG, "startclass " + getCommandJson());
        JSONObject json = getCommandJson();
        // The id passed to init comes from sender, while the saved teacher id comes from teaid;
        // the two keys are read separately.
        String teaId = json.optString("sender");
        String teaName = json.optString("teaname");
        ClassRoomGlobal.getInstance().setInClassTime(json.optString("classid"));
        PreferenceHelper.saveTeacherName(teaName);
        PreferenceHelper.saveTeacherId(json.optString("teaid"));
        PreferenceHelper.saveSubjectId(json.optString("subid"));
        PreferenceHelper.saveSubjectName(json.optString("subname"));
        // Only the class name is URL-decoded before saving.
        PreferenceHelper.saveClassName(StringUtils.urldecode(json.optString("classname")));
        // Reads the device from the current connection model.
        ClassRoomGlobal.getInstance().init(NsConnectHelper.getInstance().getModel().device, teaId, teaName);
        // Posted last, so subscribers to START_CLASS can read the saved teacher and subject fields.
        EventBus.getDefault().post(new ControlEvent(ControlEvent.START_CLASS, getCommandJson()));
    }
}
