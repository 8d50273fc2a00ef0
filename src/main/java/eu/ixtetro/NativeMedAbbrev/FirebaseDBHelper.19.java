package eu.ixtetro.NativeMedAbbrev;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.ixtetro.UnknownAbbrevs.BusyFlagReleaseCallback;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseExtendedCallback;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;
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
    String releaseBusyFlagReturnValue = null;
    CountDownLatch releaseBusyFlagLatch = null;
    CountDownLatch releaseBusyFlagInnerLatch = null;
    CountDownLatch releaseBusyFlagWholeMethodLatch = null;
    final Object releaseBusyFlagWholeMethodLatchGuard = new Object();
    int releaseBusyFlagConnectionRetryCounter = 0;
    boolean releaseBusyFlagConnectionProblem = false;
    CountDownLatch writeInWholeMethodLatch = null;
    CountDownLatch writeInLatch = null;
    final Object writeInWholeMethodLatchGuard = new Object();
    String writeInReturnValue = null;
    int writeInConnectionRetryCounter = 0;
    boolean writeInConnectionProblem = false;
    CountDownLatch writeInExtWholeMethodLatch = null;
    CountDownLatch writeInExtLatch = null;
    final Object writeInExtWholeMethodLatchGuard = new Object();
    String writeInExtReturnValue = null;
    int writeInExtConnectionRetryCounter = 0;
    boolean writeInExtConnectionProblem = false;

    /**
     * Releases the busy flag on a background thread and reports the outcome through the callback.
     * Calls are run one at a time: each waits for the previous call's whole-method latch to reach
     * zero first.
     */
    public void releaseBusyFlag(final BusyFlagReleaseCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                //Wait until a previous call of this method has finished
                synchronized (releaseBusyFlagWholeMethodLatchGuard) {
                    if(releaseBusyFlagWholeMethodLatch != null){
                        if(releaseBusyFlagWholeMethodLatch.getCount() > 0) {
                            try {
                                releaseBusyFlagWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    releaseBusyFlagWholeMethodLatch = new CountDownLatch(1);
                }
                // Fresh latches and a cleared result for this call. These fields are shared by
                // every call, which is why the calls must not overlap.
                releaseBusyFlagLatch = new CountDownLatch(1);
                releaseBusyFlagInnerLatch = new CountDownLatch(1);
                releaseBusyFlagReturnValue = "";
                releaseBusyFlagConnectionProblem = false;
                if(releaseBusyFlagConnectionRetryCounter != 0) {
                    releaseBusyFlagConnectionRetryCounter = 0;
                }


                // Performs one PATCH attempt and counts down releaseBusyFlagLatch when done,
                // whatever the outcome, so the waiting thread never blocks forever.
                class ReleaseBusyFlagMainThread extends Thread {

                    @Override
                    public void run() {

                        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        // With the Firebase REST API, PATCH with null values deletes those
                        // children, and keys containing "/" address nested paths. So this clears
                        // the four BusyFlag fields and records who released them in one request.
                        String jsonToSend = "{\"BusyFlag/CreatorID\" : null, \"BusyFlag/WriterID\" : null, \"BusyFlag/ExpirationStamp\" : null, \"BusyFlag/LastChange\" : null, \"BusyFlagRelease\" : \"UserID\"}";
                        final String languageNodeURL = "https://notes-db.example/" + languageShortcut + ".json";
                        OkHttpClient client;
                        RequestBody body;
                        Request releaseBusyFlagRequest;

                        // Only the quoted placeholder value matches, because none of the keys
                        // contains "UserID". For example, a UserID of "u42" sends
                        // "BusyFlagRelease" : "u42".
                        jsonToSend = jsonToSend.replace("UserID", UserID);
                        int releaseBusyFlagConnectionCode = -1;
                        client = new OkHttpClient();
                        body = RequestBody.create(JSON, jsonToSend);
                        releaseBusyFlagRequest = new Request.Builder()
                                .url(languageNodeURL)
                                .patch(body)
                                .build();

                        // The response is closed in finally so the connection is released on every
                        // path.
                        Response releaseBusyFlagResponse = null;
                        try {
                            releaseBusyFlagResponse = client.newCall(releaseBusyFlagRequest).execute();
                            releaseBusyFlagConnectionCode = releaseBusyFlagResponse.code();

                        } catch (UnknownHostException uhe) {//No internet connection
                            releaseBusyFlagConnectionProblem = true;
                            Log.d("Problem37", "ConnectionProblem przy zwalnianiu BusyFlag");
                        }
                        catch (ConnectException ce) {//No internet connection that time
                            releaseBusyFlagConnectionProblem = true;
                            Log.d("Problem37", "Wyjatek ConnectException przy zwalnianiu BusyFlag. Tresc wyjatku: " + ce.toString());
                        }
                        catch (IOException otherIOException) {
                            otherIOException.printStackTrace();
                            releaseBusyFlagConnectionCode = -1;
                            Log.d("Problem37", "Wyjatek IOException przy zwalnianiu BusyFlag. Tresc wyjatku: " + otherIOException.toString());
                        }
                        finally {
                            if(releaseBusyFlagResponse != null) {
                                releaseBusyFlagResponse.close();
                            }
                        }
                        // 200 means released and 401 is reported as "timExpir". Any other code, or
                        // -1 without a connection problem, becomes the generic failure marker.
                        if(releaseBusyFlagConnectionCode == 200){
                            releaseBusyFlagReturnValue = "";
                            Log.d("Problem37", "BusyFlag zostala poprawnie zwolniona. Ustawiam pusta zwrotke");
						}
						else if (releaseBusyFlagConnectionCode == 401) {
                            releaseBusyFlagReturnValue = "timExpir";
                            Log.d("Problem37", "ResponseCode 401 przy probie zwolnienia BusyFlag");
						}
                        else if(releaseBusyFlagConnectionProblem){
                            releaseBusyFlagReturnValue = "noInternet";
						}
                        else{
                            releaseBusyFlagReturnValue = "qr$we8&83#7@8";
                            Log.d("Problem37", "Blad nieznanej przyczyny przy przesylaniu danych na rzecz zwolnienia BusyFlag. Kod bledu: " + releaseBusyFlagConnectionCode);
                        }

                        releaseBusyFlagLatch.countDown();
                    }
                }
                ReleaseBusyFlagMainThread releaseBusyFlagMainThread = new ReleaseBusyFlagMainThread();
                releaseBusyFlagMainThread.start();
                // Blocks this caller thread until the network thread has stored its result.
                try {
                    releaseBusyFlagLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d("Problem37", "Opuszczenie pierwszego latcha");

                //Retry after a pause while there is no connection
                if (releaseBusyFlagReturnValue.equals("noInternet")
                        && releaseBusyFlagConnectionRetryCounter <= 10) {
                    boolean wasConnecionProblem = true;
                    do {
                        releaseBusyFlagConnectionRetryCounter++;
                        Log.d("Problem37", "Proba numer " + releaseBusyFlagConnectionRetryCounter + " zwolnienia BusyFlag.");
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each retry starts from a new latch and a cleared result, so the previous
                        // attempt's outcome cannot leak into this one.
                        releaseBusyFlagLatch = new CountDownLatch(1);
                        releaseBusyFlagInnerLatch = new CountDownLatch(1);
                        releaseBusyFlagReturnValue = "";
                        releaseBusyFlagConnectionProblem = false;
                        releaseBusyFlagMainThread = new ReleaseBusyFlagMainThread();
                        releaseBusyFlagMainThread.start();
                        try {
                            releaseBusyFlagLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The loop stops on the first result other than "noInternet", or once the
                        // attempt limit is exceeded. The callback is invoked exactly once, at that
                        // point.
                        if (!releaseBusyFlagReturnValue.equals("noInternet")
                                || releaseBusyFlagConnectionRetryCounter > 10) {
                            wasConnecionProblem = false;
                            if(releaseBusyFlagReturnValue.equals("noInternet") || releaseBusyFlagReturnValue.equals("qr$we8&83#7@8")) {
                                callback.busyFlagReleaseFinished(false);

                            }
                            else if(setBusyFlagReturnValue.equals("")){
                                callback.busyFlagReleaseFinished(true);
                            }
                            else {
                                callback.busyFlagReleaseFinished(false);
                            }
                        }
                    }
                    while (wasConnecionProblem);
                }
                else {
                    if(setBusyFlagReturnValue.equals("")){
                        callback.busyFlagReleaseFinished(true);
                    }
                    else {
                        callback.busyFlagReleaseFinished(false);
                    }
                }
                // Lets the next queued releaseBusyFlag call proceed. This is reached on every path
                // through run().
                releaseBusyFlagWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * Sends dataToWrite as one PATCH to the language node and reports writeSuccess or writeFail.
     * Calls are serialized through writeInWholeMethodLatch, in the same way as releaseBusyFlag.
     */
    public void writeInFirebaseDB(final Map<String, Object> dataToWrite, final WriteInFirebaseCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                //Wait until a previous call of this method has finished
                synchronized (writeInWholeMethodLatchGuard) {
                    if(writeInWholeMethodLatch != null){
                        if(writeInWholeMethodLatch.getCount() > 0) {
                            try {
                                writeInWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    writeInWholeMethodLatch = new CountDownLatch(1);
                }
                // The result fields are shared, so they are reset for this call only after the
                // previous call has finished.
                writeInLatch = new CountDownLatch(1);
                writeInReturnValue = "";
                writeInConnectionProblem = false;
                if(writeInConnectionRetryCounter != 0) {
                    writeInConnectionRetryCounter = 0;
                }

                class WriteInMainThread extends Thread {

                    @Override
                    public void run() {

                        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        final String languageNodeURL = "https://notes-db.example/" + languageShortcut + ".json";
                        OkHttpClient client;
                        RequestBody body;
                        Request writeInRequest;
                        // serializeNulls keeps entries whose value is null, so with PATCH they
                        // delete the corresponding children instead of being dropped from the
                        // JSON.
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        String jsonToSend = gson.toJson(dataToWrite);
                        Log.d("Problem42", "JSON do przeslania:\n" + jsonToSend);

                        if(!writeInReturnValue.equals("qr$we8&83#7@8")) {
                            int writeInConnectionCode = -1;
                            client = new OkHttpClient();
                            body = RequestBody.create(JSON, jsonToSend);
                            writeInRequest = new Request.Builder()
                                    .url(languageNodeURL)
                                    .patch(body)
                                    .build();

                            Response writeInResponse = null;
                            try {
                                writeInResponse = client.newCall(writeInRequest).execute();
                                writeInConnectionCode = writeInResponse.code();

                            } catch (UnknownHostException uhe) {
                                writeInConnectionProblem = true;
                            } catch (ConnectException ce) {//No internet connection that time
                                writeInConnectionProblem = true;
                            } catch (IOException otherIOException) {
                                otherIOException.printStackTrace();
                                writeInConnectionCode = -1;
                            } finally {
                                if (writeInResponse != null) {
                                    writeInResponse.close();
                                }
                            }
                            // 200 is success and 401 maps to "writeForbid". Anything else without
                            // a connection problem is the generic failure.
                            if (writeInConnectionCode == 200) {
                                writeInReturnValue = "";
                            } else if (writeInConnectionCode == 401) {
                                writeInReturnValue = "writeForbid";
                            } else if (writeInConnectionProblem) {
                                writeInReturnValue = "noInternet";
                            } else {
                                writeInReturnValue = "qr$we8&83#7@8";
                            }
                        }
                        // Counted down on every path so the waiting thread resumes.
                        writeInLatch.countDown();
                    }
                }

                WriteInMainThread writeInMainThread = new WriteInMainThread();

                writeInMainThread.start();
                try {
                    writeInLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //Retry after a pause while there is no connection
                if (writeInReturnValue.equals("noInternet") && writeInConnectionRetryCounter <= 5) {
                    boolean wasConnectionProblem = true;
                    do {
                        writeInConnectionRetryCounter++;
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        writeInLatch = new CountDownLatch(1);
                        writeInReturnValue = "";
                        writeInConnectionProblem = false;
                        writeInMainThread = new WriteInMainThread();
                        writeInMainThread.start();
                        try {
                            writeInLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The loop ends on any other result or after the last retry, and exactly
                        // one callback is invoked.
                        if (!writeInReturnValue.equals("noInternet") || writeInConnectionRetryCounter > 5) {
                            wasConnectionProblem = false;
                            if (writeInReturnValue.equals("noInternet") || writeInReturnValue.equals("qr$we8&83#7@8")) {
                                callback.writeFail();
                            }
                            else if (writeInReturnValue.equals("")) {
                                callback.writeSuccess();
                            }
                            else {
                                callback.writeFail();
                            }
                        }
                    }
                    while (wasConnectionProblem);
                }
                else {
                    if(writeInReturnValue.equals("")){
                        callback.writeSuccess();
                    }
                    else {
                        callback.writeFail();
                    }
                }
                // Releases the next queued call of this overload.
                writeInWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * Same flow as the other overload, with its own latches and state, so the two overloads can
     * run concurrently. Outcomes are reported as writeSuccess, onPermissionDenied (401) or
     * onConnectionProblem.
     */
    public void writeInFirebaseDB(final Map<String, Object> dataToWrite, final WriteInFirebaseExtendedCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                //Wait until a previous call of this method has finished
                synchronized (writeInExtWholeMethodLatchGuard) {
                    if(writeInExtWholeMethodLatch != null){
                        if(writeInExtWholeMethodLatch.getCount() > 0) {
                            try {
                                writeInExtWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    writeInExtWholeMethodLatch = new CountDownLatch(1);
                }
                writeInExtLatch = new CountDownLatch(1);
                writeInExtReturnValue = "";
                writeInExtConnectionProblem = false;
                if(writeInExtConnectionRetryCounter != 0) {
                    writeInExtConnectionRetryCounter = 0;
                }

                class WriteInMainThread extends Thread {

                    @Override
                    public void run() {

                        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        final String languageNodeURL = "https://notes-db.example/" + languageShortcut + ".json";
                        OkHttpClient client;
                        RequestBody body;
                        Request writeInExtRequest;
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        // Nulls are serialized so that PATCH removes those children.
                        String jsonToSend = gson.toJson(dataToWrite);

                        if(!writeInExtReturnValue.equals("qr$we8&83#7@8")) {
                            int writeInExtConnectionCode = -1;
                            client = new OkHttpClient();
                            body = RequestBody.create(JSON, jsonToSend);
                            writeInExtRequest = new Request.Builder()
                                    .url(languageNodeURL)
                                    .patch(body)
                                    .build();

                            Response writeInExtResponse = null;
                            try {
                                writeInExtResponse = client.newCall(writeInExtRequest).execute();
                                writeInExtConnectionCode = writeInExtResponse.code();

                            } catch (UnknownHostException uhe) {
                                writeInExtConnectionProblem = true;
                            } catch (ConnectException ce) {//No internet connection that time
                                writeInExtConnectionProblem = true;
                            } catch (IOException otherIOException) {
                                otherIOException.printStackTrace();
                                writeInExtConnectionCode = -1;
                            } finally {
                                if (writeInExtResponse != null) {
                                    writeInExtResponse.close();
                                }
                            }
                            if (writeInExtConnectionCode == 200) {
                                writeInExtReturnValue = "";
                            } else if (writeInExtConnectionCode == 401) {
                                writeInExtReturnValue = "writeForbid";
                            } else if (writeInExtConnectionProblem) {
                                writeInExtReturnValue = "noInternet";
                            } else {
                                writeInExtReturnValue = "qr$we8&83#7@8";
                            }
                        }
                        writeInExtLatch.countDown();
                    }
                }

                WriteInMainThread writeInMainThread = new WriteInMainThread();

                writeInMainThread.start();
                try {
                    writeInExtLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //Retry after a pause while there is no connection
                if (writeInExtReturnValue.equals("noInternet") && writeInExtConnectionRetryCounter <= 5) {
                    boolean wasConnectionProblem = true;
                    do {
                        writeInExtConnectionRetryCounter++;
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        writeInExtLatch = new CountDownLatch(1);
                        writeInExtReturnValue = "";
                        writeInExtConnectionProblem = false;
                        writeInMainThread = new WriteInMainThread();
                        writeInMainThread.start();
                        try {
                            writeInExtLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A lasting "noInternet" and the generic failure marker are both reported
                        // as onConnectionProblem.
                        if (!writeInExtReturnValue.equals("noInternet") || writeInExtConnectionRetryCounter > 5) {
                            wasConnectionProblem = false;
                            if(writeInExtReturnValue.equals("noInternet") || writeInExtReturnValue.equals("qr$we8&83#7@8")) {
                                callback.onConnectionProblem();
                            }
                            else if (writeInExtReturnValue.equals("writeForbid")) {
                                callback.onPermissionDenied();
                            }
                            else if (writeInExtReturnValue.equals("")) {
                                callback.writeSuccess();
                            }
                        }
                    }
                    while (wasConnectionProblem);
                }
                else {
                    if(writeInExtReturnValue.equals("")){
                        callback.writeSuccess();
                    }
                    else if (writeInExtReturnValue.equals("writeForbid")) {
                        callback.onPermissionDenied();
                    }
                    else {
                        callback.onConnectionProblem();
                    }
                }
                // Lets the next queued call of this overload start.
                writeInExtWholeMethodLatch.countDown();
            }
        }).start();
    }
}
