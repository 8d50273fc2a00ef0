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

public class FirebaseDBHelper {
    String languageShortcut = "";

    FirebaseLocalDAO firebaseLocalDAO = null;
    final Object firebaseLocalDAOGuard = new Object();

    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();

    final Object synLocDBWholeMethodLatchGuard = new Object();
    CountDownLatch synLocDBWholeMethodLatch = null;
    CountDownLatch synLocDBAbbrevListenerLatch = null;
    CountDownLatch synLocDBCurrentTimestampLatch = null;
    String synLocDBNewestTimestamp = null;
    String synLocDBOldestTimestamp = null;
    String synLocDBAbbrevSyncCounter = null;
    FirebaseDBHelper.ListenerTimeoutFlag synLocDBListenersTimeout = null;
    final Object synLocDBListenersTimeoutGuard = new Object();
    int synLocDBCurrentAbbrevsLimit;
    ValueEventListener synLocDBAbbrevListener = null;
    FirebaseDBHelper.ListenerTimeoutThread synLocDBAbbrevListenerTimeoutThread = null;
    final Object synLocDBListenersLatchGuard = new Object();
    int synLocDBCycles;

    public class ListenerTimeoutFlag {
        private boolean flag = false;

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    public class ListenerTimeoutThread extends Thread {
        /**
         * Milliseconds, so each query gets 10 seconds before the wait for it is abandoned.
         */
        long timeout = 10000;
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        final Object guard;
        public boolean turnedOff;

        public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch) {
            this.flag2 = flag;
            this.latch2 = latch;
            this.guard = guard;
            this.turnedOff = false;
        }

        @Override
        public void run() {
            try {
                // An interrupt only shortens the wait. The timeout is still reported unless
                // turnedOff was set.
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (guard) {
                // Checked under the guard so that a listener which has already set turnedOff stops
                // this thread from marking a timeout or releasing the latch after a result has
                // arrived.
                if (!turnedOff) {
                    this.flag2.setFlag(true);
                    if (this.latch2 != null) {
                        this.latch2.countDown();
                    }
                }
            }
        }
    }

    //Fetches new abbreviations from Firebase in limited batches and stores them in the local DB
    public void syncLocalDBAbbrevs(final boolean forceSynchro) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This waits while still holding the guard, so concurrent callers queue up here
                // behind the same latch.
                synchronized (constructWholeMethodLatchGuard) {
                    if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                synchronized (synLocDBWholeMethodLatchGuard) {
                    if (synLocDBWholeMethodLatch != null && synLocDBWholeMethodLatch.getCount() > 0) {
                        try {
                            synLocDBWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Created under the guard so that the next call blocks until this run counts
                    // it down at the end.
                    synLocDBWholeMethodLatch = new CountDownLatch(1);
                }
                synLocDBAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean timeoutFlag;
                                synchronized (synLocDBListenersTimeoutGuard) {
                                    // Switch the pending timeout thread off before reading the
                                    // flag. If the timeout has already fired, the flag is true and
                                    // this result is ignored without touching the latch.
                                    synLocDBAbbrevListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (synLocDBListenersTimeoutGuard) {
                                    timeoutFlag = synLocDBListenersTimeout.getFlag();
                                }
                                // The flag object is shared by every query of one sync run and is
                                // never reset. After one timeout, all later results in the same
                                // run are dropped.
                                if (!timeoutFlag) {
                                    synchronized (synLocDBListenersLatchGuard) {
                                        Map<String, Map<String, Object>> abbrevs = null;
                                        String oldestInRange = "";
                                        String newestInRange = "";
                                        if (dataSnapshot != null && dataSnapshot.exists()) {
                                            abbrevs = (Map<String, Map<String, Object>>) dataSnapshot.getValue();
                                            if (abbrevs != null) {
                                                for (Map.Entry<String, Map<String, Object>> entry : abbrevs.entrySet()) {
                                                    Map<String, Object> abbrev = entry.getValue();
                                                    String key = entry.getKey();
                                                    if (abbrev.containsKey("Created") && abbrev.containsKey("AbbrevName")) {
                                                        synchronized (firebaseLocalDAOGuard) {
                                                            firebaseLocalDAO.addNewAbbrev(String.valueOf(abbrev.get("AbbrevName")), String.valueOf(abbrev.get("Created")), key);
                                                        }
                                                        // Created is compared numerically as a Long, so a
                                                        // value that is not a whole number throws
                                                        // NumberFormatException here.
                                                        if (oldestInRange.equals("") || (Long.valueOf(oldestInRange) > Long.valueOf(String.valueOf(abbrev.get("Created"))))) {
                                                            oldestInRange = String.valueOf(abbrev.get("Created"));
                                                        }
                                                        if (newestInRange.equals("") || (Long.valueOf(newestInRange) < Long.valueOf(String.valueOf(abbrev.get("Created"))))) {
                                                            newestInRange = String.valueOf(abbrev.get("Created"));
                                                        }
                                                    }
                                                }
                                                // Counts every returned child, including those
                                                // skipped for lacking Created or AbbrevName.
                                                synLocDBAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBAbbrevSyncCounter) + abbrevs.size());
                                            }
                                        }
                                        if (!oldestInRange.equals("") && !newestInRange.equals("")) {
                                            // A full batch from limitToLast may have left older
                                            // entries in the range unread. So only the span from
                                            // the oldest received value up to the newest timestamp
                                            // is stored as checked.
                                            if (abbrevs.size() >= synLocDBCurrentAbbrevsLimit) {
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea(oldestInRange, synLocDBNewestTimestamp);
                                                }
                                            } else {
                                                // A short batch means the whole queried range was
                                                // read. The queried start is stored unless the DAO
                                                // returned its fixed marker string, in which case
                                                // the oldest received value is used.
                                                if (!(synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7"))) {
                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.saveAbbrevsCheckedArea(synLocDBOldestTimestamp, synLocDBNewestTimestamp);
                                                    }
                                                } else {
                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.saveAbbrevsCheckedArea(oldestInRange, synLocDBNewestTimestamp);
                                                    }
                                                }
                                            }
                                        } else {
                                            // No usable entries came back, so the whole queried
                                            // range is stored as checked, starting from 0 when
                                            // there was no lower bound.
                                            if (!(synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7"))) {
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea(synLocDBOldestTimestamp, synLocDBNewestTimestamp);
                                                }
                                            } else {
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea("0", synLocDBNewestTimestamp);
                                                }
                                            }
                                        }
                                    }
                                    // Stops after 7 abbreviations in total or once the cycle count
                                    // reaches 4. Because cycles starts at 1, at most three
                                    // follow-up queries run.
                                    if (Integer.valueOf(synLocDBAbbrevSyncCounter) < 7 && synLocDBCycles < 4) {
                                        synchronized (firebaseLocalDAOGuard) {
                                            synLocDBOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("AbbrevsAreas");
                                            synLocDBNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("AbbrevsAreas");
                                        }
                                        if (synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !(synLocDBNewestTimestamp.equals("kfj&64H83)8&32#*,9*7"))) {
                                            // An unchecked area with only a known end is queried
                                            // from 0.
                                            synLocDBOldestTimestamp = "0";
                                        }
                                        if (!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !(synLocDBNewestTimestamp.equals("kfj&64H83)8&32#*,9*7"))) {
                                            // Both ends being "0" means no unchecked area is left,
                                            // so the run ends.
                                            if (synLocDBOldestTimestamp.equals("0") && (synLocDBNewestTimestamp.equals("0"))) {
                                                if (synLocDBAbbrevListenerLatch.getCount() > 0)
                                                    synLocDBAbbrevListenerLatch.countDown();
                                            } else {
                                                // Requests only what is still missing from the total
                                                // of 7. For example, a counter of 5 gives a limit of
                                                // 2.
                                                int limit = 7 - Integer.valueOf(synLocDBAbbrevSyncCounter);
                                                synLocDBCycles++;
                                                // The new timeout thread shares the run's flag and
                                                // latch, so a timeout on any query ends the whole
                                                // run.
                                                synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);
                                                Query query = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevsTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBOldestTimestamp)).endAt(Long.valueOf(synLocDBNewestTimestamp));
                                                // Set before the query is sent so that the listener
                                                // compares the batch size against this query's
                                                // limit.
                                                synLocDBCurrentAbbrevsLimit = limit;
                                                query.limitToLast(limit).addListenerForSingleValueEvent(synLocDBAbbrevListener);
                                                synLocDBAbbrevListenerTimeoutThread.start();
                                            }
                                        } else {
                                            if (synLocDBAbbrevListenerLatch.getCount() > 0)
                                                synLocDBAbbrevListenerLatch.countDown();
                                        }
                                    } else {
                                        if (synLocDBAbbrevListenerLatch.getCount() > 0)
                                            synLocDBAbbrevListenerLatch.countDown();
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
                                synchronized (synLocDBListenersLatchGuard) {
                                    if (synLocDBAbbrevListenerLatch.getCount() > 0)
                                        synLocDBAbbrevListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };
                boolean canSynchronize;
                synchronized (firebaseLocalDAOGuard) {
                    if (forceSynchro)
                        canSynchronize = true;
                    else
                        canSynchronize = firebaseLocalDAO.countNotSeenAbbrevs() <= 3;
                }
                boolean userLoggedIn;
                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    // Only an availability value of 1 allows the sync.
                    if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1)
                        userLoggedIn = true;
                    else
                        userLoggedIn = false;
                }
                if (canSynchronize && userLoggedIn) {
                    synLocDBCurrentTimestampLatch = new CountDownLatch(1);
                    getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                        @Override
                        public void onTimestampReceived(String timestamp) {
                            synLocDBNewestTimestamp = timestamp;
                            synLocDBCurrentTimestampLatch.countDown();
                        }
                    }, "Abbrevs");
                    try {
                        // This await has no timeout, so the callback has to be invoked or this
                        // thread never continues.
                        synLocDBCurrentTimestampLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (firebaseLocalDAOGuard) {
                        synLocDBOldestTimestamp = firebaseLocalDAO.getEndOfAbbrevsCheckedArea();
                    }
                    synchronized (synLocDBListenersTimeoutGuard) {
                        synLocDBListenersTimeout = new ListenerTimeoutFlag();
                    }
                    // When the timestamp request returns this fixed string, no query is made and
                    // the run goes straight to releasing the method latch.
                    if (!synLocDBNewestTimestamp.equals("qr$we8&83#7@8")) {
                        synLocDBAbbrevListenerLatch = new CountDownLatch(1);
                        synLocDBAbbrevSyncCounter = "0";
                        synLocDBCycles = 1;
                        if (!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);
                            Query query = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevsTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBOldestTimestamp)).endAt(Long.valueOf(synLocDBNewestTimestamp));
                            synLocDBCurrentAbbrevsLimit = 7;
                            query.limitToLast(7).addListenerForSingleValueEvent(synLocDBAbbrevListener);
                            synLocDBAbbrevListenerTimeoutThread.start();
                        } else {
                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);
                            // With no checked end stored, the query has no lower bound and takes
                            // the newest 7 up to the current timestamp.
                            Query query = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevsTimestamps").orderByChild("Created").endAt(Long.valueOf(synLocDBNewestTimestamp));
                            synLocDBCurrentAbbrevsLimit = 7;
                            query.limitToLast(7).addListenerForSingleValueEvent(synLocDBAbbrevListener);
                            synLocDBAbbrevListenerTimeoutThread.start();
                        }
                        try {
                            // Released by the last listener, by onCancelled, or by the timeout
                            // thread.
                            synLocDBAbbrevListenerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on every path, including when nothing was synced, so the next waiting call
                // can proceed.
                synLocDBWholeMethodLatch.countDown();
            }
        }).start();
    }
}
