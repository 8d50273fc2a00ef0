package eu.ixtetro.NativeMedAbbrev;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**Singleton helper for operations on the Firebase database of the app.
 */
public class FirebaseDBHelper {

    /**A static instance of FirebaseDBHelper*/
    private static FirebaseDBHelper instance = null;

    /**CountDownLatch used by proba to wait for each single read*/
    CountDownLatch mojLatch = null;

    /**Language shortcut for particular language in which client wants to run the app*/
    String languageShortcut = "";

    /**Current User ID*/
    String UserID = "";

    /**Latch used for checkDataStateWithHttp method*/
    CountDownLatch chkDatWholeMethodLatch = null, chkDatLatch = null;

    /**Monitor used for checkDataStateWithHttp method*/
    final Object chkDatWholeMethodLatchGuard = new Object();

    /**Return value used in checkDataStateWithHttp method*/
    String chkDatReturnValue = null;

    /**Variable used to determine whether connection problems have occurred in checkDataStateWithHttp method*/
    boolean chkDatConnectionProblem = false;

    /**Counter for connection retries in checkDataStateWithHttp method*/
    int chkDatConnectionRetryCounter = 0;

    /**Writes a check entry to the user's DataCheck node in order to verify write permission and reports the result to the callback*/
    public void checkDataStateWithHttp(final String nodeName, final String abbrevNameOrKey, final boolean isNewStyle, final boolean isExcludeOwn,
                                       final CheckDataStateCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Serializes whole runs: a new call waits here until the previous run counts down
                // its latch at the end, so runs never share the chkDat fields. The check and the
                // new latch are made under one monitor, so two waiting runs cannot both pass with
                // the same old latch.
                synchronized (chkDatWholeMethodLatchGuard) {
                    if (chkDatWholeMethodLatch != null) {
                        if (chkDatWholeMethodLatch.getCount() > 0) {
                            try {
                                chkDatWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    chkDatWholeMethodLatch = new CountDownLatch(1);
                }
                // Per-run state is reset before the first attempt, because the fields keep the
                // previous run's result.
                chkDatLatch = new CountDownLatch(1);
                chkDatReturnValue = "";
                chkDatConnectionProblem = false;
                chkDatConnectionRetryCounter = 0;
                // One attempt: it builds the body, PUTs it once and stores the outcome in
                // chkDatReturnValue. The waiting thread reads that value only after chkDatLatch is
                // released.
                final class CheckDataMainThread extends Thread {
                    public CheckDataMainThread() {}

                    public void run() {
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        String jsonToSend = "";
                        // Firebase REST endpoint. The ".json" suffix selects the REST API, and PUT
                        // replaces the whole DataCheck node of the user with the body.
                        String languageNodeURL = "https://YOUR_PROJECT_ID.firebaseio.com/" + languageShortcut + "/Users/" + UserID + "/DataCheck.json";

                        if (nodeName.equals("UnknownAbbrevCheck")) {
                            jsonToSend = "{\"UnknownAbbrevCheck\" : {";
                        } else if (nodeName.equals("AnswerRateCheck")) {
                            jsonToSend = "{\"AnswerRateCheck\" : {";
                        } else if (nodeName.equals("SyncCandRateCheck")) {
                            jsonToSend = "{\"SyncCandRateCheck\" : {";
                        } else if (nodeName.equals("NotifyAnswerCheck")) {
                            jsonToSend = "{\"NotifyAnswerCheck\" : {";
                        }
                        // The value is quoted and escaped so that it cannot break the JSON structure
                        String quotedAbbrev = JSONObject.quote(String.valueOf(abbrevNameOrKey));
                        // NotifyAnswerCheck stores the value as AbbrevName; the other nodes store
                        // it under ExcludeOwn or IncludeOwn.
                        if (!nodeName.equals("NotifyAnswerCheck")) {
                            if (isExcludeOwn) {
                                jsonToSend = jsonToSend.concat("\"ExcludeOwn\" : " + quotedAbbrev + ",");
                            } else {
                                jsonToSend = jsonToSend.concat("\"IncludeOwn\" : " + quotedAbbrev + ",");
                            }
                            if (isNewStyle) {
                                // {".sv": "timestamp"} is the Firebase server-value placeholder,
                                // replaced by the server's time on write. Only the key NewStyle or
                                // OldStyle tells the two styles apart.
                                jsonToSend = jsonToSend.concat("\"NewStyle\" : {\".sv\" : \"timestamp\"}}}");
                            } else {
                                jsonToSend = jsonToSend.concat("\"OldStyle\" : {\".sv\" : \"timestamp\"}}}");
                            }
                        } else {
                            if (isNewStyle) {
                                jsonToSend = jsonToSend.concat("\"AbbrevName\" : " + quotedAbbrev + ", \"NewStyle\" : {\".sv\" : \"timestamp\"}}}");
                            } else {
                                jsonToSend = jsonToSend.concat("\"AbbrevName\" : " + quotedAbbrev + ", \"OldStyle\" : {\".sv\" : \"timestamp\"}}}");
                            }
                        }

                        // The fields are reset to "" before every start, so in this flow the
                        // request is always sent.
                        if (!chkDatReturnValue.equals("qr$we8&83#7@8")){
                            Response response = null;
                            int responseCode = -1;
                            OkHttpClient client = new OkHttpClient();
                            RequestBody body = RequestBody.create(JSON, jsonToSend);
                            Request request = new Request.Builder()
                                    .url(languageNodeURL)
                                    .put(body)
                                    .build();
                            // UnknownHost and Connect failures mark a connection problem and lead
                            // to a retry. Any other IOException leaves the code at -1 without that
                            // mark and ends as an unknown response.
                            try{
                                response = client.newCall(request).execute();
                                responseCode = response.code();
                            } catch (UnknownHostException cath1){
                                chkDatConnectionProblem = true;
                            } catch (ConnectException cath2){
                                chkDatConnectionProblem = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                responseCode = -1;
                            } finally{
                                if (response != null){
                                    response.close();
                                }
                            }
                            // 200 gives "" (success) and 401 gives "writeForbid". Every other
                            // code, including -1, gives "noInternet" when the connection failed,
                            // otherwise the unknown-response value.
                            if (responseCode == 200) {
                                chkDatReturnValue = "";
                            } else if (responseCode == 401) {
                                chkDatReturnValue = "writeForbid";
                            } else {
                                if (chkDatConnectionProblem){
                                    chkDatReturnValue = "noInternet";
                                } else{
                                    chkDatReturnValue = "qr$we8&83#7@8";/*If nothing else: unknown response*/
                                }
                            }
                        }
                        // Always reached, also after an exception, so the waiting thread is never
                        // left blocked by a failed request.
                        chkDatLatch.countDown();
                    }
                }
                new CheckDataMainThread().start();
                try {
                    chkDatLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Retries only connection failures. The counter starts at 0 and is raised before
                // each retry, and the loop stops after the retry where it reaches 6. That means at
                // most 6 retries, 1.5 s apart, so 7 attempts in all, about 9 s of sleeping.
                if (chkDatReturnValue.equals("noInternet") && chkDatConnectionRetryCounter <= 5) {
                    while (true) {
                        chkDatConnectionRetryCounter += 1;
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each retry needs a fresh latch and a cleared result; the old latch is
                        // already at zero and would not block.
                        chkDatLatch = new CountDownLatch(1);
                        chkDatReturnValue = "";
                        chkDatConnectionProblem = false;
                        new CheckDataMainThread().start();
                        try {
                            chkDatLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!(chkDatReturnValue.equals("noInternet") && chkDatConnectionRetryCounter <= 5)) {
                            break;
                        }
                    }
                    // After retries, an unknown response is reported as a connection problem, just
                    // like a lasting "noInternet".
                    if (chkDatReturnValue.equals("noInternet") || chkDatReturnValue.equals("qr$we8&83#7@8")) {
                        callback.onConnectionProblem();
                    } else if (chkDatReturnValue.equals("writeForbid")) {
                        callback.onPermissionDenied();
                    } else if (chkDatReturnValue.equals("")) {
                        callback.writeSuccess();
                    }
                } else {
                    // No retry was made: anything other than success or "writeForbid" counts as a
                    // connection problem.
                    if (chkDatReturnValue.equals("")) {
                        callback.writeSuccess();
                    } else if (chkDatReturnValue.equals("writeForbid")) {
                        callback.onPermissionDenied();
                    } else {
                        callback.onConnectionProblem();
                    }
                }
                // Releases the next waiting run. It is only reached after the callback has
                // returned, so a callback that blocks holds up every later run.
                chkDatWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**Returns a random waiting time between 800 and 3799 milliseconds*/
    public int getRandomWaitingTime(){
        Random rnd = new Random();
        // nextInt(3000) yields 0..2999, so the result is 800..3799, e.g. 0 gives 800 and 2999
        // gives 3799.
        return rnd.nextInt(3000) + 800;
    }

    /**Performs a GET request and returns the first line of the response, or an empty string on error*/
    public String getJSONFromHttpRequest(String url){
        String toRet = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            URI website = new URI(url);
            request.setURI(website);
            HttpResponse response = httpclient.execute(request);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the body is returned; a reply spread over several lines is
            // cut. It is null if the body is empty.
            toRet = in.readLine();
        } catch(Exception e) {
            Log.e("log_tag", "Error in http connection "+e.toString());
        }
        return toRet;
    }

    public void clearInstance(){
        // Clears the static reference only; this object keeps its own state.
        instance = null;
    }

    public static boolean isInstanceNull(){return instance == null;}

    public void proba(){
        ArrayList<String> wszystkie = new ArrayList<>(Arrays.asList(UnknownAbbrevsConsts.UNKNOWN_ALL_SPECIAL_SIGNS));
        ArrayList<String> odsiewane = new ArrayList<>(Arrays.asList(UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS));
        // These characters are not allowed in Firebase keys, so they are dropped before being used
        // in "Wartosc_" keys.
        ArrayList<String> dodatkowe = new ArrayList<>(Arrays.asList(".","#","$","[","]"));
        // Iterates backwards so removing by index does not shift the elements still to be checked.
        for (int i = wszystkie.size() - 1; i >= 0; i--){
            if (odsiewane.contains(wszystkie.get(i))){
                wszystkie.remove(i);
            }
        }
        for (int i = wszystkie.size() - 1; i >= 0; i--){
            if (dodatkowe.contains(wszystkie.get(i))){
                wszystkie.remove(i);
            }
        }
        Log.d("Problem33", "Bede testowal znaki: " + wszystkie.toString());
        for (int i = 0; i < wszystkie.size(); i++){
            // Writes the index as a string under one key per remaining sign. These writes are
            // queued without waiting, and the reads below run afterwards.
            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevs").child("Wartosc_" + wszystkie.get(i)).setValue(String.valueOf(i));
        }
        final Object synchro = new Object();
        // The inner thread needs a final list, so a copy of the filtered list is used.
        final ArrayList<String> wszystkie1 = new ArrayList<>(wszystkie);
        // Listener that logs every value read back
        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // The callback hands the work to a new thread and counts down the latch there. The
                // synchro lock keeps the log lines of one read together.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (synchro) {
                            if (dataSnapshot != null) {
                                if (dataSnapshot.exists()){
                                    Log.d("Problem33", "Klucz: " + dataSnapshot.getKey());
                                    Log.d("Problem33", "Wartosc: " + dataSnapshot.getValue().toString());
                                } else{
                                    Log.d("Problem33", "DataSnapshot nie istnieje");
                                }
                            } else{
                                Log.d("Problem33", "DataSnapshot jest nullem");
                            }
                            // Releases the read loop so it can ask for the next key, on success or
                            // on a missing value.
                            mojLatch.countDown();
                        }
                    }
                }).start();
            }

            @Override
            public void onCancelled(final DatabaseError databaseError) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (synchro) {
                            Log.d("Problem33", "Wystapil blad. Tresc: " + databaseError.toString());
                            // A cancelled read also releases the loop, so one failing key does not
                            // stop the rest.
                            mojLatch.countDown();
                        }
                    }
                }).start();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < wszystkie1.size(); i++){
                    // A new latch per key makes the reads strictly one after another. The listener
                    // always counts down the latch that is current at that moment.
                    mojLatch = new CountDownLatch(1);
                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevs").child("Wartosc_" + wszystkie1.get(i)).addListenerForSingleValueEvent(listener);
                    try {
                        mojLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**Thread that, once the timeout has passed, sets the shared flag and releases the latch unless it has been turned off*/
    public class ListenerTimeoutThread extends Thread {
        /**Timeout*/
        long timeout = 10000;

        /**Timeout flag that is shared by a Listener*/
        ListenerTimeoutFlag timeoutFlag;

        /**Latch that has to be reduced in order to allow Listener to stop*/
        CountDownLatch timeoutLatch;

        /**
         * The guard must be the same monitor the listener holds when it sets turnedOff, so the
         * check and the flag change below happen as one step.
         */
        public ListenerTimeoutThread(ListenerTimeoutFlag timeoutFlag, Object guard, CountDownLatch timeoutLatch){
            this.timeoutFlag = timeoutFlag;
            this.timeoutLatch = timeoutLatch;
            this.guard = guard;
            turnedOff = false;
        }

        final Object guard;

        /**Set when the timeout should no longer take effect*/
        public boolean turnedOff;

        public void run(){
            try {
                // An interrupt only ends the sleep early; the timeout then still takes effect
                // unless it was turned off.
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized(guard) {
                if (!turnedOff) {
                    timeoutFlag.setFlag(true);
                    // The latch may be null, in which case only the flag is set.
                    if (timeoutLatch != null) {
                        timeoutLatch.countDown();
                    }
                }
            }
        }
    }

    /**Timeout flag that is shared by a Listener*/
    public class ListenerTimeoutFlag{
        /**
         * The flag is read and written without synchronization here; callers rely on the shared
         * guard for ordering.
         */
        private boolean flag = false;

        public boolean getFlag(){
            return flag;
        }

        public void setFlag(boolean value){
            flag = value;
        }
    }
}
