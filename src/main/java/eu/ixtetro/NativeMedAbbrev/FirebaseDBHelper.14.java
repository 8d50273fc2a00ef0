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

public class FirebaseDBHelper {


    Map<String, IFirebaseDBHelper> observers;
    String languageShortcut = "", UserID = "";
    final Object observersGuard = new Object();
    FirebaseLocalDAO firebaseLocalDAO = null;
    final Object firebaseLocalDAOGuard = new Object();
    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();
    Map<String, Object> addExplAddMap = null;


    //////////////////////////////////////////////////////////////////////
    ////////   synCanAcc___ variables and internal classes  //////////////
    //////////////////////////////////////////////////////////////////////
    int synCanAccBusyFlagTransactionResult = -1;
    ValueEventListener synCanAccSyncCandTimestampsListener = null, synCanAccSyncCandidatesListener = null, synCanAccAbbrevKeyMapListener = null;
    ListenerTimeoutThread synCanAccSyncCandTimestampsListenerTimeoutThread = null, synCanAccSyncCandidatesListenerTimeoutThread = null, synCanAccAbbrevKeyMapListenerTimeoutThread = null;
    String synCanAccAbbrevInSyncCandidates = null, synCanAccAbbrevNodeKey = null;
    Map<String, Object> synCanAccAddMap = null;
    CountDownLatch synCanAccWholeMethodLatch = null, synCanAccSyncCandTimestampsListenerLatch = null, synCanAccAbbrevKeyMapListenerLatch = null, synCanAccSyncCandidatesListenerLatch = null, synCanAccContainsSignsLatch = null;
    boolean synCanAccIsNewStyle = false;

    ListenerTimeoutFlag synCanAccListenersTimeout = null;
    final Object synCanAccListenersTimeoutGuard = new Object(), synCanAccListenersGuard = new Object(), synCanAccWholeMethodLatchGuard = new Object();

    /**
     * A mutable holder shared by the timeout threads of one call. Reads and writes go through
     * synCanAccListenersTimeoutGuard.
     */
    public class ListenerTimeoutFlag {
        private boolean flag = false;

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    // Sets the timeout flag and releases the latch if it is not turned off before the timeout elapses
    public class ListenerTimeoutThread extends Thread {
        /**
         * Ten seconds before a pending listener is treated as timed out.
         */
        long timeout = 10000L;
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        final Object guard;
        public boolean turnedOff;

        public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch) {
            flag2 = flag;
            latch2 = latch;
            this.guard = guard;
            turnedOff = false;
        }

        @Override
        public void run() {
            // An interrupt ends the sleep early and still runs the timeout check below.
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // turnedOff is checked under the same guard the caller uses to read the flag, so a
            // listener that is switched off in time never marks a timeout.
            synchronized (guard) {
                if (!turnedOff) {
                    flag2.setFlag(true);
                    if (latch2 != null)
                        latch2.countDown();
                }
            }
        }
    }

    /**
     * Accepts a sync candidate: reads the listener results from the database, decides whether
     * the abbreviation is accepted, writes the result and releases the busy flag.
     */
    public void onSyncCandAccept(final String abbrevName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits until the construction step has finished before anything else runs.
                // Without it, languageShortcut and the DAO may not be ready yet.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {

                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }
                }
                // Calls to onSyncCandAccept are serialised because they share the synCanAcc
                // fields. A second call waits for the previous one to release this latch.
                synchronized (synCanAccWholeMethodLatchGuard) {
                    if (synCanAccWholeMethodLatch != null && synCanAccWholeMethodLatch.getCount() > 0) {
                        try {

                            synCanAccWholeMethodLatch.await();
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }
                    // The new latch is created while still holding the guard, so the next call
                    // blocks until this call counts it down. Every exit path below must count it
                    // down exactly once, or later calls wait forever.
                    synCanAccWholeMethodLatch = new CountDownLatch(1);
                }

                synCanAccSyncCandTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            HashMap<String, String> map = null;
                                            ArrayList list = null;
                                            int whichType = -1;
                                            try {
                                                map = (HashMap<String, String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    list = (ArrayList) dataSnapshot.getValue();
                                                    whichType = 1;
                                                } catch (ClassCastException e2) {
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType) {
                                                case 0:
                                                    if (map != null) {
                                                        if (!map.isEmpty()) {
                                                            for (Map.Entry<String, String> set :
                                                                    map.entrySet()) {
                                                                // Only the last entry's key is kept. With an equalTo
                                                                // query on one abbreviation, the map is expected to
                                                                // hold one entry.
                                                                synCanAccAbbrevNodeKey = set.getKey();
                                                            }
                                                        } else
                                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    } else
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    // Firebase returns children with integer keys as a
                                                    // list, with null in the gaps. One element means the
                                                    // matched child is "0". Two elements mean the match
                                                    // sits at index 1 with a null at index 0, so the key
                                                    // is "1".
                                                    list = (ArrayList<String>) dataSnapshot.getValue();
                                                    if (list != null) {
                                                        if (list.size() == 1)
                                                            synCanAccAbbrevNodeKey = "0";
                                                        else if(list.size() == 2)
                                                            synCanAccAbbrevNodeKey = "1";
                                                    } else
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    // A value that is neither a map nor a list falls
                                                    // back to the key of the snapshot itself.
                                                    synCanAccAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        } else
                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    } else
                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    // The listener and its timeout thread can both reach this
                                    // latch. The count check keeps the latch at one release per
                                    // call.
                                    if (synCanAccSyncCandTimestampsListenerLatch.getCount() > 0)
                                        synCanAccSyncCandTimestampsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    // This marker is the read-error value. The check lists further
                                    // down treat it as a failure.
                                    synCanAccAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if (synCanAccSyncCandTimestampsListenerLatch.getCount() > 0)
                                    synCanAccSyncCandTimestampsListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanAccAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            HashMap<String, String> map = null;
                                            ArrayList list = null;
                                            int whichType = -1;
                                            try {
                                                map = (HashMap<String, String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    list = (ArrayList) dataSnapshot.getValue();
                                                    whichType = 1;
                                                } catch (ClassCastException e2) {
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType) {
                                                case 0:
                                                    if (map != null) {
                                                        if (!map.isEmpty()) {
                                                            for (Map.Entry<String, String> set :
                                                                    map.entrySet()) {
                                                                synCanAccAbbrevNodeKey = set.getKey();
                                                            }
                                                        } else
                                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    } else
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    list = (ArrayList<String>) dataSnapshot.getValue();
                                                    if (list != null) {
                                                        if (list.size() == 1)
                                                            synCanAccAbbrevNodeKey = "0";
                                                        else if(list.size() == 2)
                                                            synCanAccAbbrevNodeKey = "1";
                                                    } else
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    synCanAccAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        } else
                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    } else
                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    if (synCanAccAbbrevKeyMapListenerLatch.getCount() > 0)
                                        synCanAccAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if (synCanAccAbbrevKeyMapListenerLatch.getCount() > 0)
                                    synCanAccAbbrevKeyMapListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanAccSyncCandidatesListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists())
                                            synCanAccAbbrevInSyncCandidates = dataSnapshot.getKey();
                                        else
                                            synCanAccAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                    } else
                                        synCanAccAbbrevInSyncCandidates = "efha7^K#cjD$S*6";

                                    if (synCanAccSyncCandidatesListenerLatch.getCount() > 0)
                                        synCanAccSyncCandidatesListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevInSyncCandidates = "qr$we8&83#7@8";
                                }
                                if (synCanAccSyncCandidatesListenerLatch.getCount() > 0)
                                    synCanAccSyncCandidatesListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanAccContainsSignsLatch = new CountDownLatch(1);

                // The style decides which database nodes are read. It must be known before the
                // busy flag is set, so this thread blocks until the callback arrives.
                containsSigns(abbrevName, new ContainsSignsCallback() {
                    @Override
                    public void onComplete(boolean containsSigns) {
                        synCanAccIsNewStyle = containsSigns;
                        synCanAccContainsSignsLatch.countDown();
                    }
                });
                try {

                    synCanAccContainsSignsLatch.await();
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }

                // Results from the previous call are reset. A new timeout flag is used so an old
                // timeout thread cannot fail this attempt.
                synCanAccBusyFlagTransactionResult = -1;
                synchronized (synCanAccListenersTimeoutGuard) {
                    synCanAccListenersTimeout = new ListenerTimeoutFlag();
                }

                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        // The waits below block, so they run on a background thread instead of the
                        // thread delivering the busy-flag callback.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // single pass; break leaves it early
                                do {

                                    // Listeners are attached while holding
                                    // synCanAccListenersGuard. Their callbacks take the same lock,
                                    // so no result can be stored or counted down before its latch
                                    // and timeout thread exist.
                                    synchronized (synCanAccListenersGuard) {
                                        if (synCanAccIsNewStyle) {

                                            synCanAccSyncCandTimestampsListenerLatch = new CountDownLatch(1);

                                            // All timeout threads of one call share one
                                            // ListenerTimeoutFlag. If any listener takes longer
                                            // than the timeout, the whole attempt is reported as a
                                            // failure.
                                            synCanAccSyncCandTimestampsListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccSyncCandTimestampsListenerLatch);

                                            // New style: the candidate's key comes from
                                            // SyncCandidatesTimestamps, found by matching
                                            // AbbrevName.
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("AbbrevName").equalTo(abbrevName).addListenerForSingleValueEvent(synCanAccSyncCandTimestampsListener);

                                            synCanAccSyncCandTimestampsListenerTimeoutThread.start();
                                        } else {

                                            synCanAccAbbrevKeyMapListenerLatch = new CountDownLatch(1);

                                            synCanAccAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccAbbrevKeyMapListenerLatch);

                                            // Old style: two reads are made, the key map entry
                                            // whose value is the abbreviation and the
                                            // SyncCandidates child named after it. Both must
                                            // finish before the result is decided.
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrevName).addListenerForSingleValueEvent(synCanAccAbbrevKeyMapListener);

                                            synCanAccAbbrevKeyMapListenerTimeoutThread.start();

                                            synCanAccSyncCandidatesListenerLatch = new CountDownLatch(1);

                                            synCanAccSyncCandidatesListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccSyncCandidatesListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidates").child(abbrevName).addListenerForSingleValueEvent(synCanAccSyncCandidatesListener);

                                            synCanAccSyncCandidatesListenerTimeoutThread.start();
                                        }
                                    }

                                    // The latches are read again on every pass, so each wait uses
                                    // the latch created for this call. Latches of the branch not
                                    // taken stay null (or hold an earlier call's latch) and a null
                                    // entry is skipped.
                                    List<CountDownLatch> latches = Arrays.asList(synCanAccSyncCandTimestampsListenerLatch, synCanAccAbbrevKeyMapListenerLatch, synCanAccSyncCandidatesListenerLatch);
                                    for (int i = 0; i < latches.size(); i++) {
                                        latches = Arrays.asList(synCanAccSyncCandTimestampsListenerLatch, synCanAccAbbrevKeyMapListenerLatch, synCanAccSyncCandidatesListenerLatch);
                                        if (latches.get(i) != null) {
                                            try {

                                                latches.get(i).await();
                                            } catch (InterruptedException e) {

                                                e.printStackTrace();
                                                break;
                                            }
                                        }
                                    }

                                    boolean timeoutFlag;
                                    synchronized (synCanAccListenersTimeoutGuard) {
                                        timeoutFlag = synCanAccListenersTimeout.getFlag();
                                    }
                                    // Reached after every started listener has either answered or
                                    // timed out. A timeout skips to the failure release at the
                                    // end.
                                    if (!timeoutFlag) {
                                        boolean noErrors = true;
                                        boolean fakeVoting = false;
                                        // If neither lookup found the abbreviation, the vote is
                                        // treated as already settled. The busy flag is released,
                                        // the observer is told it was accepted, and the local sync
                                        // candidate is deleted without writing anything.
                                        if (synCanAccAbbrevInSyncCandidates == null && synCanAccAbbrevNodeKey == null)
                                            fakeVoting = true;
                                        else if (synCanAccAbbrevInSyncCandidates != null && synCanAccAbbrevNodeKey == null) {
                                            if (synCanAccAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))
                                                fakeVoting = true;
                                        } else if (synCanAccAbbrevInSyncCandidates == null) {
                                            if (synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                fakeVoting = true;
                                        } else if (synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6") && synCanAccAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))
                                            fakeVoting = true;
                                        if (!fakeVoting && noErrors) {
                                            List<String> errorNullCheckList, noDataCheckList;
                                            // New style checks only the node key. Old style needs
                                            // both values free of errors, and the SyncCandidates
                                            // entry must actually exist.
                                            if (synCanAccIsNewStyle) {
                                                errorNullCheckList = Arrays.asList(synCanAccAbbrevNodeKey);
                                                noDataCheckList = Arrays.asList(synCanAccAbbrevNodeKey);
                                            } else {
                                                errorNullCheckList = Arrays.asList(synCanAccAbbrevNodeKey, synCanAccAbbrevInSyncCandidates);
                                                // The key map entry may be missing (no-data marker)
                                                // without failing. In that case a new key is pushed
                                                // further down.
                                                noDataCheckList = Arrays.asList(synCanAccAbbrevInSyncCandidates);
                                            }
                                            for (int i = 0; i < errorNullCheckList.size(); i++) {
                                                if (errorNullCheckList.get(i) == null)
                                                    noErrors = false;
                                                else if (errorNullCheckList.get(i).equals("qr$we8&83#7@8"))
                                                    noErrors = false;
                                            }
                                            for (int i = 0; i < noDataCheckList.size(); i++) {
                                                if (noDataCheckList.get(i) == null)
                                                    noErrors = false;
                                                else if (noDataCheckList.get(i).equals("qr$we8&83#7@8"))
                                                    noErrors = false;
                                                else if (noDataCheckList.get(i).equals("efha7^K#cjD$S*6"))
                                                    noErrors = false;
                                            }
                                        }
                                        if (fakeVoting) {
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                    synCanAccWholeMethodLatch.countDown();

                                                    // The observer is looked up under observersGuard,
                                                    // and only a registered BaseBrowserActivity is
                                                    // notified.
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity"))
                                                            observers.get("BaseBrowserActivity").onSyncCandAccepted(true);
                                                    }

                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                    }
                                                }
                                            });
                                            // Each break leaves the single-pass loop, so the
                                            // timeout release at the bottom is not run a second
                                            // time.
                                            break;
                                        }
                                        // Any null or error value ends the attempt. The busy flag
                                        // is released and the observer is told it was not
                                        // accepted.
                                        if (!noErrors) {
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                    synCanAccWholeMethodLatch.countDown();

                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity"))
                                                            observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                    }
                                                }
                                            });
                                            break;
                                        }
                                        boolean emptyMap = false, keyProblem = false;
                                        synCanAccAddMap = new HashMap<>();
                                        if (synCanAccIsNewStyle) {

                                            // New style reuses the candidate's existing timestamp
                                            // key as the key of the accepted abbreviation.
                                            String pushKey = synCanAccAbbrevNodeKey;

                                            synCanAccAddMap.put("SyncAbbrevsTimestamps/" + pushKey + "/Created", ServerValue.TIMESTAMP);

                                            synCanAccAddMap.put("SyncAbbrevsTimestamps/" + pushKey + "/AbbrevName", abbrevName);

                                            // In a Firebase multi-path update a null value removes
                                            // that path, so the candidate entry is deleted in the
                                            // same write.
                                            synCanAccAddMap.put("SyncCandidatesTimestamps/" + synCanAccAbbrevNodeKey, null);
                                        } else {

                                            synCanAccAddMap.put("SyncAbbrevs/" + abbrevName, "0");
                                            String pushKey = synCanAccAbbrevNodeKey;
                                            // With no key map entry, a fresh key is generated
                                            // locally by push() and the mapping is added in the
                                            // same update.
                                            if (pushKey.equals("efha7^K#cjD$S*6")) {
                                                pushKey = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();
                                                synCanAccAddMap.put("AbbrevKeyMap/" + pushKey, abbrevName);
                                            }
                                            // Without a usable key the timestamp entries cannot be
                                            // written, so the whole update is dropped below.
                                            if (pushKey == null)
                                                keyProblem = true;
                                            else if (pushKey.isEmpty())
                                                keyProblem = true;
                                            else {
                                                synCanAccAddMap.put("SyncAbbrevsTimestamps/" + pushKey + "/Created", ServerValue.TIMESTAMP);

                                                synCanAccAddMap.put("SyncAbbrevsTimestamps/" + pushKey + "/AbbrevName", abbrevName);
                                            }

                                            synCanAccAddMap.put("SyncCandidates/" + abbrevName, null);

                                            // The timestamp nodes keyed by the old key are removed
                                            // only when a real key existed.
                                            if (!synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                synCanAccAddMap.put("SyncCandidatesTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                synCanAccAddMap.put("AnswersTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                synCanAccAddMap.put("AbbrevsTimestamps/" + synCanAccAbbrevNodeKey, null);
                                            }


                                        }

                                        // The busy flag's last change and writer are stamped in
                                        // the same update, so the release that follows matches
                                        // this writer.
                                        synCanAccAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                        synCanAccAddMap.put("BusyFlag/WriterID", UserID);

                                        // A key problem discards the map. This ends in the
                                        // emptyMap branch, which reports a failure.
                                        if (keyProblem)
                                            synCanAccAddMap = null;
                                        if (synCanAccAddMap != null) {
                                            if (!synCanAccAddMap.isEmpty())
                                                writeInFirebaseDB(synCanAccAddMap, new WriteInFirebaseCallback() {
                                                    @Override
                                                    public void writeSuccess() {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {

                                                                synCanAccWholeMethodLatch.countDown();

                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity"))
                                                                        observers.get("BaseBrowserActivity").onSyncCandAccepted(true);
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail() {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {

                                                                synCanAccWholeMethodLatch.countDown();

                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity"))
                                                                        observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            else
                                                emptyMap = true;
                                        } else
                                            emptyMap = true;
                                        if (emptyMap) {
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                    synCanAccWholeMethodLatch.countDown();

                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity"))
                                                            observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }

                                    // Reached only on listener timeout, since every other path
                                    // breaks out earlier.
                                    releaseBusyFlag(new BusyFlagReleaseCallback() {
                                        @Override
                                        public void busyFlagReleaseFinished(boolean isSuccess) {

                                            synCanAccWholeMethodLatch.countDown();

                                            synchronized (observersGuard) {
                                                if (observers.containsKey("BaseBrowserActivity"))
                                                    observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                            }
                                        }
                                    });
                                } while (false);
                                return null;
                            }

                        }.execute();
                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The flag was not acquired, so nothing is released. Only the method latch
                        // is freed and a failure is reported.
                        synCanAccWholeMethodLatch.countDown();

                        synchronized (observersGuard) {
                            if (observers.containsKey("BaseBrowserActivity"))
                                observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                        }
                    }
                });
            }
        }).start();
    }

}
