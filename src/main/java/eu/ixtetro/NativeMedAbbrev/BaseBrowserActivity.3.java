package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;

import java.util.ArrayList;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {

    DrawerLayout browserDrawerLayout;
    InterstitialAd mInterstitialAd;
    boolean searchCursorVisible;

    ListView lvItems;

    ListArrayMaterialAdapter listArrayMaterialAdapter;

    MyRecycler rvItemsGrid;

    private static boolean searchResultsProcessed = true;

    ArrayList<ListItem> itemList9 = null;
    String currentSearchQuery = "";
    AppState appState = null;
    boolean redirectionToWiki = false;
    Bundle myPreviousState = null;
    AskingDialog askingDialog = null;
    DisclaimerDialog disclaimerDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;

    RemoteConfigJSONAsyncTask remoteConfigJSONAsyncTask = null;

    RecyclerView.OnChildAttachStateChangeListener childAttachListener = null;

    boolean isAppLeaving = false;

    /**
     * Rebuilds the header text for the current mode and, only when ForceListRefresh is set, throws
     * away the shown items and repopulates them.
     */
    private void UpdateGui(boolean ForceListRefresh) {

        final TextView txtPath = (TextView)findViewById(R.id.txtPath);

        switch (appState.Mode){
            case bmNormal:
                txtPath.setText(appState.toSpannableString(true, true, false, false));
                SetAppContentDescription(appState.toString());
                break;
            case bmSearch:
                txtPath.setText(getResources().getString(R.string.title_search_results));
                SetAppContentDescription(R.string.title_search_results);
                break;
        }

        if (ForceListRefresh) {
            // the grid shows the top level, the list shows everything below it
            if (appState.Code.equals("")) {
                // Detaching the adapter before clearing itemList9 keeps the view from drawing from
                // a list that is being emptied.
                rvItemsGrid.setAdapter(null);
            } else {
                lvItems.setAdapter(null);
            }


            // itemList9 can still be null before the first population, so it is only cleared when
            // it exists.
            if (itemList9 != null) {
                itemList9.clear();
            }
            // A fresh list is made rather than reusing the cleared one, so anything still holding
            // the old reference keeps an empty list.
            createNewItemList();
            PopulateItems();
        }
    }

    private ArrayList<ListItem> getItemList() {
        return itemList9;
    }

    private ArrayList<ListItem> createNewItemList() {
        itemList9 = new ArrayList<ListItem>();
        return itemList9;
    }

    /**
     * Records pause state into the shared Storage singleton, saves the UI state into
     * myPreviousState and closes open dialogs and the remote config task so none outlive the
     * paused activity.
     */
    @Override
    public void onPause() {
        super.onPause();

        FlushCursor();

        // Status is written under BaseBrowserActivityStatusGuard because other threads read it
        // through the same Storage instance.
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
            Storage.getInstance().baseBrowserActivityStatus = StorageEnum.ACTIVITY_PAUSED;
        }

        // The listener is removed here and has to be attached again on resume, or child attach
        // events stop being handled.
        rvItemsGrid.removeOnChildAttachStateChangeListener(childAttachListener);

        String orient = "none";
        boolean isChangingConfig = false;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        final int rotation = display.getRotation();
        String rotat;

        // Rotation 0 and 180 both count as portrait and 90 and 270 as landscape. This is the
        // display's turn from its natural position, which can disagree with the configuration
        // orientation read below.
        switch (rotation)
        {
            case Surface.ROTATION_0:
                rotat = "portrait";
                break;
            case Surface.ROTATION_90:
                rotat = "landscape";
                break;
            case Surface.ROTATION_180:
                rotat = "portrait";
                break;
            case Surface.ROTATION_270:
                rotat = "landscape";
                break;
            default:
                rotat = "none";
                break;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orient = "portrait";
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orient = "landscape";
        }

        // isChangingConfigurations() exists only from Honeycomb on. Older devices always record
        // "noChange" here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isChangingConfigurations()) {
                // A pause caused by a configuration change such as rotation is not the app
                // leaving, so the flag is reset before it is saved.
                isAppLeaving = false;
                isChangingConfig = true;
            }
        }

        // Slot 0 holds the configuration orientation, slot 1 the display rotation and slot 2
        // whether a configuration change is in progress.
        Storage.getInstance().lastOnPauseParams[0] = orient;
        Storage.getInstance().lastOnPauseParams[1] = rotat;
        Storage.getInstance().lastOnPauseParams[2] = isChangingConfig ? "Change" : "noChange";

        // Stopping the layout manager's scroll wait thread keeps it from scrolling the grid while
        // the activity is paused.
        if  (((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).scrollWaitingThread != null) {
            if  (((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).scrollWaitingThread.isThreadRunning) {
                ((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).scrollWaitingThread.isThreadRunning = false;
            }
        }

        // Returning from the wiki page restores with the search cursor hidden, the drawer closed
        // and app_leaving false, whatever the state was. Only the query text is kept. The flag is
        // one-shot and is cleared here.
        if (redirectionToWiki) {
            redirectionToWiki = false;
            myPreviousState = new Bundle();
            myPreviousState.putBoolean("search_cursor_visibility", false);
            myPreviousState.putString("search_content", currentSearchQuery);
            myPreviousState.putBoolean("hamburger_state", false);
            myPreviousState.putBoolean("app_leaving", false);

            // The adapter's items are copied to Storage under ListArrayMaterialAdapterGuard, the
            // same lock used for every access to that list.
            synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
                Storage.getInstance().setItemsList(this.listArrayMaterialAdapter.getListOfItems());
            }

            if (!Storage.getInstance().excludeSoonestOnPause) {
                synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    if (listArrayMaterialAdapter.getListOfItems().size() > 0) {
                    }
                }
            }
        }
        else {

            myPreviousState = new Bundle();
            myPreviousState.putBoolean("search_cursor_visibility", searchCursorVisible);
            myPreviousState.putString("search_content", currentSearchQuery);
            myPreviousState.putBoolean("hamburger_state", this.browserDrawerLayout.isDrawerOpen(Gravity.LEFT));
            myPreviousState.putBoolean("app_leaving", isAppLeaving);

            synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
            }

            synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
                Storage.getInstance().setItemsList(this.listArrayMaterialAdapter.getListOfItems());
            }

            if (!Storage.getInstance().excludeSoonestOnPause) {
                synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    if (listArrayMaterialAdapter.getListOfItems().size() > 0) {
                    }
                }
            }
        }

        // excludeSoonestOnPause affects only one pause and is cleared after it has been checked
        // above.
        if (Storage.getInstance().excludeSoonestOnPause) {
            Storage.getInstance().excludeSoonestOnPause = false;
        }

        // customDismiss(true) is used instead of dismiss so each dialog's own pause-time dismissal
        // path runs.
        if ((disclaimerDialog != null) && (disclaimerDialog.isShowing())) {
            disclaimerDialog.customDismiss(true);
        }

        if ((askingDialog != null) && (askingDialog.isShowing())) {
            askingDialog.customDismiss(true);
        }

        if ((newAppVersionDialog != null) && (newAppVersionDialog.isShowing())) {
            newAppVersionDialog.customDismiss(true);
        }

        // The remote config download is cancelled only while it is running. Pending or finished
        // tasks are left as they are.
        if ((remoteConfigJSONAsyncTask != null) && (remoteConfigJSONAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
            remoteConfigJSONAsyncTask.cancel(true);
        }
    }

    /**
     * Returns true for ACTION_SEARCH and ACTION_VIEW. For VIEW, the data string becomes an
     * exact-match search keyword, the instance mode and global mode switch to search, and results
     * are marked unprocessed.
     */
    private boolean searchHandled(Intent intent) {
        boolean result = true;

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String query = intent.getDataString();
            AppState.SearchExact(true);
            AppState.setKeyword(query);
            appState.Mode = BrowserMode.bmSearch;
            AppState.GlobalMode = BrowserMode.bmSearch;

            searchResultsProcessed = false;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onNewIntent(Intent intent) {
        searchHandled(intent);
        showDebugMsg("onNewIntent");
    }

    private int instanceId = -1;
    private boolean debugInfo = false;

    /**
     * Does nothing unless debugInfo is set. It also reads appState.Mode, so it needs appState to
     * be non-null.
     */
    private void showDebugMsg(String fnName) {
        if (debugInfo) {
            final String msg = fnName + "() #" + String.valueOf(instanceId) + " MODE:" + ((appState.Mode == BrowserMode.bmNormal) ? "BROWSE" : "SEARCH");
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            Log.i("MEDABR", msg);
        }
    }

    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

}
