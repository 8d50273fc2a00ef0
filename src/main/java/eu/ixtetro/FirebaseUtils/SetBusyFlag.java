/*
 * Claims a shared BusyFlag node under one language section of the database for a user, working on
 * background threads and reporting the outcome through BusyFlagSetCallback. Each attempt first
 * writes the server-timestamp placeholder into CurrentTimestamp and reads it back to learn the
 * server's time. It then writes CreatorID, WriterID, an ExpirationStamp 20 s past that time, and
 * LastChange into BusyFlag. Each database call blocks on a CountDownLatch that the WriteToFirebase
 * or ReadFromFirebase callbacks release, and results pass between threads through static fields.
 * For that reason one execute run at a time is allowed, guarded by a whole-method latch.
 * Connection failures and occupied refusals are retried after pauses, and then the caller gets a
 * success or a failure callback.
 */
package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class SetBusyFlag {

    /**
     * The retry counter is incremented before each retry and checked with <=, so after repeated
     * connection failures it runs 1, 2, 3, 4 and the fifth failure stops: at most four retries
     * after the first attempt.
     */
    static final int BUSY_FLAG_CONNECTION_RETRIES = 3;
    /**
     * Fixed pause in milliseconds before retrying after a connection failure.
     */
    public static final int CONNECTION_RETRY_WAITING_TIME = 700;
    /**
     * These three codes, plus the empty string for success, are the only values
     * setBusyFlagReturnValue takes during an attempt.
     */
    static private final String INTERNET_CONNECTION_ERROR =         "noInternet";
    static private final String BUSY_FLAG_OCCUPIED =                "busyFlagOccupied";
    static private final String ERROR =                             "qr$we8&83#7@8";
    /**
     * Milliseconds added to the server time read back, so a server time of 1,000,000 gives an
     * ExpirationStamp of 1,020,000.
     */
    static private final long   BUSY_FLAG_DURATION =                20000;
    /**
     * Checked with <= like the connection limit, so up to six retries follow occupied refusals.
     */
    static private final int    BUSY_FLAG_OCCUPIED_RETRIES =        5;
    /**
     * Together with OCCUPIED_MAX_WAITING_TIME this sets the random pause range of
     * getRandomWaitingTime, 800 to 3799 ms.
     */
    static private final int    OCCUPIED_MIN_WAITING_TIME =         800;
    static private final int    OCCUPIED_MAX_WAITING_TIME =         3000;

    /**
     * Result of the current attempt, shared by all helper threads; it is only meaningful after
     * setBusyFlagLatch has been released.
     */
    static private String setBusyFlagReturnValue =                  null;
    /**
     * Server time in milliseconds as a decimal string, filled by the read-back callback and parsed
     * again to build the expiration stamp.
     */
    static private String setBusyFlagCurrentTimestamp =             null;
    /**
     * Released once per attempt, at the end of SetBusyFlagMainThread.run, so the retry logic waits
     * for the full attempt.
     */
    static private CountDownLatch setBusyFlagLatch =                null;
    /**
     * Released by the timestamp thread once the write and read-back outcome has been stored in the
     * shared flags.
     */
    static private CountDownLatch setBusyFlagInnerLatch =           null;
    /**
     * Stays at count 1 for a whole execute run; the next run waits on it before touching any
     * shared field.
     */
    static private CountDownLatch setBusyFlagWholeMethodLatch =     null;
    /**
     * Replaced before each single database call, because every callback counts down whichever
     * latch is current.
     */
    static private CountDownLatch setBusyFlagReaderWriterLatch =    null;
    /**
     * Monitor that makes the check and replacement of the whole-method latch one atomic step.
     */
    static final private Object setBusyFlagWholeMethodLatchGuard =  new Object();
    /**
     * Both retry counters are reset at the start of every execute run, so each run gets the full
     * retry budget.
     */
    static private int setBusyFlagConnectionRetryCounter =          0;
    static private int setBusyFlagOccupiedRetryCounter =            0;
    /**
     * Set by onConnectionFailed callbacks; checked ahead of the read result when a code is chosen.
     */
    static private boolean setBusyFlagConnectionProblem =           false;
    static private boolean setBusyFlagWriteSuccess =                false;
    static private boolean setBusyFlagReadSuccess =                 false;
    /**
     * Text of the last DatabaseError; the BusyFlag write step searches it for "permission".
     */
    static private String setBusyFlagDatabaseError =                null;


    /**
     * Returns at once; all work runs on a new thread, and the callback is invoked from a
     * background thread, not the caller's.
     */
    public static void execute(final String databaseLanguage, final String userID,
                               final BusyFlagSetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //check to assure that only one instance of the method can run at a certain time
                synchronized (setBusyFlagWholeMethodLatchGuard) {
                    // Waiting while holding the monitor makes later callers queue behind this one,
                    // so they enter one after another, each seeing the latch the previous one
                    // installed.
                    if (setBusyFlagWholeMethodLatch != null && setBusyFlagWholeMethodLatch.getCount() > 0){
                        try {
                            setBusyFlagWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Counted down as the last step of the run so the next queued run can proceed.
                    setBusyFlagWholeMethodLatch =   new CountDownLatch(1);
                }
                // Fresh latches and a cleared result before the first attempt, so state from an
                // earlier run cannot leak in.
                setBusyFlagLatch =                  new CountDownLatch(1);
                setBusyFlagInnerLatch =             new CountDownLatch(1);
                setBusyFlagReturnValue =            "";
                setBusyFlagConnectionProblem =      false;
                setBusyFlagOccupiedRetryCounter =   0;
                setBusyFlagConnectionRetryCounter = 0;

                // One complete attempt. It is started again for each retry and reads
                // databaseLanguage and userID from the enclosing method.
                class SetBusyFlagMainThread extends Thread {
                    public SetBusyFlagMainThread() {}
                    public void run() {
                        // Recreated per attempt because the previous attempt already counted the
                        // old inner latch down to zero.
                        setBusyFlagInnerLatch = new CountDownLatch(1);
                        setBusyFlagCurrentTimestamp = "";
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //create an internal latch for read and write operation
                                setBusyFlagReaderWriterLatch = new CountDownLatch(1);

                                //get the current timestamp by writing the ServerValue.TIMESTAMP to
                                //the child CurrentTimestamp in the language section
                                Map <String, Object> map = new HashMap<>();
                                // The server replaces this placeholder with its own clock in
                                // milliseconds, so reading it back yields server time rather than
                                // the device's clock.
                                map.put("CurrentTimestamp",ServerValue.TIMESTAMP);
                                setBusyFlagWriteSuccess = false;
                                setBusyFlagReadSuccess = false;
                                setBusyFlagConnectionProblem = false;

                                // The write runs on its own thread while this thread blocks on the
                                // latch until one of the three callbacks fires.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new WriteToFirebase.Builder(WriteMethod.UPDATE_CHILDREN)
                                                .language(databaseLanguage)
                                                .writeMap(map)
                                                .callback(new WriteToFirebaseCallback() {
                                                    @Override
                                                    public void onWriteSuccess() {
                                                        setBusyFlagWriteSuccess = true;
                                                        setBusyFlagReaderWriterLatch.countDown();
                                                    }

                                                    @Override
                                                    public void onWriteFailed(DatabaseError error) {
                                                        setBusyFlagWriteSuccess = false;
                                                        if (error != null) {
                                                            setBusyFlagDatabaseError = error.toString();
                                                        }
                                                        setBusyFlagReaderWriterLatch.countDown();
                                                    }

                                                    @Override
                                                    public void onConnectionFailed() {
                                                        setBusyFlagConnectionProblem = true;
                                                        setBusyFlagReaderWriterLatch.countDown();
                                                    }
                                                })
                                                .build()
                                                .write();
                                    }
                                }).start();

                                try {
                                    setBusyFlagReaderWriterLatch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // The read-back is started only after a successful write;
                                // otherwise setBusyFlagReadSuccess stays false.
                                if (setBusyFlagWriteSuccess) {
                                    setBusyFlagReadSuccess =            false;
                                    setBusyFlagConnectionProblem =      false;
                                    // The new latch must exist before the read thread starts, or a
                                    // fast callback would count down the old, already-released
                                    // one.
                                    setBusyFlagReaderWriterLatch =      new CountDownLatch(1);
                                    new Thread (new Runnable() {
                                        @Override
                                        public void run() {
                                            new  ReadFromFirebase.Builder()
                                                    .language(databaseLanguage)
                                                    .child("CurrentTimestamp")
                                                    .callback(new ReadFromFirebaseCallback() {
                                                        @Override
                                                        public void onReadFinished(DataSnapshot dataSnapshot) {
                                                            setBusyFlagReadSuccess = true;
                                                            // The snapshot value is cast to Long and stored as
                                                            // text for the next step.
                                                            setBusyFlagCurrentTimestamp =
                                                                    String.valueOf((Long) dataSnapshot.getValue());
                                                            setBusyFlagReaderWriterLatch.countDown();
                                                        }

                                                        @Override
                                                        public void onReadFailed(DatabaseError error) {
                                                            setBusyFlagReadSuccess = false;
                                                            if (error != null) {
                                                                setBusyFlagDatabaseError = error.toString();
                                                            }
                                                            setBusyFlagReaderWriterLatch.countDown();
                                                        }

                                                        @Override
                                                        public void onConnectionFailed() {
                                                            setBusyFlagConnectionProblem = true;
                                                            setBusyFlagReaderWriterLatch.countDown();
                                                        }
                                                    })
                                                    .build()
                                                    .read();
                                        }
                                    }).start();

                                }

                                // If the write failed, this latch was already released, so await
                                // returns at once; after a successful write it waits for the read.
                                if (setBusyFlagReaderWriterLatch!=null) {
                                    try {
                                        setBusyFlagReaderWriterLatch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // A connection problem wins over a failed read; a write failure
                                // without a connection problem leaves setBusyFlagReadSuccess false
                                // and so yields ERROR. On success the result stays empty.
                                if (setBusyFlagConnectionProblem) {
                                    setBusyFlagReturnValue = INTERNET_CONNECTION_ERROR;
                                } else if (!setBusyFlagReadSuccess) {
                                    setBusyFlagReturnValue = ERROR;
                                }
                                // Lets the outer attempt thread continue with the BusyFlag write.
                                setBusyFlagInnerLatch.countDown();
                            }
                        }).start();

                        try {
                            setBusyFlagInnerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The BusyFlag is written only when a server timestamp was obtained.
                        if (!setBusyFlagReturnValue.equals(ERROR) &&
                                !setBusyFlagReturnValue.equals(INTERNET_CONNECTION_ERROR) ) {

                            //create the expirationTimestamp
                            final long expirationTimestampLong =
                                    Long.valueOf(setBusyFlagCurrentTimestamp) + BUSY_FLAG_DURATION;

                            //create Map for the BusyFlag Node
                            Map <String, Object> map = new HashMap<String, Object>();
                            // CreatorID and WriterID both get the requesting user.
                            map.put("CreatorID",        userID);
                            map.put("WriterID",         userID);
                            map.put("ExpirationStamp",  expirationTimestampLong);
                            // LastChange is again stamped by the server on write.
                            map.put("LastChange",       ServerValue.TIMESTAMP);

                            setBusyFlagWriteSuccess =       false;
                            setBusyFlagConnectionProblem =  false;
                            // New latch for the BusyFlag write, created before its thread starts.
                            setBusyFlagReaderWriterLatch =  new CountDownLatch(1);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // UPDATE_CHILDREN on language/BusyFlag writes only these four
                                    // keys and leaves other children of the node as they are.
                                    new WriteToFirebase.Builder(WriteMethod.UPDATE_CHILDREN)
                                            .language(databaseLanguage)
                                            .child("BusyFlag")
                                            .writeMap(map)
                                            .callback(new WriteToFirebaseCallback() {
                                                @Override
                                                public void onWriteSuccess() {
                                                    setBusyFlagWriteSuccess = true;
                                                    setBusyFlagReaderWriterLatch.countDown();
                                                }

                                                @Override
                                                public void onWriteFailed(DatabaseError error) {
                                                    setBusyFlagWriteSuccess = false;
                                                    if (error != null) {
                                                        setBusyFlagDatabaseError = error.toString();
                                                    }
                                                    setBusyFlagReaderWriterLatch.countDown();
                                                }

                                                @Override
                                                public void onConnectionFailed() {
                                                    setBusyFlagConnectionProblem = true;
                                                    setBusyFlagReaderWriterLatch.countDown();
                                                }
                                            })
                                            .build()
                                            .write();
                                }
                            }).start();

                            try {
                                setBusyFlagReaderWriterLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Success is checked first. A refused write whose error text contains
                            // "permission", in any case, is read as the flag being held by someone
                            // else. This is checked before the connection flag, and any other
                            // failure becomes ERROR.
                            if (setBusyFlagWriteSuccess) {
                                setBusyFlagReturnValue = "";
                            } else if (!setBusyFlagWriteSuccess &&
                                    setBusyFlagDatabaseError != null &&
                                    setBusyFlagDatabaseError.toLowerCase().contains("permission")) {
                                setBusyFlagReturnValue = BUSY_FLAG_OCCUPIED;
                            }
                            else if (setBusyFlagConnectionProblem) {
                                setBusyFlagReturnValue = INTERNET_CONNECTION_ERROR;
                            } else {
                                setBusyFlagReturnValue = ERROR;
                            }
                        }
                        // Releases execute's wait; this line is reached on every path of the
                        // attempt.
                        setBusyFlagLatch.countDown();
                    }
                }

                // First attempt; the retry logic below looks at its result.
                new SetBusyFlagMainThread().start();
                try {
                    setBusyFlagLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //if a connection problem occurred or the busyFlag is occupied retry after a
                //waiting time (random if the busyFlag is occupied)
                if ((setBusyFlagReturnValue.equals(INTERNET_CONNECTION_ERROR) &&
                        setBusyFlagConnectionRetryCounter <= BUSY_FLAG_CONNECTION_RETRIES) ||
                        (setBusyFlagReturnValue.equals(BUSY_FLAG_OCCUPIED) &&
                                setBusyFlagOccupiedRetryCounter <= BUSY_FLAG_OCCUPIED_RETRIES)) {
                    // Each pass bumps the counter matching the last result, pauses, resets the
                    // per-attempt state and runs one more attempt.
                    do {
                        if (setBusyFlagReturnValue.equals(INTERNET_CONNECTION_ERROR)) {
                            setBusyFlagConnectionRetryCounter++;
                        } else if (setBusyFlagReturnValue.equals(BUSY_FLAG_OCCUPIED)) {
                            setBusyFlagOccupiedRetryCounter++;
                        }
                        // An occupied flag gets a random pause of 800 to 3799 ms; a connection
                        // failure waits a fixed 700 ms.
                        if (setBusyFlagReturnValue.equals(BUSY_FLAG_OCCUPIED)) {
                            int waitingTime = getRandomWaitingTime();
                            try {
                                Thread.sleep(waitingTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Thread.sleep(CONNECTION_RETRY_WAITING_TIME);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Per-attempt reset; the retry counters are left alone so the limits still
                        // apply.
                        setBusyFlagLatch =      new CountDownLatch(1);
                        setBusyFlagInnerLatch = new CountDownLatch(1);
                        setBusyFlagReturnValue = "";
                        setBusyFlagConnectionProblem = false;
                        new SetBusyFlagMainThread().start();
                        try {
                            setBusyFlagLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while ((setBusyFlagReturnValue.equals(INTERNET_CONNECTION_ERROR) &&
                            setBusyFlagConnectionRetryCounter <= BUSY_FLAG_CONNECTION_RETRIES) ||
                            (setBusyFlagReturnValue.equals(BUSY_FLAG_OCCUPIED) &&
                                    setBusyFlagOccupiedRetryCounter <= BUSY_FLAG_OCCUPIED_RETRIES ));
                    // Once retries run out or stop, any error code reports failure and an empty
                    // result reports success.
                    if (setBusyFlagReturnValue.equals(INTERNET_CONNECTION_ERROR) ||
                            setBusyFlagReturnValue.equals(BUSY_FLAG_OCCUPIED) ||
                            setBusyFlagReturnValue.equals(ERROR)) {
                        callback.busyFlagSetFail();
                    } else if (setBusyFlagReturnValue.equals("")) {
                        callback.busyFlagSetSuccess();
                    }
                } else if(setBusyFlagReturnValue.equals("")) {
                    callback.busyFlagSetSuccess();
                } else {
                    callback.busyFlagSetFail();
                }
                // Reached on every path, so a queued run is never left waiting on this run's
                // latch.
                setBusyFlagWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * nextInt(3000) yields 0 to 2999; adding 800 gives a pause of 800 to 3799 ms.
     */
    private static int getRandomWaitingTime() {
        int waitingTime;
        Random rn = new Random();
        waitingTime = rn.nextInt(OCCUPIED_MAX_WAITING_TIME)+OCCUPIED_MIN_WAITING_TIME;
        return waitingTime;
    }
}
