package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.BillingTools.BillingResult;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {

    ListView lvItems;
    TextView txtNoItems = null;
    Button btnLicence1, btnLicence2, btnLicence3, btnLicence4;

    Intent postInterstitialIntent = null;

    AppState appState = null;
    SearchView searchView = null;

    FirebaseAnalytics firebaseAnalytics;

    String prevKeyword = "";
    int prevFavourite = -1;
    boolean lvShow;

    BillingReceiver.IabBroadcastListener billBroadcastListener;

    boolean buyPremiumButtonClicked = false;

    BillingService billServ;

    BillingReceiver billReceive;

    InterstitialAd mInterstitialAd;

    boolean areAdsDisabled = false;

    public enum AdNetworkType {
        antAdmob,
        antTapForTap,
        antAdWhirl
    }

    boolean redirectionToWiki = false;

    EditText titleBarSearchET;
    ImageButton btnHamburger;   //HAMBURGER MENU
    ImageButton btnArrowBack;   //ARROW_BACK
    ImageButton btn_SearchMode; //VERTICAL 3 DOTS MENU
    ImageView btnVoiceSearch;   //VOICE SEARCH

    ImageView btnQueryRemove;

    DrawerLayout browserDrawerLayout;

    LinearLayout parentLinearLayout;

    DisclaimerDialog disclaimerDialog = null;

    FirebaseDBHelper firebaseDBHelper = null;

    int letterViewWidth;
    int letterViewHeight;

    SpannableString letterSpannable;

    boolean searchCursorVisible;

    InternetConnectionLostReceiver internetConnectionLostReceiver = null;
    GetScreenDimensionsThread getScreenDimensionsThread = null;
    ShowStartsCounterThread showStartsCounterThread = null;

    boolean isAppLeaving = false;

    Cursor cursor = null;

    AlertDialog dlg = null;

    /*BEGIN STANDARD ACTIVITY EVENTS*/

    @Override
    public void onDestroy () {
        showDebugMsg("onDestroy");

        String orient = "none";
        boolean isChangingConfig = false;

        int rotation;
        String rotat;
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        rotation = display.getRotation();

        // ROTATION_0 and ROTATION_180 both count as "portrait", and 90 and 270 both as
        // "landscape"; this maps rotation only and can differ from the configuration orientation
        // read below.
        switch (rotation) {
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

        // Below API 11 isChangingConfig stays false, so slot 2 is always "noChange" and
        // excludeSoonestOnPause is always cleared.
        if (Build.VERSION.SDK_INT >= 11) {
            if (isChangingConfigurations()) {
                isChangingConfig = true;
                Log.d("BrowserActiv", "Badam - Odpalono metode onDestroy() changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            } else {
                isChangingConfig = false;
                Log.d("BrowserActiv", "Badam - Odpalono metode onDestroy(). Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        // The three slots hold orientation, rotation and "Change"/"noChange", in the same order as
        // lastOnPauseParams and lastOnSaveInstanceParams, which the checks below compare slot by
        // slot.
        Storage.getInstance().lastOnDestroyParams[0] = orient;
        Storage.getInstance().lastOnDestroyParams[1] = rotat;
        Storage.getInstance().lastOnDestroyParams[2] = (isChangingConfig ? "Change" : "noChange");

        // A configuration change that lands in portrait after onPause and onSaveInstanceState both
        // recorded landscape with no change sets excludeSoonestOnPause; every other combination
        // clears it, so the flag only survives this one landscape-to-portrait sequence.
        if (isChangingConfig && orient.equals("portrait") && rotat.equals("portrait")) {
            if (Storage.getInstance().lastOnPauseParams[2].equals("noChange") && Storage.getInstance().lastOnSaveInstanceParams[2].equals("noChange")) {
                if (Storage.getInstance().lastOnPauseParams[0].equals("landscape") && Storage.getInstance().lastOnPauseParams[1].equals("landscape")) {
                    if (Storage.getInstance().lastOnSaveInstanceParams[0].equals("landscape") && Storage.getInstance().lastOnSaveInstanceParams[1].equals("landscape")) {
                        Storage.getInstance().excludeSoonestOnPause = true;
                    }
                    else {
                        Storage.getInstance().excludeSoonestOnPause = false;
                    }
                } else {
                    Storage.getInstance().excludeSoonestOnPause = false;
                }
            } else {
                Storage.getInstance().excludeSoonestOnPause = false;
            }
        } else {
            Storage.getInstance().excludeSoonestOnPause = false;
        }

        // The receiver is nulled after unregistering so a second onDestroy on the same instance
        // does not unregister it twice, which would throw.
        if (internetConnectionLostReceiver != null) {
            unregisterReceiver(internetConnectionLostReceiver);
            internetConnectionLostReceiver = null;
        }

        // The worker threads are only asked to stop through their running flag; they are not
        // joined, so they may run briefly after the activity is gone.
        if (getScreenDimensionsThread != null) {
            getScreenDimensionsThread.isThreadRunning = false;
        }

        if (showStartsCounterThread != null) {
            showStartsCounterThread.isThreadRunning = false;
        }

        if (dlg != null) {
            dlg.dismiss();
        }

        super.onDestroy();
    }


    /*END STANDARD ACTIVITY EVENTS*/

    /*BEGIN BUTTONS*/

    //handling buttons actions from license row
    private void OnClickButton(Button btn) {

        if (btn == btnLicence1) {
            OpenAppPage(R.string.url_wiki, false);
        } else if (btn == btnLicence2) {
            OpenAppPage(R.string.url_authors, false);
        } else if (btn == btnLicence3) {
            OpenAppPage(R.string.url_licence, false);
        } else if (btn == btnLicence4) {
            OpenAppPage(R.string.url_ipix, false);
        }
    }


    /*END BUTTONS*/

    /*BEGIN IN-APP PURCHASE ACTIONS*/

    //if the billing service is set up already, we launch the purchase flow
    //otherwise we set up the billing service first
    //if we manage to communicate with Google, we check the inventory (check "premium mode access")
    public void initiatePremiumPurchaseProcess() {

        Log.d("BrowserActiv", "Inicjalizacja mikroplatnosci");

        // billServ.isSetupDone() is called before the null check, so a null billServ throws here
        // instead of reaching the null branch.
        if (!billServ.isSetupDone() || billServ == null) {
            // When setup is not done, a successful setup only queries inventory and marks the
            // button as clicked; the purchase flow is not launched from this path.
            billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(BillingResult result) {
                    Log.d("BrowserActiv", "Setup finished.");

                    if (!result.isSuccess()) {
                        Log.d("BrowserActiv", "Problem setting up in-app billing: " + result);

                        Snackbar.make(browserDrawerLayout, getResources().getString(R.string.cannotConnectToGooglePlay), Snackbar.LENGTH_SHORT).show();

                        return;
                    }

                    // Setup finishes asynchronously, so billServ may have been cleared meanwhile;
                    // nothing else in this callback runs then.
                    if (billServ == null) return;

                    billReceive = new BillingReceiver(billBroadcastListener);

                    buyPremiumButtonClicked = true;

                    Log.d("BrowserActiv", "Setup successful. Querying inventory.");

                    try {
                        billServ.queryInventoryAsync(mGotInventoryListener);
                        Log.d("BrowserActiv", "mGotInventoryListener z setupu");

                    } catch (BillingService.IabAsyncInProgressException e) {
                        Log.d("BrowserActiv", "Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }
        else {
            String payload = "";

            try {
                // The request code 45454 is how the purchase result is told apart from the 45459
                // result used for the web viewer.
                billServ.launchPurchaseFlow(getThisActivity(), "eu.ixtetro.option.adfree", 45454, purchaseFinishedListener, payload);

            } catch (BillingService.IabAsyncInProgressException e) {
                Log.d("BrowserActiv", "Error launching purchase flow. Another async operation in progress.");
            }
        }

    }

    /*END IN-APP PURCHASE ACTIONS*/

    /*BEGIN DISCLAIMER*/

    public void showDisclaimerDialog() {

        // A new dialog is created unless one already exists and is still showing, so repeated
        // calls never stack two dialogs.
        boolean show = true;

        if (disclaimerDialog != null) {

            if (disclaimerDialog.isShowing()) {
                show = false;
            } else {
                show = true;
            }
        }
        if (show) {
            disclaimerDialog = new DisclaimerDialog(getThisActivity(), getSharedPreferences("options", 0));
            disclaimerDialog.show();
        }

    }

    /*END DISCLAIMER*/

    /*BEGIN SEARCHMODE*/

    //turning off the search mode and restoring the first labels.
    //The AppState class needs to be refreshed
    public void DisableSearchMode() {
        showDebugMsg("DisableSearchMode");

        // The keyword and search mode are static on AppState, while IcdSet is reset on this
        // activity's own instance.
        AppState.setKeyword("");
        AppState.GlobalMode = BrowserMode.bmNormal;
        AppState.SearchExact(false);
        appState.IcdSet = 9;
        SetAppContentDescription(R.string.app_name);
    }

    /*END SEARCHMODE*/

    /*BEGIN "BACK" BUTTON*/

    //handling onBackPressed event depending on the status of availability
    @Override
    public void onBackPressed() {

        Log.d("BrowserActiv", "Nacisniecie klawisza back");

        //If the menu is open and we press "back" button, we will get out of the menu.
        if (browserDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            browserDrawerLayout.closeDrawer(Gravity.LEFT);

            // If cursor visible and we press "back" button we turn off the cursor visibility
        } else if (searchCursorVisible) {

            searchCursorVisible = false;
            titleBarSearchET.setCursorVisible(false);
            titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));

            btnVoiceSearch.setVisibility(View.GONE);
            btnArrowBack.setVisibility(View.GONE);
            btnHamburger.setVisibility(View.VISIBLE);

            // With text left in the field the clear and search-mode buttons stay visible so the
            // query can still be used.
            if (titleBarSearchET.getText().toString().length() > 0) {
                btnQueryRemove.setVisibility(View.VISIBLE);
                btn_SearchMode.setVisibility(View.VISIBLE);
            }
            else {
                btnQueryRemove.setVisibility(View.GONE);
                btn_SearchMode.setVisibility(View.GONE);
            }
        }

        //if we are in search mode and
        //we press "back" button, we remove text from edittext
        //and we turn off cursor
        else if (titleBarSearchET.getText().toString().length() > 0) {

            //To imitate user pressing clear query button
            btnQueryRemove.performClick();

            //here we turn off cursor
            titleBarSearchET.setCursorVisible(false);
            searchCursorVisible = false;
            titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
        }

        //if we are not in search mode and not in keyboard mode
        //we are closing app
        else {
            // The shared singletons are cleared only when the app is closed this way, not in
            // onDestroy, so they survive configuration changes.
            firebaseDBHelper.clearInstance();
            UnknownAbbrevsStorage.getInstance().clearInstance();
            Storage.getInstance().clearInstance();

            finish();
        }
    }

    /*END "BACK" BUTTON*/

    /*BEGIN NEIGHBOURING METHODS*/

    //builds a copy of the current state pointing at the given list item
    public AppState GetAppStateFromListItem(ListItem item) {

        // The copy constructor keeps the rest of the current state; only the fields taken from the
        // item are overwritten.
        AppState stateRet = new AppState(appState);

        stateRet.IcdSet = item.getIcdSet();
        stateRet.Category = item.getCategory();
        stateRet.Section = item.getSection();
        stateRet.Subsection = item.getSubsection();
        stateRet.Item = item.getNode();
        stateRet.Key5 = item.getKey5();
        stateRet.Key6 = item.getKey6();
        stateRet.Code = item.getItemKey();
        stateRet.Name = item.getName();

        return stateRet;
    }

    public void DrillDown(int position, String url) {

        // The position indexes getItemList() and must be in range for that list.
        ListItem itemSelected = getItemList().get(position);

        // Analytics is logged only when a search text is present, using that text as the content
        // type.
        if (titleBarSearchET.getText().toString().length() > 0) {
            Bundle logBundle = new Bundle();
            logBundle.putString("content_type", String.valueOf(titleBarSearchET.getText().toString()));
            logBundle.putString("item_id", "0");
            firebaseAnalytics.logEvent("select_content", logBundle);
        }

        DrillDown(itemSelected, true, url);

    }

    public void klikmethod(View view) {

        searchView.setIconified(false);

        lvShow = lvItems.isShown();
        Toast.makeText(getBaseContext(), String.valueOf(lvShow), Toast.LENGTH_SHORT).show();
    }

    private void OpenExternalUrlInAdBrowser(String url, String toolbarLabel) {

        // isAppLeaving is cleared on every call, including when the URL is null or empty and
        // nothing is opened.
        isAppLeaving = false;

        if (url != null) {

            if (url.length() != 0) {

                Intent intent = new Intent(this, AdWebViewer.class);

                intent.putExtra("URL", url);
                intent.putExtra("APPID_ADMOB", getAdNetworkAppId(AdNetworkType.antAdmob));
                intent.putExtra("TOOLBAR_LABEL", toolbarLabel);
                intent.putExtra("IAB_ENABLED", getGoogleIabEnabled() ? 1 : 0);

                // The intent is stored so it can be started after the interstitial closes when the
                // ad is shown instead.
                postInterstitialIntent = intent;

                prepareDataForUnknownAbbrevAsk();

                //Interstitial ad
                if (!areAdsDisabled && shouldShowInterstitial()) {

                    // When no ad is loaded yet the viewer opens at once rather than waiting for
                    // one.
                    if (mInterstitialAd.isLoaded()) {

                        // wikiAfterInterstitial records whether the viewer is to be opened after
                        // the ad rather than directly.
                        UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = true;

                        mInterstitialAd.show();
                    }
                    else {
                        UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = false;

                        startActivityForResult(postInterstitialIntent, 45459);
                    }
                }
                else {
                    UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = false;

                    startActivityForResult(postInterstitialIntent, 45459);
                }
            }
        }
    }

    //depending on the flag, we open the item's url
    //or we prepare the intent for a child item
    public void DrillDown(ListItem item, boolean showItemDetails, String wiki) {

        if (showItemDetails) {

            redirectionToWiki = true;

            OpenExternalUrlInAdBrowser(wiki, item.getItemKey());
        }
        else {

            // The non-detail branch only builds and stores the intent for a child screen of the
            // same activity class; it does not start it.
            Intent intent = new Intent(this, this.getClass());

            AppState appState2go = GetAppStateFromListItem(item);

            appState2go.Mode = BrowserMode.bmNormal;

            appState2go.saveTo(intent);

            postInterstitialIntent = intent;

            postInterstitialIntent.putExtra("letterViewWidth", letterViewWidth);
            postInterstitialIntent.putExtra("letterViewHeight", letterViewHeight);
            postInterstitialIntent.putExtra("letterSpannable", letterSpannable);

            // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition animation when moving to the
            // child screen.
            postInterstitialIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
    }
    /*END NEIGHBOURING METHODS*/

    /*BEGIN SQL METHODS*/

    private String
    ProtectAgainstSqlInject(String input) {
        //As a protection before injection
        //We just double quote the quotes
        //NOT BULLETPROOF anyway
        return input.replace("'", "''");
    }

    private String
    //we select all nodes of type 21
    PreparePopulationQueryV2() {

        String query =
                "select  " +
                        "A.ID1, A.ID2, A.ID3, A.ID4, A.ID5, A.ID6, A.NODE_TYPE, A.NODE_NAME, " +
                        "A.IS_LEAF, A.FAVOURITE, A.URL from ICD A";

        // Only rows of node type 21 are listed, ordered first by ID1 and then by name within each
        // ID1 group.
        query += " where A.NODE_TYPE = " + Integer.toString(21);

        return query + " ORDER BY A.ID1 ASC, A.NODE_NAME COLLATE LOCALIZED ";
    }

    private String
    PreparePopulationQuery() {

        //So, if we populate list with some filters in main list or just particular search result
        //Meaning normal or search mode it's (almost) the same query
        //First we check that we have a query word (this result will be used in last step
        //Second step is checking if we need just distinct list of items
        //it could be both favourite filter or search mode
        //but not one with subcategory selection (in normal mode)
        //Third step is selecting related items with just one additional join
        //Just to check if there are any results more deep inside we need only that
        //Fourth and fifth steps are about getting results limited to right subcategory
        //or get them from database root where everything start

        //Extract info if we are in search mode currently
        boolean SearchResult = false;

        // When the keyword is null, SearchResult stays false just as it does for an empty keyword.
        if (AppState.getKeyword(false) != null) {

            if (AppState.getKeyword(false).length() > 0) {

                SearchResult = true;
            }
            else {

                SearchResult = false;
            }
        }

        //Get ID number of parent element according to app state for both A and B items of db
        String parentChoiceFilterClauseA = appState.getWhereClause(false, "A");
        String parentChoiceFilterClauseB = appState.getWhereClause(false, "B");

        // A non-empty clause gets a leading " and " so it can be appended after an existing
        // condition; a null clause would be appended as the text "null".
        if (parentChoiceFilterClauseA != null) {

            if (parentChoiceFilterClauseA.length() > 0) {

                parentChoiceFilterClauseA = " and " + parentChoiceFilterClauseA;
            }
        }

        if (parentChoiceFilterClauseB != null) {

            if (parentChoiceFilterClauseB.length() > 0) {

                parentChoiceFilterClauseB = " and " + parentChoiceFilterClauseB;
            }
        }

        //To select correspondent level of elements in tree structure list
        int NodeType = appState.getNodeType() + 1;

        //To know if we need the first join at all
        //by looking at appstate for some keys and the first subcategory
        //deeper in the tree - (join for) sub nodes
        String KeyField = appState.getDistinctiveKeyField();

        //To detect the very first requirement - distinct elements
        boolean filteringCriteriaEnabled = SearchResult || AppState.Favourite == 1;

        //So we start the query with detail how to get backwards further on the tree
        String query = "select " +
                (filteringCriteriaEnabled ? "distinct" : "") +
                " A.ID1, A.ID2, A.ID3, A.ID4, A.ID5, A.ID6, A.NODE_TYPE, A.NODE_NAME, " +
                "A.IS_LEAF, A.FAVOURITE, A.URL from ICD A";

        //More preciously we select the first join condition
        if (filteringCriteriaEnabled) {

            query += " join ICD B on ";

            query += " B.NODE_TYPE = 20 ";

            // The join matches A and B on every ID column up to the distinctive key field, e.g.
            // "ID3" joins on ID1, ID2 and ID3; any other value adds no ID condition, leaving only
            // B.NODE_TYPE = 20.
            if (KeyField.compareTo("ID1") == 0) {
                query += " and A.ID1 = B.ID1";
            }
            else if (KeyField.compareTo("ID2") == 0) {
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2";
            }
            else if (KeyField.compareTo("ID3") == 0) {
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2 and A.ID3 = B.ID3";
            }
            else if (KeyField.compareTo("ID4") == 0) {
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2 and A.ID3 = B.ID3 and A.ID4 = B.ID4";
            }
            else if (KeyField.compareTo("ID5") == 0) {
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2 and A.ID3 = B.ID3 and A.ID4 = B.ID4 and A.ID5 = B.ID5";
            }
            else if (KeyField.compareTo("ID6") == 0) {
                query += " and A.ID1 = B.ID1 and A.ID2 = B.ID2 and A.ID3 = B.ID3 and A.ID4 = B.ID4 and A.ID5 = B.ID5 and A.ID6 = B.ID6";
            }

            query += parentChoiceFilterClauseB;
            //Here goes filtering clauses
            if (SearchResult) {

                //to protect against sql injection
                String keywordTmp = ProtectAgainstSqlInject(AppState.getKeyword(true));

                // Exact search matches names that start with the keyword followed by "|", e.g.
                // keyword "ACE" matches "ACE|..." but not "ACEI|...".
                if (!AppState.IsExactSearch()) {
                    query += (" and B.NODE_NAME like '%" + keywordTmp + "%'");
                }
                else {
                    query += (" and B.NODE_NAME like '" + keywordTmp + "|%'");
                }
            }

            if (AppState.Favourite == 1) {
                query += (" and B.FAVOURITE > 0");
            }
        }

        //So here we just select and join entries cooresponding to the A clause provided above
        query += (" where A.NODE_TYPE = " + Integer.toString(NodeType) + parentChoiceFilterClauseA);

        return query + " order by A.NODE_NAME COLLATE LOCALIZED ";

    }

    //Method for flat lists e.g. Favourites or Search result lists
    //forFavouriteBrowser also included in global search result
    private String
    PrepareFlatResultsQuery(boolean forFavouriteBrowser, boolean forIcd9, boolean forIcd10) {

        //Extract info if we are in search mode currently

        boolean SearchResult = false;

        if (AppState.getKeyword(false) != null)
        {
            if (AppState.getKeyword(false).length() > 0) {

                SearchResult = true;
            }
            else {

                SearchResult = false;
            }
        }

        //To select all elements from table here
        String query = "select ID1, ID2, ID3, ID4, ID5, ID6, NODE_TYPE, NODE_NAME, " +
                "IS_LEAF, FAVOURITE, URL from ICD";

        //We process only applicable cases, exploiting this behaviour allows us
        //A) to eradicate special case if any extra filter criteria exists
        //and the other is B) to not putting any redundant where clause to sql string
        if (forFavouriteBrowser || SearchResult) {
            query += " where ";
            boolean proceed = false;

            if (forFavouriteBrowser) {

                // The favourite list keeps only FAVOURITE = 2, while the tree query filters with
                // FAVOURITE > 0.
                query += "FAVOURITE = 2";
                proceed = SearchResult;
            }

            if (SearchResult) {

                String keywordTmp = ProtectAgainstSqlInject(AppState.getKeyword(true));

                if (proceed) {
                    query += " and ";
                }

                if (!AppState.IsExactSearch()) {

                    // With "ad_state" at 1 (also the default) a plain search must match the
                    // keyword before a "|" in the name; otherwise it may match anywhere in the
                    // name.
                    if (Settings.LoadValue(getApplicationContext(), "ad_state", 1) == 1) {
                        query += ("NODE_NAME like '%" + keywordTmp + "%|%'");
                    } else {
                        query += ("NODE_NAME like '%" + keywordTmp + "%'");
                    }
                } else {

                    query += ("NODE_NAME like '" + keywordTmp + "|%'");
                }
            }
        }

        //the node type filter starts the where clause when no other filter was added
        query = query + (forFavouriteBrowser || SearchResult ? " and" : " where") + " NODE_TYPE = 21 ";

        return query + " order by NODE_NAME";

    }

    //get all items from base and fill the ListView with it
    void PopulateItems() {

        // The favourite flag and keyword used for this population are remembered so later calls
        // can tell whether they changed.
        prevFavourite = AppState.Favourite;
        prevKeyword = AppState.getKeyword(false);

        String query = "";

        // bmNormal always uses the flat type-21 query; PreparePopulationQuery is not called here.
        // An unmatched mode leaves the query empty.
        switch (appState.Mode) {
            case bmNormal:

                query = PreparePopulationQueryV2();

                Log.d("QueryNorm", query);
                break;

            case bmFavourite:

                query = PrepareFlatResultsQuery(true, appState.IcdSet == 9, appState.IcdSet == 10);
                break;

            case bmSearch:

                query = PrepareFlatResultsQuery(false, (appState.IcdSet == 9), (appState.IcdSet == 10));

                Log.d("QuerySearch", query);
                break;

            default:
                break;
        }

        // The field is cleared before FlushCursor, so FlushCursor never closes the previous cursor
        // here; a cursor left from an earlier call is dropped without being closed.
        cursor = null;

        try {
            FlushCursor();

            cursor = DatabaseAdapter.Instance().Select(query);
        }
        catch (SQLException sqle) {
            Toast.makeText(getApplicationContext(), sqle.toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        parentLinearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        lvItems = (ListView) findViewById(R.id.lvItems);

        if (cursor != null && cursor.moveToFirst()) {

            //hide info about lack of the records
            txtNoItems.setVisibility(View.GONE);

            PopulateItemsFromCursor(false);

            // The list is shown only when the state has a non-empty code; otherwise its visibility
            // is left unchanged.
            if (!appState.Code.equals("")) {

                lvItems.setVisibility(View.VISIBLE);
            }
        }
        else {
            //hide the listview while no records
            //show info about lack of the records
            if (cursor != null) {
                cursor.close();
            }

            lvItems.setVisibility(View.GONE);

            txtNoItems.setVisibility(View.VISIBLE);

            // An empty result and a null cursor both end up here.
            handleNoResultsFromSearch();
        }
    }

    private void FlushCursor() {

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
    /*END SQL METHODS*/

}
