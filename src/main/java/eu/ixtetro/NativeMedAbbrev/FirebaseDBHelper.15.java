package eu.ixtetro.NativeMedAbbrev;
import android.os.AsyncTask;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import eu.ixtetro.UnknownAbbrevs.BusyFlagReleaseCallback;
import eu.ixtetro.UnknownAbbrevs.BusyFlagSetCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Helper that reads and writes the Firebase Realtime Database for one language subtree
 * (languageShortcut) on behalf of the user UserID. It reports results to observers registered by
 * name. Each operation keeps its own set of listeners, latches and timeout timers in fields, so
 * only one run of an operation may use them at a time.
 */
public class FirebaseDBHelper {

    // Observers
    Map<String, IFirebaseDBHelper> observers;

    // Current data
    String languageShortcut = "";
    String UserID = "";

    // For the observers
    final Object observersGuard = new Object();

    // For local storage of Firebase data
    FirebaseLocalDAO firebaseLocalDAO = null;
    final Object firebaseLocalDAOGuard = new Object();

    // For synchronization of the entire method
    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();

    // Reject candidate
    int synCanRejBusyFlagTransactionResult = -1;
    ValueEventListener synCanRejRefCountListener = null;
    ValueEventListener synCanRejRefTotCountListener = null;
    ValueEventListener synCanRejSyncCandidatesTimestampsListener = null;
    ValueEventListener synCanRejSyncCandidatesListener = null;
    ValueEventListener synCanRejAbbrevKeyMapListener = null;
    ValueEventListener synCanRejAnswerAuthorListener = null;
    ValueEventListener synCanRejQueryAuthorListener = null;
    ListenerTimeoutThread synCanRejRefCountListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejRefTotCountListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejSyncCandidatesTimestampsListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejSyncCandidatesListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejAbbrevKeyMapListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejAnswerAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejQueryAuthorListenerTimeoutThread = null;
    String synCanRejQueryAuthor = null;
    String synCanRejAnswerAuthor = null;
    String synCanRejRefCountLastIndex = null;
    String synCanRejRefTotCountLastIndex = null;
    String synCanRejAbbrevNodeKey = null;
    String synCanRejAbbrevInSyncCandidates = null;
    CountDownLatch synCanRejWholeMethodLatch = null;
    CountDownLatch synCanRejRefCountListenerLatch = null;
    CountDownLatch synCanRejRefTotCountListenerLatch = null;
    CountDownLatch synCanRejSyncCandidatesTimestampsListenerLatch = null;
    CountDownLatch synCanRejSyncCandidatesListenerLatch = null;
    CountDownLatch synCanRejAbbrevKeyMapListenerLatch = null;
    CountDownLatch synCanRejAnswerAuthorListenerLatch = null;
    CountDownLatch synCanRejQueryAuthorListenerLatch = null;
    CountDownLatch synCanRejContainsSignsLatch = null;
    Map<String, Object> synCanRejAddMap = null;
    boolean synCanRejIsNewStyle = false;
    ListenerTimeoutFlag synCanRejListenersTimeout = null;
    final Object synCanRejListenersTimeoutGuard = new Object();

    public final Object synCanRejListenersGuard = new Object();
    // For synchronization of the whole method
    final Object synCanRejWholeMethodLatchGuard = new Object();

    /**
     * Class for a timeout thread (timeout timer) flag.
     */
    public class ListenerTimeoutFlag {
        /**
         * This flag becomes true once any timer sharing it fires, and it stays true for the rest
         * of that run.
         */
        private boolean flag = false; // true - timer timed out

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * Class for a timeout thread (timeout timer).
     */
    public class ListenerTimeoutThread extends Thread {
        // Timeout settings
        long timeout = 10 * 1000;
        // Timeout return value writing flag
        ListenerTimeoutFlag flag2;
        // Timeout return value latch
        CountDownLatch latch2;
        // Guard for timer canceling
        final Object guard;
        // Timer canceling
        public boolean turnedOff;

        /**
         * The flag and guard are shared by every timer of one reject run. The latch is the one
         * belonging to the listener this timer watches.
         */
        public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch) {
            super();
            this.flag2 = flag;
            this.latch2 = latch;
            this.guard = guard;
            this.turnedOff = false;
        }

        @Override
        public void run() {
            try {
                // An interrupt does not cancel the timer. Execution falls through and the flag is
                // still set unless turnedOff is true.
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Check if timer canceled
            synchronized (guard) {
                // Ignore if thread was turned off
                if (!turnedOff) {
                    // Set the local timeout flag to true value
                    flag2.setFlag(true);
                    // Countdown the listener latch on which the timer was set
                    if (latch2 != null) {
                        // Counting down lets the awaiting loop move on when Firebase never
                        // answers. The raised flag then blocks the write.
                        latch2.countDown();
                    }
                }
            }
        }
    }

    /**
     * Rejects the sync candidate abbrevName on a background thread. The steps are: wait for
     * construction, wait for any earlier reject, detect the abbreviation style, take the busy
     * flag, run the chain of reads, then write or skip, release the flag and notify
     * "BaseBrowserActivity" with true or false.
     */
    public void onSyncCandReject(final String abbrevName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Synchronization of the entire method with other methods
                synchronized (constructWholeMethodLatchGuard) {
                    // Holds the whole reject until a pending construction step has counted its
                    // latch down. A null or finished latch does not wait.
                    if ((constructWholeMethodLatch != null) && (constructWholeMethodLatch.getCount() > 0)) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Synchronization of the whole method with duplicate calls
                synchronized (synCanRejWholeMethodLatchGuard) {
                    // Waits while holding the guard, so concurrent rejects queue up one by one.
                    // The latch is replaced only after the previous run has counted it down.
                    if ((synCanRejWholeMethodLatch != null) && (synCanRejWholeMethodLatch.getCount() > 0)) {
                        try {
                            synCanRejWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reset the whole method synchronization object
                    synCanRejWholeMethodLatch = new CountDownLatch(1);
                }

                // Construct the listener methods

                synCanRejRefCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // The listener work runs on its own thread so that taking
                        // synCanRejListenersGuard, and starting further queries, does not happen
                        // on the thread Firebase delivers callbacks on.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Typecasting variables
                                        HashMap<String, String> refCountHashMap = null;
                                        ArrayList<String> refCountArrayList;
                                        List<String> refCountList;

                                        // Cast value so most likely to succeed is on top
                                        int castType = -1;
                                        try {
                                            refCountHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                            castType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                refCountArrayList = (ArrayList<String>) dataSnapshot.getValue();
                                                castType = 1;
                                            } catch (ClassCastException e2) {
                                                castType = -1;
                                            }
                                        }
                                        switch (castType) {
                                            case 0: {
                                                // HashMap returned
                                                if ((refCountHashMap != null) && (!refCountHashMap.isEmpty())) {
                                                    // The query uses orderByKey().limitToLast(1), so the
                                                    // map holds at most the newest entry. The loop keeps
                                                    // whatever key it visits last. With one entry that
                                                    // key is the highest refusal index.
                                                    for (Map.Entry<String, String> entry : refCountHashMap.entrySet()) {
                                                        // Save key (last key)
                                                        synCanRejRefCountLastIndex = entry.getKey();
                                                    }
                                                } else {
                                                    synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // ArrayList returned
                                                refCountList = (List<String>) dataSnapshot.getValue();
                                                // Save the last index of zero if only one value or of one if only two values
                                                if (refCountList != null) {
                                                    // Firebase returns integer-keyed children as a list
                                                    // indexed by key, with gaps filled by null. With
                                                    // limitToLast(1), a size of 1 means the only key is
                                                    // "0", and a size of 2 means the key is "1" with a
                                                    // null at index 0. Any other size leaves the field
                                                    // at its reset value of null, and the null check
                                                    // later blocks the write.
                                                    if (refCountList.size() == 1) {
                                                        // Save the last index
                                                        synCanRejRefCountLastIndex = "0";
                                                    } else if (refCountList.size() == 2) {
                                                        // Save the last index
                                                        synCanRejRefCountLastIndex = "1";
                                                    }
                                                } else {
                                                    synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            // If the value is neither a map nor a list, the
                                            // snapshot's own key is stored as the index.
                                            default: {
                                                // Neither HashMap or ArrayList
                                                synCanRejRefCountLastIndex = dataSnapshot.getKey();
                                            }
                                        }
                                    } else {
                                        synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejRefCountListenerLatch.getCount() > 0) {
                                        synCanRejRefCountListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // After a read error the field holds the error marker, which
                                // blocks the write in the later checks.
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejRefCountLastIndex = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejRefCountListenerLatch.getCount() > 0) {
                                    synCanRejRefCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejRefTotCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Typecasting variables
                                        HashMap<String, String> refTotCountHashMap = null;
                                        ArrayList<String> refTotCountArrayList;
                                        List<String> refTotCountList;

                                        // Cast value so most likely to succeed is on top
                                        int castType = -1;
                                        try {
                                            refTotCountHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                            castType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                refTotCountArrayList = (ArrayList<String>) dataSnapshot.getValue();
                                                castType = 1;
                                            } catch (ClassCastException e2) {
                                                castType = -1;
                                            }
                                        }
                                        switch (castType) {
                                            case 0: {
                                                // HashMap returned
                                                if ((refTotCountHashMap != null) && (!refTotCountHashMap.isEmpty())) {
                                                    for (Map.Entry<String, String> entry : refTotCountHashMap.entrySet()) {
                                                        // Save key (last key)
                                                        synCanRejRefTotCountLastIndex = entry.getKey();
                                                    }
                                                } else {
                                                    synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // ArrayList returned
                                                refTotCountList = (List<String>) dataSnapshot.getValue();
                                                // Save the last index of zero if only one value or of one if only two values
                                                if (refTotCountList != null) {
                                                    if (refTotCountList.size() == 1) {
                                                        // Save the last index
                                                        synCanRejRefTotCountLastIndex = "0";
                                                    } else if (refTotCountList.size() == 2) {
                                                        // Save the last index
                                                        synCanRejRefTotCountLastIndex = "1";
                                                    }
                                                } else {
                                                    synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            default: {
                                                // Neither HashMap or ArrayList
                                                synCanRejRefTotCountLastIndex = dataSnapshot.getKey();
                                            }
                                        }
                                    } else {
                                        synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejRefTotCountListenerLatch.getCount() > 0) {
                                        synCanRejRefTotCountListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejRefTotCountLastIndex = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejRefTotCountListenerLatch.getCount() > 0) {
                                    synCanRejRefTotCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Typecasting variables
                                        HashMap<String, String> abbrevKeyMapHashMap = null;
                                        ArrayList<String> abbrevKeyMapArrayList;
                                        List<String> abbrevKeyMapList;

                                        // Cast value so most likely to succeed is on top
                                        int castType = -1;
                                        try {
                                            abbrevKeyMapHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                            castType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                abbrevKeyMapArrayList = (ArrayList<String>) dataSnapshot.getValue();
                                                castType = 1;
                                            } catch (ClassCastException e2) {
                                                castType = -1;
                                            }
                                        }
                                        switch (castType) {
                                            case 0: {
                                                // HashMap returned
                                                if ((abbrevKeyMapHashMap != null) && (!abbrevKeyMapHashMap.isEmpty())) {
                                                    for (Map.Entry<String, String> entry : abbrevKeyMapHashMap.entrySet()) {
                                                        synCanRejAbbrevNodeKey = entry.getKey();
                                                    }
                                                } else {
                                                    synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // ArrayList returned
                                                abbrevKeyMapList = (List<String>) dataSnapshot.getValue();
                                                if (abbrevKeyMapList != null) {
                                                    if (abbrevKeyMapList.size() == 1) {
                                                        synCanRejAbbrevNodeKey = "0";
                                                    } else if (abbrevKeyMapList.size() == 2) {
                                                        synCanRejAbbrevNodeKey = "1";
                                                    }
                                                } else {
                                                    synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            default: {
                                                // Neither HashMap or ArrayList
                                                synCanRejAbbrevNodeKey = dataSnapshot.getKey();
                                            }
                                        }
                                    } else {
                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejAbbrevKeyMapListenerLatch.getCount() > 0) {
                                        synCanRejAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejAbbrevKeyMapListenerLatch.getCount() > 0) {
                                    synCanRejAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejSyncCandidatesTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Turn off the timer
                                synchronized (synCanRejListenersTimeoutGuard) {
                                    synCanRejSyncCandidatesTimestampsListenerTimeoutThread.turnedOff = true;
                                }
                                // Read relevant values
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Typecasting variables
                                        HashMap<String, String> abbrevKeyMapHashMap = null;
                                        ArrayList<String> abbrevKeyMapArrayList;
                                        List<String> abbrevKeyMapList;

                                        // Cast value so most likely to succeed is on top
                                        int castType = -1;
                                        try {
                                            abbrevKeyMapHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                            castType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                abbrevKeyMapArrayList = (ArrayList<String>) dataSnapshot.getValue();
                                                castType = 1;
                                            } catch (ClassCastException e2) {
                                                castType = -1;
                                            }
                                        }
                                        switch (castType) {
                                            case 0: {
                                                // HashMap returned
                                                if ((abbrevKeyMapHashMap != null) && (!abbrevKeyMapHashMap.isEmpty())) {
                                                    for (Map.Entry<String, String> entry : abbrevKeyMapHashMap.entrySet()) {
                                                        synCanRejAbbrevNodeKey = entry.getKey();
                                                    }
                                                } else {
                                                    synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // ArrayList returned
                                                abbrevKeyMapList = (List<String>) dataSnapshot.getValue();
                                                if (abbrevKeyMapList != null) {
                                                    if (abbrevKeyMapList.size() == 1) {
                                                        synCanRejAbbrevNodeKey = "0";
                                                    } else if (abbrevKeyMapList.size() == 2) {
                                                        synCanRejAbbrevNodeKey = "1";
                                                    }
                                                } else {
                                                    synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            default: {
                                                // Neither HashMap or ArrayList
                                                synCanRejAbbrevNodeKey = dataSnapshot.getKey();
                                            }
                                        }
                                    } else {
                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    // Trigger the next listener in the execution chain
                                    boolean timeoutFlag;
                                    synchronized (synCanRejListenersTimeoutGuard) {
                                        timeoutFlag = synCanRejListenersTimeout.getFlag();
                                    }
                                    // The next chain stage is queried only when no timer has fired
                                    // and the abbreviation's node key was found. Otherwise the
                                    // later latches stay null and the awaiting loop skips them.
                                    // For old style abbreviations this listener only records the
                                    // key.
                                    if ((!timeoutFlag) && (!synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6"))) {
                                        if (synCanRejIsNewStyle) {
                                            // New method
                                            synCanRejAnswerAuthorListenerLatch = new CountDownLatch(1);
                                            synCanRejAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejAnswerAuthorListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(synCanRejAbbrevNodeKey)
                                                    .child("AnswerAuthor")
                                                    .addListenerForSingleValueEvent(synCanRejAnswerAuthorListener);
                                            synCanRejAnswerAuthorListenerTimeoutThread.start();
                                            synCanRejQueryAuthorListenerLatch = new CountDownLatch(1);
                                            synCanRejQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejQueryAuthorListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(synCanRejAbbrevNodeKey)
                                                    .child("QueryAuthor")
                                                    .addListenerForSingleValueEvent(synCanRejQueryAuthorListener);
                                            synCanRejQueryAuthorListenerTimeoutThread.start();
                                        }
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejSyncCandidatesTimestampsListenerLatch.getCount() > 0) {
                                        synCanRejSyncCandidatesTimestampsListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                while (synCanRejSyncCandidatesTimestampsListenerLatch.getCount() > 0) {
                                    synCanRejSyncCandidatesTimestampsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejSyncCandidatesListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Turn off the timer
                                synchronized (synCanRejListenersTimeoutGuard) {
                                    synCanRejSyncCandidatesListenerTimeoutThread.turnedOff = true;
                                }
                                // Read relevant values
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Only the key of the snapshot is stored, which is the
                                        // abbreviation name itself.
                                        synCanRejAbbrevInSyncCandidates = dataSnapshot.getKey();
                                    } else {
                                        synCanRejAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                    }
                                    boolean timeoutFlag;
                                    synchronized (synCanRejListenersTimeoutGuard) {
                                        timeoutFlag = synCanRejListenersTimeout.getFlag();
                                    }

                                    // Trigger the next listener in the execution chain
                                    if ((!timeoutFlag) && (!synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))) {
                                        if (!synCanRejIsNewStyle) {
                                            // Old method
                                            synCanRejAnswerAuthorListenerLatch = new CountDownLatch(1);
                                            synCanRejAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejAnswerAuthorListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(abbrevName)
                                                    .child("AnswerAuthor")
                                                    .addListenerForSingleValueEvent(synCanRejAnswerAuthorListener);
                                            synCanRejAnswerAuthorListenerTimeoutThread.start();
                                            synCanRejQueryAuthorListenerLatch = new CountDownLatch(1);
                                            synCanRejQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejQueryAuthorListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(abbrevName)
                                                    .child("QueryAuthor")
                                                    .addListenerForSingleValueEvent(synCanRejQueryAuthorListener);
                                            synCanRejQueryAuthorListenerTimeoutThread.start();
                                            synCanRejRefCountListenerLatch = new CountDownLatch(1);
                                            synCanRejRefCountListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejRefCountListenerLatch);
                                            // Only the newest refusal index is needed to append
                                            // the next one.
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("RefusalsCounter")
                                                    .child("0")
                                                    .orderByKey().limitToLast(1)
                                                    .addListenerForSingleValueEvent(synCanRejRefCountListener);
                                            synCanRejRefCountListenerTimeoutThread.start();
                                            synCanRejRefTotCountListenerLatch = new CountDownLatch(1);
                                            synCanRejRefTotCountListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejRefTotCountListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("RefusalsTotalCount")
                                                    .orderByKey().limitToLast(1)
                                                    .addListenerForSingleValueEvent(synCanRejRefTotCountListener);
                                            synCanRejRefTotCountListenerTimeoutThread.start();
                                            synCanRejAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                            synCanRejAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejAbbrevKeyMapListenerLatch);
                                            // Finds the node key whose mapped value equals the
                                            // abbreviation name.
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("AbbrevKeyMap")
                                                    .orderByValue()
                                                    .equalTo(abbrevName)
                                                    .addListenerForSingleValueEvent(synCanRejAbbrevKeyMapListener);
                                            synCanRejAbbrevKeyMapListenerTimeoutThread.start();
                                        }
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejSyncCandidatesListenerLatch.getCount() > 0) {
                                        synCanRejSyncCandidatesListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejAbbrevInSyncCandidates = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejSyncCandidatesListenerLatch.getCount() > 0) {
                                    synCanRejSyncCandidatesListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejAnswerAuthorListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // The author node is expected to hold a string, since it
                                        // is cast directly.
                                        synCanRejAnswerAuthor = (String) dataSnapshot.getValue();
                                    } else {
                                        synCanRejAnswerAuthor = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejAnswerAuthorListenerLatch.getCount() > 0) {
                                        synCanRejAnswerAuthorListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejAnswerAuthor = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejAnswerAuthorListenerLatch.getCount() > 0) {
                                    synCanRejAnswerAuthorListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejQueryAuthorListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        synCanRejQueryAuthor = (String) dataSnapshot.getValue();
                                    } else {
                                        synCanRejQueryAuthor = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejQueryAuthorListenerLatch.getCount() > 0) {
                                        synCanRejQueryAuthorListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejQueryAuthor = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejQueryAuthorListenerLatch.getCount() > 0) {
                                    synCanRejQueryAuthorListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                // Test if we have new style abbrev
                // Setup the latch
                synCanRejContainsSignsLatch = new CountDownLatch(1);
                // The style decides which database layout the queries and deletions use. The
                // result is awaited so that synCanRejIsNewStyle is set before any query starts.
                containsSigns(abbrevName, new ContainsSignsCallback() {
                    @Override
                    public void onComplete(boolean containsSigns) {
                        // Set the flag
                        synCanRejIsNewStyle = containsSigns;
                        // Countdown the latch
                        synCanRejContainsSignsLatch.countDown();
                    }
                });
                // Await
                try {
                    synCanRejContainsSignsLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reset the busy flag transaction result
                synCanRejBusyFlagTransactionResult = -1;

                // Reset the timeout flag
                synchronized (synCanRejListenersTimeoutGuard) {
                    // A fresh timeout flag for each run, so a timeout from an earlier reject
                    // cannot block this one.
                    synCanRejListenersTimeout = new ListenerTimeoutFlag();
                }

                // All reads and writes happen only while this client holds the busy flag.
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        // Start sequence of Firebase data query listeners
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The loop runs exactly once. It exists only so that each exit
                                // path can leave with break. Every path out of it calls
                                // releaseBusyFlag, except the write path, which releases through
                                // the write callbacks. Each release counts down
                                // synCanRejWholeMethodLatch so the next queued reject can start.
                                for (int x = 0 ; x < 1 ; x++) {

                                    // Reset the method variables
                                    synchronized (synCanRejListenersGuard) {
                                        synCanRejAnswerAuthor = null;
                                        synCanRejQueryAuthor = null;
                                        synCanRejRefCountLastIndex = null;
                                        synCanRejRefTotCountLastIndex = null;
                                        synCanRejAbbrevNodeKey = null;
                                        // Result fields are cleared under the listener guard
                                        // before the first query, so the later null checks only
                                        // see values from this run.
                                        if (synCanRejIsNewStyle) {
                                            // New method
                                            synCanRejSyncCandidatesTimestampsListenerLatch = new CountDownLatch(1);
                                            // New style abbreviations are looked up by their
                                            // AbbrevName child under SyncCandidatesTimestamps.
                                            synCanRejSyncCandidatesTimestampsListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejSyncCandidatesTimestampsListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("SyncCandidatesTimestamps")
                                                    .orderByChild("AbbrevName")
                                                    .equalTo(abbrevName)
                                                    .addListenerForSingleValueEvent(synCanRejSyncCandidatesTimestampsListener);
                                            synCanRejSyncCandidatesTimestampsListenerTimeoutThread.start();
                                        } else {
                                            // Old method
                                            synCanRejSyncCandidatesListenerLatch = new CountDownLatch(1);
                                            // Old style abbreviations are keyed directly by name
                                            // under SyncCandidates.
                                            synCanRejSyncCandidatesListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejSyncCandidatesListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("SyncCandidates")
                                                    .child(abbrevName)
                                                    .addListenerForSingleValueEvent(synCanRejSyncCandidatesListener);
                                            synCanRejSyncCandidatesListenerTimeoutThread.start();
                                        }
                                    }

                                    // Wait for all listeners to run before continuing
                                    List<CountDownLatch> latchList;
                                    // Initial list of latches to await
                                    latchList = Arrays.asList(
                                            synCanRejSyncCandidatesTimestampsListenerLatch,
                                            synCanRejSyncCandidatesListenerLatch,
                                            synCanRejAnswerAuthorListenerLatch,
                                            synCanRejQueryAuthorListenerLatch,
                                            synCanRejAbbrevKeyMapListenerLatch,
                                            synCanRejRefCountListenerLatch,
                                            synCanRejRefTotCountListenerLatch
                                    );
                                    // The latch list is rebuilt on every pass because listeners
                                    // that finish create the latches of the next chain stage, so a
                                    // field that was null at the start may be set by now. The
                                    // order puts the first stage (timestamps or sync candidates)
                                    // before the later stages. By the time the loop reaches a
                                    // later latch, the first stage has already counted down, after
                                    // creating that latch under synCanRejListenersGuard. A latch
                                    // still null at its turn is skipped, which happens when the
                                    // chain stopped early.
                                    for (int y = 0 ; y < latchList.size() ; y++) {
                                        // Rebuild the latch list, since finished listeners create further latches
                                        latchList = Arrays.asList(
                                                synCanRejSyncCandidatesTimestampsListenerLatch,
                                                synCanRejSyncCandidatesListenerLatch,
                                                synCanRejAnswerAuthorListenerLatch,
                                                synCanRejQueryAuthorListenerLatch,
                                                synCanRejAbbrevKeyMapListenerLatch,
                                                synCanRejRefCountListenerLatch,
                                                synCanRejRefTotCountListenerLatch
                                        );
                                        if (latchList.get(y) != null) {
                                            try {
                                                latchList.get(y).await();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                // Stop awaiting when interrupted
                                                break;
                                            }
                                        }
                                    }

                                    // Checks before writing back into Firebase
                                    // Continue only when data was read OK
                                    // Check if the timeout flag is raised
                                    boolean timeoutFlag;
                                    synchronized (synCanRejListenersTimeoutGuard) {
                                        timeoutFlag = synCanRejListenersTimeout.getFlag();
                                    }
                                    // If any timer fired, the collected values may be incomplete,
                                    // so the code skips straight to releasing the flag and
                                    // reporting false.
                                    if (!timeoutFlag) {
                                        boolean passingConditions = true;
                                        boolean fakeWriteFlag = false;
                                        // TODO Check if null check is enough instead of the string custom one
                                        // Skip writing into the Firebase database when the abbrev was not found among the sync candidates
                                        if ((synCanRejAbbrevInSyncCandidates == null) && (synCanRejAbbrevNodeKey == null)) {
                                            // Fake the writing
                                            fakeWriteFlag = true;
                                        } else if ((synCanRejAbbrevInSyncCandidates != null) && (synCanRejAbbrevNodeKey == null)) {
                                            // Check if the abbrevInSyncCandidates equals the flag value string
                                            if (synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6")) {
                                                // Fake the writing
                                                fakeWriteFlag = true;
                                            }
                                        } else if ((synCanRejAbbrevInSyncCandidates == null) && (synCanRejAbbrevNodeKey != null)) {
                                            // Check if the abbrevNodeKey equals the flag value string
                                            if (synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                // Fake the writing
                                                fakeWriteFlag = true;
                                            }
                                        } else if ((synCanRejAbbrevInSyncCandidates != null) && (synCanRejAbbrevNodeKey != null)) {
                                            // Check if the abbrevInSyncCandidates AND the abbrevNodeKey equal the flag value string
                                            if (synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6") && synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6")) {
                                                // Fake the writing
                                                fakeWriteFlag = true;
                                            }
                                        }
                                        if (!fakeWriteFlag) {
                                            // Check if null values and possible error values exist
                                            // For old style abbrevs
                                            String tmpString0 = synCanRejQueryAuthor; // Only data, not lastIndex or key
                                            String tmpString1 = synCanRejAnswerAuthor; // Only data, not lastIndex or key
                                            String tmpString2 = synCanRejRefCountLastIndex; // lastIndex
                                            String tmpString3 = synCanRejRefTotCountLastIndex; // lastIndex
                                            String tmpString4 = synCanRejAbbrevNodeKey; // key
                                            String tmpString5 = synCanRejAbbrevInSyncCandidates; // key in sync candidates

                                            // For new style abbrevs
                                            String tmpString6 = synCanRejQueryAuthor; // Only data, not lastIndex or key
                                            String tmpString7 = synCanRejAnswerAuthor; // Only data, not lastIndex or key
                                            String tmpString8 = synCanRejAbbrevNodeKey; // key

                                            List<String> stringList0;
                                            List<String> stringList1;
                                            // New style abbreviations are not checked for refusal
                                            // indexes because those queries are never run for
                                            // them. stringList0 rejects nulls and read errors.
                                            // stringList1 additionally rejects missing nodes, so
                                            // both authors must exist before any write.
                                            if (synCanRejIsNewStyle) {
                                                // No null check for RefusalsCounter or RefusalsTotalCount for new style
                                                // Create list with no null check for lastIndexes
                                                stringList0 = Arrays.asList(
                                                        tmpString6,
                                                        tmpString7,
                                                        tmpString8
                                                );
                                                // Create list with a list of strings to verify if values exist/created in Firebase database
                                                stringList1 = Arrays.asList(
                                                        tmpString6,
                                                        tmpString7,
                                                        tmpString8
                                                );
                                            } else {
                                                // Create list with a null check for everything
                                                stringList0 = Arrays.asList(
                                                        tmpString0,
                                                        tmpString1,
                                                        tmpString2,
                                                        tmpString3,
                                                        tmpString4,
                                                        tmpString5
                                                );
                                                // Create list with a list of strings to verify if values exist/created in Firebase database
                                                stringList1 = Arrays.asList(
                                                        tmpString0,
                                                        tmpString1
                                                );
                                            }
                                            // Null values and read errors
                                            for (int y = 0; y < stringList0.size(); y++) {
                                                // A null here means the listener never delivered a
                                                // value, for example because its stage was skipped.
                                                // This blocks the write just as a read error does.
                                                if (stringList0.get(y) != null) {
                                                    if (stringList0.get(y).equals("qr$we8&83#7@8")) {
                                                        // If errors are present do not write
                                                        passingConditions = false;
                                                    }
                                                } else {
                                                    // If errors are present do not write
                                                    passingConditions = false;
                                                }
                                            }
                                            // Missing nodes in Firebase Realtime Database
                                            for (int y = 0; y < stringList1.size(); y++) {
                                                if (stringList1.get(y) != null) {
                                                    if (stringList1.get(y).equals("qr$we8&83#7@8")) {
                                                        // If errors are present do not write
                                                        passingConditions = false;
                                                    } else if (stringList1.get(y).equals("efha7^K#cjD$S*6")) {
                                                        // If errors are present do not write
                                                        passingConditions = false;
                                                    }
                                                } else {
                                                    // If errors are present do not write
                                                    passingConditions = false;
                                                }
                                            }
                                        }
                                        // The not-found case releases the flag and reports true
                                        // without writing. The local DAO entry is removed only
                                        // after the release callback runs.
                                        if (fakeWriteFlag) {
                                            // Release the busy flag
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    synCanRejWholeMethodLatch.countDown();
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                            // Set the rejected value, which is true in this scenario
                                                            observers.get("BaseBrowserActivity").onSyncCandRejected(true);
                                                        }
                                                    }
                                                    // Delete the rejected abbreviation from the local sync candidates
                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                    }
                                                }
                                            });
                                            // Leaves the single-pass loop so that no second
                                            // release and no write happen.
                                            break;
                                        }
                                        boolean keyProblem = false;
                                        if (passingConditions) {
                                            // Initiate the add map
                                            // Use the 'update' method to sync everything to the server at once
                                            synCanRejAddMap = new HashMap<>();
                                            synchronized (synCanRejListenersGuard) {
                                                // Update ServiceAvailable back to zero value
                                                synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/ServiceAvailable", "0");
                                                // Add ad frequency value
                                                synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AdFreq", "1");
                                                // Delete the answer name
                                                if (synCanRejIsNewStyle) {
                                                    // New method
                                                    synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AnswerName/" + synCanRejAbbrevNodeKey, null);
                                                } else {
                                                    // Old method
                                                    synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AnswerName/" + abbrevName, null);
                                                }
                                                // Delete the Notify value
                                                synCanRejAddMap.put("Users/" + synCanRejQueryAuthor + "/Notify", null);
                                                // Delete abbrev information
                                                if (synCanRejIsNewStyle) {
                                                    // New method
                                                    // Delete sync candidate rejected abbrev from time stamps
                                                    synCanRejAddMap.put("SyncCandidatesTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                    // Delete abbrev info nodes
                                                    synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/AnswerAuthor", null);
                                                    synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/AnswerContent", null);
                                                    synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/VotesFor", null);
                                                    synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/VotesAgainst", null);
                                                } else {
                                                    // Old method
                                                    // Delete sync candidate rejected abbrev from sync candidates
                                                    synCanRejAddMap.put("SyncCandidates/" + abbrevName, null);
                                                    // Delete abbrev timestamps, sync abbrev timestamps, answer timestamps
                                                    if (!synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                        synCanRejAddMap.put("SyncCandidatesTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                        synCanRejAddMap.put("SyncAbbrevsTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                        synCanRejAddMap.put("AnswersTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                    }
                                                    // Delete abbrev info nodes
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/AnswerAuthor", null);
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/AnswerContent", null);
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/VotesFor", null);
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/VotesAgainst", null);
                                                    // In the old layout the refusal count is kept inside
                                                    // the abbreviation node, so it is reset to "0" there
                                                    // while the answer fields are deleted.
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/RefusalsCount", "0");
                                                    // Also set the RefusalsCount value back to zero in the abbreviation info node
                                                }
                                                // Reuse the found node key, or create a new one when none was found
                                                if (!synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                    // ServerValue.TIMESTAMP is replaced by the server's
                                                    // time when the update is applied, not by the device
                                                    // clock.
                                                    synCanRejAddMap.put("AbbrevsTimestamps/" + synCanRejAbbrevNodeKey + "/Created", ServerValue.TIMESTAMP);
                                                    synCanRejAddMap.put("AbbrevKeyMap/" + synCanRejAbbrevNodeKey, abbrevName);
                                                } else {
                                                    // Create a new AbbrevsTimestamps key
                                                    String newAbbrevKey = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevsTimestamps").push().getKey();
                                                    // Add new entry to Timestamps
                                                    if (newAbbrevKey == null) {
                                                        keyProblem = true;
                                                    } else if (newAbbrevKey.isEmpty()) {
                                                        keyProblem = true;
                                                    } else {
                                                        synCanRejAddMap.put("AbbrevsTimestamps/" + newAbbrevKey + "/Created", ServerValue.TIMESTAMP);
                                                        synCanRejAddMap.put("AbbrevsTimestamps/" + newAbbrevKey + "/AbbrevName", abbrevName);
                                                        // Add to AbbrevKeyMap
                                                        synCanRejAddMap.put("AbbrevKeyMap/" + newAbbrevKey, abbrevName);
                                                    }
                                                }
                                                // Counters only for old style abbrevs
                                                if (!synCanRejIsNewStyle) {
                                                    // The new refusal goes to the next integer index
                                                    // after the last one read. For example, a last index
                                                    // of "4" writes RefusalsCounter/0/5. The last index
                                                    // must therefore be a decimal integer string.
                                                    if (!synCanRejRefCountLastIndex.equals("efha7^K#cjD$S*6")) {
                                                        // There were rejects before
                                                        // Must increase by one the last index
                                                        synCanRejAddMap.put("RefusalsCounter/0/" + String.valueOf(Integer.valueOf(synCanRejRefCountLastIndex) + 1), abbrevName);
                                                    } else {
                                                        // Means first time rejecting
                                                        synCanRejAddMap.put("RefusalsCounter/0/0", abbrevName);
                                                        // A new RefusalsTotalCount entry is added only when
                                                        // RefusalsCounter/0 had no entries before this
                                                        // reject, so it marks the start of a new counter
                                                        // run. For example, a last total index of "2" writes
                                                        // RefusalsTotalCount/3 with the value "0".
                                                        if (!synCanRejRefTotCountLastIndex.equals("efha7^K#cjD$S*6")) {
                                                            // There already was total count
                                                            // Must increase by one the last index
                                                            synCanRejAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(synCanRejRefTotCountLastIndex) + 1), "0");
                                                        } else {
                                                            // Means first time total count
                                                            synCanRejAddMap.put("RefusalsTotalCount/0", "0");
                                                        }
                                                    }
                                                }
                                                // Busy flag
                                                synCanRejAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                // Writing LastChange and WriterID together with the
                                                // data marks this user as the last writer holding
                                                // the busy flag.
                                                synCanRejAddMap.put("BusyFlag/WriterID", UserID);
                                            }
                                        } else {
                                            // Just release the flag, no need to write
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    // The latch is counted down before observers are
                                                    // notified, so a waiting reject can start as soon as
                                                    // the flag is released.
                                                    synCanRejWholeMethodLatch.countDown();
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                            // Set the rejected value, which is false in this scenario
                                                            observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                        }
                                                    }
                                                }
                                            });
                                            // Leaves the loop after a failed check. The flag is
                                            // released and false is reported, and nothing is
                                            // written.
                                            break;
                                        }
                                        // Drop the map when no new key could be created
                                        if (keyProblem) {
                                            synCanRejAddMap = null;
                                        }
                                        if (synCanRejAddMap != null) {
                                            // Check if the update map is created and filled
                                            if (!synCanRejAddMap.isEmpty()) {
                                                // Update all entries
                                                writeInFirebaseDB(synCanRejAddMap, new WriteInFirebaseCallback() {
                                                    @Override
                                                    public void writeSuccess() {
                                                        // Release the busy flag
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                synCanRejWholeMethodLatch.countDown();
                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                                        // Set the rejected value, which is true in this scenario
                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(true);
                                                                    }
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
                                                                synCanRejWholeMethodLatch.countDown();
                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                                        // Set the rejected value, which is false in this scenario
                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                // Just release the flag, no need to write
                                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                        synCanRejWholeMethodLatch.countDown();
                                                        synchronized (observersGuard) {
                                                            if (observers.containsKey("BaseBrowserActivity")) {
                                                                // Set the rejected value, which is false in this scenario
                                                                observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            // Just release the flag, no need to write
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    synCanRejWholeMethodLatch.countDown();
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                            // Set the rejected value, which is false in this scenario
                                                            observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // Just release the flag, no need to write
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                synCanRejWholeMethodLatch.countDown();
                                                synchronized (observersGuard) {
                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                        // Set the rejected value, which is false in this scenario
                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // Ends the single pass on the paths that did not break
                                    // earlier.
                                    break;
                                }
                                return null;
                            }
                        }.execute();
                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The busy flag was never taken, so only the method latch is released and
                        // false is reported. No release call is made.
                        synCanRejWholeMethodLatch.countDown();
                        synchronized (observersGuard) {
                            if (observers.containsKey("BaseBrowserActivity")) {
                                // Set the rejected value, which is false in this scenario
                                observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                            }
                        }
                    }
                });
            }
        }).start();
    }


}
