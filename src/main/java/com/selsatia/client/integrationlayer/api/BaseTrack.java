/*
 * Holds the identity of a media track as three integer indices plus a language code and a display
 * name, and defines equality and hashing over all five fields. The five-argument constructor
 * stores a name the caller supplies. The four-argument constructor derives the name from the code
 * through getDisplayLangName and then formatLanguageName, and subclasses may override either of
 * these. Serializable, so instances can go through Java serialization.
 */
package com.selsatia.client.integrationlayer.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

public abstract class BaseTrack implements Serializable {
    /**
     * An explicit value keeps serialized forms compatible, where a computed one would change
     * whenever the class changes.
     */
    private static final long serialVersionUID = 9166079759380068136L;
    private static final String TAG = BaseTrack.class.getName();
    private int rendererIndex;
    private int groupIndex;
    private int trackIndex;
    private String languageCode = "";
    private String languageName = "";

    public BaseTrack(int rendererIndex, int groupIndex, int trackIndex,
                     @NonNull String languageCode, @NonNull String languageName) {
        this.setGroupIndex(groupIndex);
        this.setTrackIndex(trackIndex);
        this.setRendererIndex(rendererIndex);
        this.setLanguageCode(languageCode);
        this.setLanguageName(languageName);
    }

    public BaseTrack(int rendererIndex, int groupIndex, int trackIndex, @Nullable String languageCode) {
        this.setGroupIndex(groupIndex);
        this.setTrackIndex(trackIndex);
        this.setRendererIndex(rendererIndex);
        // A null code is logged and replaced with the empty string, so the stored code is never
        // null on this path and the name lookup below gets a usable argument.
        if (languageCode == null) {
            Logger.w(TAG, "Track creation partially failed: format.language is null");
            languageCode = "";
        }
        this.setLanguageCode(languageCode);
        // The code is first resolved to a display name, and only then is its first letter
        // capitalized.
        this.setLanguageName(formatLanguageName(getDisplayLangName(languageCode)));
    }

    public int getRendererIndex() {
        return rendererIndex;
    }

    public void setRendererIndex(int rendererIndex) {
        this.rendererIndex = rendererIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    @NonNull
    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(@NonNull String languageCode) {
        this.languageCode = languageCode;
    }

    @NonNull
    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(@NonNull String languageName) {
        this.languageName = languageName;
    }

    protected String getDisplayLangName(String langCode) {
        // Uses the device's default locale for the display text, so the same code can give
        // different names on differently configured devices.
        return new Locale(langCode).getDisplayLanguage();
    };

    protected String formatLanguageName(String in) {
        // Null or empty input returns the empty string, which also keeps the arr[0] access below
        // in bounds.
        if (TextUtils.isEmpty(in)) {
            return "";
        }
        // Example: "french" becomes "French". Only the first character comes from the lowercased
        // array; the rest is copied from the original input.
        char[] arr = in.toLowerCase().toCharArray();
        arr[0] = Character.toUpperCase(arr[0]);
        StringBuilder sb = new StringBuilder(in.length());
        sb.append(arr[0]);
        if (in.length() > 1) {
            sb.append(in.substring(1));
        }
        return sb.toString();
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseTrack)) {
            return false;
        }

        BaseTrack baseTrack = (BaseTrack) o;

        if (rendererIndex != baseTrack.rendererIndex) {
            return false;
        }
        if (groupIndex != baseTrack.groupIndex) {
            return false;
        }
        if (trackIndex != baseTrack.trackIndex) {
            return false;
        }
        if (languageCode != null ? !languageCode.equals(baseTrack.languageCode) : baseTrack.languageCode != null) {
            return false;
        }
        return languageName != null ? languageName.equals(baseTrack.languageName) : baseTrack.languageName == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields that equals compares, so equal tracks hash equally. The order
        // here differs from equals, which does not matter.
        int result = rendererIndex;
        result = 31 * result + (languageCode != null ? languageCode.hashCode() : 0);
        result = 31 * result + (languageName != null ? languageName.hashCode() : 0);
        result = 31 * result + groupIndex;
        result = 31 * result + trackIndex;
        return result;
    }
}
