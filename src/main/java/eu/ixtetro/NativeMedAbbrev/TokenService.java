/*
 * Responds to Firebase instance token refreshes so that the current token ends up in the Realtime
 * Database under the user's key. On API 23 and later, a refresh schedules a job for
 * GetTokenJobService. Below that, it starts InnerTokenService, whose InitializeThread reads the
 * token and sends it back to the service as a second command handled by a TokenSaveThread. The
 * service tracks its start ids in runningIDs and uses a separate marker command to remember the
 * latest start id, stopping older ids as work ends.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import eu.ixtetro.FirebaseToken.GetTokenJobService;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**Service keeping in eye if Firebase token change happened.
 *
 */

public class TokenService extends FirebaseInstanceIdService {
    /**
     * Command codes carried in the Service_Order_Key extra: Service_Initialize reads the token,
     * Service_Token_Pass saves the token in Token_Extra, and Service_Refresh_Recent_Instance only
     * records the latest start id.
     */
    public static final int Service_Initialize = 1;
    public static final String Service_Order_Key = "ServiceOrderKey";
    public static final int Service_Token_Pass = 2;
    private static final int Service_Refresh_Recent_Instance = 4;
    private static final String Token_Extra = "TokenPass";

    @Override
    public void onTokenRefresh() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(jobScheduler!=null) {
                // Fixed job id 11112, so a later refresh scheduling the same id replaces a pending
                // job. The job needs any network and must run within 2*60*1000 = 120000 ms.
                JobInfo jobInfo = new JobInfo.Builder(11112, new ComponentName(this, GetTokenJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setOverrideDeadline(2*60 * 1000)
                        .build();
                jobScheduler.schedule(jobInfo);
            }
        }else {
            // Below API 23, the work runs in InnerTokenService, started with the initialize
            // command.
            Intent startHandlingService = new Intent(getApplicationContext(), InnerTokenService.class);
            startHandlingService.putExtra(Service_Order_Key, Service_Initialize);
            startService(startHandlingService);
        }

    }

    /**
     * Started service that runs token work on background threads. Its fields are used both by
     * onStartCommand on the main thread and by worker threads through their weak parent reference.
     */
    public static class InnerTokenService extends Service{
        /**
         * Start id of the latest marker command, or -1 before any marker has arrived.
         */
        private int IDofMostRecentStartCommand = -1;
        private InitializeThread initializeThread = null;
        private TokenSaveThread tokenSaveThread = null;
        /**
         * Start ids that have not yet been stopped; the list is created on the first command.
         */
        private List<Integer> runningIDs = null;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (runningIDs == null) {
                runningIDs = new ArrayList<>();
            }
            if (intent != null && intent.hasExtra(Service_Order_Key)) {
                switch (intent.getIntExtra(Service_Order_Key, -1)) {
                    case Service_Initialize:
                        runningIDs.add(startId);
                        serviceInitializeMethod(startId);
                        // start a fresh instance marker and stop the previous one
                        Intent restartIntent = new Intent(getApplicationContext(), InnerTokenService.class);
                        restartIntent.putExtra(Service_Order_Key, Service_Refresh_Recent_Instance);
                        startService(restartIntent);
                        // At this point the field still holds the previous marker, because the
                        // marker just requested is delivered only after this call returns.
                        // stopSelfResult ends the service only when the given id is the latest
                        // start id received.
                        if(IDofMostRecentStartCommand!=-1){
                            if(runningIDs!=null) {
                                runningIDs.remove(Integer.valueOf(IDofMostRecentStartCommand));
                            }
                            stopSelfResult(IDofMostRecentStartCommand);
                        }
                        // START_REDELIVER_INTENT has the system redeliver this intent if the
                        // process is killed before this id is stopped.
                        return START_REDELIVER_INTENT;
                    case Service_Token_Pass:
                        runningIDs.add(startId);
                        serviceTokenPassMethod(intent.getStringExtra(Token_Extra),startId);
                        // Same marker step as for the initialize command.
                        Intent restartI = new Intent(getApplicationContext(), InnerTokenService.class);
                        restartI.putExtra(Service_Order_Key, Service_Refresh_Recent_Instance);
                        startService(restartI);
                        if(IDofMostRecentStartCommand!=-1) {
                            if(runningIDs!=null) {
                                runningIDs.remove(Integer.valueOf(IDofMostRecentStartCommand));
                            }
                            stopSelfResult(IDofMostRecentStartCommand);
                        }
                        return START_REDELIVER_INTENT;
                    // Markers do no work; their id is the one the next work command stops and the
                    // one myServiceStopper may stop with.
                    case Service_Refresh_Recent_Instance:
                        runningIDs.add(startId);
                        IDofMostRecentStartCommand = startId;
                        return START_NOT_STICKY;
                    default:
                        return START_NOT_STICKY;
                }
            }
            // Null intents and missing or unknown codes return START_NOT_STICKY without recording
            // their start id.
            return START_NOT_STICKY;
        }

        @Override
        @Nullable
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Called when TokenSaveThread finishes. With exactly two tracked ids, it stops with the
         * marker id and leaves runningIDs unchanged; otherwise it removes its own id and stops
         * with that.
         */
        private void myServiceStopper(int serviceID){
            if(runningIDs!=null && runningIDs.size()==2){
                stopSelfResult(IDofMostRecentStartCommand);
            }else {
                if(runningIDs!=null) {
                    runningIDs.remove(Integer.valueOf(serviceID));
                }
                stopSelfResult(serviceID);
            }
        }

        /**
         * Replaces any earlier InitializeThread, interrupting it only if its isRunning flag is
         * set, then starts a new thread for this start id.
         */
        private void serviceInitializeMethod(int serviceStartID){
            Log.d("Problem7", "ServiceInitializeMethod");
            if(initializeThread == null) {
                initializeThread = new InitializeThread(this, serviceStartID);
                initializeThread.start();
            }else{
                if(initializeThread.isRunning)initializeThread.interrupt();
                initializeThread = new InitializeThread(this, serviceStartID);
                initializeThread.start();
            }
        }

        /**
         * Same replacement scheme for saving, with the token taken from the command's extra.
         */
        private void serviceTokenPassMethod(String token, int serviceStartID){
            Log.d("Problem7","ServiceTokenPassMethod");
            if(tokenSaveThread == null) {
                tokenSaveThread = new TokenSaveThread(this, serviceStartID, token);
                tokenSaveThread.start();
            }else{
                if(tokenSaveThread.isRunning)tokenSaveThread.interrupt();
                tokenSaveThread = new TokenSaveThread(this, serviceStartID, token);
                tokenSaveThread.start();
            }
        }

        /**
         * Saves the token once the user key exists, then asks the service to stop its start id.
         * The parent is held weakly; if it has been collected, nothing is saved or stopped.
         */
        private static class TokenSaveThread extends Thread{
            public volatile boolean isRunning = false;
            private WeakReference<InnerTokenService> parentRef = null;
            private int serviceStartID;
            private String token = null;

            public TokenSaveThread(InnerTokenService parent, int serviceStartID, String token){
                this.parentRef = new WeakReference<>(parent);
                this.serviceStartID = serviceStartID;
                this.token = token;
            }

            @Override
            public void run() {
                try {
                    Thread.sleep(80);
                    this.isRunning = true;
                    int recursiveCounter = 0;
                    mainMethod(recursiveCounter);
                    if(parentRef.get()!=null){
                        parentRef.get().myServiceStopper(serviceStartID);
                    }
                    this.isRunning = false;
                }catch(InterruptedException ex){
                    ex.printStackTrace();
                }
            }

            /**
             * Does nothing when the notifidsent preference already equals the token. Otherwise it
             * writes the token to the path language in upper case, NotifsIDs, firebasekey, then
             * records the token in notifidsent so it is not sent again. The counter is incremented
             * on entry and a retry happens only while it is below 100. That allows at most 100
             * attempts, each waiting 3 s when the key is missing, about 300 s in all.
             */
            private void mainMethod(int recursiveCounter) throws InterruptedException {
                recursiveCounter++;
                if (parentRef.get() != null) {
                    Thread.sleep(80);
                    InnerTokenService parent = parentRef.get();
                    Thread.sleep(80);
                    SharedPreferences sharedPref = parent.getSharedPreferences("options", Context.MODE_PRIVATE);
                    if (!sharedPref.getString("notifidsent", "").equals(token)) {
                        Thread.sleep(80);
                        sharedPref = parent.getSharedPreferences("options", Context.MODE_PRIVATE);
                        String userID = sharedPref.getString("firebasekey", "");
                        Thread.sleep(80);
                        if(!userID.isEmpty()) {
                            // setValue's completion is not awaited; notifidsent is updated right
                            // after the write is issued.
                            FirebaseDatabase.getInstance().getReference().child(parent.getResources().getString(R.string.language).toUpperCase()).child("NotifsIDs").child(userID).setValue(token);
                            Thread.sleep(80);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("notifidsent", token);
                            editor.apply();
                        }else{
                            Thread.sleep(3000);
                            Log.d("Problem7", "Nie ustalono userID wiec wywolam metode ponownie (rekurencja)");
                            if(recursiveCounter<100) mainMethod(recursiveCounter);
                        }
                    }else{
                        Log.d("Problem7", "Nie zapisze tokena bo w SharedPrefs jest juz identyczny");
                    }
                }
            }
        }

        /**
         * Reads the current instance token. If it is non-empty and the service still exists, the
         * thread sends it as a Service_Token_Pass command, then removes and stops its own start
         * id. With a null or empty token it ends without stopping its id.
         */
        private static class InitializeThread extends Thread{
            public volatile boolean isRunning = false;
            private WeakReference<InnerTokenService> parentRef = null;
            private int serviceStartID;

            public InitializeThread(InnerTokenService parent, int serviceStartID){
                this.parentRef = new WeakReference<>(parent);
                this.serviceStartID = serviceStartID;
            }

            @Override
            public void run() {
                try {
                    Thread.sleep(80);
                    isRunning = true;
                    Thread.sleep(80);
                    String currNotifToken = FirebaseInstanceId.getInstance().getToken();
                    Thread.sleep(80);
                    if(currNotifToken!=null && !currNotifToken.isEmpty()){
                        Thread.sleep(80);
                        if(parentRef.get()!=null){
                            Thread.sleep(80);
                            InnerTokenService parent = parentRef.get();
                            Thread.sleep(80);
                            Intent intent = new Intent(parent.getApplicationContext(),InnerTokenService.class);
                            Thread.sleep(80);
                            intent.putExtra(Service_Order_Key,Service_Token_Pass);
                            intent.putExtra(Token_Extra,currNotifToken);
                            Thread.sleep(80);
                            Log.d("Problem7","Pobralem token i przejde dalej");
                            parent.startService(intent);
                            if(parent.runningIDs!=null) {
                                parent.runningIDs.remove(Integer.valueOf(serviceStartID));
                            }
                            parent.stopSelfResult(serviceStartID);
                        }
                    }
                    isRunning = false;
                }catch(InterruptedException ex){
                    ex.printStackTrace();
                }
            }
        }
    }
}
