/*
 * Sugar ORM row for one slide, holding what it shows (name, content, unit price, type) and when it
 * shows (frequency, date range, daily time window, delay). Its media are not kept in fields. Each
 * call looks them up with a query on the SERVER_ID column, so setServerId must hold the server's
 * number before getProductImages or getVideoUrl can find anything. The schedule values are stored
 * as strings: the test helper daily writes dates like 2020-01-01, times like 00:00:00, frequency
 * RECCURING and type SIGNAGE_IMAGE or SIGNAGE_VIDEO.
 */
package com.brabetor.android.signagev2.domain;

import com.orm.SugarRecord;

import java.util.List;

/**
 * One slide: a product of a signage with its schedule window. Its images and video are the rows
 * whose serverId is the product's serverId.
 */
public class Product extends SugarRecord {

    private int delay;
    private String frequency;
    private String fromDate;
    private String toDate;
    private String startTime;
    private String endTime;
    private String reccuringType;
    private String date;
    private boolean stretch;
    private String name;
    private String content;
    private String description;
    private String unitPrice;
    private int version;
    private String type;
    /**
     * Holds a signage's server number: daily sets 11, and the settings test saves that signage's
     * audio with serverId 11.
     */
    private int signageId;
    private boolean showTitle;
    /**
     * The join key: ProductImage and ProductVideo rows with this same serverId belong to this
     * product. It has no getter and stays 0 until it is set.
     */
    private int serverId;

    /**
     * Runs a fresh query on every call, so nothing is cached and rows saved later show up on the
     * next call. No match gives an empty list.
     */
    public List<ProductImage> getProductImages() {
        return ProductImage.find(ProductImage.class, "SERVER_ID=?", String.valueOf(serverId));
    }

    /**
     * Returns the video rows, not a URL, and the file name is each row's getUrl. The tests store
     * one such row per video product.
     */
    public List<ProductVideo> getVideoUrl() {
        return ProductVideo.find(ProductVideo.class, "SERVER_ID=?", String.valueOf(serverId));
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getReccuringType() {
        return reccuringType;
    }

    public void setReccuringType(String reccuringType) {
        this.reccuringType = reccuringType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSignageId() {
        return signageId;
    }

    public void setSignageId(int signageId) {
        this.signageId = signageId;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }
}
