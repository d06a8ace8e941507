/*
 * Holds one channel's playback URLs, access token, live mode and program schedule, mostly filled
 * from JSON through Gson. Every position-based program lookup goes through findProgramPosition(),
 * which scans the list for the program airing at a time taken from TimeManager or passed in.
 * update() merges fresh server data into an existing instance, keeping programs already aired and
 * appending newer ones, while copy() builds a separate instance so changes can be compared.
 * Equality and hashing use the numeric id alone.
 */
package com.selsatia.golive.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is internal model of channel that is used through the whole application.
 */
public class Channel implements Serializable
{
    private static final String TAG = Channel.class.getName();

    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    @SerializedName("logo")
    private String logoImageUrl;
    private String token;
    private Date tokenExpire;
    @Expose
    @SerializedName("video_url_android")
    private String videoUrlAndroid;
    @Expose
    @SerializedName("video_url_ios")
    private String videoUrlIos;
    @Expose
    @SerializedName("startover_behavior")
    private StartoverBehavior startoverBehavior;
    @Expose
    @SerializedName("live_mode")
    private LiveMode liveMode;
    @Expose
    private String description;
    /**
     * Starts empty, but Gson sets it to null when the JSON holds an explicit null; fixNullFields()
     * restores an empty list.
     */
    @Expose
    private ArrayList<Program> programs = new ArrayList<>();

    /**
     * Call after deserialization so loops over programs, such as those in getProgram() or copy(),
     * do not meet a null list.
     */
    public void fixNullFields()
    {
        if(programs == null) {
            programs = new ArrayList<>();
        }
    }

    /**
     * Returns full clone of {@link Channel}. Should be used when it is necessary to detect that
     * cloned and origin models changes
     *
     * @param origin origin
     * @return cloned {@link Channel}
     */
    public static Channel copy(Channel origin)
    {
        // A null origin gives null rather than an exception.
        if(origin == null) {
            return null;
        }

        Channel cloned = new Channel();
        cloned.id = origin.id;
        cloned.name = origin.name;
        cloned.logoImageUrl = origin.logoImageUrl;
        cloned.token = origin.token;
        // Cloning the Date keeps later changes to one channel's expiry from reaching the other; a
        // missing expiry on origin comes back from getTokenExpire() as 30 minutes from now, so the
        // clone always gets a concrete date.
        cloned.tokenExpire = (Date) origin.getTokenExpire().clone();
        cloned.videoUrlAndroid = origin.videoUrlAndroid;
        cloned.videoUrlIos = origin.videoUrlIos;
        cloned.startoverBehavior = origin.startoverBehavior;
        cloned.liveMode = origin.liveMode;
        cloned.description = origin.description;

        // Each Program goes through new Program(...), so the clone's list holds new Program
        // instances rather than origin's.
        cloned.programs = new ArrayList<>();
        cloned.programs.ensureCapacity(origin.getPrograms().size());
        for (Program program : origin.getPrograms()) {
            Program clonedProg = new Program(program);
            cloned.programs.add(clonedProg);
        }
        return cloned;
    }

    /**
     * Overwrites every field except id with origin's values, then merges programs; origin must not
     * be null.
     */
    public void update(Channel origin)
    {
        name = origin.getName();
        logoImageUrl = origin.getLogoImageUrl();
        token = origin.getToken();
        tokenExpire = (Date) origin.getTokenExpire().clone();
        videoUrlAndroid = origin.getVideoUrlAndroid();
        videoUrlIos = origin.videoUrlIos;
        startoverBehavior = origin.startoverBehavior;
        liveMode = origin.liveMode;
        description = origin.getDescription();

        updatePrograms(origin.getPrograms());
    }

    /**
     * Keeps this channel's programs up to and including the one airing now, then appends the
     * programs in newPrograms that follow the first one airing now there. Example: old A,B,C with
     * B airing and new B',C',D' with B' airing gives A,B,C',D'. If nothing in newPrograms airs
     * now, only the truncated old list remains.
     */
    private void updatePrograms(final List<Program> newPrograms)
    {
        if (programs != null) {
            final long currentTime = TimeManager.getInstance().getNormalizedTime();
            final int currentProg = findProgramPosition(currentTime);
            if (currentProg >= 0) {
                // A new ArrayList is needed because subList is only a view of the old list.
                programs = new ArrayList<>(programs.subList(0, currentProg + 1));
                for (int i = 0; i < newPrograms.size(); i++) {
                    if(newPrograms.get(i).isShowInTime(currentTime)) {
                        // Skips the airing program in newPrograms, since this channel already kept
                        // its own copy; the inner loop then reuses i to append the rest.
                        i++;
                        for (; i < newPrograms.size(); i++) {
                            programs.add(newPrograms.get(i));
                        }
                        return;
                    }
                }
            } else {
                // Nothing in the old list airs now, so the new list is taken whole.
                programs = new ArrayList<>(newPrograms);
            }
        } else {
            programs = new ArrayList<>(newPrograms);
        }
    }

    /**
     * Only id is compared, so an id-only instance, such as one from ChannelBean.generateChannel(),
     * equals the full channel with that id.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof Channel)) {
            return false;
        }
        Channel other = (Channel) obj;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Never returns null: a missing expiry is logged and replaced by a new Date 1,800,000 ms
     * ahead, built on each call and not stored, so each call gives a later time.
     */
    public Date getTokenExpire()
    {
        if(tokenExpire == null) {
            Log.e(TAG, "getTokenExpire() on null tokenExpire");
            // fall back to 30 minutes from now
            return new Date(System.currentTimeMillis() + 1800000L);
        }
        return tokenExpire;
    }

    public void setTokenExpire(Date tokenExpire)
    {
        this.tokenExpire = tokenExpire;
    }

    /**
     * Returns the live list, not a copy, so callers that modify it change this channel's schedule.
     */
    @NonNull
    public ArrayList<Program> getPrograms()
    {
        return programs;
    }

    public void setPrograms(ArrayList<Program> programs)
    {
        this.programs = programs;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getLogoImageUrl()
    {
        return logoImageUrl;
    }

    public void setLogoImageUrl(String logoImageUrl)
    {
        this.logoImageUrl = logoImageUrl;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Reports NONE for any mode other than STARTOVER, including the BASIC fallback for a null
     * mode; in STARTOVER mode a missing value is logged and treated as CONSTANT.
     */
    public StartoverBehavior getStartoverBehavior()
    {
        if (getLiveMode() != LiveMode.STARTOVER) {
            return StartoverBehavior.NONE;
        } else if (startoverBehavior == null) {
            Log.e(TAG, "Try to getStartoverBehavior() when startoverBehavior is null");
            return StartoverBehavior.CONSTANT;
        } else {
            return startoverBehavior;
        }
    }

    public void setStartoverBehavior(StartoverBehavior startoverBehavior)
    {
        this.startoverBehavior = startoverBehavior;
    }

    /**
     * A null mode is logged and treated as BASIC, so callers never get null.
     */
    public LiveMode getLiveMode()
    {
        if(liveMode == null) {
            Log.e(TAG, "Try to getLiveMode() when liveMode is null");
            return LiveMode.BASIC;
        }
        return liveMode;
    }

    public void setLiveMode(LiveMode liveMode)
    {
        this.liveMode = liveMode;
    }

    /**
     * Url of video for Android devices
     *
     * @return {@link String} video Url
     */
    @Nullable
    public String getVideoUrlAndroid()
    {
        return videoUrlAndroid;
    }

    public void setVideoUrlAndroid(@Nullable String videoUrlAndroid)
    {
        this.videoUrlAndroid = videoUrlAndroid;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getVideoUrlIos()
    {
        return videoUrlIos;
    }

    public void setVideoUrlIos(String videoUrlIos)
    {
        this.videoUrlIos = videoUrlIos;
    }

    /**
     * True when the program airing now is the last one loaded, e.g. index 2 of 3; false for an
     * empty list or when nothing airs now (position -1).
     */
    public boolean isItAllPrograms()
    {
        int current = findProgramPosition(TimeManager.getInstance().getNormalizedTime());

        return programs!=null && !programs.isEmpty() && current == (programs.size() - 1);
    }

    /**
     * Linear scan that returns the index of the first program whose isShowInTime() accepts the
     * time, or -1 when the list is null, empty or has no match; every position-based lookup here
     * depends on this first-match rule.
     */
    private int findProgramPosition(long currentTime)
    {
        if (programs != null && !programs.isEmpty()) {
            final int size = programs.size();

            for (int i = 0; i < size; i++) {
                if(programs.get(i).isShowInTime(currentTime)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Find current {@link Program} that currently is showing on channel
     *
     * @return Program
     */
    public Program getCurrentProgram(long currentTime)
    {
        int position = findProgramPosition(currentTime);
        // Gives null rather than throwing when nothing airs at currentTime.
        return position > -1 ? programs.get(position) : null;
    }

    /**
     * Find two nearby {@link Program} - current and next
     *
     * @return Pair of {@link Program} - first is current program. Second is next program
     */
    public Pair<Program, Program> getNearbyPrograms(long currentTime)
    {
        final int position = findProgramPosition(currentTime);
        if(position>-1)
        {
            // The second element is null when the airing program is last in the list.
            return new Pair<>(programs.get(position), position + 1 < programs.size() ? programs.get(position + 1) : null);
        }
        else{
            return new Pair<>(null, null);
        }
    }

    /**
     * Picks by start time rather than list position: the program with the smallest start strictly
     * after currentTime, so one starting exactly then is skipped; null if none starts later.
     */
    public Program getNextProgram(long currentTime)
    {
        final ArrayList<Program> programs = getPrograms();
        if (programs != null && !programs.isEmpty()) {
            long nearestNextStartTime = Long.MAX_VALUE;
            Program nextProgram = null;
            for (Program entry : programs) {
                final long start = entry.getStart().getTime();
                if (currentTime < start && start < nearestNextStartTime) {
                    nextProgram = entry;
                    nearestNextStartTime = start;
                }
            }
            return nextProgram;
        }
        return null;
    }

    /**
     * Returns the first program with the given id, or null; the list must not be null here.
     */
    public Program getProgram(int id)
    {
        for (int i = 0, size = programs.size(); i < size; i++) {
            final Program program = programs.get(i);
            if (program.getId() == id) {
                return programs.get(i);
            }
        }
        return null;
    }

    /**
     * Matches by Program.equals(), so it follows whatever equality Program defines.
     */
    public boolean isProgramInChannel(Program program)
    {
        for (int i = 0, size = programs.size(); i < size; i++) {
            if (programs.get(i).equals(program)){
                return true;
            }
        }
        return false;
    }

    /**
     * Find Pair of programs - program with id argument and following program
     *
     * @param id        id of first program
     * @param allowOnly allow to return pair with first program for carousel even then there is no
     *                  other program going after id program
     * @return if program with id not found in channel or that isn't last catch up program - returns
     * Pair of nulls, otherwise first element of Pair would be {@link Program} with id (or the one
     * following it if allowOnly is false) and second - following one
     */
    public Pair<Program, Program> getProgramsPair(int id, boolean allowOnly)
    {
        for (int i = 0, size = programs.size(); i < size; i++) {
            if (programs.get(i).getId() == id) {
                // Important: It could be used to show only one single program or to show only programs that did not end
                if (allowOnly || ++i < size) {
                    final Program p1 = programs.get(i);

                    if (++i < size) {
                        return new Pair<>(p1, programs.get(i));
                    }

                    return new Pair<>(p1, null);
                }
                // Only the first matching id is considered; break ends the scan.
                break;
            }
        }
        return new Pair<>(null, null);
    }

    /**
     * Fixes allowOnly to false, so the pair starts after the program with id: for [5,7,9] and id 5
     * it gives (7,9).
     */
    public Pair<Program, Program> getProgramsAfter(int id)
    {
        return getProgramsPair(id, false);
    }

    /**
     * The list must not be empty, otherwise get(0) throws IndexOutOfBoundsException.
     */
    public Program getCatchupProgram()
    {
        return programs.get(0);
    }
}
