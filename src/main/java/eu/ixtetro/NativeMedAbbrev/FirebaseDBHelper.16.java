package eu.ixtetro.NativeMedAbbrev;
import com.google.firebase.database.ServerValue;

import eu.ixtetro.UnknownAbbrevs.BusyFlagReleaseCallback;
import eu.ixtetro.UnknownAbbrevs.BusyFlagSetCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Writes to the shared database from background threads. Each write is wrapped in take busy flag,
 * write, release busy flag. Each public method keeps its own latch so that calls to the same
 * method run in order.
 */
public class FirebaseDBHelper {

    String UserID = "";

    FirebaseLocalDAO firebaseLocalDAO = null;
    final Object firebaseLocalDAOGuard = new Object();





    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();

    CountDownLatch clAdFrWholeMethodLatch = null;
    final Object clAdFrWholeMethodLatchGuard = new Object();
    Map<String, Object> clAdFrAddMap = null;

    CountDownLatch relBusyWholeMethodLatch = null;
    final Object relBusyWholeMethodLatchGuard = new Object();

    CountDownLatch chanAvailWholeMethodLatch = null;
    final Object chanAvailWholeMethodLatchGuard = new Object();

    CountDownLatch remAbbrWholeMethodLatch = null;
    final Object remAbbrWholeMethodLatchGuard = new Object();
    Map<String, Object> remAbbrAddMap = null;

    CountDownLatch remAnsWholeMethodLatch = null;
    final Object remAnsWholeMethodLatchGuard = new Object();
    Map<String, Object> remAnsAddMap = null;








    /**
     * The DAO is used only under its guard object, so increments from different threads do not
     * interleave.
     */
    public void incrementLocalSyncCandRefuses(String abbrevName){
        synchronized (this.firebaseLocalDAOGuard) {
            this.firebaseLocalDAO
                    .incrementSyncCandRefusals(abbrevName);
        }
    }




    /**
     * Entry point for ordinary callers. It always waits for construction to finish.
     */
    public void removeNotifyFromUserNode(String uID){
        removeNotifyFromUserNode(uID, false);
    }
    public void removeNotifyFromUserNode(final String uID, final boolean callFromConstructor){
        new Thread(new Runnable(){
            @Override
            public void run() {

                // A call made from the constructor must not wait on the constructor's own latch,
                // or it would wait on itself. Every other call waits until construction has
                // finished.
                if(!callFromConstructor) {
                    synchronized (constructWholeMethodLatchGuard) {
                        if (constructWholeMethodLatch != null
                                && constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }




                // Calls to this method run one at a time. The await happens inside the guard, so a
                // third caller blocks on the monitor while a second waits on the latch. Each call
                // still runs on its own thread.
                synchronized (relBusyWholeMethodLatchGuard) {
                    if (relBusyWholeMethodLatch != null && relBusyWholeMethodLatch.getCount() > 0) {
                        try {
                            relBusyWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A fresh one-count latch is installed while the guard is still held, so the
                    // next caller of this method finds it unreleased and waits until every path
                    // below has counted it down.
                    relBusyWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {

                        Map<String, Object> map = new HashMap<>();
                        // A null value in a multi-path update deletes that child, so this removes
                        // the user's Notify node instead of writing a value.
                        map.put("Users/" + uID + "/Notify", null);
                        // The busy-flag timestamp and writer ID go in the same update as the data
                        // change, so both land together. The server fills in the time.
                        map.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        map.put("BusyFlag/WriterID", UserID);
                        writeInFirebaseDB(map, new WriteInFirebaseCallback() {
                            @Override
                            public void writeSuccess() {

                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        // Counting down only after the release has finished keeps
                                        // the next call from trying to take the busy flag before
                                        // this one has let go of it.
                                        relBusyWholeMethodLatch.countDown();
                                    }
                                });
                            }

                            @Override
                            public void writeFail() {

                                // The flag is released on a failed write too. Otherwise it would
                                // stay held and block other writers.
                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        relBusyWholeMethodLatch.countDown();
                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void busyFlagSetFail() {
                        // If the flag could not be taken, nothing was written and there is nothing
                        // to release. The latch is still counted down so later calls are not
                        // blocked forever.
                        relBusyWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }






    /**
     * Stores the mode as a string under the user's ServiceAvailable node. For example, mode 2 is
     * written as "2".
     */
    public void changeServiceAvailability(final String uID, final int mode){
        new Thread(new Runnable(){
            @Override
            public void run() {


                // This method has no constructor flag, so it always waits for the construction
                // latch when one is pending.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null
                            && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }






                // Serialises calls to this method only. Calls to other methods use other latches
                // and can run alongside it.
                synchronized (chanAvailWholeMethodLatchGuard) {
                    if (chanAvailWholeMethodLatch != null
                            && chanAvailWholeMethodLatch.getCount() > 0) {
                        try {
                            chanAvailWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Replaced on every call. The callbacks below count down whichever latch the
                    // field holds when they run.
                    chanAvailWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {

                        Map<String, Object> map = new HashMap<>();
                        map.put("Users/" + uID + "/ServiceAvailable", String.valueOf(mode));
                        map.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        map.put("BusyFlag/WriterID", UserID);
                        writeInFirebaseDB(map, new WriteInFirebaseCallback() {
                            @Override
                            public void writeSuccess() {

                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        chanAvailWholeMethodLatch.countDown();
                                    }
                                });
                            }

                            @Override
                            public void writeFail() {

                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        chanAvailWholeMethodLatch.countDown();
                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void busyFlagSetFail() {
                        // Nothing to release when the flag could not be taken. Counting down here
                        // keeps the next call from hanging.
                        chanAvailWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }








    /**
     * Entry point for ordinary callers. It always waits for construction to finish.
     */
    public void clearAdFreq(String userID){
        clearAdFreq(userID, false);
    }
    public void clearAdFreq(final String userID, final boolean callFromConstructor){
        new Thread(new Runnable(){
            @Override
            public void run() {
                if(!callFromConstructor) {
                    synchronized (constructWholeMethodLatchGuard) {
                        if (constructWholeMethodLatch != null
                                && constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }






                synchronized (clAdFrWholeMethodLatchGuard) {
                    if (clAdFrWholeMethodLatch != null && clAdFrWholeMethodLatch.getCount() > 0) {
                        try {
                            clAdFrWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    clAdFrWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        boolean emptyMap = false;

                        // The map is kept in a field. It always holds three entries here, so the
                        // empty-map branch below is not reached from this path.
                        clAdFrAddMap = new HashMap<>();
                        // A null value deletes the user's AdFreq node as part of the same update
                        // that stamps the busy flag.
                        clAdFrAddMap.put("Users/" + userID + "/AdFreq", null);
                        clAdFrAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        clAdFrAddMap.put("BusyFlag/WriterID", UserID);

                        if (clAdFrAddMap != null) {
                            if (!clAdFrAddMap.isEmpty()) {

                                writeInFirebaseDB(clAdFrAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                clAdFrWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                clAdFrWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });

                            }else{ emptyMap = true; }
                        }else{ emptyMap = true; }


                        // An empty or missing map still releases the taken flag and counts the
                        // latch down, so no path leaves either held.
                        if(emptyMap){
                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                    clAdFrWholeMethodLatch.countDown();
                                }
                            });
                        }


                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The flag was never taken, so only the latch is counted down.
                        clAdFrWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }






    /**
     * Deletes one child of AbbrevsTimestamps. The key is used as given, so a key containing "/"
     * addresses a deeper path.
     */
    public void removeItemFromAbbrevsTimestamps(final String key){
        new Thread(new Runnable(){
            @Override
            public void run() {


                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null
                            && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }






                synchronized (remAbbrWholeMethodLatchGuard) {
                    if (remAbbrWholeMethodLatch != null
                            && remAbbrWholeMethodLatch.getCount() > 0) {
                        try {
                            remAbbrWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A one-count latch per call. It is counted down exactly once on each of the
                    // success, failure, empty-map and flag-failure paths.
                    remAbbrWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        boolean emptyMap = false;

                        remAbbrAddMap = new HashMap<>();
                        // A null value removes this entry in the same update as the busy-flag
                        // stamp.
                        remAbbrAddMap.put("AbbrevsTimestamps/" + key, null);
                        remAbbrAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remAbbrAddMap.put("BusyFlag/WriterID", UserID);

                        if (remAbbrAddMap != null) {
                            if (!remAbbrAddMap.isEmpty()) {

                                writeInFirebaseDB(remAbbrAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAbbrWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAbbrWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });

                            }else{ emptyMap = true; }
                        }else{ emptyMap = true; }


                        // Releases the flag even though nothing was written, because the flag was
                        // already taken above.
                        if(emptyMap){
                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                    remAbbrWholeMethodLatch.countDown();
                                }
                            });
                        }


                    }

                    @Override
                    public void busyFlagSetFail() {
                        remAbbrWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }







    /**
     * Deletes one child of AnswersTimestamps. It always waits for construction and then for any
     * earlier call to this method.
     */
    public void removeItemFromAnswersTimestamps(final String key){
        new Thread(new Runnable(){
            @Override
            public void run() {


                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null
                            && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }






                synchronized (remAnsWholeMethodLatchGuard) {
                    if (remAnsWholeMethodLatch != null
                            && remAnsWholeMethodLatch.getCount() > 0) {
                        try {
                            remAnsWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Installed under the guard so the next caller waits for this call's release
                    // to finish.
                    remAnsWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        boolean emptyMap = false;

                        remAnsAddMap = new HashMap<>();
                        // A null value removes this entry in the same update as the busy-flag
                        // stamp.
                        remAnsAddMap.put("AnswersTimestamps/" + key, null);
                        remAnsAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remAnsAddMap.put("BusyFlag/WriterID", UserID);

                        if (remAnsAddMap != null) {
                            if (!remAnsAddMap.isEmpty()) {

                                writeInFirebaseDB(remAnsAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAnsWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAnsWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });

                            }else{ emptyMap = true; }
                        }else{ emptyMap = true; }


                        // Releases the taken flag even though nothing was written, then lets the
                        // next call proceed.
                        if(emptyMap){
                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                    remAnsWholeMethodLatch.countDown();
                                }
                            });
                        }


                    }

                    @Override
                    public void busyFlagSetFail() {
                        // Setting the flag failed, so nothing is released. The latch is still
                        // counted down so waiting calls do not hang.
                        remAnsWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }


}
