package com.pellalix.nativeaccess.LocalNotification;

import java.io.Serializable;

/**
 * One notification: when (ms), what, how it repeats ("once", "everyDay", "everyWeek") and the app
 * its tap opens.
 */
public class MyData implements Serializable {
    private static final long serialVersionUID = 1L;

    public long timestamp;
    public String title;
    public String body;
    public String type;
    public String pacageName;

    public MyData(long timestamp, String title, String body, String type, String pacageName) {
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
        this.type = type;
        this.pacageName = pacageName;
    }
}
