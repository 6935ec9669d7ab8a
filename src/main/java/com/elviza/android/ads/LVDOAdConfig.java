/*
 * Parcelable holder of an ad URL and an MRAID flag. writeToParcel writes the URL and then the flag
 * as one byte, and the private Parcel constructor reads them back in the same order, so the two
 * must change together.
 */
package com.elviza.android.ads;

import android.os.Parcel;
import android.os.Parcelable;

class LVDOAdConfig implements Parcelable {
    private String url;
    private boolean mraid = false;

    public LVDOAdConfig() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isMraid() {
        return mraid;
    }

    public void setMraid(boolean isMraid) {
        this.mraid = isMraid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        // Any nonzero byte reads back as true.
        dest.writeByte((byte) (this.mraid ? 1 : 0));
    }

    private LVDOAdConfig(Parcel in) {
        this.url = in.readString();
        this.mraid = in.readByte() != 0;
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<LVDOAdConfig> CREATOR = new Parcelable.Creator<LVDOAdConfig>() {
        @Override
        public LVDOAdConfig createFromParcel(Parcel source) {
            return new LVDOAdConfig(source);
        }

        @Override
        public LVDOAdConfig[] newArray(int size) {
            return new LVDOAdConfig[size];
        }
    };
}
