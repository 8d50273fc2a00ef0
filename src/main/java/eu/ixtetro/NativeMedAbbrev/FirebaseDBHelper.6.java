package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Keeps the local table of sync candidates filled from the Firebase node
 * "SyncCandidatesTimestamps" of the current language. All runs are serialized through latches.
 */
public class FirebaseDBHelper {
    String languageShortcut = "";
    FirebaseLocalDAO firebaseLocalDAO = null;
    final Object firebaseLocalDAOGuard = new Object();
    CountDownLatch constructWholeMethodLatch = null;            //Latch that is released when a running construction is done.
    final Object constructWholeMethodLatchGuard = new Object();

    //sync local database of sync candidates with firebase (only if the local count of sync candidates is nearly empty) latches
    final Object synLocDBSyncCandWholeMethodLatchGuard = new Object();
    CountDownLatch synLocDBSyncCandWholeMethodLatch = null;                           //Blocks a new syncLocalDBSyncCand run until the current run is done.
    CountDownLatch synLocDBSyncCandAbbrevListenerLatch = null;                        //Signals the end of the processing of the abbrevListener (or its timeout). It is created before the first listener call.
    CountDownLatch synLocDBSyncCandCurrentTimestampLatch = null;                    //Signals that getCurrentTimestampWithHttp has delivered its result.
    int synLocDBSyncCandCurrentAbbrevsLimit;
    int synLocDBSyncCandCycles;

    //sync local database of sync candidates with firebase (only if the local count of sync candidates is nearly empty) variables
    String synLocDBSyncCandNewestTimestamp = null;                //newest timestamp of the range the listener checks
    String synLocDBSyncCandOldestTimestamp = null;            //oldest timestamp of the range the listener checks
    String synLocDBSyncCandAbbrevSyncCounter = null;          //count of fetched sync candidates
    ValueEventListener synLocDBSyncCandAbbrevListener = null;
    ListenerTimeoutThread synLocDBSyncCandAbbrevListenerTimeoutThread = null; //It has to be initialized before the listener is added to a firebase node.
    ListenerTimeoutFlag synLocDBSyncCandListenersTimeout = null;     //It is set to a new flag object before the listeners are started.
    final Object synLocDBSyncCandListenersTimeoutGuard = new Object();
    final Object synLocDBSyncCandListenersLatchGuard = new Object();

    //flag that the timeout thread sets when a listener did not answer in time
    public class ListenerTimeoutFlag {
        private boolean flag = false;

        public boolean getFlag(){
            return flag;
        }
        public void setFlag(boolean f){
            flag = f;
        }
    }
    /**
     * Waits 10 seconds after start. If it has not been turned off by then, it marks the listener
     * as timed out and releases the given latch.
     */
    public class ListenerTimeoutThread extends Thread {
        long timeout = 10000; //milliseconds => currently 10 Seconds
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        final Object guard;
        public boolean turnedOff; //indicates that the Thread has been "turned off"

        public ListenerTimeoutThread(ListenerTimeoutFlag flag1, final Object g, CountDownLatch latch1){
            flag2 = flag1;
            latch2 = latch1;
            guard = g;
            turnedOff = false;
        }
        @Override
        public void run() {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The flag is set and the latch released only if the listener has not turned this
            // thread off first. An interrupted sleep still falls through to this check.
            synchronized (guard) {
                if (!turnedOff) {
                    flag2.setFlag(true);
                    if (latch2 != null) {
                        latch2.countDown();
                    }
                }
            }
        }
    }


    //sync local database of sync candidates with firebase (only if the local count of sync candidates is nearly empty)
    public void syncLocalDBSyncCand (){ //needs Internet Access!
        // Returns at once. All waiting and Firebase calls happen on the new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait happens while holding the guard, so other threads locking this guard
                // block for as long as the construction runs.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null) {    //wait for a running construction
                        if (constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                synchronized (synLocDBSyncCandWholeMethodLatchGuard) { //to block the whole method if it is already running
                    if (synLocDBSyncCandWholeMethodLatch != null) {
                        if (synLocDBSyncCandWholeMethodLatch.getCount() > 0) {
                            try {
                                synLocDBSyncCandWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The new latch is created inside the guard, so a later call waits here until
                    // this run counts it down at the end.
                    synLocDBSyncCandWholeMethodLatch = new CountDownLatch(1);
                }
                // One listener object serves the first query and every follow-up query of the run.
                // Each callback does its work on a new thread, so DAO locks and latch waits never
                // block the Firebase callback thread.
                synLocDBSyncCandAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                                    // Turning the timeout thread off and reading the flag both
                                    // happen under the same guard the timeout thread uses. So
                                    // either the timeout has already fired and the flag is true,
                                    // or it will never fire for this query.
                                    synLocDBSyncCandAbbrevListenerTimeoutThread.turnedOff = true;
                                }
                                boolean toStopExecution = false;
                                synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                                    toStopExecution = synLocDBSyncCandListenersTimeout.getFlag();
                                }
                                if (!toStopExecution) {
                                    synchronized (synLocDBSyncCandListenersLatchGuard) {
                                        String oldestTimestamp = ""; //oldest timestamp that has been read from firebase
                                        String newestTimestamp = "";
                                        Map<String, Map<String, Object>> dataMap = null;
                                        // A missing snapshot still falls through, so the queried
                                        // range is recorded as checked.
                                        if (dataSnapshot == null || !dataSnapshot.exists()) {
                                            //nothing has been read, only the checked area is saved below
                                        } else {
                                            dataMap = (Map<String, Map<String, Object>>) dataSnapshot.getValue();
                                            if (dataMap != null) {
                                                for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
                                                    Map<String, Object> entrySubMap = entry.getValue();
                                                    String abbrevNodeKey = entry.getKey();
                                                    // Nodes without both fields are not stored and do
                                                    // not move the timestamps.
                                                    if (entrySubMap.containsKey("Created") && (entrySubMap.containsKey("AbbrevName"))) {
                                                        synchronized (firebaseLocalDAOGuard) {
                                                            firebaseLocalDAO.addNewSyncCand(String.valueOf(entrySubMap.get("AbbrevName")), String.valueOf(entrySubMap.get("Created")), abbrevNodeKey);
                                                        }
                                                        // Created is parsed with Long.valueOf, so a
                                                        // non-numeric Created value throws
                                                        // NumberFormatException in this thread, and then the
                                                        // listener latch is released only by the timeout
                                                        // thread.
                                                        if (oldestTimestamp.equals("") || Long.valueOf(oldestTimestamp) > Long.valueOf(String.valueOf(entrySubMap.get("Created")))) {    //if oldestTimestamp is '' or bigger
                                                            oldestTimestamp = String.valueOf(entrySubMap.get("Created"));   //String.valueOf() is used to convert Object into String
                                                        }
                                                        if (newestTimestamp.equals("") || Long.valueOf(newestTimestamp) < Long.valueOf(String.valueOf(entrySubMap.get("Created")))) {
                                                            newestTimestamp = String.valueOf(entrySubMap.get("Created"));
                                                        }
                                                    }
                                                }
                                                // The counter is kept as a String and grows by
                                                // dataMap.size(), which also counts nodes skipped
                                                // for lacking Created or AbbrevName. Example: "0"
                                                // plus 3 fetched nodes gives "3", and the check
                                                // below then ends the loop.
                                                synLocDBSyncCandAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter) + dataMap.size()); //Increase the synchronisation count by the number of fetched nodes.
                                            }
                                        }
                                        // An empty answer marks the whole queried range as
                                        // checked. Without a previous end of the checked area, the
                                        // range is marked from "0".
                                        if (oldestTimestamp.equals("") || newestTimestamp.equals("")) { //No sync candidate found in the range.
                                            if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) { //Set checked area in range between old oldest and newest timestamp
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea(synLocDBSyncCandOldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                                }
                                            } else { //Set checked area in range between zero and newest timestamp
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea("0", synLocDBSyncCandNewestTimestamp);
                                                }
                                            }
                                        } else if (dataMap.size() >= synLocDBSyncCandCurrentAbbrevsLimit) { //The limit was reached, so only the range from the oldest fetched timestamp up to the newest timestamp is checked.
                                            synchronized (firebaseLocalDAOGuard) {
                                                firebaseLocalDAO.saveSyncCandidatesCheckedArea(oldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                            }
                                        } else if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) { //Fewer nodes than the limit, so the whole range was retrieved.
                                            synchronized (firebaseLocalDAOGuard) {
                                                firebaseLocalDAO.saveSyncCandidatesCheckedArea(synLocDBSyncCandOldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                            }
                                        } else {
                                            // Reached only when the query had no start bound and
                                            // returned fewer nodes than the limit, so the range is
                                            // marked from the oldest fetched timestamp.
                                            synchronized (firebaseLocalDAOGuard) {
                                                firebaseLocalDAO.saveSyncCandidatesCheckedArea(oldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                            }
                                        }
                                    }
                                    //do further processing or trigger stopping of the loop
                                    //cycles correspond to the executed checks
                                    int oldCounter = Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter);
                                    // Another fetch runs only while fewer than 3 nodes were
                                    // counted and cycles is below 4. Cycles starts at 1, so there
                                    // are at most 3 follow-up queries per run.
                                    if (oldCounter < 3 && synLocDBSyncCandCycles < 4) { //check not more often than 4 times per sync candidates sync check - for safety.
                                        synchronized (firebaseLocalDAOGuard) {
                                            synLocDBSyncCandOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("SyncCandidatesAreas");
                                            synLocDBSyncCandNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("SyncCandidatesAreas");
                                        }
                                        // An unchecked area with no known start is queried from
                                        // "0".
                                        if (synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBSyncCandNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) { //If newest is available, but oldest not, then assign oldest the "0" value.
                                            synLocDBSyncCandOldestTimestamp = "0";
                                        }
                                        // If the newest timestamp is still the marker string, no
                                        // follow-up query is made and the latch is released.
                                        if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBSyncCandNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) { //oldest and newest are both set - only in this case it has to be further processed
                                            // Both values "0" means no unchecked area is left, so
                                            // the run ends without another query.
                                            if (synLocDBSyncCandOldestTimestamp.equals("0") && synLocDBSyncCandNewestTimestamp.equals("0")) { //nothing left to check, only release the latch
                                                if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                                    synLocDBSyncCandAbbrevListenerLatch.countDown();
                                                }
                                            } else { //fetch the remaining sync candidates of the unchecked area
                                                // Asks only for the nodes still missing to reach 3.
                                                // Example: a counter of "1" gives a limit of 2. The
                                                // counter is below 3 here, so the limit is at least
                                                // 1.
                                                int limit = (3 - Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter));
                                                ++synLocDBSyncCandCycles;
                                                // The new timeout thread shares this run's flag, so
                                                // once any timeout has fired, every later callback
                                                // of the run stops processing.
                                                synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);
                                                Query listenerQuery = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBSyncCandOldestTimestamp)).endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp));
                                                synLocDBSyncCandCurrentAbbrevsLimit = limit;
                                                listenerQuery.limitToLast(limit).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener); //New listener with limit.
                                                synLocDBSyncCandAbbrevListenerTimeoutThread.start();
                                            }
                                        } else {
                                            if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                                synLocDBSyncCandAbbrevListenerLatch.countDown();
                                            }
                                        }
                                    } else {
                                        if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                            synLocDBSyncCandAbbrevListenerLatch.countDown();
                                        }
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        //release the listener latch in a separate thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synLocDBSyncCandListenersLatchGuard) {
                                    // The latch count is 1, so this releases the waiting run at
                                    // most once, even if the timeout thread also counts it down.
                                    if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) { //the latch is only released once
                                        synLocDBSyncCandAbbrevListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };
                boolean syncWithFirebase = false;
                synchronized (firebaseLocalDAOGuard) {
                    // A sync is needed only when 2 or fewer candidates are stored locally.
                    if (firebaseLocalDAO.getSyncCandCount() <= 2) {
                        syncWithFirebase = true; //do the sync if local database sync candidates count is not more than two
                    }
                }
                boolean userLoggedIn = false;
                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    // The sync runs only when the availability value is exactly 1.
                    if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1) {
                        userLoggedIn = true;
                    }
                }
                if (syncWithFirebase && userLoggedIn) { //synchronize with Firebase, if the local database has no more than two sync candidates
                    //calls to firebase
                    synLocDBSyncCandCurrentTimestampLatch = new CountDownLatch(1);
                    getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                        @Override
                        public void onTimestampReceived(String timestampString) {
                            synLocDBSyncCandNewestTimestamp = timestampString;
                            synLocDBSyncCandCurrentTimestampLatch.countDown();
                        }
                    }, "SyncCand");
                    try {
                        // This waits with no timeout, so the run and the whole-method latch stay
                        // held until the callback counts the latch down.
                        synLocDBSyncCandCurrentTimestampLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //load local database checked area to decide the areas the fetches have to make
                    synchronized (firebaseLocalDAOGuard) {
                        synLocDBSyncCandOldestTimestamp = firebaseLocalDAO.getEndOfSyncCandCheckedArea();
                    }

                    //new timeout flag for the listeners of this run
                    synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                        synLocDBSyncCandListenersTimeout = new ListenerTimeoutFlag();
                    }

                    // If the newest timestamp equals this marker string, no query is made and the
                    // run ends.
                    if (!synLocDBSyncCandNewestTimestamp.equals("qr$we8&83#7@8")) {
                        synLocDBSyncCandAbbrevListenerLatch = new CountDownLatch(1);
                        synLocDBSyncCandAbbrevSyncCounter = "0";
                        synLocDBSyncCandCycles = 1;
                        // If the stored end of the checked area is the marker string, the query
                        // below has no start bound.
                        if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
                            synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);
                            Query listenerQuery = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBSyncCandOldestTimestamp)).endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp));
                            synLocDBSyncCandCurrentAbbrevsLimit = 3;
                            // Takes the 3 newest candidates whose Created value lies between the
                            // checked end and the current timestamp.
                            listenerQuery.limitToLast(3).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);
                            synLocDBSyncCandAbbrevListenerTimeoutThread.start();
                        } else { //no checked area yet, so query everything up to the newest timestamp
                            synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);
                            Query listenerQuery = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp));
                            synLocDBSyncCandCurrentAbbrevsLimit = 3;
                            listenerQuery.limitToLast(3).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);
                            synLocDBSyncCandAbbrevListenerTimeoutThread.start();
                        }
                        try {
                            // This run thread waits here until the listener chain finishes, fails
                            // or times out.
                            synLocDBSyncCandAbbrevListenerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This is reached on every path, including the one without a sync, so later calls
                // are never left blocked on this latch.
                synLocDBSyncCandWholeMethodLatch.countDown();
            }
        }).start();

    }


}
