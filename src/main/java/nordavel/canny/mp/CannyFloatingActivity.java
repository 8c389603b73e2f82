/*
 * Hands a media item to CannyPlaybackService and stays bound to it while the activity is in front.
 * onResume takes a path from the launch intent once, then starts the service and binds to it. The
 * start intent is ACTIVE, carrying the path, on the first launch and PASSIVE after that. When the
 * connection arrives, the service is marked as bound to the floating view and a receiver for local
 * "playback-event" broadcasts is registered. A "restore-video" broadcast, or a pause while bound,
 * finishes the activity.
 */
package nordavel.canny.mp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import nordavel.canny.mpguis.CannyListView;

import java.lang.reflect.Method;

public class CannyFloatingActivity extends Activity {
    /**
     * Set in onServiceConnected and cleared in onPause; it is null until the connection arrives.
     */
    CannyPlaybackService playbackService;
    ServiceConnection playbackCon;
    Intent playbackIntent;
    /**
     * isServiceBinded becomes true only in onServiceConnected. intentGiven records that the item
     * has already been handed over, so later resumes send PASSIVE.
     */
    boolean isServiceBinded = false, intentGiven = false;
    boolean onpause_screen = false;
    Context mContext;
    String path,scheme,type;
    /**
     * Finishes the activity when a broadcast carries a restore-video extra. It is registered only
     * after the service connects and is unregistered in onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("restore-video")) {
                finish();
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this;
        // The screen stays on while the activity is in front; onPause clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // The restored flag stops a recreated instance from sending the ACTIVE start request a
            // second time.
            if (savedInstanceState != null)
                intentGiven = savedInstanceState.getBoolean("intent");
            playbackCon = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                }

                @Override
                public void onServiceConnected(ComponentName arg0, IBinder mbinder) {
                    CannyPlaybackService.LocalPlaybackBinder abinder = (CannyPlaybackService.LocalPlaybackBinder) mbinder;
                    playbackService = abinder.getService();
                    // Tells the service that a floating view is bound; onPause sets this back to
                    // false.
                    playbackService.video_float_bind = true;
                    isServiceBinded = true;
                    // Registration waits for the connection, so broadcasts sent before binding
                    // completes are not received.
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                            new IntentFilter("playback-event"));
                }
            };
        } catch (Exception e) {
            Toast.makeText(this, "Error in starting playback.", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_floating_material);
    }

    @Override
    protected void onResume() {
        // Resolves path from the launch intent once. Type "nordavel-canny" needs no path and counts
        // as already given. For a file scheme, the URI path is used. For a content scheme, the
        // MediaStore DATA column is chosen by a video or audio substring in the type, in three
        // casings; with no row or no path there, the URI path stays. Any other scheme, or none,
        // uses the full URI string.
        if (!intentGiven) {
            Intent mIntent = getIntent();
            type = mIntent.getType();
            Log.i("Canny-MediaPlayer", "scheme = " + mIntent.getScheme() + ", type = " + type);
            if (type != null) {
                if (type.equals("nordavel-canny")) {
                    Log.i("Canny-MediaPlayer", "scheme = nordavel.");
                    intentGiven = true;
                } else {
                    Log.i("Canny-MediaPlayer", "scheme =" + scheme);
                    scheme = mIntent.getScheme();
                    if (scheme != null) {
                        if (scheme.contains("file")) {
                            Log.i("Canny-MediaPlayer", "scheme = file.");
                            path = mIntent.getData().getPath();
                        } else if (scheme.contains("content")) {
                            Log.i("Canny-MediaPlayer", "scheme = content.");
                            Uri data = mIntent.getData();
                            path = mIntent.getData().getPath();
                            if (mIntent.getType().contains("video") || mIntent.getType().contains("Video") || mIntent.getType().contains("VIDEO")) {
                                Cursor c = getContentResolver().query(data, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
                                // Only the first row's DATA column is used, and only when it is
                                // not null.
                                if (c.moveToFirst() && c.getString(0) != null)
                                    path = c.getString(0);
                                c.close();
                            } else if (mIntent.getType().contains("audio") || mIntent.getType().contains("Audio") || mIntent.getType().contains("AUDIO")) {
                                Cursor c = getContentResolver().query(data, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
                                if (c.moveToFirst() && c.getString(0) != null)
                                    path = c.getString(0);
                                c.close();
                            } else
                                Log.i("Canny-MediaPlayer", "scheme = " + scheme);
                        } else {
                            path = mIntent.getData().toString();
                            Log.i("Canny-MediaPlayer", "scheme = " + scheme);
                        }
                    } else {
                        path = mIntent.getData().toString();
                        Log.i("Canny-MediaPlayer", "scheme = " + scheme);
                    }
                }
            }
            else{
                // When the intent has no type, the whole URI string becomes the path.
                path = mIntent.getData().toString();
            }
        } else
            Log.i("Canny-MediaPlayer", "Intent already given");
        playbackIntent = new Intent(this, CannyPlaybackService.class);

        // PASSIVE carries no extras. ACTIVE carries the item and is sent at most once per
        // instance, because intentGiven is set right after.
        if (isServiceBinded || intentGiven)
            playbackIntent.setAction("PASSIVE");
        else {
            playbackIntent.setAction("ACTIVE");
            // ITEM is the ordinal of SONG; listId and songId both hold the same path.
            playbackIntent.putExtra("ITEM", CannyListView.ItemType.SONG.ordinal());
            playbackIntent.putExtra("listId", path);
            playbackIntent.putExtra("songId", path);
            Log.i("Canny-MediaPlayer", "path = " + path);
            // The filename is the text after the last slash. Example: /sdcard/Movies/clip.mp4
            // gives clip.mp4, and a string with no slash is used whole.
            playbackIntent.putExtra("filename", path.substring(path.lastIndexOf("/")+1));
            playbackIntent.putExtra("pause", false);
            playbackIntent.putExtra("shuffle", false);
            // Missing values fall back to the type "video/others" and the scheme "others".
            if (type != null)
                playbackIntent.putExtra("type", type);
            else
                playbackIntent.putExtra("type", "video/others");
            if(scheme!=null)
                playbackIntent.putExtra("scheme", scheme);
            else
                playbackIntent.putExtra("scheme", "others");
            intentGiven = true;
        }
        startService(playbackIntent);
        // The service is started before binding on every resume, and onPause unbinds on every
        // pause, so each bind is paired with one unbind.
        bindService(playbackIntent, playbackCon, Context.BIND_AUTO_CREATE);
        super.onResume();
    }

    // Looks up a public method by the runtime classes of the given arguments and invokes it.
    public static Object invokeMethod(@NonNull Object receiver, String methodName, Object... methodArgs) throws Exception {
        // With no arguments, argsClass stays null, which getMethod treats as an empty parameter
        // list. Parameter types must match the arguments' runtime classes exactly, so a boxed
        // Integer does not match an int parameter.
        Class argsClass[] = null;
        if (methodArgs != null && methodArgs.length != 0) {
            final int length = methodArgs.length;
            argsClass = new Class[length];
            for (int i = 0; i < length; i++)
                argsClass[i] = methodArgs[i].getClass();
        }
        final Method method = receiver.getClass().getMethod(methodName, argsClass);
        return method.invoke(receiver, methodArgs);
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // While bound, pausing restores the video window, clears the bind flags, unbinds and
        // finishes. Before the connection arrives it only unbinds; onResume binds again.
        if (isServiceBinded) {
            // The video window is restored before the bind flag is cleared and before the service
            // is told it is no longer bound.
            if (playbackService.videoWindow != null)
                playbackService.videoWindow.restoreVideoWindow();
            playbackService.video_float_bind = false;
            isServiceBinded = false;
            playbackService.setServiceUnBinded();
            unbindService(playbackCon);
            playbackService = null;
            finish();
        } else
            unbindService(playbackCon);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves intentGiven, which onCreate reads back when the activity is recreated.
        outState.putBoolean("intent", intentGiven);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
