package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {
    /**
     * Mutable boolean holder, so the watchdogs and the loading thread share one timeout state.
     * Callers read and write it under loadNewAnsListenersTimeoutGuard, not under its own lock.
     */
    public class ListenerTimeoutFlag{
        private boolean flag;

        public ListenerTimeoutFlag() {
            this.flag = false;
        }

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * Watchdog for one database read. It sleeps for the timeout, then marks the shared flag as
     * timed out and releases the latch, so a thread blocked on that latch does not wait forever
     * when the listener never fires. Setting turnedOff under the same guard before the sleep ends
     * cancels it. An interrupt only cuts the sleep short: the flag is still set unless turnedOff
     * is true.
     */
    public class ListenerTimeoutThread extends Thread{
        /**
         * Milliseconds, so 10000 gives each watched read 10 seconds.
         */
        long timeout = 10000;
        /**
         * This flag is shared by every watchdog of one loadDataForNewAnswerCheck run. A single
         * expired read marks the whole run as timed out, and every later timeout check in the run
         * sees it.
         */
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        final Object guard;
        /**
         * Written by listener threads and read here, always under guard, so the check and the flag
         * update cannot interleave with a listener switching the watchdog off.
         */
        public boolean turnedOff;

        //if latch is null then there is no latch
        public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch) {
            flag2 = flag;
            latch2 = latch;
            this.guard = guard;
            turnedOff = false;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The check and the set form one step under guard. A listener that sets turnedOff
            // first stops this watchdog from flagging a read that already finished.
            synchronized (guard){
                if (!turnedOff){
                    flag2.setFlag(true);
                    if (latch2 != null) {
                        latch2.countDown();
                    }
                }
            }
        }
    }

    String languageShortcut = "";
    String UserID = "";

    Map<String, IFirebaseDBHelper> observers;
    final Object observersGuard = new Object();

    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();

    ValueEventListener loadNewAnsNotifyNodeListener = null;
    ValueEventListener loadNewAnsAnswersTimestampsListener = null;
    ValueEventListener loadNewAnsSynCanTimestampsListener = null;
    ValueEventListener loadNewAnsSynAbbTimestampsListener = null;
    ValueEventListener loadNewAnsAnswerContentListener = null;
    ValueEventListener loadNewAnsAbbrevKeyMapListener = null;

    ListenerTimeoutThread loadNewAnsNotifyNodeListenerTimeoutThread = null;
    ListenerTimeoutThread loadNewAnsAnswersTimestampsListenerTimeoutThread = null;
    ListenerTimeoutThread loadNewAnsAnswerContentListenerTimeoutThread = null;
    ListenerTimeoutThread loadNewAnsAbbrevKeyMapListenerTimeoutThread = null;

    String loadNewAnsNotifyNode = null;
    String loadNewAnsAnswerContent = null;
    String loadNewAnsAnswerNodeKey = null;
    String loadNewAnsSynCanNodeKey = null;
    String loadNewAnsSynAbbNodeKey = null;
    String loadNewAnsAbbrevKey = null;
    boolean loadNewAnsIsNewStyle = false;

    CountDownLatch loadNewAnsWholeMethodLatch = null;
    CountDownLatch loadNewAnsNotifyNodeLatch = null;
    CountDownLatch loadNewAnsAnswersTimestampsLatch = null;
    CountDownLatch loadNewAnsSynCanTimestampsLatch = null;
    CountDownLatch loadNewAnsSynAbbTimestampsLatch = null;
    CountDownLatch loadNewAnsAnswerContentLatch = null;
    CountDownLatch loadNewAnsAnswerCheckLatch = null;
    CountDownLatch loadNewAnsAbbrevKeyMapListenerLatch = null;
    CountDownLatch loadNewAnsContainsSignsLatch = null;

    boolean loadNewAnsAnswerContentListenerFired = false;

    ListenerTimeoutFlag loadNewAnsListenersTimeout = null;

    final Object loadNewAnsListenersTimeoutGuard = new Object();
    final Object loadNewAnsWholeMethodLatchGuard = new Object();
    final Object loadNewAnsListenersGuard = new Object();

    /**
     * Loads the answer for the abbreviation the user asked to be notified about, on a background
     * thread, and publishes it to UnknownAbbrevsStorage. Steps: read or take the notify
     * abbreviation, decide its style with containsSigns, resolve the node key for the new style,
     * run checkDataStateWithHttp for NotifyAnswerCheck, then read AnswerContent. Every read waits
     * on a latch, and its watchdog can end the wait early. When notifyPresent is true, ownAbbrev
     * is used as the abbreviation and the Users/<UserID>/Notify read is skipped. Runs are
     * serialized: only one body runs at a time.
     */
    public void loadDataForNewAnswerCheck(final boolean notifyPresent, final String ownAbbrev, final boolean callFromConstructor){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A run started from the constructor skips this wait. Waiting here would block it
                // on its own constructor latch.
                if (!callFromConstructor){
                    // The await happens while the monitor is held, so other non-constructor
                    // callers queue on the monitor until the constructor work releases the latch.
                    synchronized (constructWholeMethodLatchGuard){
                        if (constructWholeMethodLatch != null){
                            if (constructWholeMethodLatch.getCount() > 0){
                                try {
                                    constructWholeMethodLatch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Waits for the previous run to count down its whole-method latch, then installs a
                // fresh one. The guard is held across both steps, so two runs cannot both see a
                // finished latch and start together. The new latch is released only at the end of
                // this run.
                synchronized (loadNewAnsWholeMethodLatchGuard){
                    if (loadNewAnsWholeMethodLatch != null) {
                        if (loadNewAnsWholeMethodLatch.getCount() > 0) {
                            try {
                                loadNewAnsWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    loadNewAnsWholeMethodLatch = new CountDownLatch(1);
                }

                // Listener callbacks hand off to a new thread. Firebase delivers callbacks on the
                // Android main thread, and the handlers block on latches and monitors, which must
                // not happen there.
                loadNewAnsAnswerContentListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                    // A missing or empty AnswerContent gets the not-found marker.
                                    // A cancelled read gets the other marker. The final check
                                    // treats null and both markers as "no answer".
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            loadNewAnsAnswerContent = (String) dataSnapshot.getValue();
                                        }
                                        else {
                                            loadNewAnsAnswerContent = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsAnswerContent = "efha7^K#cjD$S*6";
                                    }
                                    // This flag is what makes the end of the run publish anything.
                                    // A read that never completes leaves it false, so nothing is
                                    // written to storage.
                                    loadNewAnsAnswerContentListenerFired = true;
                                    // countDown on a latch already at zero does nothing. The count
                                    // check only keeps a late callback from touching a latch that
                                    // is already released.
                                    if (loadNewAnsAnswerContentLatch.getCount() > 0){
                                        loadNewAnsAnswerContentLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsAnswerContent = "qr$we8&83#7@8";
                                    loadNewAnsAnswerContentListenerFired = true;
                                    if (loadNewAnsAnswerContentLatch.getCount() > 0){
                                        loadNewAnsAnswerContentLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Handles a timestamps query result. It picks a node key, then starts the
                // AnswerContent read for it, or falls back to the synonym keys. The AnswerContent
                // latch is created here only when a read is started.
                loadNewAnsAnswersTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Switches off this read's watchdog before the longer work under
                                // loadNewAnsListenersGuard, so a slow handler is not counted as a
                                // timeout.
                                synchronized (loadNewAnsListenersTimeoutGuard){
                                    loadNewAnsAnswersTimestampsListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (loadNewAnsListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            int whichType = -1;
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            // The snapshot value has no fixed type. Keyed children
                                            // come back as a map. Children with sequential integer
                                            // keys come back as a list. A leaf comes back as
                                            // neither, so both casts fail and whichType stays -1.
                                            try{
                                                map = (HashMap<String, String>)dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException e1){
                                                try {
                                                    list = (ArrayList<String>)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException e2){
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType){
                                                case 0:{
                                                    if (map != null){
                                                        if (!(map.isEmpty())){
                                                            // Every entry overwrites the key, so the last key in
                                                            // map iteration order wins. With a single child
                                                            // there is only one key to pick.
                                                            for (Map.Entry<String,String> set : map.entrySet()) {
                                                                loadNewAnsAnswerNodeKey = set.getKey();
                                                            }
                                                        }
                                                        else {
                                                            loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                case 1:{
                                                    list = (List<String>)dataSnapshot.getValue();
                                                    if (list != null){
                                                        // Only a list of size 1 or 2 sets a key: it becomes
                                                        // the last index, "0" or "1". Any other size leaves
                                                        // the field at its earlier value, which may be null
                                                        // or left over from a previous run.
                                                        if (list.size() == 1){
                                                            loadNewAnsAnswerNodeKey = "0";
                                                        }
                                                        else if (list.size() == 2){
                                                            loadNewAnsAnswerNodeKey = "1";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                default:{
                                                    // A leaf value uses the snapshot's own key as the
                                                    // node key.
                                                    loadNewAnsAnswerNodeKey = dataSnapshot.getKey();
                                                }
                                                break;
                                            }
                                        }
                                        else {
                                            loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    boolean timeoutFlag;
                                    // Reads the timeout flag under its guard. After a timeout
                                    // nothing new is started, but the timestamps latch below is
                                    // still released.
                                    synchronized (loadNewAnsListenersTimeoutGuard){
                                        timeoutFlag = loadNewAnsListenersTimeout.getFlag();
                                    }
                                    // Order of lookup: first this listener's own key; if it is the
                                    // not-found marker, the synonym canonical key; then the
                                    // synonym abbreviation key. Each fallback skips both markers.
                                    if (!timeoutFlag){
                                        if (!loadNewAnsAnswerNodeKey.equals("efha7^K#cjD$S*6")){
                                            loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs")
                                                    .child(loadNewAnsAnswerNodeKey).child("AnswerContent")
                                                    .addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        else {
                                            // Blocks until both synonym listeners have stored
                                            // their keys. It holds loadNewAnsListenersGuard while
                                            // blocking, and the synonym handlers need that same
                                            // monitor.
                                            try {
                                                loadNewAnsSynCanTimestampsLatch.await();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                loadNewAnsSynAbbTimestampsLatch.await();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (!loadNewAnsSynCanNodeKey.equals("qr$we8&83#7@8") && !loadNewAnsSynCanNodeKey.equals("efha7^K#cjD$S*6")) {
                                                loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                                loadNewAnsAnswerContentListenerTimeoutThread =
                                                        new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs")
                                                        .child(loadNewAnsSynCanNodeKey).child("AnswerContent")
                                                        .addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                                loadNewAnsAnswerContentListenerTimeoutThread.start();
                                            }
                                            else if (!loadNewAnsSynAbbNodeKey.equals("qr$we8&83#7@8") && !loadNewAnsSynAbbNodeKey.equals("efha7^K#cjD$S*6")) {
                                                loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                                loadNewAnsAnswerContentListenerTimeoutThread =
                                                        new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs")
                                                        .child(loadNewAnsSynAbbNodeKey).child("AnswerContent")
                                                        .addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                                loadNewAnsAnswerContentListenerTimeoutThread.start();
                                            }
                                        }
                                    }
                                    // Released last, after the follow-up AnswerContent read is
                                    // already registered, so a waiter also finds the content latch
                                    // in place.
                                    if (loadNewAnsAnswersTimestampsLatch.getCount() > 0){
                                        loadNewAnsAnswersTimestampsLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsAnswerNodeKey = "qr$we8&83#7@8";
                                    if (loadNewAnsAnswersTimestampsLatch.getCount() > 0){
                                        loadNewAnsAnswersTimestampsLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Same key resolution as the timestamps listener, stored as the synonym canonical
                // key. The only follow-up is releasing its latch, which the timestamps fallback
                // waits on.
                loadNewAnsSynCanTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            int whichType = -1;
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            try{
                                                map = (HashMap<String, String>)dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException e1){
                                                try {
                                                    list = (ArrayList<String>)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException e2){
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType){
                                                case 0:{
                                                    if (map != null){
                                                        if (!(map.isEmpty())){
                                                            for (Map.Entry<String,String> set : map.entrySet()) {
                                                                loadNewAnsSynCanNodeKey = set.getKey();
                                                            }
                                                        }
                                                        else {
                                                            loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                case 1:{
                                                    list = (List<String>)dataSnapshot.getValue();
                                                    if (list != null){
                                                        if (list.size() == 1){
                                                            loadNewAnsSynCanNodeKey = "0";
                                                        }
                                                        else if (list.size() == 2){
                                                            loadNewAnsSynCanNodeKey = "1";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                default:{
                                                    loadNewAnsSynCanNodeKey = dataSnapshot.getKey();
                                                }
                                                break;
                                            }
                                        }
                                        else {
                                            loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    if (loadNewAnsSynCanTimestampsLatch.getCount() > 0){
                                        loadNewAnsSynCanTimestampsLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsSynCanNodeKey = "qr$we8&83#7@8";
                                    if (loadNewAnsSynCanTimestampsLatch.getCount() > 0){
                                        loadNewAnsSynCanTimestampsLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Same key resolution again, stored as the synonym abbreviation key. It is the
                // last fallback for the answer node.
                loadNewAnsSynAbbTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            int whichType = -1;
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            try{
                                                map = (HashMap<String, String>)dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException e1){
                                                try {
                                                    list = (ArrayList<String>)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException e2){
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType){
                                                case 0:{
                                                    if (map != null){
                                                        if (!(map.isEmpty())){
                                                            for (Map.Entry<String,String> set : map.entrySet()) {
                                                                loadNewAnsSynAbbNodeKey = set.getKey();
                                                            }
                                                        }
                                                        else {
                                                            loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                case 1:{
                                                    list = (List<String>)dataSnapshot.getValue();
                                                    if (list != null){
                                                        if (list.size() == 1){
                                                            loadNewAnsSynAbbNodeKey = "0";
                                                        }
                                                        else if (list.size() == 2){
                                                            loadNewAnsSynAbbNodeKey = "1";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                default:{
                                                    loadNewAnsSynAbbNodeKey = dataSnapshot.getKey();
                                                }
                                                break;
                                            }
                                        }
                                        else {
                                            loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    if (loadNewAnsSynAbbTimestampsLatch.getCount() > 0){
                                        loadNewAnsSynAbbTimestampsLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsSynAbbNodeKey = "qr$we8&83#7@8";
                                    if (loadNewAnsSynAbbTimestampsLatch.getCount() > 0){
                                        loadNewAnsSynAbbTimestampsLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Reads Users/<UserID>/Notify. If present, it also decides the style before
                // releasing the latch, so the loading thread sees both values together.
                loadNewAnsNotifyNodeListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                            if (dataSnapshot != null){
                                                if (dataSnapshot.exists()){
                                                    loadNewAnsNotifyNode = (String) dataSnapshot.getValue();
                                                    //determine style
                                                    loadNewAnsContainsSignsLatch = new CountDownLatch(1);
                                                    FirebaseDBHelper.this.containsSigns(loadNewAnsNotifyNode, new ContainsSignsCallback() {
                                                        @Override
                                                        public void onComplete(boolean c) {
                                                            loadNewAnsIsNewStyle = c;
                                                            loadNewAnsContainsSignsLatch.countDown();
                                                        }
                                                    });
                                                    try {
                                                        loadNewAnsContainsSignsLatch.await();
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                else {
                                                    loadNewAnsNotifyNode = "efha7^K#cjD$S*6";
                                                }
                                            }
                                            else {
                                                loadNewAnsNotifyNode = "efha7^K#cjD$S*6";
                                            }
                                    if (loadNewAnsNotifyNodeLatch.getCount() > 0){
                                        loadNewAnsNotifyNodeLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    // On cancel the cancel marker is stored. The check after the
                                    // notify wait treats it like a missing node.
                                    loadNewAnsNotifyNode = "qr$we8&83#7@8";
                                    if (loadNewAnsNotifyNodeLatch.getCount() > 0){
                                        loadNewAnsNotifyNodeLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Resolves the AbbrevKeyMap entry whose value equals the notify abbreviation. The
                // query filters by value, so the map normally holds the matching key or keys, and
                // the last one iterated wins.
                loadNewAnsAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            int whichType = -1;
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            try{
                                                map = (HashMap<String, String>)dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException e1){
                                                try {
                                                    list = (ArrayList<String>)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException e2){
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType){
                                                case 0:{
                                                    if (map != null){
                                                        if (!map.isEmpty()) {
                                                            for (Map.Entry<String, String> set : map.entrySet()) {
                                                                loadNewAnsAbbrevKey = set.getKey();
                                                            }
                                                        }
                                                        else {
                                                            loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                case 1:{
                                                    list = (List<String>)dataSnapshot.getValue();
                                                    if (list != null){
                                                        if (list.size() == 1){
                                                            loadNewAnsAbbrevKey = "0";
                                                        }
                                                        else if (list.size() == 2){
                                                            loadNewAnsAbbrevKey = "1";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                default:{
                                                    loadNewAnsAbbrevKey = dataSnapshot.getKey();
                                                }
                                                break;
                                            }
                                        }
                                        else {
                                            loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                    }
                                    if (loadNewAnsAbbrevKeyMapListenerLatch.getCount() > 0){
                                        loadNewAnsAbbrevKeyMapListenerLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsAbbrevKey = "qr$we8&83#7@8";
                                    if (loadNewAnsAbbrevKeyMapListenerLatch.getCount() > 0){
                                        loadNewAnsAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Starts non-null. Later branches set it to null to mean "do not write", while an
                // empty map means no style branch added anything.
                Map<String, Object> addMap = new HashMap<>();

                // Each run gets a fresh timeout flag, so a timeout from an earlier run does not
                // leak in. All watchdogs created below share this new flag.
                synchronized (loadNewAnsListenersTimeoutGuard) {
                    loadNewAnsListenersTimeout = new ListenerTimeoutFlag();
                }

                // Reset per run. Only a content read completed in this run may lead to publishing.
                loadNewAnsAnswerContentListenerFired = false;

                boolean localNotifyPresent = false;
                // When the caller already knows the notify abbreviation, this read is skipped and
                // ownAbbrev is used further down.
                if (!notifyPresent){
                    //notify doesn't appear to be present (default)
                    loadNewAnsNotifyNodeLatch = new CountDownLatch(1);
                    loadNewAnsNotifyNodeListenerTimeoutThread =
                            new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsNotifyNodeLatch);
                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users")
                            .child(UserID).child("Notify").addListenerForSingleValueEvent(loadNewAnsNotifyNodeListener);
                    // The watchdog starts after the listener is registered. Either the listener or
                    // the timeout, whichever comes first, releases the latch.
                    loadNewAnsNotifyNodeListenerTimeoutThread.start();
                    try {
                        loadNewAnsNotifyNodeLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Null, the not-found marker and the cancel marker all mean there is nothing
                    // to check. A timeout can leave the field null or holding a value from an
                    // earlier run.
                    localNotifyPresent = !(loadNewAnsNotifyNode == null ||
                            loadNewAnsNotifyNode.equals("efha7^K#cjD$S*6") || loadNewAnsNotifyNode.equals("qr$we8&83#7@8"));
                }

                boolean timeoutFlag;
                synchronized (loadNewAnsListenersTimeoutGuard){
                    timeoutFlag = loadNewAnsListenersTimeout.getFlag();
                }
                // After a timeout nothing more is read or written. The run just releases its
                // whole-method latch.
                if (!timeoutFlag){
                    if (notifyPresent || localNotifyPresent){
                        if (notifyPresent){
                            // When the caller already knows the abbreviation, it replaces whatever
                            // the field holds before the style is checked.
                            loadNewAnsNotifyNode = ownAbbrev;
                        }
                        //determine style
                        loadNewAnsContainsSignsLatch = new CountDownLatch(1);
                        FirebaseDBHelper.this.containsSigns(loadNewAnsNotifyNode, new ContainsSignsCallback() {
                            @Override
                            public void onComplete(boolean c) {
                                loadNewAnsIsNewStyle = c;
                                loadNewAnsContainsSignsLatch.countDown();
                            }
                        });
                        try {
                            loadNewAnsContainsSignsLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // New style: the stored abbreviation first has to be mapped to its node
                        // key through AbbrevKeyMap. Old style uses the abbreviation itself as the
                        // node name.
                        if (loadNewAnsIsNewStyle){
                            loadNewAnsAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                            loadNewAnsAbbrevKeyMapListenerTimeoutThread =
                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAbbrevKeyMapListenerLatch);
                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap")
                                    .orderByValue().equalTo(loadNewAnsNotifyNode).addListenerForSingleValueEvent(loadNewAnsAbbrevKeyMapListener);
                            loadNewAnsAbbrevKeyMapListenerTimeoutThread.start();
                            try {
                                loadNewAnsAbbrevKeyMapListenerLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The timeout flag is checked again because this lookup's watchdog may
                            // have fired while the thread was waiting on the latch.
                            boolean timeoutFlag2;
                            synchronized (loadNewAnsListenersTimeoutGuard){
                                timeoutFlag2 = loadNewAnsListenersTimeout.getFlag();
                            }
                            if (loadNewAnsAbbrevKey != null && !timeoutFlag2){
                                // A cancelled lookup stops the run without a write and leaves the
                                // notify entry in place.
                                if (loadNewAnsAbbrevKey.equals("qr$we8&83#7@8")){
                                    addMap = null;
                                }
                                else if (loadNewAnsAbbrevKey.equals("efha7^K#cjD$S*6")){
                                    //misbehaving on notify node, remove it
                                    addMap = null;
                                    removeNotifyFromUserNode(UserID, callFromConstructor);
                                }
                                else {
                                    // Multi-location keys relative to the language root. The
                                    // server fills in ServerValue.TIMESTAMP at write time, so the
                                    // client clock does not matter.
                                    addMap.put("Users/" + UserID + "/NotifyAnswerCheck/NewStyle/AbbrevName", loadNewAnsAbbrevKey);
                                    addMap.put("Users/" + UserID + "/NotifyAnswerCheck/NewStyle/Timestamp", ServerValue.TIMESTAMP);
                                }
                            }
                            else {
                                addMap = null;
                            }
                        }
                        else {
                            // Old style records the raw abbreviation, because it is the node name
                            // itself.
                            addMap.put("Users/" + UserID + "/NotifyAnswerCheck/OldStyle/AbbrevName", loadNewAnsNotifyNode);
                            addMap.put("Users/" + UserID + "/NotifyAnswerCheck/OldStyle/Timestamp", ServerValue.TIMESTAMP);
                        }

                        // The check runs only when a style branch filled the map. Both branches
                        // send the same arguments except the key: the mapped node key for new
                        // style, the raw abbreviation for old style.
                        if (addMap != null && !addMap.isEmpty()){
                            loadNewAnsAnswerCheckLatch = new CountDownLatch(1);
                            if (loadNewAnsIsNewStyle){
                                checkDataStateWithHttp("NotifyAnswerCheck", loadNewAnsAbbrevKey, loadNewAnsIsNewStyle, false, new CheckDataStateCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        // The content latch is created in the callback before the
                                        // content read is registered. The loading thread waits on
                                        // it only after loadNewAnsAnswerCheckLatch is released,
                                        // which happens at the end of this callback.
                                        loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                        //new style
                                        if (loadNewAnsIsNewStyle) {
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadNewAnsAbbrevKey)
                                                    .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        else{
                                            //old style
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadNewAnsNotifyNode)
                                                    .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        removeNotifyFromUserNode(UserID, callFromConstructor);
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onConnectionProblem() {
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }
                                });
                            }
                            else {
                                checkDataStateWithHttp("NotifyAnswerCheck", loadNewAnsNotifyNode, loadNewAnsIsNewStyle, false, new CheckDataStateCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                        //new style
                                        if (loadNewAnsIsNewStyle) {
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadNewAnsAbbrevKey)
                                                    .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        else{
                                            //old style
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadNewAnsNotifyNode)
                                                    .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        removeNotifyFromUserNode(UserID, callFromConstructor);
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onConnectionProblem() {
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }
                                });
                            }
                            // Holds the run until the check callback has either started the
                            // content read or cleaned up.
                            try {
                                loadNewAnsAnswerCheckLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Waits for the content read in every path that started one. The AnswerContent
                    // watchdog releases this latch on timeout too.
                    if (loadNewAnsAnswerContentLatch != null){
                        try {
                            loadNewAnsAnswerContentLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Read after the content wait, so a timeout from the content watchdog is seen
                    // here.
                    boolean timeoutFlag3;
                    synchronized (loadNewAnsListenersTimeoutGuard){
                        timeoutFlag3 = loadNewAnsListenersTimeout.getFlag();
                    }
                    // A content listener that fired but was overtaken by a timeout publishes
                    // nothing and only clears the pending answer.
                    if (loadNewAnsAnswerContentListenerFired){
                        if (timeoutFlag3){
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                            }
                            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                            }
                        }
                        else {
                            // Null and both markers all clear the pending answer instead of
                            // publishing.
                            if (loadNewAnsAnswerContent == null){
                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                }
                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                    UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                }
                            }
                            else if (loadNewAnsAnswerContent.equals("qr$we8&83#7@8") || loadNewAnsAnswerContent.equals("efha7^K#cjD$S*6")){
                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                }
                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                    UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                }
                            }
                            else {
                                // The map is built under answerToNotifyGuard, so readers never see
                                // it half filled. The loading flag is cleared before the observer
                                // is told, so a reader reacting to the notification sees the load
                                // as finished.
                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                    UnknownAbbrevsStorage.getInstance().answerToNotify = new HashMap<>();
                                    UnknownAbbrevsStorage.getInstance().answerToNotify.put("AbbrevName", loadNewAnsNotifyNode);
                                    UnknownAbbrevsStorage.getInstance().answerToNotify.put("AnswerContent", loadNewAnsAnswerContent);
                                }
                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                    UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                }
                                synchronized (observersGuard){
                                    // Assumes an observer is registered under
                                    // "BaseBrowserActivity". Without one, get returns null and
                                    // this call throws.
                                    observers.get("BaseBrowserActivity").onNewAnswerPresent();
                                }
                            }
                        }
                    }
                }
                // Always reached, also after a timeout, so the next run waiting on this latch can
                // go ahead.
                if (loadNewAnsWholeMethodLatch.getCount() > 0){
                    loadNewAnsWholeMethodLatch.countDown();
                }
            }
        }).start();
    }
}
