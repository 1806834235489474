/*
 * An immutable pair of a MessageType and a string payload, both final and set only here.
 */
package com.brasavia.college.main.classroom.interactive.event;

public class MessageEvent {
    public final MessageType message;
    public final String data;

    public enum MessageType {
        shareUrl, StartCast, CloseAll, PC_EXIT, StartEncode
    }

    public MessageEvent(MessageType msgType, String data) {
        this.message = msgType;
        this.data = data;
    }
}
