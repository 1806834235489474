/*
 * Turns incoming command JSON into queued command objects and executes them one at a time on the
 * main thread. putCommand classifies each JSON by its sortid and questype and drops unrecognised
 * sorts. It enqueues the new command after removing any queued command of the same type, so the
 * queue holds at most one command per type. A self-rescheduling Handler message fires every 500 ms
 * and, while dispatch is resumed, polls and executes the head command. Dispatch starts paused, so
 * nothing runs until resume(); pause() stops execution but not the timer.
 */
package com.brasavia.college.main.classroom.interactive.command;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brasavia.college.main.classroom.interactive.command.ICommand.CmdType;
import com.brasavia.college.main.classroom.interactive.model.PlayModel;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指令调度器
 */
public class CmdQueueDispatcher {
    private static String TAG = "CmdQueueDispatcher";
    /**
     * Created lazily under the class lock in instance(). Constructing it starts the 500 ms tick
     * chain, so the first instance() call begins polling.
     */
    private static CmdQueueDispatcher mInstance;

    /**
     * Starts true, so queued commands wait until resume(). The flag is checked on each tick
     * instead of stopping the timer.
     */
    private boolean isPauseDispatchCmd = true;//用于控制指令流程

    private CommandQueue mCommandQueue;

    private static final int WAIT_EXE_NEXTCMD = 0;//等待下一个指令
    private static final int WAIT_EXE_INTERVAL = 500;//指令分发间隔
    /**
     * Bound to the main Looper, so every execute() runs on the main thread whichever thread called
     * putCommand.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WAIT_EXE_NEXTCMD) {
                dispatchCommand();
            }
        }
    };

    private CmdQueueDispatcher() {
        mCommandQueue = new CommandQueue();
        // Starts the tick chain. dispatchCommand re-posts this same message each time, so one
        // message stays pending.
        handler.sendEmptyMessageDelayed(WAIT_EXE_NEXTCMD, WAIT_EXE_INTERVAL);
    }

    public static synchronized CmdQueueDispatcher instance() {
        if (mInstance == null) {
            mInstance = new CmdQueueDispatcher();
        }

        return mInstance;
    }

    /**
     * 将指令按照一定规则放入队列中
     *
     * @param json 创建指令所需json
     */
    public void putCommand(JSONObject json) {
        if (json == null) return;
        // A JSON without a non-empty sortid is dropped silently, before classification.
        if (TextUtils.isEmpty(json.optString("sortid"))) return;
        CmdType cmdType = parseType(json.optString("questype"), json.optString("sortid"));
        // Unrecognised sortid values parse to empty and are only logged, never queued.
        if (CmdType.empty != cmdType) {
            mCommandQueue.enqueueCommand(cmdType, json);
            LogUtils.iTag(TAG, "添加指令:" + json);
        } else {
            LogUtils.iTag(TAG, "添加命令 解析命令为null");
        }
    }


    /**
     * sortid control with an unlisted questype falls back to control. ra.savework and
     * ra.savequestion give question, ra.setwork gives question_setwork, and any other sortid gives
     * empty. Example: sortid control with questype unlockscreen gives control_lockscreen, the same
     * type as lockscreen, so a queued lock is replaced by a later unlock.
     */
    private CmdType parseType(String questype, String sortid) {
        CmdType cmdType;
        if (sortid.equals("control")) {
            if (questype.equals("screenbroad")) {
                cmdType = CmdType.control_play_broad;
            } else if (questype.equals("lockscreen") || questype.equals("unlockscreen")) {
                cmdType = CmdType.control_lockscreen;
            } else if (questype.equals("startclass") || questype.equals("classover") || questype.equals("haveclass")) {
                cmdType = CmdType.control_class;
            } else if (questype.equals("stu_on_screen")) {
                cmdType = CmdType.control_onscreen;
            } else if (questype.equals("switchrs")) {
                cmdType = CmdType.switchrs;
            } else if (questype.equals("classexit")) {
                cmdType = CmdType.control_classexit;
            } else if (questype.equals("endsubmit")) {
                cmdType = CmdType.question_control;
            } else if (questype.equals("clearchche")) {
                cmdType = CmdType.clearchche;
            } else if (questype.equals("close")) {
                cmdType = CmdType.question_close;
            } else if (questype.equals("sendAnswerInfo")) {
                cmdType = CmdType.control_sendAnswerInfo;
            } else {
                cmdType = CmdType.control;
            }
        } else if (sortid.equals("ra.savework") || sortid.equals("ra.savequestion")) {
            cmdType = CmdType.question;
        } else if (sortid.equals("ra.setwork")) {
            cmdType = CmdType.question_setwork;
        } else cmdType = CmdType.empty;
        return cmdType;
    }

    /**
     * 从队列里取出指令执行
     */
    private void dispatchCommand() {
        // At most one command runs per tick, so a backlog of n commands drains in about n × 500 ms
        // once resumed.
        if (!mCommandQueue.isEmpty() && !isPauseDispatchCmd) {
            BaseCommand command = mCommandQueue.pollCommand();
            command.execute();
        }
        // Re-posted whether the queue was empty or paused, which keeps the loop alive for a later
        // resume().
        handler.sendEmptyMessageDelayed(WAIT_EXE_NEXTCMD, WAIT_EXE_INTERVAL);
    }

    /**
     * 暂停指令分发
     */
    public void pause() {
        LogUtils.iTag(TAG, "学生暂停派发");
        isPauseDispatchCmd = true;
    }

    /**
     * 恢复指令分发
     */
    public void resume() {
        LogUtils.iTag(TAG, "学生恢复派发");
        isPauseDispatchCmd = false;
        // Removing the pending tick before re-posting keeps a single chain. Without it, each
        // resume would add a second self-rescheduling message and double the dispatch rate.
        handler.removeMessages(WAIT_EXE_NEXTCMD);
        handler.sendEmptyMessageDelayed(WAIT_EXE_NEXTCMD, WAIT_EXE_INTERVAL);
    }

    /**
     * 清除所有指令
     */
    public void clearAll() {
        if (mCommandQueue != null) {
            mCommandQueue.clear();
        }
    }

    /**
     * 判断是否忽略指令
     * @param data 指令json
     * @return 是否忽略
     */
    public boolean isIgnoreCommand(String data) {
        // Returns true for empty text, malformed JSON, a missing sortid, stu_on_screen,
        // clearchche, classcomment or showgoodview; anything else returns false, including
        // unrecognised sortids. Example: sortid control with questype showgoodview parses to
        // control but is caught by the questype check.
        if (TextUtils.isEmpty(data)) return true;
        boolean isIgnore = false;
        try {
            JSONObject cmdJson = new JSONObject(data);
            if (TextUtils.isEmpty(cmdJson.optString("sortid"))) return true;
            String controlType = cmdJson.optString("questype");
            CmdType cmdType = parseType(controlType, cmdJson.optString("sortid"));
            if (cmdType == CmdType.control_onscreen || cmdType == CmdType.clearchche
                    || controlType.equals("classcomment") || controlType.equals("showgoodview")) {
                isIgnore = true;
            }
        } catch (JSONException e) {
            LogUtils.iTag(TAG, "指令忽略 错误 : " + e);
            isIgnore = true;
        }
        return isIgnore;
    }

    /**
     * 指令工厂类
     */
    private static class CommandFactory {
        /**
         * 创建指令对象
         *
         * @param type         指令类型
         * @param questionJson 指令json
         * @return 命令
         */
        static BaseCommand newCommand(CmdType type, JSONObject questionJson) {
            // Control-family types yield ControlCommand and both question types yield
            // QuestionCommand. Any other type, empty included, yields EmptyCommand, which only
            // logs.
            if (CmdType.control == type
                    || CmdType.clearchche == type
                    || CmdType.question_close == type
                    || CmdType.question_control == type
                    || CmdType.control_sendAnswerInfo == type
                    || CmdType.control_play_broad == type
                    || CmdType.control_class == type
                    || CmdType.control_lockscreen == type
                    || CmdType.control_onscreen == type
                    || CmdType.switchrs == type
                    || CmdType.control_classexit == type)
                return new ControlCommand(type, questionJson);
            else if (CmdType.question == type || CmdType.question_setwork == type)
                return new QuestionCommand(type, questionJson);
            else {
                return new EmptyCommand();
            }
        }
    }


    /**
     * 指令队列
     */
    private static class CommandQueue {
        private List<BaseCommand> mCommandQueue;

        CommandQueue() {
            mCommandQueue = new LinkedList<>();
        }

        List<BaseCommand> getCommandQueue() {
            return mCommandQueue;
        }

        /**
         * 将指令对象放入队列中
         *
         * @param type 命令类型
         * @param json 命令json
         */
        void enqueueCommand(CmdType type, JSONObject json) {
            // 屏幕广播将之前的分享屏移除
            if (json.optString("questype").equals("screenbroad")) {
                String data = json.optString("data");
                PlayModel playModel = GsonUtil.json2Bean(data, PlayModel.class);
                // Only an opening broadcast (open == 1) purges queued share commands; a closing
                // broadcast or unparsable data leaves them queued.
                if (playModel != null && playModel.getOpen() == 1) {
                    removerAllByQuesType("share");
                }
            }
            // 移除队列中同类型指令
            removerAllByType(type);
            // The replacement goes to the tail, losing the old position. Example: the queue [lock,
            // class] receives an unlock, which removes lock and appends, giving [class, unlock].
            mCommandQueue.add(CommandFactory.newCommand(type, json));
        }

        private void removerAllByQuesType(String type) {
            // Iterator.remove lets entries be deleted while walking the LinkedList without a
            // ConcurrentModificationException.
            for (Iterator<BaseCommand> ite = mCommandQueue.iterator(); ite.hasNext(); ) {
                BaseCommand baseCommand = ite.next();
                // Matches on the stored JSON's questype rather than the CmdType. This lets it
                // catch share commands, which parse to the catch-all control type.
                if (baseCommand.getCommandJson().optString("questype").equals(type)) {
                    ite.remove();
                    LogUtils.iTag(TAG, "实际移除指令:" + baseCommand.getCommandJson());
                }
            }
        }

        private void removerAllByType(CmdType type) {
            for (Iterator<BaseCommand> ite = mCommandQueue.iterator(); ite.hasNext(); ) {
                BaseCommand baseCommand = ite.next();
                // At most one earlier entry can match, because each add runs this removal first.
                if (baseCommand.getCmdType() == type) {
                    ite.remove();
                    LogUtils.iTag(TAG, "实际移除指令:" + baseCommand.getCommandJson());
                }
            }
        }

        /**
         * 出列
         *
         * @return 命令
         */
        BaseCommand pollCommand() {
            if (mCommandQueue == null || mCommandQueue.size() == 0) {
                return null;
            }
            // Takes the oldest entry. Returns null when empty, which dispatchCommand avoids by
            // checking isEmpty first.
            return mCommandQueue.remove(0);
        }

        /**
         * 判空
         *
         * @return boolean
         */
        public boolean isEmpty() {
            return mCommandQueue == null || mCommandQueue.size() == 0;
        }

        /**
         * 清空所有的指令
         */
        public void clear() {
            if (mCommandQueue != null) {
                mCommandQueue.clear();
            }
        }

        /**
         * 返回当前mCommandQueue指令队列数量
         *
         * @return 指令队列数量
         */
        public int size() {
            return mCommandQueue == null ? 0 : mCommandQueue.size();
        }

    }
}
