package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import eu.ixtetro.UnknownAbbrevs.BusyFlagReleaseCallback;
import eu.ixtetro.UnknownAbbrevs.BusyFlagSetCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Links one user to the Firebase "Users" node for the current language and mirrors their credits,
 * availability, question state and ad frequency into UnknownAbbrevsStorage and SharedPreferences.
 * Fields prefixed with construct hold the state of the background run started by the constructor.
 */
public class FirebaseDBHelper {

    DatabaseReference firebaseReference;
    String languageShortcut;
    SharedPreferences prefs;
    final Object prefsGuard;
    String UserID;
    FirebaseLocalDAO firebaseLocalDAO;
    final Object firebaseLocalDAOGuard;

    /**
     * A mutable flag shared by all timeout threads of one run. Once any of them fires, the whole
     * result of that run counts as timed out.
     */
    public class ListenerTimeoutFlag{

        private boolean flag;

        public ListenerTimeoutFlag(){ flag = false; }

        public void setFlag(boolean f){ flag = f; }

        public boolean getFlag(){ return flag; }

    }

    /**
     * Waits a fixed time and then, unless turned off, sets the shared timeout flag and releases
     * the latch it was given. Setting the flag and counting down both happen under the guard, so
     * they cannot interleave with a callback turning the thread off.
     */
    public class ListenerTimeoutThread extends Thread{

        long timeout;
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        final Object guard;
        /**
         * Set only while holding the same guard object that run() uses.
         */
        public boolean turnedOff;

        public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch){
            // The timeout is in milliseconds, so each read is given 10 seconds.
            timeout = 10000;
            flag2 = flag;
            latch2 = latch;
            this.guard = guard;
            turnedOff = false;
        }

        @Override
        public void run() {
            // An interrupt ends the sleep early and still falls through to the flag check, so the
            // timeout takes effect sooner.
            try{ Thread.sleep(timeout); }
            catch (InterruptedException ie){ ie.printStackTrace(); }
            synchronized (guard) {
                if(!turnedOff) {
                    flag2.setFlag(true);
                    if(latch2 != null) { latch2.countDown(); }
                }
            }
        }
    }

    ValueEventListener constructCreditsListener;
    ValueEventListener constructAbbrevNameListener;
    ValueEventListener constructAvailabilityListener;
    ValueEventListener constructAdFreqListener;
    ValueEventListener constructNotifyListener;

    ListenerTimeoutThread constructCreditsListenerTimeoutThread;
    ListenerTimeoutThread constructAbbrevNameListenerTimeoutThread;
    ListenerTimeoutThread constructAvailabilityListenerTimeoutThread;
    ListenerTimeoutThread constructAdFreqListenerTimeoutThread;
    ListenerTimeoutThread constructNotifyListenerTimeoutThread;

    String constructStoredKey;
    String constructCredits;
    String constructServiceAvailability;
    String constructOwnAbbrevName;
    String constructAdFreq;
    String constructNotify;

    ListenerTimeoutFlag constructListenersTimeout;
    final Object constructListenersTimeoutGuard;
    /**
     * Set to -1 before each busy-flag attempt.
     */
    int constructBusyFlagTransactionResult;
    /**
     * Multi-path update map, with keys relative to the language node.
     */
    Map<String,Object> constructAddMap;
    CountDownLatch constructWholeMethodLatch;
    CountDownLatch constructCreditsListenerLatch;
    CountDownLatch constructAbbrevNameListenerLatch;
    CountDownLatch constructAvailabilityListenerLatch;
    CountDownLatch constructAdFreqListenerLatch;
    CountDownLatch constructNotifyListenerLatch;
    final Object constructWholeMethodLatchGuard;
    final Object constructListenersLatchGuard;

    /**
     * Starts a background thread that reads the user's Firebase credits, availability and
     * notification settings, creates a user record when none exists, and then updates the
     * local unknown-abbreviation storage.
     */
    public FirebaseDBHelper(String lang, SharedPreferences pref, final Context context){

        languageShortcut = "";
        prefsGuard = new Object();
        UserID = "";
        firebaseLocalDAO = null;
        firebaseLocalDAOGuard = new Object();

        constructCreditsListener = null;
        constructAbbrevNameListener = null;
        constructAvailabilityListener = null;
        constructAdFreqListener = null;
        constructNotifyListener = null;

        constructCreditsListenerTimeoutThread = null;
        constructAbbrevNameListenerTimeoutThread = null;
        constructAvailabilityListenerTimeoutThread = null;
        constructAdFreqListenerTimeoutThread = null;
        constructNotifyListenerTimeoutThread = null;

        constructStoredKey = null;
        constructCredits = null;
        constructServiceAvailability = null;
        constructOwnAbbrevName = null;
        constructAdFreq = null;
        constructNotify = null;

        constructListenersTimeout = null;
        constructListenersTimeoutGuard = new Object();
        constructBusyFlagTransactionResult = -1;
        constructAddMap = null;
        constructWholeMethodLatch = null;
        constructCreditsListenerLatch = null;
        constructAbbrevNameListenerLatch = null;
        constructAvailabilityListenerLatch = null;
        constructAdFreqListenerLatch = null;
        constructNotifyListenerLatch = null;

        constructWholeMethodLatchGuard = new Object();
        constructListenersLatchGuard = new Object();

        new Thread(new Runnable() { 

            @Override
            public void run() {

                // The values stored under "unknown_abbrevs_avail" and in the shared storage: 0
                // off, 1 on, and -1 written on failure paths as unknown.
                final int abbrevsOffValue = 0;
                final int abbrevOnValue = 1;

                // Serialises whole runs of this background work. A later run waits until the
                // previous run has counted its latch down, then installs a fresh latch with count
                // 1. Every exit path below must count this latch down, or the next run blocks
                // forever.
                synchronized (constructWholeMethodLatchGuard){
                    if (constructWholeMethodLatch !=null){
                        if(constructWholeMethodLatch.getCount()> 0){
                            try{ constructWholeMethodLatch.await();}
                            catch (InterruptedException ie){ ie.printStackTrace(); }
                        }
                    }
                    constructWholeMethodLatch = new CountDownLatch(1);
                }

                constructCreditsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // Each callback moves its work onto a new thread. Firebase delivers
                        // callbacks on the main thread, and the availability callback goes on to
                        // start further reads and timeout threads.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Results are written under the listeners' latch guard. The latch
                                // is counted down outside it, once per callback; the count check
                                // keeps a second count-down from doing anything.
                                synchronized (constructListenersLatchGuard){
                                    if(dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            constructCredits = (String)dataSnapshot.getValue();
                                        }
                                        else{ constructCredits = "efha7^K#cjD$S*6"; }
                                    }
                                    else { constructCredits = "efha7^K#cjD$S*6"; }
                                }
                                if(constructCreditsListenerLatch.getCount() > 0) {
                                    constructCreditsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard){
                                    // Cancellation stores a separate marker string. The result
                                    // checks below treat it as an error rather than as a missing
                                    // node.
                                    constructCredits = "qr$we8&83#7@8";
                                }
                                if(constructCreditsListenerLatch.getCount() > 0) {
                                    constructCreditsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAdFreqListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if(dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            constructAdFreq = (String) dataSnapshot.getValue();
                                        }
                                        else{constructAdFreq = "efha7^K#cjD$S*6";}
                                    }
                                    else { constructAdFreq = "efha7^K#cjD$S*6"; }
                                }
                                if(constructAdFreqListenerLatch.getCount() > 0) {
                                    constructAdFreqListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructAdFreq = "qr$we8&83#7@8";
                                }
                                if(constructAdFreqListenerLatch.getCount() > 0) {
                                    constructAdFreqListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructNotifyListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if(dataSnapshot != null){
                                        if (dataSnapshot.exists()) {
                                            constructNotify = (String) dataSnapshot.getValue();
                                        }
                                        else { constructNotify = "efha7^K#cjD$S*6"; }
                                    }
                                    else { constructNotify = "efha7^K#cjD$S*6"; }
                                }
                                if(constructNotifyListenerLatch.getCount() > 0) {
                                    constructNotifyListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructNotify = "qr$we8&83#7@8";
                                }
                                if(constructNotifyListenerLatch.getCount() > 0) {
                                    constructNotifyListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAvailabilityListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean innerTimeoutFlag;
                                synchronized (constructListenersTimeoutGuard) {
                                    // Marks this request's timeout thread as turned off under the
                                    // same guard it checks. A timeout that fires after this point
                                    // no longer sets the shared flag or counts down the
                                    // availability latch.
                                    constructAvailabilityListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (constructListenersLatchGuard){
                                    if(dataSnapshot != null) {
                                        if(dataSnapshot.exists()){
                                            constructServiceAvailability = (String) dataSnapshot.getValue();
                                        }
                                        else { constructServiceAvailability = "efha7^K#cjD$S*6"; }
                                    }
                                    else { constructServiceAvailability = "efha7^K#cjD$S*6"; }
                                }
                                synchronized (constructListenersTimeoutGuard) {
                                    // The shared timeout flag is read before any follow-up reads
                                    // are started. If any earlier timeout thread already fired, no
                                    // further Firebase reads are issued and only the availability
                                    // latch is released.
                                    innerTimeoutFlag = constructListenersTimeout.getFlag();
                                }
                                if(!innerTimeoutFlag){
                                    // A node that does not exist yields the missing-node marker.
                                    // In that case no follow-up reads are started, so their
                                    // latches stay null and the waiting loop skips them.
                                    if(!constructServiceAvailability.equals("efha7^K#cjD$S*6")) {
                                        // "1" means the service is on. Credits, abbreviation name,
                                        // ad frequency and notify are all read then. Any other
                                        // value reads only the ad frequency.
                                        if (constructServiceAvailability.equals("1")) {
                                            // Each latch is assigned before its listener is
                                            // registered. The listener's callback counts this
                                            // latch down and must not find it null.
                                            constructAbbrevNameListenerLatch = new CountDownLatch(1);
                                            constructAbbrevNameListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructAbbrevNameListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("AbbrevName").addListenerForSingleValueEvent(constructAbbrevNameListener);
                                            constructAbbrevNameListenerTimeoutThread.start();

                                            constructCreditsListenerLatch = new CountDownLatch(1);
                                            constructCreditsListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructCreditsListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("Credits").addListenerForSingleValueEvent(constructCreditsListener);
                                            constructCreditsListenerTimeoutThread.start();

                                            constructAdFreqListenerLatch = new CountDownLatch(1);
                                            constructAdFreqListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructAdFreqListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("AdFreq").addListenerForSingleValueEvent(constructAdFreqListener);
                                            constructAdFreqListenerTimeoutThread.start();

                                            constructNotifyListenerLatch = new CountDownLatch(1);
                                            constructNotifyListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructNotifyListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("Notify").addListenerForSingleValueEvent(constructNotifyListener);
                                            constructNotifyListenerTimeoutThread.start();
                                        }
                                        else {
                                            // listeners for Credits, AbbrevName and Notify will
                                            // not run in this case
                                            constructAdFreqListenerLatch = new CountDownLatch(1);
                                            constructAdFreqListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructAdFreqListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("AdFreq").addListenerForSingleValueEvent(constructAdFreqListener);
                                            constructAdFreqListenerTimeoutThread.start();
                                        }
                                    }
                                }
                                if(constructAvailabilityListenerLatch.getCount() > 0) {
                                    constructAvailabilityListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructServiceAvailability = "qr$we8&83#7@8";
                                }
                                if(constructAvailabilityListenerLatch.getCount() > 0) {
                                    constructAvailabilityListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAbbrevNameListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if(dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            constructOwnAbbrevName = (String) dataSnapshot.getValue();
                                        }
                                        else { constructOwnAbbrevName = "efha7^K#cjD$S*6"; }
                                    }
                                    else { constructOwnAbbrevName = "efha7^K#cjD$S*6"; }
                                }
                                if(constructAbbrevNameListenerLatch.getCount() > 0) {
                                    constructAbbrevNameListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructOwnAbbrevName = "qr$we8&83#7@8";
                                }
                                if(constructAbbrevNameListenerLatch.getCount() > 0) {
                                    constructAbbrevNameListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synchronized (prefsGuard) {
                    prefs = pref;
                }
                // The Firebase root child is the language code in upper case; every path in this
                // class starts there.
                languageShortcut = lang.toUpperCase();
                firebaseReference = FirebaseDatabase.getInstance().getReference();

                // The local DAO is created and opened under its guard. An SQLException is only
                // printed, so the DAO object stays set even when it failed to open.
                synchronized (firebaseLocalDAOGuard) {
                    firebaseLocalDAO = new FirebaseLocalDAO(context);
                    try {
                        firebaseLocalDAO.open();
                    } catch (SQLException se) {
                        se.printStackTrace();
                    }
                }

                //  Determine availability for this user
                constructStoredKey = null;
                synchronized (prefsGuard) {
                    // "null" as a text value marks that no Firebase key has been stored yet. The
                    // default is a string, so the comparisons below never see a Java null.
                    constructStoredKey = prefs.getString("firebasekey", "null");
                }
                if (constructStoredKey.equals("null")) {
                    //Generate Key
                    UserID = FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                            .child("Users").push().getKey();

                } else {
                    UserID = constructStoredKey;
                }

                // A new user record is created only when no key was stored and a key could be
                // generated. Otherwise the stored key is used to read the existing record.
                if (constructStoredKey.equals("null") && UserID != null) {

                    constructBusyFlagTransactionResult = -1;

                    // The multi-path write is done while the busy flag is held. The same map also
                    // stamps BusyFlag/LastChange and WriterID with this user's ID.
                    setBusyFlag(new BusyFlagSetCallback() {
                        @Override
                        public void busyFlagSetSuccess() {
                            // A switch on a constant runs only case 0. It works as a block that
                            // break can leave.
                            switch (0){
                                case 0:

                                    boolean mustReturn = false;

                                    constructAddMap = new HashMap<>();
                                    // A new user starts with ranking 0, 3 credits, no open
                                    // question and the service on. These values are mirrored
                                    // locally once the write succeeds.
                                    constructAddMap.put("Users/" + UserID
                                            + "/Ranking", "0");
                                    constructAddMap.put("Users/" + UserID
                                            + "/Credits", "3");
                                    constructAddMap.put("Users/" + UserID
                                            + "/HasQuestion", "0");
                                    constructAddMap.put("Users/" + UserID
                                            + "/ServiceAvailable", "1");
                                    constructAddMap.put("BusyFlag/LastChange",
                                            ServerValue.TIMESTAMP);
                                    constructAddMap.put("BusyFlag/WriterID", UserID);

                                    if (constructAddMap != null) {
                                        if (!constructAddMap.isEmpty()) {

                                            writeInFirebaseDB(constructAddMap, new WriteInFirebaseCallback() {
                                                @Override
                                                public void writeSuccess() {
                                                    releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                                            // The busy-flag release counts down the whole-run
                                                            // latch whether or not the release itself succeeded.
                                                            constructWholeMethodLatch.countDown();
                                                            SharedPreferences.Editor editor;
                                                            synchronized (prefsGuard) {
                                                                editor = prefs.edit();
                                                            }
                                                            // The generated key is saved only after a successful
                                                            // write. A failed write leaves "firebasekey" unset,
                                                            // so the next run tries to create the user again.
                                                            editor.putString("firebasekey", UserID);
                                                            editor.apply();

                                                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                                UnknownAbbrevsStorage.getInstance().creditsAvailable = 3;
                                                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = abbrevOnValue;
                                                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                                                            }
                                                            editor.putInt("unknown_abbrevs_avail",
                                                                    abbrevOnValue);
                                                            editor.apply();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void writeFail() {
                                                    // Release the busy flag
                                                    releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                                            constructWholeMethodLatch.countDown();
                                                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                                // -1 in the shared storage, together with the
                                                                // placeholder abbreviation, marks the user info as
                                                                // unknown after a failure.
                                                                UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                            }
                                                            SharedPreferences.Editor editor;
                                                            synchronized (prefsGuard) {
                                                                editor = prefs.edit();
                                                            }
                                                            editor.putInt("unknown_abbrevs_avail", -1);
                                                            editor.apply();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            mustReturn = true;
                                        }
                                    } else {
                                        mustReturn = true;
                                    }

                                    // Reached only when the update map is null or empty. The flag
                                    // is then released without writing, and the user info is
                                    // marked unknown.
                                    if (mustReturn) {
                                        // Release the busy flag
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                constructWholeMethodLatch.countDown();
                                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                    UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                }
                                                SharedPreferences.Editor editor;
                                                synchronized (prefsGuard) {
                                                    editor = prefs.edit();
                                                }
                                                editor.putInt("unknown_abbrevs_avail", -1);
                                                editor.apply();
                                            }
                                        });
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void busyFlagSetFail() {
                            // If the busy flag could not be taken, nothing is written. The run
                            // still ends by counting down its latch and marking the user info
                            // unknown.
                            constructWholeMethodLatch.countDown();
                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                            }
                            SharedPreferences.Editor editor;
                            synchronized (prefsGuard) {
                                editor = prefs.edit();
                            }
                            editor.putInt("unknown_abbrevs_avail", -1);
                            editor.apply();
                        }
                    });
                } else {

                    // Determine whether user account is configured correctly

                    synchronized (constructListenersTimeoutGuard) {
                        // A fresh timeout flag for this run. Every timeout thread started from
                        // here on shares it.
                        constructListenersTimeout = new ListenerTimeoutFlag();
                    }

                    // The results are cleared and the availability read is started under the
                    // listeners' guard. A callback can only store its value after this block has
                    // finished resetting the fields.
                    synchronized (constructListenersLatchGuard) {

                        constructCredits = null;
                        constructServiceAvailability = null;
                        constructNotify = null;
                        constructAdFreq = null;
                        constructOwnAbbrevName = null;
                        constructNotify = null;

                        constructAvailabilityListenerLatch = new CountDownLatch(1);
                        constructAvailabilityListenerTimeoutThread =
                                new ListenerTimeoutThread(constructListenersTimeout,
                                        constructListenersTimeoutGuard, constructAvailabilityListenerLatch);
                        FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                .child("Users").child(constructStoredKey)
                                .child("ServiceAvailable").addListenerForSingleValueEvent(constructAvailabilityListener);
                        // The timeout thread is started after the listener is registered. Either
                        // the callback or the timeout releases the availability latch.
                        constructAvailabilityListenerTimeoutThread.start();

                    }

                    // Waits on each listener latch in turn: availability, credits, abbreviation
                    // name, ad frequency, notify. The list is rebuilt on every pass because the
                    // later latches are only created inside the availability callback. A latch
                    // still null when its turn comes is skipped, not awaited.
                    for(int k = 0; k<Arrays.asList(constructAvailabilityListenerLatch,
                            constructCreditsListenerLatch, constructAbbrevNameListenerLatch,
                            constructAdFreqListenerLatch, constructNotifyListenerLatch).size();
                        k++){
                        List<CountDownLatch> latchCheckList =
                                Arrays.asList(constructAvailabilityListenerLatch,
                                        constructCreditsListenerLatch, constructAbbrevNameListenerLatch,
                                        constructAdFreqListenerLatch, constructNotifyListenerLatch);
                        if(latchCheckList.get(k) != null) {
                            try {
                                latchCheckList.get(k).await();
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }

                    boolean noErrors = true;
                    boolean incompleteNode = false;
                    boolean availabilitySetToZero = false;
                    boolean timeoutFlag = false;
                    synchronized (constructListenersTimeoutGuard) {
                        timeoutFlag = constructListenersTimeout.getFlag();
                    }
                    // When any read timed out, none of the result flags are set. Only the final
                    // else branch runs, marking the user info unknown.
                    if(!timeoutFlag){
                        // A null availability means the callback never stored a value. This only
                        // happens if the latch was released some other way, and it counts as an
                        // error.
                        if(constructServiceAvailability == null){
                            noErrors = false;
                        }
                        else if (constructServiceAvailability.equals("qr$we8&83#7@8")){
                            noErrors = false;
                        }
                        else if(constructServiceAvailability.equals("1")) {
                            // With the service on, every one of the five values must be present
                            // and not cancelled.
                            List<String> errorCheckList = Arrays.asList(constructCredits,
                                    constructServiceAvailability, constructOwnAbbrevName,
                                    constructAdFreq, constructNotify);
                            for(int k = 0; k<errorCheckList.size(); k++){
                                if(errorCheckList.get(k) == null){
                                    noErrors = false;
                                }
                                else if(errorCheckList.get(k).equals("qr$we8&83#7@8")){
                                    noErrors = false;
                                }
                            }
                            // A missing credits or availability node means the record is
                            // incomplete and gets rebuilt. A missing abbreviation name, ad
                            // frequency or notify node is allowed.
                            errorCheckList = Arrays.asList(constructCredits,
                                    constructServiceAvailability);
                            for(int k = 0; k<errorCheckList.size(); k++){
                                if(errorCheckList.get(k) == null){
                                    noErrors = false;
                                }
                                else if(errorCheckList.get(k).equals("efha7^K#cjD$S*6")){
                                    incompleteNode = true;
                                }
                            }
                        }
                        else if(constructServiceAvailability.equals("0")){
                            availabilitySetToZero = true;
                        }
                        else{ incompleteNode = true; }
                    }

                    // "0" turns the service off locally, with 0 credits and no open question. The
                    // ad frequency is still applied if it was read successfully.
                    if(availabilitySetToZero && !timeoutFlag) {

                        SharedPreferences.Editor editor;
                        synchronized (prefsGuard){editor = prefs.edit();}
                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            UnknownAbbrevsStorage.getInstance().creditsAvailable = 0;
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = abbrevsOffValue;
                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                        }
                        editor.putInt("unknown_abbrevs_avail", abbrevsOffValue);
                        editor.apply();

                        if(constructAdFreq != null) {
                            if (!constructAdFreq.equals("efha7^K#cjD$S*6")
                                    && !constructAdFreq.equals("qr$we8&83#7@8")) {
                                // The ad frequency is stored locally as an int. clearAdFreq is
                                // then called for this user's ID once the value has been copied.
                                editor.putInt("un_ab_ad_freq", Integer.valueOf(
                                        constructAdFreq));
                                editor.apply();
                                clearAdFreq(UserID);
                            }
                        }

                        constructWholeMethodLatch.countDown();
                    }

                    else if(noErrors && !incompleteNode && !timeoutFlag) {

                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            // Credits arrive as a string and are parsed here; only the missing and
                            // cancelled markers were ruled out above.
                            UnknownAbbrevsStorage.getInstance().creditsAvailable =
                                    Integer.valueOf(constructCredits);
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = abbrevOnValue;
                            // A missing AbbrevName node means the user has no active question. Any
                            // other value becomes the user's own pending abbreviation.
                            if (constructOwnAbbrevName.equals("efha7^K#cjD$S*6")) {
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                            } else {
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 1;
                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev =
                                        constructOwnAbbrevName;
                            }
                        }

                        SharedPreferences.Editor editor;
                        synchronized (prefsGuard){editor = prefs.edit();}
                        // The availability is known to be "1" here, so 1 is stored under
                        // "unknown_abbrevs_avail".
                        editor.putInt("unknown_abbrevs_avail", Integer.valueOf(
                                constructServiceAvailability));
                        editor.apply();

                        if(!constructAdFreq.equals("efha7^K#cjD$S*6")) {
                            editor.putInt("un_ab_ad_freq", Integer.valueOf(
                                    constructAdFreq));
                            editor.apply();
                            clearAdFreq(UserID);
                        }

                        // A notify value that exists is passed on for the new-answer check. A
                        // missing one runs the check without data.
                        if(!constructNotify.equals("efha7^K#cjD$S*6")) {
                            loadDataForNewAnswerCheck(true,constructNotify);
                        }
                        else{ loadDataForNewAnswerCheck(false,null); }

                        constructWholeMethodLatch.countDown();
                    }
                    else if(incompleteNode && !timeoutFlag){
                        setBusyFlag(new BusyFlagSetCallback() {
                            @Override
                            public void busyFlagSetSuccess() {
                                switch (0){
                                    case 0:

                                        boolean mustReturn = false;

                                        constructAddMap = new HashMap<>();
                                        constructAddMap.put("Users/" + UserID
                                                + "/Ranking", "0");
                                        constructAddMap.put("Users/" + UserID
                                                + "/Credits", "3");
                                        constructAddMap.put("Users/" + UserID
                                                + "/HasQuestion", "0");
                                        constructAddMap.put("Users/" + UserID
                                                + "/ServiceAvailable", "1");
                                        constructAddMap.put("BusyFlag/LastChange",
                                                ServerValue.TIMESTAMP);
                                        constructAddMap.put("BusyFlag/WriterID", UserID);

                                        if (constructAddMap != null) {
                                            if (!constructAddMap.isEmpty()) {

                                                writeInFirebaseDB(constructAddMap, new WriteInFirebaseCallback() {
                                                    @Override
                                                    public void writeSuccess() {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                // On this path only the availability preference is
                                                                // written; "firebasekey" is already stored.
                                                                constructWholeMethodLatch.countDown();
                                                                SharedPreferences.Editor editor;
                                                                synchronized (prefsGuard) {
                                                                    editor = prefs.edit();
                                                                }
                                                                editor.putInt("unknown_abbrevs_avail",
                                                                        abbrevOnValue);
                                                                editor.apply();
                                                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = 3;
                                                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = abbrevOnValue;
                                                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail() {
                                                        // Release the busy flag
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                constructWholeMethodLatch.countDown();
                                                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                                    UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                mustReturn = true;
                                            }
                                        } else {
                                            mustReturn = true;
                                        }

                                        if (mustReturn) {
                                            // Release the busy flag
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    constructWholeMethodLatch.countDown();
                                                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                        UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                        UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                        UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                        UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void busyFlagSetFail() {
                                constructWholeMethodLatch.countDown();
                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                    UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                }
                            }
                        });
                    }
                    else {
                        // Reached on timeout, on a read error or cancellation, or on null results.
                        // Only the in-memory user info is marked unknown; the preferences are left
                        // unchanged.
                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                            UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                        }
                        constructWholeMethodLatch.countDown();
                    }

                }
            }
        }).start();
    }
}
