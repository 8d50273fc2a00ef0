package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.BillingTools.BillingResult;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.BillingTools.SKUDetails;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Parent class holding the main functionality of the abbreviation browser screen.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface{

    DrawerLayout                                browserDrawerLayout;
    MyCustomDrawerToggle                        browserDrawerToggle;
    Toolbar                                     toolbar;
    ImageView                                   imgHandle , imgDiv2 = null;
    Button                                      btnIcd9, btnIcd10, btnIcdBoth, btnBuyPremium;
    ImageButton                                 btnHamburger , btnArrowBack;
    Snackbar                                    searchOptionSnackbar;
    LinearLayout                                parentLinearLayout;
    Map<String, Object>                         remoteConfigDefaultValues;
    private     static     boolean              searchAbbrevOnly = false;
    private     static     int                  classInstanceCounter = 0;
    EditText                                    titleBarSearchET;
    ListView                                    lvItems;
    TextView                                    txtNoItems = null, tvDisclaimer = null;
    TextView                                    purchaseLabel;
    ImageView                                   btnQueryRemove, btnVoiceSearch;
    ImageButton                                 btn_SearchMode;
    Typeface                                    typeface, robotoMediumTypeface;
    Intent                                      postInterstitialIntent = null;
    SearchView                                  searchView = null;
    ListArrayMaterialAdapter                    listArrayMaterialAdapter;
    MyRecycler                                  rvItemsGrid;
    String                                      currentSearchQuery = "";
    AppState                                    appState = null;
    BillingService                              billServ;
    BillingReceiver                             billReceive;
    BillingReceiver.IabBroadcastListener        billBroadcastListener;
    FirebaseAnalytics                           firebaseAnalytics;
    FirebaseRemoteConfig                        firebaseRemoteConfig;
    InterstitialAd                              mInterstitialAd;
    boolean                                     areAdsDisabled = false;
    Bundle                                      myPreviousState = null;
    boolean                                     searchCursorVisible;
    CallbackManager                             fbCallbackManager = null;
    InternetConnectionLostReceiver              internetConnectionLostReceiver = null;
    boolean                                     isAppLeaving = false;
    boolean                                     itemListAdapterReady = true;
    protected boolean                           GOOGLE_IAB_ENABLED = false;
    private     int                             instanceId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String     orient = "none";
        String     rotat = "none";


        // Rotation and the configuration orientation are read separately and only logged.
        // ROTATION_0 and ROTATION_180 count as portrait and 90 and 270 as landscape, which assumes
        // a device whose natural orientation is portrait.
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

        // isChangingConfigurations exists only from Honeycomb onward, so older devices skip both
        // the flag reset and the log.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (isChangingConfigurations()) {
                isAppLeaving = false;
                Log.d("BrowserActiv", "Badam - Odpalono metode onCreate() changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            } else {
                Log.d("BrowserActiv", "Badam - Odpalono metode onCreate(). Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        itemListAdapterReady = true;


        // The keyboard is kept hidden on entry even though the search field is in the layout.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setGoogleIabEnabled();
        setAdUnitID();

        // Each created activity takes the next number from a static counter shared by all
        // instances, so the first instance gets 1 and a later recreation after rotation gets 2.
        // The counter only grows for the life of the process.
        instanceId = ++classInstanceCounter;

        appState = new AppState(this);
        appState.Mode = BrowserMode.bmNormal;
        appState.IcdSet = 9;
        // Favourite is static on AppState, so resetting it to 0 affects every instance, not just
        // the new one.
        AppState.Favourite = 0;

        FacebookSdk.sdkInitialize(this);
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        fbCallbackManager = CallbackManager.Factory.create();

        AppEventsLogger.activateApp(this);

        if(!searchHandled(getIntent())){

        }
        showDebugMsg("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        titleBarSearchET = (EditText) findViewById(R.id.titleBarSearchET);
        btnQueryRemove = (ImageView)  findViewById(R.id.btnQueryRemove);
        btnVoiceSearch = (ImageView) findViewById(R.id.btnVoiceSearch);
        btnVoiceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceRecognition();
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        toolbar.setNavigationIcon(null);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(null);
        actionBar.setIcon(null);

        btn_SearchMode = (ImageButton) findViewById(R.id.btn_SearchMode);
        setSearchModeState((ImageButton) findViewById(R.id.btn_SearchMode), searchAbbrevOnly);

        browserDrawerLayout = (DrawerLayout) findViewById(R.id.browserDrawerLayout);
        // btnHamburger and searchView are still unassigned at this point. The toggle receives the
        // hamburger button later through setIcHamburger, once it has been looked up.
        browserDrawerToggle = new MyCustomDrawerToggle(btnHamburger, (ImageButton) findViewById(R.id.btn_SearchMode), searchView, this);
        browserDrawerLayout.addDrawerListener(browserDrawerToggle);

        // Rejects surrogate characters and other symbols (e.g. emoji) typed into the search field
        InputFilter titleBarSearchETFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Rejecting a single offending character rejects the whole inserted chunk, because
                // returning an empty string drops all of source[start, end). Returning null keeps
                // the input as typed.
                for (int i=start; i<end; i++) {
                    int type = Character.getType(source.charAt(i));
                    if (type == Character.SURROGATE ||
                            type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }
                return null;
            }
        };
        titleBarSearchET.setFilters(new InputFilter[] { titleBarSearchETFilter });

        btn_SearchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAbbrevOnly = !searchAbbrevOnly;
                setSearchModeState(btn_SearchMode, searchAbbrevOnly);

                // The search mode is persisted as 1 for abbreviation-only and 2 for
                // abbreviation-and-name, so a stored value of 0 or any other number matches
                // neither mode.
                Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);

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
                titleBarSearchET.setText("");
                titleBarSearchET.setText(tempQuery);
                titleBarSearchET.setSelection(tempQuery.length());
            }
        });

        titleBarWidgetsConf();

        parentLinearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        lvItems = (ListView) findViewById(R.id.lvItems);

        tvDisclaimer = (TextView) findViewById(R.id.textView1);
        tvDisclaimer.setText(Html.fromHtml(getString(R.string.content_disclaimer)));

        btnHamburger = (ImageButton) findViewById(R.id.ic_hamburger);
        btnArrowBack = (ImageButton) findViewById(R.id.ic_arrow_back);

        browserDrawerToggle.setIcHamburger(btnHamburger);

        btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
        purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);

        btnHamburger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the drawer hides the search widgets first. The close path does not
                // restore them here.
                if(browserDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    Log.d("Drawer", "Zamkniecie menu");
                    browserDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                else {
                    Log.d("Drawer", "Otwarcie menu");
                    btn_SearchMode.setVisibility(View.GONE);
                    titleBarSearchET.setVisibility(View.INVISIBLE);
                    btnQueryRemove.setVisibility(View.GONE);
                    btnVoiceSearch.setVisibility(View.GONE);

                    browserDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showPopup = false;
                // Leaving search mode hides the cursor and the voice button and swaps the back
                // arrow for the hamburger. The clear and mode buttons stay visible only while the
                // field holds text.
                titleBarSearchET.setCursorVisible(false);
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                searchCursorVisible = false;
                btnArrowBack.setVisibility(View.GONE);
                btnHamburger.setVisibility(View.VISIBLE);
                btnVoiceSearch.setVisibility(View.GONE);
                if(titleBarSearchET.getText().toString().length() > 0) {
                    btnQueryRemove.setVisibility(View.VISIBLE);
                    btn_SearchMode.setVisibility(View.VISIBLE);
                    showPopup = true;

                    int listValuesCount = 0;

                    // The adapter's item list is read under the shared guard held by Storage, so
                    // the count is not taken while another thread is rewriting the list.
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listValuesCount = listArrayMaterialAdapter.getListOfItems().size();
                    }

                    // ITEM_ID "0" records a query that produced results and "1" one that produced
                    // none. The query text itself goes into CONTENT_TYPE.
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

                View v2 = getCurrentFocus();
                if (v2 != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);
                }
                // The popup is shown only after a non-empty query, and only after the keyboard has
                // been dismissed.
                if(showPopup) {
                    showPopup(1);
                }
            }
        });

        // Removing the outline provider drops the elevation shadow of the handle image. This API
        // exists only from Lollipop, and the check is strictly greater than.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.imgHandle).setOutlineProvider(null);
        }

        // areAdsDisabled is still at its field default here unless setGoogleIabEnabled or
        // setAdUnitID changed it. The later billing callback sets it to false again rather than
        // true.
        if (!areAdsDisabled) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                    // Request code 45459 identifies the activity started after an interstitial
                    // closes. postInterstitialIntent must be set before the ad is shown, because
                    // it is read here. A fresh ad is requested first so that the next show has one
                    // loading.
                    startActivityForResult(postInterstitialIntent, 45459);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d("Interstitial", "On Intestitial left application");
                }
            });
            requestNewInterstitial();
        }

        btnIcd9 = null;
        btnIcd10 = null;
        btnIcdBoth = null;
        imgDiv2 = null;
        txtNoItems = (TextView) findViewById(R.id.txtNoItems);

        rvItemsGrid = (MyRecycler) findViewById(R.id.rvItemsGrid);
        rvItemsGrid.setLayoutManager(new MyRecyclerLayoutManager(this, rvItemsGrid, getThisActivity()));
        // Item spacing is 10 as passed to SpacesItemDecoration. The item animator is turned off,
        // so list changes redraw without animation.
        rvItemsGrid.addItemDecoration(new SpacesItemDecoration(10));
        rvItemsGrid.setItemAnimator(null);

        rvItemsGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any scroll dismisses the keyboard and leaves search mode in the same way the
                // back arrow does.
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

                if(titleBarSearchET.getText().toString().length() > 0) {
                    int listValuesCount = 0;

                    // This is the same result and no-result logging as the back-arrow handler,
                    // fired whenever the scroll state changes while a query is present.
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

                if(titleBarSearchET.getText().toString().length() > 0) {
                    btnQueryRemove.setVisibility(View.VISIBLE);
                    btn_SearchMode.setVisibility(View.VISIBLE);

                }else {
                    btnQueryRemove.setVisibility(View.GONE);
                    btn_SearchMode.setVisibility(View.GONE);
                }
            }
        });

        // If either font asset is missing, its typeface stays null and no error is raised.
        try {
            typeface = Typeface.createFromAsset(getAssets(), "DroidSansModif.ttf");
            robotoMediumTypeface = Typeface.createFromAsset(getAssets(), "roboto_medium.ttf");
        } catch (Exception ignored) {
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        internetConnectionLostReceiver = new InternetConnectionLostReceiver();
        // The receiver is registered against this activity under the key "BaseBrowserActivity" and
        // must be unregistered elsewhere, or the activity leaks.
        internetConnectionLostReceiver.addObserver("BaseBrowserActivity", getThisActivity());
        registerReceiver(internetConnectionLostReceiver, filter);

        MobileAds.initialize(this.getApplicationContext()
                , getString(R.string.appID));

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        remoteConfigDefaultValues = new HashMap<>();
        String remoteConfigKey = "MedAbbrevs";
        // Every remote-config key gets an empty-string default, so a fetch that has not yet
        // completed reads "" and not a missing value. The keys are built as "MedAbbrevs" plus a
        // language suffix and an optional "Sams" or "Am" variant.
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

        remoteConfigDefaultValues.put("sss", "SECRET_SEARCH_KEY_PLACEHOLDER");

        firebaseRemoteConfig.setDefaults(remoteConfigDefaultValues);

        // The like status is only looked up while it is still unknown. A -1 from isFBLiker leaves
        // it unknown, so the lookup repeats on the next creation.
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

        String userProperty = "";

        SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);

        // When the "secret_search" option is set, the shared user-info flag is written under its
        // guard and the analytics user property is filled. Otherwise the property is cleared by
        // passing null.
        if(prefs.getBoolean("secret_search", false) == true){
            userProperty = "sss";
            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                UnknownAbbrevsStorage.getInstance().isIpixUser = 1;
            }
        }

        if(userProperty.length() > 0){
            firebaseAnalytics.setUserProperty("myProperty1", userProperty);
        } else {
            firebaseAnalytics.setUserProperty("myProperty1", null);
        }

        // A fixed placeholder SELECT_CONTENT event is logged on every creation, including each
        // recreation after a configuration change.
        Bundle bbundle = new Bundle();
        bbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "_NotAnAbbrev_");
        bbundle.putString(FirebaseAnalytics.Param.ITEM_ID, "_NotAnID_");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bbundle);

        if(Storage.getInstance().deviceHeightDp < 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Device size is converted to density-independent pixels once per process, and a
            // negative height marks it as not yet measured. For example, 1920 px at density 3.0
            // gives 640 dp.
            Storage.getInstance().deviceHeightDp = displayMetrics.heightPixels / displayMetrics.density;
            Storage.getInstance().deviceWidthDp = displayMetrics.widthPixels / displayMetrics.density;

        }

        if (GOOGLE_IAB_ENABLED) {

            // Re-queries the inventory when a billing broadcast arrives
            billBroadcastListener = new BillingReceiver.IabBroadcastListener() {
                @Override
                public void receivedBroadcast() {
                    // Received a broadcast notification that the inventory of items has changed
                    Log.d("BrowserActiv", "Received broadcast notification. Querying inventory.");
                    try {
                        billServ.queryInventoryAsync(mGotInventoryListener);
                    } catch (BillingService.IabAsyncInProgressException e) {
                        Log.d("BrowserActiv", "Error querying inventory. Another async operation in progress.");
                    }
                }
            };

            btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);

            Log.d("BrowserActiv", "Creating IAB helper.");
            billServ = new BillingService(this, getPK());

            // Setup runs only while billing is not yet set up. The callback may run after the
            // activity is gone.
            if (!billServ.isSetupDone() || billServ == null) {
                billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(BillingResult result) {

                        Log.d("BrowserActiv", "Setup finished.");

                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.d("BrowserActiv", "Problem setting up in-app billing: " + result);

                            // Each failure path puts the button back to its generic label at
                            // wrap-content width and 13sp text, replacing any price that might
                            // have been shown.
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
                        Bundle skuQueryBundle = new Bundle();
                        Bundle skuDetsBundle = null;
                        ArrayList<String> oneSkuArray = new ArrayList<String>();
                        // Only the single ad-free product is queried. It uses billing API version
                        // 3 with the "inapp" item type.
                        oneSkuArray.add("eu.ixtetro.option.adfree");
                        skuQueryBundle.putStringArrayList("ITEM_ID_LIST", oneSkuArray);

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

                if (skuDetsBundle != null) {
                    if (skuDetsBundle.containsKey("DETAILS_LIST")) {
                        SKUDetails skuDets;
                        ArrayList<String> responseList = skuDetsBundle.getStringArrayList("DETAILS_LIST");

                        try {
                            // Only the first entry of DETAILS_LIST is used, and its price becomes
                            // the button label. An empty list, a null list or malformed JSON each
                            // falls back to the generic label.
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

                        areAdsDisabled = false;

                        // Whatever the outcome of the price lookup, the stored premium state is
                        // then read from shared preferences.
                        checkPremiumOptionInSharedPrefs();
                    }
                });
            }
        }
        // This runs on every creation, including recreations after rotation.
        runEachNthAppStart();

        if(savedInstanceState != null) {
            // A restore from saved state writes 100 to "WikiDiscTemp" and keeps its own copy of
            // the bundle. A fresh start leaves myPreviousState null.
            SharedPreferences.Editor eddtr = getSharedPreferences("options", MODE_PRIVATE).edit();
            eddtr.putInt("WikiDiscTemp", 100);
            eddtr.apply();
            myPreviousState = new Bundle(savedInstanceState);

        } else {
            myPreviousState = null;
        }

        // isAppLeaving ends onCreate as true. It is reset to false earlier only on a
        // configuration-change recreation, and only on API levels that have
        // isChangingConfigurations.
        isAppLeaving = true;

    } // onCreate
}
