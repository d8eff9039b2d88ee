package com.brabetor.android.signagev2.domain;

import com.orm.SugarRecord;

/**
 * An image file of a product; serverId is the product's serverId.
 */
public class ProductImage extends SugarRecord {

    private String imgName;
    private int serverId;

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }
}
