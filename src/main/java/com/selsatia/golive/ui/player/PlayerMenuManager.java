/*
 * Builds the player's menu inside a VideoPlayerView and keeps it in step: a subtitle track list,
 * an audio track list and a subtitle size choice. initViews must run before updatePlayerMenu,
 * which restores the saved size, rebuilds both track lists from the controllers and picks a
 * selection from controller state or language codes saved in Settings. The menu button is enabled
 * only when both controllers exist and at least one has tracks. The checked-change listeners pass
 * user choices on to the controllers, Settings and AnalyticsManager, and they are detached while a
 * list is rebuilt so that restoring a selection is not handled as a user choice.
 */
package com.selsatia.golive.ui.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.client.integrationlayer.api.BaseTrack;
import com.selsatia.client.integrationlayer.api.SubtitleTrack;
import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.player.AudioTracksController;
import com.selsatia.golive.player.SubtitlesController;
import com.selsatia.golive.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

class PlayerMenuManager {
    private static final String TAG = PlayerMenuManager.class.getName();

    /**
     * Label used in analytics when an audio track's code has no ISO 3 form, for example "Track 2".
     */
    private static final String ANALYTICS_DEFAULT_AUDIO_TRACK_PREFIX = "Track";

    private SubtitlesController subtitlesController;
    private AudioTracksController audioTracksController;

    private VideoPlayerView videoPlayerView;

    private RadioGroup subtitlesRadioGroup;
    private RadioGroup audioTracksRadioGroup;
    private RadioGroup radioGroupSubtitlesChangeSize;
    private ImageView playerMenuButton;

    /**
     * Application context used for Settings and string lookups; inflation uses the view's own
     * context instead.
     */
    private Context context;

    /**
     * The ordinal of each constant is what Settings stores, so reordering the constants would
     * change the meaning of saved values; the factor is passed to
     * videoPlayerView.updateSubtitleTextSize.
     */
    private enum SubtitleScale {
        NORMAL(1.0f), LARGE(1.4f);

        private float scaleFactor;

        SubtitleScale(float scaleFactor) {
            this.scaleFactor = scaleFactor;
        }

        public float getScaleFactor() {
            return scaleFactor;
        }

        /**
         * Reads the saved ordinal, with NORMAL's ordinal 0 as the default: 0 gives NORMAL, 1 gives
         * LARGE, and any other value also falls back to NORMAL.
         */
        public static SubtitleScale fromSettings(Settings settings) {
            switch (settings.getSubtitlesScale(NORMAL.ordinal())) {
                case 0: return NORMAL;
                case 1: return LARGE;
            }

            return NORMAL;
        }
    }

    PlayerMenuManager(@NonNull VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
        context = videoPlayerView.getContext().getApplicationContext();
    }

    /**
     * The menu button starts disabled and stays that way until updatePlayerMenu finds tracks; the
     * three groups are looked up inside player_menu_container.
     */
    void initViews() {
        playerMenuButton = (ImageView)videoPlayerView.findViewById(R.id.btn_player_menu);
        playerMenuButton.setEnabled(false);

        View playerMenuListContainer = videoPlayerView.findViewById(R.id.player_menu_container);
        subtitlesRadioGroup = (RadioGroup)playerMenuListContainer.findViewById(R.id.player_subtitles_list);
        radioGroupSubtitlesChangeSize = (RadioGroup)playerMenuListContainer.findViewById(R.id.radio_group_subtitles_size);
        audioTracksRadioGroup = (RadioGroup)playerMenuListContainer.findViewById(R.id.player_audio_track_list);
    }

    /**
     * Moves focus to the normal-size subtitle button, which is also where down-navigation from the
     * last audio track leads.
     */
    public void requestFocus() {
        radioGroupSubtitlesChangeSize.findViewById(R.id.rbtn_player_subtitles_sizes_normal).requestFocus();
    }

    /**
     * The size group is set from Settings before its listener is attached, so on the first call
     * the restore neither saves again nor sends analytics. The track lists are copied before being
     * handed to the rebuild methods.
     */
    synchronized void updatePlayerMenu(SubtitlesController subtitlesController, AudioTracksController audioTracksController) {
        initSubtitlesChangeSizeRadioGroupState(SubtitleScale.fromSettings(Settings.getInstance(context)));
        radioGroupSubtitlesChangeSize.setOnCheckedChangeListener(subtitlesChangeSizeListener);

        this.subtitlesController = subtitlesController;
        if (subtitlesController != null) {
            ArrayList<SubtitleTrack> subtitleTracks = new ArrayList<>(subtitlesController.getSubtitleTracks());
            updateSubtitlesMenuList(subtitleTracks);
        }

        this.audioTracksController = audioTracksController;
        if (audioTracksController != null) {
            ArrayList<AudioTrack> audioTracks = new ArrayList<>(audioTracksController.getAudioTracks());
            updateAudioTrackMenuList(audioTracks);
        }

        // Example: 0 subtitle tracks and 2 audio tracks enable the button, while a null subtitles
        // controller disables it even when audio tracks exist.
        if (subtitlesController == null || audioTracksController == null) {
            setPlayerMenuButtonEnabled(false);
        } else {
            boolean subtitlesTracksAmountGreaterThenZero = subtitlesController.getSubtitleTracks().size() != 0;
            boolean audioTracksAmountGreaterThenZero = audioTracksController.getAudioTracks().size() != 0;
            setPlayerMenuButtonEnabled(subtitlesTracksAmountGreaterThenZero || audioTracksAmountGreaterThenZero);
        }
    }

    /**
     * The passed list is used only for the log message; the menu is rebuilt from the controllers
     * already stored.
     */
    void onSubtitleTracksListChanged(List<SubtitleTrack> subtitleTracks) {
        Log.d(TAG, "onSubtitleTracksListChanged() with track count = " + subtitleTracks.size());
        PlayerMenuManager.this.updatePlayerMenu(subtitlesController, audioTracksController);
    }

    /**
     * As with subtitles, the list only feeds the log, and the whole menu is rebuilt.
     */
    void onAudioTracksListChanged(List<AudioTrack> audioTracks) {
        Log.d(TAG, "onAudioTracksListChanged() with track count = " + audioTracks.size());
        PlayerMenuManager.this.updatePlayerMenu(subtitlesController, audioTracksController);
    }

    /**
     * Reads the saved scale on each call, so a saved LARGE yields 1.4.
     */
    float getSubtitleScaleFactor() {
        return SubtitleScale.fromSettings(Settings.getInstance(context)).getScaleFactor();
    }

    /**
     * The first button is the "off" entry tagged with SubtitleTrack.DISABLED_TRACK, followed by
     * one button per track tagged with that track; initSubtitlesSelection later finds the button
     * to check by its tag.
     */
    private void updateSubtitlesMenuList(List<SubtitleTrack> subtitleTracks) {
        LayoutInflater inflater = LayoutInflater.from(videoPlayerView.getContext());
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        // Detached before clearing and re-checking, otherwise the restored check would run
        // subtitlesCheckListener and save settings and send analytics.
        subtitlesRadioGroup.setOnCheckedChangeListener(null);
        subtitlesRadioGroup.removeAllViews();
        inflateMenuRadioButton(inflater, layoutParams, context.getResources().getString(
            R.string.player_menu_subtitles_off), SubtitleTrack.DISABLED_TRACK, subtitlesRadioGroup);

        int size = subtitleTracks.size();
        for (int i = 0; i < size; i++) {
            inflateMenuRadioButton(inflater, layoutParams, subtitleTracks.get(i).getLanguageName(),
                subtitleTracks.get(i), subtitlesRadioGroup);
        }
        initSubtitlesSelection(subtitleTracks);
    }

    /**
     * There is no "off" entry for audio. A track with an empty language name is labelled with the
     * prefix string and its index plus one, so index 0 shows as the prefix followed by 1.
     */
    private void updateAudioTrackMenuList(List<AudioTrack> audioTracks) {
        LayoutInflater inflater = LayoutInflater.from(videoPlayerView.getContext());
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        audioTracksRadioGroup.setOnCheckedChangeListener(null);
        audioTracksRadioGroup.removeAllViews();
        int size = audioTracks.size();
        for (int i = 0; i < size; i++) {
            String menuElementText;
            if (audioTracks.get(i).getLanguageName().isEmpty()) {
                menuElementText = context.getString(R.string.player_menu_audio_track_name_prefix) +
                    " " + (audioTracks.get(i).getTrackIndex() + 1);
            } else {
                menuElementText = audioTracks.get(i).getLanguageName();
            }
            inflateMenuRadioButton(inflater, layoutParams, menuElementText,
                audioTracks.get(i), audioTracksRadioGroup);
        }

        initAudioTrackSelection(audioTracks);
        // Runs after the buttons exist, so that down-navigation from the last audio button leads
        // to the normal-size subtitle button.
        setNextFocusDownOnLast();
    }

    private void setNextFocusDownOnLast() {
        if (audioTracksRadioGroup.getChildCount() > 0) {
            View view = audioTracksRadioGroup.getChildAt(audioTracksRadioGroup.getChildCount() - 1);
            view.setNextFocusDownId(R.id.rbtn_player_subtitles_sizes_normal);
        }
    }

    /**
     * If the controller reports subtitles as disabled, the saved code from Settings is matched
     * against the tracks (a null default yields DISABLED_TRACK). Any match is applied to the
     * controller, and the button with an equal tag is then checked. With a null controller, the
     * "off" button is checked.
     */
    private void initSubtitlesSelection(List<SubtitleTrack> subtitleTracks) {
        SubtitleTrack subtitleTrack = SubtitleTrack.DISABLED_TRACK;
        if (subtitlesController != null) {
            subtitleTrack = subtitlesController.getSelectedSubtitleTrack();
            if (SubtitleTrack.DISABLED_TRACK.equals(subtitleTrack)) {
                Settings settings = Settings.getInstance(App.getContext());
                String savedSubtitleLangCode = settings.getSubtitleTrackLangCode(null);
                subtitleTrack = matchSavedTrack(subtitleTracks, savedSubtitleLangCode, SubtitleTrack.DISABLED_TRACK);
                if (!SubtitleTrack.DISABLED_TRACK.equals(subtitleTrack)) {
                    selectSubtitles(subtitleTrack);
                }
            }
        }

        // Matching depends on SubtitleTrack.equals against each button's tag; if no tag matches,
        // no button is checked.
        for (int i = 0; i < subtitlesRadioGroup.getChildCount(); i++) {
            View radioButton = subtitlesRadioGroup.getChildAt(i);
            if (radioButton != null && subtitleTrack.equals(radioButton.getTag())) {
                subtitlesRadioGroup.check(radioButton.getId());
                break;
            }
        }

        subtitlesRadioGroup.setOnCheckedChangeListener(subtitlesCheckListener);
    }

    private void initAudioTrackSelection(List<AudioTrack> audioTracks) {
        if (audioTracks.isEmpty()) {
            return;
        }

        // If the saved code equals DISABLED_TRACK's code (nothing saved), the first track is
        // selected. If it differs from the current track's code, a match is looked up and the
        // first track is used when none is found; otherwise the current track is kept. Example:
        // saved "de", current "en", tracks [en, de] selects de.
        AudioTrack audioTrack = AudioTrack.DISABLED_TRACK;
        if (audioTracksController != null) {
            audioTrack = audioTracksController.getSelectedAudioTrack();
            Settings settings = Settings.getInstance(App.getContext());
            String savedAudioTrackLangCode = settings.getAudioTrackLangCode(AudioTrack.DISABLED_TRACK.getLanguageCode());

            if (savedAudioTrackLangCode.equals(AudioTrack.DISABLED_TRACK.getLanguageCode())) {
                audioTrack = audioTracks.get(0);
                selectAudioTrack(audioTrack);
            } else if (!savedAudioTrackLangCode.equals(audioTrack.getLanguageCode())) {
                audioTrack = matchSavedTrack(audioTracks, savedAudioTrackLangCode, AudioTrack.DISABLED_TRACK);
                // No match was found, so the first track is applied to the controller in place of
                // the saved choice.
                if (AudioTrack.DISABLED_TRACK.equals(audioTrack)) {
                    audioTrack = audioTracks.get(0);
                    selectAudioTrack(audioTrack);
                } else {
                    selectAudioTrack(audioTrack);
                }
            }
        }

        for (int i = 0; i < audioTracksRadioGroup.getChildCount(); i++) {
            View radioButton = audioTracksRadioGroup.getChildAt(i);
            if (radioButton != null && audioTrack.equals(radioButton.getTag())) {
                audioTracksRadioGroup.check(radioButton.getId());
                break;
            }
        }

        audioTracksRadioGroup.setOnCheckedChangeListener(audioTrackCheckedChangeListener);
    }

    /**
     * Each button is inflated without being attached, then added with the shared params. It gets a
     * fresh generated id because RadioGroup.check works by id. Left and right focus point to the
     * button itself, so horizontal D-pad keys stay on it.
     */
    private void inflateMenuRadioButton(LayoutInflater inflater, RadioGroup.LayoutParams layoutParams,
            String buttonName, @NonNull Object buttonTag, RadioGroup radioGroup) {
        AppCompatRadioButton radioButton = (AppCompatRadioButton)inflater.inflate(
            R.layout.ui_fullscreen_menu_radio_button, radioGroup, false);
        radioButton.setText(buttonName);
        radioButton.setTag(buttonTag);
        radioButton.setChecked(false);
        radioButton.setId(View.generateViewId());
        radioButton.setNextFocusRightId(radioButton.getId());
        radioButton.setNextFocusLeftId(radioButton.getId());
        radioGroup.addView(radioButton, layoutParams);
    }

    /**
     * Applies the picked subtitle track and saves its code only when the code is non-empty, so a
     * pick with an empty code keeps the code saved earlier. Analytics receives the ISO 3 code, or
     * "Off" for the disabled entry.
     */
    private RadioGroup.OnCheckedChangeListener subtitlesCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View radioButton = group.findViewById(checkedId);
            if (radioButton != null){
                SubtitleTrack subtitleTrack = (SubtitleTrack)radioButton.getTag();
                selectSubtitles(subtitleTrack);
                if (!subtitleTrack.getLanguageCode().isEmpty()) {
                    Settings settings = Settings.getInstance(context);
                    settings.saveSubtitleTrackLangCode(subtitleTrack.getLanguageCode());
                }
                if (!SubtitleTrack.DISABLED_TRACK.equals(subtitleTrack)) {
                    String subtitlesLanguageIso3Code = getSubtitlesLanguageIso3Code(subtitleTrack.getLanguageCode());
                    if (!subtitlesLanguageIso3Code.isEmpty()) {
                        AnalyticsManager.getInstance().sendEvent(
                            "Sub-menu - Subtitles language:", subtitlesLanguageIso3Code);
                    }
                } else {
                    AnalyticsManager.getInstance().sendEvent(
                        "Sub-menu - Subtitles language:", "Off");
                }
            }
        }
    };

    /**
     * Unlike subtitles, the code is always saved, even when empty. Analytics falls back to the
     * prefix and the raw track index, so index 0 is sent as "Track 0".
     */
    private RadioGroup.OnCheckedChangeListener audioTrackCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View radioButton = group.findViewById(checkedId);
            if (radioButton != null) {
                AudioTrack audioTrack = (AudioTrack) radioButton.getTag();
                selectAudioTrack(audioTrack);
                Settings settings = Settings.getInstance(context);
                settings.saveAudioTrackLangCode(audioTrack.getLanguageCode());
                String audioTrackLanguageIso3Code = getAudioTrackLanguageIso3Code(audioTrack.getLanguageCode());

                if (audioTrackLanguageIso3Code != null) {
                    AnalyticsManager.getInstance().sendEvent(
                        "Sub-menu - Audiotrack  language:", audioTrackLanguageIso3Code);
                } else {
                    AnalyticsManager.getInstance().sendEvent(
                        "Sub-menu - Audiotrack  language:",
                        ANALYTICS_DEFAULT_AUDIO_TRACK_PREFIX + " " + audioTrack.getTrackIndex());
                }
            }
        }
    };

    /**
     * Only the two fixed size ids are handled; any other id does nothing.
     */
    private RadioGroup.OnCheckedChangeListener subtitlesChangeSizeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rbtn_player_subtitles_sizes_normal:
                    AnalyticsManager.getInstance().sendEvent(
                        "Sub-menu - Subtitles size:", "Set normal size");
                    changeSubtitlesSize(SubtitleScale.NORMAL);
                    break;
                case R.id.rbtn_player_subtitles_sizes_large:
                    AnalyticsManager.getInstance().sendEvent(
                        "Sub-menu - Subtitles size:", "Set large size");
                    changeSubtitlesSize(SubtitleScale.LARGE);
                    break;
            }
        }
    };

    /**
     * Checking one button inside the RadioGroup unchecks the other, so only the chosen scale's
     * button is touched.
     */
    private void initSubtitlesChangeSizeRadioGroupState(SubtitleScale subtitleScale) {
        Log.d(TAG, "initSubtitlesChangeSizeRadioGroupState() called with: scale = [" + subtitleScale + "]");
        switch (subtitleScale) {
            case NORMAL:
                AppCompatRadioButton rbtnNormalSize = (AppCompatRadioButton)radioGroupSubtitlesChangeSize.findViewById(R.id.rbtn_player_subtitles_sizes_normal);
                rbtnNormalSize.setChecked(true);
                break;
            case LARGE:
                AppCompatRadioButton rbtnLargeSize = (AppCompatRadioButton)radioGroupSubtitlesChangeSize.findViewById(R.id.rbtn_player_subtitles_sizes_large);
                rbtnLargeSize.setChecked(true);
                break;
        }
    }

    /**
     * Persists the ordinal and resizes the on-screen subtitles right away.
     */
    private void changeSubtitlesSize(SubtitleScale subtitleScale) {
        Log.d(TAG, "changeSubtitlesSize() called with: scaleFactor = [" + subtitleScale + "]");
        Settings settings = Settings.getInstance(context);
        settings.saveSubtitlesScale(subtitleScale.ordinal());
        videoPlayerView.updateSubtitleTextSize(subtitleScale.getScaleFactor());
    }

    private void setPlayerMenuButtonEnabled(boolean on) {
        playerMenuButton.setEnabled(on);
    }

    /**
     * DISABLED_TRACK turns subtitles off instead of being selected as a track; with no controller
     * the request is only logged.
     */
    private void selectSubtitles(@NonNull SubtitleTrack subtitleTrack) {
        if (subtitlesController != null) {
            if (!SubtitleTrack.DISABLED_TRACK.equals(subtitleTrack)) {
                subtitlesController.setSelectedSubtitleTrack(subtitleTrack);
            } else {
                subtitlesController.disableSubtitles();
            }
        } else {
            Log.e(TAG, "selectSubtitles() failed: subtitlesController is null");
        }
    }

    private void selectAudioTrack(@NonNull AudioTrack audioTrack) {
        if (audioTracksController != null) {
            audioTracksController.setSelectedAudioTrack(audioTrack);
        } else {
            Log.e(TAG, "selectAudioTrack() failed: audioTracksController is null");
        }
    }

    /**
     * Returns the fallback savedTrack when the code is null, equals the fallback's own code, or
     * the list is empty. Otherwise it tries an exact code match, then an ISO 3 match, and falls
     * back to savedTrack. Example: saved "en" against a track coded "eng" fails the exact match
     * but matches through ISO 3, since both give "eng".
     */
    static <M extends BaseTrack> M matchSavedTrack(List<M> tracks, String savedTrackLangCode, M savedTrack) {
        if (savedTrackLangCode != null && !savedTrackLangCode.equals(savedTrack.getLanguageCode())) {
            if (!tracks.isEmpty()) {
                M matchedTrack = matchIso2SavedTrack(tracks, savedTrackLangCode);
                if (matchedTrack != null) {
                    return matchedTrack;
                } else {
                    matchedTrack = matchIso3SavedTrack(tracks, savedTrackLangCode, savedTrack);
                    return matchedTrack != null ? matchedTrack : savedTrack;
                }
            } else {
                return savedTrack;
            }
        }
        return savedTrack;
    }

    private static <M extends BaseTrack> M matchIso2SavedTrack(List<M> tracks, String savedTrackLangCode) {
        for (M track : tracks) {
            if (savedTrackLangCode.equals(track.getLanguageCode())) {
                return track;
            }
        }
        return null;
    }

    /**
     * An unconvertible saved code ends the search with defaultTrack, while an unconvertible track
     * code is logged and skipped. Returning null lets the caller tell a miss apart from a match.
     */
    private static <M extends BaseTrack> M matchIso3SavedTrack(List<M> tracks, String savedTrackLangCode,
            M defaultTrack) {
        String savedIso3LangCode = null;
        try {
            savedIso3LangCode = new Locale(savedTrackLangCode).getISO3Language();
        } catch (MissingResourceException e){
            Log.w(TAG, "new Locale(" + savedTrackLangCode + ").getISO3Language() failed: wrong lang code", e);
            return defaultTrack;
        }
        for (M track : tracks) {
            try {
                String iso3Language = new Locale(track.getLanguageCode()).getISO3Language();
                if (savedIso3LangCode.equals(iso3Language)) {
                    return track;
                }
            } catch (MissingResourceException ee){
                Log.w(TAG, "new Locale(" + track.getLanguageCode() + ").getISO3Language() failed: wrong lang code", ee);
            }
        }
        return null;
    }

    /**
     * Never null: the result is the lower-case ISO 3 code (for example "fr" gives "fra"), or the
     * input itself when conversion fails or yields an empty string.
     */
    @NonNull
    static String getSubtitlesLanguageIso3Code(@NonNull String subtitlesLanguageIso2Code) {
        String iso3Language;
        try {
            iso3Language = new Locale(subtitlesLanguageIso2Code).getISO3Language().toLowerCase();
        } catch (MissingResourceException e) {
            Log.w(TAG, "getSubtitlesLanguageIso3Code(); e = " + e);
            return subtitlesLanguageIso2Code;
        }
        return iso3Language.isEmpty() ? subtitlesLanguageIso2Code : iso3Language;
    }

    /**
     * Same conversion as for subtitles, but failure or an empty result gives null, which makes the
     * caller send an index-based label instead.
     */
    @Nullable
    static String getAudioTrackLanguageIso3Code(@NonNull String audioLanguageIso2Code) {
        String iso3Audio;
        try {
            iso3Audio = new Locale(audioLanguageIso2Code).getISO3Language().toLowerCase();
        } catch (MissingResourceException e) {
            Log.w(TAG, "getSubtitlesLanguageIso3Code(); e = " + e);
            return null;
        }
        return iso3Audio.isEmpty() ? null : iso3Audio;
    }
}
