package com.brasavia.college.main.classroom.interactive.model;

import java.util.List;

/**
 * Screen broadcast settings from the "screenbroad" command's data. The player opens
 * rtsp://ip:port/streamid.sdp; type is "multicast" (the stream also comes to the group
 * udpip:udpport) or "tcp".
 */
public class PlayModel {
    /**
     * 1 opens the broadcast, 0 closes it.
     */
    private int open;
    private List<String> iplist;
    /**
     * ip is the only field with a setter, so it alone can be changed after parsing.
     */
    private String ip;
    /**
     * The ports stay strings as in the command data and are joined straight into the addresses.
     */
    private String port;
    private String streamid;
    private String type;
    private String udpip;
    private String udpport;

    public int getOpen() {
        return open;
    }

    public List<String> getIplist() {
        return iplist;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public String getStreamid() {
        return streamid;
    }

    public String getType() {
        return type;
    }

    public String getUdpip() {
        return udpip;
    }

    public String getUdpport() {
        return udpport;
    }
}
