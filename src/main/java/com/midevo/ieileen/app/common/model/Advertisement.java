package com.midevo.ieileen.app.common.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the advertisement table. Start and end times are stored as text
 * ("yyyy-MM-dd HH:mm:ss"); a time that does not parse counts as 1970: an end time then keeps the
 * ad from ever showing, while a start time lets it show until its end time.
 */
public class Advertisement {

    private String advName;
    private String startTime;
    private String endTime;
    private String imageUrl;
    private String linkUrl;
    private String showType;
    private int times;
    private int runTimes;
    private byte[] image;

    public Advertisement(String advName, String startTime, String endTime, String imageUrl, String linkUrl,
                         String showType, int times, int runTimes, byte[] image) {
        this.advName = advName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.showType = showType;
        this.times = times;
        this.runTimes = runTimes;
        this.image = image;
    }

    public Date getStartTime() {
        return parse(startTime);
    }

    public Date getEndTime() {
        return parse(endTime);
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public byte[] getImage() {
        return image;
    }

    public String getShowType() {
        return showType;
    }

    public int getTimes() {
        return times;
    }

    public int getRunTimes() {
        return runTimes;
    }

    private static Date parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
