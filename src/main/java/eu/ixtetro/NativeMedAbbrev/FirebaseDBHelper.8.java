package eu.ixtetro.NativeMedAbbrev;
import android.content.SharedPreferences;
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
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper
{
    SharedPreferences prefs;
    final Object prefsGuard = new Object();

    Map<String, IFirebaseDBHelper> observers;
    final Object observersGuard = new Object();

    FirebaseLocalDAO firebaseLocalDAO = null;
    final Object firebaseLocalDAOGuard = new Object();

    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();

    public class ListenerTimeoutFlag
    {
        private boolean flag = false;
        public boolean getFlag() { return flag; }
        public void setFlag(boolean _flag) { flag = _flag; }
    }

    int addExplBusyFlagTransactionResult = -1;
    boolean addExplShouldTurnOff = false;
    ValueEventListener addExplRefCountListener = null;
    ValueEventListener addExplRefCountLastListener = null;
    ValueEventListener addExplRefTotListener = null;
    ValueEventListener addExplRefTotLastListener = null;
    ValueEventListener addExplQueryAuthorListener = null;
    ValueEventListener addExplAnswerAuthorListener = null;
    ValueEventListener addExplRefNumListener = null;
    ValueEventListener addExplAbbrevKeyMapListener = null;

    ListenerTimeoutThread addExplRefCountListenerTimeoutThread = null;
    ListenerTimeoutThread addExplRefCountLastListenerTimeoutThread = null;
    ListenerTimeoutThread addExplRefTotListenerTimeoutThread = null;
    ListenerTimeoutThread addExplRefTotLastListenerTimeoutThread = null;
    ListenerTimeoutThread addExplQueryAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread addExplAnswerAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread addExplRefNumListenerTimeoutThread = null;
    ListenerTimeoutThread addExplAbbrevKeyMapListenerTimeoutThread = null;

    String addExplRefNum = null;
    String addExplQueryAuthor = null;
    String addExplRefCountIndex = null;
    String addExplRefCountLastIndex = null;
    String addExplRefCountLastName = null;
    String addExplRefTotIndex = null;
    String addExplRefTotLastIndex = null;
    String addExplRefTotLastName = null;
    String addExplAbbrevNodeKey = null;
    String addExplAnswerAuthor = null;

    CountDownLatch addExplWholeMethodLatch = null;
    CountDownLatch addExplRefCountListenerLatch = null;
    CountDownLatch addExplRefCountLastListenerLatch = null;
    CountDownLatch addExplRefTotListenerLatch = null;
    CountDownLatch addExplRefTotLastListenerLatch = null;
    CountDownLatch addExplQueryAuthorListenerLatch = null;
    CountDownLatch addExplAnswerAuthorListenerLatch = null;
    CountDownLatch addExplRefNumListenerLatch = null;
    CountDownLatch addExplAbbrevKeyMapListenerLatch = null;
    CountDownLatch addExplContainsSignsLatch = null;

    Map<String, Object> addExplAddMap = null;
    boolean addExplIsIpixUser = false;
    boolean addExplIsNewStyle = false;
    ListenerTimeoutFlag addExplListenersTimeout = null;

    final Object addExplListenersTimeoutGuard = new Object();
    public final Object addExplListenersGuard = new Object();
    final Object addExplWholeMethodLatchGuard = new Object();

    String languageShortcut = "";

    String UserID = "";

    boolean isIpixUser = false;

    // Sets the shared timeout flag and releases the latch unless turned off before the timeout elapses
    public class ListenerTimeoutThread extends Thread
    {
        ListenerTimeoutFlag flag2;
        final Object guard;
        CountDownLatch latch2;
        long timeout = 10000;
        public boolean turnedOff;
        public ListenerTimeoutThread(ListenerTimeoutFlag _flag, Object _guard, CountDownLatch _latch)
        {
            flag2 = _flag;
            latch2 = _latch;
            guard = _guard;
            turnedOff = false;
        }
        @Override
        public void run()
        {
            try { sleep(timeout); } catch (InterruptedException e) { e.printStackTrace(); }
            synchronized (guard)
            {
                // turnedOff is read under the same guard the listeners use to set it, so a
                // listener that answered in time stops the flag from being set.
                if(!turnedOff)
                {
                    flag2.setFlag(true);
                    if(latch2 != null) latch2.countDown();
                }
            }
        }
    }


    public void addNewExplanation(final String abbrNam, final String ansCont)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // Waits until any construction still in progress has finished, so the fields it
                // fills (prefs, language, user ID, DAO) are set before they are read.
                synchronized (constructWholeMethodLatchGuard)
                {
                    if(constructWholeMethodLatch != null)
                    {
                        if(constructWholeMethodLatch.getCount() > 0)
                        {
                            try { constructWholeMethodLatch.await(); } catch (InterruptedException e) { e.printStackTrace(); }
                        }
                    }
                }
                // Only one addNewExplanation runs at a time. A call waits here until the previous
                // call releases the latch. Every exit path below must count this latch down, or
                // every later call blocks forever.
                synchronized (addExplWholeMethodLatchGuard)
                {
                    if(addExplWholeMethodLatch != null)
                    {
                        if(addExplWholeMethodLatch.getCount() > 0)
                        {
                            try { addExplWholeMethodLatch.await(); } catch (InterruptedException e) { e.printStackTrace(); }
                        }
                    }
                    // This is the new latch for this call. Each success, failure and timeout path
                    // counts it down after the busy flag is released, or straight away when
                    // setting the busy flag fails.
                    addExplWholeMethodLatch = new CountDownLatch(1);
                }
                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
                {
                    addExplIsIpixUser = UnknownAbbrevsStorage.getInstance().isIpixUser == 1;
                }
                // The call blocks until containsSigns reports. The result picks new-style storage,
                // which is addressed by the node key from AbbrevKeyMap, or old-style storage,
                // which is addressed by the abbreviation name itself.
                addExplContainsSignsLatch = new CountDownLatch(1);
                containsSigns(abbrNam, new ContainsSignsCallback()
                {
                    @Override
                    public void onComplete(boolean result)
                    {
                        addExplIsNewStyle = result;
                        addExplContainsSignsLatch.countDown();
                    }
                });
                try { addExplContainsSignsLatch.await(); } catch (InterruptedException e) { e.printStackTrace(); }
                boolean addExplIsAnswerFormCorrect;
                // The flag is reset on every call so a turn-off decided by an earlier call does
                // not carry over.
                addExplShouldTurnOff = false;
                addExplIsAnswerFormCorrect = checkAnswerForm(ansCont, abbrNam);
                if(!addExplIsAnswerFormCorrect)
                {
                    int numOfWrongFormatAnswers;
                    synchronized (prefsGuard)
                    {
                        numOfWrongFormatAnswers = prefs.getInt("wr_answ_count", 0);
                    }
                    // The stored count is the number of earlier wrong-format answers. Counts 0 to
                    // 3 are incremented, so 3 becomes 4. The next wrong answer sees 4 > 3 and
                    // marks the service to be turned off instead of counting further.
                    if(numOfWrongFormatAnswers > 3)
                    {
                        addExplShouldTurnOff = true;
                    }
                    else
                    {
                        numOfWrongFormatAnswers++;
                        SharedPreferences.Editor etr;
                        synchronized (prefsGuard)
                        {
                            etr = prefs.edit();
                        }
                        etr.putInt("wr_answ_count", numOfWrongFormatAnswers);
                        etr.apply();
                    }
                }
                // The listeners are built before the busy flag is taken and before any query
                // starts. They are chained: the key-map listener starts the author and
                // refusal-number queries, and the refusal-number listener starts the four refusal
                // queries.
                addExplRefCountListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        // Each callback moves its work onto a new thread. Every listener ends by
                        // counting down its own latch, on data and on cancel alike, so the waiting
                        // loop is always released.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            // The snapshot value is sorted by runtime type. s = 0
                                            // means a map keyed by child key, s = 1 means a list
                                            // (children with keys 0, 1, ...), and s = -1 means a
                                            // single value, where the snapshot's own key is used.
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            // For a map only the last entry seen is kept.
                                                            // HashMap order is unspecified, so with several
                                                            // matches any one of them may end up here.
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                addExplRefCountIndex = set.getKey();
                                                            }
                                                        }
                                                        else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                    }
                                                    else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        // A list result is read by its size alone. One
                                                        // element gives index "0" and two elements give
                                                        // index "1". Any other size leaves the field as it
                                                        // was, which is null after the reset done by the
                                                        // refusal-number listener.
                                                        if(list.size() == 1) addExplRefCountIndex = "0";
                                                        else if(list.size() == 2) addExplRefCountIndex = "1";
                                                    }
                                                    else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    addExplRefCountIndex = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                    }
                                    else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                }
                                if(addExplRefCountListenerLatch.getCount() > 0) addExplRefCountListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    // The cancelled marker string is used for this. The final
                                    // check treats any field holding it as an error.
                                    addExplRefCountIndex = "qr$we8&83#7@8";
                                }
                                if(addExplRefCountListenerLatch.getCount() > 0) addExplRefCountListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This listener reads the entry with the highest key under the refusal-number
                // node, taking both its index and its name. These are the source of the move used
                // to close the gap left by the removed entry.
                addExplRefCountLastListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                // The index and the name come from the same entry,
                                                                // so they always describe the same child.
                                                                addExplRefCountLastIndex = set.getKey();
                                                                addExplRefCountLastName = set.getValue();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        if(list.size() == 1)
                                                        {
                                                            addExplRefCountLastIndex = "0";
                                                            addExplRefCountLastName = list.get(0);
                                                        }
                                                        else if(list.size() == 2)
                                                        {
                                                            addExplRefCountLastIndex = "1";
                                                            addExplRefCountLastName = list.get(1);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplRefCountLastIndex = dataSnapshot.getKey();
                                                    addExplRefCountLastName = (String) dataSnapshot.getValue();
                                                    break;
                                            }
                                        }
                                        else
                                        {
                                            addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                            addExplRefCountLastName = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                    }
                                }
                                if(addExplRefCountLastListenerLatch.getCount() > 0) addExplRefCountLastListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    addExplRefCountLastIndex = "qr$we8&83#7@8";
                                    addExplRefCountLastName = "qr$we8&83#7@8";
                                }
                                if(addExplRefCountLastListenerLatch.getCount() > 0) addExplRefCountLastListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This listener finds the child of RefusalsTotalCount whose value equals the
                // refusal number. The final write either removes that child or overwrites it with
                // the last child.
                addExplRefTotListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                addExplRefTotIndex = set.getKey();
                                                            }
                                                        }
                                                        else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                    }
                                                    else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        if(list.size() == 1) addExplRefTotIndex = "0";
                                                        else if(list.size() == 2) addExplRefTotIndex = "1";
                                                    }
                                                    else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    addExplRefTotIndex = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                    }
                                    else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                }
                                if(addExplRefTotListenerLatch.getCount() > 0) addExplRefTotListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    addExplRefTotIndex = "qr$we8&83#7@8";
                                }
                                if(addExplRefTotListenerLatch.getCount() > 0) addExplRefTotListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This listener reads the last child of RefusalsTotalCount by key, for the same
                // gap-closing move at the total-count level.
                addExplRefTotLastListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                addExplRefTotLastIndex = set.getKey();
                                                                addExplRefTotLastName = set.getValue();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        if(list.size() == 1)
                                                        {
                                                            addExplRefTotLastIndex = "0";
                                                            addExplRefTotLastName = list.get(0);
                                                        }
                                                        else if(list.size() == 2)
                                                        {
                                                            addExplRefTotLastIndex = "1";
                                                            addExplRefTotLastName = list.get(1);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplRefTotLastIndex = dataSnapshot.getKey();
                                                    addExplRefTotLastName = (String) dataSnapshot.getValue();
                                                    break;
                                            }
                                        }
                                        else
                                        {
                                            addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                            addExplRefTotLastName = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                    }
                                }
                                if(addExplRefTotLastListenerLatch.getCount() > 0) addExplRefTotLastListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    addExplRefTotLastIndex = "qr$we8&83#7@8";
                                    addExplRefTotLastName = "qr$we8&83#7@8";
                                }
                                if(addExplRefTotLastListenerLatch.getCount() > 0) addExplRefTotLastListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This listener is only started on the old-style path. It reads the abbreviation's
                // RefusalsCount and, when that exists and nothing has timed out, starts the four
                // refusal queries that depend on it.
                addExplRefNumListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                // The timeout thread for this query is switched off first.
                                // Otherwise it could still set the shared timeout flag after the
                                // answer has arrived.
                                synchronized (addExplListenersTimeoutGuard)
                                {
                                    addExplRefNumListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            // The value is cast straight to String, so the stored
                                            // refusal number must be a string value.
                                            addExplRefNum = (String) dataSnapshot.getValue();
                                            boolean temp;
                                            synchronized (addExplListenersTimeoutGuard)
                                            {
                                                temp = addExplListenersTimeout.getFlag();
                                            }
                                            // New queries are started only when no query has timed
                                            // out yet. After a timeout the waiting loop fails the
                                            // whole call anyway.
                                            if(!temp)
                                            {
                                                // The six refusal fields are cleared before their
                                                // queries start. Any query that never answers leaves
                                                // null, and the final check rejects null.
                                                addExplRefTotLastName = null;
                                                addExplRefTotLastIndex = null;
                                                addExplRefTotIndex = null;
                                                addExplRefCountLastName = null;
                                                addExplRefCountLastIndex = null;
                                                addExplRefCountIndex = null;

                                                // Each latch is created before its query starts. The
                                                // waiting loop rebuilds its list on every step, so
                                                // it picks up these latches once this listener has
                                                // run.
                                                addExplRefCountListenerLatch = new CountDownLatch(1);
                                                addExplRefCountListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefCountListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsCounter").child(addExplRefNum).orderByValue().equalTo(abbrNam).addListenerForSingleValueEvent(addExplRefCountListener);
                                                addExplRefCountListenerTimeoutThread.start();

                                                addExplRefCountLastListenerLatch = new CountDownLatch(1);
                                                addExplRefCountLastListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefCountLastListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsCounter").child(addExplRefNum).orderByKey().limitToLast(1).addListenerForSingleValueEvent(addExplRefCountLastListener);
                                                addExplRefCountLastListenerTimeoutThread.start();

                                                addExplRefTotListenerLatch = new CountDownLatch(1);
                                                addExplRefTotListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefTotListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsTotalCount").orderByValue().equalTo(addExplRefNum).addListenerForSingleValueEvent(addExplRefTotListener);
                                                addExplRefTotListenerTimeoutThread.start();

                                                addExplRefTotLastListenerLatch = new CountDownLatch(1);
                                                addExplRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefTotLastListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsTotalCount").orderByKey().limitToLast(1).addListenerForSingleValueEvent(addExplRefTotLastListener);
                                                addExplRefTotLastListenerTimeoutThread.start();
                                            }
                                        }
                                        else addExplRefNum = "efha7^K#cjD$S*6";
                                    }
                                    else addExplRefNum = "efha7^K#cjD$S*6";
                                }
                                if(addExplRefNumListenerLatch.getCount() > 0) addExplRefNumListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    addExplRefNum = "qr$we8&83#7@8";
                                }
                                if(addExplRefNumListenerLatch.getCount() > 0) addExplRefNumListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This is the first query. It looks up the AbbrevKeyMap child whose value equals
                // the abbreviation name. Its key is the node key used by new-style paths and the
                // reuse key used by old-style paths.
                addExplAbbrevKeyMapListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                // This guard is the same object as addExplListenersTimeoutGuard,
                                // because the thread was built with it. The turnedOff write is
                                // therefore ordered against the timeout thread's check.
                                synchronized (addExplAbbrevKeyMapListenerTimeoutThread.guard)
                                {
                                    addExplAbbrevKeyMapListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                addExplAbbrevNodeKey = set.getKey();
                                                            }
                                                        }
                                                        else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        if(list.size() == 1) addExplAbbrevNodeKey = "0";
                                                        else if(list.size() == 2) addExplAbbrevNodeKey = "1";
                                                    }
                                                    else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    addExplAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                }
                                boolean temp;
                                synchronized (addExplListenersTimeoutGuard)
                                {
                                    temp = addExplListenersTimeout.getFlag();
                                }
                                if(!temp)
                                {
                                    // On the new-style path the author queries need a found node
                                    // key. If the key is missing, no further queries start, and
                                    // the final check fails on the not-found marker.
                                    if(!addExplAbbrevNodeKey.equals("efha7^K#cjD$S*6") && addExplIsNewStyle)
                                    {
                                        addExplQueryAuthorListenerLatch = new CountDownLatch(1);
                                        addExplQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplQueryAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(addExplAbbrevNodeKey).child("QueryAuthor").addListenerForSingleValueEvent(addExplQueryAuthorListener);
                                        addExplQueryAuthorListenerTimeoutThread.start();

                                        addExplAnswerAuthorListenerLatch = new CountDownLatch(1);
                                        addExplAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplAnswerAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(addExplAbbrevNodeKey).child("AnswerAuthor").addListenerForSingleValueEvent(addExplAnswerAuthorListener);
                                        addExplAnswerAuthorListenerTimeoutThread.start();
                                    }
                                    // The old-style path addresses the abbreviation by its name
                                    // and additionally fetches the refusal number. The refusal
                                    // queries chain off that result.
                                    if(!addExplIsNewStyle)
                                    {
                                        addExplQueryAuthorListenerLatch = new CountDownLatch(1);
                                        addExplQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplQueryAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("QueryAuthor").addListenerForSingleValueEvent(addExplQueryAuthorListener);
                                        addExplQueryAuthorListenerTimeoutThread.start();

                                        addExplAnswerAuthorListenerLatch = new CountDownLatch(1);
                                        addExplAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplAnswerAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("AnswerAuthor").addListenerForSingleValueEvent(addExplAnswerAuthorListener);
                                        addExplAnswerAuthorListenerTimeoutThread.start();

                                        addExplRefNumListenerLatch = new CountDownLatch(1);
                                        addExplRefNumListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefNumListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("RefusalsCount").addListenerForSingleValueEvent(addExplRefNumListener);
                                        addExplRefNumListenerTimeoutThread.start();
                                    }
                                }
                                if(addExplAbbrevKeyMapListenerLatch.getCount() > 0) addExplAbbrevKeyMapListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    addExplAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if(addExplAbbrevKeyMapListenerLatch.getCount() > 0) addExplAbbrevKeyMapListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // The stored value is taken as the query author. It is later used as the user
                // whose Notify entry is written.
                addExplQueryAuthorListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            addExplQueryAuthor = (String) dataSnapshot.getValue();
                                        }
                                        else addExplQueryAuthor = "efha7^K#cjD$S*6";
                                    }
                                    else addExplQueryAuthor = "efha7^K#cjD$S*6";
                                }
                                if(addExplQueryAuthorListenerLatch.getCount() > 0) addExplQueryAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    addExplQueryAuthor = "qr$we8&83#7@8";
                                }
                                if(addExplQueryAuthorListenerLatch.getCount() > 0) addExplQueryAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // Only the existence of AnswerAuthor matters here: the snapshot key is stored, not
                // the value. Any existing author means the abbreviation already has an answer.
                addExplAnswerAuthorListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            addExplAnswerAuthor = dataSnapshot.getKey();
                                        }
                                        else addExplAnswerAuthor = "efha7^K#cjD$S*6";
                                    }
                                    else addExplAnswerAuthor = "efha7^K#cjD$S*6";
                                }
                                if(addExplAnswerAuthorListenerLatch.getCount() > 0) addExplAnswerAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    addExplAnswerAuthor = "qr$we8&83#7@8";
                                }
                                if(addExplAnswerAuthorListenerLatch.getCount() > 0) addExplAnswerAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // The shared timeout flag is replaced for each call. All timeout threads of this
                // call share it, so one query timing out marks the whole call as timed out.
                addExplBusyFlagTransactionResult = -1;
                synchronized (addExplListenersTimeoutGuard)
                {
                    addExplListenersTimeout = new ListenerTimeoutFlag();
                }

                setBusyFlag(new BusyFlagSetCallback()
                {
                    @Override
                    public void busyFlagSetSuccess()
                    {
                        new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                // The switch on a constant gives one case that can be left early
                                // with break. Each break path has already arranged the busy-flag
                                // release and the latch count-down.
                                switch (0)
                                {
                                    case 0:
                                        synchronized (addExplListenersGuard)
                                        {
                                            // These fields are cleared under the listener guard
                                            // before the first query. Stale values from an earlier
                                            // call cannot then pass the null checks.
                                            addExplRefNum = null;
                                            addExplQueryAuthor = null;
                                            addExplAbbrevNodeKey = null;

                                            addExplAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                            addExplAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplAbbrevKeyMapListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrNam).addListenerForSingleValueEvent(addExplAbbrevKeyMapListener);
                                            addExplAbbrevKeyMapListenerTimeoutThread.start();
                                        }

                                        boolean noErrors;
                                        // The list is rebuilt inside the loop, because the later
                                        // latches are created by earlier listeners while the loop
                                        // waits. Order matters: the key-map latch is first, so by
                                        // the time the loop reaches the author, refusal-number and
                                        // refusal latches, they exist if their queries were
                                        // started. A latch still null at its turn is skipped.
                                        List<CountDownLatch> latches = Arrays.asList(addExplAbbrevKeyMapListenerLatch, addExplQueryAuthorListenerLatch, addExplAnswerAuthorListenerLatch, addExplRefNumListenerLatch, addExplRefTotLastListenerLatch, addExplRefCountListenerLatch, addExplRefCountLastListenerLatch, addExplRefTotListenerLatch);
                                        for(int i = 0; i < latches.size(); i++)
                                        {
                                            latches = Arrays.asList(addExplAbbrevKeyMapListenerLatch, addExplQueryAuthorListenerLatch, addExplAnswerAuthorListenerLatch, addExplRefNumListenerLatch, addExplRefTotLastListenerLatch, addExplRefCountListenerLatch, addExplRefCountLastListenerLatch, addExplRefTotListenerLatch);
                                            if(latches.get(i) != null)
                                            {
                                                // An interrupt stops waiting. The checks below still
                                                // run on whatever fields were filled.
                                                try { latches.get(i).await(); } catch (InterruptedException e) { e.printStackTrace(); break; }
                                            }
                                        }
                                        boolean timeoutFlag;
                                        synchronized (addExplListenersTimeoutGuard)
                                        {
                                            timeoutFlag = addExplListenersTimeout.getFlag();
                                        }
                                        // Any timed-out query fails the whole call. The busy flag
                                        // is still released and the observer is told false.
                                        if(timeoutFlag)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean result)
                                                {
                                                    addExplWholeMethodLatch.countDown();
                                                    synchronized (observersGuard)
                                                    {
                                                        if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                    }
                                                }
                                            });
                                            break;
                                        }

                                        // The order of the checks matters. An author that is null
                                        // or cancelled is an error. An existing author means the
                                        // abbreviation is already answered, so the local copy is
                                        // deleted and the call fails. Only a not-found author
                                        // allows the field checks.
                                        noErrors = true;
                                        if(addExplAnswerAuthor == null) noErrors = false;
                                        else if(addExplAnswerAuthor.equals("qr$we8&83#7@8")) noErrors = false;
                                        else if(!addExplAnswerAuthor.equals("efha7^K#cjD$S*6"))
                                        {
                                            noErrors = false;
                                            synchronized (firebaseLocalDAOGuard)
                                            {
                                                firebaseLocalDAO.deleteAbbrev(abbrNam);
                                            }
                                        }
                                        else
                                        {
                                            // The first pass rejects null or cancelled values in
                                            // every field this style reads, including the
                                            // not-found author.
                                            List<String> errorCheckList;
                                            if(addExplIsNewStyle)
                                            {
                                                errorCheckList = Arrays.asList(addExplQueryAuthor, addExplAbbrevNodeKey, addExplAnswerAuthor);
                                            }
                                            else
                                            {
                                                errorCheckList = Arrays.asList(addExplRefNum, addExplQueryAuthor, addExplRefCountIndex, addExplRefCountLastIndex, addExplRefCountLastName, addExplRefTotIndex, addExplRefTotLastIndex, addExplRefTotLastName, addExplAbbrevNodeKey, addExplAnswerAuthor);
                                            }
                                            for (int i = 0; i < errorCheckList.size(); i++)
                                            {
                                                if (errorCheckList.get(i) == null) noErrors = false;
                                                else if (errorCheckList.get(i).equals("qr$we8&83#7@8")) noErrors = false;
                                            }

                                            // The second pass rejects not-found values, but only
                                            // in the fields that must exist. The answer author is
                                            // left out because it must be not-found here.
                                            if(addExplIsNewStyle)
                                            {
                                                errorCheckList = Arrays.asList(addExplQueryAuthor, addExplAbbrevNodeKey);
                                            }
                                            else
                                            {
                                                errorCheckList = Arrays.asList(addExplRefNum, addExplQueryAuthor, addExplRefCountIndex, addExplRefCountLastIndex, addExplRefCountLastName, addExplRefTotIndex, addExplRefTotLastIndex, addExplRefTotLastName);
                                            }
                                            for (int i = 0; i < errorCheckList.size(); i++)
                                            {
                                                if (errorCheckList.get(i) == null) noErrors = false;
                                                else if (errorCheckList.get(i).equals("efha7^K#cjD$S*6")) noErrors = false;
                                            }
                                        }
                                        if (!noErrors)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean result)
                                                {
                                                    addExplWholeMethodLatch.countDown();
                                                    synchronized (observersGuard)
                                                    {
                                                        if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                    }
                                                }
                                            });
                                            break;
                                        }

                                        // The map is one multi-path update relative to the
                                        // language node. Paths set to null are deleted, and
                                        // ServerValue.TIMESTAMP is filled in by the server.
                                        boolean keyProblem = false;
                                        addExplAddMap = new HashMap<>();
                                        synchronized (addExplListenersGuard)
                                        {
                                            // A correct answer writes the explanation. A
                                            // wrong-format answer writes only the turn-off
                                            // entries, when the limit was reached, plus the
                                            // busy-flag fields.
                                            if (addExplIsAnswerFormCorrect)
                                            {
                                                String key;
                                                // Users for whom the ipix flag is set go to the
                                                // Sync* branches. Other users go to the Answers*
                                                // branches. Both then move the abbreviation's
                                                // timestamp entry out of AbbrevsTimestamps.
                                                if (addExplIsIpixUser)
                                                {
                                                    if (addExplIsNewStyle)
                                                    {
                                                        key = addExplAbbrevNodeKey;
                                                        addExplAddMap.put("SyncAbbrevsTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                        addExplAddMap.put("SyncAbbrevsTimestamps/" + key + "/AbbrevName", abbrNam);
                                                        addExplAddMap.put("AbbrevsTimestamps/" + addExplAbbrevNodeKey, null);
                                                    }
                                                    else
                                                    {
                                                        key = addExplAbbrevNodeKey;
                                                        // An existing key-map key is reused, and its old
                                                        // timestamp entries are deleted. Otherwise a new
                                                        // push key is generated and mapped to the name.
                                                        if (!key.equals("efha7^K#cjD$S*6"))
                                                        {
                                                            addExplAddMap.put("AbbrevsTimestamps/" + key, null);
                                                            addExplAddMap.put("AnswersTimestamps/" + key, null);
                                                            addExplAddMap.put("SyncCandidatesTimestamps/" + key, null);
                                                        }
                                                        else
                                                        {
                                                            key = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevsTimestamps").push().getKey();
                                                        }
                                                        addExplAddMap.put("SyncAbbrevs/" + abbrNam, "0");
                                                        // A missing or empty key cannot form paths, so the
                                                        // write is cancelled further down.
                                                        if (key == null) keyProblem = true;
                                                        else if (key.isEmpty()) keyProblem = true;
                                                        else
                                                        {
                                                            addExplAddMap.put("SyncAbbrevsTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                            addExplAddMap.put("SyncAbbrevsTimestamps/" + key + "/AbbrevName", abbrNam);
                                                            addExplAddMap.put("AbbrevKeyMap/" + key, abbrNam);
                                                        }
                                                    }
                                                }
                                                else if (addExplIsNewStyle)
                                                {
                                                    key = addExplAbbrevNodeKey;
                                                    addExplAddMap.put("AnswersTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                    addExplAddMap.put("AnswersTimestamps/" + key + "/AbbrevName", abbrNam);
                                                    addExplAddMap.put("AbbrevsTimestamps/" + key, null);
                                                }
                                                else
                                                {
                                                    key = addExplAbbrevNodeKey;
                                                    if (!key.equals("efha7^K#cjD$S*6"))
                                                    {
                                                        addExplAddMap.put("AbbrevsTimestamps/" + key, null);
                                                        addExplAddMap.put("SyncAbbrevsTimestamps/" + key, null);
                                                        addExplAddMap.put("SyncCandidatesTimestamps/" + key, null);
                                                    }
                                                    else
                                                    {
                                                        key = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevsTimestamps").push().getKey();
                                                    }
                                                    addExplAddMap.put("Answers/" + abbrNam, "0");
                                                    if (key == null) keyProblem = true;
                                                    else if (key.isEmpty()) keyProblem = true;
                                                    else
                                                    {
                                                        addExplAddMap.put("AnswersTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                        addExplAddMap.put("AnswersTimestamps/" + key + "/AbbrevName", abbrNam);
                                                        addExplAddMap.put("AbbrevKeyMap/" + key, abbrNam);
                                                    }
                                                }
                                                if (addExplIsNewStyle)
                                                {
                                                    addExplAddMap.put("Abbrevs/" + addExplAbbrevNodeKey + "/AnswerAuthor", UserID);
                                                    addExplAddMap.put("Abbrevs/" + addExplAbbrevNodeKey + "/AnswerContent", ansCont);
                                                    addExplAddMap.put("Abbrevs/" + addExplAbbrevNodeKey + "/VotesAgainst", "0");
                                                    addExplAddMap.put("Abbrevs/" + addExplAbbrevNodeKey + "/VotesFor", "0");
                                                }
                                                else
                                                {
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/AnswerAuthor", UserID);
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/AnswerContent", ansCont);
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/VotesAgainst", "0");
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/VotesFor", "0");
                                                    // Refusal lists are kept gap-free by moving the last
                                                    // entry into the slot being freed. Example: entries
                                                    // 0 = "A" and 1 = "B" with "A" matched at 0. Slot 0
                                                    // becomes "B" and slot 1 is deleted. When the last
                                                    // index is "0", the list has one entry, so the whole
                                                    // refusal-number node is removed.
                                                    if (addExplRefCountLastIndex.equals("0"))
                                                    {
                                                        addExplAddMap.put("RefusalsCounter/" + addExplRefNum, null);
                                                        // That removal also frees this refusal number in
                                                        // RefusalsTotalCount, which uses the same
                                                        // move-last-into-gap rule one level up.
                                                        if (addExplRefTotLastIndex.equals("0"))
                                                        {
                                                            addExplAddMap.put("RefusalsTotalCount/" + addExplRefTotIndex, null);
                                                        }
                                                        else
                                                        {
                                                            addExplAddMap.put("RefusalsTotalCount/" + addExplRefTotIndex, addExplRefTotLastName);
                                                            addExplAddMap.put("RefusalsTotalCount/" + addExplRefTotLastIndex, null);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplAddMap.put("RefusalsCounter/" + addExplRefNum + "/" + addExplRefCountIndex, addExplRefCountLastName);
                                                        addExplAddMap.put("RefusalsCounter/" + addExplRefNum + "/" + addExplRefCountLastIndex, null);
                                                    }
                                                    // The abbreviation no longer counts refusals once it
                                                    // has an answer.
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/RefusalsCount", null);
                                                }
                                                if (addExplIsNewStyle)
                                                {
                                                    key = addExplAbbrevNodeKey;
                                                    if (key == null) keyProblem = true;
                                                    else if (key.isEmpty()) keyProblem = true;
                                                    else addExplAddMap.put("Users/" + UserID + "/AnswerName/" + key, abbrNam);
                                                }
                                                else
                                                {
                                                    addExplAddMap.put("Users/" + UserID + "/AnswerName/" + abbrNam, "0");
                                                }
                                                // The query author gets a Notify entry naming the
                                                // abbreviation.
                                                addExplAddMap.put("Users/" + addExplQueryAuthor + "/Notify", abbrNam);
                                            }
                                            else if (addExplShouldTurnOff)
                                            {
                                                addExplAddMap.put("Users/" + UserID + "/ServiceAvailable", "0");
                                                addExplAddMap.put("Users/" + UserID + "/AdFreq", "1");
                                                SharedPreferences.Editor etr;
                                                synchronized (prefsGuard)
                                                {
                                                    etr = prefs.edit();
                                                }
                                                // The local ad frequency and availability
                                                // preferences mirror the values written for the user
                                                // on the server.
                                                etr.putInt("un_ab_ad_freq", 1);
                                                etr.apply();
                                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = 0;
                                                etr.putInt("unknown_abbrevs_avail", 0);
                                                etr.apply();
                                            }
                                            // Every write also stamps the busy flag with the time
                                            // and the writer.
                                            addExplAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                            addExplAddMap.put("BusyFlag/WriterID", UserID);
                                        }

                                        // A key problem drops the whole map, so nothing partial is
                                        // written.
                                        if(keyProblem) addExplAddMap = null;

                                        if(addExplAddMap != null)
                                        {
                                            if(!addExplAddMap.isEmpty())
                                            {
                                                writeInFirebaseDB(addExplAddMap, new WriteInFirebaseCallback()
                                                {
                                                    @Override
                                                    public void writeSuccess()
                                                    {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback()
                                                        {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean result)
                                                            {
                                                                addExplWholeMethodLatch.countDown();
                                                                synchronized (observersGuard)
                                                                {
                                                                    if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(true);
                                                                }
                                                                // The local copy is deleted only after a successful
                                                                // write and the busy-flag release.
                                                                synchronized (firebaseLocalDAOGuard)
                                                                {
                                                                    firebaseLocalDAO.deleteAbbrev(abbrNam);
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail()
                                                    {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback()
                                                        {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean result)
                                                            {
                                                                addExplWholeMethodLatch.countDown();
                                                                synchronized (observersGuard)
                                                                {
                                                                    if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                releaseBusyFlag(new BusyFlagReleaseCallback()
                                                {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean result)
                                                    {
                                                        addExplWholeMethodLatch.countDown();
                                                        synchronized (observersGuard)
                                                        {
                                                            if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                        else
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean result)
                                                {
                                                    addExplWholeMethodLatch.countDown();
                                                    synchronized (observersGuard)
                                                    {
                                                        if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                }
                                return null;
                            }
                        }.execute();
                    }

                    // No busy-flag release is needed here because the flag was never taken. The
                    // whole-method latch is still released so later calls can run.
                    @Override
                    public void busyFlagSetFail()
                    {
                        addExplWholeMethodLatch.countDown();
                        synchronized (observersGuard)
                        {
                            if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                        }
                    }
                });
            }
        }).start();
    }

}
