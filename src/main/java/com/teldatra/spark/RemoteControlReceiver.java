/*
 * Turns incoming broadcasts into commands sent to NotificationService. A broadcast carrying a
 * media key event is mapped by key code, and only acts on key release. Any other broadcast has its
 * action string matched against the play, pause, next and previous names. Each match starts
 * NotificationService with a new intent whose action names the command.
 */
package com.teldatra.spark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver
{
    private final static String TAG = RemoteControlReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Media button broadcasts carry the key in EXTRA_KEY_EVENT, and its presence takes
        // priority over the intent's action string.
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent != null)
        {
            handleKeyEvent(context, keyEvent);
        }
        else if (intent != null)
        {
            String action = intent.getAction();
            handleAction(context, action);
        }
    }

    private void handleKeyEvent(Context context, KeyEvent keyEvent)
    {
        switch (keyEvent.getKeyCode())
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Only ACTION_UP sends a command, so one press (a down then an up event) yields
                // one command rather than two.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                    sendPlayPause(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                    sendNext(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                    sendPrevious(context);
                break;
            default:
                // Any other key code is only logged; no command is sent.
                Log.w(TAG, "Keyevent " + keyEvent + " not handled.");
        }
    }

    private void handleAction(Context context, String action)
    {
        // A null or empty action does nothing, and an unrecognised string falls through every
        // branch without effect.
        if (!TextUtils.isEmpty(action))
        {
            if (action.equals("action_play"))
                sendPlay(context);
            else if (action.equals("action_pause"))
                sendPause(context);
            else if (action.equals("action_next"))
                sendNext(context);
            else if (action.equals("action_previous"))
                sendPrevious(context);
        }
    }

    /**
     * Each send method builds an explicit intent for NotificationService; startService creates the
     * service if it is not running and passes the intent to its onStartCommand.
     */
    private void sendNext(Context context)
    {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("action_next");
        context.startService(intent);
    }

    private void sendPrevious(Context context)
    {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("action_previous");
        context.startService(intent);
    }

    /**
     * The toggle action is only reachable from the hardware play/pause key; handleAction has no
     * branch that produces it.
     */
    private void sendPlayPause(Context context)
    {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("action_play_pause");
        context.startService(intent);
    }

    private void sendPlay(Context context)
    {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("action_play");
        context.startService(intent);
    }

    private void sendPause(Context context)
    {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("action_pause");
        context.startService(intent);
    }
}
