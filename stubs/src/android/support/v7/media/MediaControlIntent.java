// Stand-in for the support library's mediarouter MediaControlIntent (mediarouter-v7 is not among
// the served support 27 libraries): the action, category and extra names of remote-playback
// control requests.
package android.support.v7.media;

public final class MediaControlIntent {

    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    public static final String ACTION_PLAY = "android.media.intent.action.PLAY";
    public static final String ACTION_PAUSE = "android.media.intent.action.PAUSE";
    public static final String ACTION_RESUME = "android.media.intent.action.RESUME";
    public static final String ACTION_STOP = "android.media.intent.action.STOP";
    public static final String ACTION_GET_STATUS = "android.media.intent.action.GET_STATUS";

    public static final String EXTRA_SESSION_ID = "android.media.intent.extra.SESSION_ID";
    public static final String EXTRA_ITEM_ID = "android.media.intent.extra.ITEM_ID";
    public static final String EXTRA_ITEM_METADATA = "android.media.intent.extra.ITEM_METADATA";

    private MediaControlIntent() {
    }
}
