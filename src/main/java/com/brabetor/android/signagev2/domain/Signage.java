/*
 * Sugar ORM row for one signage of a program. Only delay, programId and serverId can be read back,
 * while name and count are only written.
 */
package com.brabetor.android.signagev2.domain;

import com.orm.SugarRecord;

/**
 * A signage of the schedule: its slides share the delay and the audios.
 */
public class Signage extends SugarRecord {

    private String name;
    private int delay;
    private int programId;
    /**
     * The number that SignageAudio rows carry in their own serverId to belong to this signage.
     */
    private int serverId;
    private int count;

    public void setName(String name) {
        this.name = name;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
