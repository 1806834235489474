/*
 * Fallback command built by the factory for unrecognised types; executing it only writes a log
 * line.
 */
package com.brasavia.college.main.classroom.interactive.command;

import com.brasavia.lib_common.utils.LogUtils;

/**
 * 空指令类
 */
public class EmptyCommand extends BaseCommand {
    @Override
    public void execute() {
        LogUtils.iTag("执行Empty命令");
    }

}
