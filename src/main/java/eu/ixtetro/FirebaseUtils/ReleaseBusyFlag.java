/*
 * Clears a user's busy flag in the Realtime Database in the background and reports the outcome
 * through BusyFlagReleaseCallback. execute returns at once, and its thread takes the class lock
 * and runs one write attempt. The attempt is repeated after 700 ms pauses while it ends in a
 * connection problem, up to four retries. Each attempt starts a writer thread, waits on a latch
 * for its callback and maps the result to a status string held in static fields. Only the empty
 * string reports true.
 */
package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DatabaseError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ReleaseBusyFlag
{
    /**
     * The status strings are compared with equals; they only need to differ from each other and
     * from the empty success value.
     */
    private static final String TIME_EXPIRED = "timExpir";
    private static final String INTERNET_CONNECTION_ERROR = "noInternet";
    private static final String ERROR = "qr$we8&83#7@8";

    /**
     * All fields below are shared by every call and only hold meaning while the worker thread
     * holds the ReleaseBusyFlag.class lock.
     */
    private static CountDownLatch releaseBusyFlagLatch = null;
    private static CountDownLatch releaseBusyFlagReaderWriterLatch = null;
    private static String releaseBusyFlagReturnValue = null;
    private static int releaseBusyFlagConnectionRetryCounter = 0;
    private static boolean releaseBusyFlagConnectionProblem = false;
    private static boolean releaseBusyFlagWriterSuccess = false;
    private static String releaseBusyFlagDatabaseError = null;

    /**
     * Releases the busy flag, retrying a few times on connection problems.
     * @param databaseLanguage language of database "PL", "EN"
     * @param userID user id
     */
    public static synchronized void execute(final String databaseLanguage, final String userID, final BusyFlagReleaseCallback callback)
    {
        // The static synchronized execute holds the lock only long enough to start this thread.
        // The thread's own block on ReleaseBusyFlag.class is what keeps releases from overlapping.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ReleaseBusyFlag.class) {

                releaseBusyFlagLatch = new CountDownLatch(1);
                releaseBusyFlagReturnValue = "";
                releaseBusyFlagConnectionProblem = false;
                releaseBusyFlagConnectionRetryCounter = 0;

                class ReleaseBusyFlagMainThread extends Thread {
                    public ReleaseBusyFlagMainThread() {
                    }
                    @Override
                    public void run() {
                        // Sets every BusyFlag field to null and records userID under
                        // BusyFlagRelease, all sent as one WriteMethod.UPDATE_CHILDREN write.
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("BusyFlag/CreatorID", null);
                        map.put("BusyFlag/WriterID", null);
                        map.put("BusyFlag/ExpirationStamp", null);
                        map.put("BusyFlag/LastChange", null);
                        map.put("BusyFlagRelease", userID);

                        releaseBusyFlagConnectionProblem = false;
                        releaseBusyFlagWriterSuccess = false;
                        releaseBusyFlagDatabaseError = null;
                        // A fresh latch per attempt; every write callback path counts it down,
                        // which releases the wait below.
                        releaseBusyFlagReaderWriterLatch = new CountDownLatch(1);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new WriteToFirebase.Builder(WriteMethod.UPDATE_CHILDREN).language(databaseLanguage).writeMap(map).callback(new WriteToFirebaseCallback() {
                                    @Override
                                    public void onWriteSuccess() {
                                        releaseBusyFlagWriterSuccess = true;
                                        releaseBusyFlagConnectionProblem = false;
                                        releaseBusyFlagReaderWriterLatch.countDown();
                                    }

                                    @Override
                                    public void onWriteFailed(DatabaseError databaseError) {
                                        releaseBusyFlagWriterSuccess = false;
                                        releaseBusyFlagConnectionProblem = false;

                                        if (databaseError != null)
                                            releaseBusyFlagDatabaseError = databaseError.toString();

                                        releaseBusyFlagReaderWriterLatch.countDown();
                                    }

                                    @Override
                                    public void onConnectionFailed() {
                                        releaseBusyFlagWriterSuccess = false;
                                        releaseBusyFlagConnectionProblem = true;
                                        releaseBusyFlagReaderWriterLatch.countDown();
                                    }
                                }).build().write();

                            }
                        }).start();

                        try
                        {
                            // No timeout is set here; the attempt waits until one of the write
                            // callbacks runs.
                            releaseBusyFlagReaderWriterLatch.await();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        if (releaseBusyFlagWriterSuccess)                                                                  //otrzymujemy informacje, czy writer wykonał się bez błędu
                        {
                            releaseBusyFlagReturnValue = "";
                        }
                        else if (!releaseBusyFlagWriterSuccess && releaseBusyFlagDatabaseError != null && releaseBusyFlagDatabaseError.toLowerCase().contains("permission"))
                            {
                            // A database error whose text contains "permission" in any case is
                            // reported as TIME_EXPIRED. This check comes before the connection
                            // check.
                            releaseBusyFlagReturnValue = TIME_EXPIRED;
                        }
                        else if (releaseBusyFlagConnectionProblem)
                        {
                            releaseBusyFlagReturnValue = INTERNET_CONNECTION_ERROR;
                        }
                        else
                        {
                            // Any other failure, such as a database error without "permission",
                            // gets the ERROR status and is not retried.
                            releaseBusyFlagReturnValue = ERROR;
                        }

                        // releaseBusyFlagDatabaseError is reset at the start of each attempt.
                        releaseBusyFlagLatch.countDown();
                    }
                }
                ReleaseBusyFlagMainThread releaseBusyFlagMainThread = new ReleaseBusyFlagMainThread();           //zaczynamy proces wysyłania zmian na serwer
                releaseBusyFlagMainThread.start();

                try
                {
                    // The outer thread waits for the attempt to publish its status before deciding
                    // whether to retry.
                    releaseBusyFlagLatch.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // The counter starts at 0 and is raised before each retry, and the loop stops once
                // it exceeds 3. A persistent connection problem therefore gives the first attempt
                // plus retries 1 to 4, five attempts with about 2.8 s of pauses.
                if (releaseBusyFlagReturnValue.equals(INTERNET_CONNECTION_ERROR) && releaseBusyFlagConnectionRetryCounter <= 3)
                {
                    do
                    {
                        releaseBusyFlagConnectionRetryCounter++;

                        try
                        {
                            // The pause gives the connection time to recover; an interrupted sleep
                            // is only logged and the retry starts early.
                            Thread.sleep(700);

                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        // Each retry replaces the outer latch and resets the status before
                        // starting a new attempt thread, which resets its own writer state.
                        releaseBusyFlagLatch = new CountDownLatch(1);
                        releaseBusyFlagReturnValue = "";
                        releaseBusyFlagConnectionProblem = false;

                        new ReleaseBusyFlagMainThread().start();

                        try
                        {
                            releaseBusyFlagLatch.await();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    while (releaseBusyFlagReturnValue.equals(INTERNET_CONNECTION_ERROR) && releaseBusyFlagConnectionRetryCounter <= 3);
                }

                // TIME_EXPIRED, ERROR, or a connection problem left after the last retry all
                // report false. The callback runs on this background thread while the class lock
                // is still held.
                if (releaseBusyFlagReturnValue.equals(""))
                    callback.busyFlagReleaseFinished(true);
                else
                    callback.busyFlagReleaseFinished(false);
                }
            }
        }).start();
    }
}
