/*
 * Brings newly published abbreviations from the language-specific ForUsers node of Firebase into
 * the local database, then announces how many arrived through a snackbar. onStartCommand reads the
 * language, reopens the shared DatabaseAdapterStat and, unless a sync is already marked as
 * running, starts mainMethod on a worker thread. mainMethod chooses a start timestamp and
 * downloads from it, blocking until Firebase answers. It then stores each record, saves the newest
 * timestamp for the next run and stops the service. The running flag is guarded by
 * IsServiceRunningGuard and every adapter call by DatabaseAdapterGuard, and the "options"
 * preferences carry the saved timestamp between runs.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import eu.ixtetro.FirebaseUtils.FbDatabaseSingleton;
import eu.ixtetro.FirebaseUtils.ReadFromFirebase;
import eu.ixtetro.FirebaseUtils.ReadFromFirebaseCallback;
import eu.ixtetro.NativeMedAbbrev.DatabaseAdapterStat;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.SnackbarHandling.ActivitiesEnum;
import eu.ixtetro.SnackbarHandling.CustomSnackbar;
import eu.ixtetro.SnackbarHandling.SnackService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class NewAbbrevsFromFbase extends Service {

    /**
     * Upper-cased copy of the language resource, refreshed on every start command and used as the
     * language of the Firebase read; the database adapter is initialised with the resource value
     * as it stands, without upper-casing.
     */
    String databaseLanguage = null;

    /**
     * One ForUsers record: the Abbrev, Explan and URL children, the Created number and the
     * record's own key. The -1 and null values mark fields not yet filled.
     */
    public static class ForUsersItem
    {
        public String abbrevName = null;
        public String explanation = null;
        public String url = null;
        public long timestamp = -1;
        public String nodeKey = null;
    }

    @Override
    public void onCreate()
    {
        Log.d("Problem8", "Serwis - onCreate");
        super.onCreate();
    }

    /**
     * Set before the worker thread starts and cleared at the end of mainMethod, so start commands
     * that arrive while a sync is underway do not launch a second one.
     */
    boolean isServiceRunning = false;
    private final Object IsServiceRunningGuard = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("Problem8", "Serwis - onStartCommand");
        // 1 and 2 are the values of START_STICKY and START_NOT_STICKY; the sticky value is
        // returned whenever a language is known.
        int returnValue = 1;
        //pobierze jezyk, a nastepnie odpali servis niezaleznie od tego jakiego uzywamy watku jako bazowego

        databaseLanguage = getResources().getString(R.string.language).toUpperCase();
        // An empty language resource ends the service at once, before the database or Firebase is
        // touched.
        if (databaseLanguage == null || databaseLanguage.isEmpty())
        {
            //nie pobrano jezyka, servis zakonczy prace
            returnValue = 2;
            stopSelf();
        }
        else
        {
            //zreinicjalizuj DatabaseAdaptera
            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard)
            {
                // Init and Open run inside one guarded block, so no other holder of
                // DatabaseAdapterGuard can reach the adapter between the two calls. This also
                // happens when a sync is already running.
                DatabaseAdapterStat.Init(getApplicationContext(), getResources().getString(R.string.language));
                DatabaseAdapterStat.Instance().Open();
            }

            //jezeli jezyk jest prawidlowo pobrany, wystartuj servis, jesli jeszcze nie pracuje
            boolean isServiceRunningLocal;
            synchronized (IsServiceRunningGuard)
            {
                isServiceRunningLocal = isServiceRunning;
            }
            if (!isServiceRunningLocal)
            {
                Log.d("Problem8", "Odpalenie mainMethod");
                synchronized (IsServiceRunningGuard)
                {
                    isServiceRunning = true;
                }

                //servis nie pracuje, a jezyk bazy jest okreslony wiec mozna odpalic servis na kolejnym watku
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mainMethod();
                    }
                }).start();
            }
            else
            {
                Log.d("Problem8", "Serwis juz pracuje, wiec nie odpalam kolejnej mainMethod");
            }

            //niech system nie przerywa servisu i uruchamia go ponownie, w razie gdyby zostal przerwany i podniesiony ponownie nie przekazuj intenta
            returnValue = 1;
        }

        return returnValue;
    }

    @Override
    public void onDestroy()
    {
        Log.d("Problem8", "Serwis - onDestroy");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Worker-thread body. At the end it clears the running flag and stops the service, whether or
     * not anything was downloaded.
     */
    private void mainMethod()
    {
        //wykorzystywane do ustalania od którego timestampa pobrać dane z Firebasea
        String recentForUsersTimestamp;
        String timestampFromLocalDatabase;
        synchronized (FbDatabaseSingleton.FbDatabaseSingletonGuard)
        {
            FbDatabaseSingleton.init();
        }
        Log.d("Problem8", "Zainicjalizowano FbDatabaseSingleton - Watek: " + Thread.currentThread().getName());
        recentForUsersTimestamp = getRecentForUsersAbbrevTimestamp();
        Log.d("Problem8", "Pobrano timestamp ostatnio pobranego skrotu z galezi ForUsers: " + recentForUsersTimestamp);

        timestampFromLocalDatabase = getTimestampFromLocalDatabase();
        Log.d("Problem8", "Pobrano timestamp z lokalnej bazy danych: " + timestampFromLocalDatabase);

        //konwersja zmiennych do long lub stworzenie zmiennej zerowej, w zaleznosci co istnieje
        long recentForUsersTimestampLong;
        // A missing value counts as 0, so with neither timestamp stored the whole ForUsers node is
        // read.
        long timestampFromLocalDBLong = 0;
        if (recentForUsersTimestamp == null)
        {
            recentForUsersTimestampLong = 0;
        }
        else
        {
            recentForUsersTimestampLong = Long.valueOf(recentForUsersTimestamp);
        }
        if (timestampFromLocalDatabase == null)
        {
            //juz NA POCZATKU OK
        }
        else
        {
            timestampFromLocalDBLong = Long.valueOf(timestampFromLocalDatabase);
        }

        Log.d("Problem8", "Wywolam metode pobierajaca zestaw z Firebase od timestampa: " + (recentForUsersTimestampLong < timestampFromLocalDBLong ? timestampFromLocalDBLong : recentForUsersTimestampLong));
        //pobierz wpisy z Firebase od tego wiekszego z timestampow, ktore zostal pobrany powyzej
        List<NewAbbrevsFromFbase.ForUsersItem> listOfItems;
        // The later of the two timestamps wins: a saved value of 1500 and a local database
        // timestamp of 1200 start the query at 1500. The log line above computes the same maximum.
        listOfItems = downloadFromForUsersNode(recentForUsersTimestampLong >= timestampFromLocalDBLong ? recentForUsersTimestampLong : timestampFromLocalDBLong);

        //jesli pobrano jakiekolwiek dane
        if (listOfItems != null)
        {
            //w petli obsluz kazdy rekord po kolei
            iterateThroughDownloadedData(listOfItems);
        }


        // Cleared only after the records are stored, so a start command arriving during storage
        // still sees the sync as running.
        synchronized (IsServiceRunningGuard)
        {
            isServiceRunning = false;
        }
        Log.d("Problem8", "Wszystko zrobione, koncze prace serwisu");
        stopSelf();
    }

    //obsluga pobrania timestampa ostatniej pobranej pozycji z galezi ForUsers
    private String getRecentForUsersAbbrevTimestamp()
    {
        // The same file and key that iterateThroughDownloadedData writes, so this returns the
        // value saved by the previous sync that stored records, or null before the first one.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("options", MODE_PRIVATE);

        return sp.getString("recforuststamp", null);
    }

    private String getTimestampFromLocalDatabase()
    {
        String retValue;
        synchronized (DatabaseAdapterStat.DatabaseAdapterGuard)
        {
            // Read under the same guard that onStartCommand holds while reopening the adapter.
            retValue = DatabaseAdapterStat.Instance().getMainDBCreationTimestamp();
        }

        return retValue;
    }

    //pobieranie z galezi ForUsers od timestampa
    private List<NewAbbrevsFromFbase.ForUsersItem> downloadFromForUsersNode(long fromTimestamp)
    {
        // A single count: whichever of the three callbacks fires first releases the waiting worker
        // thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final List<NewAbbrevsFromFbase.ForUsersItem> downloadedItems = new ArrayList<>();

        // Firebase's startAt is inclusive, so a record whose Created equals fromTimestamp is
        // returned too; this is why the saved timestamp is the newest one plus one.
        new ReadFromFirebase.Builder()
                .language(databaseLanguage)
                .child("ForUsers")
                .orderByChild("Created")
                .startAt(fromTimestamp)
                .callback(new ReadFromFirebaseCallback() {
                    @Override
                    public void onReadFinished(DataSnapshot dataSnapshot)
                    {
                        Log.d("Problem8", "OnReadFinished. Pobrane dane:\n" + dataSnapshot.toString());
                        Log.d("Problem8", "\n");
                        //jezeli pobrano dane
                        if (dataSnapshot != null && dataSnapshot.exists())
                        {
                            //przepakuj pobrane dane do listy
                            for (DataSnapshot innerSnap : dataSnapshot.getChildren())
                            {
                                NewAbbrevsFromFbase.ForUsersItem fui = new NewAbbrevsFromFbase.ForUsersItem();

                                fui.abbrevName = (String) innerSnap.child("Abbrev").getValue();
                                fui.explanation = (String) innerSnap.child("Explan").getValue();
                                fui.url = (String) innerSnap.child("URL").getValue();
                                // Created is unboxed from the Long the Firebase SDK returns for
                                // whole numbers.
                                fui.timestamp = (long) innerSnap.child("Created").getValue();
                                fui.nodeKey = innerSnap.getKey();

                                downloadedItems.add(fui);
                            }
                        }
                        // The time of a finished read is saved under "recforusservstart" even when
                        // no records came back; the two failure callbacks save nothing.
                        SharedPreferences.Editor etr = NewAbbrevsFromFbase.this.getSharedPreferences("options", MODE_PRIVATE).edit();
                        etr.putLong("recforusservstart", Calendar.getInstance().getTimeInMillis());
                        etr.apply();
                        latch.countDown();
                    }

                    @Override
                    public void onReadFailed(DatabaseError error)
                    {
                        // A failure only releases the latch, leaving the list empty, so the method
                        // returns null and mainMethod stores nothing.
                        latch.countDown();
                    }

                    @Override
                    public void onConnectionFailed()
                    {
                        latch.countDown();
                    }
                })
                .build()
                .read();

        try
        {
            Log.d("Problem8", "Bede czekal w watku: " + Thread.currentThread().getName());
            // Blocks the worker until a callback counts down; if interrupted, it goes on with
            // whatever records were collected so far.
            latch.await();
        }
        catch (InterruptedException exc)
        {
            //cos nie gralo
            exc.printStackTrace();
        }

        List<NewAbbrevsFromFbase.ForUsersItem> retValue;
        // An empty result becomes null, so the caller's null check is the only emptiness check and
        // later code can rely on at least one item.
        if (downloadedItems.isEmpty()) //nie pobrano danych
        {
            retValue = null;
        }
        else
        {
            //pobrano jakies dane, zwroc je
            retValue = downloadedItems;
        }

        return retValue;
    }

    private void iterateThroughDownloadedData(List<NewAbbrevsFromFbase.ForUsersItem> list)
    {
        for (NewAbbrevsFromFbase.ForUsersItem item : list)
        {
            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard)
            {
                // For each record, the downloaded entry with the same name and explanation and the
                // own-abbreviation entry with the same Firebase key are removed before the record
                // is inserted. Each call takes the guard on its own.
                DatabaseAdapterStat.Instance().removeFromDloadedAbbrevsTable(item.abbrevName, item.explanation);
            }

            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard)
            {
                DatabaseAdapterStat.Instance().removeFromOwnAbbrevs(item.nodeKey);
            }

            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard)
            {
                DatabaseAdapterStat.Instance().newDloadedAbbrevsItem(item.abbrevName, item.explanation, item.url, item.timestamp);
            }
        }

        //posortuj tablice zeby znalezc najwiekszy timestamp
        Collections.sort(list, new Comparator<ForUsersItem>() {
            @Override
            public int compare(ForUsersItem o1, ForUsersItem o2) {
                // Descending order: timestamps 300, 100, 200 become 300, 200, 100, so index 0
                // holds the newest. The sort runs after insertion and does not affect the order of
                // inserts.
                int retVal = 0;

                if (o1.timestamp < o2.timestamp)
                {
                    retVal = 1;
                }
                else if (o1.timestamp > o2.timestamp)
                {
                    retVal = -1;
                }

                return retVal;
            }
        });
        Log.d("Problem8", "Posortowano liste. Najswiezszy timestamp to: " + list.get(0).timestamp + "; a najstarszy to: " + list.get(list.size() - 1).timestamp);

        //odczytaj co jest w SharedPreferences
        SharedPreferences sp = getApplicationContext().getSharedPreferences("options", MODE_PRIVATE);
        // Saves the newest Created plus one as a string: a newest value of 1700 is stored as
        // "1701", so the next run's startAt(1701) skips that record.
        SharedPreferences.Editor etr = sp.edit();

        //najwiekszy znaleziony timestamp zapisz do SharedPreferences, zeby obsluzyc go w nastepnej petli
        etr.putString("recforuststamp", String.valueOf(list.get(0).timestamp + 1));
        etr.apply();

        // The count is the number of downloaded records, at least one on this path.
        showFinalSnackbar(list.size());
    }

    private void showFinalSnackbar(int itemsAdded)
    {
        String message;
        CustomSnackbar extendedSnackbar;
        Intent bIntent;

        // Chooses among three resources by count: 1 uses the single form, 2 to 4 the second form
        // and any other count the third. For example, 3 gives the 2to4 text with [-value-]
        // replaced by "3", and 12 gives the from5 text with "12".
        if (itemsAdded == 1)
        {
            message = getResources().getString(R.string.newAbbrevsToDBSnackbar_1);
        }
        else if (itemsAdded >= 2 && itemsAdded <= 4)
        {
            message = getResources().getString(R.string.newAbbrevsToDBSnackbar_2to4).replace("[-value-]", String.valueOf(itemsAdded));
        }
        else
        {
            message = getResources().getString(R.string.newAbbrevsToDBSnackbar_from5).replace("[-value-]", String.valueOf(itemsAdded));
        }

        extendedSnackbar =
                new CustomSnackbar(
                        message,
                        7000,
                        CustomSnackbar.INFINITE,
                        "ForUsersSync",
                        UUID.randomUUID().toString(),
                        ActivitiesEnum.ALL_ACTIVITIES);

        // The snackbar is not shown here; SnackService receives it in the intent together with the
        // show-order key.
        bIntent = new Intent(getApplicationContext(), SnackService.class);
        //przekaz klucz, zeby wiadomo bylo co z przekazywanymi obiektami, dac dowolny int, jesli sie je rozroznia od jakichs innych mozliwych intow
        bIntent.putExtra("ServiceOrderKey", SnackService.SnackService_Show_Order);
        bIntent.putExtra("CustSnackEx", extendedSnackbar);
        startService(bIntent);
    }
}
