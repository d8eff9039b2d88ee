/*
 * Sugar ORM row behind the diagnostics screen: who synced, a details text, when, a count and
 * whether unused files were deleted. The settings test reads it through Global.getSyncDetails and
 * expects productCount 2 to be shown as "Files count : 2".
 */
package com.brabetor.android.signagev2.domain;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * The single row of sync details shown on the diagnostics screen.
 */
public class SyncDetails extends SugarRecord {

    private String user;
    private String details;
    private Date date;
    private int productCount;
    /**
     * Read back through getDeletedUnusedFiles rather than an is-prefixed getter.
     */
    private boolean deletedUnusedFiles;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public boolean getDeletedUnusedFiles() {
        return deletedUnusedFiles;
    }

    public void setDeletedUnusedFiles(boolean deletedUnusedFiles) {
        this.deletedUnusedFiles = deletedUnusedFiles;
    }
}
