/*
 * Holds the command type and source JSON that concrete commands are built from. getCmdType is
 * final, so queue de-duplication by type sees the value given at construction.
 */
package com.brasavia.college.main.classroom.interactive.command;

import org.json.JSONObject;

/**
 * 指令抽象类
 */
public abstract class BaseCommand implements ICommand {
    private CmdType mCmdType;
    private JSONObject mCommandJson;

    /**
     * Leaves both fields null; EmptyCommand is built this way.
     */
    public BaseCommand() {
    }

    public BaseCommand(CmdType cmdType, JSONObject commandJson) {
        mCmdType = cmdType;
        mCommandJson = commandJson;
    }

    @Override
    public final CmdType getCmdType() {
        return mCmdType;
    }


    public JSONObject getCommandJson() {
        return mCommandJson;
    }

}
