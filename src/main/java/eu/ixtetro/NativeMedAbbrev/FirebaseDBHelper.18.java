package eu.ixtetro.NativeMedAbbrev;

import android.util.Log;
import eu.ixtetro.UnknownAbbrevs.BusyFlagSetCallback;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FirebaseDBHelper {

    String languageShortcut = "";

    String UserID = "";

    String setBusyFlagReturnValue = null;
    String setBusyFlagCurrentTimestamp = null;

    CountDownLatch setBusyFlagLatch = null;
    CountDownLatch setBusyFlagInnerLatch = null;
    CountDownLatch setBusyFlagWholeMethodLatch = null;
    final Object setBusyFlagWholeMethodLatchGuard = new Object();

    int setBusyFlagConnectionRetryCounter = 0;
    int setBusyFlagOccupiedRetryCounter = 0;

    boolean setBusyFlagConnectionProblem = false;

    public void setBusyFlag(final BusyFlagSetCallback callback) {

        // Runs on its own thread so the caller never blocks, which means both callback methods are
        // invoked on this background thread, not on the thread that called setBusyFlag.
        Thread callerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Serializes calls. A second call waits here until the previous one counts down
                // the whole-method latch at the end. It holds the guard while waiting, so any
                // further callers queue on the monitor.
                synchronized (setBusyFlagWholeMethodLatchGuard) {
                    if (setBusyFlagWholeMethodLatch != null) {
                        if (setBusyFlagWholeMethodLatch.getCount() > 0) {
                            try {
                                setBusyFlagWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    setBusyFlagWholeMethodLatch = new CountDownLatch(1);
                }

                // Per-call state is reset here, after the previous call has finished, so its
                // results and retry counts never leak into this one.
                setBusyFlagLatch = new CountDownLatch(1);
                setBusyFlagInnerLatch = new CountDownLatch(1);
                setBusyFlagReturnValue = "";
                setBusyFlagConnectionProblem = false;
                setBusyFlagOccupiedRetryCounter = 0;
                setBusyFlagConnectionRetryCounter = 0;

                // One attempt has two steps. It reads the database's server time, then writes the
                // flag with an expiration based on that time. It always ends by counting down
                // setBusyFlagLatch.
                class SetBusyFlagMainThread extends Thread {

                    public SetBusyFlagMainThread() {

                    }

                    @Override
                    public void run() {

                        Log.d("Problem37", "Rozpoczecie ustawiania BusyFlag");

                        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                        String jsonToSend = "{\"CreatorID\" : \"UserID\", \"WriterID\" : \"UserID\", \"ExpirationStamp\" : ExpStamp, \"LastChange\" : CurrStamp}";

                        final String busyFlagNodeURL = "https://YOUR_PROJECT_ID.firebaseio.com/" + languageShortcut + "/BusyFlag.json";

                        // Re-created on every attempt because a count-down latch cannot be reused
                        // once it reaches zero.
                        setBusyFlagInnerLatch = new CountDownLatch(1);
                        setBusyFlagCurrentTimestamp = "";

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                String currentTimestampNodeURL = "https://YOUR_PROJECT_ID.firebaseio.com/" + languageShortcut + "/CurrentTimestamp.json";
                                // The database replaces this placeholder with its own server time
                                String timestampJson = "{\".sv\" : \"timestamp\"}";
                                // -1 marks that no HTTP response was received.
                                int responseCode = -1;

                                OkHttpClient client = new OkHttpClient();

                                RequestBody body = RequestBody.create(JSON, timestampJson);

                                Request request = new Request.Builder()
                                        .url(currentTimestampNodeURL)
                                        .put(body)
                                        .build();

                                Response response = null;

                                try {
                                    response = client.newCall(request).execute();
                                    responseCode = response.code();
                                } catch (UnknownHostException e) {
                                    setBusyFlagConnectionProblem = true;
                                } catch (ConnectException e) {
                                    setBusyFlagConnectionProblem = true;
                                    Log.d("Problem37", "Wyjatek ConnectException przy zleceniu aktualizacji timestampa. Tresc wyjatku: " + e.toString());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.d("Problem37", "Wyjatek IOException przy zleceniu aktualizacji timestampa. Tresc wyjatku: " + e.toString());
                                    responseCode = -1;
                                } finally {
                                    if (response != null) {
                                        response.close();
                                    }
                                }

                                // The GET runs only after the PUT succeeded, so the value read
                                // back is the server time that was just written.
                                if (responseCode == 200) {

                                    Log.d("Problem37", "Timestamp po stronie bazy ustawiony. Bede go pobieral");

                                    request = new Request.Builder()
                                            .url(currentTimestampNodeURL)
                                            .build();

                                    response = null;

                                    try {
                                        response = client.newCall(request).execute();
                                        setBusyFlagCurrentTimestamp = response.body().string();
                                        responseCode = response.code();
                                    } catch (UnknownHostException e) {
                                        setBusyFlagConnectionProblem = true;
                                    } catch (ConnectException e) {
                                        setBusyFlagConnectionProblem = true;
                                        Log.d("Problem37", "Wyjatek ConnectException przy pobraiu timestampa. Tresc wyjatku: " + e.toString());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Log.d("Problem37", "Wyjatek IOException przy pobraiu timestampa. Tresc wyjatku: " + e.toString());
                                        responseCode = -1;
                                    } finally {
                                        if (response != null) {
                                            response.close();
                                        }
                                    }
                                }

                                // A connection problem takes precedence over the response code,
                                // because the code is still -1 or stale when an exception was
                                // caught.
                                if (setBusyFlagConnectionProblem) {
                                    setBusyFlagReturnValue = "noInternet";
                                    Log.d("Problem37", "ConnectionProblem przy ustawieniu badz pobraniu timestampa");
                                } else if (responseCode != 200) {
                                    setBusyFlagReturnValue = "qr$we8&83#7@8";
                                    Log.d("Problem37", "Blad nieznanej przyczyny przy ustawieniu badz pobraniu timestampa. Kod bledu: " + responseCode);
                                }

                                // Every path reaches this countDown, so the waiting thread is
                                // released on both success and failure.
                                setBusyFlagInnerLatch.countDown();
                            }
                        }).start();

                        try {
                            Log.d("Problem37", "Przytrzymuje sie na czas pobrania obecnego timestampa");
                            setBusyFlagInnerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The return value was reset to "" for this attempt, so the flag is
                        // written only if the timestamp step set neither failure value.
                        if (!setBusyFlagReturnValue.equals("qr$we8&83#7@8") && !setBusyFlagReturnValue.equals("noInternet")) {

                            // The expiration is 20 seconds after the server time. For example,
                            // 1000000 becomes 1020000.
                            long expirationTimestampLong = Long.valueOf(setBusyFlagCurrentTimestamp) + 20000L;

                            // Both "UserID" placeholders, the creator and the writer, get the same
                            // id. LastChange is left for the server to fill with its own
                            // timestamp.
                            jsonToSend = jsonToSend.replace("UserID", UserID).replace("ExpStamp", String.valueOf(expirationTimestampLong)).replace("CurrStamp", "{\".sv\" : \"timestamp\"}");

                            Log.d("Problem37", "Udane pobranie timestampa. Przechodze do zalozenia BusyFlag z parametrami:\n" + jsonToSend);

                            int responseCode = -1;

                            OkHttpClient client = new OkHttpClient();

                            RequestBody body = RequestBody.create(JSON, jsonToSend);

                            Request request = new Request.Builder()
                                    .url(busyFlagNodeURL)
                                    .patch(body)
                                    .build();

                            Response response = null;

                            try {
                                response = client.newCall(request).execute();
                                responseCode = response.code();
                            } catch (UnknownHostException e) {
                                setBusyFlagConnectionProblem = true;
                                Log.d("Problem37", "ConnectionProblem przy zakladaniu BusyFlag");
                            } catch (ConnectException e) {
                                setBusyFlagConnectionProblem = true;
                                Log.d("Problem37", "Wyjatek ConnectException przy zakladaniu BusyFlag. Tresc wyjatku: " + e.toString());
                            } catch (IOException e) {
                                e.printStackTrace();
                                responseCode = -1;
                                Log.d("Problem37", "Wyjatek IOException przy zakladaniu BusyFlag. Tresc wyjatku: " + e.toString());
                            } finally {
                                if (response != null) {
                                    response.close();
                                }
                            }

                            // Status 200 leaves the return value empty, which the caller treats as
                            // success.
                            if (responseCode == 200) {
                                setBusyFlagReturnValue = "";
                                Log.d("Problem37", "BusyFlag zostala poprawnie zalozona. Ustawiam pusta zwrotke");
                            } else if (responseCode == 401) {
                                setBusyFlagReturnValue = "busyFlagOccupied";
                                Log.d("Problem37", "ResponseCode 401 przy probie zalozenia BusyFlag");
                            } else if (setBusyFlagConnectionProblem) {
                                setBusyFlagReturnValue = "noInternet";
                            } else {
                                setBusyFlagReturnValue = "qr$we8&83#7@8";
                                Log.d("Problem37", "Blad nieznanej przyczyny przy przesylaniu danych na rzecz BusyFlag. Kod bledu: " + responseCode);
                            }
                        }

                        setBusyFlagLatch.countDown();
                    }
                }

                new SetBusyFlagMainThread().start();

                try {
                    setBusyFlagLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d("Problem37", "Opuszczenie pierwszego latcha");

                // Retries only for the two recoverable outcomes. Any other result goes straight to
                // the callback below. Each kind of failure has its own counter, so the two caps
                // are independent.
                if ((setBusyFlagReturnValue.equals("noInternet") && setBusyFlagConnectionRetryCounter <= 10) || (setBusyFlagReturnValue.equals("busyFlagOccupied") && setBusyFlagOccupiedRetryCounter <= 5)) {
                    while (true) {

                        // The counter is incremented before the retry. With a persistent
                        // connection failure, retries continue while the counter is at most 10,
                        // giving 11 retries and 12 attempts. With a persistent occupied flag the
                        // cap is 5, giving 6 retries and 7 attempts.
                        if (setBusyFlagReturnValue.equals("noInternet")) {
                            setBusyFlagConnectionRetryCounter++;
                        } else if (setBusyFlagReturnValue.equals("busyFlagOccupied")) {
                            setBusyFlagOccupiedRetryCounter++;
                        }

                        // An occupied flag waits a randomized time, so competing clients are less
                        // likely to retry in lockstep. A connection failure waits a fixed 1500 ms.
                        if (setBusyFlagReturnValue.equals("busyFlagOccupied")) {
                            int waitingTime = getRandomWaitingTime();
                            Log.d("Problem37", "Proba numer " + setBusyFlagOccupiedRetryCounter + " zalozenia BusyFlag z powodu jej zajetosci. Bede czekal: " + waitingTime + " milisekund");
                            try {
                                Thread.sleep(waitingTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("Problem37", "Proba numer " + setBusyFlagConnectionRetryCounter + " zalozenia BusyFlag z powodu jej zajetosci.");
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only per-attempt state is reset here. The retry counters are kept, so
                        // the caps apply across the whole loop.
                        setBusyFlagLatch = new CountDownLatch(1);
                        setBusyFlagInnerLatch = new CountDownLatch(1);
                        setBusyFlagReturnValue = "";
                        setBusyFlagConnectionProblem = false;

                        new SetBusyFlagMainThread().start();

                        try {
                            setBusyFlagLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The same test as the entry condition, negated. The loop stops on
                        // success, on an unrecoverable error, or when the cap for the current
                        // failure is exceeded.
                        if (!(setBusyFlagReturnValue.equals("noInternet") && setBusyFlagConnectionRetryCounter <= 10) && !(setBusyFlagReturnValue.equals("busyFlagOccupied") && setBusyFlagOccupiedRetryCounter <= 5)) {
                            break;
                        }
                    }

                    // Any of the three failure values reports failure. Only an empty value counts
                    // as success.
                    if (setBusyFlagReturnValue.equals("noInternet") || setBusyFlagReturnValue.equals("busyFlagOccupied") || setBusyFlagReturnValue.equals("qr$we8&83#7@8")) {
                        callback.busyFlagSetFail();
                    } else if (setBusyFlagReturnValue.equals("")) {
                        callback.busyFlagSetSuccess();
                    }

                } else if (setBusyFlagReturnValue.equals("")) {
                    callback.busyFlagSetSuccess();
                } else {
                    callback.busyFlagSetFail();
                }

                // Releases the next queued call. It is reached on every path of this thread, after
                // the callback has run.
                setBusyFlagWholeMethodLatch.countDown();
            }
        });

        callerThread.start();
    }

}
