package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.util.ArrayList;
import java.util.Random;

/**
 * Base for the browser screens. It gets Firebase callbacks through IFirebaseDBHelper and leaves
 * language, ad ids and IAB settings to subclasses through NativeMedAbbrevInterface. Most views are
 * looked up again on every onResume, so their fields are only valid after the first resume.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {

    // ------------------ Const ---------------------
    public enum AdNetworkType {antAdmob, antTapForTap, antAdWhirl};

    AppState appState = null;
    boolean showAskingPopupWikiReturn = false;
    protected boolean GOOGLE_IAB_ENABLED = false;

    // ---------------- Gui -------------------
    Button btnLicence1, btnLicence2;
    Button btnLicence3, btnLicence4;
    Button btnHandle;
    ImageView imgHandle;
    RelativeLayout askQuestionLayout;
    CustomBtnAsk btnAsk;
    TextView noResultsTextView1;
    TextView noResultsTextView2;
    TextView activeQuestionTextView;
    TextView creditsTextView;
    Typeface robotoMediumTypeface;
    RelativeLayout abbrevsListPreloaderRL;
    RecyclerView.OnChildAttachStateChangeListener childAttachListener = null;
    MyRecycler rvItemsGrid;
    ListArrayMaterialAdapter listArrayMaterialAdapter;
    TextView wikiUrlLabel;
    TextView licenseLabel;
    TextView ipixLabel;
    ImageView ipixLogo;
    TextView labelDisclaimer;
    TextView labelRecommend;
    TextView labelReport;
    TextView labelVersion;
    TextView labelPrivacyPolicy;
    Button btnBuyPremium;
    RelativeLayout rlBtnBuyPremium;
    RelativeLayout rlPurchaseLabel;
    TextView tvHamburgerTitle;
    TextView tvhamburgerWiki1;
    TextView tvHamburgerWiki3;
    TextView tvHamburgerLicense1;
    TextView purchaseLabel;
    TextView tvHamburgerCreated;
    RelativeLayout facebookLikeButtonRL;
    ScrollView backgroundImScroll;
    EditText titleBarSearchET;
    ImageView btnQueryRemove;
    boolean searchCursorVisible;

    // ------------------ Other ---------------------
    Random rnd;
    AskingDialog askingDialog = null;
    private AdWrapper adWrapper = null;
    FirebaseDBHelper firebaseDBHelper = null;
    boolean itemListAdapterReady = true;
    InternetConnectionLostReceiver internetConnectionLostReceiver = null;

    // Click handler shared by the licence buttons and the drawer handle
    private View.OnClickListener OnClickButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Gives haptic feedback for every tap, and only Button views go on to OnClickButton.
            // The drawer handle is registered as a Button too.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (view instanceof Button) {
                OnClickButton((Button) view);
            }
        }
    };

    @Override
    public void onResume() {
        // debug
        String orient="none";
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        String rotat ;
        // Rotation values 0 to 3 are Surface.ROTATION_0, 90, 180 and 270. 0 and 180 are logged as
        // portrait, 90 and 270 as landscape. This only feeds the debug log.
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
        // isChangingConfigurations exists only from API 11 onward.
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
        // Marks the adapter as ready again each time the activity resumes.
        itemListAdapterReady = true;

        setGoogleIabEnabled();
        setAdUnitID();

        // When the Firebase singleton has been dropped, for example after the process was
        // recreated, the storage singleton and the cached dialog are cleared as well. This stops
        // them from referring to the old helper's state.
        if (FirebaseDBHelper.isInstanceNull()) {
            UnknownAbbrevsStorage.clearInstance();
            askingDialog = null;
        }

        UpdateGui(true);

        // Buttons
        btnLicence1 = (Button) findViewById(R.id.btnLicence1);
        btnLicence2 = (Button) findViewById(R.id.btnLicence2);
        btnLicence3 = (Button) findViewById(R.id.btnLicence3);
        btnLicence4 = (Button) findViewById(R.id.btnLicence4);
        btnHandle = (Button) findViewById(R.id.handle);
        imgHandle = (ImageView) findViewById(R.id.imgHandle);

        btnLicence1.setOnClickListener(OnClickButtonHandler);
        btnLicence2.setOnClickListener(OnClickButtonHandler);
        btnLicence3.setOnClickListener(OnClickButtonHandler);
        btnLicence4.setOnClickListener(OnClickButtonHandler);
        btnHandle.setOnClickListener(OnClickButtonHandler);

        askQuestionLayout = (RelativeLayout) findViewById(R.id.askQuestionLayout);
        backgroundImScroll = (ScrollView) findViewById(R.id.backgroundImScroll);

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
        btnAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                titleBarSearchET.setCursorVisible(false);
                searchCursorVisible = false;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));

                // The null check comes after titleBarSearchET has already been used two lines
                // above, so it does not guard those calls. An empty query does nothing. Otherwise
                // the button stays disabled until something re-enables it, which prevents
                // duplicate submissions.
                if(titleBarSearchET != null && !titleBarSearchET.getText().toString().isEmpty()) {
                    boolean localHasActiveQuestion;
                    btnAsk.setEnabled(false);
                    // hasActiveQuestion is shared with the Firebase callbacks, so it is read under
                    // userInfoGuard. A value of 1 means a question is already pending.
                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        localHasActiveQuestion = (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1);
                    }
                    if (localHasActiveQuestion) {
                        // The query is lowercased before it is submitted.
                        firebaseDBHelper.initializeNewAbbrevAddition(titleBarSearchET.getText().toString().toLowerCase(), true);
                    } else
                        firebaseDBHelper.initializeNewAbbrevAddition(titleBarSearchET.getText().toString().toLowerCase(), false);
                }
            }
        });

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

        wikiUrlLabel.setOnClickListener(HamburgerLabelsListener);
        licenseLabel.setOnClickListener(HamburgerLabelsListener);
        ipixLabel.setOnClickListener(HamburgerLabelsListener);
        ipixLogo.setOnClickListener(HamburgerLabelsListener);
        labelDisclaimer.setOnClickListener(HamburgerLabelsListener);
        labelRecommend.setOnClickListener(HamburgerLabelsListener);
        labelReport.setOnClickListener(HamburgerLabelsListener);
        labelPrivacyPolicy.setOnClickListener(HamburgerLabelsListener);
        // btnBuyPremium is never looked up in this method. It must already be set, presumably by
        // UpdateGui or a subclass, before this line runs, or it throws NullPointerException.
        btnBuyPremium.setOnClickListener(HamburgerLabelsListener);
        labelVersion.setOnClickListener(HamburgerLabelsListener);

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

        // These two layouts are looked up only if no view is cached yet.
        if (rlBtnBuyPremium == null)
            rlBtnBuyPremium = (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
        if (rlPurchaseLabel == null)
            rlPurchaseLabel = (RelativeLayout) findViewById(R.id.rlPurchaseLabel);

        // premium
        if (!GOOGLE_IAB_ENABLED) {
            btnBuyPremium.setVisibility(View.GONE);
            purchaseLabel.setVisibility(View.GONE);
            rlBtnBuyPremium.setVisibility(View.GONE);
            rlPurchaseLabel.setVisibility(View.GONE);
        }
        // A stored value of 1 means the like button was already used, and the button is hidden. -1
        // is the default when no value is stored.
        int like_btn_clicked = getSharedPreferences("options", MODE_PRIVATE).getInt("like_btn_clicked", -1);
        if (like_btn_clicked == 1)
            facebookLikeButtonRL.setVisibility(View.GONE);

        // If the package's own info cannot be found, the version label is left empty.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            labelVersion.setText("v " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            labelVersion.setText("");
        }
        checkInternetConnection();

// -------- Initialize firebase --------------------------
        firebaseDBHelper = FirebaseDBHelper.getInstance(getLanguageShortcut().toUpperCase(),
                getSharedPreferences("options", MODE_PRIVATE), getApplicationContext());
        // The observer registered here is removed from the connection receiver below under the
        // "FirebaseDBHelper" key. internetConnectionLostReceiver must be non-null at this point,
        // so checkInternetConnection is expected to create it.
        firebaseDBHelper.addObserver(this, "BaseBrowserActivity");
        internetConnectionLostReceiver.removeObserver("FirebaseDBHelper");
        rnd = new Random();
        // Ads
        if (adWrapper == null) {
            adWrapper = new AdWrapper(this, getGoogleIabEnabled(), R.id.frameAd, getAdNetworkAppId(AdNetworkType.antAdmob), Storage.getInstance().isAdHidden);
        }
        // Tracker
        if (appState.Section == 0) {    // Home Section
            Tracker t = Analytics.getTracker(this);
            t.setScreenName("Home screen");
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        titleBarSearchET.setCursorVisible(false);
        titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
        searchCursorVisible = false;
        // The clear button is shown only when there is query text.
        if (titleBarSearchET.getText().toString().length() <= 0)
            btnQueryRemove.setVisibility(View.GONE);
        else
            btnQueryRemove.setVisibility(View.VISIBLE);

        // This is a one-shot flag, reset before showPopup(2) so the popup appears only on the
        // first resume after returning from the wiki.
        if (showAskingPopupWikiReturn) {
            showAskingPopupWikiReturn = false;
            showPopup(2); // after return from wiki
        }


        // The running status is published under its guard so other threads can see that the
        // activity is in the foreground.
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
            Storage.getInstance().baseBrowserActivityStatus = StorageEnum.ACTIVITY_RUNNING;
        }

        // tworzenie child attach listener
        childAttachListener = new RecyclerView.OnChildAttachStateChangeListener()
        {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (view != null) {
                    TextView abbrevName = (TextView) view.findViewById(R.id.nodeTitle);
                    if (abbrevName != null) {
                        TextView abbrevExplanation = (TextView) view.findViewById(R.id.tvAbbreviation);
                        if (abbrevExplanation != null) {
                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                if (Storage.getInstance().listOfShownAbbrevs == null) {
                                    Storage.getInstance().listOfShownAbbrevs = new ArrayList<>();
                                }
                                // One entry is added per attached row, keyed by its title and
                                // explanation text. Equal texts on two rows give duplicate
                                // entries.
                                Storage.getInstance().listOfShownAbbrevs.add(Pair.create(abbrevName.getText().toString(),abbrevExplanation.getText().toString()));
                            }
                        }
                    }
                }

                // Finds the first visible row that shows a real abbreviation and is still in
                // listOfShownAbbrevs, then stores it as abbrevShownOnTop. Rows that carry
                // abbrevsListAskSearchContent are the ask/search placeholders and are stepped
                // over. The scan ends at the first missing child, at a row without both text
                // views, or once the index passes the list size. For example, with two tracked
                // pairs, children 0, 1 and 2 can be checked before it stops.
                if (rvItemsGrid != null) {
                    boolean repeatLoop = false;
                    int loopContainerInt = 0;
                    do {
                        repeatLoop = false;
                        if (rvItemsGrid.getChildAt(loopContainerInt) != null) {
                            boolean isViewOfFakeItem = false;
                            int itemIndexInAdapter = rvItemsGrid.getChildAdapterPosition(rvItemsGrid.getChildAt(loopContainerInt));
                            // getChildAdapterPosition returns a negative value, NO_POSITION, while
                            // the adapter is changing. Such a child is treated as a real row and
                            // not as a placeholder.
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
                                    // listOfShownAbbrevs is not null-checked here. It was created
                                    // above only when the attached view had both text views, so a
                                    // placeholder row attached first while the list is still null
                                    // leads to a NullPointerException.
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
                                            // This nested lock is on the same monitor that is
                                            // already held. Java monitors are reentrant, so it
                                            // does not deadlock.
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

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                if (view != null) {
                    TextView abbrevName = (TextView) view.findViewById(R.id.nodeTitle);
                    if (abbrevName != null) {
                        TextView abbrevExplanation = (TextView) view.findViewById(R.id.tvAbbreviation);
                        if (abbrevExplanation != null) {
                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                if (Storage.getInstance().listOfShownAbbrevs != null) {
                                    // Only the first equal pair is removed. The attach handler
                                    // adds one entry per attach, so duplicates stay balanced.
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



                // This repeats the attach scan after the pair is removed, so abbrevShownOnTop
                // moves to the next tracked row once the top one scrolls off. It has the same exit
                // rules and the same null risk on listOfShownAbbrevs.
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

        // A new listener is created and added on every resume. Nothing here removes the previous
        // one, so repeated resumes stack listeners unless they are removed elsewhere.
        rvItemsGrid.addOnChildAttachStateChangeListener(childAttachListener);

        // Sync local firebase DB
        firebaseDBHelper.syncLocalDBAbbrevs(false);
        firebaseDBHelper.syncLocalDBAnswers();
        firebaseDBHelper.syncLocalDBSyncCand();
    }

}
