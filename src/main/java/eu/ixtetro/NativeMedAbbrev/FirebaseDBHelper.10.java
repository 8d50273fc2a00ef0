package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

	String languageShortcut = "";
	String UserID = "";

	FirebaseLocalDAO firebaseLocalDAO = null;
	final Object firebaseLocalDAOGuard = new Object();

	CountDownLatch constructWholeMethodLatch = null;
	final Object constructWholeMethodLatchGuard = new Object();

	CountDownLatch loadAnsWholeMethodLatch = null;

    ValueEventListener loadAnsAnswerContentListener = null;
    CountDownLatch loadAnsAnswerContentListenerLatch = null;
    public class ListenerTimeoutFlag {
        private boolean flag=false;

        public boolean getFlag(){
            return flag;
        }

        public void setFlag(boolean flag){
            this.flag=flag;
        }
    }
    /**
     * Counts its latch down after timeout milliseconds (10000, so 10 s) unless turnedOff was set
     * first. It also raises the shared flag so the waiting loop can tell a timeout from a real
     * reply. If the sleep is interrupted, the check still runs at once.
     */
    public class ListenerTimeoutThread extends Thread {
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        long timeout=10000;
        public boolean turnedOff;
        final Object guard;

        public ListenerTimeoutThread(ListenerTimeoutFlag timeoutFlag, Object guard, CountDownLatch timeoutLatch){
            this.flag2=timeoutFlag;
            this.latch2=timeoutLatch;
            this.guard=guard;
            turnedOff=false;
        }

        @Override
        public void run(){
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reading turnedOff and setting the flag under the shared guard makes the timeout and
            // onDataChange mutually exclusive.
            synchronized (guard){
                if(turnedOff==false) {
                    flag2.setFlag(true);
                    if(latch2!=null){
                        latch2.countDown();
                    }
                }
            }
        }
    }
    ListenerTimeoutThread loadAnsAnswerContentListenerTimeoutThread = null;
    CountDownLatch loadAnsAnswerCheckLatch = null;
    CountDownLatch loadAnsContainsSignsLatch = null;
    ListenerTimeoutFlag loadAnsListenersTimeout = null;
    Map<String, Object> loadAnsAddMap = null;

    volatile boolean loadAnsRepeatExcludeOwn=false;
    volatile boolean loadAnsRepeatAnswerChoose = false;
    int loadAnsRepeatCounter = 0;
    String loadAnsSyncAbbrevName = null;
    String loadAnsSyncAbbrevAbbrevNodeKey = null;
    final Object loadAnsListenersTimeoutGuard = new Object();
    String loadAnsAbbrevName = null;
    String loadAnsAbbrevNodeKey = null;
    String loadAnsAnswerContent = null;
    boolean loadAnsAnswerContentListenerFired=false;
    boolean loadAnsIsNewStyle = false;
    final Object loadAnsSafetyListenerGuard = new Object();

	public void loadDataForAnswerRate(boolean loadAnsIsIpixUser, Object nothing){
		// Runs the whole answer-choosing loop on its own thread, because each step below blocks on
		// a CountDownLatch until a Firebase or HTTP callback counts it down.
		// loadAnsWholeMethodLatch must be set before this is called, since it is counted down at
		// the end without a null check.
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// Waits until the construction latch reaches zero, so firebaseLocalDAO and
						// the other construct-time state are ready before the loop reads them. If
						// the latch is null or already at zero, there is no wait.
						synchronized (constructWholeMethodLatchGuard){
							if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount()>0){
								try {
									constructWholeMethodLatch.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}				
						}
						// listener that reads the AnswerContent node
						loadAnsAnswerContentListener = new ValueEventListener() {

							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								// The callback work moves to a fresh thread so the Firebase
								// callback thread never blocks on the guards below.
								new Thread( new Runnable() {
                                    @Override
                                    public void run() {
                                        // Switches the timeout thread off under the same guard it
                                        // checks, so a reply that arrives in time can never also
                                        // be flagged as a timeout.
                                        synchronized (loadAnsListenersTimeoutGuard){
                                            loadAnsAnswerContentListenerTimeoutThread.turnedOff=true;
                                        }
                                        synchronized (loadAnsSafetyListenerGuard){
                                            if (dataSnapshot!=null){
                                                if (dataSnapshot.exists()){
                                                    loadAnsAnswerContent=(String) dataSnapshot.getValue();
                                                } else {
                                                    // A missing node and a null snapshot store the same
                                                    // marker string. The result check further down
                                                    // treats that marker like a read failure.
                                                    loadAnsAnswerContent="efha7^K#cjD$S*6";
                                                }
                                            } else {
                                                loadAnsAnswerContent="efha7^K#cjD$S*6";
                                            }
                                        }
                                        // The latch may already be at zero if the timeout thread
                                        // counted it down first. The check keeps the count from
                                        // being decremented twice.
                                        if (loadAnsAnswerContentListenerLatch.getCount()>0) {
                                            loadAnsAnswerContentListenerLatch.countDown();
                                        }
                                    }
                                }).start();
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
								new Thread( new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (loadAnsSafetyListenerGuard){
                                            // A cancelled read stores a different marker string
                                            // from a missing node. Both markers lead to the same
                                            // handling in the result check below.
                                            loadAnsAnswerContent="qr$we8&83#7@8";
                                        }
                                        if (loadAnsAnswerContentListenerLatch.getCount()>0) {
                                            loadAnsAnswerContentListenerLatch.countDown();
                                        }
                                    }
                                }).start();
							}
						};
						// Resets the retry state each time the method is called. The loop below
						// runs at most 7 passes, because loadAnsRepeatCounter stops it at 7.
						loadAnsRepeatAnswerChoose = false;
						loadAnsRepeatCounter = 0;
                        loadAnsIsNewStyle=false;
						do{
                            // Cleared on every pass, so the result block only runs when this pass
                            // actually started an AnswerContent read.
                            loadAnsAnswerContentListenerFired=false;
							synchronized (firebaseLocalDAOGuard){
								if (loadAnsIsIpixUser){
									synchronized (firebaseLocalDAOGuard){
										loadAnsSyncAbbrevName = firebaseLocalDAO.getSyncCandAskCandidate();
                                        loadAnsSyncAbbrevAbbrevNodeKey = firebaseLocalDAO.getSyncCandNodeKey(loadAnsSyncAbbrevName);
									}
									// Find out whether the sync candidate uses the new style (node keys)
                                    loadAnsContainsSignsLatch=new CountDownLatch(1);
                                    containsSigns(loadAnsSyncAbbrevName, new ContainsSignsCallback() {
                                        @Override
                                        public void onComplete(boolean containsSignsBoolean) {
                                            loadAnsIsNewStyle=containsSignsBoolean;
                                            loadAnsContainsSignsLatch.countDown();
                                        }
                                    });
                                    try {
                                        loadAnsContainsSignsLatch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

									// Decide whether the AnswerAskCandidate is needed
                                    // or the sync candidate is used
                                    loadAnsAbbrevName=null;
                                    loadAnsAbbrevNodeKey=null;
									// When the sync candidate equals this marker string, the
									// answer-ask candidate is used in its place. The sync fields
									// are then nulled, so exactly one of the two names stays
									// non-null.
									if (loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7") ){
										synchronized (firebaseLocalDAOGuard){
											loadAnsAbbrevName = firebaseLocalDAO.getAnswerAskCandidate();
                                            loadAnsAbbrevNodeKey = firebaseLocalDAO.getAnswerNodeKey(loadAnsAbbrevName);
										}
                                        loadAnsContainsSignsLatch=new CountDownLatch(1);
                                        containsSigns(loadAnsAbbrevName, new ContainsSignsCallback() {
                                            @Override
                                            public void onComplete(boolean containsSignsBoolean) {
                                                loadAnsIsNewStyle=containsSignsBoolean;
                                                loadAnsContainsSignsLatch.countDown();
                                            }
                                        });
                                        try {
                                            loadAnsContainsSignsLatch.await();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // The branches below choose by which of the names is null.
										loadAnsSyncAbbrevName=null;
                                        loadAnsSyncAbbrevAbbrevNodeKey=null;
									}
									
								} else {
									synchronized (firebaseLocalDAOGuard){
										loadAnsAbbrevName = firebaseLocalDAO.getAnswerAskCandidate();
                                        loadAnsAbbrevNodeKey = firebaseLocalDAO.getAnswerNodeKey(loadAnsAbbrevName);
									}
                                    loadAnsContainsSignsLatch=new CountDownLatch(1);
                                    containsSigns(loadAnsAbbrevName, new ContainsSignsCallback() {
                                        @Override
                                        public void onComplete(boolean containsSignsBoolean) {
                                            loadAnsIsNewStyle=containsSignsBoolean;
                                            loadAnsContainsSignsLatch.countDown();
                                        }
                                    });

                                    try {
                                        loadAnsContainsSignsLatch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // No sync candidate is used here.
                                    loadAnsSyncAbbrevName=null;
                                    loadAnsSyncAbbrevAbbrevNodeKey=null;
								}
							}
							// Each pass gets a fresh timeout flag, so a timeout from an earlier
							// pass cannot carry into this one.
							synchronized (loadAnsListenersTimeoutGuard) {
								loadAnsListenersTimeout = new ListenerTimeoutFlag();
							}
							loadAnsAddMap=new HashMap<>();
							// Both names are null only when the DAO returned no candidate. In that
							// case the loading state is cleared and no retry happens.
							if(loadAnsSyncAbbrevName==null &&
									loadAnsAbbrevName==null){
								// nothing to ask for, stop without retrying
								synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
									UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk=false;
								}
								synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard){
									UnknownAbbrevsStorage.getInstance().answerToAskFor=null;
								}
								loadAnsRepeatAnswerChoose = false;
							} else if (loadAnsSyncAbbrevName==null &&
									!loadAnsAbbrevName.equals("kfj&64H83)8&32#*,9*7")){
								loadAnsRepeatExcludeOwn=false;
								// The inner loop repeats only while loadAnsRepeatExcludeOwn is
								// true. That happens after a first permission denial, which
								// retries the check with exclusion of own entries switched on.
								do {
									loadAnsAnswerCheckLatch=new CountDownLatch(1);
									// New-style entries are addressed by node key and old-style
									// entries by name, so the id passed follows loadAnsIsNewStyle.
									checkDataStateWithHttp("AnswerRateCheck" , loadAnsIsNewStyle? loadAnsAbbrevNodeKey : loadAnsAbbrevName, loadAnsIsNewStyle, loadAnsRepeatExcludeOwn, new CheckDataStateCallback() {
										@Override
										public void writeSuccess() {
											// A success during an exclude-own retry does not read
											// content. It only requests a fresh outer pass, so a
											// new candidate gets chosen.
											if (loadAnsRepeatExcludeOwn==true){
												loadAnsRepeatExcludeOwn = false;
												loadAnsRepeatAnswerChoose=true;
											} else {
												// we have the content to askFor
                                                if(!loadAnsIsNewStyle) {
                                                    loadAnsAnswerContentListenerLatch=new CountDownLatch(1);
                                                    // The timeout thread is built before the listener is
                                                    // attached and started after it. This way the
                                                    // timeout window covers the Firebase read.
                                                    loadAnsAnswerContentListenerTimeoutThread=new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadAnsAbbrevName).child("AnswerContent").addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                    loadAnsAnswerContentListenerTimeoutThread.start();
                                                } else {
                                                    loadAnsAnswerContentListenerLatch=new CountDownLatch(1);
                                                    loadAnsAnswerContentListenerTimeoutThread=new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadAnsAbbrevNodeKey).child("AnswerContent").addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                    loadAnsAnswerContentListenerTimeoutThread.start();
                                                }
                                                // Marks that a read was started, so the result block
                                                // below waits for it and evaluates it.
                                                loadAnsAnswerContentListenerFired=true;
											}
											loadAnsAnswerCheckLatch.countDown();
										}

										@Override
										public void onPermissionDenied() {
											loadAnsRepeatAnswerChoose = true;
											synchronized (firebaseLocalDAOGuard){
												// A denied candidate is deleted locally before any
												// retry, so the next pass does not choose it again.
												firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
											}
											// we will repeat unless we already had a try
											if(loadAnsRepeatExcludeOwn==true){
												// drop the key from the answer timestamps
												if (loadAnsAbbrevNodeKey!=null && !loadAnsAbbrevNodeKey.equals("qr$we8&83#7@8") && !loadAnsAbbrevNodeKey.equals("efha7^K#cjD$S*6") ) {
													removeItemFromAnswersTimestamps(loadAnsAbbrevNodeKey);
												}
												loadAnsRepeatExcludeOwn = false;
											} else {
												loadAnsRepeatExcludeOwn = true;
											}
											loadAnsAnswerCheckLatch.countDown();
										}

										@Override
										public void onConnectionProblem() {
										    // repeat on connection problem
											loadAnsRepeatAnswerChoose = true;
											loadAnsAnswerCheckLatch.countDown();
										}
									});
									try {
										loadAnsAnswerCheckLatch.await();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} while (loadAnsRepeatExcludeOwn);
							} else if (loadAnsAbbrevName==null &&
									!loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7") ){
								loadAnsRepeatExcludeOwn=false;
								do{
									loadAnsAnswerCheckLatch=new CountDownLatch(1);
									// Mirrors the answer branch above, but uses the sync
									// candidate's name and node key and the SyncCandRateCheck
									// check type.
									checkDataStateWithHttp("SyncCandRateCheck" , loadAnsIsNewStyle? loadAnsSyncAbbrevAbbrevNodeKey : loadAnsSyncAbbrevName, loadAnsIsNewStyle, loadAnsRepeatExcludeOwn, new CheckDataStateCallback() {
										@Override
										public void writeSuccess() {
											if (loadAnsRepeatExcludeOwn==true){
												loadAnsRepeatExcludeOwn = false;
												loadAnsRepeatAnswerChoose=true;
											} else {
												// we have the content to askFor
                                                if(!loadAnsIsNewStyle) {
                                                    loadAnsAnswerContentListenerLatch=new CountDownLatch(1);
                                                    loadAnsAnswerContentListenerTimeoutThread=new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadAnsSyncAbbrevName).child("AnswerContent").addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                    loadAnsAnswerContentListenerTimeoutThread.start();
                                                } else {
                                                    loadAnsAnswerContentListenerLatch=new CountDownLatch(1);
                                                    loadAnsAnswerContentListenerTimeoutThread=new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadAnsSyncAbbrevAbbrevNodeKey).child("AnswerContent").addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                    loadAnsAnswerContentListenerTimeoutThread.start();
                                                }
                                                loadAnsAnswerContentListenerFired=true;
											}
											loadAnsAnswerCheckLatch.countDown();
										}

										@Override
										public void onPermissionDenied() {
											// On denial this branch deletes and checks
											// loadAnsAbbrevName, which is null in this branch.
											synchronized (firebaseLocalDAOGuard){
												firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
											}
											loadAnsRepeatAnswerChoose = true;
											// we will repeat unless we already had a try
											if(loadAnsRepeatExcludeOwn==true){
												// drop the key from the answer timestamps
												if (loadAnsAbbrevNodeKey!=null && !loadAnsAbbrevNodeKey.equals("qr$we8&83#7@8") && !loadAnsAbbrevNodeKey.equals("efha7^K#cjD$S*6") ) {
													removeItemFromAnswersTimestamps(loadAnsAbbrevNodeKey);
												}
												loadAnsRepeatExcludeOwn = false;
											} else {
												// On the first denial, loadAnsAddMap is filled with
												// the exclude-own path and a server timestamp, split
												// into new and old style. Within this method the map
												// is only built, never written.
												loadAnsAddMap=new HashMap<String, Object>();
                                                if (loadAnsIsNewStyle) {
                                                    loadAnsAddMap.put("Users/"+UserID+"/SyncCandRateCheck/NewStyle/ExcludeOwn/AbbrevName", loadAnsSyncAbbrevAbbrevNodeKey);
                                                    loadAnsAddMap.put("Users/"+UserID+"/SyncCandRateCheck/NewStyle/ExcludeOwn/Timestamp", ServerValue.TIMESTAMP);
                                                } else {
                                                    loadAnsAddMap.put("Users/"+UserID+"/SyncCandRateCheck/OldStyle/ExcludeOwn/AbbrevName", loadAnsSyncAbbrevName);
                                                    loadAnsAddMap.put("Users/"+UserID+"/SyncCandRateCheck/OldStyle/ExcludeOwn/Timestamp", ServerValue.TIMESTAMP);
                                                }
												loadAnsRepeatExcludeOwn=true;
											}
											loadAnsAnswerCheckLatch.countDown();
										}

										@Override
										public void onConnectionProblem() {
											loadAnsRepeatAnswerChoose = true;
											loadAnsAnswerCheckLatch.countDown();
										}
									});
									try {
										loadAnsAnswerCheckLatch.await();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} while (loadAnsRepeatExcludeOwn);
							}

							// Blocks until the content read replies or the 10 s timeout fires. The
							// latch field can still hold the one from an earlier pass, which has
							// already reached zero, and then this returns at once.
							if(loadAnsAnswerContentListenerLatch!=null){
                                try {
                                    loadAnsAnswerContentListenerLatch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
							}

									// Work with AnswerContent
                            boolean timeoutFlag=false;
                            // The flag is read under the timeout guard, the same guard under which
                            // the timeout thread sets it.
                            synchronized (loadAnsListenersTimeoutGuard){
                                timeoutFlag=loadAnsListenersTimeout.getFlag();
                            }

                            if(loadAnsAnswerContentListenerFired) {
                                // A timeout ends the loop with no retry, and the stored answer is
                                // cleared.
                                if (timeoutFlag) {
                                    // we had a net-timeout here
                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                    }
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                    }
                                    loadAnsRepeatAnswerChoose = false;
                                } else if (loadAnsAnswerContent == null) {
                                    // no content was loaded, try again
                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                    }
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                    }
                                    loadAnsRepeatAnswerChoose = true;
                                } else if (loadAnsAnswerContent.equals("qr$we8&83#7@8") || loadAnsAnswerContent.equals("efha7^K#cjD$S*6")) {
                                    // the answer content is missing or could not be read
                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                    }
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                    }
                                    synchronized (firebaseLocalDAOGuard){
                                        firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
                                    }

                                    loadAnsRepeatAnswerChoose=true;
                                } else {
                                    // The same null and marker test as the check branches decides
                                    // whether the content belongs to the answer-ask candidate or
                                    // to the sync candidate.
                                    if (loadAnsSyncAbbrevName == null && !loadAnsAbbrevName.equals("kfj&64H83)8&32#*,9*7")) {
                                        // we have the AnswerContent of the AnswerAskCandidate
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = new HashMap<>();
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AbbrevName", loadAnsAbbrevName);
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AnswerContent", loadAnsAnswerContent);
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                        }
                                        loadAnsRepeatAnswerChoose = false;
                                    } else if (loadAnsAbbrevName == null && !loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7")) {
                                        // we have the AnswerContent of the SyncCandCandidate
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = new HashMap<>();
                                            // The "FromSyncCand" entry is what tells a consumer
                                            // that the answer came from the sync candidate. Only
                                            // the key's presence is set here; its value is "0".
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("FromSyncCand", "0");
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AbbrevName", loadAnsSyncAbbrevName);
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AnswerContent", loadAnsAnswerContent);
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                        }
                                        loadAnsRepeatAnswerChoose = false;
                                    }
                                }
                            }
							// Counts every pass, whatever its outcome. With the limit of 7, a
							// seventh pass that still wants a repeat ends the loop.
							loadAnsRepeatCounter++;
						} while (loadAnsRepeatAnswerChoose && (loadAnsRepeatCounter < 7));

						// Once the retry budget is used up, the loading flag is cleared, but
						// answerToAskFor is left as the last pass set it.
						if (loadAnsRepeatAnswerChoose && (loadAnsRepeatCounter >= 7)){
							// gave up after too many tries
							synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
								UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk=false;
							}
						}
						// Tells any waiter that the whole method is done. The count check avoids
						// going below zero when the latch is reused.
						if(loadAnsWholeMethodLatch.getCount()>0){
							loadAnsWholeMethodLatch.countDown();
						}
					}
				}
				).start();
	}

	/**
	 * Overload that passes false as the third argument.
	 */
	public void loadDataForNewAnswerCheck(boolean notifyPresent, String ownAbbrev) {
	    loadDataForNewAnswerCheck(notifyPresent, ownAbbrev, false);
    }
}
