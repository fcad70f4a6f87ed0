/*
 * Runs a loop that asks the host for its snapshot about once a second on RuntimeHost.IO and
 * handles each answer on the main thread. deliver wraps the snapshot in a bundle with
 * floatEligible and the floating clock, sets the audio owner from the user id, and passes the
 * bundle to the current activity and to the overlays. promote starts the foreground notification
 * and bumps promotions. poll notes that count before its request, so deliver may leave the
 * foreground only when no promotion came in between and no timer, room clock or audio is active.
 */
package cn.taldenor.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Keeps the app's state live: takes the host's snapshot every second and hands each bundle to the
 * page, the workbench, the scene, the overlays and the audio owner. While focus runs it holds the
 * foreground with a notification.
 */
public class StudyService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy only while it still names this service; poll's
     * main-thread step returns early once it differs, which ends the loop.
     */
    static volatile StudyService instance;
    NativeAudio audio;
    OverlayWindows overlays;
    volatile boolean foreground, externalRunning;
    /** The room clock that the workbench reads from a room page, or null. */
    JSONObject external;
    /** Counts promotions, so a snapshot taken before one cannot undo it. */
    int promotions;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable poll = this::poll;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        audio = new NativeAudio(this);
        overlays = new OverlayWindows(this);
        handler.post(poll);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        if (instance == this) instance = null;
        // Drops any queued poll. A request already in flight still posts its step, and the
        // instance check there keeps it from delivering or rescheduling.
        handler.removeCallbacksAndMessages(null);
        overlays.destroy();
        audio.stopPlayback();
        stopForeground(true);
        super.onDestroy();
    }

    /** One snapshot on RuntimeHost.IO; the next is asked for a second after this one is handled. */
    void poll() {
        // Read on the main thread before the request, to be compared with promotions when the
        // answer is handled.
        int promoted = promotions;
        RuntimeHost.IO.execute(() -> {
            JSONObject snapshot = null;
            try {
                JSONObject result = RuntimeHost.rpc("snapshot", new JSONObject());
                // An ok:false answer or any thrown error leaves snapshot null, so that tick
                // delivers nothing but the loop goes on.
                if (result.optBoolean("ok")) snapshot = result.getJSONObject("data");
            } catch (Exception ignored) {
            }
            JSONObject data = snapshot;
            handler.post(() -> {
                if (instance != this) return;
                // mayLeave is false when promote ran during the request. A snapshot taken just
                // before timer.start has no timer and would otherwise end the new foreground at
                // once.
                if (data != null) deliver(data, promoted == promotions);
                // Scheduling only after handling keeps requests from overlapping, so the period is
                // one second plus the request's time.
                handler.postDelayed(poll, 1000);
            });
        });
    }

    void deliver(JSONObject snapshot, boolean mayLeave) {
        JSONObject timer = snapshot.optJSONObject("timer"), user = snapshot.optJSONObject("user");
        JSONObject bundle = new JSONObject();
        try {
            bundle.put("snapshot", snapshot).put("floatEligible", timer != null || externalRunning)
                .put("floating", floating(timer));
        } catch (Exception ignored) {
        }
        // 0 when the snapshot has no user.
        audio.owner = user == null ? 0 : user.optInt("id");
        StudyActivity activity = StudyActivity.current;
        if (activity != null) activity.sendBundle(bundle);
        overlays.update(bundle);
        if (foreground && mayLeave && timer == null && !externalRunning && !audio.active()) {
            stopForeground(true);
            foreground = false;
        }
    }

    /** The floating clock: the native timer as minutes:seconds, else the room clock as shown. */
    JSONObject floating(JSONObject timer) throws Exception {
        if (timer != null) {
            boolean stopwatch = "stopwatch".equals(timer.optString("mode"));
            // A stopwatch counts up and other modes count down; 1530 seconds format as 25:30, and
            // 65 as 1:05.
            int seconds = stopwatch ? timer.optInt("elapsedSeconds") : timer.optInt("remainingSeconds");
            JSONObject project = timer.optJSONObject("project");
            return new JSONObject().put("time", String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60))
                .put("status", "rest".equals(timer.optString("phase")) ? "休息中" : stopwatch ? "已专注" : "剩余时间")
                .put("task", project == null ? "" : project.optString("title")).put("minuteDisplay", false);
        }
        if (!externalRunning) return null;
        return new JSONObject().put("time", external.optString("displayTime")).put("status", external.optString("status"))
            .put("task", external.optString("task")).put("minuteDisplay", external.optBoolean("minuteDisplay"));
    }

    void setExternalClock(JSONObject status) {
        external = status;
        // A null status clears the room clock; a status without active true is kept but does not
        // count as running.
        externalRunning = status != null && status.optBoolean("active");
    }

    @SuppressWarnings("deprecation")
    void promote(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("focus", "专注计时", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens the activity, reusing it when it is already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, StudyActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "focus")
            : new Notification.Builder(this);
        startForeground(1, builder.setSmallIcon(R.drawable.ic_notification).setContentTitle("青路云自习")
            .setContentText(text).setContentIntent(open).setOngoing(true).build());
        foreground = true;
        // Lets a poll whose request began before this call see that a promotion happened.
        promotions++;
    }
}
