/*
 * Maps application error codes to user-facing messages. Each code holds a string resource and an
 * optional numeric answer code, and getMessage() builds text from them through a Context.
 * getError() reduces a service Answer to NONE or UNSPECIFIED_ERROR.
 */
package com.selsatia.golive.model;

import android.content.Context;

import com.selsatia.golive.R;
import com.selsatia.golive.data.service.Answer;

import java.util.Locale;

public final class Error
{
    /**
     * Both sentinels are -1: a message resource of -1 selects the generic format, and an answer
     * code of -1 means no number is appended.
     */
    private static final int DEFAULT_ERROR_MESSAGE = -1;
    private static final int NO_ERROR = -1;

    private Error() {}

    public static enum Codes
    {
        NONE,
        UNSPECIFIED_ERROR(R.string.error_msg_unspecified),
        NO_CONNECTION(R.string.error_msg_no_connection),
        SERVER_NOT_REACHABLE(R.string.error_msg_server_not_reachable),
        ACCOUNT_LOCKED(R.string.error_msg_user_account_disabled),
        /**
         * Codes given NO_ERROR as their message resource store -1 there, so getMessage() fills the
         * default format with their answer code, e.g. SYSTEM_ERROR gives that format with 500.
         */
        NOT_AUTHENTICATED(NO_ERROR),
        WRONG_LOGIN_OR_PASSWORD(R.string.error_msg_wrong_login_or_password),
        RESOURCE_NOT_FOUND(NO_ERROR, 404),
        DEVICE_LIMIT_EXCEEDED(R.string.error_msg_to_much_devices, 400),
        DEVICE_REMOVAL_EXCEEDED(R.string.device_removal_exceeded, 400),
        SYSTEM_ERROR(NO_ERROR, 500),
        CONTEGO_SYSTEM_ERROR(NO_ERROR,500),
        INVALID_INPUT(NO_ERROR, 400),
        CONTENT_NOT_AVAILABLE(R.string.error_msg_content_not_available),
        EVENT_NO_LONGER_AVAILABLE(R.string.error_msg_event_not_available),
        CHANNEL_NO_LONGER_AVAILABLE(R.string.error_msg_channel_not_available),
        PLAYER_ERROR(R.string.error_msg_player_error),
        PLAYER_ERROR_INIT(R.string.error_msg_player_error_init),
        PLAYER_ERROR_DRM(R.string.error_msg_player_error_drm),
        PLAYER_ERROR_NETWORK(R.string.error_msg_player_error_network),
        LOGIN_FORM_EMPTY_FIELD(R.string.error_msg_login_form_empty_field),
        LOGIN_FORM_EMPTY_BAS_OPERATOR_ID(R.string.error_msg_login_form_bas_url_empty),
        PLAYER_SEEK_EXCEEDED(R.string.error_msg_seek_exceeded),
        TV_GUIDE_CAN_NOT_SET_REMINDER(R.string.error_msg_tv_guide_can_not_set_reminder),
        TV_GUIDE_CAN_NOT_UNSUBSCRIBE(R.string.error_msg_tv_guide_can_not_unsubscribe),
        POPULAR_NO_PLAYLISTS(R.string.error_msg_popular_no_playlists),
        EVENT_IS_FINISHED(R.string.error_msg_event_is_finished);

        private final int errorMsgRes;
        /**
         * Not final, but only the constructors assign it; it is NO_ERROR (-1) when no number
         * applies.
         */
        private int answerError;

        Codes(int errorMsgRes, int answerError)
        {
            this.errorMsgRes = errorMsgRes;
            this.answerError = answerError;
        }

        Codes(int errorMsgRes)
        {
            this.errorMsgRes = errorMsgRes;
            this.answerError = NO_ERROR;
        }

        /**
         * Only NONE uses this, falling back to the unspecified message.
         */
        Codes()
        {
            this.errorMsgRes = R.string.error_msg_unspecified;
            this.answerError = NO_ERROR;
        }
    }

    public static String getMessage(Context context, Codes error)
    {
        if (context != null) {

            String msg = null;
            // Checked first, so a -1 message resource wins even when answerError is set;
            // NOT_AUTHENTICATED yields the default format filled with -1.
            if (error.errorMsgRes == DEFAULT_ERROR_MESSAGE) { // DEFAULT_ERROR_MESSAGE

                msg = String.format(Locale.US, context.getString(R.string.default_error_message_format), error.answerError);

            } else if (error.answerError == NO_ERROR) {

                msg = context.getString(error.errorMsgRes) + '.';

            } else {

                // For example, DEVICE_LIMIT_EXCEEDED gives its message followed by " (400).".
                msg = context.getString(error.errorMsgRes) + " (" + String.valueOf(error.answerError) + ").";

            }
            return msg;
        }

        // Without a Context no resource can be resolved, so null is returned.
        return null;
    }

    /**
     * Get error if answer exists
     *
     * @param answer answer
     * @return NONE if answer is not null and has no error, otherwise UNSPECIFIED_ERROR
     */
    public static Error.Codes getError(Answer answer)
    {
        return answer == null || answer.hasError() ? Codes.UNSPECIFIED_ERROR : Codes.NONE;
    }
}
