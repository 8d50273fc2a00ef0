/*
 * Takes a Firebase Cloud Messaging message delivered in an intent, pulls out its text, header and
 * buttons, and rebroadcasts them as a bundle to a receiver in the app. Each start command wraps
 * the intent in a new ServiceMainMethod runnable on its own thread. The runnable holds
 * handlingLock while it resets the shared per-notification fields and requires an ID starting with
 * "Pr" and a DataPayloadComplete flag. When the flag is "false" the content is fetched from the
 * Notifications node of the Realtime Database; otherwise it comes from the payload. proceed then
 * builds the bundle, broadcasts it only when buttons are present, and releases the lock.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandleService extends Service
{
    //klucz extra w intencie, pod ktorym przekazywany jest RemoteMessage
    public static final String MESSAGE = "Message";

    /**
     * Latest start intent. Each ServiceMainMethod copies it in its constructor, on the thread
     * calling onStartCommand, so a later start command overwriting this field does not change the
     * intent an existing runnable handles.
     */
    private Intent notificationIntent = null;
    private RemoteMessage remoteMessage = null;
    /**
     * These fields hold the state of a single notification. They are reset at the start of each
     * worker run, and runs take handlingLock so only one notification uses them at a time.
     */
    private final Semaphore handlingLock = new Semaphore(1);
    boolean wasNotificationHandled = false;
    /**
     * Non-null only when the content was fetched from the database; proceed uses it to choose
     * between the fetched record and the message payload.
     */
    public DataSnapshot dataSnapshot = null;
    Map<String, String> notificationData = null;
    private String notificationID = null;
    private String message = null;
    private String header = null;
    private List<Button> buttonsList = null;

    public NotificationHandleService() {}

    @Override
    public void onCreate()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //odpal nowa inicjalizacje handlowania powiadomienia mimo tego, ze poprzednie NIE ZOSTALO ZAKONCZONE
        if (intent != null)
        {
            // The new thread waits on handlingLock if an earlier notification is still being
            // handled.
            notificationIntent = intent;

            //uruchom obsluge powiadomienia na nowym watku
            new Thread(new ServiceMainMethod(this)).start();
        }
        else
        {
            stopSelf();
        }

        // START_NOT_STICKY: after the process is killed the service is not recreated just to be
        // started with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Label and target URL of one notification button, Parcelable so it can be written to and
     * rebuilt from a Parcel.
     */
    public static class Button implements Parcelable
    {
        public String label = null;
        public String URL = null;

        public Button(Parcel in) {
            readFromParcel(in);
        }

        public Button(String lab, String url)
        {
            label = lab;
            URL = url;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order, label then URL, must match the read order in readFromParcel.
            dest.writeString(label);
            dest.writeString(URL);
        }

        @Override
        public int describeContents() {
            // 0: the object holds no file descriptors.
            return 0;
        }

        /**
         * Required by the Parcelable contract; Android uses it to rebuild Button objects and
         * arrays from a Parcel.
         */
        public static final Parcelable.Creator<Button> CREATOR = new Parcelable.Creator<Button>()
        {
            @Override
            public Button createFromParcel(Parcel in)
            {
                return new Button(in);
            }

            @Override
            public Button[] newArray(int size) {
                return new Button[size];
            }
        };

        public void readFromParcel(Parcel in)
        {
            label = in.readString();
            URL = in.readString();
        }
    }

    /**
     * Handles one notification. Being static, it holds the service only through the weak
     * reference, and both run and proceed do nothing once the service has been collected.
     */
    private static class ServiceMainMethod implements Runnable
    {
        /**
         * Each runnable keeps its own reference to the service that started it, and the intent
         * it was started for.
         */
        private WeakReference<NotificationHandleService> parentServiceRef;
        private final Intent pendingIntent;

        public ServiceMainMethod(NotificationHandleService par)
        {
            parentServiceRef = new WeakReference<>(par);
            pendingIntent = par.notificationIntent;
        }

        @Override
        public void run()
        {
            // If the service is already gone, the run ends before acquiring the lock, so there is
            // nothing to release.
            NotificationHandleService parentService = parentServiceRef.get();

            //zapobiegaj NullPointerException, jesli proba uzyskania obiektu powiodla sie, bo obiekt wciaz istnial to mozesz do niego siegnac
            if (parentService != null)
            {
                // A Semaphore has no owning thread, so the permit taken on this worker thread can
                // be released later from a Firebase listener callback running on another thread.
                parentService.handlingLock.acquireUninterruptibly();
                // Clearing first keeps values from the previous notification out of this one;
                // otherwise, for example, an earlier header would reappear for a message that has
                // none.
                parentService.dataSnapshot = null;
                if (parentService.notificationData != null)
                {
                    //nie potrzebuje juz zawartosci payloadu
                    parentService.notificationData.clear();
                }
                parentService.notificationData = null;
                parentService.notificationID = null;
                parentService.message = null;

                if (parentService.buttonsList != null)
                {
                    parentService.buttonsList.clear();
                }
                parentService.buttonsList = null;

                parentService.remoteMessage = null;
                parentService.wasNotificationHandled = false;
                parentService.header = null;

                boolean notificationIdValid = false;

                if (pendingIntent.hasExtra(MESSAGE))
                {
                    // The extra is expected to hold a RemoteMessage, whose getData returns its
                    // data payload as string key/value pairs.
                    parentService.remoteMessage = pendingIntent.getParcelableExtra(MESSAGE);

                    //odczytaj payload
                    parentService.notificationData = parentService.remoteMessage.getData();

                    if (parentService.notificationData != null)
                    {
                        if (parentService.notificationData.containsKey("eu.ixtetro.NotifID"))
                        {
                            // Pattern.matches needs the whole ID to match, and the check is
                            // case-sensitive: "Pr42" passes, while "pr42" and "XPr42" fail.
                            parentService.notificationID = parentService.notificationData.get("eu.ixtetro.NotifID");
                            //ID jest prawidlowe, jesli zaczyna sie od "Pr"
                            notificationIdValid = Pattern.matches("^Pr.*$", parentService.notificationID);
                        }
                    }
                }

                if (notificationIdValid)
                {
                    // A missing flag stops the service. "false" means the content must be fetched,
                    // and any other value, such as "true", means the payload itself carries
                    // Message, Header and Buttons.
                    if (parentService.notificationData.containsKey("DataPayloadComplete"))
                    {
                        if (parentService.notificationData.get("DataPayloadComplete").equals("false"))
                        {
                            // Always true here, since a valid ID was required to reach this
                            // branch.
                            if (parentService.notificationID != null)
                            {
                                //jesli jest niekompletny payload, a podane jest ID, z jakiegos powodu nie bylo
                                //mozliwosci uzyskania danych z payloadu, trzeba je doczytac z Firebase'a
                                FirebaseDatabase.getInstance().getReference()
                                        .child("Notifications")
                                        .orderByChild("NotificationID")
                                        .equalTo(parentService.notificationID)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            // Runs as a Firebase listener callback rather than on
                                            // the worker thread; the permit stays taken until this
                                            // callback or proceed releases it.
                                            @Override
                                            public void onDataChange(DataSnapshot ds) {

                                                //czy otrzymano dane, czy nie
                                                if (ds != null) {
                                                    //czy w ogole istnieja do odczytu jakies dzieci
                                                    if (ds.exists()) {
                                                        // equalTo may match several records; only the first
                                                        // child is stored and passed to proceed, which
                                                        // releases the lock.
                                                        for (DataSnapshot snap : ds.getChildren())
                                                        {
                                                            //uzywane jest tylko pierwsze dziecko
                                                            parentService.dataSnapshot = snap;
                                                            proceed();
                                                            break;
                                                        }
                                                    } else {
                                                        //dane nie istnieja, zakoncz serwis
                                                        parentService.stopSelf();
                                                        // Each early exit stops the service and releases the
                                                        // permit so the next waiting notification can run.
                                                        parentService.handlingLock.release();
                                                    }

                                                } else {
                                                    //nie otrzymano danych
                                                    parentService.stopSelf();
                                                    parentService.handlingLock.release();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                //cos poszlo blednie, zabezpieczam sie przed blednym kontynuowaniem
                                                parentService.stopSelf();
                                                parentService.handlingLock.release();
                                            }
                                        });
                            }

                        }
                        else
                        {
                            //mamy kompletne dane w payloadzie
                            proceed();
                        }
                    }
                    else
                    {
                        //brak pola DataPayloadComplete w payloadzie
                        parentService.stopSelf();
                        parentService.handlingLock.release();
                    }
                }
                else
                {
                    //nie posiada wymaganego (w naszym przypadku) NotificationID
                    parentService.stopSelf();
                    parentService.handlingLock.release();
                }
            }
        }

        /**
         * Fills message, header and buttonsList from the fetched record when there is one,
         * otherwise from the payload, then builds the broadcast bundle. It releases handlingLock
         * itself, so its callers must not.
         */
        private void proceed()
        {
            NotificationHandleService parentService = parentServiceRef.get();
            if (parentService != null)
            {
                boolean exceptionCaught = false;

                if (parentService.dataSnapshot != null)
                {
                    // In the fetched record, Buttons is a child node whose children each have
                    // Label and URL children.
                    parentService.message = (String) parentService.dataSnapshot.child("Message").getValue();
                    if (parentService.dataSnapshot.hasChild("Header"))
                    {
                        parentService.header = (String) parentService.dataSnapshot.child("Header").getValue();
                    }

                    //pobierz buttony
                    if (parentService.dataSnapshot.hasChild("Buttons"))
                    {
                        parentService.buttonsList = new ArrayList<>();

                        for (DataSnapshot snap : parentService.dataSnapshot.child("Buttons").getChildren())
                        {
                            parentService.buttonsList.add(
                                    new Button(
                                            (String) snap.child("Label").getValue(),
                                            (String) snap.child("URL").getValue())
                            );
                        }
                    }
                }
                else
                {
                    // Payload values are all strings, so Buttons arrives as JSON text.
                    parentService.message = parentService.notificationData.get("Message");

                    if (parentService.notificationData.containsKey("Header"))
                    {
                        parentService.header = parentService.notificationData.get("Header");
                    }

                    if (parentService.notificationData.containsKey("Buttons"))
                    {
                        try
                        {
                            // Expected form: an object whose values are button objects, such as
                            // {"b1":{"Label":"Open","URL":"u"}}. A missing Label or URL, or text
                            // that is not such an object, throws JSONException and sets
                            // exceptionCaught.
                            JSONObject jsonObject = new JSONObject(parentService.notificationData.get("Buttons"));
                            //wiele kluczy moze byc w pojemniku Json
                            Iterator<String> iter = jsonObject.keys();
                            parentService.buttonsList = new ArrayList<>();
                            while (iter.hasNext())
                            {
                                JSONObject button = jsonObject.getJSONObject(iter.next());
                                parentService.buttonsList.add(new Button(button.getString("Label"), button.getString("URL")));
                            }
                        }
                        catch (JSONException exc)
                        {
                            exc.printStackTrace();
                            exceptionCaught = true;
                        }
                    }
                }

                //jesli nie zlapano zadnego wyjatku
                if (!exceptionCaught)
                {
                    // Set to true and not changed below, so a notification with buttons reaches
                    // the broadcast.
                    boolean isApplicationInForeground = true;
                    boolean missingData = false;

                    //zapakuj wiadomosc do Bundle
                    Bundle notifBundle = new Bundle();
                    //umiesc odczytane NotifID
                    notifBundle.putString("eu.ixtetro.NotifID", parentService.notificationID);
                    //umiesc status kompletnosci payloadu
                    notifBundle.putString("DataPayloadComplete", parentService.notificationData.get("DataPayloadComplete"));
                    //umiesc wiadomosc teraz
                    notifBundle.putString("Message", parentService.message);
                    //doczep naglowek
                    if (parentService.header != null && !parentService.header.isEmpty())
                    {
                        // An absent or empty header is stored as an empty string, so the bundle
                        // always has a Header key.
                        notifBundle.putString("Header", parentService.header);
                    }
                    else
                    {
                        notifBundle.putString("Header", "");
                    }

                    if (parentService.buttonsList != null && !parentService.buttonsList.isEmpty())
                    {
                        //umiesc w pakunku przyciski
                        Bundle buttonsBundle = new Bundle();
                        // Each button becomes its own bundle keyed by "Button" plus its index: two
                        // buttons give Button0 and Button1 inside the Buttons bundle.
                        for (int i = 0; i < parentService.buttonsList.size(); ++i)
                        {
                            Bundle singleButton = new Bundle();
                            singleButton.putString("Label", parentService.buttonsList.get(i).label);
                            singleButton.putString("URL", parentService.buttonsList.get(i).URL);
                            buttonsBundle.putBundle("Button" + i, singleButton);
                        }
                        notifBundle.putBundle("Buttons", buttonsBundle);
                    }
                    else
                    {
                        // A notification without buttons counts as missing data: nothing is
                        // broadcast and the service is stopped.
                        missingData = true;
                    }

                    if (!missingData)
                    {
                        if (isApplicationInForeground)
                        {
                            //rozeslij BroadCast do BroadcastReceivera, ktory ma go odbierac
                            Intent intent = new Intent("eu.ixtetro.NativeMedAbbrev.FIREBASE_MESSAGE_RECEIVER");
                            // The bundle's entries become the extras of an intent with this
                            // action, for the app's receiver to read.
                            intent.putExtras(notifBundle);
                            parentService.sendBroadcast(intent);
                        }
                    }
                    else
                    {
                        //cos dziwnego z polami w payloadzie, albo nie ma wymaganych tam danych i trzeba przerwac prace serwisu
                        parentService.stopSelf();
                    }
                }
                else
                {
                    //blad przy parsowaniu przyciskow, zakoncz serwis
                    parentService.stopSelf();
                }
                // Reached after both the broadcast and the error branches above, letting the next
                // waiting run take the permit.
                parentService.handlingLock.release();
            }
        }
    }
}
