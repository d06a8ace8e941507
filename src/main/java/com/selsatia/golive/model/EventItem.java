/*
 * Holds one catch-up event as read from JSON through Gson and passed between Android components as
 * a Parcelable or Serializable. translateToChannel and getFromChannel convert it to and from a
 * CATCHUP Channel that carries a single Program. isUnexpired checks the expiry time, which
 * getFromChannel sets one day ahead. The reminder flag lives only in memory: it has no @Expose, it
 * is not written to the parcel, and a parceled item comes back with it false.
 */
package com.selsatia.golive.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.selsatia.golive.utils.Log;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class EventItem implements Serializable, Parcelable {
    private static final String TAG = EventItem.class.getCanonicalName();

    /**
     * Android reads this static field to rebuild items from a parcel. createFromParcel hands the
     * parcel to the Parcel constructor, and newArray only allocates an empty array of the given
     * size.
     */
    public static final Creator<EventItem> CREATOR = new Creator<EventItem>() {
        @Override
        public EventItem createFromParcel(Parcel in) {
            return new EventItem(in);
        }

        @Override
        public EventItem[] newArray(int size) {
            return new EventItem[size];
        }
    };

    @Expose
    private int id;
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    @SerializedName("video_url_android")
    private String videoUrlAndroid;
    @Expose
    @SerializedName("video_url_ios")
    private String videoUrlIos;
    @Expose
    private Date start;
    @Expose
    private Date stop;
    @Expose
    @SerializedName("channel_id")
    private int channelId;
    @Expose
    @SerializedName("channel_display_name")
    private String channelName;
    @Expose
    @SerializedName("channel_logo")
    private String channelLogo;
    @Expose
    @SerializedName("thumb")
    private String thumbUrl;
    @Expose
    @SerializedName("expiry_time")
    private Date expiryTime;

    private boolean hasReminder;

    /**
     * Fields must be read in exactly the order writeToParcel writes them. The three dates come
     * last, as epoch milliseconds or null, in the order expiryTime, start, stop.
     */
    protected EventItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        videoUrlAndroid = in.readString();
        videoUrlIos = in.readString();
        channelId = in.readInt();
        channelName = in.readString();
        channelLogo = in.readString();
        thumbUrl = in.readString();
        expiryTime = readDate(in);
        start = readDate(in);
        stop = readDate(in);

        // The flag is never in the parcel, so every item rebuilt from one starts without a
        // reminder.
        hasReminder = false;
    }

    private static void writeDate(Parcel dest, Date date) {
        // writeValue records a type tag before the value, so a null date is written as a null
        // value instead of failing. A date at 1500 ms is written as Long 1500.
        dest.writeValue(date != null ? date.getTime() : null);
    }

    private static Date readDate(Parcel in) {
        // The cast to Long holds only while each readDate call lines up with the writeDate call at
        // the same position, so reordering either list breaks decoding.
        Long time = (Long) in.readValue(Long.class.getClassLoader());
        return time != null ? new Date(time) : null;
    }

    /**
     * Leaves ids at 0, strings and dates null, and the reminder off; Gson and getFromChannel fill
     * the fields afterwards.
     */
    public EventItem() {

    }

    /**
     * Copies the channel id, name and logo, and puts the event's id, title, description, times and
     * both video URLs into a one-element program list. A null start or stop becomes the epoch
     * through Program's setters. thumbUrl, expiryTime and the reminder are not carried, so passing
     * the result to getFromChannel gives a null thumbUrl and a new expiry.
     */
    public Channel translateToChannel() {
        Channel channel = new Channel();
        channel.setLiveMode(LiveMode.CATCHUP);
        channel.setId(getChannelId());
        channel.setName(getChannelName());
        channel.setLogoImageUrl(getChannelLogo());
        Program program = new Program();
        program.setId(getId());
        program.setTitle(getTitle());
        program.setDescription(getDescription());
        program.setStart(getStart());
        program.setStop(getStop());
        program.setVideoUrlAndroid(getVideoUrlAndroid());
        program.setVideoUrlIos(getVideoUrlIos());
        ArrayList<Program> programs = new ArrayList<>(1);
        programs.add(program);
        channel.setPrograms(programs);
        return channel;
    }

    @Nullable
    public static EventItem getFromChannel(Channel channel) {
        // Each rejected case is logged as an error and yields null: a null channel, any mode other
        // than CATCHUP, or an empty program list.
        if (channel == null || channel.getLiveMode() != LiveMode.CATCHUP || channel.getPrograms().isEmpty()) {
            Log.e(TAG, "#getFromChannel(..) failed: channel has wrong values");
            return null;
        }

        final EventItem event = new EventItem();
        event.channelId = channel.getId();
        event.channelName = channel.getName();
        event.channelLogo = channel.getLogoImageUrl();

        // The program data comes from getCatchupProgram, not directly from the list checked above.
        final Program program = channel.getCatchupProgram();
        event.id = program.getId();
        event.title = program.getTitle();
        event.description = program.getDescription();
        event.start = program.getStart();
        event.stop = program.getStop();
        event.videoUrlAndroid = program.getVideoUrlAndroid();
        event.videoUrlIos = program.getVideoUrlIos();

        // Every event built here expires one day after it is created, measured from the system
        // clock. For example, one created at noon stays unexpired until noon the next day.
        event.expiryTime = DateTime.now().plusDays(1).toDate();
        event.hasReminder = false;

        return event;
    }

    /**
     * True if expiry time was set and it is later than the given time, else - false.
     */
    public boolean isUnexpired(long currentTimeMillis) {
        // Date.after is strict, so with an expiry at 5000 ms a time of 4999 gives true but 5000
        // gives false.
        return getExpiryTime() != null && getExpiryTime().after(new Date(currentTimeMillis));
    }

    //<editor-fold desc="Getters">
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoUrlAndroid() {
        return videoUrlAndroid;
    }

    public String getVideoUrlIos() {
        return videoUrlIos;
    }

    public void setVideoUrlIos(String videoUrlIos) {
        this.videoUrlIos = videoUrlIos;
    }

    public Date getStart() {
        return start;
    }

    public Date getStop() {
        return stop;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelLogo() {
        return channelLogo;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVideoUrlAndroid(String videoUrlAndroid) {
        this.videoUrlAndroid = videoUrlAndroid;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setStop(Date stop) {
        this.stop = stop;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setExpiryTime(Date expiryTime) {
        this.expiryTime = expiryTime;
    }

    public boolean isHasReminder() {
        return hasReminder;
    }

    public void setReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }
    //</editor-fold>

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order, with ints and strings first and then expiryTime, start and stop, is what the
        // Parcel constructor reads back. hasReminder is not written.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(videoUrlAndroid);
        dest.writeString(videoUrlIos);
        dest.writeInt(channelId);
        dest.writeString(channelName);
        dest.writeString(channelLogo);
        dest.writeString(thumbUrl);
        writeDate(dest, expiryTime);
        writeDate(dest, start);
        writeDate(dest, stop);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals an EventItem.
        if (o == null || getClass() != o.getClass()) return false;

        EventItem eventItem = (EventItem) o;

        // Every field must match, hasReminder included. Dates compare by millisecond value, and
        // null matches only null.
        if (id != eventItem.id) return false;
        if (channelId != eventItem.channelId) return false;
        if (title != null ? !title.equals(eventItem.title) : eventItem.title != null)
            return false;
        if (description != null ? !description.equals(eventItem.description) : eventItem.description != null)
            return false;
        if (videoUrlAndroid != null ? !videoUrlAndroid.equals(eventItem.videoUrlAndroid) : eventItem.videoUrlAndroid != null)
            return false;
        if (videoUrlIos != null ? !videoUrlIos.equals(eventItem.videoUrlIos) : eventItem.videoUrlIos != null)
            return false;
        if (start != null ? !start.equals(eventItem.start) : eventItem.start != null) return false;
        if (stop != null ? !stop.equals(eventItem.stop) : eventItem.stop != null) return false;
        if (channelName != null ? !channelName.equals(eventItem.channelName) : eventItem.channelName != null)
            return false;
        if (channelLogo != null ? !channelLogo.equals(eventItem.channelLogo) : eventItem.channelLogo != null)
            return false;
        if (thumbUrl != null ? !thumbUrl.equals(eventItem.thumbUrl) : eventItem.thumbUrl != null)
            return false;
        if (hasReminder != eventItem.hasReminder) return false;
        return expiryTime != null ? expiryTime.equals(eventItem.expiryTime) : eventItem.expiryTime == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields that equals compares in a multiply-by-31 chain, counting each null
        // as 0, so equal items always hash the same.
        int result = id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (videoUrlAndroid != null ? videoUrlAndroid.hashCode() : 0);
        result = 31 * result + (videoUrlIos != null ? videoUrlIos.hashCode() : 0);
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (stop != null ? stop.hashCode() : 0);
        result = 31 * result + channelId;
        result = 31 * result + (channelName != null ? channelName.hashCode() : 0);
        result = 31 * result + (channelLogo != null ? channelLogo.hashCode() : 0);
        result = 31 * result + (thumbUrl != null ? thumbUrl.hashCode() : 0);
        result = 31 * result + (expiryTime != null ? expiryTime.hashCode() : 0);
        result = 31 * result + (hasReminder ? 1 : 0);
        return result;
    }
}
