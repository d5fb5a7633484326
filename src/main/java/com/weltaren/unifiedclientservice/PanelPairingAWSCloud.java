/*
 * Reads, on a background thread, the IP address bound to the cached panel serial number, and keeps
 * a timer-driven retry state that a caller polls. startCloudRead posts the JSON request from a new
 * thread. finishCloudRead stores the answer and sets READ_CLOUD_RECORD_OK only if that thread is
 * still the current reader, so a stopCloudRead or a later start throws away the stale answer. The
 * auto-retry fields form a separate state machine: startCloudAutoRetryInit opens the window,
 * checkAutoRetryState advances it on each poll, and the caller marks each lookup in progress and
 * then starts the countdown. All state is guarded by the object's monitor, shared by the poller
 * and the reader thread.
 */
package com.weltaren.unifiedclientservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the panel's IP address from its serial number in the cloud pairing table, over HTTP, in
 * the words of the binding table that PanelPairing uses: {"action":"get","serialnumber":S} asks,
 * {"kvOp":"get","ipAddress":IP} answers, "null" standing for no binding. The table's address is
 * the resource pairing_table_url.
 * RTClient's thread polls the states; the lookup itself runs on a thread of its own.
 */
public class PanelPairingAWSCloud {

    /**
     * READ_CLOUD_RECORD_OK only means a read finished; its address may still be "null", either
     * from a failure or because no binding exists.
     */
    public enum PANEL_PAIRING_STATE
    {
        READ_CLOUD_NOT_IN_OPERATION,
        READ_CLOUD_IN_PROGRESS,
        READ_CLOUD_RECORD_OK
    }

    /**
     * States reported by checkAutoRetryState. MAX_CLOUD_LOOKUP_DURATION_REACHED keeps coming back
     * while the retry stays active, because every poll past the limit sets it again.
     */
    public enum AUTO_RETRY_STATE
    {
        CLOUD_LOOKUP_IDLE,
        CLOUD_LOOKUP_TRIGGERED_START,
        CLOUD_LOOKUP_IN_PROGRESS,
        MAX_CLOUD_LOOKUP_DURATION_REACHED
    }

    private static final String TAG = "PanelPairingAWSCloud";
    /**
     * Connect and read timeout in milliseconds, applied to connecting and to reading separately.
     */
    private static final int    CLOUD_READ_TIMEOUT = 4000;
    /**
     * Compared against RTUtils.getTimeMillis: the wait after a countdown starts before the next
     * lookup is triggered.
     */
    private static final long   CLOUD_LOOKUP_INTERVAL = 20000L;
    /**
     * Length of the whole retry window, counted from startCloudAutoRetryInit, in the same units.
     */
    private static final long   MAX_CLOUD_LOOKUP_DURATION = 300000L;

    private Context mCtx = null;
    private Thread mReadThread = null;
    private PANEL_PAIRING_STATE mCloudReadState = PANEL_PAIRING_STATE.READ_CLOUD_NOT_IN_OPERATION;
    /**
     * The text "null", not a Java null, stands for no address; a failed lookup leaves the same
     * text.
     */
    private String mIPAddr = "null";

    private boolean mAutoRetryActive = false;
    private AUTO_RETRY_STATE mAutoRetryState = AUTO_RETRY_STATE.CLOUD_LOOKUP_IDLE;
    private long mAutoRetryStartTime = 0;
    private long mNextLookupTime = 0;

    public PanelPairingAWSCloud(Context context) {
        mCtx = context;
    }

    //-----------------------------------------------------------------------//
    public synchronized void startCloudRead() {
        // The serial number is taken once, at start, so changing the cached serial during the
        // lookup does not affect this read.
        final String serialNumber = RTStoredPreferences.getCachedPanelSerialNumber();
        // Reset before the thread starts, so a poller never sees the previous read's address
        // together with IN_PROGRESS.
        mIPAddr = "null";
        mCloudReadState = PANEL_PAIRING_STATE.READ_CLOUD_IN_PROGRESS;
        // Each start makes a new thread. An earlier thread still running is not stopped, but
        // finishCloudRead drops its result because mReadThread no longer points to it.
        mReadThread = new Thread("cloudread") {
            @Override
            public void run() {
                // The network call runs outside the lock and only the hand-over takes it, so the
                // getters are not held up for the length of the timeouts.
                finishCloudRead(this, readIPAddr(serialNumber));
            }
        };
        mReadThread.start();
    }

    //-----------------------------------------------------------------------//
    private synchronized void finishCloudRead(Thread reader, String ip) {
        // a read that was stopped, or started again since, reports nothing
        if (mReadThread == reader) {
            mIPAddr = ip;
            mCloudReadState = PANEL_PAIRING_STATE.READ_CLOUD_RECORD_OK;
            mReadThread = null;
        }
    }

    //-----------------------------------------------------------------------//
    private String readIPAddr(String serialNumber) {
        String ip = "null";
        HttpURLConnection connection = null;
        try {
            JsonObject kv = new JsonObject();
            kv.addProperty("action", "get");
            kv.addProperty("serialnumber", serialNumber);

            connection = (HttpURLConnection) new URL(mCtx.getString(R.string.pairing_table_url)).openConnection();
            connection.setConnectTimeout(CLOUD_READ_TIMEOUT);
            connection.setReadTimeout(CLOUD_READ_TIMEOUT);
            // Asking for output makes HttpURLConnection send a POST, carrying the JSON body
            // written below.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(kv.toString().getBytes("UTF-8"));
            out.close();

            // An error status (getInputStream throws), a non-object answer, a missing ipAddress
            // key or a JSON null all throw, and the catch leaves ip as "null".
            JsonObject answer = new JsonParser().parse(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
            ip = answer.get("ipAddress").getAsString();
        } catch (Exception e) {
            // Every failure is only logged; the caller then sees a finished read whose address is
            // "null".
            Log.d(TAG, "pairing table lookup failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ip;
    }

    //-----------------------------------------------------------------------//
    public synchronized PANEL_PAIRING_STATE getCloudReadState() {
        return mCloudReadState;
    }

    //-----------------------------------------------------------------------//
    public synchronized String getIPAddr() {
        return mIPAddr;
    }

    //-----------------------------------------------------------------------//
    public synchronized void stopCloudRead() {
        // Dropping the reference is what stops the running thread from reporting; the thread
        // itself runs until its request ends.
        mReadThread = null;
        mCloudReadState = PANEL_PAIRING_STATE.READ_CLOUD_NOT_IN_OPERATION;
    }

    // Auto retry: while connecting keeps failing, a new lookup every CLOUD_LOOKUP_INTERVAL,
    // until MAX_CLOUD_LOOKUP_DURATION has passed.
    //-----------------------------------------------------------------------//
    public synchronized void startCloudAutoRetryInit() {
        mAutoRetryActive = true;
        mAutoRetryStartTime = RTUtils.getTimeMillis();
        // The first poll after init reports TRIGGERED_START at once, so the first lookup needs no
        // countdown.
        mAutoRetryState = AUTO_RETRY_STATE.CLOUD_LOOKUP_TRIGGERED_START;
    }

    //-----------------------------------------------------------------------//
    public synchronized boolean isAutoRetryActive() {
        return mAutoRetryActive;
    }

    //-----------------------------------------------------------------------//
    public synchronized AUTO_RETRY_STATE checkAutoRetryState() {
        if (mAutoRetryActive) {
            long now = RTUtils.getTimeMillis();
            // The window check comes first, so no lookup is triggered once the window is over,
            // even if the countdown has also run out. Example: a poll 300000 after the start
            // returns MAX_CLOUD_LOOKUP_DURATION_REACHED whatever the state was.
            if ((now - mAutoRetryStartTime) >= MAX_CLOUD_LOOKUP_DURATION) {
                mAutoRetryState = AUTO_RETRY_STATE.MAX_CLOUD_LOOKUP_DURATION_REACHED;
            } else if (mAutoRetryState == AUTO_RETRY_STATE.CLOUD_LOOKUP_IDLE && now >= mNextLookupTime) {
                mAutoRetryState = AUTO_RETRY_STATE.CLOUD_LOOKUP_TRIGGERED_START;
            }
        }
        // While the retry is inactive the stored state is returned untouched; after
        // stopCloudAutoRetry that is IDLE.
        return mAutoRetryState;
    }

    //-----------------------------------------------------------------------//
    public synchronized void setCloudAutoRetryReadInProgress() {
        mAutoRetryState = AUTO_RETRY_STATE.CLOUD_LOOKUP_IN_PROGRESS;
    }

    //-----------------------------------------------------------------------//
    public synchronized void setCloudAutoRetryCountDown() {
        mAutoRetryState = AUTO_RETRY_STATE.CLOUD_LOOKUP_IDLE;
        // Example: called at 1000, the next poll at or after 21000 returns TRIGGERED_START,
        // provided the window has not ended.
        mNextLookupTime = RTUtils.getTimeMillis() + CLOUD_LOOKUP_INTERVAL;
    }

    //-----------------------------------------------------------------------//
    public synchronized void stopCloudAutoRetry() {
        mAutoRetryActive = false;
        mAutoRetryState = AUTO_RETRY_STATE.CLOUD_LOOKUP_IDLE;
    }
}
