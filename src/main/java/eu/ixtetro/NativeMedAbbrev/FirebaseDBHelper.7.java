package eu.ixtetro.NativeMedAbbrev;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import eu.ixtetro.UnknownAbbrevs.BusyFlagReleaseCallback;
import eu.ixtetro.UnknownAbbrevs.BusyFlagSetCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    Map<String,IFirebaseDBHelper> observers;
    String languageShortcut = "";
    String UserID = "";
    final Object observersGuard = new Object();
    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();


    /////////////////////////////////////////////////////////////
    //
    //          NEW ABBREVIATION ADDITION
    //
    /////////////////////////////////////////////////////////////


    int newAbbrevBusyFlagTransactionResult = -1;

    Map<String,Object> newAbbrevAddMap = null;

    ValueEventListener newAbbrevRefCountListener = null;
    ValueEventListener newAbbrevRefTotListener = null;
    ValueEventListener newAbbrevOldPresenceListener = null;
    ValueEventListener newAbbrevCreditsListener = null;
    ValueEventListener newAbbrevRefTotLastListener = null;
    ValueEventListener newAbbrevAbbrevKeyMapListener = null;

    ListenerTimeoutThread newAbbrevRefCountListenerTimeoutThread = null;
    ListenerTimeoutThread newAbbrevRefTotListenerTimeoutThread = null;
    ListenerTimeoutThread newAbbrevOldPresenceListenerTimeoutThread = null;
    ListenerTimeoutThread newAbbrevCreditsListenerTimeoutThread = null;
    ListenerTimeoutThread newAbbrevRefTotLastListenerTimeoutThread = null;
    ListenerTimeoutThread newAbbrevAbbrevKeyMapListenerTimeoutThread = null;

    CountDownLatch newAbbrevWholeMethodLatch = null; // method done
    CountDownLatch newAbbrevPresenceLatch = null;
    CountDownLatch newAbbrevAbbrevKeyMapListenerLatch = null;
    CountDownLatch newAbbrevRefCountListenerLatch = null;
    CountDownLatch newAbbrevRefTotListenerLatch = null;
    CountDownLatch newAbbrevCreditsListenerLatch = null;
    CountDownLatch newAbbrevRefTotLastListenerLatch = null;
    CountDownLatch newAbbrevContainsSignsLatch = null;

    int newAbbrevPresence= -1;
    String newAbbrevRefCountLastKey = null;
    String newAbbrevRefTotCountZeroKey = null;
    String newAbbrevRefTotCountLastKey = null;
    String newAbbrevCreditsNum = null;
    boolean newAbbrevIsAddedAbbrevNewStyle = false;

    ListenerTimeoutFlag newAbbrevListenersTimeout = null;
    final Object newAbbrevListenersTimeoutGuard = new Object();
    final Object newAbbrevListenersGuard = new Object();
    final Object newAbbrevWholeMethodLatchGuard = new Object();


    ValueEventListener remOverAbbrevNameListener = null;
    ValueEventListener remOverRefCountListener = null;
    ValueEventListener remOverRefCountLastListener = null;
    ValueEventListener remOverRefTotListener = null;
    ValueEventListener remOverRefTotLastListener = null;
    ValueEventListener remOverAnswerAuthorListener = null;
    ValueEventListener remOverRefusalsNumberListener = null;
    ValueEventListener remOverAbbrevKeyNodeListener = null;

    ListenerTimeoutThread remOverAbbrevNameListenerTimeoutThread = null;
    ListenerTimeoutThread remOverRefCountListenerTimeoutThread = null;
    ListenerTimeoutThread remOverRefCountLastListenerTimeoutThread = null;
    ListenerTimeoutThread remOverRefTotListenerTimeoutThread = null;
    ListenerTimeoutThread remOverRefTotLastListenerTimeoutThread = null;
    ListenerTimeoutThread remOverAnswerAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread remOverRefusalsNumberListenerTimeoutThread = null;
    ListenerTimeoutThread remOverAbbrevKeyNodeListenerTimeoutThread = null;

    boolean remOverAbbrevSynchro = false;
    boolean remOverIsRemovedAbbrevNewStyle = false;
    String remOverAbbrevName = null;
    String remOverRefusalsNum = null;
    String remOverAnswerAuthor = null;
    String remOverRefCountAbbIndex = null;
    String remOverRefCountLastAbbrev = null;
    String remOverRefTotAbbIndex = null;
    String remOverRefTotLastAbbrev = null;
    String remOverRefCountLastIndex = null;
    String remOverRefTotLastIndex = null;

    String remOverAbbrevNodeKey = null;

    CountDownLatch remOverRefCountListenerLatch = null;
    CountDownLatch remOverRefCountLastListenerLatch = null;
    CountDownLatch remOverRefTotListenerLatch = null;
    CountDownLatch remOverRefTotLastListenerLatch = null;
    CountDownLatch remOverAbbrevNameListenerLatch = null;
    CountDownLatch remOverAnswerAuthorListenerLatch = null;
    CountDownLatch remOverRefusalsNumberListenerLatch = null;
    CountDownLatch remOverAbbrevKeyNodeListenerLatch = null;
    CountDownLatch remOverContainsSignsLatch = null;


    // Adds a new abbreviation query of the user, optionally removing the
    // abbreviation the user has asked before. The "BaseBrowserActivity"
    // observer is told about the result.
    // Marker values: "efha7^K#cjD$S*6" means that no data was found,
    // "qr$we8&83#7@8" means that the read was cancelled.
    public void initializeNewAbbrevAddition(final String abbrevToAdd, final boolean isOverriding) {

        final boolean fIsAbbrevOverriding = isOverriding;

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized(constructWholeMethodLatchGuard) {

                    if (constructWholeMethodLatch != null) {

                        if (constructWholeMethodLatch.getCount() > 0) {

                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                }

                synchronized(newAbbrevWholeMethodLatchGuard)
                {

                    if (newAbbrevWholeMethodLatch != null)
                    {

                        if (newAbbrevWholeMethodLatch.getCount() > 0)
                        {

                            try
                            {

                                newAbbrevWholeMethodLatch.await();

                            }
                            catch (InterruptedException e)
                            {

                                e.printStackTrace();

                            }

                        }

                    }

                    newAbbrevWholeMethodLatch = new CountDownLatch(1);

                }

                final String wordToAdd = abbrevToAdd;

                if (fIsAbbrevOverriding == true) {

                    remOverRefusalsNumberListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized(newAbbrevListenersTimeoutGuard)
                                    {
                                        remOverRefusalsNumberListenerTimeoutThread.turnedOff = true;
                                    }

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                remOverRefusalsNum = (String) dataSnapshot.getValue();

                                            } else {

                                                remOverRefusalsNum = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefusalsNum = "efha7^K#cjD$S*6";

                                        }

                                        boolean timeoutFlag;
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                        }

                                        if (timeoutFlag == false && remOverRefusalsNum.equals("efha7^K#cjD$S*6") == false) {

                                            // Reset the results of earlier reads

                                            remOverRefCountAbbIndex = null;
                                            remOverRefCountLastAbbrev = null;
                                            remOverRefCountLastIndex = null;
                                            remOverRefTotAbbIndex = null;
                                            remOverRefTotLastIndex = null;
                                            remOverRefTotLastAbbrev = null;

                                            remOverRefCountListenerLatch = new CountDownLatch(1);
                                            remOverRefCountLastListenerLatch = new CountDownLatch(1);
                                            remOverRefTotListenerLatch = new CountDownLatch(1);
                                            remOverRefTotLastListenerLatch = new CountDownLatch(1);

                                            remOverRefCountListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefCountListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().
                                                    child(languageShortcut).child("RefusalsCounter").child(remOverRefusalsNum).orderByValue().equalTo(remOverAbbrevName).
                                                    addListenerForSingleValueEvent(remOverRefCountListener);

                                            remOverRefCountListenerTimeoutThread.start();

                                            remOverRefCountLastListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefCountLastListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().
                                                    child(languageShortcut).child("RefusalsCounter").child(remOverRefusalsNum).orderByKey().limitToLast(1).
                                                    addListenerForSingleValueEvent(remOverRefCountLastListener);

                                            remOverRefCountLastListenerTimeoutThread.start();


                                            remOverRefTotListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefTotListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().
                                                    child(languageShortcut).child("RefusalsTotalCount").orderByValue().equalTo(remOverRefusalsNum).
                                                    addListenerForSingleValueEvent(remOverRefTotListener);

                                            remOverRefTotListenerTimeoutThread.start();

                                            remOverRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefTotLastListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().
                                                    child(languageShortcut).child("RefusalsTotalCount").orderByKey().limitToLast(1).
                                                    addListenerForSingleValueEvent(remOverRefTotLastListener);

                                            remOverRefTotLastListenerTimeoutThread.start();

                                        }

                                    }

                                    if (remOverRefusalsNumberListenerLatch.getCount() > 0) {
                                        remOverRefusalsNumberListenerLatch.countDown();
                                    }

                                }

                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefusalsNum = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefusalsNumberListenerLatch.getCount() > 0) {
                                        remOverRefusalsNumberListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverRefCountListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                // The value comes as a map, as a list
                                                // (for few numeric keys) or as a single value
                                                int valueType = -1;

                                                HashMap<String,String> valueRefCountMap = null;

                                                try {
                                                    valueRefCountMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueRefCountArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }


                                                switch (valueType) {
                                                    case 0:

                                                            if (valueRefCountMap != null) {
                                                                if (valueRefCountMap.isEmpty() == false) {
                                                                    for (Map.Entry<String, String> valuePair : valueRefCountMap.entrySet()) {
                                                                        remOverRefCountAbbIndex = valuePair.getKey();
                                                                    }
                                                                } else {
                                                                    remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                                }
                                                            } else {
                                                                remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                            }

                                                        break;
                                                    case 1:

                                                            List<String> list = (List<String>) dataSnapshot.getValue();

                                                            if (list != null) {
                                                                if (list.size() == 1) {
                                                                    remOverRefCountAbbIndex = "0";
                                                                } else if (list.size() == 2) {
                                                                    remOverRefCountAbbIndex = "1";
                                                                }
                                                            } else {
                                                                remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                            }

                                                        break;
                                                    default:

                                                            remOverRefCountAbbIndex = dataSnapshot.getKey();

                                                        break;
                                                }

                                            } else {

                                                remOverRefCountAbbIndex = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefCountAbbIndex = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverRefCountListenerLatch.getCount() > 0) {
                                        remOverRefCountListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefCountAbbIndex = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefCountListenerLatch.getCount() > 0) {
                                        remOverRefCountListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverRefCountLastListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                int valueType = -1;

                                                HashMap<String,String> valueRefCountLastMap = null;

                                                try {
                                                    valueRefCountLastMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueRefCountLastArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }

                                                switch (valueType) {
                                                    case 0:

                                                        if (valueRefCountLastMap != null) {
                                                            if (valueRefCountLastMap.isEmpty() == false) {
                                                                for (Map.Entry<String, String> valuePair : valueRefCountLastMap.entrySet()) {
                                                                    remOverRefCountLastIndex = valuePair.getKey();
                                                                    remOverRefCountLastAbbrev = valuePair.getValue();
                                                                }
                                                            } else {
                                                                remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                                remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                            }
                                                        } else {
                                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    case 1:

                                                        List<String> list = (List<String>) dataSnapshot.getValue();

                                                        if (list != null) {
                                                            if (list.size() == 1) {
                                                                remOverRefCountLastIndex = "0";
                                                                remOverRefCountLastAbbrev = list.get(0);
                                                            } else if (list.size() == 2) {
                                                                remOverRefCountLastIndex = "1";
                                                                remOverRefCountLastAbbrev = list.get(1);
                                                            }
                                                        } else {
                                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    default:

                                                            remOverRefCountLastIndex = dataSnapshot.getKey();
                                                            remOverRefCountLastAbbrev = (String) dataSnapshot.getValue();

                                                        break;
                                                }

                                            } else {

                                                remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverRefCountLastListenerLatch.getCount() > 0) {
                                        remOverRefCountLastListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefCountLastIndex = "qr$we8&83#7@8";
                                        remOverRefCountLastAbbrev = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefCountLastListenerLatch.getCount() > 0) {
                                        remOverRefCountLastListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverRefTotListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                int valueType = -1;

                                                HashMap<String,String> valueRefTotCountZeroMap = null;

                                                try {
                                                    valueRefTotCountZeroMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueRefTotCountZeroArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }

                                                switch (valueType) {
                                                    case 0:

                                                        if (valueRefTotCountZeroMap != null) {
                                                            if (valueRefTotCountZeroMap.isEmpty() == false) {
                                                                for (Map.Entry<String, String> valuePair : valueRefTotCountZeroMap.entrySet()) {
                                                                    remOverRefTotAbbIndex = valuePair.getKey();
                                                                }
                                                            } else {
                                                                remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                            }
                                                        } else {
                                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    case 1:

                                                        List<String> list = (List<String>) dataSnapshot.getValue();

                                                        if (list != null) {
                                                            if (list.size() == 1) {
                                                                remOverRefTotAbbIndex = "0";
                                                            } else if (list.size() == 2) {
                                                                remOverRefTotAbbIndex = "1";
                                                            }
                                                        } else {
                                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    default:

                                                            remOverRefTotAbbIndex = dataSnapshot.getKey();

                                                        break;
                                                }

                                            } else {

                                                remOverRefTotAbbIndex = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverRefTotListenerLatch.getCount() > 0) {
                                        remOverRefTotListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefTotAbbIndex = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefTotListenerLatch.getCount() > 0) {
                                        remOverRefTotListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverRefTotLastListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                int valueType = -1;

                                                HashMap<String,String> valueRefTotLastMap = null;

                                                try {
                                                    valueRefTotLastMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueRefTotLastArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }

                                                switch (valueType) {
                                                    case 0:

                                                        if (valueRefTotLastMap != null) {
                                                            if (valueRefTotLastMap.isEmpty() == false) {
                                                                for (Map.Entry<String, String> valuePair : valueRefTotLastMap.entrySet()) {
                                                                    remOverRefTotLastIndex = valuePair.getKey();
                                                                    remOverRefTotLastAbbrev = valuePair.getValue();
                                                                }
                                                            } else {
                                                                remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                                remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                            }
                                                        } else {
                                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    case 1:

                                                        List<String> list = (List<String>) dataSnapshot.getValue();

                                                        if (list != null) {
                                                            if (list.size() == 1) {
                                                                remOverRefTotLastIndex = "0";
                                                                remOverRefTotLastAbbrev = list.get(0);
                                                            } else if (list.size() == 2) {
                                                                remOverRefTotLastIndex = "1";
                                                                remOverRefTotLastAbbrev = list.get(1);
                                                            }
                                                        } else {
                                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    default:

                                                            remOverRefTotLastIndex = dataSnapshot.getKey();
                                                            remOverRefTotLastAbbrev = (String) dataSnapshot.getValue();

                                                        break;
                                                }

                                            } else {

                                                remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverRefTotLastListenerLatch.getCount() > 0) {
                                        remOverRefTotLastListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefTotLastIndex = "qr$we8&83#7@8";
                                        remOverRefTotLastAbbrev = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefTotLastListenerLatch.getCount() > 0) {
                                        remOverRefTotLastListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverAbbrevKeyNodeListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized(newAbbrevListenersTimeoutGuard)
                                    {
                                        remOverAbbrevKeyNodeListenerTimeoutThread.turnedOff = true;
                                    }

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                int valueType = -1;

                                                HashMap<String, String> valueAbbrevKeyNodeMap = null;

                                                try {
                                                    valueAbbrevKeyNodeMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueAbbrevKeyNodeArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }


                                                switch (valueType) {
                                                    case 0:

                                                        if (valueAbbrevKeyNodeMap != null) {
                                                            if (valueAbbrevKeyNodeMap.isEmpty() == false) {
                                                                for (Map.Entry<String, String> valuePair : valueAbbrevKeyNodeMap.entrySet()) {
                                                                    remOverAbbrevNodeKey = valuePair.getKey();
                                                                }
                                                            } else {
                                                                remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                            }
                                                        } else {
                                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    case 1:

                                                        List<String> list = (List<String>) dataSnapshot.getValue();

                                                        if (list != null) {
                                                            if (list.size() == 1) {
                                                                remOverAbbrevNodeKey = "0";
                                                            } else if (list.size() == 2) {
                                                                remOverAbbrevNodeKey = "1";
                                                            }
                                                        } else {
                                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    default:

                                                            remOverAbbrevNodeKey = dataSnapshot.getKey();

                                                        break;
                                                }

                                            } else {

                                                remOverAbbrevNodeKey = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";

                                        }

                                        boolean oldTimeoutFlag;
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            oldTimeoutFlag = newAbbrevListenersTimeout.getFlag();
                                        }


                                        if (oldTimeoutFlag == false) {

                                            if (remOverIsRemovedAbbrevNewStyle == true && remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6") == false) {

                                                remOverAnswerAuthorListenerLatch = new CountDownLatch(1);

                                                remOverAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAnswerAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).
                                                        child("Abbrevs").child(remOverAbbrevNodeKey).child("AnswerAuthor").
                                                        addListenerForSingleValueEvent(remOverAnswerAuthorListener);

                                                remOverAnswerAuthorListenerTimeoutThread.start();

                                            }

                                        }

                                    }

                                    if (remOverAbbrevKeyNodeListenerLatch.getCount() > 0) {
                                        remOverAbbrevKeyNodeListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverAbbrevNodeKey = "qr$we8&83#7@8";

                                    }

                                    if (remOverAbbrevKeyNodeListenerLatch.getCount() > 0) {
                                        remOverAbbrevKeyNodeListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverAbbrevNameListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized(newAbbrevListenersTimeoutGuard)
                                    {
                                        remOverAbbrevNameListenerTimeoutThread.turnedOff = true;
                                    }

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                remOverAbbrevName = (String) dataSnapshot.getValue();

                                            } else {

                                                remOverAbbrevName = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverAbbrevName = "efha7^K#cjD$S*6";

                                        }

                                        boolean timeoutFlag;
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                        }

                                        if (timeoutFlag == false && remOverAbbrevName.equals("efha7^K#cjD$S*6") == false) {

                                            remOverContainsSignsLatch = new CountDownLatch(1);

                                            containsSigns(remOverAbbrevName, new ContainsSignsCallback()
                                            {
                                                @Override
                                                public void onComplete(boolean containsSigns)
                                                {
                                                    remOverIsRemovedAbbrevNewStyle = containsSigns;
                                                    remOverContainsSignsLatch.countDown();
                                                }
                                            });

                                            try
                                            {
                                                remOverContainsSignsLatch.await();
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }

                                            if (remOverIsRemovedAbbrevNewStyle == true) {

                                                remOverAbbrevNodeKey = null;

                                                remOverAbbrevKeyNodeListenerLatch = new CountDownLatch(1);

                                                remOverAbbrevKeyNodeListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAbbrevKeyNodeListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().
                                                        child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(remOverAbbrevName).
                                                        addListenerForSingleValueEvent(remOverAbbrevKeyNodeListener);

                                                remOverAbbrevKeyNodeListenerTimeoutThread.start();

                                            } else {

                                                remOverAbbrevNodeKey = null;

                                                remOverAbbrevKeyNodeListenerLatch = new CountDownLatch(1);

                                                remOverAbbrevKeyNodeListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAbbrevKeyNodeListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().
                                                        child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(remOverAbbrevName).
                                                        addListenerForSingleValueEvent(remOverAbbrevKeyNodeListener);

                                                remOverAbbrevKeyNodeListenerTimeoutThread.start();


                                                remOverAnswerAuthor = null;

                                                remOverAnswerAuthorListenerLatch = new CountDownLatch(1);

                                                remOverAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAnswerAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(remOverAbbrevName).
                                                        child("AnswerAuthor").addListenerForSingleValueEvent(remOverAnswerAuthorListener);

                                                remOverAnswerAuthorListenerTimeoutThread.start();

                                                remOverRefusalsNum = null;

                                                remOverRefusalsNumberListenerLatch = new CountDownLatch(1);

                                                remOverRefusalsNumberListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefusalsNumberListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(remOverAbbrevName).
                                                        child("RefusalsCount").addListenerForSingleValueEvent(remOverRefusalsNumberListener);

                                                remOverRefusalsNumberListenerTimeoutThread.start();

                                            }

                                        }

                                    }

                                    if (remOverAbbrevNameListenerLatch.getCount() > 0) {
                                        remOverAbbrevNameListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverAbbrevName = "qr$we8&83#7@8";

                                    }

                                    if (remOverAbbrevNameListenerLatch.getCount() > 0) {
                                        remOverAbbrevNameListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverAnswerAuthorListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                remOverAnswerAuthor = (String) dataSnapshot.getValue();

                                            } else {

                                                remOverAnswerAuthor = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverAnswerAuthor = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverAnswerAuthorListenerLatch.getCount() > 0) {
                                        remOverAnswerAuthorListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverAnswerAuthor = "qr$we8&83#7@8";

                                    }

                                    if (remOverAnswerAuthorListenerLatch.getCount() > 0) {
                                        remOverAnswerAuthorListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };

                }


                newAbbrevCreditsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            newAbbrevCreditsNum = (String) dataSnapshot.getValue();

                                        } else {

                                            newAbbrevCreditsNum = "0";

                                        }

                                    } else {

                                        newAbbrevCreditsNum = "0";

                                    }

                                }

                                if (newAbbrevCreditsListenerLatch.getCount() > 0) {
                                    newAbbrevCreditsListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {

                                            newAbbrevCreditsNum = "qr$we8&83#7@8";

                                            if (newAbbrevCreditsListenerLatch.getCount() > 0) {
                                                newAbbrevCreditsListenerLatch.countDown();
                                            }

                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevOldPresenceListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized(newAbbrevListenersGuard)
                                {

                                    if (dataSnapshot != null)
                                    {

                                        if (dataSnapshot.exists() == true)
                                        {

                                            newAbbrevPresence = 1;

                                        }
                                        else
                                        {

                                            newAbbrevPresence = 0;
                                        }

                                    }
                                    else
                                    {

                                        newAbbrevPresence = 0;

                                    }


                                }

                                if (newAbbrevPresenceLatch.getCount() > 0)
                                {
                                    newAbbrevPresenceLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized(newAbbrevListenersGuard) {
                                            newAbbrevPresence = -1;

                                            if (newAbbrevPresenceLatch.getCount() > 0) {
                                                newAbbrevPresenceLatch.countDown();
                                            }
                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            newAbbrevPresence = 1;

                                        } else {

                                            newAbbrevPresence = 0;
                                        }

                                    } else {

                                            newAbbrevPresence = 0;

                                    }

                                }

                                if (newAbbrevAbbrevKeyMapListenerLatch.getCount() > 0) {
                                    newAbbrevAbbrevKeyMapListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {
                                            newAbbrevPresence = -1;

                                            if (newAbbrevAbbrevKeyMapListenerLatch.getCount() > 0) {
                                                newAbbrevAbbrevKeyMapListenerLatch.countDown();
                                            }
                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevRefCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            int valueType = -1;

                                            HashMap<String,String> valueRefCountLastMap = null;

                                            try {
                                                valueRefCountLastMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                valueType = 0;
                                            } catch (ClassCastException e) {

                                                try {
                                                    ArrayList<String> valueRefCountLastArray = (ArrayList<String>) dataSnapshot.getValue();
                                                    valueType = 1;
                                                } catch (ClassCastException x) {
                                                    valueType = -1;
                                                }

                                            }


                                            switch (valueType) {
                                                case 0:

                                                    if (valueRefCountLastMap != null) {
                                                        if (valueRefCountLastMap.isEmpty() == false) {
                                                            for (Map.Entry<String, String> valuePair : valueRefCountLastMap.entrySet()) {
                                                                newAbbrevRefCountLastKey = valuePair.getKey();
                                                            }
                                                        } else {
                                                            newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                case 1:

                                                    List<String> list = (List<String>) dataSnapshot.getValue();

                                                    if (list != null) {
                                                        if (list.size() == 1) {
                                                            newAbbrevRefCountLastKey = "0";
                                                        } else if (list.size() == 2) {
                                                            newAbbrevRefCountLastKey = "1";
                                                        }
                                                    } else {
                                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                default:

                                                        newAbbrevRefCountLastKey = dataSnapshot.getKey();

                                                    break;
                                            }

                                        } else {

                                            newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";

                                        }

                                    } else {

                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";

                                    }

                                }

                                if (newAbbrevRefCountListenerLatch.getCount() > 0) {
                                    newAbbrevRefCountListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {

                                            newAbbrevRefCountLastKey = "qr$we8&83#7@8";

                                            if (newAbbrevRefCountListenerLatch.getCount() > 0) {
                                                newAbbrevRefCountListenerLatch.countDown();
                                            }

                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevRefTotListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            int valueType = -1;

                                            HashMap<String,String> valueRefTotCountZeroMap = null;

                                            try {
                                                valueRefTotCountZeroMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                valueType = 0;
                                            } catch (ClassCastException e) {

                                                try {
                                                    ArrayList<String> valueRefTotCountZeroArray = (ArrayList<String>) dataSnapshot.getValue();
                                                    valueType = 1;
                                                } catch (ClassCastException x) {
                                                    valueType = -1;
                                                }

                                            }

                                            switch (valueType) {
                                                case 0:

                                                    if (valueRefTotCountZeroMap != null) {
                                                        if (valueRefTotCountZeroMap.isEmpty() == false) {
                                                            for (Map.Entry<String, String> valuePair : valueRefTotCountZeroMap.entrySet()) {
                                                                newAbbrevRefTotCountZeroKey = valuePair.getKey();
                                                            }
                                                        } else {
                                                            newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                case 1:

                                                    List<String> list = (List<String>) dataSnapshot.getValue();

                                                    if (list != null) {
                                                        if (list.size() == 1) {
                                                            newAbbrevRefTotCountZeroKey = "0";
                                                        } else if (list.size() == 2) {
                                                            newAbbrevRefTotCountZeroKey = "1";
                                                        }
                                                    } else {
                                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                default:

                                                        newAbbrevRefTotCountZeroKey = dataSnapshot.getKey();

                                                    break;
                                            }

                                        } else {

                                            newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";

                                        }

                                    } else {

                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";

                                    }

                                }

                                if (newAbbrevRefTotListenerLatch.getCount() > 0) {
                                    newAbbrevRefTotListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {

                                            newAbbrevRefTotCountZeroKey = "qr$we8&83#7@8";

                                            if (newAbbrevRefTotListenerLatch.getCount() > 0) {
                                                newAbbrevRefTotListenerLatch.countDown();
                                            }

                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevRefTotLastListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            int valueType = -1;

                                            HashMap<String,String> valueRefTotCountLastMap = null;

                                            try {
                                                valueRefTotCountLastMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                valueType = 0;
                                            } catch (ClassCastException e) {

                                                try {
                                                    ArrayList<String> valueRefTotCountLastArray = (ArrayList<String>) dataSnapshot.getValue();
                                                    valueType = 1;
                                                } catch (ClassCastException x) {
                                                    valueType = -1;
                                                }

                                            }

                                            switch (valueType) {
                                                case 0:

                                                    if (valueRefTotCountLastMap != null) {
                                                        if (valueRefTotCountLastMap.isEmpty() == false) {
                                                            for (Map.Entry<String, String> valuePair : valueRefTotCountLastMap.entrySet()) {
                                                                newAbbrevRefTotCountLastKey = valuePair.getKey();
                                                            }
                                                        } else {
                                                            newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                case 1:

                                                    List<String> list = (List<String>) dataSnapshot.getValue();

                                                    if (list != null) {
                                                        if (list.size() == 1) {
                                                            newAbbrevRefTotCountLastKey = "0";
                                                        } else if (list.size() == 2) {
                                                            newAbbrevRefTotCountLastKey = "1";
                                                        }
                                                    } else {
                                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                default:

                                                        newAbbrevRefTotCountLastKey = dataSnapshot.getKey();

                                                    break;
                                            }

                                        } else {

                                            newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";

                                        }

                                    } else {

                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";

                                    }

                                }

                                if (newAbbrevRefTotLastListenerLatch.getCount() > 0) {
                                    newAbbrevRefTotLastListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {

                                            newAbbrevRefTotCountLastKey = "qr$we8&83#7@8";

                                            if (newAbbrevRefTotLastListenerLatch.getCount() > 0) {
                                                newAbbrevRefTotLastListenerLatch.countDown();
                                            }

                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevContainsSignsLatch = new CountDownLatch(1);

                containsSigns(wordToAdd, new ContainsSignsCallback()
                {
                    @Override
                    public void onComplete(boolean containsSigns)
                    {
                        newAbbrevIsAddedAbbrevNewStyle = containsSigns;

                        newAbbrevContainsSignsLatch.countDown();
                    }
                });

                synchronized(newAbbrevListenersTimeoutGuard)
                {
                    newAbbrevListenersTimeout = new ListenerTimeoutFlag();
                }

                try
                {
                    newAbbrevContainsSignsLatch.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                newAbbrevBusyFlagTransactionResult = -1;

                boolean timeoutFlag;

                synchronized(newAbbrevListenersTimeoutGuard)
                {
                    timeoutFlag = newAbbrevListenersTimeout.getFlag();
                }

                if (timeoutFlag == false)
                {

                    setBusyFlag(new BusyFlagSetCallback()
                    {
                        @Override
                        public void busyFlagSetSuccess()
                        {

                            new AsyncTask<Void, Void, Void>()
                            {
                                @Override
                                protected Void doInBackground(Void... voids)
                                {

                                    switch (0)
                                    {

                                        case 0:
                                        {

                                            synchronized (newAbbrevListenersGuard)
                                            {
                                                newAbbrevPresence= -1;

                                                if (newAbbrevIsAddedAbbrevNewStyle == true)
                                                {
                                                    newAbbrevAbbrevKeyMapListenerLatch = new CountDownLatch(1);

                                                    newAbbrevAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevAbbrevKeyMapListenerLatch);

                                                    FirebaseDatabase.getInstance().getReference().
                                                            child(languageShortcut).
                                                            child("AbbrevKeyMap").
                                                            orderByValue().
                                                            equalTo(abbrevToAdd).
                                                            addListenerForSingleValueEvent(newAbbrevAbbrevKeyMapListener);

                                                    newAbbrevAbbrevKeyMapListenerTimeoutThread.start();
                                                }
                                                else
                                                {
                                                    newAbbrevPresenceLatch = new CountDownLatch(1);

                                                    newAbbrevOldPresenceListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevPresenceLatch);

                                                    FirebaseDatabase.getInstance().getReference().
                                                            child(languageShortcut).
                                                            child("Abbrevs").
                                                            child(abbrevToAdd).
                                                            child("QueryAuthor").
                                                            addListenerForSingleValueEvent(newAbbrevOldPresenceListener);

                                                    newAbbrevOldPresenceListenerTimeoutThread.start();
                                                }

                                            }

                                            if (newAbbrevIsAddedAbbrevNewStyle == true)
                                            {
                                                try
                                                {

                                                    newAbbrevAbbrevKeyMapListenerLatch.await();

                                                }
                                                catch (InterruptedException e)
                                                {

                                                    e.printStackTrace();

                                                }
                                            }
                                            else
                                            {

                                                try
                                                {

                                                    newAbbrevPresenceLatch.await();

                                                }
                                                catch (InterruptedException e)
                                                {

                                                    e.printStackTrace();

                                                }
                                            }

                                            boolean timeoutFlag;

                                            synchronized(newAbbrevListenersTimeoutGuard)
                                            {
                                                timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                            }

                                            if (timeoutFlag == false)
                                            {
                                                synchronized (newAbbrevListenersGuard)
                                                {

                                                    if (newAbbrevPresence == 0)
                                                    {

                                                        if (fIsAbbrevOverriding == true)
                                                        {

                                                            remOverAbbrevNameListenerLatch = new CountDownLatch(1);

                                                            remOverAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAbbrevNameListenerLatch);

                                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(UserID).child("AbbrevName").
                                                                    addListenerForSingleValueEvent(remOverAbbrevNameListener);

                                                            remOverAbbrevNameListenerTimeoutThread.start();

                                                        }

                                                        if (newAbbrevIsAddedAbbrevNewStyle == false)
                                                        {

                                                            newAbbrevRefCountLastKey = null;

                                                            newAbbrevRefCountListenerLatch = new CountDownLatch(1);

                                                            newAbbrevRefCountListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevRefCountListenerLatch);

                                                            FirebaseDatabase.getInstance().getReference().
                                                                    child(languageShortcut).
                                                                    child("RefusalsCounter").
                                                                    child("0").
                                                                    orderByKey().limitToLast(1).
                                                                    addListenerForSingleValueEvent(newAbbrevRefCountListener);

                                                            newAbbrevRefCountListenerTimeoutThread.start();


                                                            newAbbrevRefTotCountZeroKey = null;

                                                            newAbbrevRefTotListenerLatch = new CountDownLatch(1);

                                                            newAbbrevRefTotListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevRefTotListenerLatch);

                                                            FirebaseDatabase.getInstance().getReference().
                                                                    child(languageShortcut).
                                                                    child("RefusalsTotalCount").
                                                                    orderByValue().equalTo("0").
                                                                    addListenerForSingleValueEvent(newAbbrevRefTotListener);

                                                            newAbbrevRefTotListenerTimeoutThread.start();


                                                            newAbbrevRefTotCountLastKey = null;

                                                            newAbbrevRefTotLastListenerLatch = new CountDownLatch(1);

                                                            newAbbrevRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevRefTotLastListenerLatch);

                                                            FirebaseDatabase.getInstance().getReference().
                                                                    child(languageShortcut).
                                                                    child("RefusalsTotalCount").
                                                                    orderByKey().limitToLast(1).
                                                                    addListenerForSingleValueEvent(newAbbrevRefTotLastListener);

                                                            newAbbrevRefTotLastListenerTimeoutThread.start();
                                                        }

                                                        newAbbrevCreditsNum = null;

                                                        newAbbrevCreditsListenerLatch = new CountDownLatch(1);

                                                        newAbbrevCreditsListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevCreditsListenerLatch);

                                                        FirebaseDatabase.getInstance().getReference().
                                                                child(languageShortcut).
                                                                child("Users").
                                                                child(UserID).
                                                                child("Credits").
                                                                addListenerForSingleValueEvent(newAbbrevCreditsListener);

                                                        newAbbrevCreditsListenerTimeoutThread.start();

                                                    }

                                                }

                                                if (newAbbrevPresence == 0)
                                                {
                                                    if (fIsAbbrevOverriding == true)
                                                    {

                                                        // The latch list is read again on each pass,
                                                        // the listeners may replace the latches meanwhile.

                                                        List<CountDownLatch> remOverListenersLatchList = Arrays.asList(
                                                                remOverAbbrevNameListenerLatch,
                                                                remOverAbbrevKeyNodeListenerLatch,
                                                                remOverAnswerAuthorListenerLatch,
                                                                remOverRefusalsNumberListenerLatch,
                                                                remOverRefCountListenerLatch,
                                                                remOverRefCountLastListenerLatch,
                                                                remOverRefTotListenerLatch,
                                                                remOverRefTotLastListenerLatch
                                                        );

                                                        for (int i = 0; i < remOverListenersLatchList.size(); i++)
                                                        {

                                                            remOverListenersLatchList = Arrays.asList(
                                                                    remOverAbbrevNameListenerLatch,
                                                                    remOverAbbrevKeyNodeListenerLatch,
                                                                    remOverAnswerAuthorListenerLatch,
                                                                    remOverRefusalsNumberListenerLatch,
                                                                    remOverRefCountListenerLatch,
                                                                    remOverRefCountLastListenerLatch,
                                                                    remOverRefTotListenerLatch,
                                                                    remOverRefTotLastListenerLatch
                                                            );

                                                            if (remOverListenersLatchList.get(i) != null)
                                                            {
                                                                try
                                                                {
                                                                    remOverListenersLatchList.get(i).await();
                                                                }
                                                                catch (InterruptedException e)
                                                                {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                        }

                                                    }

                                                    List<CountDownLatch> newAbbrevListenersLatchList = Arrays.asList(
                                                            newAbbrevPresenceLatch,
                                                            newAbbrevAbbrevKeyMapListenerLatch,
                                                            newAbbrevRefCountListenerLatch,
                                                            newAbbrevRefTotListenerLatch,
                                                            newAbbrevRefTotLastListenerLatch,
                                                            newAbbrevCreditsListenerLatch
                                                    );

                                                    for (int i = 0; i < newAbbrevListenersLatchList.size(); i++)
                                                    {
                                                        newAbbrevListenersLatchList = Arrays.asList(
                                                                newAbbrevPresenceLatch,
                                                                newAbbrevAbbrevKeyMapListenerLatch,
                                                                newAbbrevRefCountListenerLatch,
                                                                newAbbrevRefTotListenerLatch,
                                                                newAbbrevRefTotLastListenerLatch,
                                                                newAbbrevCreditsListenerLatch
                                                        );

                                                        if (newAbbrevListenersLatchList.get(i) != null)
                                                        {
                                                            try
                                                            {
                                                                newAbbrevListenersLatchList.get(i).await();
                                                            }
                                                            catch (InterruptedException e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                    }

                                                    boolean oldTimeoutFlag;

                                                    synchronized(newAbbrevListenersTimeoutGuard)
                                                    {
                                                        oldTimeoutFlag = newAbbrevListenersTimeout.getFlag();
                                                    }

                                                    if (oldTimeoutFlag == false)
                                                    {

                                                        // true when any of the read values is missing or failed
                                                        boolean local_merge = false;

                                                        List<String> nullErrorList;
                                                        List<String> noDataList;

                                                        remOverAbbrevSynchro = false;

                                                        if (fIsAbbrevOverriding == true) {

                                                            if (remOverAbbrevName == null) {

                                                                local_merge = true;

                                                            } else if (remOverAbbrevName.equals("efha7^K#cjD$S*6") == true) {

                                                                remOverAbbrevSynchro = true;

                                                            } else {

                                                                if (remOverIsRemovedAbbrevNewStyle == true) {

                                                                    nullErrorList = Arrays.asList(
                                                                            remOverAbbrevName,
                                                                            remOverAnswerAuthor,
                                                                            remOverAbbrevNodeKey);

                                                                    for (int j = 0; j < nullErrorList.size(); j++) {

                                                                        if (nullErrorList.get(j) == null) {

                                                                            local_merge = true;

                                                                            break;

                                                                        } else if (nullErrorList.get(j).equals("qr$we8&83#7@8") == true) {

                                                                            local_merge = true;

                                                                            break;

                                                                        }

                                                                    }

                                                                    noDataList = Arrays.asList(
                                                                            remOverAbbrevName,
                                                                            remOverAbbrevNodeKey);

                                                                    for (int j = 0; j < noDataList.size(); j++) {

                                                                        if (noDataList.get(j) == null)
                                                                        {

                                                                            local_merge = true;

                                                                            break;

                                                                        }
                                                                        else if (noDataList.get(j).equals("efha7^K#cjD$S*6") == true)
                                                                        {

                                                                            local_merge = true;

                                                                            break;

                                                                        }

                                                                    }

                                                                } else {

                                                                    if (remOverAnswerAuthor == null) {

                                                                        local_merge = true;

                                                                    } else {

                                                                        if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == true) {

                                                                            nullErrorList = Arrays.asList(
                                                                                    remOverAbbrevName,
                                                                                    remOverRefusalsNum,
                                                                                    remOverRefCountAbbIndex,
                                                                                    remOverRefCountLastAbbrev,
                                                                                    remOverRefCountLastIndex,
                                                                                    remOverRefTotAbbIndex,
                                                                                    remOverRefTotLastAbbrev,
                                                                                    remOverRefTotLastIndex,
                                                                                    remOverAbbrevNodeKey);

                                                                        } else {

                                                                            nullErrorList = Arrays.asList(
                                                                                    remOverAbbrevName,
                                                                                    remOverAnswerAuthor,
                                                                                    remOverAbbrevNodeKey);

                                                                        }

                                                                        for (int j = 0; j < nullErrorList.size(); j++)
                                                                        {

                                                                            if (nullErrorList.get(j) == null) {

                                                                                local_merge = true;

                                                                                break;

                                                                            } else if (nullErrorList.get(j).equals("qr$we8&83#7@8") == true) {

                                                                                local_merge = true;

                                                                                break;

                                                                            }

                                                                        }

                                                                        if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == true) {

                                                                            noDataList = Arrays.asList(
                                                                                    remOverAbbrevName,
                                                                                    remOverRefusalsNum,
                                                                                    remOverRefCountAbbIndex,
                                                                                    remOverRefCountLastAbbrev,
                                                                                    remOverRefCountLastIndex,
                                                                                    remOverRefTotAbbIndex,
                                                                                    remOverRefTotLastAbbrev,
                                                                                    remOverRefTotLastIndex);

                                                                        } else {

                                                                            noDataList = Arrays.asList(
                                                                                    remOverAbbrevName,
                                                                                    remOverAnswerAuthor);

                                                                        }

                                                                        for (int j = 0; j < noDataList.size(); j++)
                                                                        {

                                                                            if (noDataList.get(j) == null) {

                                                                                local_merge = true;

                                                                                break;

                                                                            } else if (noDataList.get(j).equals("efha7^K#cjD$S*6") == true)
                                                                            {

                                                                                local_merge = true;

                                                                                break;

                                                                            }

                                                                        }

                                                                    }

                                                                }

                                                            }

                                                        }

                                                        if (local_merge == false) {

                                                            if (fIsAbbrevOverriding == true)
                                                            {

                                                                if (remOverAbbrevName != null)
                                                                {

                                                                    if (remOverAbbrevName.equals("efha7^K#cjD$S*6") == true)
                                                                    {
                                                                        remOverAbbrevSynchro = true;
                                                                    }

                                                                }

                                                            }

                                                            boolean emptyMap = false;

                                                            newAbbrevAddMap = new HashMap<String, Object>();

                                                            synchronized (newAbbrevListenersGuard)
                                                            {

                                                                if (fIsAbbrevOverriding == true)
                                                                {

                                                                    if (remOverAbbrevSynchro == false)
                                                                    {

                                                                        if (remOverIsRemovedAbbrevNewStyle == true)
                                                                        {

                                                                            if (remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6") == false)
                                                                            {

                                                                                newAbbrevAddMap.put("Abbrevs/" + remOverAbbrevNodeKey, null);

                                                                                if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == false)
                                                                                {
                                                                                    newAbbrevAddMap.put("Users/" + remOverAnswerAuthor + "/AnswerName/" + remOverAbbrevNodeKey, null);
                                                                                }

                                                                            }
                                                                            else
                                                                            {
                                                                                newAbbrevAddMap.put("Abbrevs/" + remOverAbbrevNodeKey, null);

                                                                                if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == false)
                                                                                {
                                                                                    newAbbrevAddMap.put("Users/" + remOverAnswerAuthor + "/AnswerName/" + remOverAbbrevNodeKey, null);
                                                                                }

                                                                            }

                                                                        }
                                                                        else
                                                                        {

                                                                            newAbbrevAddMap.put("Abbrevs/" + remOverAbbrevName, null);
                                                                            newAbbrevAddMap.put("Answers/" + remOverAbbrevName, null);

                                                                            if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == false)
                                                                            {
                                                                                newAbbrevAddMap.put("Users/" + remOverAnswerAuthor + "/AnswerName/" + remOverAbbrevName, null);
                                                                            }

                                                                        }

                                                                        if (remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6") == false)
                                                                        {
                                                                            newAbbrevAddMap.put("AbbrevsTimestamps/" + remOverAbbrevNodeKey, null);
                                                                            newAbbrevAddMap.put("AnswersTimestamps/" + remOverAbbrevNodeKey, null);
                                                                            newAbbrevAddMap.put("AbbrevKeyMap/" + remOverAbbrevNodeKey, null);
                                                                        }

                                                                        if (remOverIsRemovedAbbrevNewStyle == false)
                                                                        {

                                                                            // Refusal counters are kept only for unanswered old-style abbrevs

                                                                            if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == true)
                                                                            {

                                                                                if (newAbbrevIsAddedAbbrevNewStyle == true)
                                                                                {

                                                                                    if (Integer.valueOf(remOverRefCountAbbIndex).intValue() < Integer.valueOf(remOverRefCountLastIndex).intValue())
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, remOverRefCountLastAbbrev);
                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountLastIndex, null);

                                                                                    }
                                                                                    else if (remOverRefCountAbbIndex.equals("0") == true)
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, null);

                                                                                        if (Integer.valueOf(remOverRefTotAbbIndex).intValue() < Integer.valueOf(remOverRefTotLastIndex).intValue())
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);
                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);
                                                                                        }
                                                                                        else
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, null);

                                                                                        }

                                                                                    }
                                                                                    else
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, null);

                                                                                    }

                                                                                }
                                                                                else
                                                                                {

                                                                                    if (remOverRefusalsNum.equals("0") == true)
                                                                                    {

                                                                                        if (Integer.valueOf(remOverRefCountAbbIndex).intValue() < Integer.valueOf(remOverRefCountLastIndex).intValue())
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + remOverRefCountAbbIndex, remOverRefCountLastAbbrev);

                                                                                        }
                                                                                        else if (remOverRefCountAbbIndex.equals(remOverRefCountLastIndex) == true)
                                                                                        {
                                                                                        }


                                                                                    }
                                                                                    else if (remOverRefCountLastIndex.equals("0") == true)
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum, null);

                                                                                        if (remOverRefTotLastIndex.equals("0") == false)
                                                                                        {

                                                                                            if (remOverRefTotAbbIndex.equals(remOverRefTotLastIndex) == true)
                                                                                            {

                                                                                                if (newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6") == true)
                                                                                                {

                                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);

                                                                                                }

                                                                                            }
                                                                                            else
                                                                                            {

                                                                                                if (newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6") == false)
                                                                                                {

                                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);
                                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);

                                                                                                }
                                                                                                else
                                                                                                {

                                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);

                                                                                                }

                                                                                            }

                                                                                        }

                                                                                    }
                                                                                    else
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, remOverRefCountLastAbbrev);
                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountLastIndex, null);

                                                                                    }

                                                                                }

                                                                            }

                                                                        }

                                                                    }

                                                                }

                                                                if (newAbbrevIsAddedAbbrevNewStyle == true)
                                                                {

                                                                    nullErrorList = Arrays.asList(
                                                                            newAbbrevCreditsNum);

                                                                    noDataList = Arrays.asList(
                                                                            newAbbrevCreditsNum);

                                                                }
                                                                else
                                                                {

                                                                    nullErrorList = Arrays.asList(
                                                                            newAbbrevCreditsNum,
                                                                            newAbbrevRefCountLastKey,
                                                                            newAbbrevRefTotCountZeroKey,
                                                                            newAbbrevRefTotCountLastKey);

                                                                    noDataList = Arrays.asList(
                                                                            newAbbrevCreditsNum);

                                                                }

                                                                for (String item: nullErrorList)
                                                                {

                                                                    if (item == null)
                                                                    {

                                                                        local_merge = true;

                                                                        break;

                                                                    }
                                                                    else if (item.equals("qr$we8&83#7@8") == true)
                                                                    {

                                                                        local_merge = true;

                                                                        break;

                                                                    }

                                                                }

                                                                for (String item: noDataList)
                                                                {

                                                                    if (item == null)
                                                                    {

                                                                        local_merge = true;

                                                                        break;

                                                                    }
                                                                    else if (item.equals("efha7^K#cjD$S*6") == true)
                                                                    {

                                                                        local_merge = true;

                                                                        break;

                                                                    }

                                                                }

                                                                if (newAbbrevPresence < 0)
                                                                {

                                                                    local_merge = true;

                                                                }

                                                                if (local_merge == false)
                                                                {

                                                                    String localPushedID = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").push().getKey();


                                                                    if (newAbbrevIsAddedAbbrevNewStyle == true)
                                                                    {
                                                                        if (localPushedID != null)
                                                                        {

                                                                            if (localPushedID.isEmpty() == false)
                                                                            {

                                                                                newAbbrevAddMap.put("Abbrevs/" + localPushedID + "/QueryAuthor", UserID);
                                                                                newAbbrevAddMap.put("Abbrevs/" + localPushedID + "/AbbrevName", abbrevToAdd);

                                                                            }

                                                                        }

                                                                    }
                                                                    else
                                                                    {

                                                                        newAbbrevAddMap.put("Abbrevs/" + abbrevToAdd + "/QueryAuthor", UserID);
                                                                        newAbbrevAddMap.put("Abbrevs/" + abbrevToAdd + "/RefusalsCount",  "0");

                                                                        if (newAbbrevRefCountLastKey.equals("efha7^K#cjD$S*6") == true)
                                                                        {

                                                                            newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + "0", abbrevToAdd);

                                                                        }
                                                                        else
                                                                        {

                                                                            if (fIsAbbrevOverriding == true)
                                                                            {

                                                                                if (remOverAbbrevSynchro == false)
                                                                                {

                                                                                    if (remOverRefusalsNum.equals("0") == true)
                                                                                    {
                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + Integer.valueOf(newAbbrevRefCountLastKey).intValue(), abbrevToAdd);
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + String.valueOf(Integer.valueOf(newAbbrevRefCountLastKey).intValue() + 1), abbrevToAdd);
                                                                                    }

                                                                                }
                                                                                else
                                                                                {

                                                                                    newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + String.valueOf(Integer.valueOf(newAbbrevRefCountLastKey).intValue() + 1), abbrevToAdd);
                                                                                }

                                                                            }
                                                                            else
                                                                            {

                                                                                newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + String.valueOf(Integer.valueOf(newAbbrevRefCountLastKey).intValue() + 1), abbrevToAdd);

                                                                            }

                                                                        }

                                                                        if (newAbbrevRefTotCountLastKey.equals("efha7^K#cjD$S*6") == true)
                                                                        {

                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + "0", "0");

                                                                        }
                                                                        else
                                                                        {

                                                                            if (newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6") == true)
                                                                            {

                                                                                if (fIsAbbrevOverriding == true)
                                                                                {

                                                                                    if (remOverAbbrevSynchro == false)
                                                                                    {

                                                                                        if (remOverRefCountAbbIndex.equals("0") == true)
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + Integer.valueOf(newAbbrevRefTotCountLastKey), "0");

                                                                                        }
                                                                                        else
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey).intValue() + 1), "0");

                                                                                        }

                                                                                    }
                                                                                    else
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey).intValue() + 1), "0");

                                                                                    }

                                                                                }
                                                                                else
                                                                                {

                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey).intValue() + 1), "0");

                                                                                }

                                                                            }
                                                                        }

                                                                    }

                                                                    newAbbrevAddMap.put("Users/" + UserID + "/AbbrevName", abbrevToAdd);

                                                                    newAbbrevAddMap.put("Users/" + UserID + "/Credits", String.valueOf(Integer.valueOf(newAbbrevCreditsNum).intValue() - 1));

                                                                    newAbbrevAddMap.put("Users/" + UserID + "/HasQuestion", "1");

                                                                    newAbbrevAddMap.put("Users/" + UserID + "/Notify", null);

                                                                    if (localPushedID != null)
                                                                    {

                                                                        if (localPushedID.isEmpty() == false)
                                                                        {
                                                                            newAbbrevAddMap.put("AbbrevsTimestamps/" + localPushedID + "/AbbrevName", abbrevToAdd);

                                                                            newAbbrevAddMap.put("AbbrevKeyMap/" + localPushedID, abbrevToAdd);

                                                                            newAbbrevAddMap.put("AbbrevsTimestamps/" + localPushedID + "/Created", ServerValue.TIMESTAMP);

                                                                        }

                                                                    }

                                                                    newAbbrevAddMap.put("BusyFlag/" + "LastChange", ServerValue.TIMESTAMP);

                                                                    newAbbrevAddMap.put("BusyFlag/" + "WriterID", UserID);

                                                                    if (localPushedID == null)
                                                                    {
                                                                        newAbbrevAddMap = null;
                                                                    }
                                                                    else if (localPushedID.isEmpty() == true)
                                                                    {
                                                                        newAbbrevAddMap = null;
                                                                    }

                                                                }
                                                                else
                                                                {
                                                                    Log.d("Problem32", "Tu blad");
                                                                    newAbbrevAddMap = null;

                                                                }

                                                            }

                                                            if (newAbbrevAddMap != null)
                                                            {
                                                                if (newAbbrevAddMap.isEmpty() == false)
                                                                {

                                                                    writeInFirebaseDB(newAbbrevAddMap, new WriteInFirebaseCallback()
                                                                    {
                                                                        @Override
                                                                        public void writeSuccess()
                                                                        {

                                                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                                                            {
                                                                                @Override
                                                                                public void busyFlagReleaseFinished(boolean isSuccess)
                                                                                {
                                                                                    newAbbrevWholeMethodLatch.countDown();

                                                                                    synchronized(observersGuard)
                                                                                    {
                                                                                        if (observers.containsKey("BaseBrowserActivity") == true)
                                                                                        {

                                                                                            IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                                            IBaseBrowserActivity.abbrevAddedToDB(true);

                                                                                        }
                                                                                    }

                                                                                }
                                                                            });

                                                                            UnknownAbbrevsStorage.getInstance().creditsAvailable = Integer.valueOf(newAbbrevCreditsNum).intValue() - 1;

                                                                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 1;
                                                                            UnknownAbbrevsStorage.getInstance().myOwnAbbrev = abbrevToAdd;

                                                                        }

                                                                        @Override
                                                                        public void writeFail()
                                                                        {

                                                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                                                            {
                                                                                @Override
                                                                                public void busyFlagReleaseFinished(boolean isSuccess)
                                                                                {
                                                                                    newAbbrevWholeMethodLatch.countDown();

                                                                                    synchronized(observersGuard)
                                                                                    {
                                                                                        if (observers.containsKey("BaseBrowserActivity") == true)
                                                                                        {

                                                                                            IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                                            IBaseBrowserActivity.abbrevAddedToDB(false);

                                                                                        }
                                                                                    }

                                                                                }
                                                                            });

                                                                        }
                                                                    });

                                                                }
                                                                else
                                                                {
                                                                    emptyMap = true;
                                                                }

                                                            }
                                                            else
                                                            {
                                                                emptyMap = true;
                                                            }

                                                            if (emptyMap == true)
                                                            {

                                                                Log.d("Problem32", "Empty map");

                                                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                                    @Override
                                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                        newAbbrevWholeMethodLatch.countDown();

                                                                        synchronized(observersGuard)
                                                                        {
                                                                            if (observers.containsKey("BaseBrowserActivity") == true)
                                                                            {

                                                                                IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                                IBaseBrowserActivity.abbrevAddedToDB(false);

                                                                            }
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
                                                                public void busyFlagReleaseFinished(boolean isSuccess)
                                                                {
                                                                    newAbbrevWholeMethodLatch.countDown();

                                                                    synchronized(observersGuard)
                                                                    {
                                                                        if (observers.containsKey("BaseBrowserActivity") == true)
                                                                        {

                                                                            IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                            IBaseBrowserActivity.abbrevAddedToDB(false);

                                                                        }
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
                                                            public void busyFlagReleaseFinished(boolean isSuccess)
                                                            {
                                                                newAbbrevWholeMethodLatch.countDown();

                                                                synchronized(observersGuard)
                                                                {
                                                                    if (observers.containsKey("BaseBrowserActivity") == true)
                                                                    {

                                                                        IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                        IBaseBrowserActivity.abbrevAddedToDB(false);

                                                                    }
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
                                                        public void busyFlagReleaseFinished(boolean isSuccess)
                                                        {
                                                            newAbbrevWholeMethodLatch.countDown();

                                                            synchronized(observersGuard)
                                                            {
                                                                if (observers.containsKey("BaseBrowserActivity") == true)
                                                                {

                                                                    IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                    IBaseBrowserActivity.abbrevAlreadyInDB();

                                                                }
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
                                                    public void busyFlagReleaseFinished(boolean isSuccess)
                                                    {
                                                        newAbbrevWholeMethodLatch.countDown();

                                                        synchronized(observersGuard)
                                                        {
                                                            if (observers.containsKey("BaseBrowserActivity") == true)
                                                            {

                                                                IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                IBaseBrowserActivity.abbrevAddedToDB(false);

                                                            }
                                                        }

                                                    }
                                                });

                                            }

                                            break;
                                        }

                                        default:
                                            break;
                                    }

                                    return null;
                                }
                            }.execute();

                        }

                        @Override
                        public void busyFlagSetFail()
                        {
                            newAbbrevWholeMethodLatch.countDown();

                            synchronized(observersGuard)
                            {
                                if (observers.containsKey("BaseBrowserActivity") == true)
                                {

                                    IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                    IBaseBrowserActivity.abbrevAddedToDB(false);

                                }
                            }

                        }
                    });

                }
                else
                {

                    newAbbrevWholeMethodLatch.countDown();

                    synchronized(observersGuard)
                    {
                        if (observers.containsKey("BaseBrowserActivity") == true)
                        {

                            IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                            IBaseBrowserActivity.abbrevAddedToDB(false);

                        }
                    }

                }

            }
        }).start();


    }

}
