package eu.ixtetro.NativeMedAbbrev;
import com.google.firebase.database.ServerValue;

import eu.ixtetro.UnknownAbbrevs.BusyFlagReleaseCallback;
import eu.ixtetro.UnknownAbbrevs.BusyFlagSetCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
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
    
    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();
    
    CountDownLatch contSignWholeMethodLatch = null;
    final Object contSignWholeMethodLatchGuard = new Object();

    CountDownLatch remSynCanWholeMethodLatch = null;
    final Object remSynCanWholeMethodLatchGuard = new Object();
    Map<String,Object> remSynCanAddMap = null;

    CountDownLatch getTimestampWholeMethodLatch = null;
    final Object getTimestampWholeMethodLatchGuard = new Object();
    String getTimestampReturnValue = null;
    String getTimestampCurrentTimestamp = null;
    boolean getTimestampConnectionProblem = false;
    int getTimestampConnectionRetryCounter = 0;
    CountDownLatch getTimestampLatch = null;

    /**
     * Runs on its own thread and returns at once. It first waits for any running construction,
     * then for the previous removal, and only then sets the busy flag, writes, and releases the
     * flag.
     */
    public void removeItemFromSyncCandidatesTimestamps(final String key){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Wait until a running construction has finished
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Serialize removals: wait for the previous one, then mark this one as running
                synchronized (remSynCanWholeMethodLatchGuard) {
                    if (remSynCanWholeMethodLatch != null && remSynCanWholeMethodLatch.getCount() > 0) {
                        try {
                            remSynCanWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    remSynCanWholeMethodLatch = new CountDownLatch(1);
                }

                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {

                        boolean isMapEmpty = false;

                        remSynCanAddMap = new HashMap<>();
                        // The key is mapped to null, so this path is cleared in the same write
                        // that stamps the busy flag with the server time and this user's ID.
                        remSynCanAddMap.put("SyncCandidatesTimestamps/" + key, null);
                        remSynCanAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remSynCanAddMap.put("BusyFlag/WriterID", UserID);

                        if (remSynCanAddMap != null) {
                            if (!remSynCanAddMap.isEmpty()) {
                                writeInFirebaseDB(remSynCanAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean wasSuccess) {
                                                // Count down on every outcome, even a failed
                                                // release. Otherwise the next queued removal blocks
                                                // forever.
                                                remSynCanWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean wasSuccess) {
                                                remSynCanWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });
                            } else {
                                isMapEmpty = true;
                            }
                        } else {
                            isMapEmpty = true;
                        }

                        if (isMapEmpty) {
                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean wasSuccess) {
                                    remSynCanWholeMethodLatch.countDown();
                                }
                            });
                        }
                    }

                    @Override
                    public void busyFlagSetFail() {
                        // Without the busy flag, nothing is written, but the latch must still be
                        // released for waiting removals.
                        remSynCanWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }

    /**
     * The result goes to callback on a background thread. Calls are serialized through
     * contSignWholeMethodLatch.
     */
    public void containsSigns(final String abbrev, final ContainsSignsCallback callback){

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (contSignWholeMethodLatchGuard) {
                    if (contSignWholeMethodLatch != null && contSignWholeMethodLatch.getCount() > 0) {
                        try {
                            contSignWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    contSignWholeMethodLatch = new CountDownLatch(1);
                }

                boolean retValue = false;

                // There is no early exit, so every sign is checked. The result is true if any
                // forbidden sign occurs anywhere in abbrev.
                for (String sign : UnknownAbbrevsConsts.FIREBASE_FORBIDDEN_SIGNS) {
                    if (abbrev.contains(sign)) {
                        retValue = true;
                    }
                }
                
                if(retValue){
                    callback.onComplete(true);
                }
                else{
                    callback.onComplete(false);
                }

                // Release the next queued check. If the callback throws, this line is never
                // reached.
                contSignWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * This blocks the calling thread until all attempts end, which can take more than 6 s of
     * sleeping alone. It must not run on the Android main thread, where network calls are
     * rejected. It uses the same getTimestamp* fields as the callback variant.
     */
    public String getCurrentTimestampWithHttp(){

        getTimestampLatch = new CountDownLatch(1);
        getTimestampReturnValue = "";
        getTimestampCurrentTimestamp = "";
        getTimestampConnectionProblem = false;
        getTimestampConnectionRetryCounter = 0;

        class GetTimestampMainThread extends Thread {

            public GetTimestampMainThread(){}

            public void run() {

                //Http Request to put Timestamp in
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // The path is built from languageShortcut, which stays empty unless set elsewhere.
                // PUT and GET use the same node.
                String getRequestURL = "https://timestamp-db.example/" + languageShortcut + "/CurrentTimestamp.json";
                String putRequestURL = "https://timestamp-db.example/" + languageShortcut + "/CurrentTimestamp.json";

                OkHttpClient client;
                Request request;
                RequestBody body;
                Response response;
                int putResponseStatus = -1;

                client = new OkHttpClient();

                //Put timestamp and get confirmation from firebase
                body = RequestBody.create(JSON , "{\".sv\" : \"timestamp\"}");
                request = new Request.Builder()
                            .url(putRequestURL)
                            .put(body)
                            .build();
                response = null;

                try {
                    response = client.newCall(request).execute();
                    putResponseStatus = response.code();

                } catch (UnknownHostException e){
                    getTimestampConnectionProblem = true;
                } catch (ConnectException e){
                    getTimestampConnectionProblem = true;
                } catch (IOException e){
                    e.printStackTrace();
                    putResponseStatus = -1;
                } finally {
                    // Close the response so the connection is returned to the client's pool.
                    if (response != null) {
                        response.close();
                    }
                }

                // Read back only after the PUT returned 200. Otherwise the stored value may not be
                // the fresh server time.
                if(putResponseStatus == 200){
                    request = new Request.Builder().url(getRequestURL).build();
                    response = null;
                    try{
                        response = client.newCall(request).execute();

                        // An empty getTimestampReturnValue means success. The worker sets it only
                        // on failure, and the caller then takes the body read here as the
                        // timestamp.
                        getTimestampCurrentTimestamp = response.body().string();
                        putResponseStatus = response.code();

                    } catch (UnknownHostException e){
                        getTimestampConnectionProblem = true;
                    } catch (ConnectException e){
                        getTimestampConnectionProblem = true;
                    } catch (IOException e){
                        e.printStackTrace();
                        putResponseStatus = -1;
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                    }
                }

                // A connection problem takes precedence over the status code, so only it triggers
                // a retry. Other IOExceptions leave the status at -1 and give the error marker
                // without retrying.
                if(getTimestampConnectionProblem){
                     getTimestampReturnValue = "noInternet";
                }
                else if(putResponseStatus != 200){
                     getTimestampReturnValue = "qr$we8&83#7@8";
                }

                getTimestampLatch.countDown();
            }
        }

        //Getting timestamp in own Thread
        GetTimestampMainThread gTS = new GetTimestampMainThread();
        gTS.start();

        try {
            getTimestampLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Retry only when the first attempt could not reach the host. The counter is raised before
        // each retry and checked after it, so with the limit 3 this makes up to four retries
        // (counter 1 to 4), each 1.5 s apart, or five attempts in all.
        if(getTimestampReturnValue.equals("noInternet") && getTimestampConnectionRetryCounter <= 3){

            do{
                getTimestampConnectionRetryCounter++;

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A fresh latch is needed for each attempt, because a CountDownLatch cannot be
                // reset once it reaches zero.
                getTimestampLatch = new CountDownLatch(1);
                getTimestampReturnValue = "";
                getTimestampConnectionProblem = false;


                gTS = new GetTimestampMainThread();
                gTS.start();


                try {
                    getTimestampLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }while (getTimestampReturnValue.equals("noInternet") && getTimestampConnectionRetryCounter <= 3);

            // Once retries are used up, a lasting "noInternet" is folded into the same error
            // marker as an HTTP failure, so the caller only ever gets either the timestamp body or
            // that marker.
            if(getTimestampReturnValue.equals("noInternet") || getTimestampReturnValue.equals("qr$we8&83#7@8")){
                getTimestampReturnValue = "qr$we8&83#7@8";
            }
            else if(getTimestampReturnValue.equals("")){
                getTimestampReturnValue = getTimestampCurrentTimestamp;
            }
        }
        else if(getTimestampReturnValue.equals("")){
            getTimestampReturnValue = getTimestampCurrentTimestamp;
        }

        return getTimestampReturnValue;
    }

    /**
     * Asynchronous variant. Calls are serialized through getTimestampWholeMethodLatch, so only one
     * request at a time works on the shared getTimestamp* fields. The result arrives through
     * callback on a background thread.
     */
    public void getCurrentTimestampWithHttp(final GetCurrentTimestampCallback callback, final String caller){

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (getTimestampWholeMethodLatchGuard) {
                    if (getTimestampWholeMethodLatch != null && getTimestampWholeMethodLatch.getCount() > 0) {
                        try {
                            getTimestampWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    getTimestampWholeMethodLatch = new CountDownLatch(1);
                }

                getTimestampLatch = new CountDownLatch(1);
                getTimestampReturnValue = "";
                getTimestampCurrentTimestamp = "";
                getTimestampConnectionProblem = false;
                getTimestampConnectionRetryCounter = 0;

                class GetTimestampMainThread extends Thread {
                    public GetTimestampMainThread(){}

                    public void run() {

                        //Http Request to put Timestamp in
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        String getRequestURL = "https://timestamp-db.example/" + languageShortcut + "/CurrentTimestamp.json";
                        String putRequestURL = "https://timestamp-db.example/" + languageShortcut + "/CurrentTimestamp.json";

                        OkHttpClient client;
                        Request request;
                        RequestBody body;
                        Response response;
                        int putResponseStatus = -1;

                        client = new OkHttpClient();

                        //Put timestamp and get confirmation from firebase
                        body = RequestBody.create(JSON , "{\".sv\" : \"timestamp\"}");
                        request = new Request.Builder()
                                .url(putRequestURL)
                                .put(body)
                                .build();
                        response = null;

                        try {
                            response = client.newCall(request).execute();
                            putResponseStatus = response.code();

                        } catch (UnknownHostException e){
                            getTimestampConnectionProblem = true;
                        } catch (ConnectException e){
                            getTimestampConnectionProblem = true;
                        } catch (IOException e){
                            e.printStackTrace();
                            putResponseStatus = -1;
                        } finally {
                            if (response != null) {
                                response.close();
                            }
                        }

                        if(putResponseStatus == 200){
                            request = new Request.Builder().url(getRequestURL).build();
                            response = null;
                            try{
                                response = client.newCall(request).execute();

                                getTimestampCurrentTimestamp = response.body().string();
                                putResponseStatus = response.code();

                            } catch (UnknownHostException e){
                                getTimestampConnectionProblem = true;
                            } catch (ConnectException e){
                                getTimestampConnectionProblem = true;
                            } catch (IOException e){
                                e.printStackTrace();
                                putResponseStatus = -1;
                            } finally {
                                if (response != null) {
                                    response.close();
                                }
                            }
                        }

                        if(getTimestampConnectionProblem){
                            getTimestampReturnValue = "noInternet";
                        }
                        else if(putResponseStatus != 200){
                            getTimestampReturnValue = "qr$we8&83#7@8";
                        }

                        getTimestampLatch.countDown();
                    }
                }

                //Getting timestamp in own Thread
                GetTimestampMainThread gTS = new GetTimestampMainThread();
                gTS.start();

                try {
                    getTimestampLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Retry only when the first attempt could not reach the host. The counter is
                // raised before each retry and checked after it, so up to four retries (counter 1
                // to 4) run, 1.5 s apart, five attempts in all.
                if(getTimestampReturnValue.equals("noInternet") && getTimestampConnectionRetryCounter <= 3){

                    do{
                        getTimestampConnectionRetryCounter++;

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // A fresh latch is needed for each attempt, because a CountDownLatch
                        // cannot be reset once it reaches zero.
                        getTimestampLatch = new CountDownLatch(1);
                        getTimestampReturnValue = "";
                        getTimestampConnectionProblem = false;


                        gTS = new GetTimestampMainThread();
                        gTS.start();


                        try {
                            getTimestampLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }while (getTimestampReturnValue.equals("noInternet") && getTimestampConnectionRetryCounter <= 3);

                    // After retries, a lasting "noInternet" is reported as the same error marker
                    // as an HTTP failure. Exactly one callback fires per call.
                    if(getTimestampReturnValue.equals("noInternet") || getTimestampReturnValue.equals("qr$we8&83#7@8")){
                        callback.onTimestampReceived("qr$we8&83#7@8");
                    }
                    else if(getTimestampReturnValue.equals("")){
                        callback.onTimestampReceived(getTimestampCurrentTimestamp);
                    }
                }
                else{
                    if(getTimestampReturnValue.equals("")){
                        callback.onTimestampReceived(getTimestampCurrentTimestamp);
                    }
                    else{
                        callback.onTimestampReceived("qr$we8&83#7@8");
                    }
                }

                // Every path must reach this count-down. Otherwise the next queued call would wait
                // forever at the latch above.
                getTimestampWholeMethodLatch.countDown();
            }
        }).start();
    }
}
