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
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    Map<String, IFirebaseDBHelper> observers;

    String languageShortcut = "";
    String UserID = "";

    final Object observersGuard = new Object();

    FirebaseLocalDAO firebaseLocalDAO = null;
    final Object firebaseLocalDAOGuard = new Object();

    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();
    int voForBusyFlagTransactionResult = 0;

    ValueEventListener voForCreditsListener = null;
    ValueEventListener voForQueryAuthorListener = null;
    ValueEventListener voForAnswerAuthorListener = null;
    ValueEventListener voForRankingListener = null;
    ValueEventListener voForQueryAuthorAbbrevNameListener = null;
    ValueEventListener voForAnswersListener = null;
    ValueEventListener voForAnswersTimestampsListener = null;
    ValueEventListener voForVotesForListener = null;
    ValueEventListener voForVotesAgainstListener = null;
    ValueEventListener voForAbbrevKeyMapListener = null;

    ListenerTimeoutFlag voForListenersTimeout = null;
    final Object voForListenersTimeoutGuard = new Object();
    public final Object voForListenersGuard = new Object();

    CountDownLatch voForAbbrevKeyMapListenerLatch = null;

    public class ListenerTimeoutFlag
    {
        private boolean flag = false;

        public boolean getFlag()
        {
            return flag;
        }

        public void setFlag(boolean newFlag)
        {
            flag = newFlag;
        }
    }

    public class ListenerTimeoutThread extends Thread
    {
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        long timeout;
        final Object guard;
        public boolean turnedOff;

        public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch)
        {
            super();
            timeout = 10000;
            flag2 = flag;
            latch2 = latch;
            this.guard = guard;
            turnedOff = false;
        }

        @Override
        public void run()
        {

            try
            {
                Thread.sleep(timeout);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            synchronized (guard)
            {
                if(!turnedOff)
                {
                    flag2.setFlag(true);
                    if (latch2 != null)
                        latch2.countDown();
                }
            }
        }
    }

    //Voting for part
    CountDownLatch voForWholeMethodLatch = null;
    final Object voForWholeMethodLatchGuard = new Object();

    ListenerTimeoutThread voForCreditsListenerTimeoutThread = null;
    ListenerTimeoutThread voForQueryAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread voForAnswerAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread voForRankingListenerTimeoutThread = null;
    ListenerTimeoutThread voForQueryAuthorAbbrevNameListenerTimeoutThread = null;
    ListenerTimeoutThread voForAnswersListenerTimeoutThread = null;
    ListenerTimeoutThread voForAnswersTimestampsListenerTimeoutThread = null;
    ListenerTimeoutThread voForVotesForListenerTimeoutThread = null;
    ListenerTimeoutThread voForVotesAgainstListenerTimeoutThread = null;
    ListenerTimeoutThread voForAbbrevKeyMapListenerTimeoutThread = null;

    String voForVotesFor = null;
    String voForVotesAgainst = null;
    String voForQueryAuthor = null;
    String voForAnswerAuthor = null;
    String voForCreditsNum = null;
    String voForRankingNum = null;
    String voForQueryAuthorAbbrevName = null;
    String voForAbbrevNodeKey = null;
    String voForAnswerInAnswersNode = null;

    CountDownLatch voForAnswerAuthorListenerLatch = null;
    CountDownLatch voForQueryAuthorListenerLatch = null;
    CountDownLatch voForCreditsListenerLatch = null;
    CountDownLatch voForRankingListenerLatch = null;
    CountDownLatch voForQueryAuthorAbbrevNameListenerLatch = null;
    CountDownLatch voForAnswersListenerLatch = null;
    CountDownLatch voForAnswersTimestampsListenerLatch = null;
    CountDownLatch voForVotesForListenerLatch = null;
    CountDownLatch voForVotesAgainstListenerLatch = null;
    CountDownLatch voForContainsSignsLatch = null;

    Map<String, Object> voForAddMap = null;
    boolean voForIsEmptyVoting = false;
    boolean voForIsNewStyle = false;

    Map<String, Object> addExplAddMap = null;
    boolean isIpixUser = false;

    public void onVotedFor(final String abbrevName, final boolean isNotifyingNewAnswer, final boolean voteFromNotification)
    {
        Thread onVoF = new Thread(new Runnable()
        {
            @Override
            public void run()
            {


                synchronized (constructWholeMethodLatchGuard)
                {
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0)
                    {
                        try
                        {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                synchronized (voForWholeMethodLatchGuard)
                {
                    if(voForWholeMethodLatch != null && voForWholeMethodLatch.getCount() > 0)
                    {
                        try
                        {
                            voForWholeMethodLatch.await();
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    voForWholeMethodLatch = new CountDownLatch(1);
                }

                voForCreditsListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForCreditsNum = ((String) dataSnapshot.getValue());
                                        else
                                            voForCreditsNum = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForCreditsNum = "efha7^K#cjD$S*6";

                                    if (voForCreditsListenerLatch.getCount() > 0)
                                        voForCreditsListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForCreditsNum = "qr$we8&83#7@8";
                                }

                                if (voForCreditsListenerLatch.getCount() > 0)
                                    voForCreditsListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForRankingListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForRankingNum = ((String) dataSnapshot.getValue());
                                        else
                                            voForRankingNum = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForRankingNum = "efha7^K#cjD$S*6";

                                    if (voForRankingListenerLatch.getCount() > 0)
                                        voForRankingListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForRankingNum = "qr$we8&83#7@8";
                                }

                                if (voForRankingListenerLatch.getCount() > 0)
                                    voForRankingListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForVotesForListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForVotesFor = ((String) dataSnapshot.getValue());
                                        else
                                            voForVotesFor = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForVotesFor = "efha7^K#cjD$S*6";

                                    if (voForVotesForListenerLatch.getCount() > 0)
                                        voForVotesForListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForVotesFor = "qr$we8&83#7@8";
                                }

                                if (voForVotesForListenerLatch.getCount() > 0)
                                    voForVotesForListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForVotesAgainstListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForVotesAgainst = ((String) dataSnapshot.getValue());
                                        else
                                            voForVotesAgainst = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForVotesAgainst = "efha7^K#cjD$S*6";

                                    if (voForVotesAgainstListenerLatch.getCount() > 0)
                                        voForVotesAgainstListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForVotesAgainst = "qr$we8&83#7@8";
                                }

                                if (voForVotesAgainstListenerLatch.getCount() > 0)
                                    voForVotesAgainstListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForQueryAuthorListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersTimeoutGuard)
                                {
                                    voForQueryAuthorListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForQueryAuthor = ((String) dataSnapshot.getValue());
                                        else
                                            voForQueryAuthor = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForQueryAuthor = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized (voForListenersTimeoutGuard)
                                    {
                                        timeoutFlag = voForListenersTimeout.getFlag();
                                    }

                                    if (!timeoutFlag)
                                    {
                                        if (!voForQueryAuthor.equals("efha7^K#cjD$S*6"))
                                        {
                                            voForQueryAuthorAbbrevNameListenerLatch = new CountDownLatch(1);

                                            voForQueryAuthorAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                        voForListenersTimeoutGuard,
                                                                                                                        voForQueryAuthorAbbrevNameListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForQueryAuthor).child("AbbrevName").addListenerForSingleValueEvent(voForQueryAuthorAbbrevNameListener);

                                            voForQueryAuthorAbbrevNameListenerTimeoutThread.start();
                                        }
                                    }

                                    if (voForQueryAuthorListenerLatch.getCount() > 0)
                                        voForQueryAuthorListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForQueryAuthor = "qr$we8&83#7@8";
                                }

                                if (voForQueryAuthorListenerLatch.getCount() > 0)
                                    voForQueryAuthorListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForAnswerAuthorListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersTimeoutGuard)
                                {
                                    voForAnswerAuthorListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForAnswerAuthor = ((String) dataSnapshot.getValue());
                                        else
                                            voForAnswerAuthor = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForAnswerAuthor = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized (voForListenersTimeoutGuard)
                                    {
                                        timeoutFlag = voForListenersTimeout.getFlag();
                                    }

                                    if (!timeoutFlag)
                                    {
                                        if (!voForAnswerAuthor.equals("efha7^K#cjD$S*6"))
                                        {
                                            //Credits part
                                            voForCreditsListenerLatch = new CountDownLatch(1);

                                            voForCreditsListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                          voForListenersTimeoutGuard,
                                                                                                          voForCreditsListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForAnswerAuthor).child("Credits").addListenerForSingleValueEvent(voForCreditsListener);

                                            voForCreditsListenerTimeoutThread.start();

                                            //Ranking part
                                            voForRankingListenerLatch = new CountDownLatch(1);

                                            voForRankingListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                          voForListenersTimeoutGuard,
                                                                                                          voForRankingListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForAnswerAuthor).child("Ranking").addListenerForSingleValueEvent(voForRankingListener);

                                            voForRankingListenerTimeoutThread.start();
                                        }
                                    }

                                    if (voForAnswerAuthorListenerLatch.getCount() > 0)
                                        voForAnswerAuthorListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForAnswerAuthor = "qr$we8&83#7@8";
                                }

                                if (voForAnswerAuthorListenerLatch.getCount() > 0)
                                    voForAnswerAuthorListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForAnswersTimestampsListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersTimeoutGuard)
                                {
                                    voForAnswersTimestampsListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            int whichType = -1;
                                            HashMap<String,String> value = null;

                                            try
                                            {
                                                value = (HashMap<String,String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException ex)
                                            {
                                                try
                                                {
                                                    ArrayList<String> value2 = (ArrayList<String>) dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException ex2)
                                                {
                                                    whichType = -1;
                                                }
                                            }

                                            switch (whichType)
                                            {
                                                case 0:
                                                    if (value != null)
                                                    {
                                                        if (!value.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> entry : value.entrySet())
                                                            {
                                                                voForAbbrevNodeKey = entry.getKey();
                                                            }
                                                        }
                                                        else
                                                            voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    else
                                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;

                                                case 1:
                                                    List<String> value3 = (List<String>) dataSnapshot.getValue();

                                                    if(value3 != null)
                                                    {

                                                        if (value3.size() == 1)
                                                            voForAbbrevNodeKey = "0";
                                                        else if (value3.size() == 2)
                                                            voForAbbrevNodeKey = "1";


                                                    }
                                                    else
                                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;

                                                default:
                                                    voForAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else
                                            voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized (voForListenersTimeoutGuard)
                                    {
                                        timeoutFlag = voForListenersTimeout.getFlag();
                                    }

                                    if (!timeoutFlag)
                                    {
                                        if (!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                        {
                                            if (voForIsNewStyle)
                                            {
                                                //VotesFor part
                                                voForVotesForListenerLatch = new CountDownLatch(1);

                                                voForVotesForListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                               voForListenersTimeoutGuard,
                                                                                                               voForVotesForListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("VotesFor").addListenerForSingleValueEvent(voForVotesForListener);

                                                voForVotesForListenerTimeoutThread.start();

                                                //VotesAgainst part
                                                voForVotesAgainstListenerLatch = new CountDownLatch(1);

                                                voForVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                   voForListenersTimeoutGuard,
                                                                                                                   voForVotesAgainstListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("VotesAgainst").addListenerForSingleValueEvent(voForVotesAgainstListener);

                                                voForVotesAgainstListenerTimeoutThread.start();

                                                //AnswerAuthor part
                                                voForAnswerAuthorListenerLatch = new CountDownLatch(1);

                                                voForAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                   voForListenersTimeoutGuard,
                                                                                                                   voForAnswerAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("AnswerAuthor").addListenerForSingleValueEvent(voForAnswerAuthorListener);

                                                voForAnswerAuthorListenerTimeoutThread.start();

                                                //QueryAuthor part
                                                voForQueryAuthorListenerLatch = new CountDownLatch(1);

                                                voForQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                  voForListenersTimeoutGuard,
                                                                                                                  voForQueryAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("QueryAuthor").addListenerForSingleValueEvent(voForQueryAuthorListener);

                                                voForQueryAuthorListenerTimeoutThread.start();
                                            }
                                        }
                                    }

                                    if (voForAnswersTimestampsListenerLatch.getCount() > 0)
                                        voForAnswersTimestampsListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForAbbrevNodeKey = "qr$we8&83#7@8";
                                }

                                if (voForAnswersTimestampsListenerLatch.getCount() > 0)
                                    voForAnswersTimestampsListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForAnswersListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersTimeoutGuard)
                                {
                                    voForAnswersListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForAnswerInAnswersNode = ((String) dataSnapshot.getKey());
                                        else
                                            voForAnswerInAnswersNode = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForAnswerInAnswersNode = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized (voForListenersTimeoutGuard)
                                    {
                                        timeoutFlag = voForListenersTimeout.getFlag();
                                    }

                                    if (!timeoutFlag)
                                    {
                                        if (!voForAnswerInAnswersNode.equals("efha7^K#cjD$S*6"))
                                        {
                                            //VotesFor part
                                            voForVotesForListenerLatch = new CountDownLatch(1);

                                            voForVotesForListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                           voForListenersTimeoutGuard,
                                                                                                           voForVotesForListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("VotesFor").addListenerForSingleValueEvent(voForVotesForListener);

                                            voForVotesForListenerTimeoutThread.start();

                                            //VotesAgainst part
                                            voForVotesAgainstListenerLatch = new CountDownLatch(1);

                                            voForVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                               voForListenersTimeoutGuard,
                                                                                                               voForVotesAgainstListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("VotesAgainst").addListenerForSingleValueEvent(voForVotesAgainstListener);

                                            voForVotesAgainstListenerTimeoutThread.start();

                                            //QueryAuthor part
                                            voForQueryAuthorListenerLatch = new CountDownLatch(1);

                                            voForQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                              voForListenersTimeoutGuard,
                                                                                                              voForQueryAuthorListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("QueryAuthor").addListenerForSingleValueEvent(voForQueryAuthorListener);

                                            voForQueryAuthorListenerTimeoutThread.start();

                                            //AnswerAuthor part
                                            voForAnswerAuthorListenerLatch = new CountDownLatch(1);

                                            voForAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                              voForListenersTimeoutGuard,
                                                                                                              voForAnswerAuthorListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("AnswerAuthor").addListenerForSingleValueEvent(voForAnswerAuthorListener);

                                            voForAnswerAuthorListenerTimeoutThread.start();

                                            //AbbrevKeyMap part
                                            voForAbbrevKeyMapListenerLatch = new CountDownLatch(1);

                                            voForAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                               voForListenersTimeoutGuard,
                                                                                                               voForAbbrevKeyMapListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrevName).addListenerForSingleValueEvent(voForAbbrevKeyMapListener);

                                            voForAbbrevKeyMapListenerTimeoutThread.start();
                                        }
                                    }

                                    if (voForAnswersListenerLatch.getCount() > 0)
                                        voForAnswersListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForAnswerInAnswersNode = "qr$we8&83#7@8";
                                }

                                if (voForAnswersListenerLatch.getCount() > 0)
                                    voForAnswersListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForQueryAuthorAbbrevNameListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForQueryAuthorAbbrevName = ((String) dataSnapshot.getValue());
                                        else
                                            voForQueryAuthorAbbrevName = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForQueryAuthorAbbrevName = "efha7^K#cjD$S*6";

                                    if (voForQueryAuthorAbbrevNameListenerLatch.getCount() > 0)
                                        voForQueryAuthorAbbrevNameListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForQueryAuthorAbbrevName = "qr$we8&83#7@8";
                                }

                                if (voForQueryAuthorAbbrevNameListenerLatch.getCount() > 0)
                                    voForQueryAuthorAbbrevNameListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForAbbrevKeyMapListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            int whichType = -1;
                                            HashMap<String,String> value = null;

                                            try
                                            {
                                                value = (HashMap<String,String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException ex)
                                            {
                                                try
                                                {
                                                    ArrayList<String> value2 = (ArrayList<String>) dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException ex2)
                                                {
                                                    whichType = -1;
                                                }
                                            }

                                            switch (whichType)
                                            {
                                                case 0:
                                                    if (value != null)
                                                    {
                                                        if (!value.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> entry : value.entrySet())
                                                            {
                                                                voForAbbrevNodeKey = entry.getKey();
                                                            }
                                                        }
                                                        else
                                                            voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    else
                                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;

                                                case 1:
                                                    List<String> value3 = (List<String>) dataSnapshot.getValue();

                                                    if(value3 != null)
                                                    {

                                                        if (value3.size() == 1)
                                                            voForAbbrevNodeKey = "0";
                                                        else if (value3.size() == 2)
                                                            voForAbbrevNodeKey = "1";


                                                    }
                                                    else
                                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;

                                                default:
                                                    voForAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else
                                            voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    if (voForAbbrevKeyMapListenerLatch.getCount() > 0)
                                        voForAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForAbbrevNodeKey = "qr$we8&83#7@8";
                                }

                                if (voForAbbrevKeyMapListenerLatch.getCount() > 0)
                                    voForAbbrevKeyMapListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForContainsSignsLatch = new CountDownLatch(1);

                containsSigns(abbrevName, new ContainsSignsCallback()
                {
                    @Override
                    public void onComplete(boolean b)
                    {
                        voForIsNewStyle = b;

                        voForContainsSignsLatch.countDown();
                    }
                });

                try
                {
                    voForContainsSignsLatch.await();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                voForBusyFlagTransactionResult = -1;

                synchronized (voForListenersTimeoutGuard)
                {
                    voForListenersTimeout = new ListenerTimeoutFlag();
                }

                setBusyFlag(new BusyFlagSetCallback()
                {
                    @Override
                    public void busyFlagSetSuccess()
                    {
                        AsyncTask<Void, Void, Void> asyncPart = new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                switch(0)
                                {
                                    case 0:
                                        synchronized (voForListenersGuard)
                                        {
                                            voForVotesFor = null;
                                            voForVotesAgainst = null;
                                            voForQueryAuthor = null;
                                            voForAnswerAuthor = null;
                                            voForCreditsNum = null;
                                            voForRankingNum = null;
                                            voForQueryAuthorAbbrevName = null;
                                            voForAbbrevNodeKey = null;
                                            voForAnswerInAnswersNode = null;

                                            if (voForIsNewStyle)
                                            {
                                                //AnswersTimestamps part
                                                voForAnswersTimestampsListenerLatch = new CountDownLatch(1);

                                                voForAnswersTimestampsListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                        voForListenersTimeoutGuard,
                                                                                                                        voForAnswersTimestampsListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps").orderByChild("AbbrevName").equalTo(abbrevName).addListenerForSingleValueEvent(voForAnswersTimestampsListener);

                                                voForAnswersTimestampsListenerTimeoutThread.start();
                                            }
                                            else
                                            {
                                                //Answers part
                                                voForAnswersListenerLatch = new CountDownLatch(1);

                                                voForAnswersListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                              voForListenersTimeoutGuard,
                                                                                                              voForAnswersListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Answers").child(abbrevName).addListenerForSingleValueEvent(voForAnswersListener);

                                                voForAnswersListenerTimeoutThread.start();
                                            }
                                        }

                                        // Latches are re-read on each step because listeners create the next ones while running
                                        List<CountDownLatch> latches = Arrays.asList(voForAnswersListenerLatch, voForAnswersTimestampsListenerLatch, voForAbbrevKeyMapListenerLatch,
                                                voForVotesForListenerLatch, voForVotesAgainstListenerLatch, voForAnswerAuthorListenerLatch,
                                                voForQueryAuthorListenerLatch, voForCreditsListenerLatch, voForRankingListenerLatch,
                                                voForQueryAuthorAbbrevNameListenerLatch);

                                        for (int i = 0; i < latches.size(); i++)
                                        {
                                            latches = Arrays.asList(voForAnswersListenerLatch, voForAnswersTimestampsListenerLatch, voForAbbrevKeyMapListenerLatch,
                                                    voForVotesForListenerLatch, voForVotesAgainstListenerLatch, voForAnswerAuthorListenerLatch,
                                                    voForQueryAuthorListenerLatch, voForCreditsListenerLatch, voForRankingListenerLatch,
                                                    voForQueryAuthorAbbrevNameListenerLatch);

                                            if (latches.get(i) != null)
                                            {
                                                try
                                                {
                                                    latches.get(i).await();
                                                } catch (InterruptedException e)
                                                {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }

                                        boolean timeoutFlag;
                                        synchronized (voForListenersTimeoutGuard)
                                        {
                                            timeoutFlag = voForListenersTimeout.getFlag();
                                        }

                                        if (timeoutFlag)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean b)
                                                {
                                                    voForWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard)
                                                    {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                            observers.get("BaseBrowserActivity").onVotedFor(false);
                                                        else if (observers.containsKey("CheckDBService"))
                                                            observers.get("CheckDBService").onVotedFor(false);
                                                    }
                                                }
                                            });

                                            break;
                                        }

                                        boolean noErrors = true;
                                        boolean fakeVoting = false;

                                        if (voForIsNewStyle)
                                        {
                                            if (voForAbbrevNodeKey == null)
                                                noErrors = false;
                                            else
                                            {
                                                if (voForAbbrevNodeKey.equals("qr$we8&83#7@8"))
                                                    noErrors = false;
                                                else
                                                {
                                                    if (voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                        fakeVoting = true;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            if (voForAnswerInAnswersNode == null)
                                                noErrors = false;
                                            else
                                            {
                                                if (voForAnswerInAnswersNode.equals("qr$we8&83#7@8"))
                                                    noErrors = false;
                                                else
                                                {
                                                    if (voForAnswerInAnswersNode.equals("efha7^K#cjD$S*6"))
                                                        fakeVoting = true;
                                                }
                                            }
                                        }

                                        if(!fakeVoting)
                                        {
                                            if(noErrors)
                                            {
                                                List<String> nullErrorCheckList;
                                                List<String> noDataCheckList;

                                                if (voForIsNewStyle)
                                                {
                                                    nullErrorCheckList = Arrays.asList(voForAbbrevNodeKey, voForVotesFor, voForVotesAgainst, voForQueryAuthor, voForAnswerAuthor, voForCreditsNum, voForRankingNum, voForQueryAuthorAbbrevName);
                                                    noDataCheckList = Arrays.asList(voForVotesFor, voForVotesAgainst, voForQueryAuthor, voForAnswerAuthor, voForCreditsNum, voForRankingNum);
                                                }
                                                else
                                                {
                                                    nullErrorCheckList = Arrays.asList( voForAnswerInAnswersNode, voForAbbrevNodeKey, voForVotesFor, voForVotesAgainst,
                                                                                        voForQueryAuthor, voForAnswerAuthor, voForCreditsNum, voForRankingNum,voForQueryAuthorAbbrevName);
                                                    noDataCheckList = Arrays.asList(voForVotesFor, voForVotesAgainst, voForQueryAuthor, voForAnswerAuthor, voForCreditsNum, voForRankingNum);
                                                }

                                                for (int i = 0; i < nullErrorCheckList.size(); i++)
                                                {
                                                    if (nullErrorCheckList.get(i) == null)
                                                        noErrors = false;
                                                    else
                                                    {
                                                        if (nullErrorCheckList.get(i).equals("qr$we8&83#7@8"))
                                                            noErrors = false;
                                                    }
                                                }

                                                for (int i = 0; i < noDataCheckList.size(); i++)
                                                {
                                                    if (noDataCheckList.get(i) == null)
                                                        noErrors = false;
                                                    else
                                                    {
                                                        if (noDataCheckList.get(i).equals("qr$we8&83#7@8"))
                                                            noErrors = false;
                                                        else
                                                        {
                                                            if(noDataCheckList.get(i).equals("efha7^K#cjD$S*6"))
                                                                noErrors = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (fakeVoting)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean b)
                                                {
                                                    voForWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard)
                                                    {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                            observers.get("BaseBrowserActivity").onVotedFor(true);
                                                        else if (observers.containsKey("CheckDBService"))
                                                            observers.get("CheckDBService").onVotedFor(true);
                                                    }

                                                    synchronized (firebaseLocalDAOGuard)
                                                    {
                                                        firebaseLocalDAO.deleteAnswer(abbrevName);
                                                    }
                                                }
                                            });

                                            break;
                                        }
                                        else if (!noErrors)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean b)
                                                {
                                                    voForWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard)
                                                    {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                            observers.get("BaseBrowserActivity").onVotedFor(false);
                                                        else if (observers.containsKey("CheckDBService"))
                                                            observers.get("CheckDBService").onVotedFor(false);
                                                    }
                                                }
                                            });

                                            break;
                                        }

                                        int vFor;
                                        int vAg;
                                        int credits;
                                        int ranking;

                                        boolean emptyMap = false;
                                        boolean keyProblem = false;

                                        voForAddMap = new HashMap<>();

                                        synchronized (voForListenersGuard)
                                        {
                                            if (isNotifyingNewAnswer)
                                            {
                                                if (!voForQueryAuthorAbbrevName.equals("efha7^K#cjD$S*6"))
                                                    voForIsEmptyVoting = false;
                                                else
                                                    voForIsEmptyVoting = true;
                                            }
                                            else
                                                voForIsEmptyVoting = false;

                                            if (voForIsEmptyVoting)
                                            {
                                                voForAddMap.put("Users/" + UserID + "/Notify", null);

                                                if(!voteFromNotification)
                                                {
                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                    {
                                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                vFor = Integer.valueOf(voForVotesFor);
                                                vAg = Integer.valueOf(voForVotesAgainst);
                                                credits = Integer.valueOf(voForCreditsNum);
                                                ranking = Integer.valueOf(voForRankingNum);

                                                if ((vFor + 1) <= 2)
                                                {
                                                    credits++;

                                                    voForAddMap.put("Users/" + voForAnswerAuthor + "/Credits", String.valueOf(credits));
                                                }

                                                boolean localIsIpixUser;

                                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
                                                {
                                                    if (UnknownAbbrevsStorage.getInstance().isIpixUser == 1)
                                                        localIsIpixUser = true;
                                                    else
                                                        localIsIpixUser = false;
                                                }

                                                if(voteFromNotification ? !isIpixUser : !localIsIpixUser)
                                                {
                                                    if ((vFor >= 0) && (vAg >= 0))
                                                    {
                                                        int vRatio = ((vFor + 1) - vAg);

                                                        if (vRatio >= 2)
                                                        {
                                                            if (voForIsNewStyle)
                                                            {
                                                                String key = voForAbbrevNodeKey;

                                                                voForAddMap.put("SyncCandidatesTimestamps/" + key + "/" + "Created", ServerValue.TIMESTAMP);
                                                                voForAddMap.put("SyncCandidatesTimestamps/" + key + "/" + "AbbrevName", abbrevName);
                                                                voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);
                                                            }
                                                            else
                                                            {
                                                                voForAddMap.put("Answers/" + abbrevName, null);

                                                                voForAddMap.put("SyncCandidates/" + abbrevName, "0");

                                                                String key = voForAbbrevNodeKey;

                                                                if (key.equals("efha7^K#cjD$S*6"))
                                                                {
                                                                    key = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();

                                                                    addExplAddMap.put("AbbrevKeyMap/" + key, abbrevName);
                                                                }

                                                                voForAddMap.put("SyncCandidatesTimestamps/" + key + "/" + "Created", ServerValue.TIMESTAMP);
                                                                voForAddMap.put("SyncCandidatesTimestamps/" + key + "/" + "AbbrevName", abbrevName);

                                                                if (!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                                    voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);

                                                                if (!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                                {
                                                                    voForAddMap.put("AbbrevsTimestamps/" + voForAbbrevNodeKey, null);

                                                                    voForAddMap.put("SyncAbbrevsTimestamps/" + voForAbbrevNodeKey, null);
                                                                }
                                                            }

                                                            voForAddMap.put("Users/" + voForQueryAuthor + "/HasQuestion", "0");

                                                            voForAddMap.put("Users/" + voForQueryAuthor + "/AbbrevName", null);

                                                            ranking = Integer.valueOf(voForRankingNum);
                                                            ranking = ranking + 2;

                                                            voForAddMap.put("Users/" + voForAnswerAuthor + "/Ranking", String.valueOf(ranking));
                                                        }
                                                        else
                                                        {
                                                            if (voForIsNewStyle)
                                                            {
                                                                voForAddMap.put("Abbrevs/" + voForAbbrevNodeKey + "/VotesFor", String.valueOf(vFor + 1));

                                                                synchronized (firebaseLocalDAOGuard)
                                                                {
                                                                    firebaseLocalDAO.deleteAnswer(abbrevName);
                                                                }
                                                            }
                                                            else
                                                            {
                                                                voForAddMap.put("Abbrevs/" + abbrevName + "/VotesFor", String.valueOf(vFor + 1));

                                                                synchronized (firebaseLocalDAOGuard)
                                                                {
                                                                    firebaseLocalDAO.deleteAnswer(abbrevName);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    if(voForIsNewStyle)
                                                    {
                                                        String key = voForAbbrevNodeKey;

                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + key + "/" + "Created", ServerValue.TIMESTAMP);
                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + key + "/" + "AbbrevName", abbrevName);
                                                        voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);
                                                    }
                                                    else
                                                    {
                                                        voForAddMap.put("Answers/" + abbrevName, null);

                                                        voForAddMap.put("SyncAbbrevs/" + abbrevName, "0");

                                                        String key = voForAbbrevNodeKey;

                                                        if (key.equals("efha7^K#cjD$S*6"))
                                                        {
                                                            key = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();

                                                            addExplAddMap.put("AbbrevKeyMap/" + key, abbrevName);
                                                        }

                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + key + "/" + "Created", ServerValue.TIMESTAMP);
                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + key + "/" + "AbbrevName", abbrevName);

                                                        if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                            voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);

                                                        if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                        {
                                                            voForAddMap.put("AbbrevsTimestamps/" + voForAbbrevNodeKey, null);

                                                            voForAddMap.put("SyncCandidatesTimestamps/" + voForAbbrevNodeKey, null);
                                                        }
                                                    }

                                                    voForAddMap.put("Users/" + voForQueryAuthor + "/HasQuestion", "0");

                                                    voForAddMap.put("Users/" + voForQueryAuthor + "/AbbrevName", null);

                                                    ranking += 2;

                                                    voForAddMap.put("Users/" + voForAnswerAuthor + "/Ranking", String.valueOf(ranking));
                                                }

                                                if (isNotifyingNewAnswer)
                                                {
                                                    voForAddMap.put("Users/" + UserID + "/Notify", null);

                                                    if(!voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                }
                                            }

                                            voForAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                            voForAddMap.put("BusyFlag/WriterID", UserID);
                                        }

                                        if(keyProblem)
                                            voForAddMap = null;

                                        if(voForAddMap != null)
                                        {
                                            if(!voForAddMap.isEmpty())
                                            {
                                                writeInFirebaseDB(voForAddMap, new WriteInFirebaseCallback()
                                                {
                                                    @Override
                                                    public void writeSuccess()
                                                    {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback()
                                                        {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean b)
                                                            {
                                                                voForWholeMethodLatch.countDown();

                                                                if (voteFromNotification)
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                    }
                                                                }

                                                                synchronized (observersGuard)
                                                                {
                                                                    if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                                        observers.get("BaseBrowserActivity").onVotedFor(true);
                                                                    else if (observers.containsKey("CheckDBService"))
                                                                        observers.get("CheckDBService").onVotedFor(true);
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
                                                            public void busyFlagReleaseFinished(boolean b)
                                                            {
                                                                voForWholeMethodLatch.countDown();

                                                                if (voteFromNotification)
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                    }
                                                                }

                                                                synchronized (observersGuard)
                                                                {
                                                                    if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                                        observers.get("BaseBrowserActivity").onVotedFor(false);
                                                                    else if (observers.containsKey("CheckDBService"))
                                                                        observers.get("CheckDBService").onVotedFor(false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                            else
                                                emptyMap = true;
                                        }
                                        else
                                            emptyMap = true;

                                        if (emptyMap)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean b)
                                                {
                                                    voForWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard)
                                                    {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                            observers.get("BaseBrowserActivity").onVotedFor(false);
                                                        else if (observers.containsKey("CheckDBService"))
                                                            observers.get("CheckDBService").onVotedFor(false);
                                                    }
                                                }
                                            });
                                        }
                                    break;
                                }

                                return null;
                            }
                        };

                        asyncPart.execute();
                    }

                    @Override
                    public void busyFlagSetFail()
                    {
                        voForWholeMethodLatch.countDown();

                        if (voteFromNotification)
                        {
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                            {
                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                            }
                        }
                        else
                        {
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                            {
                                UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                            }
                        }

                        synchronized (observersGuard)
                        {
                            if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                observers.get("BaseBrowserActivity").onVotedFor(false);
                            else if (observers.containsKey("CheckDBService"))
                                observers.get("CheckDBService").onVotedFor(false);
                        }
                    }
                });
            }
        });

        onVoF.start();
    }

}
