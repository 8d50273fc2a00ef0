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

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {

    public static final String TAG = "BrowserActiv";

    private static final String START_COUNTER = "RunMode";
    /**
     * Counter key and interval for actions taken on every third start.
     */
    private static final int EACH_NTH_START = 3;

    // Request code to use when launching the purchase flow
    static final int RC_REQUEST = 45454;
    static final int AD_WEB_VIEWER_REQUEST = 45459;

    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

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
    BillingReceiver.IabBroadcastListener billBroadcastListener;
    BillingReceiver billReceive;
    BillingService billServ;
    DrawerLayout browserDrawerLayout;
    MyCustomDrawerToggle browserDrawerToggle;
    ImageButton btnArrowBack;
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
    ListItemArrayAdapter itemListAdapter;
    TextView labelDisclaimer;
    TextView labelPrivacyPolicy;
    TextView labelRecommend;
    TextView labelReport;
    TextView labelVersion;
    SpannableString letterSpannable;
    int letterViewHeight;
    int letterViewWidth;
    TextView licenseLabel;
    ListArrayMaterialAdapter listArrayMaterialAdapter;
    ListView lvItems;
    boolean lvShow;
    InterstitialAd mInterstitialAd;
    TextView noResultsTextView1;
    TextView noResultsTextView2;
    LinearLayout parentLinearLayout;
    TextView purchaseLabel;
    ImageView queryMic;
    Map<String, Object> remoteConfigDefaultValues;
    RelativeLayout rlBtnBuyPremium;
    RelativeLayout rlPurchaseLabel;
    Random rnd;
    Typeface robotoMediumTypeface;
    MyRecycler rvItemsGrid;
    float screenDensity;
    Snackbar searchOptionSnackbar;
    ImageView searchQueryRemove;
    Set<Pair<String, String>> sortListAbbrevs;
    Set<Pair<String, String>> sortListDefs;
    boolean sortListFirstCoverSort;
    int sortListFirstIndex;
    EditText titleBarSearchET;
    Toolbar toolbar;
    TextView tvHamburgerCreated;
    TextView tvHamburgerLicense1;
    TextView tvHamburgerTitle;
    TextView tvHamburgerWiki3;
    Typeface typeface;
    Snackbar unknownAbbrevsSnackbar;
    TextView wikiUrlLabel;

    TextView tvhamburgerWiki1;

    TextView txtNoItems = null;

    TextView textViewTitle = null;
    TextView textViewSubtitle = null;
    TextView creditsTextView = null;

    String installedDatabaseVersion = "";
    ArrayList<ListItem> itemList9 = null;
    ArrayList<ListItem> itemListBeforeDestroy = null;
    ArrayList<ListItem> finalList = null;
    ImageView imgDiv2 = null;
    TextView tvDisclaimer = null;
    Intent postInterstitialIntent = null;
    protected String adUnitID = "";
    boolean abbrevsShown = false;
    SearchView searchView = null;
    MenuItem searchItem = null;
    AutoCompleteTextView actv = null;
    String previousSearchQuery = "";
    String currentSearchQuery = "";

    AppState appState = null;

    String prevKeyword = "";
    int prevFavourite = -1;
    boolean isAdsFree = false;
    boolean buyPremiumButtonClicked = false;
    String tokenToErase = "";
    boolean areAdsDisabled = false;
    boolean redirectionToWiki = false;
    boolean noResultsVibrationPerformed = false;
    boolean avoidSearching = false;
    Bundle myPreviousState = null;
    Bundle queryFromVoiceSearch = null;
    AskingDialog askingDialog = null;
    DisclaimerDialog disclaimerDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;
    FirebaseDBHelper firebaseDBHelper = null;
    FirebaseLocalDAO firebaseLocalDAO = null;
    String remoteJSONString = "";
    String versionNumber = "";
    String thisAppVersionNumber = "";
    ArrayList<String> whatsNewArray = null;
    JSONObject messageObject = null;
    JSONObject whatsNewJSON = null;
    String localeLanguage = "";
    RemoteConfigJSONAsyncTask remoteConfigJSONAsyncTask = null;
    CallbackManager fbCallbackManager = null;
    boolean showAskingPopupWikiReturn = false;
    RecyclerView.OnChildAttachStateChangeListener childAttachListener = null;
    InternetConnectionLostReceiver internetConnectionLostReceiver = null;
    GetScreenDimensionsThread getScreenDimensionsThread = null;
    SearchAsyncTask searchAsyncTask = null;
    int statusBarHeight = 0;
    int contentViewTop = 0;
    int titleBarHeight = 0;
    int screenWidth = 0;
    int screenHeight = 0;
    int layoutHeight = 0;
    int layoutHeightDp = 0;
    boolean isAppLeaving = false;
    boolean itemListAdapterReady = true;
    private AdWrapper adWrapper = null;
    protected boolean GOOGLE_IAB_ENABLED = false;

    private int instanceId = -1;
    private boolean debugInfo = false;

    private static boolean searchAbbrevOnly = false;
    private static boolean searchResultsProcessed = true;
    /**
     * Static fields are shared by every instance of this activity in the process, so they keep
     * their values when the activity is recreated.
     */
    private static boolean mOncePerAppStart = true;
    private static int classInstanceCounter = 0;
    boolean searchCursorVisible;

    // Thread started by tapping the version label
    ShowStartsCounterThread showStartsCounterThread = null;

    private View.OnClickListener OnClickButtonHandler = new View.OnClickListener() {
        public void onClick(View view) {

            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // Haptic feedback fires for every view using this listener, but only Buttons are
            // routed on to OnClickButton.
            if (view instanceof Button) {
                OnClickButton((Button) view);
            }

        }
    };

    public View.OnClickListener HamburgerLabelsListener = new View.OnClickListener() {
        public void onClick(View view) {

            int id = 0;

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
            // Unlike the other labels, this uses the urlResId field instead of the local id, and
            // the second OpenAppPage argument is true here as in the dialog's Yes handler.
            if (view == labelRecommend) {
                Log.d("Labele", "Ocena apki");
                urlResId = R.string.dialog_userexp_link2;
                OpenAppPage(urlResId, true);
            }
            if (view == labelDisclaimer) {

                Log.d("Labele", "Wiki disclaimer");

                final SharedPreferences settings = getSharedPreferences("options", 0);
                int WikiDisclaimer = settings.getInt("WikiDisc", 50);

                if (WikiDisclaimer == 100) {
                }
                showDisclaimerDialog();
            }
            if (view == labelReport) {
                Intent i = new Intent(Intent.ACTION_SEND);
                Resources res = getResources();
                String[] adressList = {res.getString(R.string.ipixSCEmailAddress)};

                // Needed to catch only the email client
                i.putExtra(Intent.EXTRA_EMAIL, adressList);
                // The subject carries the upper-cased language resource, for example "Medical
                // Abbreviations EN" when the language string is "en".
                i.putExtra(Intent.EXTRA_SUBJECT, "Medical Abbreviations " + getLanguageShortcut().toUpperCase());

                // The message/rfc822 type narrows the chooser to apps that handle email.
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "Send email"));
            }
            // The premium purchase starts only when Google in-app billing was turned on through
            // setGoogleIabEnabled; otherwise the tap does nothing.
            if (view == btnBuyPremium) {
                if (GOOGLE_IAB_ENABLED) {
                    Log.d("Labele", "Zakup premium");
                    initiatePremiumPurchaseProcess();
                }
            }
            if (view == labelVersion) {


                // Taps on the version label are counted by ShowStartsCounterThread. A new thread
                // is started when none exists or the previous one has ended; in both cases the
                // starting tap counts as the first.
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
                        // While the thread runs, taps are counted only when tapSensitive is set,
                        // and each counted tap restarts its countdown so a fast series of taps
                        // stays in one run.
                        if (showStartsCounterThread.tapSensitive) {
                            showStartsCounterThread.tapNumber++;
                            showStartsCounterThread.resetDownCounterValue();
                        }
                    }
                }

            }
        }
    };


    Cursor cursor = null;

    int endDlgId;

    AlertDialog dlg = null;
    int urlResId = 0;
    boolean showNoMore;

    /**
     * Any button in the end dialog closes it and finishes the activity. Yes opens urlResId and
     * sets showNoMore, and once showNoMore is true EndDialogHide(endDlgId) runs on every later
     * click as well, since the flag is never cleared here.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (dlg != null) {
                dlg.dismiss();
            }

            if (v.getId() == R.id.btnYes) {
                Log.d("Zakup", "btnYes");
                showNoMore = true;

                OpenAppPage(urlResId, true);
            }


            if (showNoMore) {
                EndDialogHide(endDlgId);
            }

            finish();


        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingService.QueryInventoryFinishedListener mGotInventoryListener = new BillingService.QueryInventoryFinishedListener() {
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

            Purchase adsFreePurchase = null;

            if (inventory.getPurchase(SKU_ADS_FREE) != null) {
                adsFreePurchase = inventory.getPurchase(SKU_ADS_FREE);
                Log.d("zakupy", "Get purchase zwrocilo wartosc niepusta");

                if (inventory.getPurchase(SKU_ADS_FREE).getToken() != null) {
                    tokenToErase = inventory.getPurchase(SKU_ADS_FREE).getToken();

                    // Consuming is one-shot: the flag is cleared before the call, so a later
                    // inventory query keeps the ads-free purchase instead of consuming it again.
                    if (consumeOrder) {
                        consumeOrder = false;
                        int response = 0;

                        try {
                            // The Play Billing AIDL consume call returns 0 for success; the first
                            // argument 3 is the billing API version. If a RemoteException is
                            // thrown, response stays 0 and the success branch is logged even
                            // though nothing was consumed.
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

            // Ads stay on unless a purchase for the SKU exists and its payload passes
            // verifyDeveloperPayload; a purchase with a null token still counts here, because only
            // the consume step needs the token.
            isAdsFree = adsFreePurchase != null && verifyDeveloperPayload(adsFreePurchase);

            if (isAdsFree) {
                Log.d("BrowserActiv", "Wylaczenie reklam na podstawie informacji z google play");
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                SharedPreferences prefs = getSharedPreferences("options", 0);
                SharedPreferences.Editor editor = prefs.edit();
                // Module = 128 in the "options" preferences is the persisted ads-disabled marker,
                // written the same way by the purchase-finished listener so both paths leave
                // identical state.
                editor.putInt("Module", 128);
                editor.apply();
                areAdsDisabled = true;

                if (adWrapper != null) {
                    adWrapper.hideAdFrame(R.id.frameAd);
                }

                // The views are looked up lazily because this callback can arrive before the
                // fields were bound; each is resolved once and then reused.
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

                Storage.getInstance().isAdHidden = true;
                // Unlike the hideAdFrame call above, this line is not null-guarded and expects
                // adWrapper to be set whenever the inventory reports the ads-free purchase.
                adWrapper.layout.setVisibility(View.GONE);
            }
            Log.d(TAG, "App is " + (isAdsFree ? "ADS FREE" : "NOT ADS FREE"));

            // A buy-premium tap only sets buyPremiumButtonClicked and queries inventory first; the
            // purchase flow starts here, after the current ownership state is known, and the flag
            // is reset so one tap launches at most one flow.
            if (buyPremiumButtonClicked == true) {
                buyPremiumButtonClicked = false;
                // An empty developer payload is sent, so verifyDeveloperPayload later receives a
                // purchase carrying this empty value.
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

    public String getLanguageShortcut() {
        String lang = getResources().getString(R.string.language);
        return lang;
    }

    public boolean getGoogleIabEnabled() {
        return GOOGLE_IAB_ENABLED;
    }

    public void setGoogleIabEnabled() {
        GOOGLE_IAB_ENABLED = true;
    }

    public void setAdUnitID() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The database adapter is opened for the resource language on every start, and the
        // installed version is read after opening, so it reflects the database in use.
        DatabaseAdapter.Init(this, getLanguageShortcut());
        DatabaseAdapter.Instance().Open();
        DatabaseAdapter.Instance();

        // get installed db version
        installedDatabaseVersion = String.valueOf(DatabaseAdapter.getDbHelper().getInstalledDatabaseVersion());
    }

   // listener that is called upon completion of a purchase
    BillingService.OnIabPurchaseFinishedListener purchaseFinishedListener = new BillingService.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + "blblblb");

            // if we were disposed of in the meantime, quit.
            if (billServ == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Only the ads-free SKU changes state here; any other SKU finishing successfully is
            // logged and otherwise ignored.
            if (purchase.getSku().equals(SKU_ADS_FREE)) {
                Log.d(TAG, "Wylaczenie reklam po sfinalizowaniu transakcji");
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                SharedPreferences prefs = getSharedPreferences("options", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Module", 128);
                editor.apply();
                areAdsDisabled = true;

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
}
