/*
 * Keeps a line-based TCP link from the device to a panel server and answers the server's app
 * requests over it. RTClient starts a HandlerThread whose handler runs a polling runnable every 10
 * ms. That runnable resolves the server address from a cached panel serial number through a cloud
 * lookup, opens the socket, pings and handshakes, and dispatches incoming JSON messages to the
 * app-list, app-launch, running-apps and app-close handlers. Broadcast receivers and
 * RTClient.shutdown mostly forward events as messages to that handler, so connection and cloud
 * state change on the worker thread. The stored server URL uses the string "null" to mean no known
 * address, and checkConnections decides between connecting, tearing down and reporting a failure.
 */
package com.weltaren.unifiedclientservice;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Owns one SocketClientThread for its whole life; the outer class only creates the thread and asks
 * it to stop.
 */
public class RTClient {

    /**
     * Set once in the constructor; shutdown reaches the thread only through its handler.
     */
    private SocketClientThread sThread;

    public RTClient(Context ctx) {
        //need to reset the write url here in case it's been set to something when the service * could* have been reset / stopped.
        RTStoredPreferences.writeServerURL("null");

        sThread = new SocketClientThread("client", ctx);
        // start must come before prepareHandler. HandlerThread.getLooper returns null on a thread
        // that is not alive, and otherwise waits until the looper exists, so reversing these would
        // build the handler with no looper.
        sThread.start();
        // Creates the command handler and schedules the first polling pass, which runs 10 ms later
        // on the new thread.
        sThread.prepareHandler();
    }

    /**
     * Shutdown is asynchronous: the message queues behind any pending work, and shutDownThread
     * then runs on the worker thread. Before prepareHandler has run, the handler is null and this
     * call does nothing.
     */
    public void shutdown() {
        if (sThread != null) {
            Handler dispatcher = sThread.getHandler();
            if (dispatcher != null) {
                dispatcher.sendMessage(Message.obtain(dispatcher, RTMessageConstants.RTThread_MSG_SHUTDOWN));
            }
        }
    }

    /**
     * Worker HandlerThread that holds all connection state. Its fields are read and written from
     * its looper; mSuspendOperations is the one declared volatile.
     */
    public class SocketClientThread extends HandlerThread {

        /**
         * After this many consecutive failed connects to the stored address, each further failure
         * starts the cloud auto-retry path. The counter is clamped at this value.
         */
        private static final int MAX_IP_CONNECTION_RETRIES_BEFORE_TRIGGER_CLOUD_LOOKUP = 3;
        /**
         * Per-app record built by getLocalApplications: the launcher label (possibly prefixed),
         * the icon, a bitmap copy of the icon for base64 encoding in messages, and the activity's
         * process and package names, which are used to match running processes.
         */
        public class AppInfo {
            String label;
            Drawable icon;
            Bitmap bMap;
            String processName;
            String packageName;
        }

        private static final String TAG = "SocketClientThread";
        private Context mCtx = null;
        /**
         * Rebuilt from scratch by each getLocalApplications call. getRunningAppIdx and
         * getResolveInfoForActivityProcess search it, so it must be refreshed before a running-app
         * report.
         */
        List<AppInfo> localAppList = new ArrayList<>();
        /**
         * Created in prepareHandler on the worker looper. It is null until then, which is why the
         * receivers check it before posting.
         */
        private Handler mCommandsHandler = null;
        private Socket mClientSocket = null;
        /**
         * Time of the last line read, refreshed on connect and on every non-null read;
         * connectionNoResponse measures the silence from this point.
         */
        private long mLastReadTime = 0;
        /**
         * True right after a socket is created, so the first polling pass sends a ping without
         * waiting the full ping interval.
         */
        private boolean mFirstGo = true;
        /**
         * Triggers a one-time reset on the first unsuspended pass: stop the cloud read and
         * auto-retry and force kiosk off. It is set again when the user comes to the foreground.
         */
        private boolean mFirstRun = true;
        /**
         * When true, the polling runnable skips lookups and connection work, and checkConnections
         * tears the connection down instead of opening one.
         */
        private volatile boolean mSuspendOperations = false;
        /**
         * Serial mismatch tracking. The count rises on each handshake reply whose checksum field
         * differs from the cached serial. The in-progress flag and the time mark the current
         * forced cloud re-read. The accumulated time grows by 20000 ms per retry until
         * panelMightBeOffLine gives up at 300000 ms.
         */
        private boolean mSerialNumberPanelMisMatchRetryInProgress = false;
        private long mSerialNumberPanelMisMatchRetryCount = 0;
        private long mSerialNumberPanelMisMatchAccumTime = 0;
        private long mSerialNumberPanelMisMatchTime = 0;
        /**
         * Set when a handshake reply arrives and cleared by every checkConnections call, so a
         * reconnect sends the handshake again on the next pong.
         */
        private boolean mHandShaked = false;
        /**
         * Delay in ms between polling passes; each pass can also block for up to the socket read
         * timeout inside getServerData.
         */
        private int mRunnableInterval = 10;
        private long mSendPingInterval = 5000;
        /**
         * Socket read timeout in ms, so a readLine with no data hands control back to the loop
         * after one second.
         */
        private int mSocketReadTimeout = 1000;
        /**
         * With the defaults this is 5000 * 3 + 1000 + 10 = 16010 ms: roughly three ping periods
         * plus one read timeout and one loop delay of silence before the link counts as dead.
         */
        private long mPingReceivedTimeOutInterval = (mSendPingInterval * 3) + mSocketReadTimeout + mRunnableInterval;
        /**
         * Time of the last successful ping write; it drives the 5000 ms ping schedule.
         */
        private long mLastPingTime = 0;
        private BufferedWriter mOutStream = null;
        private BufferedReader mInStream = null;
        /**
         * These flags track whether each receiver is currently registered, so the unregister
         * methods never call unregisterReceiver for one that is not registered, which the platform
         * rejects with an exception.
         */
        private boolean mRegisteredForPackageChanges = false;
        private boolean mRegisteredUserSwitching = false;
        private int mPingCount = 0;
        /**
         * Created lazily by whichever cloud helper runs first; every helper checks for null before
         * using it.
         */
        private PanelPairingAWSCloud mPanelPairingAWSCloud = null;
        /**
         * Consecutive failed connect attempts to the stored address; reset to 0 on success or when
         * operations are suspended.
         */
        private int mCurrentIPConnectionRetries = 0;

        /**
         * Broadcasts the connection/kiosk flag to any listener. setKiosk calls it with the
         * requested state before switching launchers, so listeners are told even if the switch
         * later fails.
         */
        private void notifyPPBConnected(boolean state) {
            Log.d(TAG, "Notifying The connection status: " + state);
            Intent intent = new Intent();
            intent.setAction("com.weltaren.unifiedclientservice.acon");
            intent.putExtra("connectedState", state);
            mCtx.sendBroadcast(intent);
        }

        /**
         * Last kiosk state that was applied successfully; it only changes after the home intent
         * starts without an exception.
         */
        private boolean mIsInKioskMode = false;
        /**
         * Switches the device's default home screen between the kiosk activity (onOff true) and
         * the regular launcher (onOff false), only where RTUtils.isRunningOnAcon is set. Without
         * forceState, a request that matches mIsInKioskMode returns early. The first polling pass
         * uses forceState to turn kiosk off whatever the recorded flag says, since the flag starts
         * false after a restart.
         */
        public void setKiosk(boolean onOff, boolean forceState) {
            if (!RTUtils.isRunningOnAcon) {
                return;
            }
            if (!forceState) {
                if (onOff) {//Want to be in kiosk.
                    if (mIsInKioskMode) { //Already in it, return.
                        return;
                    }
                } else { //Want out fo kisok
                    if (!mIsInKioskMode) { // Already out of it, return.
                        return;
                    }
                }
            }
            // The defaults describe leaving kiosk: clear the kiosk package's preferences and
            // target the regular launcher. The kiosk-on branch below rewrites package and name so
            // the regular launcher's preferences are cleared and the kiosk activity becomes the
            // target.
            String restoreHomePackage = "com.weltaren.prometheankiosk";
            String restoreHomeName = "ginlemon.flowerpro.promethean";
            String restoreHomeClass = "com.weltaren.prometheankiosk.MainActivity";

            //Register / Unregister the kiosk app so events are received by the OS based on whether we want to work in kiosk mode or not.
            notifyPPBConnected(onOff);

            // Enabling one of these two home components and disabling the other keeps exactly one
            // of them active. DONT_KILL_APP avoids stopping their processes when the state
            // changes.
            ComponentName homeComponentName = new ComponentName("com.weltaren.prometheankiosk", "com.weltaren.prometheankiosk.MainActivity");
            ComponentName restoreCompName = new ComponentName("ginlemon.flowerpro.promethean", "ginlemon.flower.HomeScreen");

            if (onOff) {//Kiosk mode on.
                mCtx.getPackageManager().setComponentEnabledSetting(restoreCompName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                mCtx.getPackageManager().setComponentEnabledSetting(homeComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                restoreHomePackage = "ginlemon.flowerpro.promethean";
                restoreHomeName = "com.weltaren.prometheankiosk";
            } else {
                mCtx.getPackageManager().setComponentEnabledSetting(homeComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                mCtx.getPackageManager().setComponentEnabledSetting(restoreCompName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                restoreHomeClass = "ginlemon.flower.HomeScreen";
            }
            try {
                // Removes any default-home choice held by the package being left, before the new
                // default is registered below.
                mCtx.getPackageManager().clearPackagePreferredActivities(restoreHomePackage);
                IntentFilter selectorFilter = new IntentFilter(Intent.ACTION_MAIN);
                selectorFilter.addCategory(Intent.CATEGORY_HOME);
                selectorFilter.addCategory(Intent.CATEGORY_DEFAULT);
                // The preferred-activity call needs the set of competing home activities; this is
                // the list of currently resolvable home activities, and the new default is chosen
                // from it.
                ComponentName[] goodActivities = getActivitiesListByActionAndCategory(mCtx, Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
                ComponentName launcherComponentName = new ComponentName(restoreHomeName, restoreHomeClass);
                // Registers launcherComponentName as the default handler for MAIN/HOME/DEFAULT
                // intents; the home intent started next brings it to the front at once.
                mCtx.getPackageManager().addPreferredActivity(selectorFilter, IntentFilter.MATCH_CATEGORY_EMPTY, goodActivities, launcherComponentName);
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCtx.startActivity(homeIntent);
                // Reached only when no step threw, so a failed switch leaves the recorded state
                // unchanged and the next non-forced call tries again.
                mIsInKioskMode = onOff;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Resolves every activity that matches the action and category (default-category matches
         * only) into ComponentNames, in the order the package manager returns them; an empty
         * result gives an empty array.
         */
        private ComponentName[] getActivitiesListByActionAndCategory(Context ctx, String strAction, String strCategory) {
            Intent intent = new Intent(strAction);
            intent.addCategory(strCategory);
            List<ResolveInfo> results = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            ComponentName[] list = new ComponentName[results.size()];
            for (int i = 0; i < results.size(); i++) {
                ResolveInfo rInfo = results.get(i);
                list[i] = new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name);
            }
            return list;
        }

        /**
         * True only when the top activity of the most recent running task belongs to the regular
         * launcher package used by setKiosk; false on other device types.
         */
        public boolean checkIfUserIsOnHomeScreen() {
            if (!RTUtils.isRunningOnAcon) {
                return false;
            }
            boolean res = false;
            ActivityManager am = (ActivityManager)mCtx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            String currentPackage = componentInfo.getPackageName();
            if (currentPackage.equalsIgnoreCase("ginlemon.flowerpro.promethean")) {
                res = true;
            }
            return res;
        }

        //---------------------------------------------------------------
        //This receiver forwards user switches (background / foreground) to the command handler.

        private BroadcastReceiver mUserSwitchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread, so it only posts BACKGROUND or FOREGROUND messages and
                // the handler thread does the teardown or reset. Events that arrive before
                // prepareHandler are dropped.
                final String action = intent.getAction();
                boolean goingAWAY = action.equals(Intent.ACTION_USER_BACKGROUND);
                boolean goingINTO = action.equals(Intent.ACTION_USER_FOREGROUND);
                if (mCommandsHandler != null) {
                    if (goingAWAY) {
                        Message msg = Message.obtain(mCommandsHandler, RTMessageConstants.RTThread_MSG_USER_ACTION_BACKGROUND);
                        mCommandsHandler.sendMessage(msg);
                    }
                    if (goingINTO) {
                        Message msg = Message.obtain(mCommandsHandler, RTMessageConstants.RTThread_MSG_USER_ACTION_FOREGROUND);
                        mCommandsHandler.sendMessage(msg);
                    }
                }
            }
        };

        /**
         * Any package added, removed or replaced posts RESEND_APPS, which sends an app-refresh
         * message to the server. This receiver is registered only while connected, as arranged by
         * checkConnections.
         */
        private BroadcastReceiver mPackagesChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (mCommandsHandler != null) {
                    Message msg = Message.obtain(mCommandsHandler, RTMessageConstants.RTThread_MSG_RESEND_APPS);
                    mCommandsHandler.sendMessage(msg);
                }
            }
        };

        /**
         * Forces a cloud read of the server address on the next eligible pass. It starts true and
         * is set again on user foreground or when the cloud auto-retry triggers.
         */
        private boolean firstRunGetIPFromCloud = true;
        /**
         * Set by forceReadCloudSerialNumber and consumed on the next eligible pass to start a
         * cloud read.
         */
        private boolean mUserForcedConnect = false;

        private String mOldIPAddress = "null";
        /**
         * Polling loop, re-posted at the end of every pass, so it runs until shutDownThread
         * removes it. The first phase decides whether connecting is allowed; the second reads one
         * line, reacts to it, checks liveness and pings.
         */
        private Runnable mProcessRunnable = new Runnable() {
            @Override
            public void run() {
                boolean canCheck = false;
                // While suspended, none of the lookup steps run and canCheck stays false, so the
                // socket branch below is skipped as well.
                if (!mSuspendOperations) {
                    if (mFirstRun) {
                        stopCloudReadAWS();
                        stopCloudAutoRetry();
                        setKiosk(false, true);
                        mFirstRun = false;
                    }
                    // While the panel is judged offline, no cloud reads or mismatch retries run
                    // and canCheck stays false, so no connection is tried.
                    if (!panelMightBeOffLine()) {
                        // A non-zero count means a handshake reported the wrong panel; the cloud
                        // record keeps being re-read on the 20 s schedule.
                        if (mSerialNumberPanelMisMatchRetryCount > 0) {
                            processSerialNumberMismatch();
                        }
                        // Nothing further happens while a cloud read is still running. A finished
                        // read has already stored the new address inside isReadCloudInProgressAWS,
                        // which then returns false so the code below runs in the same pass.
                        if (isReadCloudInProgressAWS() == false) {
                            boolean checkNewSerialNumber = false;
                            if (mUserForcedConnect) {
                                mUserForcedConnect = false;
                                checkNewSerialNumber = true;
                            }
                            // Either flag requests a cloud read, which makes
                            // checkSerialNumberState start the read instead of reporting
                            // readiness, so this pass cannot connect.
                            if (firstRunGetIPFromCloud) {
                                firstRunGetIPFromCloud = false;
                                checkNewSerialNumber = true;
                            }
                            // canCheck is true only when a serial number is cached, no read was
                            // requested and a server address other than "null" is stored.
                            canCheck = checkSerialNumberState(checkNewSerialNumber);
                        }
                    }
                }

                if (canCheck) {
                    //make sure we don't try connecting to anything until you're confident board serial exists.
                    if (mClientSocket == null) {
                        // With no socket yet, try to open one; a failure is reported and retried
                        // on later passes.
                        checkConnections(false);
                    } else {
                        boolean connectionOk = true;
                        // Blocks for up to the socket read timeout; an empty string means no line
                        // arrived.
                        String sData = getServerData();
                        // A "pong" line triggers the handshake until a handshake reply, handled
                        // through the default branch in processMessage, has set mHandShaked.
                        switch (sData) {
                            case "serverdisconnected":
                                connectionOk = false;
                                break;
                            case "pong":
                                if (!mHandShaked) {
                                    sendHandShake();
                                }
                                break;
                            case "ioexception":
                                connectionOk = false;
                                break;
                            default:
                                if (!sData.equals("")) {
                                    processMessage(sData);
                                }
                        }

                        // Even while lines are arriving, the link counts as lost if the last
                        // successful read is older than mPingReceivedTimeOutInterval.
                        if (connectionNoResponse()) {
                            connectionOk = false;
                        }

                        if (!connectionOk) {
                            // A lost connection closes the socket and shows the failure; the next
                            // pass finds mClientSocket null and reconnects.
                            checkConnections(true);
                        } else {
                            // Example: if a ping was sent at t=10000, the next one goes out on the
                            // first pass at or after t=15000.
                            if (mFirstGo || ((RTUtils.getTimeMillis() - mLastPingTime) >= mSendPingInterval)) {
                                mFirstGo = false;
                                mPingCount++;
                                boolean res = sendDataToServer("ping");
                                if (!res) {
                                    //Socket must have gone down for some reason, so recheck connections and display any appropriate messages.
                                    checkConnections(true);
                                }  else {
                                    mLastPingTime  = RTUtils.getTimeMillis();
                                }
                            }
                        }
                    }
                }
                // Runs in every case, including suspended or offline, so the loop keeps polling
                // for state changes.
                mCommandsHandler.postDelayed(this, mRunnableInterval);
            }
        };

        /**
         * Runs on the main thread. CONFIG opens the PanelConfig activity directly, FINISHED hands
         * a cloud re-read to the handler thread, and CANCELLED is ignored.
         */
        private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if ("com.weltaren.RTStatusChannel.ACTION_CONFIG".equals(intent.getAction())) {
                    Intent myIntent = new Intent(mCtx, PanelConfig.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mCtx.startActivity(myIntent);

                } else if ("com.weltaren.RTStatusChannel.ACTION_FINISHED".equals(intent.getAction())) {
                    if (mCommandsHandler != null) {
                        // The handler caches the serial number from the panel config and forces a
                        // fresh cloud lookup, discarding any mismatch retry state.
                        Message msg = Message.obtain(mCommandsHandler, RTMessageConstants.RTThread_MSG_READSERIALNUMBERCLOUD);
                        mCommandsHandler.sendMessage(msg);
                    }

                } else if ("com.weltaren.RTStatusChannel.ACTION_CANCELLED".equals(intent.getAction())) {
                    //nothing to do when the configuration was cancelled.
                }
            }
        };

        List<AppInfo> runningAppList = new ArrayList<>();

        /**
         * Registers the status and user-switch receivers at construction, before the thread
         * starts. Package-change registration waits until a connection succeeds.
         */
        public SocketClientThread(String name, Context aContext) {
            super(name);
            mCtx = aContext;

            //intent filter for apps config coming from modified settings
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.weltaren.RTStatusChannel.ACTION_CONFIG");
            intentFilter.addAction("com.weltaren.RTStatusChannel.ACTION_FINISHED");
            intentFilter.addAction("com.weltaren.RTStatusChannel.ACTION_CANCELLED");
            // unRegisterReceivers unregisters this receiver without checking a flag, so it relies
            // on this registration having happened.
            aContext.registerReceiver(mStatusReceiver, intentFilter);

            registerForUserSwitching();
        }

        /**
         * The flag is cleared either way, so repeated calls make at most one unregisterReceiver
         * call.
         */
        public void unRegisterPackageChanges() {
            if (mPackagesChangedReceiver != null) {
                if (mRegisteredForPackageChanges) {
                    mCtx.unregisterReceiver(mPackagesChangedReceiver);
                }
            }
            mRegisteredForPackageChanges = false;
        }

        /**
         * Undoes the registrations made by this thread; called from shutDownThread.
         */
        public void unRegisterReceivers() {
            if (mStatusReceiver != null) {
                mCtx.unregisterReceiver(mStatusReceiver);
            }
            unRegisterPackageChanges();
            unRegisterUserSwitchingReceiver();
        }

        public void unRegisterUserSwitchingReceiver() {
            if (mUserSwitchReceiver != null) {
                if (mRegisteredUserSwitching) {
                    mCtx.unregisterReceiver(mUserSwitchReceiver);
                }
            }
            mRegisteredUserSwitching = false;
        }

        /**
         * Unregisters first, so calling this twice never registers the receiver twice.
         */
        public void registerForUserSwitching() {
            unRegisterUserSwitchingReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_BACKGROUND);
            filter.addAction(Intent.ACTION_USER_FOREGROUND);
            mCtx.registerReceiver(mUserSwitchReceiver, filter);
            mRegisteredUserSwitching = true;
        }

        //---------------------------------------------------------------
        //Create this receiver to be able to receive changes in apps installed on the device.
        public void registerForPackageChanges() {
            // Unregisters first so reconnects do not stack registrations. The package data scheme
            // is needed because package broadcasts carry a package: URI, and a filter without that
            // scheme would not match them.
            unRegisterPackageChanges();
            IntentFilter filter = new IntentFilter();
            filter.addDataScheme("package");
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            mCtx.registerReceiver(mPackagesChangedReceiver, filter);
            mRegisteredForPackageChanges = true;
        }

        /**
         * Removes the polling runnable first so no new pass uses the socket, then closes the
         * socket, drops the receivers and quits the looper. Messages still queued when the looper
         * quits are not processed.
         */
        public void shutDownThread() {
            if (mCommandsHandler != null) {
                mCommandsHandler.removeCallbacks(mProcessRunnable);
            }
            closeSocket();
            unRegisterReceivers();
            quit();
        }

        /**
         * Exceptions are logged and swallowed so closeSocket can carry on with its remaining
         * steps.
         */
        private void shutdownInput() {
            try {
                mClientSocket.shutdownInput();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void shutdownOutput() {
            try {
                mClientSocket.shutdownOutput();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Half-closes output and then input, closes both streams, then the socket. mClientSocket
         * is set to null even if closing throws, which makes the polling loop attempt a fresh
         * connection.
         */
        private void closeSocket() {
            if (mClientSocket != null) {
               try {
                   shutdownOutput();
                   shutdownInput();
                   closeInStream();
                   closeOutStream();
                   mClientSocket.close();
               } catch (Exception e) {
                   e.printStackTrace();
               }
                mClientSocket = null;
            }
        }

        /**
         * Writes one line and flushes at once, so each message goes out as a single
         * newline-terminated record. Any failure returns false, including a null stream before a
         * connection exists, and callers then run checkConnections(true).
         */
        private boolean sendDataToServer(String data) {
            try {
                mOutStream.write(data);
                mOutStream.newLine();
                mOutStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Example: with the last read at t=0, a check at t=16011 exceeds 16010 and returns true;
         * at t=16010 it is still false.
         */
        public boolean connectionNoResponse() {
            long rightNow = RTUtils.getTimeMillis();
            if ((rightNow - mLastReadTime) > mPingReceivedTimeOutInterval) {
                return true;
            }
            return false;
        }

        /**
         * Maps one readLine to a string: the line itself; "" on a read timeout or EOFException;
         * "serverdisconnected" when readLine returns null at the end of the stream; "ioexception"
         * on any other I/O error.
         */
        private String getServerData()  {
            String str = "";

            try {
                // SocketTimeoutException and EOFException are both IOException subclasses, so
                // their catch clauses must come first. Otherwise a normal one-second timeout would
                // be reported as "ioexception" and drop the connection.
                str = mInStream.readLine();
                if (str == null) {
                    str = "serverdisconnected";
                } else {
                    mLastReadTime = RTUtils.getTimeMillis();
                }
            } catch (SocketTimeoutException ste) {
                //do nothing here as it just indicates no data was received during the time out interval.
            } catch (EOFException eofe) {
                Log.d(TAG, "eof exception");
            } catch (IOException ioe) {
                str = "ioexception";
                Log.d(TAG, "ioexception");
                ioe.printStackTrace();
            }
            return str;
        }

        /**
         * Nulls the field whatever the outcome, so a later send fails with a false result instead
         * of writing to a closed stream.
         */
        private void closeOutStream() {
            if (mOutStream != null) {
                try {
                    mOutStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mOutStream = null;
        }

        /**
         * Nulls the field whatever the outcome, so a later read does not use a closed stream.
         */
        private void closeInStream() {
            if (mInStream != null) {
                try {
                    mInStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mInStream = null;
        }

        /**
         * Always starts from a closed socket. Returns true only when the connect and both stream
         * setups succeed; otherwise mClientSocket is left null and the polling loop retries.
         */
        public boolean createSocket() {

            boolean ok = false;
            mPingCount = 0;
            if (mClientSocket != null) {
                closeSocket();
            }
            mClientSocket = null;

            try {
                // Forces an immediate ping on the first pass after connecting.
                mFirstGo = true;
                ok = false;
                // The stored URL may be a hostname or an IP address; a hostname that cannot be
                // resolved ends in the exception path with ok false.
                String serverURL = RTStoredPreferences.getServerURL();

                //connect to the stored ip/url.
                mClientSocket = new Socket();
                int port = 6380;
                // The connect attempt gives up after 4000 ms, and the handler thread is blocked
                // for that time.
                mClientSocket.connect(new InetSocketAddress(serverURL, port), 4000);
                // Bounds each readLine to mSocketReadTimeout, which keeps the polling loop
                // responsive.
                mClientSocket.setSoTimeout(mSocketReadTimeout);
                mClientSocket.setKeepAlive(true);
                // Both directions use UTF-8 text lines, matching the newline framing in
                // sendDataToServer and getServerData.
                mOutStream = new BufferedWriter(new OutputStreamWriter(mClientSocket.getOutputStream(), "UTF-8"));
                mInStream = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream(), "UTF-8"));
                ok = true;
                // Starting both clocks now stops connectionNoResponse from firing at once on a
                // fresh socket.
                mLastReadTime = RTUtils.getTimeMillis();
                mLastPingTime = RTUtils.getTimeMillis();

            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!ok) {
                mClientSocket = null;
            }
            return ok;
        }

        /**
         * Returns true only when a serial is cached, allowRead is false and a server address is
         * stored. A cached serial of "null" shows the undefined-address notification and returns
         * false. allowRead starts a cloud lookup and returns false, so connecting waits for a
         * later pass after the read completes.
         */
        private boolean checkSerialNumberState(boolean allowRead) {
            boolean result = false;
            String localSerialNumber = RTStoredPreferences.getCachedPanelSerialNumber();

            if (localSerialNumber.equals("null")) {
                RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_IP_address_undef, localSerialNumber);
            } else {
                if (allowRead) {
                    //nice little loading spinner when reading the IP from the cloud.
                    RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_Trying_to_search_serialNo, localSerialNumber);
                    checkSerialNumberCloud();
                } else {
                    String ip = RTStoredPreferences.getServerURL();
                    result = !ip.equals("null");
                }
            }
            return result;
        }

        /**
         * Resets the mismatch count, the in-progress flag and the accumulated time.
         * mSerialNumberPanelMisMatchTime is left alone because it is stamped again before each
         * retry.
         */
        private void initMisMatch() {
            mSerialNumberPanelMisMatchRetryCount = 0;
            mSerialNumberPanelMisMatchRetryInProgress = false;
            mSerialNumberPanelMisMatchAccumTime = 0;
        }

        /**
         * On the first mismatch, one forced re-read is started once. On later mismatches, a
         * re-read runs every 20000 ms and each adds 20000 ms to the accumulated time; after 15
         * such retries the total reaches 300000 and panelMightBeOffLine stops further attempts.
         */
        private void processSerialNumberMismatch() {
            if (mSerialNumberPanelMisMatchRetryCount == 1) {
                if (!mSerialNumberPanelMisMatchRetryInProgress) {
                    forceReadCloudSerialNumber();
                    mSerialNumberPanelMisMatchTime = RTUtils.getTimeMillis();
                    mSerialNumberPanelMisMatchRetryInProgress = true;
                }
            } else { //count > 1
                if ((RTUtils.getTimeMillis() - mSerialNumberPanelMisMatchTime) >= 20000L) {
                    //accumulate the time after which we give up searching.
                    mSerialNumberPanelMisMatchAccumTime = mSerialNumberPanelMisMatchAccumTime + 20000L;
                    forceReadCloudSerialNumber();
                    mSerialNumberPanelMisMatchTime = RTUtils.getTimeMillis();
                    mSerialNumberPanelMisMatchRetryInProgress = true;
                }
            }
        }

        /**
         * Null until prepareHandler has run.
         */
        public Handler getHandler() {
            return mCommandsHandler;
        }

        /**
         * Must be called after start(). It builds the handler on the worker looper, so every
         * message below runs on the worker thread in arrival order, and then it schedules the
         * first polling pass.
         */
        public void prepareHandler() {

            mCommandsHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // A failed send means the socket is unusable; checkConnections(true)
                        // closes it and the polling loop reconnects.
                        case RTMessageConstants.RTThread_MSG_RESEND_APPS:
                            boolean ok = sendAppsRefresh();
                            if (!ok) {
                                checkConnections(true);
                            }
                            break;

                        case RTMessageConstants.RTThread_MSG_CHECKCONNECTIONS:
                            // Ignored while suspended, so an explicit check cannot reopen a
                            // connection after the user went to the background.
                            if (!mSuspendOperations) {
                                checkConnections(false);
                            }
                            break;

                        case RTMessageConstants.RTThread_MSG_SHUTDOWN:
                            shutDownThread();
                            break;

                        // Sent after panel configuration finishes. The serial from the config
                        // becomes the cached one, and the next pass reads the cloud record for it.
                        case RTMessageConstants.RTThread_MSG_READSERIALNUMBERCLOUD:
                            initMisMatch();
                            clearPanelMisMatchNotification();
                            RTStoredPreferences.setCachedPanelSerialNumber(RTUtils.getPanelConfigSerialNumber());
                            forceReadCloudSerialNumber();
                            break;

                        // The user went to the background. Operations stay suspended, cloud
                        // activity stops, and the suspended branch of checkConnections closes the
                        // socket, leaves kiosk and drops the package registration. The polling
                        // loop then idles until FOREGROUND.
                        case RTMessageConstants.RTThread_MSG_USER_ACTION_BACKGROUND:
                            initMisMatch();
                            clearPanelMisMatchNotification();
                            mSuspendOperations = true;
                            stopCloudReadAWS();
                            stopCloudAutoRetry();
                            checkConnections(false);
                         break;

                        case RTMessageConstants.RTThread_MSG_USER_ACTION_FOREGROUND:
                            initMisMatch();
                            clearPanelMisMatchNotification();
                            // Suspending around checkConnections makes it tear down instead of
                            // connect. The rest resets preferences and the first-run flags, so the
                            // next pass repeats the startup path: kiosk reset, cloud read, connect
                            // and first ping.
                            mSuspendOperations = true;
                            checkConnections(false);
                            mSuspendOperations = false;
                            stopCloudReadAWS();
                            stopCloudAutoRetry();
                            RTStoredPreferences.writeServerURL("null");
                            RTStoredPreferences.initPrefs();
                            firstRunGetIPFromCloud = true;
                            mFirstGo = true;
                            mFirstRun = true;
                            mSuspendOperations = false;
                        break;

                        default:
                            super.handleMessage(msg);
                    }
                }
            };
            // Starts the polling loop, which re-posts itself from then on.
            mCommandsHandler.postDelayed(mProcessRunnable, mRunnableInterval);

        }

        /**
         * Shows the error notification, then sleeps 2 s on the worker thread, which also delays
         * polling and queued messages by that long.
         */
        private void showCantConnect(String ipToConnectString) {
            RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_err_no_connection, ipToConnectString);
            try {
                //sleep for a couple of seconds in order for the text to be useful
                Thread.sleep(2000);
            } catch (Exception e) {}
        }

        /**
         * Drops the current connection through the suspended branch of checkConnections and
         * restores the previous suspend flag afterwards. It then clears the stored address and any
         * cloud activity. mUserForcedConnect makes the next eligible pass start a new cloud read,
         * and with the address cleared no connection is tried until that read stores one.
         */
        private void forceReadCloudSerialNumber() {
            boolean oldSuspend = mSuspendOperations;
            mSuspendOperations = true;
            checkConnections(false);
            mSuspendOperations = oldSuspend;

            RTStoredPreferences.writeServerURL("null");
            stopCloudAutoRetry();
            stopCloudReadAWS();
            mUserForcedConnect = true;
        }

        /**
         * Returns true when the panel should be treated as offline: either the mismatch retries
         * have accumulated 300000 ms (clamped there) or the cloud auto-retry has reached its
         * maximum duration. The call that creates the helper returns false.
         */
        private boolean panelMightBeOffLine() {
            //If the panel has been in a serial number error state for too long then stop trying and tell the user to check everything.
           boolean result = false;
           if (mPanelPairingAWSCloud == null) {
               mPanelPairingAWSCloud = new PanelPairingAWSCloud(mCtx);
           }  else {
               if (mSerialNumberPanelMisMatchAccumTime >= 300000L) {
                   mSerialNumberPanelMisMatchAccumTime = 300000L;
                   RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_panel_offline, "");
                   result = true;
               } else {
                   PanelPairingAWSCloud.AUTO_RETRY_STATE state = mPanelPairingAWSCloud.checkAutoRetryState();
                   if (state == PanelPairingAWSCloud.AUTO_RETRY_STATE.MAX_CLOUD_LOOKUP_DURATION_REACHED) {
                       RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_panel_offline, "");
                       result = true;
                   }
               }
           }
           return result;
        }

        /**
         * Reports whether a cloud read is still running. A completed read (READ_CLOUD_RECORD_OK)
         * is consumed here: the address is stored, the read is marked stopped and false is
         * returned. States other than the two named ones count as in progress, and the call that
         * creates the helper returns false.
         */
        private boolean isReadCloudInProgressAWS() {

            boolean result = false;

            if (mPanelPairingAWSCloud == null) {
                mPanelPairingAWSCloud = new PanelPairingAWSCloud(mCtx);
            } else {
                PanelPairingAWSCloud.PANEL_PAIRING_STATE state = mPanelPairingAWSCloud.getCloudReadState();
                switch (state) {
                    case READ_CLOUD_NOT_IN_OPERATION:
                        result = false;
                        break;

                    case READ_CLOUD_RECORD_OK:
                        String ip = mPanelPairingAWSCloud.getIPAddr();
                        RTStoredPreferences.writeServerURL(ip);
                        //need to mark as done, not still in progress...
                        mPanelPairingAWSCloud.stopCloudRead();
                        // A completed read can still yield "null". The address then stays unset,
                        // checkSerialNumberState keeps returning false, and the user is told the
                        // serial number was not found.
                        if (ip.equals("null") ) {
                            String serialNumber = RTStoredPreferences.getCachedPanelSerialNumber();
                            RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_serialNO_cantFind, serialNumber);
                        }
                        break;

                    default:
                        result = true;
                        break;
                }
            }
            return result;
        }

        /**
         * Advances the cloud auto-retry after repeated connect failures. When auto-retry is
         * active, a triggered start marks the read as in progress and sets firstRunGetIPFromCloud
         * so the next pass starts a lookup, and an in-progress state advances its countdown; other
         * states are left alone. When it is inactive, untriggered starts it.
         */
        private void checkCloudAutoRetryAWS(boolean untriggered) {
            if (mPanelPairingAWSCloud == null) {
                mPanelPairingAWSCloud = new PanelPairingAWSCloud(mCtx);
            }
            if (mPanelPairingAWSCloud.isAutoRetryActive()) {
                PanelPairingAWSCloud.AUTO_RETRY_STATE state = mPanelPairingAWSCloud.checkAutoRetryState();
                switch (state) {
                    case CLOUD_LOOKUP_TRIGGERED_START:
                        mPanelPairingAWSCloud.setCloudAutoRetryReadInProgress();
                        firstRunGetIPFromCloud = true;
                        break;
                    case CLOUD_LOOKUP_IN_PROGRESS:
                        mPanelPairingAWSCloud.setCloudAutoRetryCountDown();
                        break;
                }
            } else {
                if (untriggered) {
                    mPanelPairingAWSCloud.startCloudAutoRetryInit();
                }
            }
        }

        /**
         * Creates the helper lazily, so this can be called at any time, including on the first
         * polling pass.
         */
        private void stopCloudAutoRetry() {
            if (mPanelPairingAWSCloud == null) {
                mPanelPairingAWSCloud = new PanelPairingAWSCloud(mCtx);
            }
            mPanelPairingAWSCloud.stopCloudAutoRetry();
        }

        /**
         * Creates the helper lazily before stopping its read, so callers never need to check for
         * null.
         */
        private void stopCloudReadAWS() {
            if (mPanelPairingAWSCloud == null) {
                mPanelPairingAWSCloud = new PanelPairingAWSCloud(mCtx);
            }
            mPanelPairingAWSCloud.stopCloudRead();
        }

        /**
         * Starts the address lookup for the cached serial. With useAWSPairing false, RTUtils
         * handles the lookup and is given the command handler. Otherwise the cloud helper's read
         * starts and is later polled by isReadCloudInProgressAWS.
         */
        private void checkSerialNumberCloud() {
          //only triggered after serial number has been deemed to be other than "null".
            if (!RTServiceConstants.useAWSPairing) {
                RTUtils.checkSerialNumberCloud(mCommandsHandler);
                return;
            }
            if (mPanelPairingAWSCloud == null) {
                mPanelPairingAWSCloud = new PanelPairingAWSCloud(mCtx);
            }
            mPanelPairingAWSCloud.startCloudRead();
        }

        /**
         * Central connection step. When suspended, it resets the retry count, leaves kiosk, closes
         * the socket and stops package updates. Otherwise it leaves kiosk and closes the socket if
         * the connection was lost or no address is stored, returning when there is no address. A
         * lost connection is only reported; otherwise createSocket is tried. Success enters kiosk,
         * listens for package changes and stops cloud activity, and failure counts toward the
         * cloud fallback.
         */
        private void checkConnections(boolean connectionLost) {
            boolean ok = false;
            // Every call voids the handshake, so whichever path follows, a new connection must
            // handshake again.
            mHandShaked = false;

            if (mSuspendOperations) {
                mCurrentIPConnectionRetries = 0;
                setKiosk(false, false);
                closeSocket();
                unRegisterPackageChanges();
            } else {
                //retrieve the ip/url to connect to.
                String ipToConnectString = RTStoredPreferences.getServerURL();

               // Kiosk is dropped before any attempt and turned on again only after a successful
               // connect below.
               setKiosk(false, false);

                if (connectionLost || ipToConnectString.equals("null")) {
                    closeSocket();
                    unRegisterPackageChanges();
                    if (ipToConnectString.equals("null")) {
                        return;
                    }
                }

                // The connectionLost path does not reconnect here; the next polling pass sees
                // mClientSocket null and calls this method with false.
                if (connectionLost) {
                    showCantConnect(ipToConnectString);
                } else {
                    RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_Trying_to_connect, ipToConnectString);
                    ok = createSocket();
                    if (ok) {
                        mCurrentIPConnectionRetries = 0;
                        setKiosk(true, false);
                        registerForPackageChanges();
                        RTAndroidNotifications.showNotification(mCtx, RTServiceConstants.RTNotif_State_connected, ipToConnectString);
                        stopCloudReadAWS(); //stop out read process from the cloud once we're connected to the socket server.
                        stopCloudAutoRetry(); //reset any retry in progress once connected.
                    } else {
                        unRegisterPackageChanges();
                        showCantConnect(ipToConnectString);
                        stopCloudReadAWS(); //stop the read process from the cloud after a failed connection attempt.
                        // Example: three failures in a row bring the counter to 3 and call
                        // checkCloudAutoRetryAWS(true). A fourth failure clamps it back to 3 and
                        // calls it again, until a success resets it to 0.
                        mCurrentIPConnectionRetries++;
                        if (mCurrentIPConnectionRetries >= MAX_IP_CONNECTION_RETRIES_BEFORE_TRIGGER_CLOUD_LOOKUP) {
                            mCurrentIPConnectionRetries = MAX_IP_CONNECTION_RETRIES_BEFORE_TRIGGER_CLOUD_LOOKUP;
                            checkCloudAutoRetryAWS(true);
                        }
                    }
                }
            }
        }

        /**
         * A BitmapDrawable icon reuses its bitmap. Any other drawable is drawn at its intrinsic
         * size into a new ARGB_8888 bitmap, so each AppInfo ends up with a bitmap to encode.
         */
        private void copyIconToBitmap(AppInfo aApp) {
            if (aApp.icon instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) aApp.icon;
                aApp.bMap = bd.getBitmap();
            } else {
                Bitmap bitmap = Bitmap.createBitmap(aApp.icon.getIntrinsicWidth(), aApp.icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                aApp.icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                aApp.icon.draw(canvas);
                aApp.bMap = bitmap;
            }
        }

        /**
         * Computes a checksum over launcher apps that have an icon and are not excluded. The
         * source per app is label (prefixed for settings and update apps) + package name + device
         * type ID, with the app count appended. Example: apps A (package a) and B (package b) with
         * ID 7 give "Aa7Bb72". processMessage compares the result with a request's checksum to
         * skip resending the list.
         */
        public void calcLocalAppStats(Context aContext, RTMessageAndroidAppsStats aMessage) {

            int gotApps = 0;
            PackageManager pm = aContext.getPackageManager();
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);
            String appState = Integer.toString(RTUtils.getAppDeviceAndTypeID());

            String checkSumSource = "";
            for (ResolveInfo ri:availableActivities) {
                Drawable icon = ri.activityInfo.loadIcon(pm);
                // Apps without an icon are left out here and in getLocalApplications alike, so the
                // count and checksum describe the same set as the list that is sent.
                if (icon != null) {
                    if (!RTUtils.excludeApp(ri.activityInfo.packageName)) {
                        gotApps++;
                        String appName = ri.loadLabel(pm).toString();
                        if (RTUtils.isSettingsApp(ri.activityInfo.packageName)) {
                            appName = "ActivConnect " + appName;
                        }
                        if (RTUtils.isUpdateApp(ri.activityInfo.packageName)) {
                                appName = "ActivConnect " + appName;
                        }
                        checkSumSource = checkSumSource + appName + ri.activityInfo.packageName + appState;
                    }
                }
            }
            checkSumSource = checkSumSource + Integer.toString(gotApps);
            String cs = RTUtils.generateCheckSum(checkSumSource);
            aMessage.setAppListCheckSum(cs);
            aMessage.setTotalApps(gotApps);
        }

        /**
         * Rebuilds localAppList with every non-excluded launcher activity whose icon loads, using
         * the same label prefixes as calcLocalAppStats. There is one entry per launcher activity,
         * so a package with two launcher activities appears twice.
         */
        public void getLocalApplications(Context aContext) {

            PackageManager pm = aContext.getPackageManager();
            localAppList.clear();

            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);

            for (ResolveInfo ri : availableActivities) {

                if (!RTUtils.excludeApp(ri.activityInfo.packageName)) {

                    String appName = ri.loadLabel(pm).toString();
                    AppInfo ai = new AppInfo();
                    ai.processName = ri.activityInfo.processName;

                    if (RTUtils.isSettingsApp(ri.activityInfo.packageName)) {
                        appName = "ActivConnect " + appName;
                    }
                    if (RTUtils.isUpdateApp(ri.activityInfo.packageName)) {
                        appName = "ActivConnect " + appName;
                    }

                    ai.label = appName;
                    ai.packageName = ri.activityInfo.packageName;
                    // The icon is turned into a bitmap straight away, so encoding a message later
                    // needs no PackageManager calls.
                    ai.icon = ri.activityInfo.loadIcon(pm);

                    if (ai.icon != null) {
                        copyIconToBitmap(ai);
                        localAppList.add(ai);
                    }
                }
            }
        }

        /**
         * Every outgoing message passes through here as one JSON line; the boolean is the send
         * result, which callers use to trigger checkConnections(true).
         */
        public boolean publishMessageObject(RTAbstractMessage aMessage) {
            return sendDataToServer(aMessage.toJson());
        }

        /**
         * Sends the app count and checksum as a PRODUCER_SEND_APP_STATS message; false means the
         * write failed.
         */
        public boolean sendAppsStats() {
           RTMessageAndroidAppsStats msgObj = new RTMessageAndroidAppsStats(RTMessageTypes.enums.PRODUCER_SEND_APP_STATS);
            calcLocalAppStats(mCtx, msgObj);
            return publishMessageObject(msgObj);
        }

        /**
         * Where isRunningOnAcon is set, force-stops the package with the am shell command,
         * skipping the service's own package. It then waits 500 ms and resends the running-app
         * list so the server sees the change. Failures are only logged, and on other devices this
         * does nothing.
         */
        public void closeApp(String pkg) {
            if (RTUtils.isRunningOnAcon) {
                //Kill the process
                if (pkg.equalsIgnoreCase(RTUtils.ourPackageName)) {
                    return;
                }
                final String[] cmd = {"am", "force-stop", pkg};
                try {
                    Process proc = Runtime.getRuntime().exec(cmd);
                    proc.waitFor();
                    proc.destroy();
                    Thread.sleep(500);
                    getRunningAppsACON();
                } catch (Exception e) {
                    Log.e(TAG, "forceStop: There was an error stopping the package - " + pkg, e);
                }
            }
        }

        /**
         * Returns the first localAppList index whose package matches ignoring case, or -1 when
         * nothing matches. The service's own package always gives -1, which keeps it out of
         * running-app reports.
         */
        private int getRunningAppIdx(String packageName) {
            int res = -1;
            if (packageName.equalsIgnoreCase(RTUtils.ourPackageName)) {
                return res;
            }

            for( int i = 0; i < localAppList.size(); i++ ) {
             if (localAppList.get(i).packageName.equalsIgnoreCase(packageName)) {
                 res = i;
                 break;
             }
            }
            return res;
        }

        /**
         * Tests whether the package is in the process's package list, comparing exactly with case.
         */
        private boolean doesProcessInfoHavePackage(String packageMightBeRunning, ActivityManager.RunningAppProcessInfo activityProcess) {
            String[] thisPkgList = activityProcess.pkgList;
            for (String pkg: thisPkgList) {
                if (pkg.equals(packageMightBeRunning)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first entry whose process name matches ignoring case, or null; localAppList
         * must be current.
         */
        public AppInfo getResolveInfoForActivityProcess(String activityProcessName) {
            AppInfo result = null;
            for (AppInfo item : localAppList) {
                if (item.processName.equalsIgnoreCase(activityProcessName)) {
                    result = item;
                    break;
                }
            }
            return result;
        }

        /**
         * Reports running apps where isRunningOnAcon is set. It refreshes localAppList and sends
         * STARTED. Then, for each of up to 100 running tasks and each running process, an app
         * whose process hosts the task's base package and maps to a known entry is sent once as
         * APP_INFO_RUNNING, and FINISHED closes the list. Any failed send drops the connection and
         * ends the report.
         */
        public void getRunningAppsACON() {
            getLocalApplications(mCtx);
            boolean ok = publishMessageObject(new RTMessageCommand(RTMessageTypes.enums.PRODUCER_STARTED_SENDING_APP_LIST_RUNNING_TO_CONSUMER));
            if (!ok) {
                checkConnections(true);
                return;
            }

            // Removes duplicates, since the nested loop can match the same package through several
            // tasks or processes.
            List<String> alreadyHaveSentList = new ArrayList<>();

            runningAppList.clear();

            int deviceTypeID = RTUtils.getAppDeviceAndTypeID();

            //This gets those running activities with launcher categories.
            ActivityManager am = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(100);
            List<ActivityManager.RunningAppProcessInfo> runningActivityProcesses = am.getRunningAppProcesses();
            //this gets those processes currently running with a launcher activity.
            for (ActivityManager.RunningTaskInfo task: taskInfo) {

                for (ActivityManager.RunningAppProcessInfo activityProcess : runningActivityProcesses) {

                    ComponentName cn = task.baseActivity;
                    String packageMightBeRunning = cn.getPackageName();
                    // Tasks of the service's own package are skipped.
                    if ( packageMightBeRunning.equalsIgnoreCase(mCtx.getPackageName()) ) {
                        continue;
                    }

                    //does this running activity process contain our package
                    boolean hasPackage = doesProcessInfoHavePackage(packageMightBeRunning, activityProcess);
                    if (hasPackage) {
                        //this app is a launchable compatible app. Complete the model.
                        AppInfo ai = getResolveInfoForActivityProcess(activityProcess.processName);
                        if (ai != null) {
                            //have I got this app in the list already ?
                            int i = getRunningAppIdx(packageMightBeRunning);
                            // The entry is fetched again by package name. The process match only
                            // confirms the app is in the launcher list, and the package lookup
                            // also excludes the service itself.
                            if (i != -1) {
                                ai = localAppList.get(i);
                                //if not send it over !
                                if (!alreadyHaveSentList.contains(ai.packageName)) {
                                    alreadyHaveSentList.add(ai.packageName);
                                    RTMessageAndroidAppInfoRunning appInfoMessage = new RTMessageAndroidAppInfoRunning(RTMessageTypes.enums.PRODUCER_APP_INFO_RUNNING);
                                    appInfoMessage.setAppDeviceAndTypeID(deviceTypeID);
                                    appInfoMessage.setLabel(ai.label);
                                    appInfoMessage.setPackageName(ai.packageName);
                                    appInfoMessage.encodeBitMapToBase64(ai.bMap);
                                    ok = publishMessageObject(appInfoMessage);
                                    if (!ok) {
                                        checkConnections(true);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The closing marker is sent only after every matched app went out without a send
            // failure.
            ok = publishMessageObject(new RTMessageCommand(RTMessageTypes.enums.PRODUCER_FINISHED_SENDING_APP_LIST_RUNNING_TO_CONSUMER));
            if (!ok) {
                checkConnections(true);
                return;
            }
        }

        /**
         * Calls the wrong-panel alert with true; checkMismatchSerial calls it with false when the
         * serials differ.
         */
        public void clearPanelMisMatchNotification() {
            RTAndroidNotifications.showNotificationAlertWrongPanel(mCtx, true);
        }

        /**
         * Compares the handshake reply's checksum field with the cached serial, ignoring case. On
         * a difference it raises the wrong-panel alert and returns true; otherwise it clears the
         * alert and returns false.
         */
        public boolean checkMismatchSerial(String checkSum, int total) {
            String serialNumberOurCache = RTStoredPreferences.getCachedPanelSerialNumber();
            if (!serialNumberOurCache.equalsIgnoreCase(checkSum)) {
                RTAndroidNotifications.showNotificationAlertWrongPanel(mCtx, false);
                return true;
            } else {
                clearPanelMisMatchNotification();
            }
            return false;
        }

        /**
         * The handshake reuses the app-stats message: the checksum field carries the cached panel
         * serial and the total is fixed at 1. processMessage checks the reply.
         */
        public void sendHandShake() {
            RTMessageAndroidAppsStats msg = new RTMessageAndroidAppsStats(RTMessageTypes.enums.PRODUCER_HANDSHAKE);
            String serialNumberOurCache = RTStoredPreferences.getCachedPanelSerialNumber();
            // The panel serial travels in the checksum field, and checkMismatchSerial reads the
            // same field from the reply.
            msg.setAppListCheckSum(serialNumberOurCache);
            msg.setTotalApps(1);
            boolean ok = publishMessageObject(msg);
            if (!ok) {
                checkConnections(true);
                return;
            }
        }

        /**
         * Reports recently used apps. Where isRunningOnAcon is set, the running-task path is used
         * instead. Elsewhere usage access is required; without it an alert is shown and nothing is
         * sent, not even the STARTED/FINISHED pair.
         */
        public void sendAppsMessageRunning() {

            if (RTUtils.isRunningOnAcon) {
                getRunningAppsACON();
                return;
            } else {
                getLocalApplications(mCtx);
            }

            //This method send the apps running based on what we know the user has launched recently
            boolean ok = true;
            boolean permission = RTUtils.usageAccessGranted(mCtx);

            if (!permission) {
                RTAndroidNotifications.showNotificationAlert(mCtx, false);
                return;
            } else {
                RTAndroidNotifications.showNotificationAlert(mCtx, true);

                //The assumption is that the last app launched if this single item is picked up as recent use is the terminating app.
                String pkgName = RTUtils.ourPackageName;
                // Brings the service's own app to the front, then waits 500 ms so it is recorded
                // as the latest app used before usage stats are queried.
                Intent intent = mCtx.getPackageManager().getLaunchIntentForPackage(pkgName);
                mCtx.startActivity(intent);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {}

                //This gets apps recently used / running.
                ok = publishMessageObject(new RTMessageCommand(RTMessageTypes.enums.PRODUCER_STARTED_SENDING_APP_LIST_RUNNING_TO_CONSUMER));
                if (!ok) {
                    checkConnections(true);
                    return;
                }

                runningAppList.clear();

                UsageStatsManager mgr = (UsageStatsManager) mCtx.getSystemService(Context.USAGE_STATS_SERVICE);
                long endTime = System.currentTimeMillis();
                // Queries daily-interval usage stats for a window that ends now and starts 2000 ms
                // earlier; each returned package found in localAppList is sent as running.
                long beginTime = endTime - 2000;

                List<UsageStats> stats  = mgr.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);

                int howMany = stats != null ? stats.size() : 0;
                if (howMany > 0) {
                    // Keyed by last-used time, so of two apps with the same timestamp the map
                    // keeps only the later one, though both are still sent.
                    SortedMap<Long, UsageStats> statsMap = new TreeMap<Long, UsageStats>();
                    int deviceTypeID = RTUtils.getAppDeviceAndTypeID();
                    for (UsageStats stat : stats) {
                        statsMap.put(stat.getLastTimeUsed(), stat);
                        String packageNameForThisApp = stat.getPackageName();
                        // There is no duplicate check here; each UsageStats entry whose package is
                        // known produces one message.
                        int idx = getRunningAppIdx(packageNameForThisApp);
                        if (idx != -1) {
                            RTMessageAndroidAppInfoRunning appInfoMessage = new RTMessageAndroidAppInfoRunning(RTMessageTypes.enums.PRODUCER_APP_INFO_RUNNING);
                            AppInfo ai = localAppList.get(idx);
                            appInfoMessage.setAppDeviceAndTypeID(deviceTypeID);
                            appInfoMessage.setLabel(ai.label);
                            appInfoMessage.setPackageName(ai.packageName);
                            appInfoMessage.encodeBitMapToBase64(ai.bMap);
                            ok = publishMessageObject(appInfoMessage);
                            if (!ok) {
                                checkConnections(true);
                                return;
                            }
                        }
                    }

                    if (!statsMap.isEmpty()) {
                        UsageStats mostRecent = statsMap.get(statsMap.lastKey());
                        String pkg = mostRecent.getPackageName();
                    }
                }
            }
            // Reached after the usage-stats list is sent, or when no stats came back, so the
            // server still receives a closing marker in those cases.
            ok = publishMessageObject(new RTMessageCommand(RTMessageTypes.enums.PRODUCER_FINISHED_SENDING_APP_LIST_RUNNING_TO_CONSUMER));
            if (!ok) {
                checkConnections(true);
                return;
            }
        }

        /**
         * Full app-list transfer: refreshes localAppList, sends STARTED carrying the count and
         * checksum, one APP_INFO per app with its base64 icon, then FINISHED. The first failed
         * send drops the connection and abandons the rest, so the server then gets no FINISHED.
         */
        public void sendAppsMessageCommands() {

            getLocalApplications(mCtx);

            //build an apps stats message
            boolean ok = true;
            int deviceTypeID;
            RTMessageAndroidAppsStats msg = new RTMessageAndroidAppsStats(RTMessageTypes.enums.PRODUCER_STARTED_SENDING_APP_LIST_TO_CONSUMER);
            calcLocalAppStats(mCtx, msg);
            ok = publishMessageObject(msg);
            if (!ok) {
                checkConnections(true);
                return;
            }

            deviceTypeID = RTUtils.getAppDeviceAndTypeID();

            // Sends in localAppList order, one message per launcher activity, so a package with
            // two launcher activities is sent twice.
            for (int i =0; i<localAppList.size(); i++) {
                RTMessageAndroidAppInfo amsg = new RTMessageAndroidAppInfo(RTMessageTypes.enums.PRODUCER_APP_INFO);
                AppInfo ai = localAppList.get(i);
                amsg.setAppDeviceAndTypeID(deviceTypeID);
                amsg.setLabel(ai.label);
                amsg.setPackageName(ai.packageName);
                amsg.encodeBitMapToBase64(ai.bMap);
                ok = publishMessageObject(amsg);
                if (!ok) {
                    checkConnections(true);
                    return;
                }
            }
            ok = publishMessageObject(new RTMessageCommand(RTMessageTypes.enums.PRODUCER_FINISHED_SENDING_APP_LIST_TO_CONSUMER));
            if (!ok) {
                checkConnections(true);
                return;
            }
        }

        /**
         * Parses one JSON line and dispatches on the concrete message class; lines the factory
         * cannot turn into an object (null) and unknown classes are ignored. Handshake replies
         * drive the serial-mismatch logic, get-apps compares checksums, launch and close act on a
         * target package, and get-running sends the running list.
         */
        private void processMessage(String messageAsJson) {
            boolean ok = true;
            String targetPackageName = "";

            RTAbstractMessage message = RTMessageObjectFactory.createObjectFromJson(messageAsJson);
            if (message != null) {
                if (message.getConcreteClassName().equals(RTMessageAndroidAppsStats.getClassName())) {
                    RTMessageAndroidAppsStats stats = (RTMessageAndroidAppsStats) message;
                    // Among app-stats messages, only handshake replies are acted on.
                    if (stats.getMessageTypeEnum() == RTMessageTypes.enums.PRODUCER_HANDSHAKE) {
                        mHandShaked = true;
                        boolean serialNumberIsNotInAgreement = checkMismatchSerial(stats.getAppListCheckSum(), stats.getTotalApps());
                        if (serialNumberIsNotInAgreement) {
                            // Trace: the first bad reply sets the count to 1 and zeroes the
                            // accumulated time, then disconnects with suspend forced so
                            // checkConnections tears down instead of retrying. The next polling
                            // pass calls processSerialNumberMismatch, which forces a cloud
                            // re-read.
                            mSerialNumberPanelMisMatchRetryCount++;
                            if (mSerialNumberPanelMisMatchRetryCount == 1) {
                                //reset the accumulated time on the 1st retry only.
                                mSerialNumberPanelMisMatchAccumTime = 0;
                            }
                            mSuspendOperations = true;
                            checkConnections(false);
                            mSuspendOperations = false;
                        } else {
                            // A matching reply clears any earlier mismatch retries.
                            initMisMatch();
                        }
                    }
                }
                else if (message.getConcreteClassName().equals(RTMessageAndroidGetAppsList.getClassName())) {
                    RTMessageAndroidGetAppsList req = (RTMessageAndroidGetAppsList)message;
                    RTMessageAndroidAppsStats stats = new RTMessageAndroidAppsStats(RTMessageTypes.enums.PRODUCER_SEND_APP_STATS);
                    calcLocalAppStats(mCtx, stats);
                    // A match needs the two checksums to be equal and non-empty. Then only
                    // PRODUCER_SENT_LOCAL_CACHE_MATCHES is sent; otherwise the full list goes out.
                    if (stats.getAppListCheckSum().equals(req.getClientAppListCheckSum()) && (stats.getAppListCheckSum().length() != 0)) {
                        ok = publishMessageObject(new RTMessageCommand(RTMessageTypes.enums.PRODUCER_SENT_LOCAL_CACHE_MATCHES));
                        if (!ok) {
                            checkConnections(true);
                            return;
                        }
                    } else {
                        sendAppsMessageCommands();
                    }
                }
                else if (message.getConcreteClassName().equals(RTMessageAndroidAppLaunch.getClassName())) {
                    targetPackageName = ((RTMessageAndroidAppLaunch)message).getTargetPackageName();
                    try {
                        // Any exception while resolving or starting the launch intent is logged,
                        // and the loop carries on.
                        Intent intent = mCtx.getPackageManager().getLaunchIntentForPackage(targetPackageName);
                        mCtx.startActivity(intent);
                    } catch (Exception e) {
                        Log.d(TAG, "Launch " + targetPackageName + " issue. Deleted?");
                        e.printStackTrace();
                    }
                }
                else if (message.getConcreteClassName().equals(RTMessageAndroidGetAppsRunning.getClassName())) {
                    // Goes through the usage-stats path or the running-task path, depending on the
                    // device type.
                    sendAppsMessageRunning();
                }
                else if (message.getConcreteClassName().equals(RTMessageAndroidAppClose.getClassName())) {
                    // closeApp acts only where isRunningOnAcon is set and never on the service's
                    // own package.
                    targetPackageName = ((RTMessageAndroidAppClose)message).getTargetPackageName();
                    closeApp(targetPackageName);
                }
            }
        }

        /**
         * Sends PRODUCER_APP_REFRESH after a package change; false makes the RESEND_APPS handler
         * drop the connection.
         */
        private boolean sendAppsRefresh() {

            RTMessageAndroidAppsRefresh msg = new RTMessageAndroidAppsRefresh(RTMessageTypes.enums.PRODUCER_APP_REFRESH);
            return publishMessageObject(msg);
        }
    }

}
