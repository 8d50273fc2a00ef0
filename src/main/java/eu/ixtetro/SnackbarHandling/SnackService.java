/*
 * Runs as a started service that queues snackbar requests in the database and sends each one by
 * broadcast to whichever targeted screen is currently running. Each command carries an order code
 * under Service_Order_Key: a show order stores and broadcasts a snackbar, a confirmation removes
 * it, a resume notice schedules pending ones, and a refresh order records the latest start id. A
 * background thread waits, reads one pending snackbar, drops it if expired, or sends it back to
 * this service as a new show order. Database access is serialized on DatabaseAdapterGuard, and
 * screen status is read under its Storage guards.
 */
package eu.ixtetro.SnackbarHandling;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import eu.ixtetro.NativeMedAbbrev.DatabaseAdapterStat;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrev.StorageEnum;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class SnackService extends Service {

    public static final String Service_Order_Key = "ServiceOrderKey";
    public static final String Custom_Snackbar_Extra = "CustSnackEx";
    public static final int SnackService_Show_Order = 1;
    public static final int SnackService_OnResume_Info = 2;
    public static final int SnackService_Show_Confirmation = 3;
    public static final int SnackService_Refresh_Recent_Instance = 4;

    /**
     * Guards the one-time database setup in onStartCommand; it is cleared when the service is
     * destroyed or its task is removed.
     */
    private boolean serviceIsRunning = false;
    /**
     * Start id of the last refresh order, or -1 before any arrives; it is used to stop the
     * previous instance after each handled order.
     */
    private int IDofMostRecentStartCommand = -1;

    /**
     * At most one pending-snack thread is kept; a new one starts only when this is null or no
     * longer running.
     */
    private HandlePendingSnacksThread handlePendingSnacksThread = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Initialises the shared database adapter once per running service, with the language
        // string taken from resources.
        if (!serviceIsRunning) {
            serviceIsRunning = true;
            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                DatabaseAdapterStat.Init(getApplicationContext(), getResources().getString(R.string.language));
            }
        }

        if (intent != null && intent.hasExtra(Service_Order_Key)) {
            switch (intent.getIntExtra(Service_Order_Key, -1)) {
                case (SnackService_Show_Order): {
                    // Interrupting the thread during its sleep ends it before it reads the
                    // database, so only this newer order is handled now.
                    if (handlePendingSnacksThread != null) {
                        handlePendingSnacksThread.interrupt();
                    }
                    //SHOW_SNACK_ORDER
                    showSnackbarIfPossible((CustomSnackbar) intent.getParcelableExtra(Custom_Snackbar_Extra), startId);
                    // Queues a refresh order to itself so that the start id of that later command
                    // is recorded as the most recent one.
                    Intent it = new Intent(getApplicationContext(), SnackService.class);
                    it.putExtra(Service_Order_Key, SnackService_Refresh_Recent_Instance);
                    startService(it);
                    // stopSelfResult stops the service only if the given id is still the latest
                    // start id, so a stale id has no effect.
                    if (IDofMostRecentStartCommand != -1) stopSelfResult(IDofMostRecentStartCommand);
                    // If the process is killed, the system restarts the service and redelivers
                    // this intent.
                    return START_REDELIVER_INTENT;
                }
                case (SnackService_Show_Confirmation): {
                    if (handlePendingSnacksThread != null) {
                        handlePendingSnacksThread.interrupt();
                    }
                    //remove the confirmed snack from db and handle the remaining pending ones
                    handleShowConfirmation((CustomSnackbar) intent.getParcelableExtra(Custom_Snackbar_Extra), startId);
                    Intent it = new Intent(getApplicationContext(), SnackService.class);
                    it.putExtra(Service_Order_Key, SnackService_Refresh_Recent_Instance);
                    startService(it);
                    if (IDofMostRecentStartCommand != -1) stopSelfResult(IDofMostRecentStartCommand);
                    return START_REDELIVER_INTENT;
                }
                // Unlike the show and confirmation orders, this does not interrupt a running
                // thread; it starts one only if none is running.
                case (SnackService_OnResume_Info): {
                    //parent set resumed status - handle to show pending snacks or confirmation
                    handleOnResumeInfo();
                    Intent it = new Intent(getApplicationContext(), SnackService.class);
                    it.putExtra(Service_Order_Key, SnackService_Refresh_Recent_Instance);
                    startService(it);
                    if (IDofMostRecentStartCommand != -1) stopSelfResult(IDofMostRecentStartCommand);
                    return START_NOT_STICKY;
                }
                case (SnackService_Refresh_Recent_Instance): {
                    //hold the id of most recent service instance
                    IDofMostRecentStartCommand = startId;
                    break;
                }
                default:{}
            }
        }
        if (intent != null && !intent.hasExtra(Service_Order_Key)) {
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        serviceIsRunning = false;
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        serviceIsRunning = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Deletes the confirmed snackbar from the pending table, then lets the thread pick the next
     * pending one after its delay.
     */
    private void handleShowConfirmation(CustomSnackbar snackbar, int serviceStartID) {
        synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
            DatabaseAdapterStat.Instance().removePendingSnackbar(snackbar);
        }
        if (handlePendingSnacksThread == null || !handlePendingSnacksThread.isRunning) {
            handlePendingSnacksThread = new HandlePendingSnacksThread(this);
            handlePendingSnacksThread.start();
        }
        stopSelfResult(serviceStartID);
    }

    private void handleOnResumeInfo() {
        //perform handling of DB with pending snacks
        if (handlePendingSnacksThread == null || !handlePendingSnacksThread.isRunning) {
            handlePendingSnacksThread = new HandlePendingSnacksThread(this);
            handlePendingSnacksThread.start();
        }
    }

    /**
     * The snackbar is always stored as pending first, so it stays stored until it is confirmed or
     * found expired, even if no screen can show it now.
     */
    private void showSnackbarIfPossible(CustomSnackbar snackToShow, int serviceStartID) {
        synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
            DatabaseAdapterStat.Instance().addPendingSnackbar(snackToShow);
        }
        boolean inForeground;
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
            if (Storage.getInstance().baseBrowserActivityStatus == StorageEnum.ACTIVITY_RUNNING) {
                inForeground = true;
            } else {
                inForeground = false;
            }
        }
        // The base browser is checked first: an ALL_ACTIVITIES snackbar goes only there, and
        // reaches the ad web viewer only when the base browser is not running.
        if (inForeground && (snackToShow.getActivityEnum() == ActivitiesEnum.ALL_ACTIVITIES || snackToShow.getActivityEnum() == ActivitiesEnum.BASE_BROWSER) ) {
            Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
            broadcastIntent.putExtra("MethodName", "ShowSnack");
            broadcastIntent.putExtra("CustomSnackbar", snackToShow);
            sendBroadcast(broadcastIntent);
        } else {
            synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
                if (Storage.getInstance().adWebViewerActivityStatus == StorageEnum.ACTIVITY_RUNNING) {
                    inForeground = true;
                } else {
                    inForeground = false;
                }
            }
            if (inForeground && (snackToShow.getActivityEnum() == ActivitiesEnum.ALL_ACTIVITIES || snackToShow.getActivityEnum() == ActivitiesEnum.AD_WEB_VIEWER)) {
                Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.AWVReceiver");
                broadcastIntent.putExtra("MethodName", "ShowSnack");
                broadcastIntent.putExtra("CustomSnackbar", snackToShow);
                sendBroadcast(broadcastIntent);
            }
        }
        stopSelfResult(serviceStartID);
    }

    /**
     * Waits two seconds, then takes one pending snackbar from the database and either re-sends it
     * as a show order or drops it if expired.
     */
    private static class HandlePendingSnacksThread extends Thread {
        volatile public boolean isRunning = false;
        /**
         * Because this is static, each new thread replaces the service reference seen by all
         * threads; it is held weakly so a thread does not keep a destroyed service alive.
         */
        private static WeakReference<SnackService> parentRef = null;

        public HandlePendingSnacksThread(SnackService snackService){
            parentRef = new WeakReference<SnackService>(snackService);
        }

        @Override
        public void run() {
            try {
                isRunning = true;
                //wait 2 seconds before handling pending snacks
                Thread.sleep(2000);
                handlePendingSnackbarFromDB();
                isRunning = false;
            } catch (InterruptedException e) {
                isRunning = false;
                e.printStackTrace();
            }
        }

        private void handlePendingSnackbarFromDB() throws InterruptedException {
            Thread.sleep(200);

            CustomSnackbar customSnackbar = null;
            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                customSnackbar = DatabaseAdapterStat.Instance().getPendingSnackbar();
            }

            Thread.sleep(200);

            if (customSnackbar != null) {
                // Example: with validUntil 1000 and a current time of 1500, the snackbar is
                // expired; INFINITE (-2) and APP_DESTROY (-21) skip the time check, while any
                // other negative value always counts as expired.
                if (customSnackbar.getValidUntil() == CustomSnackbar.INFINITE || customSnackbar.getValidUntil() == CustomSnackbar.APP_DESTROY || Calendar.getInstance().getTimeInMillis() <= customSnackbar.getValidUntil()) {
                    Thread.sleep(200);

                    SnackService parent = null;
                    if (parentRef != null){
                        parent = parentRef.get();
                        Thread.sleep(200);
                    }
                    // If the service has been collected, the valid snackbar stays pending and
                    // nothing is sent.
                    if (parent != null) {
                        //start snackservice to show snackbar with it's own time counting
                        Intent it = new Intent(parent.getApplicationContext(), SnackService.class);
                        Thread.sleep(200);
                        it.putExtra(Service_Order_Key, SnackService_Show_Order);
                        Thread.sleep(200);
                        it.putExtra(Custom_Snackbar_Extra, customSnackbar);
                        Thread.sleep(200);
                        // The show order passes the snackbar through showSnackbarIfPossible again,
                        // which adds it to pending storage and broadcasts it if a target screen is
                        // running.
                        parent.startService(it);
                    }

                } else {
                    Thread.sleep(200);

                    // Removes only this expired entry; the call below then reads the next one.
                    synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                        DatabaseAdapterStat.Instance().removePendingSnackbar(customSnackbar);
                    }

                    Thread.sleep(200);

                    // Recursion continues until a valid snack or an empty table is reached.
                    handlePendingSnackbarFromDB();
                }
            }
        }
    }
}
