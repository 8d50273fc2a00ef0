/*
 * Runs the abbreviation browser screen. onStart opens the local database for the build's language,
 * and onResume calls UpdateGui, which runs an SQL query through PopulateItems and turns the cursor
 * rows into ListItems for the RecyclerView adapter. Each edit of the title-bar search field starts
 * a SearchAsyncTask that filters and ranks the adapter's full list off the UI thread and swaps the
 * visible list back on it. On pause and save the search text, cursor, drawer and app-leaving flags
 * go into a Bundle and the visible rows into the Storage singleton, so onPostResume can rebuild
 * the screen, even in a new instance. Ads, the ads-free purchase, remote config, Facebook likes
 * and the unknown-abbreviation asking flow all share that state. Their callbacks arrive on other
 * threads and are posted back with runOnUiThread, and every list shared with them is touched only
 * under the guard objects in Storage and UnknownAbbrevsStorage.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.facebook.CallbackManager;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.BillingTools.BillingResult;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.BillingTools.InAppItems;
import eu.ixtetro.BillingTools.Purchase;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.json.JSONObject;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.Surface;
import android.widget.Toast;
import com.google.android.gms.ads.AdRequest;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import eu.ixtetro.BillingTools.SKUDetails;
import java.util.HashMap;
import org.json.JSONException;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import android.database.SQLException;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import java.util.List;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.Window;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.util.Locale;
import android.os.Vibrator;
import android.support.v7.widget.LinearLayoutManager;
import eu.ixtetro.BillingTools.Consts;

/**
 * Base for the browser screens. It gets Firebase callbacks through IFirebaseDBHelper and leaves
 * language, ad ids and IAB settings to subclasses through NativeMedAbbrevInterface. Most views are
 * looked up again on every onResume, so their fields are only valid after the first resume.
 *
 * Parent class holding the main functionality of the abbreviation browser screen.
 *
 * Base for the abbreviation browser screens; onPostResume rebuilds the search bar, result list,
 * drawer and pending dialogs from myPreviousState, queryFromVoiceSearch and the Storage /
 * UnknownAbbrevsStorage singletons.
 *
 * Abstract base for the browsing screens. It fills the item list from a database cursor, drives
 * the exit promo dialog, the fallback dialogs for empty searches, voice search results, Facebook
 * like detection and the billing callbacks.
 *
 * Shared base for browser screens: it receives the database helper's result callbacks and turns
 * them into snackbars, the asking dialog or the ask row's credits text. Subclasses supply
 * refreshContent, showAskOffer, prepareDataForUnknownAbbrevAsk and getThisActivity.
 *
 * Base for screens that show the searchable abbreviation list; SearchAsyncTask rebuilds the
 * visible list from the adapter's full list on every query change.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {

    /**
     * Log tag used by the billing listeners; most other log calls in this class write the same
     * text as a literal.
     */
    public static final String TAG = "BrowserActiv";

    private static final String START_COUNTER = "RunMode";
    private static final int EACH_NTH_START = 3;

    // Request code to use when launching the purchase flow
    static final int RC_REQUEST = 45454;
    /**
     * Request code for the AdWebViewer activity. onActivityResult turns it into
     * showAskingPopupWikiReturn, so the next onResume can call showPopup(2).
     */
    static final int AD_WEB_VIEWER_REQUEST = 45459;

    /**
     * Request code handed to the Play services error dialog in showErrorDialog.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    /**
     * Ids passed to showDialog. onCreateDialog turns the first four into a message plus an
     * external search URL, and the last two into purchase-encouraging dialogs.
     * handleNoResultsFromSearch picks one of the first four from the shape of the keyword.
     */
    static final int DLG_SEARCH_ATC = 1;
    static final int DLG_SEARCH_ICD10 = 2;
    static final int DLG_SEARCH_ACRONYM = 3;
    static final int DLG_INSTALL_ICD10 = 4;
    static final int DLG_PREMIUM_VERSION_PURCHASE_1 = 5;
    static final int DLG_PREMIUM_VERSION_PURCHASE_2 = 6;

    // SKU of the ads-free upgrade
    static final String SKU_ADS_FREE = "eu.ixtetro.option.adfree";

    RelativeLayout abbrevsListPreloaderRL;
    TextView activeQuestionTextView;
    RelativeLayout askQuestionLayout;
    ScrollView backgroundImScroll;
    /**
     * Created in onCreate only when GOOGLE_IAB_ENABLED is set; on each billing broadcast it
     * re-queries the inventory through mGotInventoryListener.
     */
    BillingReceiver.IabBroadcastListener billBroadcastListener;
    BillingReceiver billReceive;
    /**
     * Billing helper. Every billing listener treats a null value as "disposed" and returns early
     * without touching the UI.
     */
    BillingService billServ;
    DrawerLayout browserDrawerLayout;
    /**
     * Drawer listener that also receives the search field, the clear button and the voice button
     * from titleBarWidgetsConf, so it can switch them when the drawer opens or closes.
     */
    MyCustomDrawerToggle browserDrawerToggle;
    ImageButton btnArrowBack;
    /**
     * Ask button under the no-results text. showAskOffer decides whether it is shown and enabled;
     * the click handler set in onResume disables it until a callback or showAskOffer enables it
     * again.
     */
    CustomBtnAsk btnAsk;
    Button btnBuyPremium;
    ImageButton btnHamburger;
    Button btnHandle;
    Button btnIcd10;
    Button btnIcd9;
    Button btnIcdBoth;
    Button btnLicence1;
    Button btnLicence2;
    Button btnLicence3;
    Button btnLicence4;
    ImageView btnQueryRemove;
    ImageView btnVoiceSearch;
    ImageButton btn_SearchMode;
    LikeView facebookLikeButton;
    RelativeLayout facebookLikeButtonRL;
    FirebaseAnalytics firebaseAnalytics;
    FirebaseRemoteConfig firebaseRemoteConfig;
    ImageView iconDisclaimer;
    ImageView iconEmail;
    ImageView iconGPlus;
    ImageView iconPrivacyPolicy;
    ImageView iconRate;
    ImageView imgHandle;
    TextView ipixLabel;
    ImageView ipixLogo;
    /**
     * ListView adapter for levels below the root. PopulateItemsFromCursor builds it over the same
     * itemList9 object as listArrayMaterialAdapter.
     */
    ListItemArrayAdapter itemListAdapter;
    TextView labelDisclaimer;
    TextView labelPrivacyPolicy;
    TextView labelRecommend;
    TextView labelReport;
    TextView labelVersion;
    /**
     * Forwarded as extras on the child-level intent built by DrillDown.
     */
    SpannableString letterSpannable;
    int letterViewHeight;
    int letterViewWidth;
    TextView licenseLabel;
    /**
     * Adapter behind rvItemsGrid. It keeps the full list (getListOfAllItems) and the visible,
     * filtered list (getListOfItems). Both the UI thread and SearchAsyncTask read and write these
     * lists, so each access here is wrapped in Storage.ListArrayMaterialAdapterGuard.
     */
    ListArrayMaterialAdapter listArrayMaterialAdapter;
    ListView lvItems;
    boolean lvShow;
    /**
     * Interstitial created in onCreate. Its close listener loads the next ad and then starts
     * postInterstitialIntent.
     */
    InterstitialAd mInterstitialAd;
    TextView noResultsTextView1;
    TextView noResultsTextView2;
    LinearLayout parentLinearLayout;
    TextView purchaseLabel;
    ImageView queryMic;
    /**
     * Defaults handed to Firebase Remote Config before any fetch, so getString on these keys
     * returns a defined value even when the fetch fails.
     */
    Map<String, Object> remoteConfigDefaultValues;
    RelativeLayout rlBtnBuyPremium;
    RelativeLayout rlPurchaseLabel;
    Random rnd;
    Typeface robotoMediumTypeface;
    /**
     * Grid that shows the root-level list. Its layout manager is a MyRecyclerLayoutManager, and
     * onPause, onPostResume and the clear button cast to that type to stop or queue scrolls.
     */
    MyRecycler rvItemsGrid;
    /**
     * Holds densityDpi, written by GetScreenDimensionsThread. adjustHamburgerHeight divides it by
     * 160 to turn dp into pixels.
     */
    float screenDensity;
    /**
     * Kept so that a second tap on the search-mode button dismisses the snackbar still on screen
     * before showing the new one.
     */
    Snackbar searchOptionSnackbar;
    ImageView searchQueryRemove;
    /**
     * Scratch sets for the comparator in sortListBySearchAccuracy. They hold (key, name) pairs of
     * items that the comparator separated by abbreviation statistics or by definition statistics,
     * and are rebuilt on every call.
     */
    Set<Pair<String, String>> sortListAbbrevs;
    Set<Pair<String, String>> sortListDefs;
    /**
     * True until the comparator first meets two items tied on both abbreviation word counts; that
     * moment clears the pairs collected so far, and the candidate search after sorting changes
     * with it.
     */
    boolean sortListFirstCoverSort;
    /**
     * Reset to -1 on each sort.
     */
    int sortListFirstIndex;
    EditText titleBarSearchET;
    Toolbar toolbar;
    TextView tvHamburgerCreated;
    TextView tvHamburgerLicense1;
    TextView tvHamburgerTitle;
    TextView tvHamburgerWiki3;
    Typeface typeface;
    /**
     * One snackbar shared by every Firebase callback, so a new message replaces the one on screen
     * instead of stacking.
     */
    Snackbar unknownAbbrevsSnackbar;
    TextView wikiUrlLabel;

    TextView tvhamburgerWiki1;

    TextView txtNoItems = null;

    TextView textViewTitle = null;
    TextView textViewSubtitle = null;
    TextView creditsTextView = null;

    /**
     * Filled in onStart from the database helper. showStartCounterValue appends it to the start
     * counter and leaves it out while it is empty.
     */
    String installedDatabaseVersion = "";
    /**
     * Rows read by PopulateItemsFromCursor. Both adapters are built over this same list object,
     * and DrillDown(int, String) indexes into it by adapter position.
     */
    ArrayList<ListItem> itemList9 = null;
    /**
     * Copy of Storage.itemsList that onPostResume hands to the adapter when restoring the previous
     * screen.
     */
    ArrayList<ListItem> itemListBeforeDestroy = null;
    /**
     * Written by the search worker thread and read by the UI runnable that it posts; both steps
     * hold ListArrayMaterialAdapterGuard.
     */
    ArrayList<ListItem> finalList = null;
    ImageView imgDiv2 = null;
    TextView tvDisclaimer = null;
    /**
     * Activity to start once an interstitial closes. OpenExternalUrlInAdBrowser and DrillDown set
     * it before any ad can be shown, because onAdClosed reads it.
     */
    Intent postInterstitialIntent = null;
    protected String adUnitID = "";
    boolean abbrevsShown = false;
    SearchView searchView = null;
    MenuItem searchItem = null;
    AutoCompleteTextView actv = null;
    /**
     * Both fields are updated together in onTextChanged. The no-results vibration fires only when
     * the current query is longer than the previous one, that is when a letter was typed rather
     * than deleted.
     */
    String previousSearchQuery = "";
    String currentSearchQuery = "";

    AppState appState = null;

    /**
     * Snapshot of the favourite filter and keyword that produced the current list, taken at the
     * start of PopulateItems.
     */
    String prevKeyword = "";
    int prevFavourite = -1;
    boolean isAdsFree = false;
    /**
     * Set when billing setup finishes in initiatePremiumPurchaseProcess. The next inventory result
     * clears it and launches the purchase flow, so ownership is known before buying.
     */
    boolean buyPremiumButtonClicked = false;
    /**
     * Purchase token of the ads-free SKU as last reported by the inventory; the consume call uses
     * it when consumeOrder is set.
     */
    String tokenToErase = "";
    /**
     * True once the ads-free option is known to be owned, from preferences or from Google Play.
     * OpenExternalUrlInAdBrowser skips the interstitial while it is true.
     */
    boolean areAdsDisabled = false;
    /**
     * Set by DrillDown when a row's page is opened. The next onPause or onSaveInstanceState
     * consumes it and stores a state with the cursor hidden, the drawer closed and app_leaving
     * false.
     */
    boolean redirectionToWiki = false;
    /**
     * Ensures one vibration per run of empty results; a search with results or the clear button
     * resets it.
     */
    boolean noResultsVibrationPerformed = false;
    /**
     * Makes the next onTextChanged call skip starting a search; that call clears it again at its
     * end. onPostResume sets it before each of its two setText calls because each call consumes
     * it, so the list restored from Storage is not refiltered.
     */
    boolean avoidSearching = false;
    /**
     * Screen snapshot taken by onPause, or copied from savedInstanceState in onCreate.
     * onPostResume applies it and sets it back to null.
     */
    Bundle myPreviousState = null;
    /**
     * Holds the best voice match under the key "query" (SearchManager.QUERY) from onActivityResult
     * until onPostResume puts it into the search field.
     */
    Bundle queryFromVoiceSearch = null;
    /**
     * Dialog for the unknown-abbreviation flow. It may also be taken over from
     * UnknownAbbrevsStorage.askingDialog when the screen is rebuilt.
     */
    AskingDialog askingDialog = null;
    DisclaimerDialog disclaimerDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;
    FirebaseDBHelper firebaseDBHelper = null;
    FirebaseLocalDAO firebaseLocalDAO = null;
    /**
     * JSON text read from remote config for this language and market. RemoteConfigJSONAsyncTask
     * parses it and NewAppVersionDialog receives it.
     */
    String remoteJSONString = "";
    String versionNumber = "";
    String thisAppVersionNumber = "";
    ArrayList<String> whatsNewArray = null;
    JSONObject messageObject = null;
    JSONObject whatsNewJSON = null;
    String localeLanguage = "";
    /**
     * At most one parse runs at a time: onPostResume starts a new task only when the previous one
     * is not RUNNING, and onPause cancels a running one.
     */
    RemoteConfigJSONAsyncTask remoteConfigJSONAsyncTask = null;
    CallbackManager fbCallbackManager = null;
    /**
     * Set by onActivityResult for AD_WEB_VIEWER_REQUEST and consumed by the next onResume.
     */
    boolean showAskingPopupWikiReturn = false;
    RecyclerView.OnChildAttachStateChangeListener childAttachListener = null;
    /**
     * Connectivity receiver registered in onCreate and unregistered in onDestroy; this activity is
     * added to it as an observer.
     */
    InternetConnectionLostReceiver internetConnectionLostReceiver = null;
    GetScreenDimensionsThread getScreenDimensionsThread = null;
    /**
     * The latest search task. onTextChanged cancels a running one before it creates the next, so
     * results of an older query are not posted over newer ones.
     */
    SearchAsyncTask searchAsyncTask = null;
    /**
     * Pixel sizes written by GetScreenDimensionsThread. layoutHeightDp is the screen height minus
     * the status bar, in dp, and adjustHamburgerHeight reads it.
     */
    int statusBarHeight = 0;
    int contentViewTop = 0;
    int titleBarHeight = 0;
    int screenWidth = 0;
    int screenHeight = 0;
    int layoutHeight = 0;
    int layoutHeightDp = 0;
    /**
     * False while the activity is being recreated or is opening an in-app browser page. It is
     * saved as app_leaving, and a true value makes the next onPostResume count a new app start.
     */
    boolean isAppLeaving = false;
    /**
     * Cleared while a search runnable rebuilds the adapter's list and set again when it is done.
     */
    boolean itemListAdapterReady = true;
    private AdWrapper adWrapper = null;
    /**
     * Forced to true by setGoogleIabEnabled at the start of onCreate and onResume unless a
     * subclass overrides that method.
     */
    protected boolean GOOGLE_IAB_ENABLED = false;

    /**
     * Number of this instance, taken from the static classInstanceCounter in onCreate; only the
     * debug messages use it.
     */
    private int instanceId = -1;
    private boolean debugInfo = false;

    /**
     * Static, so the search mode survives recreation of the activity. It is stored as ad_state 1
     * for abbreviations only or 2 for abbreviation and name, and PrepareFlatResultsQuery and
     * onTextChanged read that stored value.
     */
    private static boolean searchAbbrevOnly = false;
    /**
     * Static; an ACTION_VIEW intent clears it, and handleNoResultsFromSearch sets it again after
     * it has shown one fallback dialog.
     */
    private static boolean searchResultsProcessed = true;
    private static boolean mOncePerAppStart = true;
    /**
     * Incremented once per onCreate across all instances in the process.
     */
    private static int classInstanceCounter = 0;
    /**
     * Mirrors whether the search field shows its cursor. A tap on the field sets it; back,
     * arrow-back, scrolling and the IME search action clear it. Pause and save store it.
     */
    boolean searchCursorVisible;

    // Thread started by tapping the version label
    ShowStartsCounterThread showStartsCounterThread = null;

    /**
     * Every click gives haptic feedback first; only Button views are passed on to OnClickButton.
     */
    private View.OnClickListener OnClickButtonHandler = new View.OnClickListener() {
        public void onClick(View view) {

            // VIRTUAL_KEY gives the same short buzz as an on-screen key.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (view instanceof Button) {
                OnClickButton((Button) view);
            }

        }
    };

    /**
     * One listener for every drawer label, the IPIX logo and the buy button. It compares the
     * clicked view against each field in turn, and each branch tests different fields, so one
     * click takes at most one branch.
     */
    public View.OnClickListener HamburgerLabelsListener = new View.OnClickListener() {
        public void onClick(View view) {

            int id = 0;

            // The three link labels open fixed URL resources through OpenAppPage.
            if (view == wikiUrlLabel) {
                Log.d("Labele", "Wikipedia");
                id = R.string.url_wiki;
                OpenAppPage(id, false);
            }
            if (view == licenseLabel) {
                Log.d("Labele", "License");
                id = R.string.url_licence;
                OpenAppPage(id, false);
            }
            if (view == ipixLabel  || view == ipixLogo) {
                Log.d("Labele", "IPIX");
                id = R.string.url_ipix;
                OpenAppPage(id, false);
            }
            if (view == labelPrivacyPolicy) {
                id = R.string.url_privacy_policy;
                OpenAppPage(id, false);
            }
            // Writes the shared urlResId field, which btnClickListener also reads for the exit
            // dialog.
            if (view == labelRecommend) {
                Log.d("Labele", "Ocena apki");
                urlResId = R.string.dialog_userexp_link2;
                OpenAppPage(urlResId, true);
            }
            if (view == labelDisclaimer) {

                Log.d("Labele", "Wiki disclaimer");

                // The stored WikiDisc value is read, but the disclaimer dialog is shown whatever
                // it holds.
                final SharedPreferences settings = getSharedPreferences("options", Context.MODE_PRIVATE);
                int WikiDisclaimer = settings.getInt("WikiDisc", 50);

                if (WikiDisclaimer == 100) {
                }
                // showDisclaimerDialog does not open a second copy while one is already on screen.
                showDisclaimerDialog();
            }
            if (view == labelReport) {
                Intent i = new Intent(Intent.ACTION_SEND);
                Resources res = getResources();
                String[] adressList = {res.getString(R.string.ipixSCEmailAddress)};

                // Needed to catch only the email client
                i.putExtra(Intent.EXTRA_EMAIL, adressList);
                // The subject names the language build, for example "Medical Abbreviations EN"
                // when R.string.language is "en". The message/rfc822 type below makes the chooser
                // offer mail apps.
                i.putExtra(Intent.EXTRA_SUBJECT, "Medical Abbreviations " + getLanguageShortcut().toUpperCase());

                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "Send email"));
            }
            // The buy button starts the purchase only when IAB is enabled; otherwise the tap does
            // nothing.
            if (view == btnBuyPremium) {
                if (GOOGLE_IAB_ENABLED) {
                    Log.d("Labele", "Zakup premium");
                    initiatePremiumPurchaseProcess();
                }
            }
            // Three quick taps on the version label show the start counter and the database
            // version for a few seconds. ShowStartsCounterThread measures the time window and
            // counts the taps.
            if (view == labelVersion) {


                // A Java Thread can be started only once, so a finished counter thread is replaced
                // by a new one instead of being restarted. The first tap of a new thread counts as
                // tap one.
                if (showStartsCounterThread == null) {
                    showStartsCounterThread = new ShowStartsCounterThread();
                    showStartsCounterThread.start();
                    showStartsCounterThread.tapNumber++;
                } else {
                    if (!showStartsCounterThread.isThreadRunning) {
                        showStartsCounterThread = new ShowStartsCounterThread();
                        showStartsCounterThread.start();
                        showStartsCounterThread.tapNumber++;
                    } else {
                        // Taps while the thread runs add to its count and restart its 1500-step
                        // window, but only before three taps have been reached; after that
                        // tapSensitive is false and taps are ignored until the thread ends.
                        if (showStartsCounterThread.tapSensitive) {
                            showStartsCounterThread.tapNumber++;
                            showStartsCounterThread.resetDownCounterValue();
                        }
                    }
                }

            }
        }
    };


    /**
     * Cursor of the last PopulateItems query. FlushCursor closes it and sets it to null, and
     * onPause calls FlushCursor.
     */
    Cursor cursor = null;

    /**
     * Promo index chosen by FinishTheApp; EndDialogHide stores it when the user opts out.
     */
    int endDlgId;

    /**
     * Exit promo dialog. btnClickListener and onDestroy dismiss it when it is not null.
     */
    AlertDialog dlg = null;
    int urlResId = 0;
    /**
     * Set by the "don't show again" checkbox and forced true by the yes button.
     */
    boolean showNoMore;

    /**
     * Handles both buttons of the exit promo dialog. Yes opens urlResId and always hides this
     * promo for good; no hides it only when the checkbox was ticked. Both paths end the activity.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The dialog is dismissed first so the window is gone before finish().
            if (dlg != null) {
                dlg.dismiss();
            }

            // Yes marks the promo as done, so it is hidden for good whatever the checkbox says.
            if (v.getId() == R.id.btnYes) {
                Log.d("Zakup", "btnYes");
                showNoMore = true;

                OpenAppPage(urlResId, true);
            }


            // EndDialogHide commits synchronously, so the flag is written before finish() below.
            if (showNoMore) {
                EndDialogHide(endDlgId);
            }

            // Reached for both buttons; the promo dialog is the last step before the activity
            // closes.
            finish();


        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingService.QueryInventoryFinishedListener mGotInventoryListener = new BillingService.QueryInventoryFinishedListener() {
        // Also runs when the buy button triggered setup, and in that case it launches the purchase
        // flow at the end.
        public void onQueryInventoryFinished(BillingResult result, InAppItems inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billServ == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Stays null when the SKU is not owned, which makes isAdsFree false below.
            Purchase adsFreePurchase = null;

            if (inventory.getPurchase(SKU_ADS_FREE) != null) {
                adsFreePurchase = inventory.getPurchase(SKU_ADS_FREE);
                Log.d("zakupy", "Get purchase zwrocilo wartosc niepusta");

                // The token is kept so that a consume request can refer to the owned purchase.
                if (inventory.getPurchase(SKU_ADS_FREE).getToken() != null) {
                    tokenToErase = inventory.getPurchase(SKU_ADS_FREE).getToken();

                    // consumeOrder is one-shot: it is cleared before the consume call, so later
                    // inventory results do not consume again. The raw billing call uses API
                    // version 3, and 0 means success.
                    if (consumeOrder) {
                        consumeOrder = false;
                        int response = 0;

                        try {
                            // The consume call goes straight to the bound billing service with
                            // this package's name.
                            response = billServ.getMService().consumePurchase(3, getPackageName(), tokenToErase);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        if (response == 0)
                            Log.d(TAG, "Successfully consumed sku: ");
                        else {
                            Log.d(TAG, "Error consuming consuming sku ");
                        }
                    }
                }

            } else {
                Log.d("zakupy", "Get purchase zwrocilo wartosc pusta");
            }

            // Ownership needs both an owned purchase and a payload that passes
            // verifyDeveloperPayload.
            isAdsFree = adsFreePurchase != null && verifyDeveloperPayload(adsFreePurchase);

            // An owned ads-free purchase hides the ad frame and the purchase views, and stores
            // Module=128 in the options preferences. checkPremiumOptionInSharedPrefs reads that
            // value on later starts and skips the inventory query.
            if (isAdsFree) {
                Log.d("BrowserActiv", "Wylaczenie reklam na podstawie informacji z google play");
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                // apply() writes in the background; the in-memory value is visible to getInt at
                // once.
                SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Module", 128);
                editor.apply();
                areAdsDisabled = true;

                if (adWrapper != null) {
                    adWrapper.hideAdFrame(R.id.frameAd);
                }

                // The listener may run before onResume has looked up these views, so each is
                // fetched on demand.
                if (purchaseLabel == null) {
                    purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);
                }

                if (btnBuyPremium == null) {
                    btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
                }

                purchaseLabel.setVisibility(View.GONE);
                btnBuyPremium.setVisibility(View.GONE);

                if (rlBtnBuyPremium == null) {
                    rlBtnBuyPremium = (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
                }

                if (rlPurchaseLabel == null) {
                    rlPurchaseLabel = (RelativeLayout) findViewById(R.id.rlPurchaseLabel);
                }

                rlBtnBuyPremium.setVisibility(View.GONE);
                rlPurchaseLabel.setVisibility(View.GONE);

                // Storage outlives this instance, so later AdWrapper instances are created with
                // the ad already hidden.
                Storage.getInstance().isAdHidden = true;
                adWrapper.layout.setVisibility(View.GONE);
            }
            Log.d(TAG, "App is " + (isAdsFree ? "ADS FREE" : "NOT ADS FREE"));

            // The buy button set this flag; the flow starts only after the inventory answer
            // arrives, with an empty developer payload.
            if (buyPremiumButtonClicked == true) {
                buyPremiumButtonClicked = false;
                // The same empty payload is what verifyDeveloperPayload later receives.
                String safetyPayload = "";
                try {
                    billServ.launchPurchaseFlow(getThisActivity(),
                            SKU_ADS_FREE, RC_REQUEST, purchaseFinishedListener, safetyPayload);

                } catch (BillingService.IabAsyncInProgressException e) {
                    Log.d(TAG, "Error launching purchase flow. Another async operation in progress.");
                }


            }

        }
    };

    // Set flag indicating that order wants to be consumed instead simply buying
    boolean consumeOrder = false;

    /**
     * Language code from the resources. It keys the database, the Firebase helper, the
     * remote-config key, the mail subject and the extra voice-recognition language.
     */
    public String getLanguageShortcut() {
        return getResources().getString(R.string.language);
    }

    public boolean getGoogleIabEnabled() {
        return GOOGLE_IAB_ENABLED;
    }

    /**
     * Called at the start of onCreate and onResume, so IAB is treated as enabled unless a subclass
     * overrides this.
     */
    public void setGoogleIabEnabled() {
        GOOGLE_IAB_ENABLED = true;
    }

    /**
     * Hook for subclasses; empty in this class.
     */
    public void setAdUnitID() {
    }

    /**
     * Opens the local database each time the activity becomes visible, before onResume reloads the
     * list from it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Init receives the language code, then the shared instance is opened; later calls in this
        // class reach it through DatabaseAdapter.Instance().
        DatabaseAdapter.Init(this, getLanguageShortcut());
        DatabaseAdapter.Instance().Open();
        DatabaseAdapter.Instance();

        // get installed db version
        installedDatabaseVersion = String.valueOf(DatabaseAdapter.getDbHelper().getInstalledDatabaseVersion());
    }

   // listener that is called upon completion of a purchase
    BillingService.OnIabPurchaseFinishedListener purchaseFinishedListener = new BillingService.OnIabPurchaseFinishedListener() {
        // Called by the billing helper once the purchase flow started with RC_REQUEST returns
        // through handleActivityResult in onActivityResult.
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + "blblblb");

            // if we were disposed of in the meantime, quit.
            if (billServ == null) return;

            // A failed purchase or a failed payload check returns without changing any UI.
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Only the ads-free SKU changes the screen. It hides the ads and purchase views and
            // writes Module=128, like the inventory listener does.
            if (purchase.getSku().equals(SKU_ADS_FREE)) {
                Log.d(TAG, "Wylaczenie reklam po sfinalizowaniu transakcji");
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Module", 128);
                editor.apply();
                areAdsDisabled = true;

                // Storage outlives this instance, so the ad stays hidden for AdWrapper instances
                // created later.
                Storage.getInstance().isAdHidden = true;
                adWrapper.layout.setVisibility(View.GONE);

                if (purchaseLabel == null) {
                    purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);
                }

                if (btnBuyPremium == null) {
                    btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
                }

                purchaseLabel.setVisibility(View.GONE);
                btnBuyPremium.setVisibility(View.GONE);

                if (rlBtnBuyPremium == null) {
                    rlBtnBuyPremium = (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
                }

                if (rlPurchaseLabel == null) {
                    rlPurchaseLabel = (RelativeLayout) findViewById(R.id.rlPurchaseLabel);
                }

                rlBtnBuyPremium.setVisibility(View.GONE);
                rlPurchaseLabel.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Height and width of the whole screen in pixels, for animations that move views across it.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Subclasses supply the ad network app id. The AdMob id goes to AdWrapper and, as APPID_ADMOB,
     * to the in-app browser.
     */
    public abstract String getAdNetworkAppId(AdNetworkType adNetworkType);

    /**
     * The ad networks a subclass may be asked about; this class only ever asks for antAdmob.
     */
    public enum AdNetworkType {
        antAdmob,
        antTapForTap,
        antAdWhirl;
    }

    /**
     * Runs on every return to the foreground. It reloads the list from the database, looks up and
     * wires most views again, restores the title-bar state, connects the Firebase helper and
     * registers the row-attach listener, which onPause removes again.
     */
    @Override
    public void onResume() {
        // debug
        String orient="none";
        // Rotation and orientation are worked out only for the log line below.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        String rotat ;
        // Labels the raw rotation value 0 to 3; 0 and 2 count as portrait and 1 and 3 as
        // landscape, apart from the configuration orientation read below.
        switch(rotation) {
            case 0: rotat = "portrait";
                break;
            case 1: rotat = "landscape";
                break;
            case 2: rotat = "portrait";
                break;
            case 3: rotat = "landscape";
                break;
            default:
                rotat = "none";
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orient = "portrait";
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orient = "landscape";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isChangingConfigurations()) { // true iff activity is destroyed because of changing configurations (e.g. rotation, layout, etc.)
                Log.d("BrowserActiv", "Badam - Odpalono metode onResume() changing configuration. Orientation: " + orient + ". Rotation: " + rotat );
            } else {
                Log.d("BrowserActiv", "Badam - Odpalono metode onResume(). Orientation: " + orient +". Rotation: " + rotat );
            }
        }
        // koniec debug
        super.onResume();
        showDebugMsg("onResume");
        // A new resume starts with the adapter marked ready.
        itemListAdapterReady = true;

        // Both hooks run again because a subclass may change its answer between onCreate and
        // onResume.
        setGoogleIabEnabled();
        setAdUnitID();

        // When the Firebase helper singleton has been cleared (onBackPressed does so at the root),
        // the cached asking data is dropped too, and so is the local dialog reference.
        if (FirebaseDBHelper.isInstanceNull()) {
            UnknownAbbrevsStorage.clearInstance();
            askingDialog = null;
        }

        // Reloads the rows from the database before the views below are fetched again. It relies
        // on rvItemsGrid and lvItems set in onCreate.
        UpdateGui(true);

        // Buttons
        btnLicence1 = (Button) findViewById(R.id.btnLicence1);
        btnLicence2 = (Button) findViewById(R.id.btnLicence2);
        btnLicence3 = (Button) findViewById(R.id.btnLicence3);
        btnLicence4 = (Button) findViewById(R.id.btnLicence4);
        btnHandle = (Button) findViewById(R.id.handle);
        imgHandle = (ImageView) findViewById(R.id.imgHandle);

        // Listeners are set again on every resume because the fields are looked up again above.
        // The handle button shares the license handler but matches none of its branches.
        btnLicence1.setOnClickListener(OnClickButtonHandler);
        btnLicence2.setOnClickListener(OnClickButtonHandler);
        btnLicence3.setOnClickListener(OnClickButtonHandler);
        btnLicence4.setOnClickListener(OnClickButtonHandler);
        btnHandle.setOnClickListener(OnClickButtonHandler);

        // Every result-state view starts hidden; onPostResume and the search tasks then show the
        // ones that apply.
        askQuestionLayout = (RelativeLayout) findViewById(R.id.askQuestionLayout);
        backgroundImScroll = (ScrollView) findViewById(R.id.backgroundImScroll);

        // The no-results text, the credits line, the active-question line and the ask button start
        // hidden on every resume.
        noResultsTextView1 = (TextView) findViewById(R.id.noResultsTextView1);
        noResultsTextView1.setVisibility(View.GONE);
        noResultsTextView2 = (TextView) findViewById(R.id.noResultsTextView2);
        noResultsTextView2.setVisibility(View.GONE);
        creditsTextView = (TextView) findViewById(R.id.creditsTextView);
        creditsTextView.setVisibility(View.GONE);
        activeQuestionTextView = (TextView) findViewById(R.id.activeQuestionTextView);
        activeQuestionTextView.setVisibility(View.GONE);
        btnAsk = (CustomBtnAsk) findViewById(R.id.btnAsk);
        btnAsk.setVisibility(View.GONE);
        // Sends the typed text to the Firebase helper as a new unknown abbreviation after hiding
        // the keyboard and the cursor.
        btnAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden through the focused view's window token; with no focused
                // view there is nothing to hide.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                titleBarSearchET.setCursorVisible(false);
                searchCursorVisible = false;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));

                // Only a non-empty query is submitted, lower-cased, so "ABC" and "abc" are the
                // same request.
                if(titleBarSearchET != null && !titleBarSearchET.getText().toString().isEmpty()) {
                    boolean localHasActiveQuestion;
                    // Disabled until showAskOffer or a database callback enables it again, so a
                    // double tap sends one request.
                    btnAsk.setEnabled(false);
                    // hasActiveQuestion may be written by a database thread, so it is read under
                    // userInfoGuard; 1 tells the helper that the user already has an open
                    // question.
                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        localHasActiveQuestion = (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1);
                    }
                    if (localHasActiveQuestion) {
                        firebaseDBHelper.initializeNewAbbrevAddition(titleBarSearchET.getText().toString().toLowerCase(), true);
                    } else
                        firebaseDBHelper.initializeNewAbbrevAddition(titleBarSearchET.getText().toString().toLowerCase(), false);
                }
            }
        });

        // Drawer labels are looked up again and share HamburgerLabelsListener.
        wikiUrlLabel = (TextView) findViewById(R.id.wikiUrlLabel);
        licenseLabel = (TextView) findViewById(R.id.licenseLabel);
        ipixLabel = (TextView) findViewById(R.id.ipixLabel);
        ipixLogo = (ImageView) findViewById(R.id.ic_ipix_logo);
        labelDisclaimer = (TextView) findViewById(R.id.labelDisclaimer);
        labelRecommend = (TextView) findViewById(R.id.labelRecommend);
        labelReport = (TextView) findViewById(R.id.labelReport);
        labelPrivacyPolicy = (TextView) findViewById(R.id.labelPrivacyPolicy);
        labelVersion = (TextView) findViewById(R.id.labelVersion);
        purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);
        facebookLikeButtonRL = (RelativeLayout)findViewById(R.id.facebookLikeButtonRL);
        abbrevsListPreloaderRL = (RelativeLayout)findViewById(R.id.abbrevsListPreloaderRL);
        tvHamburgerTitle = (TextView)findViewById(R.id.tvHamburgerTitle);
        tvhamburgerWiki1 = (TextView) findViewById(R.id.tvhamburgerWiki1);
        tvHamburgerWiki3 = (TextView) findViewById(R.id.tvHamburgerWiki3);
        tvHamburgerLicense1 = (TextView) findViewById(R.id.tvHamburgerLicense1);
        tvHamburgerCreated = (TextView) findViewById(R.id.tvHamburgerCreated);

        // Every drawer view, including the buy button and the version label, goes through the same
        // listener, which tells them apart by identity.
        wikiUrlLabel.setOnClickListener(HamburgerLabelsListener);
        licenseLabel.setOnClickListener(HamburgerLabelsListener);
        ipixLabel.setOnClickListener(HamburgerLabelsListener);
        ipixLogo.setOnClickListener(HamburgerLabelsListener);
        labelDisclaimer.setOnClickListener(HamburgerLabelsListener);
        labelRecommend.setOnClickListener(HamburgerLabelsListener);
        labelReport.setOnClickListener(HamburgerLabelsListener);
        labelPrivacyPolicy.setOnClickListener(HamburgerLabelsListener);
        btnBuyPremium.setOnClickListener(HamburgerLabelsListener);
        labelVersion.setOnClickListener(HamburgerLabelsListener);

        // robotoMediumTypeface is loaded in onCreate; when the asset failed to load it is null,
        // and setTypeface(null) gives the default face.
        labelReport.setTypeface(robotoMediumTypeface);
        labelRecommend.setTypeface(robotoMediumTypeface);
        labelDisclaimer.setTypeface(robotoMediumTypeface);
        labelPrivacyPolicy.setTypeface(robotoMediumTypeface);
        tvHamburgerTitle.setTypeface(robotoMediumTypeface);
        labelVersion.setTypeface(robotoMediumTypeface);
        purchaseLabel.setTypeface(robotoMediumTypeface);
        tvhamburgerWiki1.setTypeface(robotoMediumTypeface);
        wikiUrlLabel.setTypeface(robotoMediumTypeface);
        tvHamburgerWiki3.setTypeface(robotoMediumTypeface);
        tvHamburgerLicense1.setTypeface(robotoMediumTypeface);
        licenseLabel.setTypeface(robotoMediumTypeface);
        tvHamburgerCreated.setTypeface(robotoMediumTypeface);
        ipixLabel.setTypeface(robotoMediumTypeface);
        noResultsTextView1.setTypeface(robotoMediumTypeface);
        noResultsTextView2.setTypeface(robotoMediumTypeface);
        activeQuestionTextView.setTypeface(robotoMediumTypeface);
        creditsTextView.setTypeface(robotoMediumTypeface);
        btnAsk.setTypeface(robotoMediumTypeface);

        // The containers are looked up only if an earlier path has not already set them.
        if (rlBtnBuyPremium == null)
            rlBtnBuyPremium = (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
        if (rlPurchaseLabel == null)
            rlPurchaseLabel = (RelativeLayout) findViewById(R.id.rlPurchaseLabel);

        // premium
        if (!GOOGLE_IAB_ENABLED) {
            // Without IAB the buy button, the price label and both containers are hidden.
            btnBuyPremium.setVisibility(View.GONE);
            purchaseLabel.setVisibility(View.GONE);
            rlBtnBuyPremium.setVisibility(View.GONE);
            rlPurchaseLabel.setVisibility(View.GONE);
        }
        // like_btn_clicked is 1 once onActivityResult has seen a like, which hides the like button
        // for good; -1 means never recorded.
        int like_btn_clicked = getSharedPreferences("options", MODE_PRIVATE).getInt("like_btn_clicked", -1);
        if (like_btn_clicked == 1)
            facebookLikeButtonRL.setVisibility(View.GONE);

        // Shows the installed version name, for example "v 2.3"; if the package lookup fails the
        // label is left empty.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            labelVersion.setText("v " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            labelVersion.setText("");
        }
        // Stores the current connection status in Storage before the Firebase helper starts,
        // because showAskOffer reads it.
        checkInternetConnection();

// -------- Initialize firebase --------------------------
        firebaseDBHelper = FirebaseDBHelper.getInstance(getLanguageShortcut().toUpperCase(),
                getSharedPreferences("options", MODE_PRIVATE), getApplicationContext());
        // Registers this activity under the name "BaseBrowserActivity"; the helper reports back
        // through the IFirebaseDBHelper methods below.
        firebaseDBHelper.addObserver(this, "BaseBrowserActivity");
        // Drops any observer registered under "FirebaseDBHelper" on the connectivity receiver.
        internetConnectionLostReceiver.removeObserver("FirebaseDBHelper");
        // Random source for the exit promo choice in FinishTheApp.
        rnd = new Random();
        // Ads
        if (adWrapper == null) {
            // Created once per instance; isAdHidden from Storage lets it start hidden when
            // ads-free was already known.
            adWrapper = new AdWrapper(this, getGoogleIabEnabled(), R.id.frameAd, getAdNetworkAppId(AdNetworkType.antAdmob), Storage.getInstance().isAdHidden);
        }
        // Tracker
        if (appState.Section == 0) {    // Home Section
            // Sends a screen view to the analytics tracker only when the root section (0) is
            // shown.
            Tracker t = Analytics.getTracker(this);
            t.setScreenName("Home screen");
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        // The title bar always resumes out of edit mode; onPostResume may turn the cursor back on
        // from the saved state.
        titleBarSearchET.setCursorVisible(false);
        titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
        searchCursorVisible = false;
        // The clear button shows only when there is text to clear.
        if (titleBarSearchET.getText().toString().length() <= 0)
            btnQueryRemove.setVisibility(View.GONE);
        else
            btnQueryRemove.setVisibility(View.VISIBLE);

        // Set after returning from the in-app browser. Launch type 2 lets showPopup skip the popup
        // when the page was opened through an interstitial.
        if (showAskingPopupWikiReturn) {
            showAskingPopupWikiReturn = false;
            showPopup(2); // after return from wiki
        }


        // onNewAnswerPresent reads this status under the same guard to decide whether to show its
        // dialog now or to mark it pending.
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
            Storage.getInstance().baseBrowserActivityStatus = StorageEnum.ACTIVITY_RUNNING;
        }

        // tworzenie child attach listener
        childAttachListener = new RecyclerView.OnChildAttachStateChangeListener()
        {
            // Records the attached row as a (title, explanation) pair in
            // Storage.listOfShownAbbrevs. It then scans the grid's children from the top for the
            // first real row whose pair is in that list and stores it as abbrevShownOnTop.
            // onPostResume and the clear button use that pair to scroll back to the same row after
            // the list is rebuilt.
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Views without both text views are ignored, for example the ask row.
                if (view != null) {
                    TextView abbrevName = (TextView) view.findViewById(R.id.nodeTitle);
                    if (abbrevName != null) {
                        TextView abbrevExplanation = (TextView) view.findViewById(R.id.tvAbbreviation);
                        if (abbrevExplanation != null) {
                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                if (Storage.getInstance().listOfShownAbbrevs == null) {
                                    Storage.getInstance().listOfShownAbbrevs = new ArrayList<>();
                                }
                                Storage.getInstance().listOfShownAbbrevs.add(Pair.create(abbrevName.getText().toString(),abbrevExplanation.getText().toString()));
                            }
                        }
                    }
                }

                // Scans children from index 0. Ask rows (non-empty abbrevsListAskSearchContent)
                // and rows not yet recorded move the index on; the scan stops at the first
                // recorded real row or when the index passes the recorded list's size.
                if (rvItemsGrid != null) {
                    boolean repeatLoop = false;
                    int loopContainerInt = 0;
                    do {
                        repeatLoop = false;
                        if (rvItemsGrid.getChildAt(loopContainerInt) != null) {
                            boolean isViewOfFakeItem = false;
                            // getChildAdapterPosition returns a negative value for a child that is
                            // not bound yet; such a child is not treated as an ask row.
                            int itemIndexInAdapter = rvItemsGrid.getChildAdapterPosition(rvItemsGrid.getChildAt(loopContainerInt));
                            // Item indexes come from the adapter, so its list is read under the
                            // adapter guard.
                            if (itemIndexInAdapter >= 0) {
                                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                                    if (listArrayMaterialAdapter.getListOfItems().get(itemIndexInAdapter).abbrevsListAskSearchContent != null
                                            && !listArrayMaterialAdapter.getListOfItems().get(itemIndexInAdapter).abbrevsListAskSearchContent.equals("")) {
                                        isViewOfFakeItem = true;
                                    }
                                }
                            }
                            // An ask row at the top is skipped so the stored top row is always a
                            // real abbreviation.
                            if (isViewOfFakeItem) {
                                loopContainerInt++;
                                synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                    // Bounds the scan: there cannot be more rows worth checking
                                    // than recorded pairs, plus one.
                                    if (loopContainerInt<=Storage.getInstance().listOfShownAbbrevs.size()) {
                                        repeatLoop = true;
                                    }
                                }
                            } else {
                                // Children without both text views are neither matched nor
                                // skipped, and the scan stops.
                                if (rvItemsGrid.getChildAt(loopContainerInt).findViewById(R.id.nodeTitle) != null
                                        && rvItemsGrid.getChildAt(loopContainerInt).findViewById(R.id.tvAbbreviation) != null) {

                                    TextView abbrevName = (TextView) rvItemsGrid.getChildAt(loopContainerInt).findViewById(R.id.nodeTitle);
                                    TextView abbrevExplanation = (TextView) rvItemsGrid.getChildAt(loopContainerInt).findViewById(R.id.tvAbbreviation);

                                    synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                        // contains works because Pair.equals compares both
                                        // strings.
                                        if (Storage.getInstance().listOfShownAbbrevs.contains(Pair.create(abbrevName.getText().toString(),abbrevExplanation.getText().toString()))) {
                                            Pair<String, String> nStringPair = Pair.create(abbrevName.getText().toString(),abbrevExplanation.getText().toString());
                                            Storage.getInstance().abbrevShownOnTop = nStringPair;
                                        } else {
                                            loopContainerInt++;
                                            // Java monitors are re-entrant, so taking the same
                                            // lock again inside this block does not block.
                                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                                if (loopContainerInt<=Storage.getInstance().listOfShownAbbrevs.size()) {
                                                    repeatLoop = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } while (repeatLoop);
                }
            }

            // Removes the first recorded pair that matches the detached row, then recomputes
            // abbrevShownOnTop with the same top-down scan as on attach.
            @Override
            public void onChildViewDetachedFromWindow(View view) {
                if (view != null) {
                    TextView abbrevName = (TextView) view.findViewById(R.id.nodeTitle);
                    if (abbrevName != null) {
                        TextView abbrevExplanation = (TextView) view.findViewById(R.id.tvAbbreviation);
                        if (abbrevExplanation != null) {
                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                if (Storage.getInstance().listOfShownAbbrevs != null) {
                                    // Only the first matching entry is removed, so a pair recorded
                                    // twice keeps one entry.
                                    for (int i = 0; i < Storage.getInstance().listOfShownAbbrevs.size(); i++) {
                                        if (Storage.getInstance().listOfShownAbbrevs.get(i).first.equals(abbrevName.getText().toString())
                                                && Storage.getInstance().listOfShownAbbrevs.get(i).second.equals(abbrevExplanation.getText().toString())) {
                                            Storage.getInstance().listOfShownAbbrevs.remove(i);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }



                // Same scan as in the attach callback; after a detach the top row has usually
                // changed.
                if (rvItemsGrid != null) {
                    boolean repeatLoop = false;
                    int loopContainerInt = 0;
                    do {
                        repeatLoop = false;
                        if (rvItemsGrid.getChildAt(loopContainerInt) != null) {
                            boolean isViewOfFakeItem = false;
                            int itemIndexInAdapter = rvItemsGrid.getChildAdapterPosition(rvItemsGrid.getChildAt(loopContainerInt));
                            if (itemIndexInAdapter >= 0) {
                                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                                    if (listArrayMaterialAdapter.getListOfItems().get(itemIndexInAdapter).abbrevsListAskSearchContent != null
                                            && !listArrayMaterialAdapter.getListOfItems().get(itemIndexInAdapter).abbrevsListAskSearchContent.equals("")) {
                                        isViewOfFakeItem = true;
                                    }
                                }
                            }
                            if (isViewOfFakeItem) {
                                loopContainerInt++;
                                synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                    if (loopContainerInt<=Storage.getInstance().listOfShownAbbrevs.size()) {
                                        repeatLoop = true;
                                    }
                                }
                            } else {
                                if (rvItemsGrid.getChildAt(loopContainerInt).findViewById(R.id.nodeTitle) != null
                                        && rvItemsGrid.getChildAt(loopContainerInt).findViewById(R.id.tvAbbreviation) != null) {
                                    TextView abbrevName = (TextView) rvItemsGrid.getChildAt(loopContainerInt).findViewById(R.id.nodeTitle);
                                    TextView abbrevExplanation = (TextView) rvItemsGrid.getChildAt(loopContainerInt).findViewById(R.id.tvAbbreviation);
                                    synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                        if (Storage.getInstance().listOfShownAbbrevs.contains(Pair.create(abbrevName.getText().toString(),abbrevExplanation.getText().toString()))) {
                                            Pair<String, String> nStringPair = Pair.create(abbrevName.getText().toString(),abbrevExplanation.getText().toString());
                                            Storage.getInstance().abbrevShownOnTop = nStringPair;
                                        } else {
                                            loopContainerInt++;
                                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                                if (loopContainerInt<=Storage.getInstance().listOfShownAbbrevs.size()) {
                                                    repeatLoop = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } while (repeatLoop);
                }
            }
        };

        // Added on every resume and removed in onPause, so the listener is registered once while
        // the screen is in the foreground.
        rvItemsGrid.addOnChildAttachStateChangeListener(childAttachListener);

        // Sync local firebase DB
        firebaseDBHelper.syncLocalDBAbbrevs(false);
        firebaseDBHelper.syncLocalDBAnswers();
        firebaseDBHelper.syncLocalDBSyncCand();
    }

    /**
     * Sets the path label for the browse mode and, when ForceListRefresh is true, reloads the rows
     * from the database. PopulateItems sets the new adapter after the old one has been detached
     * here.
     */
    private void UpdateGui(boolean ForceListRefresh) {

        final TextView txtPath = (TextView)findViewById(R.id.txtPath);

        // Browse mode shows the tree path of appState; search mode shows a fixed title. Other
        // modes leave the label unchanged.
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

        // Only one of the two views loses its adapter: the one that PopulateItems will fill for
        // the current level.
        if (ForceListRefresh) {
            // the grid shows the top level, the list shows everything below it
            if (appState.Code.equals("")) {
                rvItemsGrid.setAdapter(null);
            } else {
                lvItems.setAdapter(null);
            }


            // Clearing empties the old list for any adapter still holding it; a new list object is
            // then created for PopulateItems to fill.
            if (itemList9 != null) {
                itemList9.clear();
            }
            // The new list must exist before PopulateItems appends rows through getItemList.
            createNewItemList();
            PopulateItems();
        }
    }

    private ArrayList<ListItem> getItemList() {
        return itemList9;
    }

    /**
     * Replaces itemList9 with a new empty list and returns it.
     */
    private ArrayList<ListItem> createNewItemList() {
        itemList9 = new ArrayList<ListItem>();
        return itemList9;
    }

    /**
     * Closes the cursor, marks the activity as paused for the Firebase callbacks and removes the
     * row listener. It stores the screen in myPreviousState for onPostResume of this instance, and
     * the visible rows in Storage, which outlives the instance.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The cursor is closed on every pause; PopulateItems opens a new one on the next resume.
        FlushCursor();

        // From now on onNewAnswerPresent only marks answers as pending instead of showing a
        // dialog.
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
            Storage.getInstance().baseBrowserActivityStatus = StorageEnum.ACTIVITY_PAUSED;
        }

        // Matches the add in onResume, so a paused screen does not change the saved top row.
        rvItemsGrid.removeOnChildAttachStateChangeListener(childAttachListener);

        String orient = "none";
        boolean isChangingConfig = false;

        // Rotation and orientation labels go into Storage.lastOnPauseParams, which onDestroy
        // compares with its own values.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        final int rotation = display.getRotation();
        String rotat;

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

        // isChangingConfigurations exists from API 11; on older versions the flags keep their
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isChangingConfigurations()) {
                // A recreation is not the user leaving, so the next onPostResume does not count a
                // new app start.
                isAppLeaving = false;
                isChangingConfig = true;
            }
        }

        // Three slots: orientation label, rotation label, and "Change" or "noChange".
        Storage.getInstance().lastOnPauseParams[0] = orient;
        Storage.getInstance().lastOnPauseParams[1] = rotat;
        Storage.getInstance().lastOnPauseParams[2] = isChangingConfig ? "Change" : "noChange";

        // Stops a pending scroll loop in the layout manager by clearing its running flag.
        if  (((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).scrollWaitingThread != null) {
            if  (((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).scrollWaitingThread.isThreadRunning) {
                ((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).scrollWaitingThread.isThreadRunning = false;
            }
        }

        // Opening a row's page stores a state with the cursor hidden, the drawer closed and
        // app_leaving false, so coming back neither reopens the keyboard nor counts a new start.
        // The query text is kept.
        if (redirectionToWiki) {
            redirectionToWiki = false;
            myPreviousState = new Bundle();
            myPreviousState.putBoolean("search_cursor_visibility", false);
            myPreviousState.putString("search_content", currentSearchQuery);
            myPreviousState.putBoolean("hamburger_state", false);
            myPreviousState.putBoolean("app_leaving", false);

            // Storage keeps the visible rows across instances; onPostResume refills the adapter
            // from them.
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

            // Normal pause: the real cursor, drawer and leaving flags are stored together with the
            // query.
            myPreviousState = new Bundle();
            myPreviousState.putBoolean("search_cursor_visibility", searchCursorVisible);
            myPreviousState.putString("search_content", currentSearchQuery);
            myPreviousState.putBoolean("hamburger_state", this.browserDrawerLayout.isDrawerOpen(Gravity.LEFT));
            myPreviousState.putBoolean("app_leaving", isAppLeaving);

            synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
            }

            synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
                // The visible rows go to Storage on every pause, not only before a page is opened.
                Storage.getInstance().setItemsList(this.listArrayMaterialAdapter.getListOfItems());
            }

            if (!Storage.getInstance().excludeSoonestOnPause) {
                synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    if (listArrayMaterialAdapter.getListOfItems().size() > 0) {
                    }
                }
            }
        }

        // excludeSoonestOnPause is consumed by one pause.
        if (Storage.getInstance().excludeSoonestOnPause) {
            Storage.getInstance().excludeSoonestOnPause = false;
        }

        // Open dialogs are dismissed while the screen is paused; the delayed runnable in
        // onPostResume shows again any that Storage or UnknownAbbrevsStorage still holds.
        if ((disclaimerDialog != null) && (disclaimerDialog.isShowing())) {
            disclaimerDialog.customDismiss(true);
        }

        if ((askingDialog != null) && (askingDialog.isShowing())) {
            askingDialog.customDismiss(true);
        }

        if ((newAppVersionDialog != null) && (newAppVersionDialog.isShowing())) {
            newAppVersionDialog.customDismiss(true);
        }

        // A running remote-config parse is cancelled; onPostResume can start a new one.
        if ((remoteConfigJSONAsyncTask != null) && (remoteConfigJSONAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
            remoteConfigJSONAsyncTask.cancel(true);
        }
    }

    /**
     * Returns true for ACTION_SEARCH and ACTION_VIEW intents. Only ACTION_VIEW changes state: its
     * data string becomes an exact keyword, the mode switches to search, and
     * searchResultsProcessed is cleared so an empty result shows one fallback dialog.
     */
    private boolean searchHandled(Intent intent) {
        boolean result = true;

        // ACTION_SEARCH is accepted but changes nothing here.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // The data string is used whole as the keyword; with exact search
            // PrepareFlatResultsQuery matches names that begin with it followed by "|".
            String query = intent.getDataString();
            AppState.SearchExact(true);
            AppState.setKeyword(query);
            appState.Mode = BrowserMode.bmSearch;
            AppState.GlobalMode = BrowserMode.bmSearch;

            // Lets handleNoResultsFromSearch show a fallback dialog for this keyword once.
            searchResultsProcessed = false;
        } else {
            // Any other action, including the launcher's MAIN, is reported as not handled.
            result = false;
        }

        return result;
    }

    /**
     * Applies a search or view intent sent to the running instance; it only changes AppState and
     * does not reload the list here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        searchHandled(intent);
        showDebugMsg("onNewIntent");
    }

    /**
     * Shows a toast and a log line only when debugInfo is set; the field starts false.
     */
    private void showDebugMsg(String fnName) {
        if (debugInfo) {
            final String msg = fnName + "() #" + String.valueOf(instanceId) + " MODE:" + ((appState.Mode == BrowserMode.bmNormal) ? "BROWSE" : "SEARCH");
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            Log.i("MEDABR", msg);
        }
    }

    /**
     * Starts loading the next interstitial; the first call is in onCreate and later calls follow
     * each close.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Builds the screen once per instance. It sets up AppState, the SDKs, the title bar, the
     * drawer, the grid, the interstitial, the connectivity receiver, remote config defaults and
     * billing, and decides whether a saved state must be restored. Most work is done before the
     * first onResume, which then reloads the rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String     orient = "none";
        String     rotat = "none";


        // Rotation and orientation are resolved only for the log line below.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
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
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orient = "portrait";
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orient = "landscape";
        }

        // Also clears isAppLeaving on a recreation, so the restart is not counted as a new app
        // start.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (isChangingConfigurations()) {
                isAppLeaving = false;
                Log.d("BrowserActiv", "Badam - Odpalono metode onCreate() changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            } else {
                Log.d("BrowserActiv", "Badam - Odpalono metode onCreate(). Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        // A new instance starts with the adapter marked ready.
        itemListAdapterReady = true;


        // The keyboard stays hidden until the user taps the search field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Both hooks run before super.onCreate because the billing block below depends on
        // GOOGLE_IAB_ENABLED.
        setGoogleIabEnabled();
        setAdUnitID();

        // classInstanceCounter is static, so ids go 1, 2, 3... across recreations in the same
        // process.
        instanceId = ++classInstanceCounter;

        // New instances start in browse mode with ICD set 9 and favourites off; PopulateItems
        // reads these through UpdateGui on the first resume.
        appState = new AppState(this);
        appState.Mode = BrowserMode.bmNormal;
        appState.IcdSet = 9;
        AppState.Favourite = 0;

        // The Facebook SDK must be initialised before the like view is used in onPostResume and
        // before its callback manager gets results.
        FacebookSdk.sdkInitialize(this);
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        fbCallbackManager = CallbackManager.Factory.create();

        AppEventsLogger.activateApp(this);

        // Called for its effect on AppState; the boolean result is not used.
        if(!searchHandled(getIntent())){

        }
        showDebugMsg("onCreate");

        // The activity base runs only after AppState exists and before the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        // The title-bar widgets must be looked up before titleBarWidgetsConf wires them below.
        titleBarSearchET = (EditText) findViewById(R.id.titleBarSearchET);
        btnQueryRemove = (ImageView)  findViewById(R.id.btnQueryRemove);
        btnVoiceSearch = (ImageView) findViewById(R.id.btnVoiceSearch);
        // The voice button starts a recognition activity whose answer comes back to
        // onActivityResult with request code 1121.
        btnVoiceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceRecognition();
            }
        });

        // The toolbar hosts custom views, so its title and navigation icon are cleared, and so are
        // the action bar's.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        toolbar.setNavigationIcon(null);

        // setSupportActionBar must come before getSupportActionBar, which otherwise returns null.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(null);
        actionBar.setIcon(null);

        // Looked up here because setSearchModeState and the drawer toggle need it at once.
        btn_SearchMode = (ImageButton) findViewById(R.id.btn_SearchMode);
        // Also writes ad_state from the static flag, so the stored mode matches the icon after a
        // recreation.
        setSearchModeState((ImageButton) findViewById(R.id.btn_SearchMode), searchAbbrevOnly);

        // The drawer listener is added before any click can open the drawer.
        browserDrawerLayout = (DrawerLayout) findViewById(R.id.browserDrawerLayout);
        // btnHamburger and searchView are still null here; setIcHamburger supplies the hamburger
        // further down.
        browserDrawerToggle = new MyCustomDrawerToggle(btnHamburger, (ImageButton) findViewById(R.id.btn_SearchMode), searchView, this);
        browserDrawerLayout.addDrawerListener(browserDrawerToggle);

        // Rejects surrogate characters and other symbols (e.g. emoji) typed into the search field
        InputFilter titleBarSearchETFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // One rejected character drops the whole inserted chunk, for example pasting "ab"
                // followed by such a symbol inserts nothing. Returning null keeps the input as
                // typed.
                for (int i=start; i<end; i++) {
                    int type = Character.getType(source.charAt(i));
                    if (type == Character.SURROGATE ||
                            type == Character.OTHER_SYMBOL) {
                        // An empty string replaces the whole range start..end.
                        return "";
                    }
                }
                // null tells the framework to accept the text unchanged.
                return null;
            }
        };
        titleBarSearchET.setFilters(new InputFilter[] { titleBarSearchETFilter });

        // Flips the abbreviations-only mode, stores it as ad_state (1 or 2), shows which mode is
        // on, then re-sets the search text so the list is searched again in the new mode.
        btn_SearchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is static, so every instance sees the new mode at once.
                searchAbbrevOnly = !searchAbbrevOnly;
                setSearchModeState(btn_SearchMode, searchAbbrevOnly);

                // Stored for PrepareFlatResultsQuery and onTextChanged, which read ad_state rather
                // than the static flag.
                Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);

                // A snackbar still on screen is dismissed first; all three branches then show the
                // same new message.
                if(searchOptionSnackbar != null) {
                    if (searchOptionSnackbar.isShown()) {
                        searchOptionSnackbar.dismiss();
                        searchOptionSnackbar = Snackbar.make(browserDrawerLayout, getResources().getText(searchAbbrevOnly? R.string.search_only_abbrev: R.string.search_abbrev_and_name), Snackbar.LENGTH_SHORT);
                        searchOptionSnackbar.show();

                    } else {
                        searchOptionSnackbar = Snackbar.make(browserDrawerLayout, getResources().getText(searchAbbrevOnly? R.string.search_only_abbrev: R.string.search_abbrev_and_name), Snackbar.LENGTH_SHORT);
                        searchOptionSnackbar.show();
                    }
                } else {
                    searchOptionSnackbar = Snackbar.make(browserDrawerLayout, getResources().getText(searchAbbrevOnly? R.string.search_only_abbrev: R.string.search_abbrev_and_name), Snackbar.LENGTH_SHORT);
                    searchOptionSnackbar.show();
                }

                // Re-set the query so the results refresh for the new search mode
                String tempQuery = currentSearchQuery;
                // The old query is saved first because setText("") runs onTextChanged, which
                // overwrites currentSearchQuery with the empty string. The two setText calls then
                // run an empty search followed by the real one.
                titleBarSearchET.setText("");
                titleBarSearchET.setText(tempQuery);
                titleBarSearchET.setSelection(tempQuery.length());
            }
        });

        // Must follow the lookups of the search field, the clear, voice and mode buttons and the
        // drawer toggle, which it uses at once. btnHamburger and btnArrowBack are used only inside
        // its listeners, after they are set below.
        titleBarWidgetsConf();

        parentLinearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        // Used for every level below the root; the grid shows the root level.
        lvItems = (ListView) findViewById(R.id.lvItems);

        tvDisclaimer = (TextView) findViewById(R.id.textView1);
        // The disclaimer text is HTML in the resources and is rendered as styled text.
        tvDisclaimer.setText(Html.fromHtml(getString(R.string.content_disclaimer)));

        btnHamburger = (ImageButton) findViewById(R.id.ic_hamburger);
        btnArrowBack = (ImageButton) findViewById(R.id.ic_arrow_back);

        // Gives the drawer toggle the hamburger button, which was still null when the toggle was
        // created.
        browserDrawerToggle.setIcHamburger(btnHamburger);

        // Looked up early because the billing callbacks below change its text and width.
        btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
        purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);

        // Toggles the drawer. Before opening it, the search widgets are hidden so they do not show
        // through the open drawer.
        btnHamburger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(browserDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    Log.d("Drawer", "Zamkniecie menu");
                    browserDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                else {
                    Log.d("Drawer", "Otwarcie menu");
                    // Only the opening path hides these; the drawer toggle receives the same views
                    // from titleBarWidgetsConf.
                    btn_SearchMode.setVisibility(View.GONE);
                    titleBarSearchET.setVisibility(View.INVISIBLE);
                    btnQueryRemove.setVisibility(View.GONE);
                    btnVoiceSearch.setVisibility(View.GONE);

                    browserDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        // Leaves edit mode. It hides the cursor and keyboard, puts the hamburger back in place of
        // the arrow, and for a non-empty query logs it to Analytics with ITEM_ID "0" when there
        // were results and "1" when there were none. It then offers the asking popup.
        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showPopup = false;
                titleBarSearchET.setCursorVisible(false);
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                searchCursorVisible = false;
                btnArrowBack.setVisibility(View.GONE);
                btnHamburger.setVisibility(View.VISIBLE);
                btnVoiceSearch.setVisibility(View.GONE);
                // The clear and mode buttons stay visible only when there is a query.
                if(titleBarSearchET.getText().toString().length() > 0) {
                    btnQueryRemove.setVisibility(View.VISIBLE);
                    btn_SearchMode.setVisibility(View.VISIBLE);
                    showPopup = true;

                    int listValuesCount = 0;

                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listValuesCount = listArrayMaterialAdapter.getListOfItems().size();
                    }

                    // The result count comes from the adapter's visible list, read under its
                    // guard.
                    if(listValuesCount > 0){
                        Bundle bbundle = new Bundle();
                        bbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                        bbundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bbundle);
                    } else {
                        Bundle bbundle = new Bundle();
                        bbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                        bbundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bbundle);
                    }
                } else {
                    btnQueryRemove.setVisibility(View.GONE);
                    btn_SearchMode.setVisibility(View.GONE);
                }

                // Uses the focused view's token; with no focused view the keyboard is assumed
                // closed.
                View v2 = getCurrentFocus();
                if (v2 != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);
                }
                // The asking popup is offered only after a non-empty query.
                if(showPopup) {
                    showPopup(1);
                }
            }
        });

        // On versions above Lollipop the outline provider is removed, so the handle image casts no
        // elevation shadow.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.imgHandle).setOutlineProvider(null);
        }

        // A new instance still holds the initial false here, so the interstitial is created;
        // OpenExternalUrlInAdBrowser checks areAdsDisabled again before showing it.
        if (!areAdsDisabled) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                    // AD_WEB_VIEWER_REQUEST identifies the activity started after an interstitial
                    // closes. postInterstitialIntent must be set before the ad is shown, because
                    // it is read here. A fresh ad is requested first so that the next show has one
                    // loading.
                    startActivityForResult(postInterstitialIntent, AD_WEB_VIEWER_REQUEST);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d("Interstitial", "On Intestitial left application");
                }
            });
            // The first ad starts loading at once so it can be ready for the first page opened.
            requestNewInterstitial();
        }

        // The ICD switch views are not used on this screen, so their fields stay null.
        btnIcd9 = null;
        btnIcd10 = null;
        btnIcdBoth = null;
        imgDiv2 = null;
        txtNoItems = (TextView) findViewById(R.id.txtNoItems);

        // The grid uses the custom layout manager so that onPostResume and the clear button can
        // queue scrolls through setPendingScroll.
        rvItemsGrid = (MyRecycler) findViewById(R.id.rvItemsGrid);
        // The layout manager also gets the activity through getThisActivity.
        rvItemsGrid.setLayoutManager(new MyRecyclerLayoutManager(this, rvItemsGrid, getThisActivity()));
        // 10 is the spacing value handed to SpacesItemDecoration.
        rvItemsGrid.addItemDecoration(new SpacesItemDecoration(10));
        // No change animations; the search code swaps whole lists with notifyDataSetChanged and
        // range updates.
        rvItemsGrid.setItemAnimator(null);

        // Any change of scroll state ends edit mode the way the arrow-back button does, and logs a
        // non-empty query with the same 0/1 result code.
        rvItemsGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Scrolling hides the keyboard so the list has the whole screen.
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                titleBarSearchET.setCursorVisible(false);
                searchCursorVisible = false;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                btnVoiceSearch.setVisibility(View.GONE);
                btnArrowBack.setVisibility(View.GONE);
                btnHamburger.setVisibility(View.VISIBLE);

                // The query is logged on every scroll state change, so a single fling may log it
                // several times.
                if(titleBarSearchET.getText().toString().length() > 0) {
                    int listValuesCount = 0;

                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listValuesCount = listArrayMaterialAdapter.getListOfItems().size();
                    }

                    if(listValuesCount > 0){
                        Bundle bbundle = new Bundle();
                        bbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                        bbundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bbundle);
                    } else {
                        Bundle bbundle = new Bundle();
                        bbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                        bbundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bbundle);
                    }
                }

                // The clear and mode buttons follow the query text, as in the other exits from
                // edit mode.
                if(titleBarSearchET.getText().toString().length() > 0) {
                    btnQueryRemove.setVisibility(View.VISIBLE);
                    btn_SearchMode.setVisibility(View.VISIBLE);

                }else {
                    btnQueryRemove.setVisibility(View.GONE);
                    btn_SearchMode.setVisibility(View.GONE);
                }
            }
        });

        // A missing asset throws here; both typefaces then stay null and the TextViews use the
        // default face.
        try {
            typeface = Typeface.createFromAsset(getAssets(), "DroidSansModif.ttf");
            robotoMediumTypeface = Typeface.createFromAsset(getAssets(), "roboto_medium.ttf");
        } catch (Exception ignored) {
        }

        // Watches connectivity changes; the receiver calls back onInternetConnectionLost and
        // onConnectedToInternet and is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        internetConnectionLostReceiver = new InternetConnectionLostReceiver();
        internetConnectionLostReceiver.addObserver("BaseBrowserActivity", getThisActivity());
        // The receiver is registered with the activity context, so it must be unregistered before
        // the activity is destroyed.
        registerReceiver(internetConnectionLostReceiver, filter);

        // Initialises the mobile ads SDK with the app id resource.
        MobileAds.initialize(this.getApplicationContext()
                , getString(R.string.appID));

        // The same Analytics instance is used for every logEvent call in this class.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Remote config is a process-wide singleton; the fetch happens later in onPostResume.
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Keys are "MedAbbrevs" plus the upper-case language code plus an optional market suffix
        // (Sams or Am). onPostResume reads the key that matches the market name, for example
        // "MedAbbrevsDE" on Google Play.
        remoteConfigDefaultValues = new HashMap<>();
        String remoteConfigKey = "MedAbbrevs";
        remoteConfigDefaultValues.put(remoteConfigKey + "EN", "");
        remoteConfigDefaultValues.put(remoteConfigKey + "ENSams", "");
        remoteConfigDefaultValues.put(remoteConfigKey + "ENAm", "");

        remoteConfigDefaultValues.put(remoteConfigKey + "DE", "");
        remoteConfigDefaultValues.put(remoteConfigKey + "DESams", "");

        remoteConfigDefaultValues.put(remoteConfigKey + "ES", "");
        remoteConfigDefaultValues.put(remoteConfigKey + "ESSams", "");

        remoteConfigDefaultValues.put(remoteConfigKey + "FR", "");
        remoteConfigDefaultValues.put(remoteConfigKey + "FRSams", "");

        remoteConfigDefaultValues.put(remoteConfigKey + "IT", "");

        remoteConfigDefaultValues.put(remoteConfigKey + "RU", "");
        remoteConfigDefaultValues.put(remoteConfigKey + "RUSams", "");

        remoteConfigDefaultValues.put(remoteConfigKey + "PL", "");

        // Default for the key whose value onPostResume copies into secret_search_content; typing
        // exactly that text in the search field sets secret_search.
        remoteConfigDefaultValues.put("sss", "SECRET_SEARCH_KEY_PLACEHOLDER");

        // Defaults must be in place before any getString, including the ones after a failed fetch.
        firebaseRemoteConfig.setDefaults(remoteConfigDefaultValues);

        // Decided once while Storage holds UNKNOWN. isFBLiker returns like_btn_clicked: 1 liked, 0
        // not liked, -1 never recorded. Any other value matches no case and the status stays
        // unknown.
        if(Storage.getInstance().FBLikeStatus == StorageEnum.FB_LIKE_STATUS_UNKNOWN) {
            switch (isFBLiker()) {
                case 1: {
                    Storage.getInstance().FBLikeStatus = StorageEnum.FB_LIKE_STATUS_LIKED;
                    break;
                }
                case 0: {
                    Storage.getInstance().FBLikeStatus = StorageEnum.FB_LIKE_STATUS_UNLIKED;
                    break;
                }
                case -1: {
                    Storage.getInstance().FBLikeStatus = StorageEnum.FB_LIKE_STATUS_UNKNOWN;
                    break;
                }
            }
        }

        // Users who once typed the secret string are tagged with the Analytics user property and
        // flagged in UnknownAbbrevsStorage.
        String userProperty = "";

        SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);

        // secret_search is written by onTextChanged when the stored secret text is typed.
        if(prefs.getBoolean("secret_search", false) == true){
            userProperty = "sss";
            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                UnknownAbbrevsStorage.getInstance().isIpixUser = 1;
            }
        }

        // Passing null clears the property for users without the flag.
        if(userProperty.length() > 0){
            firebaseAnalytics.setUserProperty("myProperty1", userProperty);
        } else {
            firebaseAnalytics.setUserProperty("myProperty1", null);
        }

        // A fixed placeholder selection is logged on every creation.
        Bundle bbundle = new Bundle();
        bbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "_NotAnAbbrev_");
        bbundle.putString(FirebaseAnalytics.Param.ITEM_ID, "_NotAnID_");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bbundle);

        // Computed only while the stored value is negative, so once per Storage lifetime; for
        // example 1920 px at density 3.0 gives 640 dp. onPostResume compares deviceWidthDp with
        // 326.
        if(Storage.getInstance().deviceHeightDp < 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            Storage.getInstance().deviceHeightDp = displayMetrics.heightPixels / displayMetrics.density;
            Storage.getInstance().deviceWidthDp = displayMetrics.widthPixels / displayMetrics.density;

        }

        // Billing is set up only with IAB enabled. On success the setup fetches the price of the
        // ads-free SKU for the buy button, then calls checkPremiumOptionInSharedPrefs.
        if (GOOGLE_IAB_ENABLED) {

            // Re-queries the inventory when a billing broadcast arrives
            billBroadcastListener = new BillingReceiver.IabBroadcastListener() {
                // Billing broadcasts mean the owned items may have changed, so the inventory is
                // queried again.
                @Override
                public void receivedBroadcast() {
                    // Received a broadcast notification that the inventory of items has changed
                    Log.d("BrowserActiv", "Received broadcast notification. Querying inventory.");
                    try {
                        // A query already running makes this throw; the exception is only logged
                        // and no retry follows.
                        billServ.queryInventoryAsync(mGotInventoryListener);
                    } catch (BillingService.IabAsyncInProgressException e) {
                        Log.d("BrowserActiv", "Error querying inventory. Another async operation in progress.");
                    }
                }
            };

            // Looked up again because the setup callbacks below change its text and layout.
            btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);

            Log.d("BrowserActiv", "Creating IAB helper.");
            // The helper gets the key from getPK, which subclasses can override.
            billServ = new BillingService(this, getPK());

            if (!billServ.isSetupDone() || billServ == null) {
                billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(BillingResult result) {

                        // Runs asynchronously once the connection to the billing service is set
                        // up.
                        Log.d("BrowserActiv", "Setup finished.");

                        // Every failure path below gives the button wrap-content width, the
                        // generic label and 13 sp text; only the success path writes the store
                        // price instead.
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.d("BrowserActiv", "Problem setting up in-app billing: " + result);

                            btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                            btnBuyPremium.setTextSize(13);
                            btnBuyPremium.invalidate();
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (billServ == null) {
                            btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                            btnBuyPremium.setTextSize(13);
                            btnBuyPremium.invalidate();
                            return;
                        }

                        // IAB is set up. Query the price of the ad-free option.
                        billReceive = new BillingReceiver(billBroadcastListener);
                        // Asks the bound billing service for the SKU details of one in-app item,
                        // with API version 3. The answer's DETAILS_LIST holds JSON strings, and
                        // the first one is parsed for the price.
                        Bundle skuQueryBundle = new Bundle();
                        Bundle skuDetsBundle = null;
                        ArrayList<String> oneSkuArray = new ArrayList<String>();
                        // Same SKU string as SKU_ADS_FREE.
                        oneSkuArray.add("eu.ixtetro.option.adfree");
                        skuQueryBundle.putStringArrayList("ITEM_ID_LIST", oneSkuArray);

                        // A RemoteException or a null service leaves skuDetsBundle null, which
                        // takes the generic-label path below.
                        try {
                            skuDetsBundle = billServ.getMService().getSkuDetails(3, getPackageName(), "inapp", skuQueryBundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                            btnBuyPremium.setTextSize(13);
                            btnBuyPremium.invalidate();
                        } catch (NullPointerException er) {
                            er.printStackTrace();

                            btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                            btnBuyPremium.setTextSize(13);
                            btnBuyPremium.invalidate();
                        }

                // A bundle without DETAILS_LIST, an empty list or a JSON error all end with the
                // generic label.
                if (skuDetsBundle != null) {
                    if (skuDetsBundle.containsKey("DETAILS_LIST")) {
                        SKUDetails skuDets;
                        // Each list entry is one JSON object describing one SKU.
                        ArrayList<String> responseList = skuDetsBundle.getStringArrayList("DETAILS_LIST");

                        try {
                            // Shows the localized price from the store as the button text, for
                            // example "€1.99".
                            skuDets = new SKUDetails("inapp", responseList.get(0));
                            btnBuyPremium.setText(skuDets.getPrice());
                        } catch (JSONException e) {
                            e.printStackTrace();

                            btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                            btnBuyPremium.setTextSize(13);
                            btnBuyPremium.invalidate();
                        } catch(NullPointerException e) {
                            e.printStackTrace();

                            btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                            btnBuyPremium.setTextSize(13);
                            btnBuyPremium.invalidate();
                        } catch(IndexOutOfBoundsException e) {
                            e.printStackTrace();

                            btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                            btnBuyPremium.setTextSize(13);
                            btnBuyPremium.invalidate();
                        }
                    } else {
                        btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                        btnBuyPremium.setTextSize(13);
                        btnBuyPremium.invalidate();
                    }
                } else {
                    btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                    btnBuyPremium.setTextSize(13);
                    btnBuyPremium.invalidate();
                }

                        // Reset before checkPremiumOptionInSharedPrefs, which sets it to true
                        // again when Module=128 is stored.
                        areAdsDisabled = false;

                        // Either hides the ads from the stored flag or starts the inventory query,
                        // whose listener may hide them.
                        checkPremiumOptionInSharedPrefs();
                    }
                });
            }
        }
        // Hook kept empty in this class.
        runEachNthAppStart();

        // A non-null savedInstanceState means recreation: WikiDiscTemp=100 stops onPostResume from
        // showing the disclaimer again, and the saved values are copied for onPostResume.
        if(savedInstanceState != null) {
            SharedPreferences.Editor eddtr = getSharedPreferences("options", MODE_PRIVATE).edit();
            eddtr.putInt("WikiDiscTemp", 100);
            eddtr.apply();
            // Copied, so later changes to savedInstanceState do not change the values onPostResume
            // applies.
            myPreviousState = new Bundle(savedInstanceState);

        } else {
            myPreviousState = null;
        }

        // Until something says otherwise, pausing from here counts as leaving the app.
        isAppLeaving = true;

    } // onCreate

    /**
     * Rebuilds the screen after every resume. It sets the exclude flags from orientation, restores
     * search text, drawer and rows from myPreviousState and Storage, counts app starts, applies a
     * voice query, shows the disclaimer on first run, fetches remote config once, sizes the ask
     * layout, and re-shows pending dialogs after 500 ms.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Rotation and orientation labels feed the exclude-flag decision below as well as the log.
        String orient="none";
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation=display.getRotation();
        String rotat="";
        switch(rotation) {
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
        }
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            orient="portrait";
        } else if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
            orient="landscape";
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            if(isChangingConfigurations()) {
                Log.d("BrowserActiv", "Badam - Przywrocenie save instance state changing configuration. Orientation: "+orient+". Rotation: "+rotat);
            } else {
                Log.d("BrowserActiv", "Badam - Przywrocenie save instance state. Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        // A portrait configuration with a landscape rotation label sets both exclude flags.
        if(orient.equals("portrait") && rotat.equals("landscape")) {
            Storage.getInstance().excludeSoonestOnSave=true;
            Storage.getInstance().excludeSoonestOnPause=true;
        } else {
            // When only excludeSoonestOnPause is set (onDestroy sets it after a
            // landscape-to-portrait recreation), both flags are kept; in every other case both are
            // cleared.
            if(Storage.getInstance().excludeSoonestOnPause && !Storage.getInstance().excludeSoonestOnSave) {
                //Jeśli to przyszło przez rotację z pauzy to nie wykluczamy elementu z listy
            } else {
                Storage.getInstance().excludeSoonestOnSave=false;
                Storage.getInstance().excludeSoonestOnPause=false;
            }

        }
        // Restores the previous screen from the snapshot saved by onPause or by
        // onSaveInstanceState.
        if(myPreviousState!=null) {
            String stringZPostResume = myPreviousState.getString("search_content");
            Log.d("BrowserActiv", "String z post resume: " + stringZPostResume);
            // Uses the key that both onPause and onSaveInstanceState always write.
            if(stringZPostResume.length()>0) {
                // Set before each setText because every onTextChanged call clears it; both calls
                // then skip the search, so the rows restored below are shown as they were.
                avoidSearching=true;
                titleBarSearchET.setText("");
                avoidSearching=true;
                titleBarSearchET.setText(stringZPostResume);
                titleBarSearchET.setSelection(stringZPostResume.length());
                btn_SearchMode.setVisibility(View.VISIBLE);
            } else {
                titleBarSearchET.setText("");
                btn_SearchMode.setVisibility(View.GONE);
                btnQueryRemove.setVisibility(View.GONE);
                btnVoiceSearch.setVisibility(View.GONE);
            }
            // A drawer that was open when the state was saved is opened again.
            if(myPreviousState.getBoolean("hamburger_state")) {
                browserDrawerLayout.openDrawer(Gravity.LEFT);
            }
            // A return from voice search is not counted as an app start. Otherwise a stored
            // app_leaving true counts one start, false counts none and is removed, and a missing
            // key counts one start.
            if(queryFromVoiceSearch==null) {
                // app_leaving is false when the previous stop was a recreation or a trip to the
                // in-app browser.
                if(myPreviousState.containsKey("app_leaving")) {
                    if (myPreviousState.getBoolean("app_leaving")) {
                        incrementAppStartCounter();
                    } else {
                        myPreviousState.remove("app_leaving");
                    }
                } else {
                    incrementAppStartCounter();
                }
            }
            // Storage.itemsList holds the rows visible at the last pause or save; the adapter's
            // visible list is cleared and refilled from a copy of it.
            if(Storage.getInstance().itemsList!=null) {
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    listArrayMaterialAdapter.getListOfItems().clear();
                }
                // A separate list is built so that the adapter does not share the list object held
                // by Storage.
                itemListBeforeDestroy=new ArrayList<>();
                for(ListItem it:Storage.getInstance().itemsList) {
                    itemListBeforeDestroy.add(it);
                }
                // A non-empty saved list is shown with the grid; an empty one shows the no-results
                // text and the ask offer.
                if(itemListBeforeDestroy.size()>0) {
                    Log.d("Postresume", "Rozmiar poprzedniej listy jest wiekszy od 0");
                    int indexToPositionOn=0;
                    Pair<String,String> abbrevShownOnTop=null;
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {

                    }
                    // abbrevShownOnTop is written by the row-attach listener, so it is copied
                    // under its guard.
                    synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                        if(Storage.getInstance().abbrevShownOnTop!=null) {
                            abbrevShownOnTop=Pair.create(Storage.getInstance().abbrevShownOnTop.first,Storage.getInstance().abbrevShownOnTop.second);
                        }
                    }
                    // Without a top row, or with an empty title or explanation, the rows are
                    // restored without a scroll target.
                    if(abbrevShownOnTop==null) {
                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                            listArrayMaterialAdapter.setListOfItems(itemListBeforeDestroy);
                        }
                    } else {
                        if (abbrevShownOnTop.first.equals("") || abbrevShownOnTop.second.equals("")) {
                            synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                                listArrayMaterialAdapter.setListOfItems(itemListBeforeDestroy);
                            }
                        } else {
                            synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                                // The returned int becomes the pending scroll position, so the row
                                // that was on top is shown on top again.
                                indexToPositionOn = listArrayMaterialAdapter.setListOfItems(itemListBeforeDestroy, abbrevShownOnTop);
                            }
                        }
                    }
                    // The adapter is attached only when the grid has none, for example after
                    // UpdateGui cleared it.
                    if (rvItemsGrid.getAdapter() == null) rvItemsGrid.setAdapter(listArrayMaterialAdapter);
                    rvItemsGrid.getAdapter().notifyDataSetChanged();
                    rvItemsGrid.setVisibility(View.VISIBLE);
                    noResultsTextView1.setVisibility(View.GONE);
                    noResultsTextView2.setVisibility(View.GONE);
                    // false hides the credits line, the active-question line and the ask button.
                    showAskOffer(false);
                    // When the cursor was active and no voice query is pending, the pending scroll
                    // also gets the value 900 as its third argument.
                    boolean cursorActiveOnSave=false;
                    if(myPreviousState.getBoolean("search_cursor_visibility") && queryFromVoiceSearch==null)
                        cursorActiveOnSave=true;
                    if (cursorActiveOnSave) {
                        ((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).setPendingScroll(indexToPositionOn, 0, 900);
                    } else {
                        ((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).setPendingScroll(indexToPositionOn, 0);
                    }
                    // Item 0 carries abbrevsListAskItemPosition for the whole list. A positive
                    // value means an ask row was saved at that index, and the current conditions
                    // decide whether it stays.
                    synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        if(((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(0).abbrevsListAskItemPosition>0) {
                            // -1 or 2 removes the ask row; 1 keeps it but shows the
                            // connection-problem text; 0 leaves it as it is.
                            int fakeItemAddStatus=checkFakeAskItemAddConditions();
                            int fakeItemPosition = ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(0).abbrevsListAskItemPosition;
                                // After the ask row is removed, item 0's markers go back to -1 so
                                // later code sees no ask row.
                                if(fakeItemAddStatus==-1 || fakeItemAddStatus==2) {
                                    //Usuń listę fake asking z listy, bo jest niepotrzebna
                                    ((ListArrayMaterialAdapter)rvItemsGrid.getAdapter()).getListOfItems().remove(fakeItemPosition);
                                    if(((ListArrayMaterialAdapter)rvItemsGrid.getAdapter()).getListOfItems().size()>0) {
                                        ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(0).abbrevsListAskItemPosition = -1;
                                        ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(0).abbrevsListAskItemCandidatePosition = -1;
                                    }
                                    ((ListArrayMaterialAdapter)rvItemsGrid.getAdapter()).notifyItemChanged(fakeItemPosition);

                                } else if(fakeItemAddStatus==1) {
                                    ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(fakeItemPosition).abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                                    ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(fakeItemPosition).abbrevsListAskCurrentAbbrev = null;
                                    ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).notifyItemChanged(fakeItemPosition);
                                }
                        }
                    }
                } else {
                    // An empty saved list still replaces the adapter's list, then the no-results
                    // state is shown.
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listArrayMaterialAdapter.setListOfItems(itemListBeforeDestroy);
                    }
                    rvItemsGrid.setVisibility(View.GONE);
                    noResultsTextView1.setVisibility(View.VISIBLE);
                    noResultsTextView2.setVisibility(View.VISIBLE);
                    showAskOffer(true);
                }
            } else {

                // Nothing saved in Storage: the no-results state is shown and showAskOffer(true)
                // decides about the ask button.
                rvItemsGrid.setVisibility(View.GONE);
                noResultsTextView1.setVisibility(View.VISIBLE);
                noResultsTextView2.setVisibility(View.VISIBLE);
                showAskOffer(true);
            }
            // Re-enters edit mode when the cursor was active at save time and no voice query is
            // pending.
            if(myPreviousState.getBoolean("search_cursor_visibility") && queryFromVoiceSearch==null) {
                titleBarSearchET.setCursorVisible(true);
                titleBarSearchET.setSelection(titleBarSearchET.getText().toString().length());
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                searchCursorVisible =true;
                btnVoiceSearch.setVisibility(View.VISIBLE);
                btnHamburger.setVisibility(View.GONE);
                btnArrowBack.setVisibility(View.VISIBLE);
                // The keyboard is requested only when some view has focus.
                View curr=getCurrentFocus();
                if(curr!=null) {
                    titleBarSearchET.requestFocus();
                    // The keyboard is shown after 200 ms, once the field has taken focus.
                    titleBarSearchET.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(titleBarSearchET, 0);
                        }
                    }, 200);
                }
            } else {
                // Otherwise the title bar goes back to its resting state with the hamburger shown.
                titleBarSearchET.setCursorVisible(false);
                searchCursorVisible =false;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                btnVoiceSearch.setVisibility(View.GONE);
                btnHamburger.setVisibility(View.VISIBLE);
                btnArrowBack.setVisibility(View.GONE);
            }
            // Cleared after use; the next onPause writes a new snapshot.
            myPreviousState=null;
        } else {
            // No snapshot means a fresh start, which is counted unless a voice query is pending.
            if(queryFromVoiceSearch==null) {
                incrementAppStartCounter();
            }
        }
        // The recognised text is put into the field, and onTextChanged runs the search for it,
        // because avoidSearching is false at this point.
        if(queryFromVoiceSearch!=null) {
            String query=queryFromVoiceSearch.getString("query");
            queryFromVoiceSearch=null;
            // Setting the text also updates currentSearchQuery through onTextChanged.
            titleBarSearchET.setText(query);
            titleBarSearchET.setSelection(query.length());
            titleBarSearchET.setCursorVisible(false);
            titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
            searchCursorVisible =false;
            btnVoiceSearch.setVisibility(View.GONE);
            btnQueryRemove.setVisibility(View.VISIBLE);
            btn_SearchMode.setVisibility(View.VISIBLE);
        }

        // WikiDiscTemp=100 marks the disclaimer as shown for this counted start;
        // incrementAppStartCounter puts it back to 50.
        SharedPreferences disclaimerPrefs = getSharedPreferences("options",Context.MODE_PRIVATE);
        int wikiMode=disclaimerPrefs.getInt("WikiDisc",50);
        int wikiModeTemp=disclaimerPrefs.getInt("WikiDiscTemp",50);
        // Shown only while both values are still at their default 50.
        if(wikiMode==50 && wikiModeTemp==50) {
            SharedPreferences.Editor ed=disclaimerPrefs.edit();
            ed.putInt("WikiDiscTemp",100);
            ed.apply();
            showDisclaimerDialog();
        }
        // The like view is set up on every resume; its result comes back through onActivityResult.
        facebookLikeButton=(LikeView) findViewById(R.id.facebookLikeButton);
        facebookLikeButton.setObjectIdAndType("https://www.facebook.com/SampleDeveloperPage", LikeView.ObjectType.PAGE);
        facebookLikeButton.setLikeViewStyle(LikeView.Style.BUTTON);
        // Fetched once per Storage lifetime; the flag is set when the fetch completes, whether it
        // succeeded or not.
        if(!Storage.getInstance().wasRemoteConfigFetched) {
            // 30 is the cache expiration in seconds; a cached result younger than that is reused.
            final Task<Void> fetchTask=firebaseRemoteConfig.fetch(30);
            fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Set on failure too, so a failing fetch is not retried on every resume.
                    Storage.getInstance().wasRemoteConfigFetched=true;
                    // activateFetched makes the fetched values visible to getString; without it
                    // the defaults or older values stay.
                    if(task.isSuccessful()) {
                        boolean updated = firebaseRemoteConfig.activateFetched();
                        if (updated) {
                            Log.d("ZShare", "Fetch zostal aktywowany");
                        }
                    }

                    SharedPreferences preferences = getSharedPreferences("options",Context.MODE_PRIVATE);
                    // The fetched secret text replaces the stored one only when they differ, which
                    // avoids a needless preferences write.
                    String fetchedSecretSearch = firebaseRemoteConfig.getString("sss");
                    String secretSearchFromSharedPrefs = preferences.getString("secret_search_content","");
                    if(!secretSearchFromSharedPrefs.equals(fetchedSecretSearch)) { //Trzeba zaktualizować string sss
                        SharedPreferences.Editor etr = preferences.edit();
                        etr.putString("secret_search_content",fetchedSecretSearch);
                        etr.apply();
                    }

                    // The market name picks the key suffix: Google Play uses none, and the two
                    // other recognised names use Am and Sams. Any other name leaves
                    // remoteJSONString unchanged.
                    String marketName=getResources().getString(R.string.market_name).toLowerCase();
                    if(marketName.contains("google play")) {
                        remoteJSONString=firebaseRemoteConfig.getString("MedAbbrevs"+getLanguageShortcut().toUpperCase());
                    } else if(marketName.contains("amazon")) {
                        remoteJSONString=firebaseRemoteConfig.getString("MedAbbrevs"+getLanguageShortcut().toUpperCase()+"Am");
                    } else if(marketName.contains("samsung apps")) {
                        remoteJSONString=firebaseRemoteConfig.getString("MedAbbrevs"+getLanguageShortcut().toUpperCase()+"Sams");
                    }
                    // The what's-new check runs only when the JSON differs from the copy stored
                    // under rem_con_json.
                    String JSONFromSharedPrefs = preferences.getString("rem_con_json","");
                    if(!remoteJSONString.equals(JSONFromSharedPrefs)) {
                        // A running parse is left to finish rather than started twice.
                        boolean canRunAsyncTask=true;
                        if(remoteConfigJSONAsyncTask!=null) {
                            if(remoteConfigJSONAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                                canRunAsyncTask=false;
                            }
                        }
                        if(canRunAsyncTask) {
                            remoteConfigJSONAsyncTask=new RemoteConfigJSONAsyncTask();
                            remoteConfigJSONAsyncTask.execute();
                        }
                    }

                }
            });

        }

        // The background scroll view is disabled so it does not react to touches.
        backgroundImScroll.setEnabled(false);
        // In landscape the ask layout is 75% of the screen width, or the full width on devices
        // under 326 dp wide; for example 1920 px gives 1440 px. In portrait it wraps its content.
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            // The size bucket is recorded once as 1 small, 2 normal, 3 large or 4 xlarge; 0 means
            // not yet set.
            if(Storage.getInstance().screenSize ==0) {
                int screenSize = getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK;

                switch (screenSize) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        Storage.getInstance().screenSize=1;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        Storage.getInstance().screenSize=2;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        Storage.getInstance().screenSize=3;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        Storage.getInstance().screenSize=4;
                        break;
                }
            }
            // deviceWidthDp was computed in onCreate from the orientation at that time.
            if(Storage.getInstance().deviceWidthDp<326) {
                askQuestionLayout.getLayoutParams().width=width;
            } else {
                askQuestionLayout.getLayoutParams().width=(int)(width*0.75);
            }
        } else if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            // Portrait lets the ask layout size itself.
            askQuestionLayout.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Leaving from here counts as leaving the app until a page or a recreation says otherwise.
        isAppLeaving=true;
        // After 500 ms, dialogs that survived the previous instance are shown again. The asking
        // dialog in UnknownAbbrevsStorage is shown first, then a pending new-answer dialog, the
        // disclaimer and the new-version dialog.
        findViewById(R.id.rvItemsGrid).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog kept in UnknownAbbrevsStorage is taken over unless this activity's
                // own dialog is already on screen.
                if(UnknownAbbrevsStorage.getInstance().askingDialog!=null) {
                    if(askingDialog==null) {
                        askingDialog = UnknownAbbrevsStorage.getInstance().askingDialog;
                        if(!askingDialog.isShowing()) {
                            askingDialog.show();
                        }
                    }  else {
                        if(!askingDialog.isShowing()) {
                            askingDialog = UnknownAbbrevsStorage.getInstance().askingDialog;
                            if(!askingDialog.isShowing()) {
                                askingDialog.show();
                            }
                        }
                    }

                }
                // newAnswerPopupPending is set by onNewAnswerPresent while paused or while another
                // asking dialog was showing; the pending dialog is opened now unless one is
                // already showing.
                if(UnknownAbbrevsStorage.getInstance().newAnswerPopupPending && UnknownAbbrevsStorage.getInstance().answerToNotify!=null && UnknownAbbrevsStorage.getInstance().answerToNotify.size()>0) {
                    if(askingDialog==null) {
                        UnknownAbbrevsStorage.getInstance().newAnswerPopupPending=false;
                        askingDialog=new AskingDialog(getThisActivity(),getSharedPreferences("options",Context.MODE_PRIVATE),firebaseDBHelper);
                        askingDialog.show();
                    } else {
                        if(!askingDialog.isShowing()) {
                            UnknownAbbrevsStorage.getInstance().newAnswerPopupPending=false;
                            askingDialog=new AskingDialog(getThisActivity(),getSharedPreferences("options",Context.MODE_PRIVATE),firebaseDBHelper);
                            askingDialog.show();
                        }
                    }
                }
                // Dialogs kept in Storage are reused and shown only if they are not showing yet.
                if(Storage.getInstance().disclaimerDialog!=null) {
                    disclaimerDialog=Storage.getInstance().disclaimerDialog;
                    if (!disclaimerDialog.isShowing()) {
                        disclaimerDialog.show();
                    }
                }
                // Same reuse rule for the new-version dialog.
                if(Storage.getInstance().newVersionDialog!=null) {
                    newAppVersionDialog=Storage.getInstance().newVersionDialog;
                    if (!newAppVersionDialog.isShowing()) {
                        newAppVersionDialog.show();
                    }
                }
            }
        },500);

    }

    /**
     * Works like onPause. It records the orientation labels for onDestroy, then writes the search
     * text, cursor, drawer and leaving flags into the outgoing bundle and the visible rows into
     * Storage.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Rotation and orientation labels go into lastOnSaveInstanceParams, which onDestroy reads.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        String orient = "none", rotat = "none";
        boolean isChangingConfig = false;

        switch (rotation) {
            case Surface.ROTATION_0:
                rotat = ("portrait");
                break;
            case Surface.ROTATION_90:
                rotat = ("landscape");
                break;
            case Surface.ROTATION_180:
                rotat = ("portrait");
                break;
            case Surface.ROTATION_270:
                rotat = ("landscape");
                break;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            orient = "portrait";
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            orient = "landscape";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // A config change clears isAppLeaving, so the rebuilt instance does not count a new
            // start.
            if (isChangingConfigurations()) {
                isAppLeaving = false;
                isChangingConfig = true;
                Log.d("BrowserActiv", "Badam - Odpalono metode onSaveInstanceState() changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            } else {
                isChangingConfig = false;
                Log.d("BrowserActiv", "Badam - Odpalono metode onSaveInstanceState(). Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        // Same three-slot layout as lastOnPauseParams.
        Storage.getInstance().lastOnSaveInstanceParams[0] = orient;
        Storage.getInstance().lastOnSaveInstanceParams[1] = rotat;
        Storage.getInstance().lastOnSaveInstanceParams[2] = (isChangingConfig) ? ("Change") : ("noChange");

        // Saving after a row's page was opened consumes redirectionToWiki, like onPause does.
        if (redirectionToWiki) {
            redirectionToWiki = false;
            Log.d("BrowserActiv", "Odpalono metode On Save Instance State - przejscie do Wikipedii");
            outState.putBoolean("search_cursor_visibility", false);
            // Unlike onPause, this branch saves an empty query, so a recreated screen starts with
            // an empty search field and the rows from Storage.
            outState.putString("search_content", "");
            outState.putBoolean("hamburger_state", false);
            outState.putBoolean("app_leaving", false);

            synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                Storage.getInstance().setItemsList(listArrayMaterialAdapter.getListOfItems());
            }

            if (!Storage.getInstance().excludeSoonestOnSave) {
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    if (listArrayMaterialAdapter.getListOfItems().size() > 0) {
                    }
                }
            }
        } else {
            // Normal save: the real cursor, query, drawer and leaving flags go into the bundle.
            Log.d("BrowserActiv", "Odpalono metode On Save Instance State");
            outState.putBoolean("search_cursor_visibility", searchCursorVisible);
            // onCreate copies this bundle into myPreviousState and onPostResume restores the query
            // from it.
            outState.putString("search_content", currentSearchQuery);
            outState.putBoolean("hamburger_state", browserDrawerLayout.isDrawerOpen(Gravity.LEFT));
            outState.putBoolean("app_leaving", isAppLeaving);

            synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                Storage.getInstance().setItemsList(listArrayMaterialAdapter.getListOfItems());
            }
            if (!Storage.getInstance().excludeSoonestOnSave) {
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    if (listArrayMaterialAdapter.getListOfItems().size() > 0) {
                    }
                }
            }
        }
        // excludeSoonestOnSave is consumed by one save.
        if (Storage.getInstance().excludeSoonestOnSave) Storage.getInstance().excludeSoonestOnSave = false;

        // The base class runs last, after this class has written its keys.
        super.onSaveInstanceState(outState);
    }

    /*boolean param causes that this method also is checking conditions for showing AskOffer. If it's set to true it checks conditions. If it isn't, the button is hidden.*/
    public void showAskOffer(boolean checkConditions) {
        // false simply hides the offer. true shows it only for abbreviation-shaped text, with the
        // module switched on and the user's credit data loaded.
        if (checkConditions) {
            int result = 0;
            // The offer is judged on the text in the search field at the moment of the call.
            String searchString = titleBarSearchET.getText().toString();
            // Returns 0 only for text of at most 7 characters without spaces that is not blank,
            // has no forbidden sign and is not made only of digits and special signs.
            result = checkFormOfAbbrevConditions(searchString);

            // Any non-zero result hides the whole offer.
            if (result == 0) {
                SharedPreferences options = getSharedPreferences("options", Context.MODE_PRIVATE);
                boolean isUnknownAbbrevsModuleActive = false, isNoInternetConnection = false;
                // A stored value of -1 (missing) or 0 sets the flag, and a set flag hides the
                // whole offer below; any other value lets it show.
                int value = options.getInt("unknown_abbrevs_avail", -1);

                // unknown_abbrevs_avail is read from the options preferences, which the asking
                // flow writes.
                if (value == -1 || value == 0)
                    isUnknownAbbrevsModuleActive = true;

                // -1 in creditsAvailable or in hasActiveQuestion means the data is not loaded yet;
                // that is treated like having no connection.
                if (Storage.getInstance().internetConnectionStatus != StorageEnum.CONNECTED_TO_INTERNET) {
                    isNoInternetConnection = true;
                } else {
                    if (UnknownAbbrevsStorage.getInstance().creditsAvailable == -1) {
                        isNoInternetConnection = true;
                    } else {
                        if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == -1) {
                            isNoInternetConnection = true;
                        }
                    }
                }


                // Module check first, connection second: the no-connection text is shown only when
                // the offer would otherwise be allowed.
                if (!isUnknownAbbrevsModuleActive) {
                    if (!isNoInternetConnection) {
                        // Means - its allowed to ask

                        String creditsText = getResources().getString(R.string.askingCreditsInfo);
                        // Example: with 12 credits the [-value-] marker is replaced by "12", and
                        // the bold, 1.1x span covers those two characters, starting where the
                        // marker began.
                        int startIndex = creditsText.indexOf("[-value-]");
                        // The span ends after the number's digit count, so a three-digit value
                        // gets a three-character span.
                        int endIndex = startIndex + String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable).length();
                        creditsText = creditsText.replace("[-value-]", String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable));
                        SpannableString creditsTextSpannable = new SpannableString(creditsText);
                        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
                        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.1f);
                        // INCLUSIVE_EXCLUSIVE makes text inserted at the span's start take its
                        // style, but not text inserted at its end.
                        creditsTextSpannable.setSpan(styleBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        creditsTextSpannable.setSpan(styleSize, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        creditsTextView.setText(creditsTextSpannable);
                        creditsTextView.setVisibility(View.VISIBLE);

                        // Users with an open question also see that question's abbreviation,
                        // styled the same way.
                        if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1) {
                            // Having a question.
                            String textToShow = getResources().getString(R.string.askingUserAskedNotify);
                            startIndex = textToShow.indexOf("[-value-]");
                            // The span length is the length of myOwnAbbrev, which replaces the
                            // marker.
                            endIndex = startIndex + UnknownAbbrevsStorage.getInstance().myOwnAbbrev.length();
                            textToShow = textToShow.replace("[-value-]", UnknownAbbrevsStorage.getInstance().myOwnAbbrev);
                            SpannableString textToShowSpannable = new SpannableString(textToShow);
                            textToShowSpannable.setSpan(styleBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            textToShowSpannable.setSpan(styleSize, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            activeQuestionTextView.setText(textToShowSpannable);
                            activeQuestionTextView.setVisibility(View.VISIBLE);
                        }

                        // With no credits left the button is shown but disabled; with credits it
                        // is enabled for hasActiveQuestion 0 or 1.
                        if (UnknownAbbrevsStorage.getInstance().creditsAvailable == 0) {
                            btnAsk.setVisibility(View.VISIBLE);
                            btnAsk.setEnabled(false);
                        } else if (UnknownAbbrevsStorage.getInstance().creditsAvailable > 0) {
                            if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1) {
                                btnAsk.setVisibility(View.VISIBLE);
                                btnAsk.setEnabled(true);
                            } else if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 0) {
                                btnAsk.setVisibility(View.VISIBLE);
                                btnAsk.setEnabled(true);
                            }
                        }
                    } else {
                        // Means that user isn't connected to internet and btnAsk should be disabled and appropriate info written.

                        creditsTextView.setText(getResources().getString(R.string.askingDatabaseConnectionProblem));
                        // The credits line shows the connection-problem text and the button stays
                        // visible but disabled.
                        creditsTextView.setVisibility(View.VISIBLE);
                        btnAsk.setVisibility(View.VISIBLE);
                        btnAsk.setEnabled(false);
                    }
                } else {
                    // Means that module for uncovered abbrevs isn't active and just button has to be disappeared.
                    creditsTextView.setVisibility(View.GONE);
                    activeQuestionTextView.setVisibility(View.GONE);
                    btnAsk.setVisibility(View.GONE);
                    btnAsk.setEnabled(true);
                }
            } else {
                // Text that does not look like an abbreviation hides every part of the offer and
                // leaves the button enabled for the next time it is shown.
                creditsTextView.setVisibility(View.GONE);
                activeQuestionTextView.setVisibility(View.GONE);
                btnAsk.setVisibility(View.GONE);
                btnAsk.setEnabled(true);
            }
        } else {
            // Callers pass false when results are present; btnAsk is re-enabled so a later
            // showAskOffer(true) finds it usable.
            creditsTextView.setVisibility(View.GONE);
            activeQuestionTextView.setVisibility(View.GONE);
            btnAsk.setVisibility(View.GONE);
            btnAsk.setEnabled(true);
        }
    }

    /**
     *
     * @return 0 means there is no problem and you can insert. 1 means you cant normal insert because of inet/others. 2 means that insert doesn't matter for uncovered abbrevs only error would be shown.
     */
    public int checkFakeAskItemAddConditions() {
        // Same module and connection rules as showAskOffer, with a lighter input check: 1 to 7
        // characters and no space. For example "abc" with the module on and data loaded gives 0,
        // and "ab cd" gives 2.
        boolean inputConditions;
        int retValue = -1;

        String searchString = titleBarSearchET.getText().toString();
        // The empty string fails this check, so an empty search field gives 2.
        if ((searchString.length() > 0) && (searchString.length() <= 7)) {
            if (!searchString.contains(" ")) {
                inputConditions = true;
            } else {
                inputConditions = false;
            }
        } else {
            inputConditions = false;
        }

        // Input that passes goes on to the module and connection checks; any other input gives 2.
        if (inputConditions) {
            boolean isUnknownAbbrevsModuleActive = false, isNoInternetConnection = false;
            SharedPreferences options = getSharedPreferences("options", Context.MODE_PRIVATE);
            // Same preference key and meaning as in showAskOffer.
            int value = options.getInt("unknown_abbrevs_avail", -1);

            if (value == -1 || value == 0) isUnknownAbbrevsModuleActive = true;

            // Missing connection or unloaded credits or question data gives 1, which keeps the ask
            // row but shows the connection-problem text.
            if (Storage.getInstance().internetConnectionStatus != StorageEnum.CONNECTED_TO_INTERNET) {
                isNoInternetConnection = true;
            } else {
                if (UnknownAbbrevsStorage.getInstance().creditsAvailable == -1) {
                    isNoInternetConnection = true;
                } else {
                    if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == -1) {
                        isNoInternetConnection = true;
                    }
                }
            }

            if (!isUnknownAbbrevsModuleActive) {
                if (!isNoInternetConnection) {
                    retValue = 0;
                } else {
                    retValue = 1;
                }
            } else {
                // A stored module value of -1 or 0 gives 2, the same as unusable input.
                retValue = 2;
            }
        } else {
            // Bad input gives 2, which the search tasks treat as "do not insert an ask row".
            retValue = 2;
        }

        return retValue;
    }

    /**
     *
     * @return 0 - nothing is wrong. 1 - negative condition
     */
    public int checkFormOfAbbrevConditions(String abbrev) {
        // aspects of checking           length of string <= 7
        //                                  no spaces inside abbreviation
        //                                  abbrev has at least 1 character
        //                                  abbrev has no forbidden special signs
        //                                  abbrev isn't only composed from numbers

        boolean firstCondition = true;
        // The length and space rules read the search field; the blank, forbidden-sign and
        // only-digits rules read the abbrev argument.
        boolean secondCondition = true;
        boolean thirdCondition = true;
        boolean fourthCondition = true;
        boolean fifthCondition = true;
        String abbrevOrig = abbrev;
        int returnValue = 0;

        // The lower bound is 0, so only the upper bound of 7 can fail; "abcdefgh" (8 characters)
        // fails.
        if ((titleBarSearchET.getText().toString().length() >= 0) && (titleBarSearchET.getText().toString().length() <= 7)) {
            secondCondition = true;
        } else {
            secondCondition = false;
        }

        // Any space in the field fails, so "ab c" is rejected.
        if (!titleBarSearchET.getText().toString().contains(" ")) {
            firstCondition = true;
        } else {
            firstCondition = false;
        }

        // Text made only of spaces, tabs or newlines fails the third rule.
        String abbrevWithoutWhitespace = abbrevOrig.replace(" ", "");
        abbrevWithoutWhitespace = abbrevWithoutWhitespace.replace("\t", "");
        abbrevWithoutWhitespace = abbrevWithoutWhitespace.replace("\n", "");
        if (abbrevWithoutWhitespace.length() == 0) {
            thirdCondition = false;
        }

        // Each forbidden sign found fails the fourth rule and is also removed from the copy
        // checked by the fifth rule.
        for (String sign : UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS) {
            if (abbrevOrig.contains(sign)) {
                fourthCondition = false;
                abbrevOrig = abbrevOrig.replace(sign, "");
            }
        }

        // All special signs are removed from the copy too, so a text of only signs and digits ends
        // up empty.
        for (String sign : UnknownAbbrevsConsts.UNKNOWN_ALL_SPECIAL_SIGNS) {
            abbrevOrig = abbrevOrig.replace(sign, "");
        }
        // checking if it isn't only composed from numbers
        abbrevOrig = abbrevOrig.replace("0", "");
        // Digits are removed one by one; "123" becomes "" and fails, while "a1" becomes "a" and
        // passes.
        abbrevOrig = abbrevOrig.replace("1", "");
        abbrevOrig = abbrevOrig.replace("2", "");
        abbrevOrig = abbrevOrig.replace("3", "");
        abbrevOrig = abbrevOrig.replace("4", "");
        abbrevOrig = abbrevOrig.replace("5", "");
        abbrevOrig = abbrevOrig.replace("6", "");
        abbrevOrig = abbrevOrig.replace("7", "");
        abbrevOrig = abbrevOrig.replace("8", "");
        abbrevOrig = abbrevOrig.replace("9", "");

        // Whitespace is removed last, so a text of digits and spaces also ends up empty.
        abbrevOrig = abbrevOrig.replace(" ", "");
        abbrevOrig = abbrevOrig.replace("\t", "");
        abbrevOrig = abbrevOrig.replace("\n", "");

        // An empty remainder means there was no letter-like character at all.
        if (abbrevOrig.length() == 0) {
            fifthCondition = false;
        }

        // One failed rule is enough for result 1.
        if (!firstCondition || !secondCondition || !thirdCondition || !fourthCondition || !fifthCondition) {
            returnValue = 1;
        } else {
            returnValue = 0;
        }

        return returnValue;
    }

    /**
     * This method shows popup if it's necessary. It executes only when popup wasn't shown earlier in current session.
     *
     * @param launchType Defines launch type for popup. If it's 2, popup isn't shown when Wikipedia was opened after interstitial.
     */
    public void showPopup(int launchType) {
        // Shows at most one asking dialog per session (wasAskingPopupShown). It prefers, in order,
        // a new answer to report, an unknown abbreviation to ask about, and an answer to rate.
        // Each dialog is built while its lock is held and shown after the lock is released.
        boolean shouldAsk = true, createDialog = false, unknownAbbrevAsking = false, isDataLoading = false;

        // Once any asking dialog has been shown in this session, every later call does nothing.
        if (!UnknownAbbrevsStorage.getInstance().wasAskingPopupShown) {
            // wikiAfterInterstitial is set by OpenExternalUrlInAdBrowser and read under
            // loadingGuard, since other threads may write it.
            if (launchType == 2) {
                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                    if (UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial == true) {
                        shouldAsk = false;
                    } else {
                        shouldAsk = true;
                    }
                }
            }

            // So asking popup should be shown. Start to check conditions.
            if (shouldAsk) {
                // start records that a dialog was built, so show() can be called outside the lock.
                boolean start = false;
                // Locks are taken in the order answerToNotifyGuard then loadingGuard.
                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                        isDataLoading = UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck;
                    }
                    // A new answer is reported only when no check for new answers is still loading
                    // and there is at least one answer.
                    if (!isDataLoading && UnknownAbbrevsStorage.getInstance().answerToNotify != null && UnknownAbbrevsStorage.getInstance().answerToNotify.size() > 0) {
                        // There is a new answer to notify about.
                        createDialog = true;

                        // By setting this flag we block showing more popups
                        UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
                        askingDialog = new AskingDialog(getThisActivity(), getSharedPreferences("options", Context.MODE_PRIVATE), firebaseDBHelper);
                        start = true;
                    }
                }
                // Showing happens outside the lock so that dialog code that needs these locks does
                // not wait on this thread.
                if (start) {
                    askingDialog.show();
                }

                // While data for the asking dialog is still loading, neither the ask nor the rate
                // dialog is offered.
                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                    isDataLoading = UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk;
                }
                // The unknown-abbreviation dialog is skipped when a new-answer dialog was built
                // above.
                if (!isDataLoading && !createDialog) {
                    start = false;
                    // abbrevToAskFor is filled by the helper's loadDataForUnknownAbbrevAsk; a
                    // non-empty value becomes the asking dialog.
                    synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard) {
                        if (!UnknownAbbrevsStorage.getInstance().abbrevToAskFor.isEmpty()) {
                            unknownAbbrevAsking = true;
                            UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
                            askingDialog = new AskingDialog(getThisActivity(), getSharedPreferences("options", Context.MODE_PRIVATE), firebaseDBHelper, UnknownAbbrevsStorage.getInstance().abbrevToAskFor);
                            start = true;
                        }
                    }
                    if (start) {
                        askingDialog.show();
                    }

                    // The rate dialog needs answerToAskFor and is skipped when the ask dialog was
                    // chosen.
                    if (UnknownAbbrevsStorage.getInstance().answerToAskFor != null && !unknownAbbrevAsking) {
                        start = false;

                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                            if (UnknownAbbrevsStorage.getInstance().answerToAskFor.size() > 0) {
                                UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
                                // The map carries the answer text under "AnswerContent" and the
                                // abbreviation under "AbbrevName".
                                String answer = UnknownAbbrevsStorage.getInstance().answerToAskFor.get("AnswerContent");
                                askingDialog = new AskingDialog(getThisActivity(), getSharedPreferences("options", Context.MODE_PRIVATE), firebaseDBHelper, UnknownAbbrevsStorage.getInstance().answerToAskFor.get("AbbrevName"), answer);
                                start = true;
                            }
                        }
                        if (start) {
                            askingDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts loading data for asking about unknown abbreviations when the user is active and such data is neither loaded nor being loaded.
     * When data starts being fetched it sends information about it to storage so database isn't called over and over again.
     */
    public void prepareDataForUnknownAbbrevAsk() {
        // Service availability 1 means the user may take part; any other value returns early.
        boolean userIsActive = false, dataAlreadyLoaded = false, startLoading = false;


        // Availability is written by the Firebase helper, so it is read under userInfoGuard.
        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1) {
                userIsActive = true;
            }
        }

        if (!userIsActive) {
            Log.d("Problem45", "User nieaktywny");
            return;
        }

        // Already having an abbreviation to ask about, or an answer to rate, counts as data
        // already loaded.
        synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard) {
            if (UnknownAbbrevsStorage.getInstance().abbrevToAskFor != null && !UnknownAbbrevsStorage.getInstance().abbrevToAskFor.isEmpty()) {
                dataAlreadyLoaded = true;
            }
        }
        // A non-null but empty answer map does not count as loaded.
        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
            if (UnknownAbbrevsStorage.getInstance().answerToAskFor != null) {
                if (UnknownAbbrevsStorage.getInstance().answerToAskFor.size() > 0) {
                    dataAlreadyLoaded = true;
                }
            }
        }

        // The loading flag is checked and set in one locked block, so two callers cannot both
        // start a load.
        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
            if (!UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk && !dataAlreadyLoaded) {
                UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = true;
                startLoading = true;
            }
        }

        // The Firebase call runs outside the lock; the helper is expected to clear the flag when
        // it is done.
        if (startLoading) {
            Log.d("Problem45", "Odpalenie metody");
            firebaseDBHelper.loadDataForUnknownAbbrevAsk();
        }
    }

    /**
     * Starts checking for new answers when the user is active, no such check is running and the asking popup wasn't shown yet.
     * When data starts being fetched it sends information about it to storage so database isn't called over and over again.
     */
    public void prepareDataForNewAnswerCheck() {
        // Same check-and-set pattern as prepareDataForUnknownAbbrevAsk, but it is also skipped
        // once an asking popup has been shown in this session.
        boolean userIsActive = false, startLoading = false;

        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1) {
                userIsActive = true;
            }
        }
        if (!userIsActive) return;
        // The check and the set happen under one lock, so only one new-answer check runs at a
        // time.
        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
            if (!UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck && !UnknownAbbrevsStorage.getInstance().wasAskingPopupShown) {
                UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = true;
                startLoading = true;
            }
        }
        if (startLoading) {
            // false and null are passed as they are to the helper's new-answer check.
            firebaseDBHelper.loadDataForNewAnswerCheck(false, null);
        }
    }

    /**
     * Hides ad unit and premium purchase views when premium module is stored in SharedPreferences. Otherwise queries inventory.
     */
    public void checkPremiumOptionInSharedPrefs() {
        // Does nothing without IAB.
        if (GOOGLE_IAB_ENABLED) {
            SharedPreferences options = getSharedPreferences("options", Context.MODE_PRIVATE);
            // 256 is the default; any value other than 128 leads to a live inventory query, whose
            // listener may write 128.
            int value = options.getInt("Module", 256);
            // 128 is written by the inventory and purchase listeners once the ads-free option is
            // owned.
            if (value == 128) {
                areAdsDisabled = true;
                View v = findViewById(R.id.frameAd);
                v.setVisibility(View.GONE);
                if (purchaseLabel == null)
                    purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);
                if (btnBuyPremium == null)
                    btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
                purchaseLabel.setVisibility(View.GONE);
                btnBuyPremium.setVisibility(View.GONE);
                if (rlBtnBuyPremium == null)
                    rlBtnBuyPremium = (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
                if (rlPurchaseLabel == null)
                    rlPurchaseLabel = (RelativeLayout) findViewById(R.id.rlPurchaseLabel);
                rlBtnBuyPremium.setVisibility(View.GONE);
                rlPurchaseLabel.setVisibility(View.GONE);
                // The flag in Storage keeps later AdWrapper instances hidden.
                Storage.getInstance().isAdHidden = true;
                adWrapper.layout.setVisibility(View.GONE);
                Log.d("BrowserActiv", "Wylaczenie reklam na podstawie SharedPreferences");
            } else {
                // queryInventoryAsync throws when another billing operation is running; that is
                // only logged.
                try {
                    billServ.queryInventoryAsync(mGotInventoryListener);
                } catch (BillingService.IabAsyncInProgressException e) {
                    Log.d("BrowserActiv", "Error querying inventory. Another async operation in progress.");
                }
            }
        }
    }

    /**
     * Sets height of hamburger menu scroll view: wrap content on low layouts, fixed 506dp otherwise.
     */
    public void adjustHamburgerHeight() {

        // The hamburger scroll view's height depends on the usable screen height in dp.
        LinearLayout.LayoutParams hambParams = (LinearLayout.LayoutParams) findViewById(R.id.hamburgerScrollView).getLayoutParams();
        // Below 490 dp the menu wraps its content; otherwise it gets 506 dp. For example
        // densityDpi 480 gives 506 * 480 / 160 = 1518 px.
        if (layoutHeightDp < 490) {
            hambParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            findViewById(R.id.hamburgerScrollView).setLayoutParams(hambParams);
        } else {
            // screenDensity holds densityDpi, so dividing by 160 gives the dp-to-pixel factor.
            hambParams.height = (int) (506 * screenDensity / 160);
            findViewById(R.id.hamburgerScrollView).setLayoutParams(hambParams);
        }
    }

    private void runEachNthAppStart() {
    }

    @Override
    public void onDestroy () {
        // Decides whether the next pause should keep the exclude flag, then unregisters the
        // receiver, stops the helper threads and closes the exit dialog.
        showDebugMsg("onDestroy");

        String orient = "none";
        boolean isChangingConfig = false;

        int rotation;
        String rotat;
        // Rotation and orientation labels are compared with those recorded by the last onPause and
        // onSaveInstanceState.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        rotation = display.getRotation();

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

        // 11 is HONEYCOMB, the first API level with isChangingConfigurations.
        if (Build.VERSION.SDK_INT >= 11) {
            if (isChangingConfigurations()) {
                isChangingConfig = true;
                Log.d("BrowserActiv", "Badam - Odpalono metode onDestroy() changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            } else {
                isChangingConfig = false;
                Log.d("BrowserActiv", "Badam - Odpalono metode onDestroy(). Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        // Same three-slot layout as the pause and save records.
        Storage.getInstance().lastOnDestroyParams[0] = orient;
        Storage.getInstance().lastOnDestroyParams[1] = rotat;
        Storage.getInstance().lastOnDestroyParams[2] = (isChangingConfig ? "Change" : "noChange");

        // excludeSoonestOnPause is set only when this destroy is a recreation into portrait (both
        // labels) and the last pause and save both saw landscape (both labels) without a config
        // change; in every other case it is cleared. onPostResume keeps the flag in that case.
        if (isChangingConfig && orient.equals("portrait") && rotat.equals("portrait")) {
            // The last pause and the last save must both have been recorded as noChange.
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

        // The receiver is unregistered and set to null, so a second onDestroy cannot unregister it
        // twice.
        if (internetConnectionLostReceiver != null) {
            unregisterReceiver(internetConnectionLostReceiver);
            // Set to null so the field no longer refers to the unregistered receiver.
            internetConnectionLostReceiver = null;
        }

        // Both helper threads stop by polling isThreadRunning; clearing it ends their loops.
        if (getScreenDimensionsThread != null) {
            getScreenDimensionsThread.isThreadRunning = false;
        }

        if (showStartsCounterThread != null) {
            showStartsCounterThread.isThreadRunning = false;
        }

        // The exit dialog is dismissed so it does not outlive the activity window.
        if (dlg != null) {
            dlg.dismiss();
        }

        // The base class is called last, after this class's cleanup.
        super.onDestroy();
    }


    /*END STANDARD ACTIVITY EVENTS*/

    /*BEGIN BUTTONS*/

    //handling buttons actions from license row
    private void OnClickButton(Button btn) {

        // Maps the four license buttons to their URL resources; any other button, such as the
        // handle, matches none of them.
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

        // With setup done the purchase flow starts at once. Otherwise setup runs first, and its
        // inventory result starts the flow through buyPremiumButtonClicked.
        Log.d("BrowserActiv", "Inicjalizacja mikroplatnosci");

        if (!billServ.isSetupDone() || billServ == null) {
            billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(BillingResult result) {
                    // Runs asynchronously once the billing connection attempt is finished.
                    Log.d("BrowserActiv", "Setup finished.");

                    if (!result.isSuccess()) {
                        Log.d("BrowserActiv", "Problem setting up in-app billing: " + result);

                        // A failed setup tells the user that Google Play could not be reached.
                        Snackbar.make(browserDrawerLayout, getResources().getString(R.string.cannotConnectToGooglePlay), Snackbar.LENGTH_SHORT).show();

                        return;
                    }

                    // A helper disposed of in the meantime ends the attempt without a message.
                    if (billServ == null) return;

                    // The broadcast receiver is created with the same listener as in onCreate.
                    billReceive = new BillingReceiver(billBroadcastListener);

                    // Set before the query so that mGotInventoryListener launches the purchase
                    // flow when the inventory arrives.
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
            // The flow gets an empty developer payload.
            String payload = "";

            try {
                // The SKU string and request code here have the same values as SKU_ADS_FREE and
                // RC_REQUEST; the result comes back through onActivityResult to
                // purchaseFinishedListener.
                billServ.launchPurchaseFlow(getThisActivity(), "eu.ixtetro.option.adfree", 45454, purchaseFinishedListener, payload);

            } catch (BillingService.IabAsyncInProgressException e) {
                Log.d("BrowserActiv", "Error launching purchase flow. Another async operation in progress.");
            }
        }

    }

    /*END IN-APP PURCHASE ACTIONS*/

    /*BEGIN DISCLAIMER*/

    public void showDisclaimerDialog() {

        // Creates and shows a new disclaimer dialog unless one is already on screen; a hidden old
        // dialog is replaced rather than shown again.
        boolean show = true;

        // With no earlier dialog, show stays true and a new one is created.
        if (disclaimerDialog != null) {

            if (disclaimerDialog.isShowing()) {
                show = false;
            } else {
                show = true;
            }
        }
        // The dialog gets the options preferences, where the WikiDisc values live.
        if (show) {
            disclaimerDialog = new DisclaimerDialog(getThisActivity(), getSharedPreferences("options", Context.MODE_PRIVATE));
            disclaimerDialog.show();
        }

    }

    /*END DISCLAIMER*/

    /*BEGIN SEARCHMODE*/

    //turning off the search mode and restoring the first labels.
    //The AppState class needs to be refreshed
    public void DisableSearchMode() {
        // Resets the global search state in AppState to browse mode with no keyword; the list
        // itself is not reloaded here.
        showDebugMsg("DisableSearchMode");

        // An empty keyword makes PreparePopulationQuery and PrepareFlatResultsQuery treat the next
        // query as a plain browse.
        AppState.setKeyword("");
        AppState.GlobalMode = BrowserMode.bmNormal;
        AppState.SearchExact(false);
        // The ICD set goes back to 9, its value at creation.
        appState.IcdSet = 9;
        // SetAppContentDescription has an empty body in this class.
        SetAppContentDescription(R.string.app_name);
    }

    /*END SEARCHMODE*/

    /*BEGIN "BACK" BUTTON*/

    //handling onBackPressed event depending on the status of availability
    @Override
    public void onBackPressed() {

        // Back is handled in layers: first the drawer, then edit mode, then a non-empty query;
        // only with all of them clear does it end the screen.
        Log.d("BrowserActiv", "Nacisniecie klawisza back");

        //If the menu is open and we press "back" button, we will get out of the menu.
        if (browserDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            browserDrawerLayout.closeDrawer(Gravity.LEFT);

            // If cursor visible and we press "back" button we turn off the cursor visibility
        } else if (searchCursorVisible) {

            // The first back press in edit mode only leaves edit mode; the query stays.
            searchCursorVisible = false;
            titleBarSearchET.setCursorVisible(false);
            titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));

            btnVoiceSearch.setVisibility(View.GONE);
            btnArrowBack.setVisibility(View.GONE);
            btnHamburger.setVisibility(View.VISIBLE);

            // The clear and mode buttons stay only when there is a query.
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
            // performClick above has already run the clear button's whole handler, which also
            // empties the field.
            searchCursorVisible = false;
            titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
        }

        //if we are not in search mode and not in keyboard mode
        //we are closing app
        else {
            // At the root with an empty query, back clears the Firebase helper and both storage
            // singletons before finishing, so the next start begins fresh. onResume notices the
            // cleared helper through isInstanceNull.
            firebaseDBHelper.clearInstance();
            UnknownAbbrevsStorage.getInstance().clearInstance();
            Storage.getInstance().clearInstance();

            // The activity ends directly; FinishTheApp and its exit dialog are not used here.
            finish();
        }
    }

    /*END "BACK" BUTTON*/

    /*BEGIN NEIGHBOURING METHODS*/

    //builds a copy of the current state pointing at the given list item
    public AppState GetAppStateFromListItem(ListItem item) {

        // Copies the current state first, so fields not set below, such as Mode, keep their
        // current values.
        AppState stateRet = new AppState(appState);

        // Tree keys map as follows: ID1 to Section, ID2 to Subsection, ID3 to Category, ID4 to
        // Item, then Key5 and Key6, matching PopulateItemsFromCursor.
        stateRet.IcdSet = item.getIcdSet();
        stateRet.Category = item.getCategory();
        stateRet.Section = item.getSection();
        stateRet.Subsection = item.getSubsection();
        stateRet.Item = item.getNode();
        stateRet.Key5 = item.getKey5();
        stateRet.Key6 = item.getKey6();
        // Code becomes non-empty for any item, so a child screen built from it uses the ListView
        // rather than the grid.
        stateRet.Code = item.getItemKey();
        stateRet.Name = item.getName();

        return stateRet;
    }

    public void DrillDown(int position, String url) {

        // position must be a valid index into itemList9, the list the adapters were built from.
        ListItem itemSelected = getItemList().get(position);

        // The keys and event are the literal forms of FirebaseAnalytics.Param.CONTENT_TYPE,
        // Param.ITEM_ID and Event.SELECT_CONTENT; "0" marks a search that led to a result.
        if (titleBarSearchET.getText().toString().length() > 0) {
            Bundle logBundle = new Bundle();
            logBundle.putString("content_type", String.valueOf(titleBarSearchET.getText().toString()));
            logBundle.putString("item_id", "0");
            firebaseAnalytics.logEvent("select_content", logBundle);
        }

        // true means "open the item's page" rather than "prepare a child level".
        DrillDown(itemSelected, true, url);

    }

    public void klikmethod(View view) {

        // searchView is not assigned anywhere in this class.
        searchView.setIconified(false);

        lvShow = lvItems.isShown();
        Toast.makeText(getBaseContext(), String.valueOf(lvShow), Toast.LENGTH_SHORT).show();
    }

    private void OpenExternalUrlInAdBrowser(String url, String toolbarLabel) {

        // Opening a page is not leaving the app, so the return is not counted as a new start.
        isAppLeaving = false;

        // A null or empty URL opens nothing.
        if (url != null) {

            if (url.length() != 0) {

                // AdWebViewer gets the URL, the ad app id, the toolbar label and IAB on or off as
                // 1/0.
                Intent intent = new Intent(this, AdWebViewer.class);

                intent.putExtra("URL", url);
                intent.putExtra("APPID_ADMOB", getAdNetworkAppId(AdNetworkType.antAdmob));
                intent.putExtra("TOOLBAR_LABEL", toolbarLabel);
                // IAB_ENABLED travels as an int: 1 when enabled, 0 when not.
                intent.putExtra("IAB_ENABLED", getGoogleIabEnabled() ? 1 : 0);

                // Stored so that onAdClosed can start the same intent after the interstitial.
                postInterstitialIntent = intent;

                // Data for the asking dialog is loaded while the user reads the page, so
                // showPopup(2) can use it on return.
                prepareDataForUnknownAbbrevAsk();

                //Interstitial ad
                if (!areAdsDisabled && shouldShowInterstitial()) {

                    // shouldShowInterstitial has already moved its counter on at this point, even
                    // if the ad turns out not to be loaded.
                    if (mInterstitialAd.isLoaded()) {

                        // showPopup(2) reads this flag and skips the asking popup after an
                        // interstitial.
                        UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = true;

                        mInterstitialAd.show();
                    }
                    else {
                        // No ad is ready: the page opens at once and the popup is allowed on
                        // return.
                        UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = false;

                        startActivityForResult(postInterstitialIntent, AD_WEB_VIEWER_REQUEST);
                    }
                }
                else {
                    // Ads disabled or not due: the page opens without an interstitial.
                    UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = false;

                    startActivityForResult(postInterstitialIntent, AD_WEB_VIEWER_REQUEST);
                }
            }
        }
    }

    //depending on the flag, we open the item's url
    //or we prepare the intent for a child item
    public void DrillDown(ListItem item, boolean showItemDetails, String wiki) {

        if (showItemDetails) {

            // Makes the next pause or save store a state without the keyboard and without counting
            // a new start.
            redirectionToWiki = true;

            // The item key is used as the browser's toolbar label.
            OpenExternalUrlInAdBrowser(wiki, item.getItemKey());
        }
        else {

            // Builds an intent for this same activity class that carries the child's state in
            // browse mode, with window animation off; it is stored in postInterstitialIntent.
            Intent intent = new Intent(this, this.getClass());

            // The child state starts as a copy of the current one with the item's tree keys.
            AppState appState2go = GetAppStateFromListItem(item);

            appState2go.Mode = BrowserMode.bmNormal;

            // AppState.saveTo writes the state into the intent's extras.
            appState2go.saveTo(intent);

            postInterstitialIntent = intent;

            // The letter tile size and text travel as extras for the child screen.
            postInterstitialIntent.putExtra("letterViewWidth", letterViewWidth);
            postInterstitialIntent.putExtra("letterViewHeight", letterViewHeight);
            postInterstitialIntent.putExtra("letterSpannable", letterSpannable);

            // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition when the intent is
            // started.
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

    /**
     * Builds the root-level query: every node of type 21 from the ICD table, sorted first by ID1
     * and then by name with the device locale's collation.
     */
    private String
    //we select all nodes of type 21
    PreparePopulationQueryV2() {

        // Columns are named so that PopulateItemsFromCursor can find them with getColumnIndex.
        String query =
                "select  " +
                        "A.ID1, A.ID2, A.ID3, A.ID4, A.ID5, A.ID6, A.NODE_TYPE, A.NODE_NAME, " +
                        "A.IS_LEAF, A.FAVOURITE, A.URL from ICD A";

        // Type 21 rows are the ones listed on the root screen.
        query += " where A.NODE_TYPE = " + Integer.toString(21);

        // COLLATE LOCALIZED is Android SQLite's collation for the current locale, so accented
        // names sort next to their base letters.
        return query + " ORDER BY A.ID1 ASC, A.NODE_NAME COLLATE LOCALIZED ";
    }

    /**
     * Builds a tree-level query: rows of type appState.getNodeType() + 1 under the current parent.
     * With a keyword or the favourite filter it joins leaf rows (type 20) that share the key
     * prefix, and returns distinct parents with at least one matching leaf.
     */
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

        // A null keyword leaves SearchResult false, the same as an empty one.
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
        // Both aliases get the same parent filter, so parent rows and joined leaves stay in the
        // current branch.
        String parentChoiceFilterClauseB = appState.getWhereClause(false, "B");

        // A non-empty clause is prefixed with " and " so it can be appended after existing
        // conditions.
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

            // Join B finds matching leaves below each candidate row A.
            query += " join ICD B on ";

            // Type 20 marks the leaf rows that carry names and favourites.
            query += " B.NODE_TYPE = 20 ";

            // KeyField decides how many key columns A and B must share. For example ID2 joins on
            // ID1 and ID2, so A keeps only rows whose first two keys equal a matching leaf's.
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

            // The parent filter also applies to B so that leaves from other branches cannot match.
            query += parentChoiceFilterClauseB;
            //Here goes filtering clauses
            if (SearchResult) {

                //to protect against sql injection
                String keywordTmp = ProtectAgainstSqlInject(AppState.getKeyword(true));

                // Non-exact search matches the keyword anywhere in the leaf name.
                if (!AppState.IsExactSearch()) {
                    query += (" and B.NODE_NAME like '%" + keywordTmp + "%'");
                }
                else {
                    // Exact search matches names that begin with the keyword immediately followed
                    // by "|"; for example 'abc|%' matches "abc|..." but not "abcd|...".
                    query += (" and B.NODE_NAME like '" + keywordTmp + "|%'");
                }
            }

            // Favourite leaves have FAVOURITE above 0.
            if (AppState.Favourite == 1) {
                query += (" and B.FAVOURITE > 0");
            }
        }

        //So here we just select and join entries cooresponding to the A clause provided above
        query += (" where A.NODE_TYPE = " + Integer.toString(NodeType) + parentChoiceFilterClauseA);

        // Rows come back sorted by name with the locale collation.
        return query + " order by A.NODE_NAME COLLATE LOCALIZED ";

    }

    //Method for flat lists e.g. Favourites or Search result lists
    //forFavouriteBrowser also included in global search result
    private String
    PrepareFlatResultsQuery(boolean forFavouriteBrowser, boolean forIcd9, boolean forIcd10) {

        //Extract info if we are in search mode currently

        boolean SearchResult = false;

        // Builds a flat query over type 21 rows, optionally filtered by favourite flag and
        // keyword, sorted by name. For example keyword "hb" in mode 2 gives "... from ICD where
        // NODE_NAME like '%hb%' and NODE_TYPE = 21 order by NODE_NAME".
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
            // A where clause is started only when at least one filter applies.
            query += " where ";
            boolean proceed = false;

            // The favourites browser keeps rows whose FAVOURITE is exactly 2.
            if (forFavouriteBrowser) {

                query += "FAVOURITE = 2";
                proceed = SearchResult;
            }

            // The keyword has its quotes doubled by ProtectAgainstSqlInject before it goes into
            // the SQL text.
            if (SearchResult) {

                String keywordTmp = ProtectAgainstSqlInject(AppState.getKeyword(true));

                // " and " is added only when the favourite condition came first.
                if (proceed) {
                    query += " and ";
                }

                if (!AppState.IsExactSearch()) {

                    // ad_state 1 (abbreviations only) needs the keyword before a later "|" in
                    // NODE_NAME, so for "ab" the name "CAB|cabin" matches but "X|abc" does not;
                    // mode 2 matches both.
                    if (Settings.LoadValue(getApplicationContext(), "ad_state", 1) == 1) {
                        query += ("NODE_NAME like '%" + keywordTmp + "%|%'");
                    } else {
                        query += ("NODE_NAME like '%" + keywordTmp + "%'");
                    }
                } else {

                    // Exact search matches names that begin with the keyword followed by "|".
                    query += ("NODE_NAME like '" + keywordTmp + "|%'");
                }
            }
        }

        //the node type filter starts the where clause when no other filter was added
        query = query + (forFavouriteBrowser || SearchResult ? " and" : " where") + " NODE_TYPE = 21 ";

        // Plain ORDER BY without collation, unlike the tree queries.
        return query + " order by NODE_NAME";

    }

    //get all items from base and fill the ListView with it
    void PopulateItems() {

        // Remembers the filter that produced this list, picks the query for the mode, runs it, and
        // then either fills the adapters from the rows or shows the empty state and a fallback
        // dialog.
        prevFavourite = AppState.Favourite;
        prevKeyword = AppState.getKeyword(false);

        String query = "";

        // Browse mode lists the root; the favourites and search modes use the flat query.
        switch (appState.Mode) {
            case bmNormal:

                query = PreparePopulationQueryV2();

                Log.d("QueryNorm", query);
                break;

            case bmFavourite:

                // The ICD set is passed as two flags for 9 and 10.
                query = PrepareFlatResultsQuery(true, appState.IcdSet == 9, appState.IcdSet == 10);
                break;

            case bmSearch:

                query = PrepareFlatResultsQuery(false, (appState.IcdSet == 9), (appState.IcdSet == 10));

                Log.d("QuerySearch", query);
                break;

            // Any other mode leaves the query empty.
            default:
                break;
        }

        // cursor is set to null before FlushCursor, so FlushCursor finds nothing to close at this
        // point.
        cursor = null;

        try {
            FlushCursor();

            // DatabaseAdapter.Select returns the cursor over the query result.
            cursor = DatabaseAdapter.Instance().Select(query);
        }
        catch (SQLException sqle) {
            // On an SQL error the message is shown as a toast and the old list stays as it was.
            Toast.makeText(getApplicationContext(), sqle.toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Looked up again because PopulateItems also runs from onResume, before the views below
        // are re-fetched.
        parentLinearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        lvItems = (ListView) findViewById(R.id.lvItems);

        // moveToFirst puts the cursor on row 0, which the do-while in PopulateItemsFromCursor
        // needs.
        if (cursor != null && cursor.moveToFirst()) {

            //hide info about lack of the records
            txtNoItems.setVisibility(View.GONE);

            // false means fresh adapters are built rather than the existing one refreshed.
            PopulateItemsFromCursor(false);

            // The ListView is shown only below the root, where appState.Code is non-empty.
            if (!appState.Code.equals("")) {

                lvItems.setVisibility(View.VISIBLE);
            }
        }
        else {
            //hide the listview while no records
            //show info about lack of the records
            if (cursor != null) {
                // An empty cursor is closed here because PopulateItemsFromCursor will not run.
                cursor.close();
            }

            lvItems.setVisibility(View.GONE);

            txtNoItems.setVisibility(View.VISIBLE);

            // Only when the empty list came from an ACTION_VIEW search does this show a fallback
            // dialog.
            handleNoResultsFromSearch();
        }
    }

    /**
     * Closes and forgets the current cursor; a second call does nothing.
     */
    private void FlushCursor() {

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    private void PopulateItemsFromCursor(boolean continueLoading) {

        // Reads every row from the cursor's current position (PopulateItems has already moved to
        // the first row) into ListItems appended to itemList9. With continueLoading false it
        // builds fresh adapters and attaches the one for the current level; with true it only
        // notifies the ListView adapter and closes the cursor.
        int NameColumn = -1;
        int NodeType = -1;
        int LeafColumn = -1;
        int FavouriteColumn = -1;
        int keyCol1 = -1;

        int keyCol2 = -1;

        int keyCol3 = -1;

        int keyCol4 = -1;

        int keyCol5 = -1;

        int keyCol6 = -1;
        try {
            // A null cursor adds nothing and builds no adapter.
            if (cursor != null) {
                // Fill list view with data from local database
                NameColumn = cursor.getColumnIndex("NODE_NAME");
                NodeType = cursor.getColumnIndex("NODE_TYPE");
                LeafColumn = cursor.getColumnIndex("IS_LEAF");
                FavouriteColumn = cursor.getColumnIndex("FAVOURITE");
                keyCol1 = cursor.getColumnIndex("ID1");
                keyCol2 = cursor.getColumnIndex("ID2");
                keyCol3 = cursor.getColumnIndex("ID3");
                keyCol4 = cursor.getColumnIndex("ID4");
                keyCol5 = cursor.getColumnIndex("ID5");
                keyCol6 = cursor.getColumnIndex("ID6");
                // getColumnIndex returns -1 for a missing column; getInt(-1) then throws, and the
                // catch below shows a toast naming column case as the cause.
                int NodeUrl = cursor.getColumnIndex("URL");
                // The loop reads the current row before moving, so the cursor must already be on a
                // row.
                do {
                    ListItem item = new ListItem();
                    // ID1 to ID6 become section, subsection, category, node, key5 and key6, the
                    // same mapping as GetAppStateFromListItem.
                    item.setSection(cursor.getInt(keyCol1));
                    item.setSubsection(cursor.getInt(keyCol2));
                    item.setCategory(cursor.getInt(keyCol3));
                    item.setNode(cursor.getInt(keyCol4));
                    item.setKey5(cursor.getInt(keyCol5));
                    item.setKey6(cursor.getInt(keyCol6));
                    item.setNodeType(cursor.getInt(NodeType));
                    item.setItemUrl(cursor.getString(NodeUrl));
                    // NODE_NAME carries key and name together; ListItem.setKeyAndName receives it
                    // whole.
                    item.setKeyAndName(cursor.getString(NameColumn));
                    item.setItemLeaf(cursor.getInt(LeafColumn));
                    item.setIsFavourite(cursor.getInt(FavouriteColumn));
                    getItemList().add(item);
                } while (cursor.moveToNext());
                // First load: both adapters are built over the same list object.
                if (!continueLoading) {
                    itemListAdapter = new ListItemArrayAdapter(this, R.layout.list_item, getItemList());
                    // The grid adapter is replaced under its guard because the search thread and
                    // the row listener read it.
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listArrayMaterialAdapter = new ListArrayMaterialAdapter(this, getItemList(), browserDrawerLayout);
                        rvItemsGrid.setListArrayMaterialAdapter(listArrayMaterialAdapter);
                    }
                    // The root uses the grid and deeper levels the ListView; only the adapter of
                    // the shown view is attached.
                    if (appState.Code.equals(""))
                    {
                        rvItemsGrid.setAdapter(listArrayMaterialAdapter);
                    } else {
                        lvItems.setAdapter(itemListAdapter);
                    }
                } else {
                    // Continued loading only refreshes the ListView and closes the cursor.
                    itemListAdapter.notifyDataSetChanged();
                    FlushCursor();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The toast is shown only when one of the column lookups failed; other exceptions are
            // just printed.
            if (NameColumn < 0 || NodeType < 0 || LeafColumn < 0 || FavouriteColumn < 0 || keyCol1 < 0 || keyCol2 < 0 || keyCol3 < 0
                    || keyCol4 < 0 || keyCol5 < 0 || keyCol6 < 0) {
                Toast.makeText(this, "Item population failed - column names case are bad!", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void refreshContent() {
        // Reloads the rows, then sets the content description for the mode.
        UpdateGui(true);

		// In browse mode the description is set twice, the second time with the path text.
		if (appState.Mode == BrowserMode.bmNormal) {
			SetAppContentDescription(R.string.app_name);
			SetAppContentDescription(appState.toString());
		} else {
			SetAppContentDescription(R.string.title_search_results);
		}
    }

	/* tells whether the end dialog with the given id is still enabled in preferences */
	private boolean EndDialogVisible(int dlgId) {
		// Reads "ShowDlg" plus the id from this activity's own preferences file (getPreferences);
		// true by default, so promos show until hidden.
		boolean showDlg;
		// getPreferences uses a file private to this activity class, separate from the options
		// preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		showDlg = prefs.getBoolean("ShowDlg" + dlgId, true);
        Log.i("MEDABBR", "ShowDlg" + dlgId + "=" + showDlg);
		return showDlg;
	}

	private void EndDialogHide(int dlgId) {
		// Stores false under the same key that EndDialogVisible reads.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowDlg" + dlgId, false);
		// commit writes to disk synchronously, so the flag is saved before btnClickListener calls
		// finish().
		editor.commit();
        Log.i("MEDABBR", "ShowDlg" + dlgId + " hidden");
	}

	private void FinishTheApp() {
		// Picks one exit promo at random and prepares its dialog; a promo the user has hidden ends
		// the activity at once.
		Log.d("BrowserActiv", "Funkcja finish the app");
		// Static flag reset for the next app start.
		mOncePerAppStart = true;
		// Four promos by default; a fifth (index 4) joins when a suggested app is configured and
		// not installed.
		int randomNumber = 4;
		if (getResources().getString(R.string.suggest_app_download).equals("true")) {
			boolean exists = Utils.isPackageInstalled(getResources().getString(R.string.suggested_app_package), this);
			if(!exists) randomNumber++;
		}
		// nextInt(n) returns 0 to n-1; with the suggested app missing, n is 5 and index 4 picks
		// the suggested-app promo.
		int rndValue = rnd.nextInt(randomNumber);
		// A promo hidden earlier is not shown again, and there is no second draw.
		if (!EndDialogVisible(rndValue)) {
			finish();
		}else{
			// Remembered so that btnClickListener can hide this promo later.
			endDlgId = rndValue;
			showNoMore = false;

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout1 = inflater.inflate(R.layout.dlguserexp, (ViewGroup) findViewById(R.id.layoutDlg));

			Button yes = (Button) layout1.findViewById(R.id.btnYes);
			Button no = (Button) layout1.findViewById(R.id.btnNo);
			CheckBox check = (CheckBox) layout1.findViewById(R.id.checkNoMore);
			TextView promoText = (TextView) layout1.findViewById(R.id.txtPromoText);
			ImageView promoImage = (ImageView) layout1.findViewById(R.id.imgBanner);

			int msg = 0;
			int img = 0;
			String msgText = null;

			// Each index sets the message, the banner image and the URL that the yes button opens.
			switch (rndValue) {
				case 0:
					msg = R.string.dialog_userexp_question1;
					img = R.drawable.banner_fb;
					urlResId = R.string.dialog_userexp_link1;
					break;
				case 1:
					// The store promo needs a market name; without one the activity ends without a
					// dialog.
					if (getResources().getString(R.string.market_name).length() > 0) {
						Resources res = getResources();
						msgText = res.getString(R.string.dialog_userexp_question2) + " " + res.getString(R.string.market_name);
						img = R.drawable.banner_market;
						urlResId = R.string.dialog_userexp_link2;
					} else {
						finish();
						return;
					}

					break;
				case 2:
					msg = R.string.dialog_userexp_question4;
					img = R.drawable.banner_ipix;
					urlResId = R.string.dialog_userexp_link3;
					break;

				case 3:
					msg = R.string.dialog_userexp_question4;
					img = R.drawable.banner_ipix;
					urlResId = R.string.dialog_userexp_link4;
					break;
				// Index 4 occurs only when randomNumber was raised to 5 above.
				case 4:
					msg = R.string.suggested_app_question;
					img = R.drawable.banner_terms;
					urlResId = R.string.suggested_app_link;
					break;
			}

			// Both buttons share btnClickListener, which tells them apart by view id.
			yes.setOnClickListener(btnClickListener);
			no.setOnClickListener(btnClickListener);

			// The checkbox only updates showNoMore; btnClickListener acts on it.
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					showNoMore = isChecked;
				}
			});

			// Case 1 builds the text at run time; the other cases use a string resource id.
			if (msgText != null) {
				promoText.setText(msgText);
			} else {
				promoText.setText(msg);
			}
			promoImage.setImageResource(img);

			// The dialog is built with the inflated layout as its view, with zero padding.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dlg = builder.create();
			dlg.setView(layout1, 0, 0, 0, 0);
			finish();
		}
	}

    private Dialog createPurchaseEncouragingDialog(AlertDialog.Builder builder, int messageId) {
        // Both buttons only close the dialog and log which one was pressed.
        return builder
                .setTitle(R.string.app_name)
                .setMessage(messageId)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.button_title_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        Log.d("Zakup", "Positive");
                    }
                })
                .setNegativeButton(R.string.button_title_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        Log.d("Zakup", "Negative");
                    }
                })
                .create();
    }

	@Override
    public Dialog onCreateDialog(int id) {

        // For the four search ids it builds and shows the dialog itself and returns null; the two
        // purchase ids return the created dialog after showing it.
        Dialog dlg = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = "";
		String url = "";
	    // Each search id pairs a message with a URL template for an external search.
	    switch (id) {
            case DLG_SEARCH_ATC:
                msg = getString(R.string.dialog_search_atc);
				url = getString(R.string.url_atc);
                break;
            case DLG_SEARCH_ICD10:
                msg = getString(R.string.dialog_icd10_search);
				url = getString(R.string.url_icd10_search);
				break;
			case DLG_SEARCH_ACRONYM:
				msg = getString(R.string.dialog_search_acronym);
				url = getString(R.string.url_acronymfinder);
				break;
			case DLG_INSTALL_ICD10:
				msg = getString(R.string.dialog_icd10_install);
				url = getString(R.string.url_icd10_install);
				break;
			// The purchase dialogs are returned at once, without the URL handling below.
			case DLG_PREMIUM_VERSION_PURCHASE_1:
				dlg = createPurchaseEncouragingDialog(builder, R.string.dialog_userexp_billing1);
				dlg.show();
				return dlg;
			case DLG_PREMIUM_VERSION_PURCHASE_2:
				dlg = createPurchaseEncouragingDialog(builder, R.string.dialog_userexp_billing2);
				dlg.show();
				return dlg;
		}
		// [PAR] in the URL is replaced by the current keyword; a template ending in "q=[PAR]" with
		// keyword "abc" ends in "q=abc".
		final String webPage = url.replace("[PAR]", AppState.getKeyword(false));
		// Yes opens the filled-in URL in the in-app browser with an empty toolbar label.
		builder.setMessage(msg)
			.setPositiveButton(getString(R.string.button_title_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					OpenExternalUrlInAdBrowser(webPage, "");
				}
			})
			.setNegativeButton(getString(R.string.button_title_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
        // The search dialogs are shown through the builder, so null is returned for them.
        return dlg;
    }

    private void handleNoResultsFromSearch()
    {
        // Runs only once per ACTION_VIEW search, because searchHandled cleared the flag and it is
        // set again here.
        if (!searchResultsProcessed) { // we really need to process those
            searchResultsProcessed = true;
            String keyword = AppState.getKeyword(false);
            // "A10BA02" (a letter, 2 digits, 2 letters, 2 digits) picks the ATC dialog. "J45" or
            // "J45.9" picks ICD-10, and anything else picks the acronym search.
            if (keyword.matches("^[A-Za-z][0-9]{2}[A-Za-z]{2}[0-9]{2}$")) {
                showDialog(DLG_SEARCH_ATC);
            } else if (keyword.matches("^[A-Za-z][0-9]{2}(\\.[0-9])?$")) {
				// Builds whose language ends in "pl" offer the ICD-10 install instead of the
				// ICD-10 search.
				if (getResources().getString(R.string.language).endsWith("pl")) {
					showDialog(DLG_INSTALL_ICD10);
				} else {
					showDialog(DLG_SEARCH_ICD10);
				}
            } else {
                // Any keyword matching neither pattern offers the acronym search.
                showDialog(DLG_SEARCH_ACRONYM);
            }
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes first to the Facebook callback manager and to like detection, whatever
		// the request code.
		fbCallbackManager.onActivityResult(requestCode, resultCode, data);

		// A detected like is stored as like_btn_clicked=1, which also hides the like button on
		// later resumes.
		boolean performedLikeAction = checkFBLikeInfoInActivityResultIntent(data);
		if (performedLikeAction) {
			SharedPreferences.Editor etr = getSharedPreferences("options", Context.MODE_PRIVATE).edit();
			etr.putInt("like_btn_clicked", 1);
			etr.apply();
			facebookLikeButtonRL.setVisibility(View.GONE);
		}

		// AD_WEB_VIEWER_REQUEST only sets a flag for later; it still goes on to the billing branch below.
		if (requestCode == AD_WEB_VIEWER_REQUEST) {
			showAskingPopupWikiReturn = true;
		}

        // 1121 is the request code used by startVoiceRecognition.
        if (requestCode == 1121) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                // Only the first, most likely match is kept for onPostResume.
                if (!textMatchList.isEmpty()) {
                    queryFromVoiceSearch = new Bundle();
                    queryFromVoiceSearch.putString(SearchManager.QUERY, textMatchList.get(0));
                }
            }
        }
        else
        {
			Log.d("BrowserActiv", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            // Every other request code is offered to the billing helper; codes it does not handle
            // go to the base class.
            if (billServ != null) {
				if (!billServ.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Log.d("BrowserActiv", "onActivityResult handled by IABUtil.");
				}
            }
        }
    }

    /** returns true if performed like action has been detected successfully, false otherwise */
	public boolean checkFBLikeInfoInActivityResultIntent(Intent intent)
	{
		// Checks a top-level object_is_liked extra first and looks inside the RESULT_ARGS bundle
		// only when that key is absent. A null intent or no extras gives false.
		boolean wasLiked = false;

		// Both checks need a non-null intent with extras.
		if (intent != null && intent.getExtras() != null) {
			// The key's presence decides the branch; its boolean value decides the result.
			if(intent.getExtras().containsKey("object_is_liked")) {
				if (intent.getExtras().getBoolean("object_is_liked")) {
					wasLiked = true;
				}
			} else if(intent.getExtras().containsKey("com.facebook.platform.protocol.RESULT_ARGS")) {
				// The nested bundle is used when the like result is wrapped in RESULT_ARGS.
				Bundle b = intent.getExtras().getBundle("com.facebook.platform.protocol.RESULT_ARGS");
				if(b.containsKey("object_is_liked")) {
					if (b.getBoolean("object_is_liked")) {
						wasLiked = true;
					}
				}
			}
		}
		return wasLiked;
	}

	public void OpenAppPage(final int linkUrlResourceId, boolean pending) {
		// Opens the URL string resource with ACTION_VIEW in whatever app handles it.
		String urlAddress = getResources().getString(linkUrlResourceId);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlAddress));
		// NEW_TASK starts the viewer in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

    private void SetAppContentDescription (int msgId) {
        if (msgId == R.string.title_main) {}
    }

    public void SetAppContentDescription (String msgText) {
    }

	private void setSearchModeIcon(MenuItem item) {
		// Picks the drawable for the checked or empty state from the state list and sets its
		// current frame as the menu icon.
		StateListDrawable stateListDrawable = (StateListDrawable) getResources().getDrawable(R.drawable.btn_search_mode);
		int[] state = new int[1];
		state[0] = item.isChecked() ?  android.R.attr.state_checked : android.R.attr.state_empty;
		stateListDrawable.setState(state);
		item.setIcon(stateListDrawable.getCurrent());
	}

    /**
     * Stores new state and configures menu icon for abbrev/all search switch
     * @param item - menu item
     * @param checked true if search should be on abbreviation only
     */
	private void setSearchModeState(MenuItem item, boolean checked) {
		// Also stores ad_state from the static flag, so the query builders see the mode.
		item.setChecked(checked);
		Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);
		setSearchModeIcon(item);
	}

	public void setSearchModeState(ImageButton btn, boolean checked) {
		// The icon follows the static searchAbbrevOnly, not the checked argument.
		if (searchAbbrevOnly) {
			btn.setImageDrawable(getResources().getDrawable((R.drawable.ic_search_abbrev)));
		} else {
			btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_all));
		}
		// ad_state 1 means abbreviations only and 2 means abbreviation and name.
		Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);
    }

    /**
     * Gets row number for keyword part as a beginning 
     * of list item name located based on search query
     *
     * @param cs  Cursor with search result
     * @param in  search query
     * @return number of first row in cursor whose name starts with the query, -1 if none
     */
    public int getRowByStartString(Cursor cs, String in) {
        // Compares column 1 of each row case-insensitively with the prefix; for rows "x", "Abc",
        // "ab" and prefix "ab" it returns 1. The cursor is left on that row.
        int rowNum = 0;
        if (cs.moveToFirst()) {
            do {
                // Each row's column 1 text is lower-cased before the prefix test.
                if (cs.getString(1).toLowerCase().startsWith(in.toLowerCase())) {
                    return rowNum;
                }
                rowNum++;
            } while (cs.moveToNext());
        }
        return -1;
    }

	/**
	 * Sorts list items based on search query and puts position of item which in our view might be
     * one which the user expects as a result of search. This position is placed at the first item of the
     * list.
	 */
	public void sortListBySearchAccuracy(ArrayList<ListItem> itemsList){
        // Sorts best matches first: more query words found in the abbreviation, then more word
        // hits in it, then a higher cover percentage, then the same three measures for the
        // definition. While comparing, it collects pairs that were separated by abbreviation or
        // definition measures; after the sort it stores in item 0's
        // abbrevsListAskItemCandidatePosition the index after which the ask row goes.
        sortListFirstIndex = -1;
        sortListAbbrevs = new HashSet<>();
        sortListDefs = new HashSet<>();
        sortListFirstCoverSort = true;
        // The comparator writes to the sortList fields while Collections.sort runs, so their
        // contents depend on which pairs the sort compares.
        Collections.sort(itemsList, new Comparator<ListItem>(){

            @Override
            public int compare(ListItem o1, ListItem o2){

                // -1 keeps o1 before o2, 1 puts it after
                int result = -1;

                // Fewer query words found in the abbreviation puts o1 after o2.
                if(o1.howManyWordsFromQueryFoundInAbbrev < o2.howManyWordsFromQueryFoundInAbbrev){
                    result = 1;
                }
                else if(o1.howManyWordsFromQueryFoundInAbbrev == o2.howManyWordsFromQueryFoundInAbbrev){
                    // With equal word counts, more hits in the abbreviation puts o1 first, and the
                    // pair is recorded as separated by abbreviation measures.
                    if(o1.howManyWordsInAbbrev>o2.howManyWordsInAbbrev){
                        sortListAbbrevs.add(Pair.create(o1.getItemKey(), o1.getName()));
                        sortListAbbrevs.add(Pair.create(o2.getItemKey(), o2.getName()));
                    }
                    else{
                        if(o1.howManyWordsInAbbrev<o2.howManyWordsInAbbrev){
                            sortListAbbrevs.add(Pair.create(o1.getItemKey(), o1.getName()));
                            sortListAbbrevs.add(Pair.create(o2.getItemKey(), o2.getName()));
                            result = 1;
                        }
                        else{
                            // The first tie on both word counts drops the pairs collected so far
                            // and switches the candidate search after the sort to the cover rule.
                            if(sortListFirstCoverSort) {
                                sortListFirstCoverSort = false;
                                sortListAbbrevs.clear(); // first tie on abbreviation word count: drop pairs collected so far
                            }
                            // A higher abbreviation cover percentage puts o1 first.
                            if(o1.percentageCoverInAbbrev>o2.percentageCoverInAbbrev){
                                sortListAbbrevs.add(Pair.create(o1.getItemKey(), o1.getName()));
                                sortListAbbrevs.add(Pair.create(o2.getItemKey(), o2.getName()));
                            }
                            else if(o1.percentageCoverInAbbrev<o2.percentageCoverInAbbrev){
                                sortListAbbrevs.add(Pair.create(o1.getItemKey(), o1.getName()));
                                sortListAbbrevs.add(Pair.create(o2.getItemKey(), o2.getName()));
                                result = 1;
                            }
                            else {
                                // When the abbreviation measures all tie, query words found in the
                                // definition decide, and the pair goes into sortListDefs.
                                if(o1.howManyWordsFromQueryFoundInDef > o2.howManyWordsFromQueryFoundInDef){
									sortListDefs.add(Pair.create(o1.getItemKey(), o1.getName()));
									sortListDefs.add(Pair.create(o2.getItemKey(), o2.getName()));
                                }
                                else if(o1.howManyWordsFromQueryFoundInDef < o2.howManyWordsFromQueryFoundInDef){
									sortListDefs.add(Pair.create(o1.getItemKey(), o1.getName()));
									sortListDefs.add(Pair.create(o2.getItemKey(), o2.getName()));
                                    result = 1;
                                }
                                else {
									sortListDefs.add(Pair.create(o1.getItemKey(), o1.getName()));
									sortListDefs.add(Pair.create(o2.getItemKey(), o2.getName()));
                                    // Next fewer definition word hits, then a lower definition
                                    // cover percentage, put o1 after o2; a full tie gives 0.
                                    if(o1.howManyWordsInDefinition<o2.howManyWordsInDefinition){
                                        result = 1;
                                    }
                                    else if(o1.howManyWordsInDefinition == o2.howManyWordsInDefinition){
                                        if(o1.percentageCoverInDefinition < o2.percentageCoverInDefinition){
                                            result = 1;
                                        }
                                        else if(o1.percentageCoverInDefinition == o2.percentageCoverInDefinition){
                                            result = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // A case with no branch setting result keeps -1, which puts o1 first.
                return result;
            }

        });
        // After a full abbreviation tie, the candidate is the first recorded item whose
        // abbreviation cover is at most 50%, or the last index when none is. For example with
        // covers 100, 80, 40 all recorded, it is index 2.
        if(!sortListFirstCoverSort){
            for(int i = 0; i < itemsList.size(); i++){


                // The first recorded item at or below 50% cover ends the search.
                if(sortListAbbrevs.contains(Pair.create(itemsList.get(i).getItemKey(), itemsList.get(i).getName())) && itemsList.get(i).percentageCoverInAbbrev <= 50){
                    itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                    break;
                }
                else if(i == itemsList.size()-1){
                    itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                }
            }
        }
        else{
            // Without a full tie, the candidate is the index at which every recorded abbreviation
            // pair has been passed.
            int numOfChecked = 0;

            // With nothing recorded, no candidate is set here.
            if(!sortListAbbrevs.isEmpty()){

                for(int i = 0; i < itemsList.size(); i++){
                    if(sortListAbbrevs.contains(Pair.create(itemsList.get(i).getItemKey(), itemsList.get(i).getName()))){
                        numOfChecked++;
                    }
                    // Reaching the set's size means the last recorded item has been passed.
                    if(numOfChecked == sortListAbbrevs.size()){
                        itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                        break;
                    }

                }

            }

        }
        // With no abbreviation pairs but some definition pairs, the candidate is where the fifth
        // recorded definition item is passed, or the last index.
        if(sortListAbbrevs.isEmpty() && !sortListDefs.isEmpty()) {
            int numOfChecked = 0;
            for (int i = 0; i < itemsList.size(); i++) {


                if (sortListDefs.contains(Pair.create(itemsList.get(i).getItemKey(), itemsList.get(i).getName()))) {
                    numOfChecked++;
                }
                // Five definition matches are enough to place the ask row.
                if (numOfChecked >= 5) {
                    itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                    break;
                } else if (i == itemsList.size() - 1) {
                    itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds no menu items of its own; the base class result is returned.
        boolean ret = super.onCreateOptionsMenu(menu);

        return ret;
    }

    public void startVoiceRecognition() {
        // Logs and returns when no activity handles speech recognition; otherwise asks for one
        // web-search style result. The answer comes back to onActivityResult with request code
        // 1121.
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // queryIntentActivities returns an empty list when no recogniser is installed.
        if (activities.size() == 0) {
            Log.d("BrowserActiv", "Voice recognition not supported");
        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Specify the calling package to identify your application
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
            // Given an hint to the recognizer about what the user is going to say
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            // The app language is passed as an extra hint alongside the recogniser's default
            // language.
            intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGE", new String[]{getLanguageShortcut()});

            // Specify how many results you want to receive. The results will be sorted
            // where the first result is the one with higher confidence.
            int noOfMatches = 1;
            // One result is enough because onActivityResult uses only the first match.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, noOfMatches);
            // 1121 is the code onActivityResult checks for.
            startActivityForResult(intent, 1121);
        }
    }

    public void showLauncherNumber() {
        // Broadcasts a launcher badge count of 1 for a fixed package and splash class; launchers
        // listening for this action update the icon.
        Intent intent1 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent1.putExtra("badge_count", 1);
        intent1.putExtra("badge_count_package_name", "eu.ixtetro.NativeMedAbbrevEN");
        intent1.putExtra("badge_count_class_name", "eu.ixtetro.NativeMedAbbrevEN.SplashScreen");
        getApplicationContext().sendBroadcast(intent1);
    }

    public void hideLauncherNumber() {
        // Same broadcast with count 0, which removes the badge.
        Intent intent1 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent1.putExtra("badge_count", 0);
        intent1.putExtra("badge_count_package_name", "eu.ixtetro.NativeMedAbbrevEN");
        intent1.putExtra("badge_count_class_name", "eu.ixtetro.NativeMedAbbrevEN.SplashScreen");
        getApplicationContext().sendBroadcast(intent1);
    }

    public void titleBarWidgetsConf() {
        // Wires the search field: the IME search action, a text watcher that drives
        // SearchAsyncTask, the clear button and tap-to-edit. It also hands the field, the clear
        // button and the voice button to the drawer toggle.
        browserDrawerToggle.setSearchEditText(titleBarSearchET);

        // Obsługa klawiatury - zastępowanie przycisków "Enter" przyciskiem "wyszukiwania":
        titleBarSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed (true); other IME actions go on to the
                // default handling.
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (noResultsTextView1.getVisibility() == View.VISIBLE) { // jezeli brak wynikow, otwieraj acronymfinder w przeglądarce
                        // [PAR] in the external URL is replaced by the typed text.
                        String acronymURL = getString(R.string.url_acronymfinder).replace("[PAR]", v.getText().toString());
                        // The typed text is also the label of the browser's toolbar.
                        final String webViewLabel = v.getText().toString();

                        View mViewTemp = getCurrentFocus();
                        if (mViewTemp != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(mViewTemp.getWindowToken(), 0);
                        }

                        // ITEM_ID "4" marks a query that was sent to the external search.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, v.getText().toString());
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "4");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        // The field is cleared before the page opens, so coming back shows the
                        // full list.
                        v.setText("");
                        v.setCursorVisible(false);
                        searchCursorVisible = false;

                        if (v.getText().toString().length() > 0) {
                            btnQueryRemove.setVisibility(View.VISIBLE);
                        } else {
                            btnQueryRemove.setVisibility(View.GONE);
                        }


                        // The external search goes through the same interstitial logic as opening
                        // a row.
                        OpenExternalUrlInAdBrowser(acronymURL, webViewLabel);

                    } else {

                        // With results on screen, the search key only leaves edit mode and logs
                        // the query as successful (ITEM_ID "0").
                        View mViewTemp = getCurrentFocus();
                        if (mViewTemp != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(mViewTemp.getWindowToken(), 0);
                        }

                        v.setCursorVisible(false);
                        searchCursorVisible = false;
                        btnHamburger.setVisibility(View.VISIBLE);
                        btnArrowBack.setVisibility(View.GONE);
                        btnVoiceSearch.setVisibility(View.GONE);


                        // The query is logged before anything else changes the text.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, v.getText().toString());
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                    // Both branches consume the search action.
                    ret = true;
                }
                return ret;
            }
        });



        // Runs on every edit, including setText from code. In order it cancels a running search,
        // checks for the secret string, updates the query fields, starts the search for the new
        // length, and finally clears avoidSearching.
        titleBarSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires for every programmatic setText in this class.
                Log.d("BrowserActiv","Odpalenie onTextChanged");

                // A running search is cancelled unless avoidSearching is set.
                if (!avoidSearching && searchAsyncTask != null && searchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    searchAsyncTask.customCancel();
                }

                // Typing the stored secret string marks the user as an ipix user
                boolean isQuerySecretSearchString = false;
                // The secret text comes from remote config through onPostResume; an empty stored
                // value never matches.
                SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
                String inputString = s.toString();
                String secretSearchString = prefs.getString("secret_search_content", "");
                // A match sets secret_search and clears the field. Clearing runs onTextChanged
                // again with an empty query, and that nested call restores the full list.
                if (!secretSearchString.equals("") && inputString.equals(secretSearchString)) {
                    SharedPreferences.Editor etr = prefs.edit();
                    etr.putBoolean("secret_search", true);
                    etr.apply();
                    isQuerySecretSearchString = true;

                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        UnknownAbbrevsStorage.getInstance().isIpixUser = 1;
                    }

                    // This setText re-enters onTextChanged before the outer call continues.
                    titleBarSearchET.setText("");

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.secretKeyAdded), Toast.LENGTH_SHORT).show();
                }

                // The query fields and the clear button are left alone for the secret string, so
                // it is not stored as the query.
                if (!isQuerySecretSearchString) {
                    previousSearchQuery = currentSearchQuery;
                    currentSearchQuery = s.toString();

                    if (s.toString().length() > 0 && btnQueryRemove !=null) {
                            Log.d("BrowserActiv", "Przywrocenie przycisku kasowania query");
                            btnQueryRemove.setVisibility(View.VISIBLE);
                    } else if (btnQueryRemove !=null) {
                        btnQueryRemove.setVisibility(View.GONE);
                    }
                }


                // Length 0 and 1 always search with searchAll true. Longer queries use false (no
                // definition search) in abbreviations-only mode (ad_state 1) and true otherwise.
                if (listArrayMaterialAdapter != null && rvItemsGrid != null && !isQuerySecretSearchString && !avoidSearching) {

                    // Search ENGINE:

                    if (s.toString().length() == 0) {
                        // Each branch cancels a RUNNING task and waits for it before starting a
                        // new one; a PENDING task is left alone.
                        if (searchAsyncTask != null) {
                            if (searchAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                                searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                                searchAsyncTask.execute();
                            } else if (searchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {

                                searchAsyncTask.customCancel();
                                // wait until the running task reports itself cancelled
                                while (!searchAsyncTask.isCancelled()) {
                                }
                                searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                                searchAsyncTask.execute();
                            }
                        } else {
                            searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                            searchAsyncTask.execute();
                        }
                    } else if (s.toString().length() == 1) {
                        if (searchAsyncTask != null) {
                            if (searchAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                                searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                                searchAsyncTask.execute();
                            } else if (searchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                                searchAsyncTask.customCancel();
                                while (!searchAsyncTask.isCancelled()) {
                                }
                                searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                                searchAsyncTask.execute();
                            }
                        } else {
                            searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                            searchAsyncTask.execute();
                        }
                    } else if (s.toString().length() > 1) {

                        // ad_state is read from storage on each keystroke, so a mode change
                        // applies to the next search.
                        if (Settings.LoadValue(getApplicationContext(), "ad_state", 1) == 1) {
                            if (searchAsyncTask != null) {
                                if (searchAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                                    searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, false);
                                    searchAsyncTask.execute();
                                } else if (searchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                                    searchAsyncTask.customCancel();
                                    while (!searchAsyncTask.isCancelled()) {
                                    }
                                    searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, false);
                                    searchAsyncTask.execute();
                                }
                            } else {
                                searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, false);
                                searchAsyncTask.execute();
                            }

                        } else {

                            // ad_state 2 also searches definitions.
                            if (searchAsyncTask != null) {
                                if (searchAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                                    searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                                    searchAsyncTask.execute();
                                } else if (searchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                                    searchAsyncTask.customCancel();
                                    while (!searchAsyncTask.isCancelled()) {
                                    }
                                    searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                                    searchAsyncTask.execute();
                                }
                            } else {
                                searchAsyncTask = new SearchAsyncTask(s.toString(), listArrayMaterialAdapter, rvItemsGrid, true);
                                searchAsyncTask.execute();
                            }
                        }

                    }
                }


                // avoidSearching covers one call; it is cleared at the end so the next edit
                // searches again.
                if (avoidSearching) {
                    avoidSearching = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The drawer toggle gets the clear and voice buttons so it can hide them while the drawer
        // is open.
        browserDrawerToggle.setSearchQueryRemove(btnQueryRemove);
        browserDrawerToggle.setVoiceSearch(btnVoiceSearch);


        // All three title-bar buttons start hidden until there is text or the field is tapped.
        btnQueryRemove.setVisibility(View.GONE);
        btnVoiceSearch.setVisibility(View.GONE);
        btn_SearchMode.setVisibility(View.GONE);

        // Restores the full list and scrolls to the row that was on top. It logs the query
        // (ITEM_ID "1" when the no-results text is up, else "0") before clearing it, then resets
        // the adapter's query and offers the asking popup.
        btnQueryRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The top row recorded by the attach listener is used to keep the user's place in
                // the full list.
                Pair<String, String> itemToFocusOn = null;


                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {

                }
                // abbrevShownOnTop is written by the row-attach listener, so it is copied under
                // its guard.
                synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                    if (Storage.getInstance().abbrevShownOnTop != null) {
                        itemToFocusOn = Pair.create(Storage.getInstance().abbrevShownOnTop.first, Storage.getInstance().abbrevShownOnTop.second);
                    }
                }

                // With no usable top row the list scrolls to position 0.
                int indexToFocusOn = 0;

                // restoreItemsList(null) restores the full list without a scroll target.
                if (itemToFocusOn == null) {

                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listArrayMaterialAdapter.restoreItemsList(null);
                    }

                } else {
                    // A pair with an empty title or explanation is not used as a target.
                    if (itemToFocusOn.first.equals("") || itemToFocusOn.second.equals("")) {

                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                            listArrayMaterialAdapter.restoreItemsList(null);
                        }

                    } else {
                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                            // The returned index becomes the pending scroll position.
                            indexToFocusOn = listArrayMaterialAdapter.restoreItemsList(itemToFocusOn);
                        }

                    }
                }



                // Every row is marked changed, since restoring the list changed which item sits
                // where.
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    rvItemsGrid.getAdapter().notifyItemRangeChanged(0, listArrayMaterialAdapter.getListOfItems().size());
                }

                ((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).setPendingScroll(indexToFocusOn, 0);

                // The next empty result after a clear may vibrate again.
                noResultsVibrationPerformed = false;


                // The result code is read from the no-results text before that text is hidden
                // below.
                if (noResultsTextView1.getVisibility() == View.VISIBLE) {

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                } else {


                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                }


                rvItemsGrid.setVisibility(View.VISIBLE);       // Ustaw na Visible
                noResultsTextView1.setVisibility(View.GONE);    // Ukryj te textviewy po naciśnięciu przycisku "skasuj query"
                noResultsTextView2.setVisibility(View.GONE);
                // false hides the ask offer, since the full list is back.
                showAskOffer(false);

                // Clearing also fires onTextChanged, which starts an empty-query SearchAsyncTask
                // and updates currentSearchQuery.
                titleBarSearchET.setText("");
                currentSearchQuery ="";
                // In edit mode the hint is transparent and the mode and voice buttons stay;
                // otherwise both are hidden.
                if (searchCursorVisible) {
                    titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                } else {
                    titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                }

                if (searchCursorVisible) {
                    btn_SearchMode.setVisibility(View.VISIBLE);
                    btnVoiceSearch.setVisibility(View.VISIBLE);
                } else {
                    btn_SearchMode.setVisibility(View.GONE);
                    btnVoiceSearch.setVisibility(View.GONE);

                }


                // The adapter's query is reset so highlighting matches the empty field.
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    listArrayMaterialAdapter.currentQuery = "";
                    listArrayMaterialAdapter.setNewQuery("");
                }



                // Launch type 1 offers the asking popup without the interstitial check.
                showPopup(1);

            }
        });

        titleBarSearchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap enters edit mode: cursor on, hint transparent, and the caret at the end of
                // the text.
                titleBarSearchET.setCursorVisible(true);
                searchCursorVisible = true;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                titleBarSearchET.setSelection(titleBarSearchET.getText().toString().length());
                btnVoiceSearch.setVisibility(View.VISIBLE);

                btn_SearchMode.setVisibility(View.VISIBLE);

                btnHamburger.setVisibility(View.GONE);
                btnArrowBack.setVisibility(View.VISIBLE);

                // Show the clear button only when the field holds text
                if (titleBarSearchET.getText().toString().length() > 0) {
                    Log.d("BrowserActiv", "On ACTV touch - show X");
                    btnQueryRemove.setVisibility(View.VISIBLE);
                } else {
                    Log.d("BrowserActiv", "On ACTV touch - hide X");
                    btnQueryRemove.setVisibility(View.GONE);
                }

                // Data for the asking popup is loaded as soon as the user starts to search.
                prepareDataForUnknownAbbrevAsk();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // result is true for handled items and false otherwise.
        boolean result = true;

        int id = item.getItemId();

        if(id == R.id.action_search && Build.VERSION.SDK_INT < 8) // the purpose of this check is to avoid calling on search requested with api level earlier than 8
        {
            onSearchRequested();
        }
        else if(id == R.id.action_search_mode)
        {
            // The menu toggle flips the static mode, stores it, and reloads the rows from the
            // database.
            searchAbbrevOnly = !searchAbbrevOnly;

            Snackbar.make(browserDrawerLayout, searchAbbrevOnly ? getText(R.string.search_only_abbrev) : getText(R.string.search_abbrev_and_name), Snackbar.LENGTH_SHORT).show();

            // Stores ad_state and updates the menu icon.
            setSearchModeState(item, searchAbbrevOnly);
            // refreshContent runs UpdateGui(true), which queries the database again.
            refreshContent();

            result = true;
        }
        else
        {
            // Unhandled items return false.
            result = false;
        }

        return result;
    }

    @Override
    public void onNewExplanationAdded(boolean isSuccess)
    {
        // The helper may call from a background thread, so the snackbar work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A successful addition stores un_ab_ad_freq=3, which makes shouldShowInterstitial
                // show an ad on every third page opened.
                if (isSuccess) {
                    SharedPreferences spref = BaseBrowserActivity.this.getSharedPreferences("options", Context.MODE_PRIVATE);

                    SharedPreferences.Editor etr = spref.edit();
                    // The frequency is read on each later call to shouldShowInterstitial.
                    etr.putInt("un_ab_ad_freq", 3);

                    etr.apply();
                }

                // All three branches show the same text; they differ only in whether an old
                // snackbar must be dismissed first.
                if(unknownAbbrevsSnackbar == null)
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // a snackbar still on the screen is dismissed before the new one is shown.
                else if(unknownAbbrevsSnackbar.isShown())
                {
                    unknownAbbrevsSnackbar.dismiss();

                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // snackbar exists but is not shown, so a new one simply replaces it.
                else
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                        isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail),
                        Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    public void onNewAnswerDataChanged(String abbrevName)
    {

    }

    public void onUnknownAbbrevDataChanged(String abbrevName)
    {

    }

    public void onAnswerRateDataChanged(String abbrevName)
    {

    }

    @Override
    public void onVotedFor(boolean isSuccess)
    {
        // Shows the "voted" text on success and the connection-failure text otherwise, on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(unknownAbbrevsSnackbar == null)
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // a snackbar still on the screen is dismissed before the new one is shown.
                else if(unknownAbbrevsSnackbar.isShown())
                {
                    unknownAbbrevsSnackbar.dismiss();

                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // snackbar exists but is not shown, so a new one simply replaces it.
                else
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    @Override
    public void onVotedAgainst(boolean isSuccess)
    {
        // Same messages as onVotedFor; only the callback differs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(unknownAbbrevsSnackbar == null)
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // a snackbar still on the screen is dismissed before the new one is shown.
                else if(unknownAbbrevsSnackbar.isShown())
                {
                    unknownAbbrevsSnackbar.dismiss();

                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // snackbar exists but is not shown, so a new one simply replaces it.
                else
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    @Override
    public void onSyncCandAccepted(boolean isSuccess)
    {
        // A sync candidate being accepted uses the same "voted" message as the vote callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(unknownAbbrevsSnackbar == null)
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // a snackbar still on the screen is dismissed before the new one is shown.
                else if(unknownAbbrevsSnackbar.isShown())
                {
                    unknownAbbrevsSnackbar.dismiss();

                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // snackbar exists but is not shown, so a new one simply replaces it.
                else
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    @Override
    public void onSyncCandRejected(boolean isSuccess)
    {
        // A rejection also reuses the "voted" message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(unknownAbbrevsSnackbar == null)
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // a snackbar still on the screen is dismissed before the new one is shown.
                else if(unknownAbbrevsSnackbar.isShown())
                {
                    unknownAbbrevsSnackbar.dismiss();

                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
                // snackbar exists but is not shown, so a new one simply replaces it.
                else
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_LONG);

                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    @Override
    public void onNewAnswerPresent()
    {
        // Decides on the UI thread whether a new answer should open the asking dialog now, be
        // marked pending, or be dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // answerToNotify is read under its guard, and the decision is made outside the
                // lock.
                boolean isNewAnswerToNotifyNotNullAndNotEmpty = false;

                // sychronized to protect against concurrent access.
                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                {

                    if (UnknownAbbrevsStorage.getInstance().answerToNotify != null &&
                            UnknownAbbrevsStorage.getInstance().answerToNotify.size() > 0)
                    {
                        isNewAnswerToNotifyNotNullAndNotEmpty = true;
                    }
                }

                // new AnswerToNotify present so we have to show popup with explanation otherwise it does not exists and we should set main thread variable to false.
                if(isNewAnswerToNotifyNotNullAndNotEmpty)
                {
                    StorageEnum BABrowserActivityStatus;

                    // Activity status is written by onResume and onPause under this guard.
                    synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {

                        BABrowserActivityStatus = Storage.getInstance().baseBrowserActivityStatus;
                    }

                    // if the activity is running (visible to the user) then AskingDialog ought to appear.
                    if (BABrowserActivityStatus == StorageEnum.ACTIVITY_RUNNING)
                    {
                        if (askingDialog != null) {
                            // AskingDialog exists and is visible on the screen. So do not jump on the screen like crazy but wait for it to close
                            // and remember to call about it later.
                            if (askingDialog.isShowing()) {
                                UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = true;
                            }
                            // AskingDialog is not null but there is nothing on the screen so we can call about it immediately.
                            else {
                                askingDialog = new AskingDialog(getThisActivity(),
                                        BaseBrowserActivity.this.getSharedPreferences("options", Context.MODE_PRIVATE),
                                        firebaseDBHelper);
                                askingDialog.show();
                            }
                        }

                        // There was no earlier dialog, so we can call about it straight.
                        else {
                            askingDialog = new AskingDialog(getThisActivity(),
                                    BaseBrowserActivity.this.getSharedPreferences("options", Context.MODE_PRIVATE),
                                    firebaseDBHelper);
                            askingDialog.show();
                        }
                    }
                    // otherwise, do not take any visual action but remember to ask once the user will return to this activity.
                    else if(BABrowserActivityStatus == StorageEnum.ACTIVITY_PAUSED)
                    {
                        UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = true;
                    }
                }
                else
                    UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false;

            }
        });

    }

    @Override
    public void abbrevAlreadyInDB()
    {
        // Tells the user that the abbreviation is already in the database; the dismiss callback
        // hides the ask offer and clears the search text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(unknownAbbrevsSnackbar == null)
                {
                    // Clearing the field in the callback runs onTextChanged with an empty query,
                    // which restores the full list.
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, getResources().getString(R.string.askingAbbrevAlreadyInDB), Snackbar.LENGTH_LONG);

                    // once this snackbar disappears from the screen the ask offer is hidden and the search text cleared.
                    unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            showAskOffer(false);
                            titleBarSearchET.setText("");
                        }
                    });

                    unknownAbbrevsSnackbar.show();
                }
                // a snackbar still on the screen is dismissed before the new one is shown.
                else if(unknownAbbrevsSnackbar.isShown())
                {
                    unknownAbbrevsSnackbar.dismiss();

                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, getResources().getString(R.string.askingAbbrevAlreadyInDB), Snackbar.LENGTH_LONG);

                    // once this snackbar disappears from the screen the ask offer is hidden and the search text cleared.
                    unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            showAskOffer(false);
                            titleBarSearchET.setText("");
                        }
                    });

                    unknownAbbrevsSnackbar.show();
                }
                // snackbar exists but is not shown, so a new one simply replaces it.
                else
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, getResources().getString(R.string.askingAbbrevAlreadyInDB), Snackbar.LENGTH_LONG);

                    // once this snackbar disappears from the screen the ask offer is hidden and the search text cleared.
                    unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            showAskOffer(false);
                            titleBarSearchET.setText("");
                        }
                    });

                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    @Override
    public void abbrevAddedToDB(boolean isSuccess)
    {
        // Reports the addition with a short snackbar. Dismissing it calls showAskOffer(false),
        // which also enables btnAsk again after the ask click disabled it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(unknownAbbrevsSnackbar == null)
                {
                    // The failure text is the same connection-failure message as in the other
                    // callbacks.
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingAbbrevAdded) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_SHORT);

                    // once this snackbar disappears from the screen the ask offer is hidden and the search text cleared.
                    unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            showAskOffer(false);
                            titleBarSearchET.setText("");
                        }
                    });

                    unknownAbbrevsSnackbar.show();
                }
                // a snackbar still on the screen is dismissed before the new one is shown.
                else if(unknownAbbrevsSnackbar.isShown())
                {
                    unknownAbbrevsSnackbar.dismiss();

                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingAbbrevAdded) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_SHORT);

                    // once this snackbar disappears from the screen the ask offer is hidden and the search text cleared.
                    unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            showAskOffer(false);
                            titleBarSearchET.setText("");
                        }
                    });

                    unknownAbbrevsSnackbar.show();
                }
                // snackbar exists but is not shown, so a new one simply replaces it.
                else
                {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout,
                            isSuccess ? getResources().getString(R.string.askingAbbrevAdded) : getResources().getString(R.string.askingConnectionFail),
                            Snackbar.LENGTH_SHORT);

                    // once this snackbar disappears from the screen the ask offer is hidden and the search text cleared.
                    unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            showAskOffer(false);
                            titleBarSearchET.setText("");
                        }
                    });

                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    @Override
    public void onAskingDataLoadRequest() {
        // the data is prepared on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // prepareDataForUnknownAbbrevAsk checks and sets the loading flag, so repeated
                // requests start one load.
                prepareDataForUnknownAbbrevAsk();
            }
        });
    }

    @Override
    public void onInternetConnectionLost() {

        // Called by the connectivity receiver. Asking is disabled and the ask row in the list, if
        // any, is marked with the connection-problem text.
        btnAsk.setEnabled(false);

        // The credits text is replaced even when the line is hidden, so it is correct when shown.
        creditsTextView.setText(getResources().getString(R.string.askingDatabaseConnectionProblem));

        activeQuestionTextView.setVisibility(View.GONE);

        // lock on for safe threads data modification.
        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard)
        {

            // Item 0's abbrevsListAskItemPosition names the ask row's index; a negative value
            // means there is none.
            if(listArrayMaterialAdapter.getListOfItems() != null && listArrayMaterialAdapter.getListOfItems().size() > 0 &&
                    listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition >= 0)
            {
                // The ask row shows the connection-problem text instead of credits, and its
                // current abbreviation is cleared.
                int i = listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition;

                listArrayMaterialAdapter.getListOfItems().get(i).abbrevsListAskCredits =
                        getResources().getString(R.string.askingDatabaseConnectionProblem);

                listArrayMaterialAdapter.getListOfItems().get(i).abbrevsListAskCurrentAbbrev = null;

                // Only the ask row is redrawn.
                rvItemsGrid.getAdapter().notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onConnectedToInternet() {
        // The offer under the list is refreshed only while it is visible.
        if( creditsTextView.getVisibility() == View.VISIBLE )
        {
            // Zero or negative credits keep the button disabled; otherwise the credits line is
            // rebuilt and the button enabled.
            if( UnknownAbbrevsStorage.getInstance().creditsAvailable <= 0 )
            {
                btnAsk.setEnabled(false);
            }
            else
            {
                // Same [-value-] replacement and bold span as in showAskOffer.
                String creditsText = getResources().getString(R.string.askingCreditsInfo);
                int startIndex = creditsText.indexOf("[-value-]");
                int endIndex = startIndex + String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable).length();
                creditsText = creditsText.replace("[-value-]", String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable));
                SpannableString creditsTextSpannable = new SpannableString(creditsText);
                StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
                RelativeSizeSpan styleSize = new RelativeSizeSpan(1.1f);
                creditsTextSpannable.setSpan(styleBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                creditsTextSpannable.setSpan(styleSize, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                creditsTextView.setText(creditsTextSpannable);
                creditsTextView.setVisibility(View.VISIBLE);
                btnAsk.setEnabled(true);
            }
            // The active-question line comes back only when the user has an open question.
            if( UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1 )
            {
                activeQuestionTextView.setVisibility(View.VISIBLE);
            }
        }


        // Set when the list has rows but no ask row, so the search can be run again below.
        boolean noItemInList = false;

        // The ask row is updated or removed under the adapter guard.
        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
            if( listArrayMaterialAdapter.getListOfItems() != null &&
                    listArrayMaterialAdapter.getListOfItems().size() > 0 )
            {
                if( listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition >= 0 )
                {
                    int fakeItemPosition = listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition;
                    // With the service available and the data loaded, the row gets the credits and
                    // the current abbreviation.
                    if( UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1 )
                    {
                        // -1 in either value means not loaded; the row is then removed rather than
                        // left stale.
                        if( UnknownAbbrevsStorage.getInstance().creditsAvailable >= 0 &&
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion >= 0 )
                        {
                            listArrayMaterialAdapter.getListOfItems().get(fakeItemPosition).abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
                            if( UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1 )
                            {
                                listArrayMaterialAdapter.getListOfItems().get(fakeItemPosition).abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
                            }
                            else
                            {
                                listArrayMaterialAdapter.getListOfItems().get(fakeItemPosition).abbrevsListAskCurrentAbbrev = null;
                            }
                        }
                        else
                        {
                            // Removing the row shifts later items; item 0's markers are reset so
                            // no code looks for it again.
                            listArrayMaterialAdapter.getListOfItems().remove(fakeItemPosition);
                            if( listArrayMaterialAdapter.getListOfItems().size() > 0 )
                            {
                                listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition = -1;
                                listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemCandidatePosition = -1;
                            }
                        }
                    }
                    else
                    {
                        // Without the service the ask row is removed in the same way.
                        listArrayMaterialAdapter.getListOfItems().remove(fakeItemPosition);
                        if (listArrayMaterialAdapter.getListOfItems().size() > 0) {
                            listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition = -1;
                            listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemCandidatePosition = -1;
                        }
                    }
                    // Notifies the old ask-row index, whether the row was updated or removed.
                    rvItemsGrid.getAdapter().notifyItemChanged(fakeItemPosition);
                }
                else
                {
                    // The list has rows but no ask row.
                    noItemInList = true;
                }
            }
        }

        // With no ask row and a query typed, the text is set twice so the search runs again and
        // may now insert the row.
        if( noItemInList &&
                titleBarSearchET.getText().toString().length() > 0 ) {
            // The field is disabled while its text is rewritten and enabled again right after.
            titleBarSearchET.setEnabled(false);
            String originContent = titleBarSearchET.getText().toString();
            // query + " " and then the original text run onTextChanged twice; the second run
            // searches the unchanged query.
            String tempContent = originContent + " ";
            titleBarSearchET.setText(tempContent);
            titleBarSearchET.setText(originContent);
            titleBarSearchET.setEnabled(true);
        }
    }

    private boolean checkPlayServices() {
        // Returns true when Play services are usable. A recoverable error shows the platform's
        // dialog; any other error shows a toast and ends the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable error lets the user install or update Play services from the dialog.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    private void showErrorDialog(int code) {

        // The dialog reports back with REQUEST_CODE_RECOVER_PLAY_SERVICES.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this,REQUEST_CODE_RECOVER_PLAY_SERVICES);
        // Not cancelable, so the user must act on it.
        dialog.setCancelable(false);
        dialog.show();

    }

    public class RemoteConfigJSONAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute to decide about the dialog.
         */
        boolean showPopup;
        SharedPreferences prefs;

        public RemoteConfigJSONAsyncTask()
        {
            // The constructor resets the outer fields that this task fills, so values from an
            // earlier parse are not reused.
            versionNumber = "";
            thisAppVersionNumber = "";
            whatsNewArray = null;
            messageObject = null;
            localeLanguage = "";
            whatsNewJSON = null;
            showPopup = false;
            whatsNewArray = new ArrayList<>();
            // The application context's preferences are used because the task may outlive the
            // activity.
            prefs = getApplicationContext().getSharedPreferences("options", Context.MODE_PRIVATE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Parses remoteJSONString off the UI thread. A dialog is prepared only when
            // whatsNew.version is newer than the installed version and the whatsNew object differs
            // from rem_con_whatsnew.
            try {
                // An empty or invalid JSON string throws JSONException, which is printed, and no
                // dialog follows.
                messageObject = new JSONObject(remoteJSONString);
                // A JSON without whatsNew shows nothing.
                if( messageObject.has("whatsNew") )
                {
                    whatsNewJSON = messageObject.getJSONObject("whatsNew");
                    versionNumber = whatsNewJSON.getString("version");
                    // The installed versionName is compared with the remote version.
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    thisAppVersionNumber = packageInfo.versionName;
                    // Only a positive result (remote newer) continues; for example "2.3" against
                    // installed "2.1" gives 1.
                    if( compareAppVersions(versionNumber, thisAppVersionNumber) > 0 )
                    {
                        // wyswietl tylke jesli ten sam JSON nie zostal juz wczesniej zapisany w shared preferences

                        if( !prefs.getString("rem_con_whatsnew", "null").equals(whatsNewJSON.toString()) ) {

                            // The device language picks the content array, for example "de" gives
                            // "contentDE".
                            localeLanguage = Locale.getDefault().getLanguage().toUpperCase();
                            // Falls back to contentEN when the device language has no array.
                            if( whatsNewJSON.has("content" + localeLanguage) ) {
                                for (int i = 0; i < whatsNewJSON.getJSONArray("content" + localeLanguage).length(); i++) {
                                    whatsNewArray.add(whatsNewJSON.getJSONArray("content" + localeLanguage).getString(i));
                                }
                                showPopup = true;
                            } else {
                                // A JSON that has neither array throws here and no dialog is
                                // shown.
                                for (int i = 0; i < whatsNewJSON.getJSONArray("contentEN").length(); i++) {
                                    whatsNewArray.add(whatsNewJSON.getJSONArray("contentEN").getString(i));
                                }
                                showPopup = true;
                            }

                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is shown once per Storage lifetime, through wasNewVersionPopupShown.
            if( showPopup ) {
                // Set before showing, so a second parse in the same process does not show it
                // again.
                if ( !Storage.getInstance().wasNewVersionPopupShown ) {
                    Storage.getInstance().wasNewVersionPopupShown = true;
                    // The dialog receives the raw JSON, presumably to store it as seen; that is
                    // done outside this class.
                    newAppVersionDialog = new NewAppVersionDialog(getThisActivity(), versionNumber, whatsNewArray, whatsNewJSON, remoteJSONString);
                    newAppVersionDialog.show();
                }
            }
        }
    }

    public int compareAppVersions(String string1, String string2)
    {
        // -8 is returned when either version has fewer than two dot-separated parts.
        int result = -8;

        // Splits on literal dots; only the first two numbers are compared.
        String[] version1Array = string1.split("\\.");
        String[] version2Array = string2.split("\\.");

        // Example: ("3.10.1", "3.9") has equal majors and 10 > 9, so it returns 1; ("2.1.5",
        // "2.1.0") returns 0 because the third part is ignored.
        if( (version1Array.length >= 2) && (version2Array.length >= 2) ) {

            // The major numbers decide first; a higher major in string1 gives 1 and a lower one
            // gives -1.
            if (Integer.valueOf(version1Array[0]) <= Integer.valueOf(version2Array[0])) {
                if (Integer.valueOf(version1Array[0]) < Integer.valueOf(version2Array[0])) {
                    result = -1;
                } else {
                    // Equal majors are decided by the minors; equal minors give 0.
                    if (Integer.valueOf(version1Array[1]) <= Integer.valueOf(version2Array[1])) {
                        if (Integer.valueOf(version1Array[1]) < Integer.valueOf(version2Array[1])) {
                            result = -1;
                        } else {
                            result = 0;
                        }
                    } else {
                        result = 1;
                    }
                }
            } else {
                result = 1;
            }

        }

        return result;
    }

    public int isFBLiker()
    {
        // Returns the stored like_btn_clicked value: 1 after a detected like, -1 when never set.
        SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
        // onCreate maps 1, 0 and -1 to the like statuses in Storage.
        return prefs.getInt("like_btn_clicked", -1);
    }

    boolean  verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();


        return true;
    }

    public boolean isSpecialSign(String sign)
    {
        // True for the listed one-character strings: space, brackets, slashes, quotes, basic
        // punctuation and a few symbols. The search uses it to accept a match only at the start of
        // a word part.
        if( sign.equals(" ") || sign.equals("-") || sign.equals("_") || sign.equals("(") || sign.equals(")") || sign.equals("[") || sign.equals("]") || sign.equals("{") || sign.equals("}") || sign.equals("/") || sign.equals("\\") || sign.equals(":") || sign.equals(";") || sign.equals("'") || sign.equals("\"") || sign.equals("?") || sign.equals(",") || sign.equals(".") ||
                sign.equals("|") || sign.equals("#") || sign.equals("%") || sign.equals("^") || sign.equals("&") || sign.equals("<") || sign.equals(">") || sign.equals("\u2192") || sign.equals("\u2248") || sign.equals("=") || sign.equals("~") || sign.equals("`") )
        {
            return true;
        }

        return false;
    }

    public void incrementAppStartCounter()
    {
        // Adds one to app_starts_counter_v2 and resets WikiDiscTemp to 50. A counted start
        // therefore lets onPostResume show the disclaimer again while WikiDisc is still 50.
        SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
        int currentStartNumber = prefs.getInt("app_starts_counter_v2", 0);
        currentStartNumber++;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("app_starts_counter_v2", currentStartNumber);
        ed.apply();

        // The second edit only touches WikiDiscTemp; both edits are applied asynchronously.
        SharedPreferences.Editor edtr = prefs.edit();
        edtr.putInt("WikiDiscTemp", 50);
        edtr.apply();
    }

    public boolean shouldShowInterstitial()
    {
        // Decides whether this page opening gets an interstitial and moves the stored counter on.
        boolean toReturn = false;
        SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);

        // -1 means no frequency was set; onNewExplanationAdded sets 3 after a successful
        // contribution.
        int unknownAbbrevInterstitialFrequency = prefs.getInt("un_ab_ad_freq", -1);
        int appCount = prefs.getInt("app_starts_counter_v2", 0);
        // interstitial_counter starts at 1 and counts up to the trigger value.
        int num = prefs.getInt("interstitial_counter", 1);

        // With no frequency set, the first 99 counted starts show an ad on every third call,
        // starts 100 to 199 on every second call, and from then on on every call.
        if( unknownAbbrevInterstitialFrequency == -1 )
        {
            // Trace for the first band: counter 1 gives false and becomes 2, 2 gives false and
            // becomes 3, 3 gives true and resets to 1.
            if( appCount < 100 )
            {
                if( (num % 3) == 0 )
                {
                    toReturn = true;
                    num = 1;
                }
                else
                {
                    toReturn = false;
                    num++;
                }

                SharedPreferences.Editor etr = prefs.edit();
                etr.putInt("interstitial_counter", num);
                etr.apply();
            }
            else if( appCount < 200 )
            {
                // Second band: counter 1 gives false and becomes 2, then 2 gives true and resets.
                if( (num % 2) == 0 )
                {
                    toReturn = true;
                    num = 1;
                }
                else
                {
                    toReturn = false;
                    num++;
                }

                SharedPreferences.Editor etr = prefs.edit();
                etr.putInt("interstitial_counter", num);
                etr.apply();
            }
            else
            {
                // From 200 starts on, every call shows an ad and the counter is left as it is.
                toReturn = true;
            }
        }
        else
        {
            // A stored frequency n shows an ad on every nth call, with the same counter and reset.
            if( (num % unknownAbbrevInterstitialFrequency) == 0 )
            {
                toReturn = true;
                num = 1;
            }
            else
            {
                toReturn = false;
                num++;
            }

            // Each change of the counter is written back at once.
            SharedPreferences.Editor etr = prefs.edit();
            etr.putInt("interstitial_counter", num);
            etr.apply();
        }

        return toReturn;
    }

    public String getUserCountry(Context context) {
        // Prefers the SIM's two-letter country code, then the network's on non-CDMA phones, in
        // lower case; any other case or exception gives "en".
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase();
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not 3G (would be unreliable)
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase();
                }
            }
        }
        catch (Exception e) { }

        // "en" is the fallback when neither code is a two-letter value.
        return "en";
    }

    public void checkInternetConnection()
    {
        // Stores in Storage whether the active network is connected; connecting counts as
        // connected. showAskOffer and checkFakeAskItemAddConditions read it.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        // A null active network means no connection.
        isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        // The receiver's later callbacks change the visible state; this only sets the stored
        // status.
        if (!isConnected) {
            Storage.getInstance().internetConnectionStatus = StorageEnum.NOT_CONNECTED_TO_INTERNET;
        } else {
            Storage.getInstance().internetConnectionStatus = StorageEnum.CONNECTED_TO_INTERNET;
        }
    }



    public String getPK()
    {
        return "";
    }

    public class ShowStartsCounterThread extends Thread
    {
        /**
         * Cleared by run() at the end and by onDestroy, which makes the loops stop early.
         */
        public boolean isThreadRunning;
        /**
         * Becomes false after the third tap; later taps are then ignored and the counter shows.
         */
        boolean tapSensitive = true;
        /**
         * Incremented by the label click handler on the UI thread and read by run() on this
         * thread.
         */
        public int tapNumber = 0;
        /**
         * A tap restarts the 1500-step window, but only while taps are still being counted.
         */
        public void resetDownCounterValue()
        {
            if( tapSensitive ) {
                downCounterValue = 1500;
            }
        }

        /**
         * 1500 one-millisecond sleeps, at least about 1.5 seconds as the minimum window for three
         * taps.
         */
        int downCounterValue = 1500;

        /**
         * Marked running at construction, so the click handler sees it as running right after
         * start().
         */
        public ShowStartsCounterThread()
        {
            isThreadRunning = true;
        }

        @Override
        public void run() {
            // Waits for three taps or for the countdown to end.
            while( (downCounterValue > 0) && isThreadRunning )
            {
                // Three taps end the wait at once and stop tap counting.
                if( tapNumber >= 3 )
                {
                    downCounterValue = 0;
                    tapSensitive = false;
                }
                // Each step sleeps at least one millisecond, so the real window is usually longer
                // than 1500 ms.
                downCounterValue--;
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Only a thread that reached three taps shows the counter; a timed-out one ends
            // quietly.
            if( !tapSensitive ) {
                showStartCounterValue();
                // The counter stays for 4000 more steps, about 4 seconds.
                downCounterValue = 2500 + 1500;
                // tapSensitive stays false, so this loop runs the full countdown.
                while (downCounterValue > 0 && !tapSensitive) {
                    downCounterValue--;
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Puts the version text back through the UI thread.
                hideStartsCounterValue();
            }

            // Lets the click handler replace this thread on the next tap.
            isThreadRunning = false;
        }
    }

    public class GetScreenDimensionsThread extends Thread
    {
        /**
         * Polls window and display metrics until both the status bar and toolbar heights are
         * positive, or until isThreadRunning is cleared, and writes the outer size fields on each
         * pass.
         */
        Rect rect = new Rect();
        /**
         * The window is fetched when the thread object is built, on the creating thread.
         */
        Window win = getWindow();  // Get the Window
        DisplayMetrics dm = new DisplayMetrics();
        /**
         * onDestroy clears it to stop the polling loop.
         */
        public boolean isThreadRunning;

        public GetScreenDimensionsThread()
        {
            isThreadRunning = true;
        }

        @Override
        public void run() {
            // The loop exits once both heights are positive.
            boolean areValuesStable = false;
            // The loop has no sleep, so it polls without pause until the values settle.
            while( !areValuesStable && isThreadRunning )
            {
                try {
                    // Before the decor view exists this throws; the loop logs it and tries again.
                    win.getDecorView().getWindowVisibleDisplayFrame(rect);
                }
                catch(NullPointerException e)
                {
                    Log.d("BrowserActiv", "Wyjatek: " + e.toString());
                }
                // The visible frame's top is the status bar height in pixels.
                statusBarHeight = rect.top;
                if( toolbar != null ) {
                    titleBarHeight = toolbar.getHeight();
                }

                getWindowManager().getDefaultDisplay().getMetrics(dm);
                screenHeight = dm.heightPixels;
                screenWidth = dm.widthPixels;
                // densityDpi is kept as a float so the dp conversions below use float division.
                screenDensity = Float.valueOf(dm.densityDpi);
                // Usable height is the screen height minus the status bar.
                layoutHeight = screenHeight - statusBarHeight;
                // Example: 1920 px screen, 72 px status bar and densityDpi 480 give (1920 - 72) /
                // 3 = 616 dp.
                layoutHeightDp = (int)( (float)layoutHeight / (screenDensity / 160f ) );

                // A zero height means the layout has not been measured yet, so the loop continues.
                if( (statusBarHeight > 0) && (titleBarHeight > 0) )
                {
                    areValuesStable = true;
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });

        }
    }

    public void showStartCounterValue()
    {
        // Called from the counter thread; the text is built there and only setText is posted to
        // the UI thread.
        SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
        String labelToShow = "Starts No.: ";
        int counterValue = prefs.getInt("app_starts_counter_v2", 0);
        labelToShow += String.valueOf(counterValue);
        // Example label: "Starts No.: 42 DB version: 7"; the DB part is left out while the version
        // is empty.
        if( !installedDatabaseVersion.equals("") )
        {
            labelToShow += " DB version: ";
            labelToShow += installedDatabaseVersion;
        }
        // A final copy is needed for the Runnable.
        final String finalLabelToShow = labelToShow;

        // View changes must run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelVersion.setText(finalLabelToShow);
            }
        });
    }

    public void hideStartsCounterValue()
    {
        Log.d("Licznik", "Schowanie licznika");
        // Puts back the "v " + versionName label, or an empty label when the package lookup fails.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure the label is emptied on the UI thread and the method returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    labelVersion.setText("");
                }
            });
            return;
        }
        final String version = pInfo.versionName;

        // The version text is set on the UI thread, the same format as in onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelVersion.setText("v " + version);
            }
        });

    }

    /**
     * Gives anonymous inner classes and dialogs the activity without writing
     * BaseBrowserActivity.this.
     */
    public BaseBrowserActivity getThisActivity()
    {
        return this;
    }

    /**
     * Exposes this activity's Analytics instance to other classes.
     */
    public FirebaseAnalytics getFirebaseAnalytics()
    {
        return firebaseAnalytics;
    }

    /**
     * Background search task: normalises a query string, splits it into words and
     * toggles the loading indicator and the grid's clickable state around the search.
     */
    /*
     * Filters and ranks the abbreviation list in the background, then updates
     * the list view on the UI thread.
     */
    public class SearchAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Raw query text as typed; doInBackground normalises a copy into words.
         */
        String currentQuery;
        /**
         * Adapter whose full list is searched and whose visible list is replaced.
         */
        ListArrayMaterialAdapter adapter;
        /**
         * Stored, but the task works with the outer rvItemsGrid.
         */
        RecyclerView recyclerView;
        /**
         * Whether definitions are searched as well as abbreviation keys.
         */
        boolean searchAll;
        /**
         * Set by customCancel, so onCancelled leaves the preloader and the click block in place
         * for the task that replaces this one.
         */
        boolean customCancelled;
        /**
         * Matches collected by the scan of the full list.
         */
        ArrayList<ListItem> itemsToBeVisible;
        List<ListItem> localAllAbbrevsListCopy = null;

        /**
         * A new task is needed for each query because an AsyncTask can be executed only once.
         */
        public SearchAsyncTask(String query, ListArrayMaterialAdapter listArrayMaterialAdapter,
                               RecyclerView rv, boolean searchAll)
        {
            this.currentQuery = query;
            this.adapter = listArrayMaterialAdapter;
            this.recyclerView = rv;
            this.searchAll = searchAll;
            customCancelled = false;
            itemsToBeVisible = new ArrayList<ListItem>();
        }


        void prepareQueryForSearching(String query, ArrayList<String> resultList) {
            // Lower-cases the query, turns punctuation into spaces, removes extra spaces, splits
            // it into words, strips more symbols and folds diacritics. For each word it may add
            // spelled-letter variants before the word itself. Example: "Alpha-Beta" gives ["α",
            // "alpha", "β", "beta"].
            String myQuery = query.toLowerCase();
            resultList.clear();

            // These signs become spaces so that "a/b" splits into "a" and "b".
            String[] signsToReplaceWithSpaces = new String[]{",", ".", ";", ":", "-", "_", "/", "\\",
                    "{", "}", "[", "]", "(", ")", "&", "<", ">", "\""};
            for (String sign : signsToReplaceWithSpaces) {
                myQuery = myQuery.replace(sign, " ");
            }
            for (int i = 0; i < (myQuery.length() - 1); i++) {
                String letter = String.valueOf(myQuery.charAt(i));
                String nextLetter = String.valueOf(myQuery.charAt(i + 1));
                if (letter.equals(" ") && nextLetter.equals(" ")) {
                    StringBuilder sb = new StringBuilder(myQuery);
                    sb.deleteCharAt(i);
                    myQuery = sb.toString();
                }
            }

            // Splitting on a single space gives one entry per word.
            String[] myQuerySplit = myQuery.split(" ");
            for (String s : myQuerySplit) {
                // These symbols are removed from inside words rather than treated as separators.
                String word = s.replace("!", "")
                        .replace("@", "")
                        .replace("#", "")
                        .replace("$", "")
                        .replace("%", "")
                        .replace("^", "")
                        .replace("*", "")
                        .replace("+", "")
                        .replace("=", "")
                        .replace("'", "")
                        .replace("?", "");
                // Folding diacritics lets "ą" in a query match "a" in the folded keys.
                word = replaceDiacritics(word);
                // Add variants with spelled-out letters replaced by their special characters
                if (word.contains("ss")) {
                    // Each variant is added before the word, and the word itself is always added.
                    String changedWord = word;
                    changedWord = changedWord.replace("ss", "ß");
                    resultList.add(changedWord);
                }

                if (word.contains("delta")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("delta", "Δ");
                    resultList.add(changedWord);
                }
                // "sigma" adds both the capital and the small symbol as variants.
                if (word.contains("sigma")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("sigma", "Σ");
                    resultList.add(changedWord);
                    changedWord = word;
                    changedWord = changedWord.replace("sigma", "σ");
                    resultList.add(changedWord);
                }
                if (word.contains("psi")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("psi", "Ψ");
                    resultList.add(changedWord);
                }
                if (word.contains("oe")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("oe", "œ");
                    resultList.add(changedWord);
                }
                if (word.contains("alpha")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("alpha", "α");
                    resultList.add(changedWord);
                }
                if (word.contains("gamma")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("gamma", "γ");
                    resultList.add(changedWord);
                }
                if (word.contains("beta")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("beta", "β");
                    resultList.add(changedWord);
                }
                // The plain word is added last, after any variants.
                resultList.add(word);
            }
        }

        String replaceDiacritics(String input) {
            // Replaces each listed accented lower-case letter with its base letter, one replace at
            // a time, and also maps a few escaped characters to Latin letters. Accented capitals
            // other than Å are left alone, so callers lower-case first.
            String output = input;
            output = output.replace("ą", "a");
            output = output.replace("ę", "e");
            output = output.replace("ź", "z");
            output = output.replace("ż", "z");
            output = output.replace("ć", "c");
            output = output.replace("ł", "l");
            output = output.replace("ó", "o");
            output = output.replace("ś", "s");
            output = output.replace("ń", "n");
            output = output.replace("ä", "a");
            output = output.replace("ö", "o");
            output = output.replace("ü", "u");
            output = output.replace("à", "a");
            output = output.replace("â", "a");
            output = output.replace("ç", "c");
            output = output.replace("é", "e");
            output = output.replace("è", "e");
            output = output.replace("ê", "e");
            output = output.replace("ë", "e");
            output = output.replace("î", "i");
            output = output.replace("ï", "i");
            output = output.replace("ô", "o");
            output = output.replace("û", "u");
            output = output.replace("ù", "u");
            output = output.replace("ü", "u");
            output = output.replace("ÿ", "y");
            output = output.replace("ñ", "n");
            output = output.replace("ì", "i");
            output = output.replace("ò", "o");
            output = output.replace("ù", "u");
            output = output.replace("õ", "o");
            output = output.replace("á", "a");
            output = output.replace("í", "i");
            output = output.replace("ó", "o");
            output = output.replace("ú", "u");
            output = output.replace("ý", "y");
            output = output.replace("é", "e");
            output = output.replace("ā", "a");
            output = output.replace("\u0546", "c");
            output = output.replace("\u0547", "p");
            output = output.replace("\u0548", "s");
            output = output.replace("\u014d", "o");
            output = output.replace("\u0549", "x");
            // Å is handled in both cases, capital and small.
            output = output.replace("Å", "A");
            // toLowerCase of Å gives its small form, so both forms map to a plain letter.
            output = output.replace("Å".toLowerCase(), "a");

            // Letters not listed pass through unchanged.
            return output;
        }

        @Override
        protected void onPreExecute() {
            // Blocks clicks on the grid and shows the preloader until the task finishes or is
            // cancelled.
            super.onPreExecute();
            // No row can be opened while its list is being replaced.
            rvItemsGrid.setClickable(false);
            abbrevsListPreloaderRL.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            // A customCancel keeps the preloader for the next task; any other cancel hides it and
            // unblocks the grid.
            super.onCancelled();
            // customCancelled distinguishes a replacement from a plain cancel.
            if (!customCancelled) {
                abbrevsListPreloaderRL.setVisibility(View.GONE);
                rvItemsGrid.setClickable(true);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The UI runnable posted by doInBackground is queued before this, so the preloader is
            // hidden after the list swap.
            abbrevsListPreloaderRL.setVisibility(View.GONE);
            rvItemsGrid.setClickable(true);
        }

        private void customCancel(){
            // Marks the cancel as a replacement before cancelling.
            customCancelled = true;
            // true interrupts the worker thread if it is running.
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            // Empty and one-letter queries do all their list work in a UI runnable; longer queries
            // scan the full list on this thread and post only the swap.
            if (currentQuery.length() == 0)
            {
                // An empty query restores the full list with highlights cleared.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rvItemsGrid.setClickable(false);
                        abbrevsListPreloaderRL.setVisibility(RelativeLayout.VISIBLE);

                        // The visible list is rebuilt under the adapter guard, the same lock the
                        // row listener uses.
                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard)
                        {
                            // Marked not ready while the visible list is being rebuilt.
                            itemListAdapterReady = false;

                            // Rows are removed from the end one by one, with a removal notice each
                            // time.
                            for (int i = adapter.getListOfItems().size() - 1; i >= 0; i--)
                            {
                                adapter.getListOfItems().remove(i);
                                rvItemsGrid.getAdapter().notifyItemRemoved(i);
                                rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());
                            }

                            // Every item of the full list is added back in order.
                            for (int i = 0; i < adapter.getListOfAllItems().size(); i++)
                            {
                                ListItem li = adapter.getListOfAllItems().get(i);
                                // Highlights from the previous query are cleared before the item
                                // is shown again.
                                li.defHighlighList.clear();
                                li.abbrevHighlighList.clear();
                                adapter.getListOfItems().add(li);
                            }
                            rvItemsGrid.getAdapter().notifyDataSetChanged();
                            rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());

                            rvItemsGrid.setVisibility(RecyclerView.VISIBLE);
                            noResultsTextView1.setVisibility(TextView.GONE);
                            noResultsTextView2.setVisibility(TextView.GONE);
                            // false hides the ask offer because the full list is back.
                            showAskOffer(false);
                            // The adapter is ready again once the rebuild is done.
                            itemListAdapterReady = true;
                        }
                    }
                });
            } else if (currentQuery.length() == 1)
            {
                // A single letter keeps the full list, scrolls to the first item whose key starts
                // with that letter, and may insert an ask row just before it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        rvItemsGrid.setClickable(false);
                        abbrevsListPreloaderRL.setVisibility(RelativeLayout.VISIBLE);
                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard)
                        {
                            itemListAdapterReady = false;

                            int firstLettersItem = -1;
                            // The visible list is emptied from the end before being refilled.
                            for (int i = adapter.getListOfItems().size() - 1; i >= 0; i--)
                            {
                                adapter.getListOfItems().remove(i);
                                rvItemsGrid.getAdapter().notifyItemRemoved(i);
                                rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());
                            }
                            // Items are added back in full-list order.
                            for (int i = 0; i < adapter.getListOfAllItems().size(); i++)
                            {
                                ListItem li = adapter.getListOfAllItems().get(i);
                                // Only the first matching item gets an ask row and the scroll
                                // target.
                                if (firstLettersItem < 0)
                                {
                                    // Compares the first character of the key with the query,
                                    // ignoring case.
                                    if (String.valueOf(li.getItemKey().charAt(0)).toLowerCase().equals(currentQuery.toLowerCase()))
                                    {
                                        firstLettersItem = i;
                                        // Insertion needs both checks: the abbreviation-shaped
                                        // query and conditions 0 or 1.
                                        int fakeItemResult = checkFakeAskItemAddConditions();
                                        int formOfAbbrevPart = checkFormOfAbbrevConditions(titleBarSearchET.getText().toString());

                                        if (formOfAbbrevPart == 0)    //if search query has legal form of abbreviation
                                        {
                                            // 0 inserts a row with credits; 1 inserts a row with
                                            // the connection-problem text; 2 inserts nothing.
                                            if (fakeItemResult >= 0 && fakeItemResult != 2) {
                                                // The ask row is a clone of the matching item, with
                                                // no highlights and with the query as its search
                                                // content.
                                                ListItem item = li.getClonedItem();
                                                item.abbrevHighlighList = null;
                                                item.defHighlighList = null;
                                                // A non-empty abbrevsListAskSearchContent is how
                                                // other code recognises an ask row.
                                                item.abbrevsListAskSearchContent = currentQuery;
                                                item.abbrevsListAskItemExpand = false;
                                                // With conditions 0 the row shows the credits and
                                                // the user's own open abbreviation.
                                                if (fakeItemResult == 0) {
                                                    item.abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
                                                    // myOwnAbbrev is copied only when it is non-null,
                                                    // non-empty and not one fixed default text.
                                                    if (UnknownAbbrevsStorage.getInstance().myOwnAbbrev != null && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("(skrót)") && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals(""))
                                                        item.abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
                                                } else {
                                                    item.abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                                                    item.abbrevsListAskCurrentAbbrev = null;
                                                }
                                                // The ask row's index is recorded on item 0 of the
                                                // visible list.
                                                if (i == 0)
                                                    li.abbrevsListAskItemPosition = 0;
                                                else
                                                    adapter.getListOfItems().get(0).abbrevsListAskItemPosition = i;
                                                // The ask row is added before the matching item
                                                // itself.
                                                adapter.getListOfItems().add(item);
                                            }

                                        }
                                    }
                                }
                                // Highlights are cleared for every item in the one-letter list.
                                li.defHighlighList.clear();
                                li.abbrevHighlighList.clear();
                                adapter.getListOfItems().add(li);
                            }
                            // The whole list changed, so the adapter is told about every row.
                            rvItemsGrid.getAdapter().notifyDataSetChanged();
                            rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());

                            // The scroll target is firstLettersItem, the full-list index of the
                            // match.
                            if (firstLettersItem >= 0)
                                ((LinearLayoutManager)(rvItemsGrid.getLayoutManager())).scrollToPositionWithOffset(firstLettersItem, 0);

                            noResultsTextView1.setVisibility(TextView.GONE);
                            noResultsTextView2.setVisibility(TextView.GONE);
                            showAskOffer(false);
                            rvItemsGrid.setVisibility(RecyclerView.VISIBLE);
                            itemListAdapterReady = true;
                        }

                    }
                });
            } else
            {
                // Longer queries first remove any ask row still in the visible list.
                int fakeItemIndex = -1;

                // The ask row's index is read from item 0 and the row is removed under the guard.
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    if (adapter.getListOfItems() != null && adapter.getListOfItems().size() > 0 && adapter.getListOfItems().get(0) != null) {
                        fakeItemIndex = adapter.getListOfItems().get(0).abbrevsListAskItemPosition;
                        if (fakeItemIndex >= 0) {
                            // After removal item 0's markers are reset, so no code looks for the
                            // removed row.
                            adapter.getListOfItems().remove(fakeItemIndex);
                            if (adapter.getListOfItems().size() > 0) {
                                adapter.getListOfItems().get(0).abbrevsListAskItemPosition = -1;
                                adapter.getListOfItems().get(0).abbrevsListAskItemCandidatePosition = -1;
                            }
                        }
                    }
                }

                // Query words and their variants are built from the raw query.
                ArrayList<String> queryWords = new ArrayList<>();
                prepareQueryForSearching(currentQuery, queryWords);
                // When every word is one letter, the joined letters are added as one more word;
                // for example "a b c" gives ["a", "b", "c", "abc"], so spaced initials also match
                // the abbreviation.
                boolean allWordsSingleLetters = true;
                for (String item : queryWords)
                {
                    if (item.length() > 1)
                        allWordsSingleLetters = false;
                }

                // The joined word is added only for two or more single letters.
                if (allWordsSingleLetters && queryWords.size() > 1)
                {
                    String joinQuery = "";
                    for (String s : queryWords)
                        joinQuery = joinQuery.concat(s);
                    queryWords.add(joinQuery);
                }

                // The full list's size is read once under the guard; items are then fetched one at
                // a time.
                int allAbbrevsCount;
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    allAbbrevsCount = adapter.getListOfAllItems().size();
                }
                // The full list is scanned from the end; the sort below sets the final order.
                for (int i = allAbbrevsCount - 1; i >= 0; i--) {
                    ListItem unit;
                    // Each item is fetched under the guard; its match fields are then written
                    // outside the lock.
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        unit = adapter.getListOfAllItems().get(i);
                    }

                    // Highlights from the previous query are cleared before this query's hits are
                    // recorded.
                    unit.abbrevHighlighList.clear();
                    unit.defHighlighList.clear();
                    boolean leaveUnitVisible = false;
                    int howManyWordsFromQueryFoundInAbbrev = 0;
                    int howManyWordsFromQueryFoundInDef = 0;
                    int coverInAbbrevSumLetters = 0;
                    int coverInAbbrev = 0;
                    int coverInDef = 0;
                    int howManyWordsInAbbrev = 0;
                    int howManyWordsInDef = 0;

                    // Key and name are compared in lower case and with diacritics folded.
                    String s1 = unit.getItemKey().toLowerCase();
                    // Highlight indexes refer to the folded string; folding keeps each character
                    // in place.
                    String s1WithoutDiacritics = replaceDiacritics(s1);
                    String s2 = unit.getName().toLowerCase();
                    String s2WithoutDiacritics = replaceDiacritics(s2);
                    String s1CopyForStatisticsPurposes = s1WithoutDiacritics;
                    for (String sign : Consts.SIGNS_TO_REMOVE) {
                        s1CopyForStatisticsPurposes = s1CopyForStatisticsPurposes.replace(sign, "");
                    }

                    // Each query word is matched against the key in two passes: plain substring
                    // hits, then hits that skip inner special signs.
                    for (int j = 0; j < queryWords.size(); j++) {
                        boolean queryWordFound = false;
                        // First pass: a hit counts only at index 0 or right after a special sign.
                        // For example key "t-ab" and word "ab": index 2 follows "-", so (2,4) is
                        // highlighted.
                        if (s1WithoutDiacritics.contains(queryWords.get(j).toLowerCase())) {
                            int positionFromIndex = 0;
                            int index = s1WithoutDiacritics.indexOf(queryWords.get(j).toLowerCase(), positionFromIndex);

                            // All occurrences are checked; the search goes on from one past each
                            // hit.
                            while (index >= 0) {
                                // A hit at the very start of the key always counts.
                                if (index == 0)
                                {
                                    leaveUnitVisible = true;
                                    queryWordFound = true;
                                    howManyWordsInAbbrev += 1;
                                    coverInAbbrev += queryWords.get(j).length();
                                    unit.abbrevHighlighList.add(Pair.create(index, index + queryWords.get(j).length()));

                                } else if (isSpecialSign(String.valueOf(s1WithoutDiacritics.charAt(index-1)))) {
                                    String beforeWord = String.valueOf(s1WithoutDiacritics.charAt(index-1));
                                    leaveUnitVisible = true;
                                    queryWordFound = true;
                                    howManyWordsInAbbrev += 1;
                                    coverInAbbrev += queryWords.get(j).length();
                                    unit.abbrevHighlighList.add(Pair.create(index, index + queryWords.get(j).length()));
                                }
                                // Starting the next search at index + 1 finds overlapping hits
                                // too.
                                positionFromIndex = index;
                                index = s1WithoutDiacritics.indexOf(queryWords.get(j).toLowerCase(), positionFromIndex + 1);
                            }
                            // The letter cover of this pass is kept before the second pass reuses
                            // coverInAbbrev.
                            coverInAbbrevSumLetters = coverInAbbrev;
                            coverInAbbrev = 0;
                        }

                        // Second pass: the word may start at any word-part start and skip
                        // non-space special signs inside. For example "ab" against "a-b" matches
                        // at k=0, skips "-" at k=1 and completes at k=2, highlighting (0,3).
                        int queryWordPosition = 0;
                        for (int k = 0; k < s1WithoutDiacritics.length(); k++) {
                            boolean isInProperPlace = false;
                            // Position 0 and positions right after a special sign are the allowed
                            // starts.
                            if (k == 0) {
                                isInProperPlace = true;
                            } else {
                                if (isSpecialSign(String.valueOf(s1WithoutDiacritics.charAt(k - 1)))) {
                                    isInProperPlace = true;
                                }
                            }

                            // The first letter must match at an allowed start before the rest is
                            // followed.
                            if (String.valueOf(s1WithoutDiacritics.charAt(k)).equals(String.valueOf(queryWords.get(j).charAt(queryWordPosition))) && isInProperPlace) {

                                boolean partiallyIn = true;
                                int indexOfBeginning = k;
                                queryWordPosition += 1;
                                // The loop follows the key until the whole word has matched or a
                                // letter differs.
                                while (partiallyIn && queryWordPosition < queryWords.get(j).length()) {
                                    if (k < s1WithoutDiacritics.length() - 1)
                                        k += 1;
                                    else
                                        break;
                                    // Non-space special signs inside the key are skipped; a space
                                    // is not.
                                    if (isSpecialSign(String.valueOf(s1WithoutDiacritics.charAt(k))) && !String.valueOf(s1WithoutDiacritics.charAt(k)).equals(" ")) {
                                        partiallyIn = true;

                                        continue;
                                    }
                                    // A full match records one hit and a highlight from the start
                                    // to just past the last letter.
                                    if (String.valueOf(s1WithoutDiacritics.charAt(k)).equals(String.valueOf(queryWords.get(j).charAt(queryWordPosition)))) {
                                        partiallyIn = true;
                                        if (queryWordPosition == queryWords.get(j).length() - 1) {
                                            partiallyIn = false;
                                            leaveUnitVisible = true;
                                            queryWordFound = true;
                                            howManyWordsInAbbrev += 1;
                                            coverInAbbrev += queryWords.get(j).length();
                                            unit.abbrevHighlighList.add(Pair.create(indexOfBeginning, k + 1));
                                        }
                                        queryWordPosition += 1;
                                    } else {
                                        // On a mismatch k steps back one, so the outer loop tests
                                        // this character as a new start.
                                        partiallyIn = false;
                                        k -= 1;
                                        indexOfBeginning = 0;
                                        queryWordPosition = 0;
                                    }
                                }
                                // Each start is tried with the word position reset.
                                queryWordPosition = 0;
                            }
                        }
                        // The larger cover of the two passes is kept.
                        if (coverInAbbrev > coverInAbbrevSumLetters) {
                            coverInAbbrevSumLetters = coverInAbbrev;
                        }

                        // A word found by either pass counts once toward
                        // howManyWordsFromQueryFoundInAbbrev.
                        if (queryWordFound)
                            howManyWordsFromQueryFoundInAbbrev += 1;
                    }

                    // Counts one-letter hits in the definition when all query words are single
                    // letters; such hits do not make the row visible.
                    int singleLettersInDefFound = 0;

                    // The definition is searched only when searchAll is true.
                    if (searchAll) {
                        for (int j = 0; j < queryWords.size(); j++) {

                            String toCompare = s2WithoutDiacritics;

                            // Words longer than one letter use the same two passes as the key,
                            // applied to the folded name.
                            if (queryWords.get(j).length() > 1) {
                                if (toCompare.contains(queryWords.get(j).toLowerCase()))
                                {
                                    // Only the first occurrence is checked in this pass; it counts
                                    // at index 0 or after a special sign.
                                    int index = toCompare.indexOf(queryWords.get(j).toLowerCase());
                                    if (index == 0)
                                    {
                                        leaveUnitVisible = true;
                                        howManyWordsInDef += 1;
                                        coverInDef += queryWords.get(j).length();
                                        unit.defHighlighList.add(Pair.create(0, queryWords.get(j).length()));

                                    } else {
                                        String beforeWord = String.valueOf(toCompare.charAt(index - 1));
                                        if (isSpecialSign(beforeWord))
                                        {
                                            leaveUnitVisible = true;
                                            howManyWordsInDef += 1;
                                            coverInDef += queryWords.get(j).length();
                                            unit.defHighlighList.add(Pair.create(index, index + queryWords.get(j).length()));
                                        }
                                    }
                                }


                                // Same skip-signs pass as for the key.
                                int queryWordPosition = 0;
                                for (int k = 0; k < toCompare.length(); k++) {
                                    boolean isInProperPlace = false;
                                    if (k == 0) {
                                        isInProperPlace = true;
                                    } else {
                                        if (isSpecialSign(String.valueOf(toCompare.charAt(k - 1)))) {
                                            isInProperPlace = true;
                                        }
                                    }

                                    if (String.valueOf(toCompare.charAt(k)).equals(String.valueOf(queryWords.get(j).charAt(queryWordPosition))) && isInProperPlace) {

                                        boolean partiallyIn = true;
                                        int indexOfBeginning = k;
                                        queryWordPosition += 1;
                                        while (partiallyIn && queryWordPosition < queryWords.get(j).length()) {
                                            if (k < toCompare.length() - 1)
                                                k += 1;
                                            else
                                                break;
                                            if (isSpecialSign(String.valueOf(toCompare.charAt(k))) && !String.valueOf(toCompare.charAt(k)).equals(" ")) {
                                                partiallyIn = true;
                                                continue;
                                            }
                                            if (String.valueOf(toCompare.charAt(k)).equals(String.valueOf(queryWords.get(j).charAt(queryWordPosition)))) {
                                                partiallyIn = true;
                                                if (queryWordPosition == queryWords.get(j).length() - 1) {
                                                    partiallyIn = false;
                                                    leaveUnitVisible = true;
                                                    howManyWordsInDef += 1;
                                                    coverInDef += queryWords.get(j).length();
                                                    unit.defHighlighList.add(Pair.create(indexOfBeginning, k + 1));
                                                }
                                                queryWordPosition += 1;
                                            } else {
                                                partiallyIn = false;
                                                k -= 1;
                                                indexOfBeginning = 0;
                                                queryWordPosition = 0;
                                            }
                                        }
                                        queryWordPosition = 0;
                                    }
                                }
                            } else  //if searched word has only one character
                            {
                                // A one-letter word is checked only at its first occurrence, which
                                // must be at the start or after a special sign.
                                int index;
                                if (toCompare.contains(queryWords.get(j).toLowerCase()))
                                {
                                    index = toCompare.indexOf(queryWords.get(j).toLowerCase());
                                    // A one-character definition that contains the letter always
                                    // counts.
                                    if (toCompare.length() == 1)
                                    {
                                        // When all query words are single letters such hits only
                                        // add highlights; the joined word does the real matching.
                                        if (allWordsSingleLetters)
                                            singleLettersInDefFound += 1;
                                        else
                                        {
                                            leaveUnitVisible = true;
                                            howManyWordsInDef += 1;
                                            coverInDef += queryWords.get(j).length();
                                        }
                                        unit.defHighlighList.add(Pair.create(0, 1));
                                    } else
                                    {
                                        // A letter at the start counts even if more letters
                                        // follow.
                                        if (index == 0)
                                        {
                                            if (allWordsSingleLetters)
                                                singleLettersInDefFound += 1;
                                            else
                                            {
                                                leaveUnitVisible = true;
                                                howManyWordsInDef += 1;
                                                coverInDef += queryWords.get(j).length();
                                            }
                                            unit.defHighlighList.add(Pair.create(0, 1));
                                        } else
                                        {
                                            // A letter at the very end needs a special sign before
                                            // it.
                                            if (index == toCompare.length() - 1)
                                            {
                                                String beforeWord = String.valueOf(toCompare.charAt(index - 1));
                                                if (isSpecialSign(beforeWord))
                                                {
                                                    if (allWordsSingleLetters)
                                                        singleLettersInDefFound += 1;
                                                    else
                                                    {
                                                        leaveUnitVisible = true;
                                                        howManyWordsInDef += 1;
                                                        coverInDef += queryWords.get(j).length();
                                                    }
                                                    unit.defHighlighList.add(Pair.create(index, index + 1));
                                                }
                                            } else
                                            {
                                                String beforeWord = String.valueOf(toCompare.charAt(index - 1));
                                                if (isSpecialSign(beforeWord))
                                                {
                                                    if (allWordsSingleLetters)
                                                        singleLettersInDefFound += 1;
                                                    else
                                                    {
                                                        leaveUnitVisible = true;
                                                        howManyWordsInDef += 1;
                                                        coverInDef += queryWords.get(j).length();
                                                    }

                                                    unit.defHighlighList.add(Pair.create(index, index + 1));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // leaveUnitVisible also covers hits in the abbreviation, so this count
                            // includes items that already matched there.
                            if (leaveUnitVisible)
                                howManyWordsFromQueryFoundInDef += 1;
                        }
                    }

                    // Punctuation and symbols are removed from both strings before the cover
                    // percentages are computed.
                    String[] toBeReplaced = {",", ".", ";", ":", "-", "_", "/", "\\", "{", "}", "[", "]", "(", ")",
                            "&", "<", ">", "\"", "!", "@", "#", "$", "%", "^", "*", "+", "=", "'", "?"};

                    String s1WithoutSpecialSigns = s1WithoutDiacritics;
                    String s2WithoutSpecialSigns = s2WithoutDiacritics;

                    // Both strings lose the same signs.
                    for (String sign : toBeReplaced) {
                        s1WithoutSpecialSigns = s1WithoutSpecialSigns.replace(sign, "");
                        s2WithoutSpecialSigns = s2WithoutSpecialSigns.replace(sign, "");
                    }
                    // With searchAll the definition measures are stored too; otherwise only the
                    // abbreviation measures are updated.
                    if (searchAll)
                    {
                        unit.howManyWordsInAbbrev = howManyWordsInAbbrev;
                        unit.howManyWordsInDefinition = howManyWordsInDef;
                        unit.howManyWordsFromQueryFoundInAbbrev = howManyWordsFromQueryFoundInAbbrev;
                        unit.howManyWordsFromQueryFoundInDef = howManyWordsFromQueryFoundInDef;

                        // A key made only of signs gets 0% cover instead of a division by zero.
                        if (s1WithoutSpecialSigns.length() == 0)
                        {
                            unit.percentageCoverInAbbrev = 0;
                            unit.percentageCoverInDefinition = coverInDef * 100 / s2WithoutSpecialSigns.length();

                        }
                        else
                        {
                            // Integer division: 3 matched letters of a 4-letter key give 75.
                            unit.percentageCoverInAbbrev = coverInAbbrevSumLetters * 100 / s1WithoutSpecialSigns.length();
                            unit.percentageCoverInDefinition = coverInDef * 100 / s2WithoutSpecialSigns.length();
                        }
                    }
                    else
                    {
                        // Key-only search leaves the definition measures from earlier searches
                        // untouched.
                        unit.howManyWordsInAbbrev = howManyWordsInAbbrev;
                        unit.howManyWordsFromQueryFoundInAbbrev = howManyWordsFromQueryFoundInAbbrev;
                        if (s1WithoutSpecialSigns.length() == 0)
                            unit.percentageCoverInAbbrev = 0;
                        else
                            unit.percentageCoverInAbbrev = coverInAbbrevSumLetters * 100 / s1WithoutSpecialSigns.length();
                    }
                    // Only items with at least one hit are kept.
                    if (leaveUnitVisible) {
                        itemsToBeVisible.add(unit);
                    }
                }

                // Sorting also stores the ask-row candidate index on item 0.
                sortListBySearchAccuracy(itemsToBeVisible);

                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard)
                {
                    // The final list is copied under the guard, because the UI runnable reads it
                    // under the same lock.
                    finalList = new ArrayList<>();
                    for (ListItem item : itemsToBeVisible)
                        finalList.add(item);
                }

                // The visible list is swapped on the UI thread, and the ask row is inserted after
                // the candidate index when the checks allow.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rvItemsGrid.setClickable(false);
                        abbrevsListPreloaderRL.setVisibility(RelativeLayout.VISIBLE);

                        // The whole swap runs under the adapter guard.
                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                            itemListAdapterReady = false;

                            // The old visible list is cleared before the new rows are added.
                            adapter.getListOfItems().clear();
                            rvItemsGrid.getAdapter().notifyDataSetChanged();

                            // Rows are added in sorted order; the candidate index refers to that
                            // order.
                            for (int i = 0; i < finalList.size(); i ++)
                            {
                                adapter.getListOfItems().add(finalList.get(i));
                                // The ask row goes right after the candidate item, for example
                                // after index 3 when the candidate is 3.
                                if (i == finalList.get(0).abbrevsListAskItemCandidatePosition)
                                {
                                    // Same checks as in the one-letter case: abbreviation form and
                                    // conditions 0 or 1.
                                    int fakeItemResult = checkFakeAskItemAddConditions();
                                    int formOfAbbrevPart = checkFormOfAbbrevConditions(titleBarSearchET.getText().toString());

                                    if (formOfAbbrevPart == 0)    //if search query has legal form of abbreviation
                                    {
                                        // 2 or a failed form check inserts no ask row.
                                        if (fakeItemResult >= 0 && fakeItemResult != 2) {
                                            ListItem item = finalList.get(i).getClonedItem();
                                            item.abbrevHighlighList = null;
                                            item.defHighlighList = null;
                                            item.abbrevsListAskSearchContent = currentQuery;
                                            item.abbrevsListAskItemExpand = false;
                                            if (fakeItemResult == 0) {
                                                item.abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
                                                if (UnknownAbbrevsStorage.getInstance().myOwnAbbrev != null && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("(skrót)") && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals(""))
                                                    item.abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
                                            } else {
                                                item.abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                                                item.abbrevsListAskCurrentAbbrev = null;
                                            }
                                            // The ask row records the candidate index as its
                                            // position.
                                            item.abbrevsListAskItemPosition = i;
                                            adapter.getListOfItems().add(item);
                                        }
                                    }
                                }
                            }

                            // The whole list changed, so every row is refreshed.
                            rvItemsGrid.getAdapter().notifyDataSetChanged();
                            rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());

                            // With results the grid is shown and scrolled to the top; with none
                            // the no-results text and the ask offer appear.
                            if (adapter.getListOfItems().size() > 0)
                            {
                                rvItemsGrid.setVisibility(RecyclerView.VISIBLE);
                                noResultsTextView1.setVisibility(TextView.GONE);
                                noResultsTextView2.setVisibility(TextView.GONE);
                                showAskOffer(false);
                                // The next empty result may vibrate again.
                                noResultsVibrationPerformed = false;
                                ((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).setPendingScroll(0, 0);
                            } else
                            {
                                // Vibrates for 350 ms only when the query just grew and no
                                // vibration has happened in this run of empty results.
                                if (currentSearchQuery.length() > previousSearchQuery.length() && !noResultsVibrationPerformed)
                                {
                                    noResultsVibrationPerformed = true;
                                    Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                                    // 350 is the vibration length in milliseconds.
                                    v.vibrate(350);
                                }
                                rvItemsGrid.setVisibility(RecyclerView.GONE);
                                noResultsTextView1.setText(getResources().getString(R.string.noResultsHeader));
                                noResultsTextView2.setText(getResources().getString(R.string.noResultsMainText));
                                noResultsTextView1.setVisibility(TextView.VISIBLE);
                                noResultsTextView2.setVisibility(TextView.VISIBLE);
                                // true makes showAskOffer check whether the user may ask about
                                // this query.
                                showAskOffer(true);
                            }
                            // The adapter is marked ready again after the swap.
                            itemListAdapterReady = true;
                        }
                    }
                });

            }
            // The work happens in the posted runnables; the task itself returns no result.
            return null;
        }

    }
}
