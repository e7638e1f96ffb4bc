/*
 * Shows a media-control notification and publishes now-playing state to the system. On API 21 and
 * later it uses a MediaSession and a MediaStyle notification; below that it uses a
 * RemoteControlClient and custom RemoteViews layouts. The native side starts the service with a
 * nonzero instanceExtra handle. Later starts come from notification buttons and are sent to the
 * native play, pause, next and previous methods. The public setters update the fields that
 * showNotification reads. While playing, the notification keeps the service in the foreground;
 * when paused, it is posted normally and can be swiped away.
 */
package com.teldatra.spark;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

@SuppressWarnings("deprecation")
public class NotificationService extends Service {

    /**
     * These action strings are sent to this service by the API 21+ buttons (createAction) and
     * broadcast to RemoteControlReceiver by the older layouts (setListeners); handleAction
     * compares incoming actions against them.
     */
    static final String       ACTION_PLAY       = "action_play";
    static final String       ACTION_PAUSE      = "action_pause";
    static final String       ACTION_NEXT       = "action_next";
    static final String       ACTION_PREVIOUS   = "action_previous";
    static final String       ACTION_PLAY_PAUSE = "action_play_pause";

    private static final String TITLE_NEXT       = "Next";
    private static final String TITLE_PAUSE      = "Pause";
    private static final String TITLE_PLAY       = "Play";
    private static final String TITLE_PREVIOUS   = "Previous";

    /**
     * Carried by the delete intent, which fires when the user swipes the notification away or taps
     * btnDelete in the older layout.
     */
    private static final String   ACTION_DELETE = "action_delete";
    private static final String   SESSION_TAG   = "teldatra";

    private static final String   TAG = NotificationService.class.getSimpleName();

    public static final String NS_INSTANCE_EXTRA = "instanceExtra";

    /**
     * Shared by the delete intent and every action intent to this service; these pending intents
     * still stay separate because PendingIntent matching includes the intent action.
     */
    private static final int     REQUEST_CODE  = 100;
    private static final int     CONTENT_PENDING_INTENT_REQUEST = 12;
    /**
     * The foreground notification and the paused one share this ID, so each post replaces the
     * previous one instead of adding a second notification.
     */
    private static final int     NOTIFICATION_ID = 412;

    private static final long  PLAYBACK_POSITION_INIT = 0;
    private static final float PLAYBACK_SPEED = 1.0f;

    private AudioManager        mAudioManager;
    private MediaSession        mSession;
    private PlaybackState       mState;
    private PlaybackState.Builder mPlaybackBuilder;
    /**
     * Before API 21 only: whether audio focus is held. It is requested on the first play and given
     * up in onDestroy.
     */
    private boolean mHasFocus;
    /**
     * Before API 21, this stands in for STATE_NONE: it stays true until the first playback state
     * arrives, and until then metadata updates don't post a notification.
     */
    private boolean mStateIsNone;

    private Bitmap mCover;
    private Bitmap mPlaceHolder;
    private String mTitle;
    private String mContentText;

    /**
     * Set when the user deletes the notification. It stops showNotification from posting again
     * until setPlaybackState(true) clears it.
     */
    private boolean mDismissed;
    /**
     * Sent as the position of the next PlaybackState that is built.
     */
    private int mProgress;
    private PendingIntent mDeletePendingIntent;
    private PendingIntent mContentPendingIntent;
    private boolean mPlaying;
    private NotificationManager mNotificationManager;
    private RemoteControlClient mRemoteControlClient;
    /**
     * Native handle received through NS_INSTANCE_EXTRA; init stores it just before calling
     * nativeStart.
     */
    private long _cppThiz;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Clears any notifications left from an earlier run, builds the content and delete pending
        // intents that every notification reuses, then sets up the media controls for the running
        // API level.
        super.onCreate();
        mProgress = 0;
        mPlaceHolder = BitmapFactory.decodeResource(getResources(), R.drawable.img_placeholder_vinyl);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        final Intent it = new Intent(this, TeldatraActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses the activity if it is already on top, so the tap reaches
        // TeldatraActivity.onNewIntent instead of creating a new instance.
        mContentPendingIntent = PendingIntent.getActivity(this, CONTENT_PENDING_INTENT_REQUEST, it, PendingIntent.FLAG_CANCEL_CURRENT);

        final Intent intent = new Intent(this, NotificationService.class);
        intent.setAction(ACTION_DELETE);
        // The delete intent comes back through onStartCommand into handleAction as ACTION_DELETE.
        mDeletePendingIntent = PendingIntent.getService(this, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The session starts active but in STATE_NONE. Because of this, setProgress and
        // setNowPlayingInformations publish nothing until the first setPlaybackState call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPlaybackBuilder = new PlaybackState.Builder();
            mState = mPlaybackBuilder.setState(PlaybackState.STATE_NONE,
                                                PLAYBACK_POSITION_INIT,
                                                PLAYBACK_SPEED).build();
            mSession = new MediaSession(this, SESSION_TAG);
            mSession.setActive(true);
            mSession.setPlaybackState(mState);
        } else {
            // Before API 21, media buttons reach RemoteControlReceiver as ACTION_MEDIA_BUTTON
            // broadcasts, and the registered client advertises the four transport keys. Audio
            // focus is requested later, on the first play.
            mStateIsNone = true;
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            final ComponentName remote = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
            final Intent sessionIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            sessionIntent.setComponent(remote);
            final PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, sessionIntent, 0);
            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
            final int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                            | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                            | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                            | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
            mRemoteControlClient.setTransportControlFlags(flags);
            mAudioManager.registerMediaButtonEventReceiver(remote);
            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
            mHasFocus = false;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A nonzero instanceExtra means the native side is starting the service. Otherwise the
        // intent came from a notification button, and its action is dispatched. A null intent or
        // an empty action does nothing.
        if (intent != null) {
            final long instance = intent.getLongExtra(NS_INSTANCE_EXTRA, 0);
            if (instance != 0) {
                init(instance);
            } else {
                final String intentAction = intent.getAction();
                if (!TextUtils.isEmpty(intentAction)) {
                    handleAction(intentAction);
                }
            }
        }
        // After the service is killed, the system does not restart it with a null intent; it runs
        // again only when started explicitly.
        return START_NOT_STICKY;
    }

    private void init(final long cppThiz) {
        _cppThiz = cppThiz;
        nativeStart();
    }

    private void handleAction(final String intentAction) {
        // On the older layout, btnDelete sends this intent while the notification is still
        // showing, so it is removed here. On API 21+ the intent comes only from a swipe, which has
        // already removed the notification.
        if (intentAction.equals(ACTION_DELETE)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                removeNotification();
            }
            // Stops later pause or metadata updates from bringing the notification back until
            // playback resumes.
            mDismissed = true;
        } else if (intentAction.equals(ACTION_PLAY)) {
            play();
        } else if (intentAction.equals(ACTION_PAUSE)) {
            pause();
        } else if (intentAction.equals(ACTION_NEXT)) {
            next();
        } else if (intentAction.equals(ACTION_PREVIOUS)) {
            previous();
        } else if (intentAction.equals(ACTION_PLAY_PAUSE)) {
            // The toggle relies on mPlaying, which is the last state passed to setPlaybackState.
            if (mPlaying) {
                pause();
            } else {
                play();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the foreground and cancels the notification, then undoes the per-API setup done
        // in onCreate.
        removeNotification();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mHasFocus) mAudioManager.abandonAudioFocus(null);
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
        } else {
            mSession.release();
        }
    }

    /**
     * Stores the position. On API 21+, a PLAYING or PAUSED session also republishes its state with
     * the new position.
     */
    public void setProgress(final int progress) {
        mProgress = progress;
        // Published at once while playing or paused; in STATE_NONE it waits for the first state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mState.getState() != PlaybackState.STATE_NONE) {
            setPlaybackStateAfterL(mPlaying);
        }
    }

    public void setPlaybackState(final boolean playing) {
        // Acts only on a change. For example, true followed by true again returns without
        // rebuilding or reposting the notification.
        if (mPlaying != playing) {
            // Resuming playback undoes an earlier dismissal, so the notification comes back.
            if (playing) mDismissed = false;
            mPlaying = playing;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setPlaybackStateAfterL(playing);
            } else {
                setPlaybackStateBeforeL(playing);
            }
            // stopForeground(false) drops foreground status but keeps the notification.
            // showNotification then reposts it with notify, and the user can swipe it away, which
            // sends ACTION_DELETE.
            if (!mPlaying) {
                stopForeground(false);
            }
            showNotification();
        }
    }

    /**
     * Stores the title, the combined artist/album line and the cover for showNotification, and
     * pushes the same data to the session or remote control client. It reposts the notification
     * only once a playback state exists.
     */
    public void setNowPlayingInformations(final String title, final String artist, final String album, final byte[] picture, final long duration) {

        mTitle = title;
        mContentText = getContentText(artist, album);
        // An empty picture array falls back to the vinyl placeholder decoded in onCreate.
        if (picture.length > 0) {
            mCover = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } else {
            mCover = mPlaceHolder;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
                                                                          .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                                                                          .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                                                                          .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                                                                          .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                                                                          .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, mCover);
            mSession.setMetadata(metadataBuilder.build());
            // In STATE_NONE, before the first setPlaybackState, the metadata is stored but no
            // notification is posted.
            final int playBackState = mState.getState();
            if (playBackState == PlaybackState.STATE_PAUSED
                || playBackState == PlaybackState.STATE_PLAYING) {
                showNotification();
            }
        } else {
            // editMetadata(true) starts from empty metadata, so any key not put below is cleared.
            // The duration is not sent on this path.
            final RemoteControlClient.MetadataEditor ed = mRemoteControlClient.editMetadata(true);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mCover);
            ed.apply();
            // Same rule as on API 21+: there is no notification until a playback state has been
            // set.
            if (!mStateIsNone) {
                showNotification();
            }
        }
    }

    /**
     * While playing, the foreground notification is kept; it is removed only when paused.
     */
    public void clearNotification() {
        if (!mPlaying) {
            removeNotification();
        }
    }

    /**
     * Builds the second notification line from the two parts. For example, "A" and "B" give "A -
     * B", only an artist gives "A", only an album gives "B", and two empty or null values give "".
     */
    private String getContentText(final String artist, final String album) {
        String text = "";
        if (TextUtils.isEmpty(album) && TextUtils.isEmpty(artist)) {
            text = "";
        } else if (TextUtils.isEmpty(album) && !TextUtils.isEmpty(artist)) {
            text = artist;
        } else if (!TextUtils.isEmpty(album) && TextUtils.isEmpty(artist)) {
            text = album;
        } else {
            text = artist + " - " + album;
        }
        return text;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setPlaybackStateAfterL(final boolean playing) {
        if (playing) {
            mState = mPlaybackBuilder.setState(PlaybackState.STATE_PLAYING, mProgress, PLAYBACK_SPEED)
                                     .build();
        } else {
            mState = mPlaybackBuilder.setState(PlaybackState.STATE_PAUSED , mProgress, PLAYBACK_SPEED)
                                     .build();
        }
        mSession.setPlaybackState(mState);
    }

    @SuppressWarnings("unused")
    private void setPlaybackStateBeforeL(final boolean playing) {
        mStateIsNone = false;
        if (playing) {
            if (!mHasFocus) {
                final int result = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                mHasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                if (!mHasFocus) {
                    Log.e(TAG, "Unable to get audio focus, locked screen background will not change");
                }
            }
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else {
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /**
     * Does nothing after a dismissal. While playing it posts through startForeground; otherwise it
     * posts through notify with the same ID. It is synchronized because the public setters can
     * call it.
     */
    private synchronized void showNotification() {
        if (!mDismissed) {
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification = getNotificationAfterL();
            } else {
                notification = getNotificationBeforeL();
            }
            if (mPlaying) {
                startForeground(NOTIFICATION_ID, notification);
            } else {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification.Action createAction (final int icon, final String title, final String action) {
        final Intent intent = new Intent(this, NotificationService.class);
        intent.setAction(action);
        final PendingIntent pi = PendingIntent.getService(this, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return new Notification.Action.Builder(icon, title, pi).build();
    }

    /**
     * On the older layouts, the transport buttons broadcast their action strings to
     * RemoteControlReceiver rather than this service, while btnDelete reuses the delete intent to
     * this service. This method is called once for each RemoteViews, since each view holds its own
     * click targets.
     */
    private void setListeners(final RemoteViews view) {
        final ComponentName remote = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        final Intent previousIntent = new Intent(ACTION_PREVIOUS);
        final Intent pauseIntent = new Intent(ACTION_PAUSE);
        final Intent nextIntent = new Intent(ACTION_NEXT);
        final Intent playIntent = new Intent(ACTION_PLAY);

        previousIntent.setComponent(remote);
        nextIntent.setComponent(remote);
        pauseIntent.setComponent(remote);
        playIntent.setComponent(remote);

        final PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(
                                                    this, REQUEST_CODE, previousIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.layoutPrevious, pendingPreviousIntent);

        final PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(
                                                    this, REQUEST_CODE, pauseIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.layoutPause, pendingPauseIntent);

        final PendingIntent pendingNextIntent = PendingIntent.getBroadcast(
                                                    this, REQUEST_CODE, nextIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.layoutNext, pendingNextIntent);

        final PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(
                                                    this, REQUEST_CODE, playIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.layoutPlay, pendingPlayIntent);

        view.setOnClickPendingIntent(R.id.btnDelete, mDeletePendingIntent);

    }

    @SuppressWarnings("deprecation")
    private Notification getNotificationBeforeL() {
        final RemoteViews view = new RemoteViews(getPackageName(), R.layout.custom_notification);
        final RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.big_notification);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ico_app_statusbar)
                                    .setContentTitle(mTitle)
                                    .setDeleteIntent(mDeletePendingIntent)
                                    .setContentIntent(mContentPendingIntent);

        final Notification notification = builder.build();

        setListeners(view);
        setListeners(bigView);

        notification.contentView = view;
        notification.bigContentView = bigView;
        notification.contentView.setImageViewBitmap(R.id.imageViewAlbumArt, mCover);
        notification.bigContentView.setImageViewBitmap(R.id.imageViewAlbumArt, mCover);
        // Only one of Play and Pause is visible at a time. The delete button appears in the big
        // view only when paused, because the playing notification is held in the foreground.
        if (mPlaying) {
            notification.contentView.setViewVisibility(R.id.layoutPause, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.layoutPlay, View.GONE);
            notification.bigContentView.setViewVisibility(R.id.layoutPause, View.VISIBLE);
            notification.bigContentView.setViewVisibility(R.id.layoutPlay, View.GONE);
            notification.bigContentView.setViewVisibility(R.id.btnDelete, View.GONE);
        } else {
            notification.contentView.setViewVisibility(R.id.layoutPause, View.GONE);
            notification.contentView.setViewVisibility(R.id.layoutPlay, View.VISIBLE);
            notification.bigContentView.setViewVisibility(R.id.layoutPause, View.GONE);
            notification.bigContentView.setViewVisibility(R.id.layoutPlay, View.VISIBLE);
            notification.bigContentView.setViewVisibility(R.id.btnDelete, View.VISIBLE);
        }
        notification.contentView.setTextViewText(R.id.textSongName, mTitle);
        notification.contentView.setTextViewText(R.id.textAlbumName, mContentText);
        notification.bigContentView.setTextViewText(R.id.textSongName, mTitle);
        notification.bigContentView.setTextViewText(R.id.textAlbumName, mContentText);
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification getNotificationAfterL() {
        Notification.Builder builder =
                        new Notification.Builder(this)
                                      .setPriority(Notification.PRIORITY_DEFAULT)
                                      .setVisibility(Notification.VISIBILITY_PUBLIC)
                                      .setDeleteIntent(mDeletePendingIntent)
                                      .setShowWhen(false)
                                      .setSmallIcon(R.drawable.ico_app_statusbar)
                                      .setCategory(Notification.CATEGORY_TRANSPORT)
                                      .setContentIntent(mContentPendingIntent)
                                      .setStyle(new Notification.MediaStyle()
                                                    .setMediaSession(mSession.getSessionToken())
                                                    .setShowActionsInCompactView(0, 1, 2)
                                      )
                                      .setContentTitle(mTitle)
                                      .setContentText(mContentText)
                                      .setLargeIcon(mCover)
                                      .addAction(createAction(R.drawable.ico_btn_back_white, TITLE_PREVIOUS, ACTION_PREVIOUS)
                                      );
        // Play or Pause is chosen from mState, which setPlaybackStateAfterL updates before
        // setPlaybackState calls showNotification.
        if (mState.getState() == PlaybackState.STATE_PLAYING) {
            builder = builder.addAction(createAction(R.drawable.ico_btn_pause_white, TITLE_PAUSE, ACTION_PAUSE));
        } else {
            builder = builder.addAction(createAction(R.drawable.ico_btn_play_white, TITLE_PLAY, ACTION_PLAY));
        }
        builder = builder.addAction(createAction(R.drawable.ico_btn_fwd_white, TITLE_NEXT, ACTION_NEXT));
        return builder.build();
    }

    /**
     * Native; init calls it once _cppThiz holds the handle.
     */
    public native void nativeStart();

    private void removeNotification() {
        // stopForeground(true) removes a foreground notification, and cancel removes one that was
        // posted with notify while paused.
        stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Native transport commands that handleAction calls when a notification button is pressed.
     */
    public native void next();
    public native void previous();
    public native void pause();
    public native void play();

}
