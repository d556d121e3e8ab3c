/*
 * Parcelable channel record passed between LiveStreamingFragment and FullViewStreaming through
 * intents. It carries the title, plan, stream URL and the remaining viewing time.
 */
package com.zennolix.fragments.livestreaming;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamChannel implements Parcelable
{
    public String title;
    public String plan;
    public String apiUrl;
    /**
     * Remaining viewing time in milliseconds. The fragment's timer lowers it in place while the
     * channel plays.
     */
    long timeLeft;

    /**
     * Reads the fields in the same order writeToParcel writes them. Changing one order without the
     * other corrupts every field that follows.
     */
    protected StreamChannel(Parcel in)
    {
        title = in.readString();
        plan = in.readString();
        apiUrl = in.readString();
        timeLeft = in.readLong();
    }

    public StreamChannel()
    {
    }

    public static final Creator<StreamChannel> CREATOR = new Creator<StreamChannel>()
    {
        @Override
        public StreamChannel createFromParcel(Parcel in)
        {
            return new StreamChannel(in);
        }

        @Override
        public StreamChannel[] newArray(int size)
        {
            return new StreamChannel[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(plan);
        dest.writeString(apiUrl);
        dest.writeLong(timeLeft);
    }

    @Override
    public String toString()
    {
        // Serves as the label in the channel sheet and the filter text, for example "News(Basic)".
        return title + "(" + plan + ")";
    }
}
