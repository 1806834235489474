package com.brasavia.college.main.classroom.interactive.command;

/**
 * 命令模式 命令对象接口
 */
public interface ICommand {
    void execute();

    CmdType getCmdType();

    /**
     * Queue types. Each one keeps at most one pending command in the dispatcher.
     */
    enum CmdType {
        /**
         * 控制
         */
        control_class,//上下课
        question,//答题

        empty, //空指令
        control_lockscreen,//锁屏
        control_classexit,//退出课堂
        control_onscreen,//学生上屏
        control_play_broad,//屏幕广播
        switchrs,//切换服务器
        /**
         * Fallback for unrecognized control questypes, which therefore replace one another when
         * queued.
         */
        control,//其他控制
        clearchche,//清除缓存
        question_control, //结束答题
        question_close,//关闭答题
        question_setwork,//做题
        control_sendAnswerInfo //请求最新的未作答学生
    }
}
