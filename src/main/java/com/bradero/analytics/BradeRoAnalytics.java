package com.bradero.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bradero.analytics.implementation.AppInfo;
import com.bradero.analytics.implementation.EventEntry;
import com.bradero.analytics.implementation.ServerAPI;
import com.bradero.analytics.implementation.Vars;
import com.bradero.analytics.implementation.network.URLRequest;
import com.bradero.analytics.implementation.util.GoogleAdvertisingID;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.StringUtils;
import com.bradero.analytics.implementation.util.vars.VarIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The BradeRo analytics entry point, one instance per initialize. Events are queued and sent in
 * batches as tracking requests; the settings fetched at start are applied to Vars and kept in the
 * vars file for the next start. Network work runs on one background thread. The public methods
 * are meant for the main thread.
 */
public class BradeRoAnalytics {

    public static final String PARAM_GAME_ID = "gameId";
    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_TOKEN = "token";

    private static final String VARS_FILE_NAME = "bradero_vars.json";
    private static final String PREF_SESSION_NUMBER = "bradero_session_number";

    private static volatile BradeRoAnalytics instance;

    private final Context context;
    private final AppInfo appInfo;
    private final int sessionNumber;
    private final File varsFile;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    // The queue and the pending send are guarded by this.
    private final LinkedList<EventEntry> queue = new LinkedList<>();
    private ScheduledFuture<?> scheduledSend;

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendQueued();
        }
    };

    private BradeRoAnalytics(Context context, AppInfo appInfo, int sessionNumber, File varsFile)
    {
        this.context = context;
        this.appInfo = appInfo;
        this.sessionNumber = sessionNumber;
        this.varsFile = varsFile;
    }

    /**
     * Reads gameId, appId and token from config under the PARAM_* keys, loads the saved vars,
     * counts the session, and fetches the settings and the advertising ID in the background. A
     * second call without destroy() first starts over as a new session.
     */
    public static void initialize(Context context, Map<String, String> config)
    {
        if (context == null)
            throw new NullPointerException("'context' is null");

        if (config == null)
            throw new NullPointerException("'config' is null");

        if (instance != null) {
            Log.logCrit("BradeRoAnalytics is already initialized: starting over");
            destroy();
        }

        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        AppInfo appInfo = new AppInfo(config.get(PARAM_GAME_ID), config.get(PARAM_APP_ID), config.get(PARAM_TOKEN));

        Vars.create();

        File varsFile = new File(appContext.getFilesDir(), VARS_FILE_NAME);
        if (varsFile.exists()) {
            try {
                Vars.read(varsFile);
            }
            catch (IOException e) {
                Log.logException(e, "Can't read the vars file %s", varsFile);
            }
        }

        int sessionNumber = nextSessionNumber(appContext);

        BradeRoAnalytics analytics = new BradeRoAnalytics(appContext, appInfo, sessionNumber, varsFile);
        instance = analytics;
        analytics.start();

        Log.d(1, "BradeRoAnalytics initialized, session %d", sessionNumber);
    }

    public static boolean isNull()
    {
        return instance == null;
    }

    public static BradeRoAnalytics getInstance()
    {
        return instance;
    }

    public AppInfo getAppInfo()
    {
        return appInfo;
    }

    /**
     * Queues the event, unless not initialized or tracking is disabled. ext may be null.
     */
    public static void logEvent(String name, String se1, String se2, String se3, Map<String, Object> ext)
    {
        BradeRoAnalytics analytics = instance;

        if (analytics == null) {
            Log.d(3, "Event '%s' dropped: BradeRoAnalytics is not initialized", name);
            return;
        }

        if (name == null) {
            Log.logCrit("Event dropped: its name is null");
            return;
        }

        if (Vars.trackDisabled().boolValue()) {
            Log.d(3, "Event '%s' dropped: tracking is disabled", name);
            return;
        }

        analytics.queueEvent(new EventEntry(name, se1, se2, se3, ext, analytics.sessionNumber));
    }

    /**
     * Takes the user id from the Facebook graph user's "id".
     */
    public static void logFBGraphUser(JSONObject graphUser)
    {
        BradeRoAnalytics analytics = instance;

        if (analytics == null) {
            Log.logCrit("Can't log the Facebook user: BradeRoAnalytics is not initialized");
            return;
        }

        if (graphUser == null || graphUser.isNull("id")) {
            Log.logCrit("Can't log the Facebook user: no id");
            return;
        }

        analytics.appInfo.setUserId(graphUser.optString("id"));
    }

    /**
     * Sends the queued events at once.
     */
    public static void onActivityPause(Activity activity)
    {
        BradeRoAnalytics analytics = instance;

        if (analytics != null)
            analytics.sendNow();
    }

    /**
     * Schedules a send for events still queued, e.g. after a failed send.
     */
    public static void onActivityResume(Activity activity)
    {
        BradeRoAnalytics analytics = instance;

        if (analytics != null)
            analytics.resumeSending();
    }

    /**
     * Stops the background work, drops what is still queued and clears Vars. isNull() is then
     * true.
     */
    public static void destroy()
    {
        BradeRoAnalytics analytics = instance;

        if (analytics == null)
            return;

        instance = null;
        analytics.executor.shutdownNow();
        Vars.destroy();

        Log.d(1, "BradeRoAnalytics destroyed");
    }

    private static int nextSessionNumber(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        int number = prefs.getInt(PREF_SESSION_NUMBER, 0) + 1;
        prefs.edit().putInt(PREF_SESSION_NUMBER, number).apply();

        return number;
    }

    private void start()
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchSettings();
            }
        });

        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchAdvertisingId();
            }
        });
    }

    private void fetchSettings()
    {
        try {
            URLRequest request = ServerAPI.settingsRequest();

            if (request == null)
                return;

            URLRequest.Response response = request.send();

            if (!response.isSuccess() || response.getBody() == null) {
                Log.logCrit(StringUtils.tryFormatString("Settings request to %s answered %d", request.getURL(), response.getCode()));
                return;
            }

            JSONObject settings = new JSONObject(response.getBody());

            if (instance != this)
                return;

            VarIO.apply(settings, Vars.getVarsList());
            Vars.write(varsFile);

            Log.d(2, "Settings applied: %s", settings);
        }
        catch (Exception e) {
            Log.logException(e, "Can't get the settings");
        }
    }

    private void fetchAdvertisingId()
    {
        GoogleAdvertisingID.Info info = GoogleAdvertisingID.fetchInfo(context);

        if (instance == this)
            ServerAPI.setGoogleAidInfo(info);
    }

    private synchronized void queueEvent(EventEntry entry)
    {
        queue.add(entry);
        trimQueue();

        if (scheduledSend == null && !queue.isEmpty())
            scheduleSend();
    }

    private synchronized void sendNow()
    {
        if (scheduledSend != null) {
            scheduledSend.cancel(false);
            scheduledSend = null;
        }

        if (!queue.isEmpty())
            executor.execute(sendTask);
    }

    private synchronized void resumeSending()
    {
        if (scheduledSend == null && !queue.isEmpty()) {
            Log.d(3, "%d events still queued", queue.size());
            scheduleSend();
        }
    }

    /**
     * Sends trackDelay seconds from now.
     */
    private void scheduleSend()
    {
        long delayMillis = Math.max(0, (long) (Vars.trackDelay().floatValue() * 1000));

        scheduledSend = executor.schedule(sendTask, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops entries older than trackQueueAge seconds, then the oldest ones past trackQueueSize.
     */
    private void trimQueue()
    {
        long oldest = System.currentTimeMillis() - Vars.trackQueueAge().intValue() * 1000L;

        for (Iterator<EventEntry> i = queue.iterator(); i.hasNext(); )
        {
            if (i.next().getTime() < oldest)
                i.remove();
        }

        int maxSize = Vars.trackQueueSize().intValue();

        while (queue.size() > maxSize && !queue.isEmpty())
            queue.removeFirst();
    }

    /**
     * Runs on the background thread. Entries of a failed send go back to the front of the queue
     * for the next send.
     */
    private void sendQueued()
    {
        List<EventEntry> events;

        synchronized (this) {
            scheduledSend = null;

            try {
                trimQueue();
            }
            catch (Exception e) {
                // Vars were destroyed meanwhile.
                return;
            }

            if (queue.isEmpty())
                return;

            events = new ArrayList<>(queue);
            queue.clear();
        }

        boolean sent = false;

        try {
            URLRequest request = ServerAPI.trackingRequest(context, events);

            if (request != null) {
                URLRequest.Response response = request.send();
                sent = response.isSuccess();

                if (sent)
                    Log.d(2, "Sent %d events", events.size());
                else
                    Log.logCrit(StringUtils.tryFormatString("Tracking request answered %d", response.getCode()));
            }
        }
        catch (Exception e) {
            Log.logException(e, "Can't send %d events", events.size());
        }

        if (!sent) {
            synchronized (this) {
                queue.addAll(0, events);

                try {
                    trimQueue();
                }
                catch (Exception e) {
                    // Vars were destroyed meanwhile.
                }
            }
        }
    }
}
