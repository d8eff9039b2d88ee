package com.brabetor.android.signagev2.domain;

import com.orm.SugarRecord;

/**
 * The video file of a product; serverId is the product's serverId and length is in seconds.
 */
public class ProductVideo extends SugarRecord {

    private String url;
    private String thumbnail;
    private double length;
    private double size;
    private int serverId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }
}
