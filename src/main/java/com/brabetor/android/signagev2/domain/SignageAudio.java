package com.brabetor.android.signagev2.domain;

import com.orm.SugarRecord;

/**
 * An audio file of a signage; serverId is the signage's serverId. Two rows naming the same audio
 * of the same signage are equal, so a reloaded list compares equal to the one playing.
 */
public class SignageAudio extends SugarRecord {

    private int serverId;
    private String audioName;

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SignageAudio)) {
            return false;
        }
        SignageAudio other = (SignageAudio) o;
        return serverId == other.serverId
                && (audioName == null ? other.audioName == null : audioName.equals(other.audioName));
    }

    @Override
    public int hashCode() {
        return 31 * serverId + (audioName == null ? 0 : audioName.hashCode());
    }
}
