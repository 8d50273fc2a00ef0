/*
 * Performs one write of a map to a Firebase Realtime Database path made from a language key
 * followed by optional child keys, and reports the outcome through WriteToFirebaseCallback. The
 * Builder collects the settings, and build resolves the path once. write then issues setValue or
 * updateChildren and also starts a watchdog thread. The completion listener and the watchdog race
 * through the timeout field under TimeoutGuard: whichever moves it out of BASIC_STATE first
 * delivers the single callback, and the other is ignored.
 */
package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteToFirebase {

    /**
     * Host used only for a plain TCP reachability test on port 80.
     */
    private static final String FIREBASE_URL =  "firebase.google.com";
    //time to wait until the connection state can be reliably determined
    private static final int    DELAY_TO_CHECK_CONNECTION = 600;
    private String language =                               null;
    private DatabaseReference writeReference =              null;
    private Map <String, Object> writeMap =                 null;
    private WriteMethod writeMethod =                       null;
    private WriteToFirebaseCallback callback =              null;
    /**
     * BASIC_STATE until either the completion listener or the watchdog claims the outcome; it is
     * never reset, so each instance reports at most once.
     */
    private WriteTimeoutEnum timeout =                      null;
    /**
     * Guards every read and change of timeout so the listener and the watchdog cannot both claim
     * the outcome.
     */
    private final Object TimeoutGuard =                     new Object();

    private WriteToFirebase(Builder builder) {
        language =                  builder.language;
        callback =                  builder.callback;
        timeout =                   WriteTimeoutEnum.BASIC_STATE;
        writeMap =                  builder.map;
        writeMethod =               builder.writeMethod;
        // The root reference comes from FbDatabaseSingleton and is read under its guard.
        synchronized (FbDatabaseSingleton.FbDatabaseSingletonGuard) {
            writeReference = FbDatabaseSingleton.getDatabase();
        }
        // Narrows writeReference from the root to the target path before write can be called.
        convertStringPathToReference(builder);
    }

    private WriteToFirebase() {
    }

    public static class Builder {
        private String language =                               null;
        private Map <String, Object> map =                      null;
        private WriteToFirebaseCallback callback =              null;
        private WriteMethod writeMethod =                       null;
        /**
         * Kept in insertion order and appended after the language key when the path is built.
         */
        private List<String> children =                         new ArrayList<>();

        public Builder(WriteMethod writmethod) {
            callback = null;
            language = null;
            map = null;
            writeMethod = writmethod;
        }

        public Builder child (String child) {
            children.add(child);
            return this;
        }

        public Builder language(String value) {
            language = value;
            return this;
        }

        public Builder callback(WriteToFirebaseCallback value) {
            callback = value;
            return this;
        }

        public Builder writeMap(Map <String, Object> map) {
            this.map = map;
            return this;
        }

        /**
         * Each call creates a new instance with its own timeout state, which is why a separate
         * build is needed per write.
         */
        public WriteToFirebase build() {
            return new WriteToFirebase(this);
        }
    }

    public void write() {
        // writeMethod must be non-null, since a switch on a null enum reference throws
        // NullPointerException.
        switch (writeMethod) {
            case SET_VALUES:
                // setValue replaces the whole node at the path with the map.
                writeReference.setValue(writeMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        synchronized (TimeoutGuard) {
                            // A completion arriving after the watchdog has already reported a
                            // connection failure is dropped.
                            if (timeout == WriteTimeoutEnum.BASIC_STATE) {
                                timeout = WriteTimeoutEnum.WRITE_CALLBACK_FIRED;
                                if(databaseError == null) {
                                    callback.onWriteSuccess();
                                }
                                else {
                                    callback.onWriteFailed(databaseError);
                                }
                            }
                        }
                    }
                });
                break;
            case UPDATE_CHILDREN:
                // updateChildren writes only the keys in the map and keeps the node's other
                // children.
                writeReference.updateChildren(writeMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        synchronized (TimeoutGuard) {
                            if (timeout == WriteTimeoutEnum.BASIC_STATE) {
                                timeout = WriteTimeoutEnum.WRITE_CALLBACK_FIRED;
                                if(databaseError == null) {
                                    callback.onWriteSuccess();
                                }
                                else {
                                    callback.onWriteFailed(databaseError);
                                }
                            }
                        }
                    }
                });
        }


        // Watchdog: if the server is reachable, the completion listener must fire within about 600
        // ms plus the connect time plus another 600 ms, or the write is reported as a connection
        // failure.
        new Thread(new Runnable() {
            @Override
            public void run() {

                //wait for a short time before checking the connection
                try {
                    Thread.sleep(DELAY_TO_CHECK_CONNECTION);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //check the connection with a plain TCP connect to the Firebase server
                if (!checkConnectionWithFirebaseServer(FIREBASE_URL, 80, 3000)) {
                    // An unreachable server is reported after roughly 600 ms plus up to the 3000
                    // ms connect timeout.
                    synchronized (TimeoutGuard) {
                        if (timeout == WriteTimeoutEnum.BASIC_STATE) {
                            timeout = WriteTimeoutEnum.TIMEOUT_REACHED;
                            //clear any pending writes
                            FirebaseDatabase.getInstance().purgeOutstandingWrites();
                            callback.onConnectionFailed();
                        }
                    }
                } else {
                    //waiting longer to finally detect that the connection is not ok
                    try {
                        // The server answered the TCP test, so the listener gets a second 600 ms
                        // before the write counts as failed.
                        Thread.sleep(DELAY_TO_CHECK_CONNECTION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //if the write callback has not fired yet, report a connection failure
                    synchronized (TimeoutGuard) {
                        if (timeout == WriteTimeoutEnum.BASIC_STATE) {
                            timeout = WriteTimeoutEnum.TIMEOUT_REACHED;
                            //clear any pending writes
                            FirebaseDatabase.getInstance().purgeOutstandingWrites();
                            callback.onConnectionFailed();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * For example, language "en" with children ["BusyFlag"] turns the root reference into
     * root/en/BusyFlag.
     */
    private void convertStringPathToReference(Builder builder) {
        writeReference = writeReference.child(builder.language);
        for (String child:builder.children) {
            writeReference = writeReference.child(child);
        }
    }

    /**
     * Returns true only when a TCP connection opens within timeOutMillis; any IOException,
     * including a timeout or an unresolved host, yields false.
     */
    private boolean checkConnectionWithFirebaseServer(String addr, int openPort,int timeOutMillis) {
        // Any Open port on other machine
        // openPort =  22 - ssh, 80 or 443 - webserver, 25 - mailserver etc.

        boolean isConnected  = false;
        try {
            Socket soc = new Socket();
            soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
            soc.close();
            isConnected = true;
        } catch (IOException ignored) {
        }
        return isConnected;
    }
}
