/*
 * Holds a download's total size, progress so far, time remaining and current speed, and flattens
 * them into a Parcel so they can cross to another process. CREATOR rebuilds an equal object from
 * that Parcel, so writeToParcel and createFromParcel must keep the same field order.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a download in bytes, parcelable so that it can travel in an Intent or a Message.
 */
public class DownloadProgressInfo implements Parcelable {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeLong(mOverallTotal);
        p.writeLong(mOverallProgress);
        p.writeLong(mTimeRemaining);
        p.writeFloat(mCurrentSpeed);
    }

    public static final Creator<DownloadProgressInfo> CREATOR = new Creator<DownloadProgressInfo>() {
        @Override
        public DownloadProgressInfo createFromParcel(Parcel p) {
            // Java evaluates the arguments left to right, so the three longs and the float are
            // read in the order writeToParcel wrote them. Reordering either side would silently
            // swap values rather than fail.
            return new DownloadProgressInfo(p.readLong(), p.readLong(), p.readLong(), p.readFloat());
        }

        @Override
        public DownloadProgressInfo[] newArray(int size) {
            return new DownloadProgressInfo[size];
        }
    };
}
