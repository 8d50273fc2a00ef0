/*
 * Performs a single read from the Realtime Database with its own timeout handling. The Builder
 * collects a language, child path segments, query modifiers and a callback, and the constructor
 * turns them into a Query under the shared root reference from FbDatabaseSingleton. read attaches
 * a one-shot listener and starts a watchdog thread, and the two race under TimeoutGuard. Whichever
 * first finds the state at BASIC_STATE moves it on and fires the only callback of that read. The
 * state is set to BASIC_STATE only in the constructor, so a second read on the same instance
 * delivers no callback.
 */
package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ReadFromFirebase
{
    private String language = null;
    private ReadFromFirebaseCallback callback = null;
    private DatabaseReference readReference = null;
    private Query readQuery = null;
    /**
     * Host probed on port 80 to tell a missing connection apart from a slow response.
     */
    private static final String FIREBASE_URL = "firebase.google.com";
    /**
     * Milliseconds slept before the probe and again after a successful probe. A read must answer
     * within about twice this plus the probe time to win the race.
     */
    private static final int DELAY_TO_CHECK_CONNECTION = 600;

    private ValueEventListener valueEventListener = null;

    /**
     * Shared by the listener callbacks and the watchdog thread, and only read or changed while
     * TimeoutGuard is held.
     */
    private TimeoutEnum timeout = null;
    private final Object TimeoutGuard = new Object();

    private ReadFromFirebase()
    {

    }

    private ReadFromFirebase(Builder builder)
    {
        this.language = builder.language;
        this.callback = builder.callback;

        timeout = TimeoutEnum.BASIC_STATE;

        // Holding FbDatabaseSingletonGuard keeps the lazy null check in getDatabase from running
        // at the same time as other code that takes the same lock.
        synchronized (FbDatabaseSingleton.FbDatabaseSingletonGuard)
        {
            this.readReference = FbDatabaseSingleton.getDatabase();
        }

        // The path and query are fixed here at build time; read only attaches to the resulting
        // readQuery.
        convertStringPathToReference(builder);
    }

    public void read()
    {
        valueEventListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                synchronized (TimeoutGuard)
                {
                    // If the watchdog has already set TIMEOUT_REACHED, a late snapshot is dropped,
                    // so the caller is not told twice.
                    if (timeout == TimeoutEnum.BASIC_STATE)
                    {
                        timeout = TimeoutEnum.LISTENER_FIRED;
                        // The callback runs while TimeoutGuard is held, so a slow callback delays
                        // the watchdog's check until it returns.
                        callback.onReadFinished(dataSnapshot);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                synchronized (TimeoutGuard)
                {
                    if (timeout == TimeoutEnum.BASIC_STATE)
                    {
                        timeout = TimeoutEnum.LISTENER_FIRED;
                        callback.onReadFailed(databaseError);
                    }
                }
            }
        };
        // A single-value listener delivers one snapshot or one cancellation.
        readQuery.addListenerForSingleValueEvent(valueEventListener);

        //if the listener has not fired after the delays, the read is reported as a connection failure
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Example: if the probe connects after 40 ms, the watchdog checks the state at
                    // about 600 + 40 + 600 = 1240 ms, and a read not answered by then is reported
                    // as a connection failure.
                    Thread.sleep(DELAY_TO_CHECK_CONNECTION);
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep is only logged, and the check still proceeds, just
                    // earlier.
                    e.printStackTrace();
                }

                // A failed probe (host unreachable or no connect within 3000 ms) ends the read at
                // once, unless the listener fired during the wait.
                if (!checkConnectionWithFirebaseServer(FIREBASE_URL, 80, 3000))
                {
                    synchronized (TimeoutGuard)
                    {
                        if (timeout == TimeoutEnum.BASIC_STATE)
                        {
                            timeout = TimeoutEnum.TIMEOUT_REACHED;
                            // The state change alone already blocks the listener's callbacks;
                            // removing the listener also abandons the pending read.
                            readQuery.removeEventListener(valueEventListener);
                            callback.onConnectionFailed();
                        }
                    }
                }
                else
                {
                    try
                    {
                        Thread.sleep(DELAY_TO_CHECK_CONNECTION);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // Even when the server is reachable, a read still pending after the second
                    // delay is reported through onConnectionFailed, not onReadFailed.
                    synchronized (TimeoutGuard)
                    {
                        if (timeout == TimeoutEnum.BASIC_STATE) {
                            timeout = TimeoutEnum.TIMEOUT_REACHED;
                            readQuery.removeEventListener(valueEventListener);
                            callback.onConnectionFailed();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Builds readReference as root/language/child1/child2 and then layers query modifiers onto it.
     * Within each group only one modifier applies, by precedence: orderByChild over orderByValue
     * over orderByKey, and String over Double over Boolean for startAt, endAt and equalTo. For
     * example, startAt("a") plus startAt(1.0) yields only startAt("a").
     */
    private void convertStringPathToReference(Builder builder)
    {
        // The language set on the Builder becomes the first path segment under the root.
        this.readReference = this.readReference.child(builder.language);

        // Children are appended in the order child was called, so child("a").child("b") reads
        // language/a/b.
        for (String iter : builder.children)
            this.readReference = this.readReference.child(iter);

        if (builder.orderByChild != null)
            readQuery = readReference.orderByChild(builder.orderByChild);
        else if (builder.orderByValue != null)
            readQuery = readReference.orderByValue();
        else if (builder.orderByKey != null)
            readQuery = readReference.orderByKey();

        // With no ordering chosen, the plain reference serves as the query, since
        // DatabaseReference is itself a Query.
        if (readQuery == null) readQuery = readReference;
        if (builder.startAtString != null)
            readQuery = readQuery.startAt(builder.startAtString);
        else if (builder.startAtDouble != null)
            readQuery = readQuery.startAt(builder.startAtDouble);
        else if (builder.startAtBoolean != null)
            readQuery = readQuery.startAt(builder.startAtBoolean);

        if (readQuery == null) readQuery = readReference;
        if (builder.endAtString != null)
            readQuery = readQuery.endAt(builder.endAtString);
        else if (builder.endAtDouble != null)
            readQuery = readQuery.endAt(builder.endAtDouble);
        else if (builder.endAtBoolean != null)
            readQuery = readQuery.endAt(builder.endAtBoolean);

        if (readQuery == null) readQuery = readReference;
        if (builder.equalToString != null)
            readQuery = readQuery.equalTo(builder.equalToString);
        else if (builder.equalToDouble != null)
            readQuery = readQuery.equalTo(builder.equalToDouble);
        else if (builder.equalToBoolean != null)
            readQuery = readQuery.equalTo(builder.equalToBoolean);

        if (readQuery == null) readQuery = readReference;
        // limitToFirst and limitToLast are applied independently, first then last, when both are
        // set.
        if (builder.limitToFirst != null)
            readQuery = readQuery.limitToFirst(builder.limitToFirst);

        if (builder.limitToLast != null)
            readQuery = readQuery.limitToLast(builder.limitToLast);

        if (readQuery == null) readQuery = readReference;
    }

    /**
     * Check connection to firebase server without error
     * @param addr server os firebase server
     * @param openPort port 80
     * @param timeOutMillis timer
     * @return true when connected otherwise false
     */
    private boolean checkConnectionWithFirebaseServer(String addr, int openPort, int timeOutMillis)
    {
        boolean connected = false;
        // Any Open port on other machine
        // openPort =  22 - ssh, 80 or 443 - webserver, 25 - mailserver etc.
        try
        {
            // Opens a plain TCP connection and closes it at once. Any IOException, including an
            // unresolvable host or a connect timeout, returns false.
            Socket soc = new Socket();
            soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
            soc.close();
            connected = true;
        }
        catch (IOException ex)
        {
            return  false;
        }
        return connected;
    }

    /**
     * Collects read options, where a null field means not set. Each setter overwrites its earlier
     * value and returns this for chaining.
     */
    public static class Builder
    {
        private String language = null;
        private ReadFromFirebaseCallback callback = null;
        private List<String> children;

        private String endAtString = null;
        private Double endAtDouble = null;
        private Boolean endAtBoolean = null;

        private String equalToString = null;
        private Double equalToDouble = null;
        private Boolean equalToBoolean = null;

        private Integer limitToFirst = null;
        private Integer limitToLast = null;

        /**
         * orderByKey and orderByValue carry no data; a non-null marker object only records that
         * the setter was called.
         */
        private Object orderByKey = null;
        private Object orderByValue = null;
        private String orderByChild= null;

        private String startAtString = null;
        private Double startAtDouble = null;
        private Boolean startAtBoolean = null;

        public Builder()
        {
            this.callback = null;
            this.language = null;
            // children starts empty, so a read with no child calls targets the language node
            // itself.
            this.children = new ArrayList<>();

            this.endAtString = null;
            this.endAtDouble = null;
            this.endAtBoolean = null;

            this.equalToString = null;
            this.equalToDouble = null;
            this.equalToBoolean = null;

            this.limitToFirst = null;
            this.limitToLast = null;

            this.orderByKey = null;
            this.orderByValue = null;
            this.orderByChild = null;

            this.startAtString = null;
            this.startAtDouble = null;
            this.startAtBoolean = null;
        }

        /**
         * Method sets child of reference. This is optional
         * @param address child address
         * @return instance of Builder class
         */
        public Builder child(String address)
        {
            this.children.add(address);
            return this;
        }

        /**
         * End at string value
         * @param value
         * @return class instance
         */
        public Builder endAt(String value)
        {
            this.endAtString = value;
            return this;
        }

        /**
         * End at double value
         * @param value
         * @return class instance
         */
        public Builder endAt(double value)
        {
            // The double is boxed, so null can still mean not set; the same holds for the other
            // numeric and boolean setters.
            this.endAtDouble = value;
            return this;
        }

        /**
         * End at boolean value
         * @param value
         * @return class instance
         */
        public Builder endAt(boolean value)
        {
            this.endAtBoolean = value;
            return this;
        }

        /**
         * Equal to string value
         * @param value
         * @return class instance
         */
        public Builder equalTo(String value)
        {
            this.equalToString = value;
            return this;
        }

        /**
         * Equal to double value
         * @param value
         * @return class instance
         */
        public Builder equalTo(double value)
        {
            this.equalToDouble = value;
            return this;
        }

        /**
         * Equal to boolean value
         * @param value
         * @return class instance
         */
        public Builder equalTo(boolean value)
        {
            this.equalToBoolean = value;
            return this;
        }

        /**
         * Limit to first returned values
         * @param value
         * @return class instance
         */
        public Builder limitToFirst(int value)
        {
            this.limitToFirst = value;
            return this;
        }

        /**
         * Limit to last returned values
         * @param value
         * @return class instance
         */
        public Builder limitToLast(int value)
        {
            this.limitToLast = value;
            return this;
        }

        /**
         * Order By Key
         * @return class instance
         */
        public Builder orderByKey()
        {
            this.orderByKey = new Object();
            return this;
        }

        /**
         * Order By Value
         * @return class instance
         */
        public Builder orderByValue()
        {
            this.orderByValue = new Object();
            return this;
        }

        /**
         * Order by Child
         * @param value
         * @return class instance
         */
        public Builder orderByChild(String value)
        {
            this.orderByChild = value;
            return this;
        }

        /**
         * Start at String Value
         * @param value
         * @return class instance
         */
        public Builder startAt(String value)
        {
            this.startAtString = value;
            return this;
        }

        /**
         * Start at double value
         * @param value
         * @return class instance
         */
        public Builder startAt(double value)
        {
            this.startAtDouble = value;
            return this;
        }

        /**
         * Start at boolean value
         * @param value
         * @return class instance
         */
        public Builder startAt(boolean value)
        {
            this.startAtBoolean = value;
            return this;
        }

        /**
         * Sets language of database
         * @param language string ex. PL
         * @return instance of Builder class
         */
        public Builder language(String language)
        {
            this.language = language;
            return this;
        }

        /**
         * Sets Callback on class
         * @param callback
         * @return class instance
         */
        public Builder callback(ReadFromFirebaseCallback callback)
        {
            // Set this before read, since the listener and the watchdog call it without a null
            // check.
            this.callback = callback;
            return this;
        }

        /**
         * Build ReadFromFirebase
         * @return instance of ReadFromFirebase
         */
        public ReadFromFirebase build()
        {
            // Each build gives a new instance with fresh timeout state, so build a new reader for
            // each read.
            return new ReadFromFirebase(this);
        }
    }
}
