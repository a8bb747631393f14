/*
 * A Parcelable record for an A/B test: event id, status, expiry time and a flag. writeToParcel
 * writes the fields to a Parcel, and the protected constructor, reached through CREATOR, reads
 * them back. The write order and the read order must match exactly.
 */
package com.melrevo.qingquvideo.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ABTestData implements Parcelable {

    private String eventId;
    /**
     * The boxed status and expiry may be null. writeValue and readValue carry that null through
     * the parcel, which writeInt or writeLong could not.
     */
    private Integer abTestStatus;
    private Long expireTime;
    private boolean ifAddedRootEventId;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Integer getAbTestStatus() {
        return abTestStatus;
    }

    public void setAbTestStatus(Integer abTestStatus) {
        this.abTestStatus = abTestStatus;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isIfAddedRootEventId() {
        return ifAddedRootEventId;
    }

    public void setIfAddedRootEventId(boolean ifAddedRootEventId) {
        this.ifAddedRootEventId = ifAddedRootEventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.eventId);
        dest.writeValue(this.abTestStatus);
        dest.writeValue(this.expireTime);
        // The boolean travels as one byte, 1 for true and 0 for false. On reading, any nonzero
        // byte means true.
        dest.writeByte(this.ifAddedRootEventId ? (byte) 1 : (byte) 0);
    }

    public ABTestData() {
    }

    protected ABTestData(Parcel in) {
        this.eventId = in.readString();
        this.abTestStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        this.expireTime = (Long) in.readValue(Long.class.getClassLoader());
        this.ifAddedRootEventId = in.readByte() != 0;
    }

    /**
     * Android calls this to rebuild single instances and arrays from a Parcel, as the Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<ABTestData> CREATOR = new Parcelable.Creator<ABTestData>() {
        @Override
        public ABTestData createFromParcel(Parcel source) {
            return new ABTestData(source);
        }

        @Override
        public ABTestData[] newArray(int size) {
            return new ABTestData[size];
        }
    };
}
