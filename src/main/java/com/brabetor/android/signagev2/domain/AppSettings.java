package com.brabetor.android.signagev2.domain;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * The single row of device settings: the attached device and whether the server approved it.
 */
public class AppSettings extends SugarRecord {

    private String deviceId;
    private String deviceName;
    private Date lastSyncDate;
    private boolean approved;
    // No caller sets it; it stays 0.
    private int programId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public int getProgramId() {
        return programId;
    }
}
