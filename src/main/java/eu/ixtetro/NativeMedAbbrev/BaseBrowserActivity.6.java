package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {
    /**
     * String used to save current content of search EditText. When it's empty, there is no content for search.
     */
    String currentSearchQuery = "";
    BillingService billServ;
    RelativeLayout rlBtnBuyPremium, rlPurchaseLabel;
    TextView purchaseLabel;
    Button btnBuyPremium;
    CustomBtnAsk btnAsk;
    TextView creditsTextView, activeQuestionTextView;
    DrawerLayout browserDrawerLayout;
    ListArrayMaterialAdapter listArrayMaterialAdapter;
    EditText titleBarSearchET;
    float screenDensity;
    boolean areAdsDisabled = false;
    boolean searchCursorVisible;
    boolean redirectionToWiki = false;
    AskingDialog askingDialog = null;
    FirebaseDBHelper firebaseDBHelper = null;
    int layoutHeightDp = 0;
    boolean isAppLeaving = false;

    private AdWrapper adWrapper = null;
    protected boolean GOOGLE_IAB_ENABLED = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        String orient = "none", rotat = "none";
        boolean isChangingConfig = false;

        // ROTATION_0 and ROTATION_180 both count as portrait, and 90 and 270 as landscape. On a
        // device whose natural orientation is landscape this can disagree with the
        // configuration-based value computed below, which is why both are recorded.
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

        // Any orientation other than portrait or landscape (for example undefined) leaves the
        // value at "none".
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            orient = "portrait";
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            orient = "landscape";

        // isChangingConfigurations() needs API 11. Below that, isChangingConfig stays false and
        // isAppLeaving is left as it was.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // A configuration change such as rotation means the activity is recreated rather than
            // left, so isAppLeaving is cleared before it is written to the bundle.
            if (isChangingConfigurations()) {
                isAppLeaving = false;
                isChangingConfig = true;
                Log.d("BrowserActiv", "Badam - Odpalono metode onSaveInstanceState() changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            } else {
                isChangingConfig = false;
                Log.d("BrowserActiv", "Badam - Odpalono metode onSaveInstanceState(). Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        // Slots 0 to 2 always hold orientation, rotation and a change flag, each overwritten on
        // every save, so only the latest save's values remain.
        Storage.getInstance().lastOnSaveInstanceParams[0] = orient;
        Storage.getInstance().lastOnSaveInstanceParams[1] = rotat;
        Storage.getInstance().lastOnSaveInstanceParams[2] = (isChangingConfig) ? ("Change") : ("noChange");

        // The redirection flag is one-shot: it is cleared here so only the save right after
        // opening Wikipedia stores a blank state. That state has no cursor, an empty query, a
        // closed drawer and app_leaving false.
        if (redirectionToWiki) {
            redirectionToWiki = false;
            Log.d("BrowserActiv", "Odpalono metode On Save Instance State - przejscie do Wikipedii");
            outState.putBoolean("search_cursor_visibility", false);
            outState.putString("search_content", "");
            outState.putBoolean("hamburger_state", false);
            outState.putBoolean("app_leaving", false);

            // The adapter's list is copied into Storage under the same guard the adapter is used
            // with, so it is not read while another thread changes it. This happens in both
            // branches, so the list survives recreation either way.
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
            Log.d("BrowserActiv", "Odpalono metode On Save Instance State");
            outState.putBoolean("search_cursor_visibility", searchCursorVisible);
            outState.putString("search_content", currentSearchQuery);
            // The drawer state is read from the live layout, so browserDrawerLayout must be set
            // before the first save.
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
        // excludeSoonestOnSave is one-shot: it affects only the save it is seen in and is always
        // false after this method returns.
        if (Storage.getInstance().excludeSoonestOnSave) Storage.getInstance().excludeSoonestOnSave = false;

        // Called last so the subclass keys above are in outState before the framework saves its
        // own view state.
        super.onSaveInstanceState(outState);
    }

    /*boolean param causes that this method also is checking conditions for showing AskOffer. If it's set to true it checks conditions. If it isn't, the button is hidden.*/
    public void showAskOffer(boolean checkConditions) {
        // Every path through this method sets the visibility of the credits text, the
        // active-question text and the ask button. The only exception is the no-connection path,
        // which leaves the active-question text as it was.
        if (checkConditions) {
            int result = 0;
            String searchString = titleBarSearchET.getText().toString();
            result = checkFormOfAbbrevConditions(searchString);

            if (result == 0) {
                SharedPreferences options = getSharedPreferences("options", Context.MODE_PRIVATE);
                boolean isUnknownAbbrevsModuleActive = false, isNoInternetConnection = false;
                // A missing key (-1) or 0 both set the flag that hides the ask views. Only other
                // stored values let the offer show.
                int value = options.getInt("unknown_abbrevs_avail", -1);

                if (value == -1 || value == 0)
                    isUnknownAbbrevsModuleActive = true;

                // A value of -1 in creditsAvailable or hasActiveQuestion means the value is not
                // yet known. That is treated like having no internet, so the button is shown but
                // disabled.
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
                        // Means - its allowed to ask

                        String creditsText = getResources().getString(R.string.askingCreditsInfo);
                        // The span covers the inserted number, not the placeholder. For "You have
                        // [-value-] credits" with 12 credits, startIndex is 9 and endIndex is 11,
                        // so "12" is bold and 1.1 times the size.
                        int startIndex = creditsText.indexOf("[-value-]");
                        // The end index is computed from the placeholder's start before replace()
                        // runs, because the placeholder's own length no longer matters once it is
                        // replaced.
                        int endIndex = startIndex + String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable).length();
                        creditsText = creditsText.replace("[-value-]", String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable));
                        SpannableString creditsTextSpannable = new SpannableString(creditsText);
                        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
                        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.1f);
                        creditsTextSpannable.setSpan(styleBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        creditsTextSpannable.setSpan(styleSize, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        creditsTextView.setText(creditsTextSpannable);
                        creditsTextView.setVisibility(View.VISIBLE);

                        if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1) {
                            // Having a question.
                            String textToShow = getResources().getString(R.string.askingUserAskedNotify);
                            startIndex = textToShow.indexOf("[-value-]");
                            // Same pattern as above, with the span length taken from the user's
                            // own abbreviation.
                            endIndex = startIndex + UnknownAbbrevsStorage.getInstance().myOwnAbbrev.length();
                            textToShow = textToShow.replace("[-value-]", UnknownAbbrevsStorage.getInstance().myOwnAbbrev);
                            SpannableString textToShowSpannable = new SpannableString(textToShow);
                            // The same span objects are attached to a second SpannableString here.
                            textToShowSpannable.setSpan(styleBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            textToShowSpannable.setSpan(styleSize, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            activeQuestionTextView.setText(textToShowSpannable);
                            activeQuestionTextView.setVisibility(View.VISIBLE);
                        }

                        // With 0 credits the button is visible but disabled. With a positive count
                        // it is enabled whether or not a question is active. Any other value
                        // leaves the button state unchanged.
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
                        creditsTextView.setVisibility(View.VISIBLE);
                        btnAsk.setVisibility(View.VISIBLE);
                        btnAsk.setEnabled(false);
                    }
                } else {
                    // Means that module for uncovered abbrevs isn't active and just button has to be disappeared.
                    creditsTextView.setVisibility(View.GONE);
                    activeQuestionTextView.setVisibility(View.GONE);
                    btnAsk.setVisibility(View.GONE);
                    // Hidden buttons are left enabled so that a later call only has to change
                    // visibility.
                    btnAsk.setEnabled(true);
                }
            } else {
                creditsTextView.setVisibility(View.GONE);
                activeQuestionTextView.setVisibility(View.GONE);
                btnAsk.setVisibility(View.GONE);
                btnAsk.setEnabled(true);
            }
        } else {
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
        boolean inputConditions;
        int retValue = -1;

        String searchString = titleBarSearchET.getText().toString();
        // The input must be 1 to 7 characters with no space. For example, "ABC" passes, while ""
        // and "AB C" return 2.
        if ((searchString.length() > 0) && (searchString.length() <= 7)) {
            if (!searchString.contains(" ")) {
                inputConditions = true;
            } else {
                inputConditions = false;
            }
        } else {
            inputConditions = false;
        }

        if (inputConditions) {
            boolean isUnknownAbbrevsModuleActive = false, isNoInternetConnection = false;
            SharedPreferences options = getSharedPreferences("options", Context.MODE_PRIVATE);
            int value = options.getInt("unknown_abbrevs_avail", -1);

            // This is the same module and connection test as in showAskOffer, so the return code
            // matches what the ask button shows. The codes are 0 for normal insert, 1 for no
            // connection or unknown state, and 2 for module off or bad input.
            if (value == -1 || value == 0) isUnknownAbbrevsModuleActive = true;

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
                retValue = 2;
            }
        } else {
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
        boolean secondCondition = true;
        boolean thirdCondition = true;
        boolean fourthCondition = true;
        boolean fifthCondition = true;
        String abbrevOrig = abbrev;
        int returnValue = 0;

        // The length and space checks read the search field, while the remaining checks use the
        // abbrev argument.
        if ((titleBarSearchET.getText().toString().length() >= 0) && (titleBarSearchET.getText().toString().length() <= 7)) {
            secondCondition = true;
        } else {
            secondCondition = false;
        }

        if (!titleBarSearchET.getText().toString().contains(" ")) {
            firstCondition = true;
        } else {
            firstCondition = false;
        }

        // This condition fails when the abbreviation holds only spaces, tabs or newlines. For
        // example, " \t" becomes empty and fails.
        String abbrevWithoutWhitespace = abbrevOrig.replace(" ", "");
        abbrevWithoutWhitespace = abbrevWithoutWhitespace.replace("\t", "");
        abbrevWithoutWhitespace = abbrevWithoutWhitespace.replace("\n", "");
        if (abbrevWithoutWhitespace.length() == 0) {
            thirdCondition = false;
        }

        // Any forbidden sign fails the fourth condition. The sign is also stripped so the
        // digits-only check below judges what is left.
        for (String sign : UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS) {
            if (abbrevOrig.contains(sign)) {
                fourthCondition = false;
                abbrevOrig = abbrevOrig.replace(sign, "");
            }
        }

        // All special signs, then digits, then whitespace are removed. If nothing remains, the
        // input held no letters: "123" and "1-2" return 1, while "A1" returns 0.
        for (String sign : UnknownAbbrevsConsts.UNKNOWN_ALL_SPECIAL_SIGNS) {
            abbrevOrig = abbrevOrig.replace(sign, "");
        }
        // checking if it isn't only composed from numbers
        abbrevOrig = abbrevOrig.replace("0", "");
        abbrevOrig = abbrevOrig.replace("1", "");
        abbrevOrig = abbrevOrig.replace("2", "");
        abbrevOrig = abbrevOrig.replace("3", "");
        abbrevOrig = abbrevOrig.replace("4", "");
        abbrevOrig = abbrevOrig.replace("5", "");
        abbrevOrig = abbrevOrig.replace("6", "");
        abbrevOrig = abbrevOrig.replace("7", "");
        abbrevOrig = abbrevOrig.replace("8", "");
        abbrevOrig = abbrevOrig.replace("9", "");

        abbrevOrig = abbrevOrig.replace(" ", "");
        abbrevOrig = abbrevOrig.replace("\t", "");
        abbrevOrig = abbrevOrig.replace("\n", "");

        if (abbrevOrig.length() == 0) {
            fifthCondition = false;
        }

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
        boolean shouldAsk = true, createDialog = false, unknownAbbrevAsking = false, isDataLoading = false;

        // At most one asking popup per session: whichever branch creates a dialog sets
        // wasAskingPopupShown, and nothing here resets it.
        if (!UnknownAbbrevsStorage.getInstance().wasAskingPopupShown) {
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
                boolean start = false;
                // Lock order is answerToNotifyGuard then loadingGuard. Other code taking both
                // should keep this order to avoid deadlock.
                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                        isDataLoading = UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck;
                    }
                    // Priority order: a new answer to notify about comes first, then an
                    // abbreviation to ask about, then an answer to ask about. Each later branch
                    // runs only if no earlier one created a dialog.
                    if (!isDataLoading && UnknownAbbrevsStorage.getInstance().answerToNotify != null && UnknownAbbrevsStorage.getInstance().answerToNotify.size() > 0) {
                        // There is a new answer to notify about.
                        createDialog = true;

                        // By setting this flag we block showing more popups
                        UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
                        askingDialog = new AskingDialog(getThisActivity(), getSharedPreferences("options", Context.MODE_PRIVATE), firebaseDBHelper);
                        start = true;
                    }
                }
                // show() is called after the lock is released, so UI work never runs while holding
                // the storage guard.
                if (start) {
                    askingDialog.show();
                }

                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                    // Data still being fetched for asking is not shown half-loaded; the popup
                    // waits for a later call.
                    isDataLoading = UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk;
                }
                if (!isDataLoading && !createDialog) {
                    start = false;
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

                    // answerToAskFor is null-checked outside its guard and then read inside it.
                    // The map is expected to hold the "AnswerContent" and "AbbrevName" keys.
                    if (UnknownAbbrevsStorage.getInstance().answerToAskFor != null && !unknownAbbrevAsking) {
                        start = false;

                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                            if (UnknownAbbrevsStorage.getInstance().answerToAskFor.size() > 0) {
                                UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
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
        boolean userIsActive = false, dataAlreadyLoaded = false, startLoading = false;


        // Only availability 1 counts as an active user. Any other value makes both prepare methods
        // return without loading.
        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1) {
                userIsActive = true;
            }
        }

        if (!userIsActive) {
            Log.d("Problem45", "User nieaktywny");
            return;
        }

        // Data already waiting in either abbrevToAskFor or answerToAskFor means no new fetch is
        // needed.
        synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard) {
            if (UnknownAbbrevsStorage.getInstance().abbrevToAskFor != null && !UnknownAbbrevsStorage.getInstance().abbrevToAskFor.isEmpty()) {
                dataAlreadyLoaded = true;
            }
        }
        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
            if (UnknownAbbrevsStorage.getInstance().answerToAskFor != null) {
                if (UnknownAbbrevsStorage.getInstance().answerToAskFor.size() > 0) {
                    dataAlreadyLoaded = true;
                }
            }
        }

        // The check and the setting of currentlyLoadingForUnknownAbbrevAsk happen under one lock,
        // so two callers cannot both start a fetch. The database call itself is made outside the
        // lock.
        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
            if (!UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk && !dataAlreadyLoaded) {
                UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = true;
                startLoading = true;
            }
        }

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
        boolean userIsActive = false, startLoading = false;

        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1) {
                userIsActive = true;
            }
        }
        if (!userIsActive) return;
        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
            // No new-answer check is started once a popup was shown this session, since it could
            // not be displayed anyway.
            if (!UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck && !UnknownAbbrevsStorage.getInstance().wasAskingPopupShown) {
                UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = true;
                startLoading = true;
            }
        }
        if (startLoading) {
            // The flag set above stays true until the helper clears it, so a fetch that never
            // finishes blocks later checks.
            firebaseDBHelper.loadDataForNewAnswerCheck(false, null);
        }
    }

    /**
     * Hides ad unit and premium purchase views when premium module is stored in SharedPreferences. Otherwise queries inventory.
     */
    public void checkPremiumOptionInSharedPrefs() {
        if (GOOGLE_IAB_ENABLED) {
            SharedPreferences options = getSharedPreferences("options", Context.MODE_PRIVATE);
            // 128 marks the premium module. A missing key defaults to 256, which is not premium
            // and leads to an inventory query.
            int value = options.getInt("Module", 256);
            if (value == 128) {
                areAdsDisabled = true;
                // Views are looked up lazily, so this works even if called before the fields were
                // assigned.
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
                Storage.getInstance().isAdHidden = true;
                // adWrapper must be created before a premium user reaches this line.
                adWrapper.layout.setVisibility(View.GONE);
                Log.d("BrowserActiv", "Wylaczenie reklam na podstawie SharedPreferences");
            } else {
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

        LinearLayout.LayoutParams hambParams = (LinearLayout.LayoutParams) findViewById(R.id.hamburgerScrollView).getLayoutParams();
        // Below 490 dp of layout height the menu wraps its content. Otherwise it is fixed at 506
        // dp.
        if (layoutHeightDp < 490) {
            hambParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            findViewById(R.id.hamburgerScrollView).setLayoutParams(hambParams);
        } else {
            // The conversion is dp times dpi divided by 160. For example, with screenDensity 320
            // the height is 506 × 320 / 160 = 1012 px.
            hambParams.height = (int) (506 * screenDensity / 160);
            findViewById(R.id.hamburgerScrollView).setLayoutParams(hambParams);
        }
    }

    private void runEachNthAppStart() {
    }
}
