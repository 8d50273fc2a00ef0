package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.firebase.analytics.FirebaseAnalytics;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.List;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {

    FirebaseAnalytics firebaseAnalytics;

    TextView noResultsTextView1, noResultsTextView2;
    MyCustomDrawerToggle browserDrawerToggle;
    ImageButton btnArrowBack, btnHamburger, btn_SearchMode;
    EditText titleBarSearchET;
    ImageView btnQueryRemove, btnVoiceSearch;
    MyRecycler rvItemsGrid;
    boolean searchCursorVisible;
    String previousSearchQuery = "";
    String currentSearchQuery = "";
    boolean noResultsVibrationPerformed = false;
    boolean avoidSearching = false;
    SearchAsyncTask searchAsyncTask = null;
    ListArrayMaterialAdapter listArrayMaterialAdapter;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean ret = super.onCreateOptionsMenu(menu);

        return ret;
    }

    public void startVoiceRecognition() {
        PackageManager pm = getPackageManager();
        // The intent is sent only if some activity resolves it; otherwise startActivityForResult
        // would throw ActivityNotFoundException.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            Log.d("BrowserActiv", "Voice recognition not supported");
        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Specify the calling package to identify your application
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
            // Given an hint to the recognizer about what the user is going to say
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            // The additional-language extra is set by its literal key and carries the single code
            // returned by getLanguageShortcut().
            intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGE", new String[]{getLanguageShortcut()});

            // Specify how many results you want to receive. The results will be sorted
            // where the first result is the one with higher confidence.
            int noOfMatches = 1;
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, noOfMatches);
            // Request code 1121 must match the code checked where the recognition result is
            // handled.
            startActivityForResult(intent, 1121);
        }
    }

    /**
     * The badge is requested through a broadcast, and the count is always 1. The target package
     * and class are fixed strings, not taken from the running package.
     */
    public void showLauncherNumber() {
        Intent intent1 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent1.putExtra("badge_count", 1);
        intent1.putExtra("badge_count_package_name", "eu.ixtetro.NativeMedAbbrevEN");
        intent1.putExtra("badge_count_class_name", "eu.ixtetro.NativeMedAbbrevEN.SplashScreen");
        getApplicationContext().sendBroadcast(intent1);
    }

    /**
     * Sends the same broadcast as showLauncherNumber but with a count of 0.
     */
    public void hideLauncherNumber() {
        Intent intent1 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent1.putExtra("badge_count", 0);
        intent1.putExtra("badge_count_package_name", "eu.ixtetro.NativeMedAbbrevEN");
        intent1.putExtra("badge_count_class_name", "eu.ixtetro.NativeMedAbbrevEN.SplashScreen");
        getApplicationContext().sendBroadcast(intent1);
    }

    /**
     * Must run after browserDrawerToggle and all title-bar views are assigned, because every one
     * of them is dereferenced here.
     */
    public void titleBarWidgetsConf() {
        browserDrawerToggle.setSearchEditText(titleBarSearchET);

        // Obsługa klawiatury - zastępowanie przycisków "Enter" przyciskiem "wyszukiwania":
        titleBarSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // Only the IME search action is consumed; returning false lets other editor
                // actions reach the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (noResultsTextView1.getVisibility() == View.VISIBLE) { // jezeli brak wynikow, otwieraj acronymfinder w przeglądarce
                        // The raw typed text replaces "[PAR]" in the URL without any encoding.
                        String acronymURL = getString(R.string.url_acronymfinder).replace("[PAR]", v.getText().toString());
                        // The label and URL are captured before the field is cleared below,
                        // because the clear empties v.
                        final String webViewLabel = v.getText().toString();

                        View mViewTemp = getCurrentFocus();
                        if (mViewTemp != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(mViewTemp.getWindowToken(), 0);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, v.getText().toString());
                        // The ITEM_ID values tell the branches apart: "4" for the no-results
                        // lookup, "0" for an ordinary search, and "1" for clearing while no
                        // results are shown.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "4");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        // Clearing the text triggers onTextChanged with an empty query, which
                        // restarts the full-list search.
                        v.setText("");
                        v.setCursorVisible(false);
                        searchCursorVisible = false;

                        // The text was just cleared, so this branch always hides the clear button.
                        if (v.getText().toString().length() > 0) {
                            btnQueryRemove.setVisibility(View.VISIBLE);
                        } else {
                            btnQueryRemove.setVisibility(View.GONE);
                        }


                        OpenExternalUrlInAdBrowser(acronymURL, webViewLabel);

                    } else {

                        // When results exist, the search action only closes the keyboard and
                        // leaves search mode; the query is kept.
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


                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, v.getText().toString());
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                    ret = true;
                }
                return ret;
            }
        });



        titleBarSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("BrowserActiv","Odpalenie onTextChanged");

                // A search still running for the previous text is cancelled first, unless the
                // change was flagged through avoidSearching, in which case the running task is
                // left alone.
                if (!avoidSearching && searchAsyncTask != null && searchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    searchAsyncTask.customCancel();
                }

                // Typing the stored secret string marks the user as an ipix user
                boolean isQuerySecretSearchString = false;
                SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
                String inputString = s.toString();
                String secretSearchString = prefs.getString("secret_search_content", "");
                if (!secretSearchString.equals("") && inputString.equals(secretSearchString)) {
                    SharedPreferences.Editor etr = prefs.edit();
                    etr.putBoolean("secret_search", true);
                    etr.apply();
                    isQuerySecretSearchString = true;

                    // isIpixUser is written under userInfoGuard, the same lock other users of
                    // UnknownAbbrevsStorage are expected to hold.
                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        UnknownAbbrevsStorage.getInstance().isIpixUser = 1;
                    }

                    // Clearing the field fires this listener again, nested, with an empty string.
                    // That inner call updates the query fields and starts the empty-query search.
                    // The outer call then skips both steps because isQuerySecretSearchString is
                    // true.
                    titleBarSearchET.setText("");

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.secretKeyAdded), Toast.LENGTH_SHORT).show();
                }

                // previousSearchQuery always trails currentSearchQuery by exactly one text change.
                // For example, typing "a" and then "ab" leaves "a" and "ab".
                if (!isQuerySecretSearchString) {
                    previousSearchQuery = currentSearchQuery;
                    currentSearchQuery = s.toString();

                    // btnQueryRemove is null-checked here because this listener can fire before
                    // the click handlers below are wired.
                    if (s.toString().length() > 0 && btnQueryRemove !=null) {
                            Log.d("BrowserActiv", "Przywrocenie przycisku kasowania query");
                            btnQueryRemove.setVisibility(View.VISIBLE);
                    } else if (btnQueryRemove !=null) {
                        btnQueryRemove.setVisibility(View.GONE);
                    }
                }


                // A search runs only when the adapter and the grid exist. It is suppressed both
                // for the secret string and for one change flagged with avoidSearching.
                if (listArrayMaterialAdapter != null && rvItemsGrid != null && !isQuerySecretSearchString && !avoidSearching) {

                    // Search ENGINE:

                    if (s.toString().length() == 0) {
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

                        // Settings is read on every keystroke, so a change to "ad_state" applies
                        // from the next character.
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


                // avoidSearching suppresses exactly one text change and is cleared here, after
                // both checks that read it.
                if (avoidSearching) {
                    avoidSearching = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        browserDrawerToggle.setSearchQueryRemove(btnQueryRemove);
        browserDrawerToggle.setVoiceSearch(btnVoiceSearch);


        btnQueryRemove.setVisibility(View.GONE);
        btnVoiceSearch.setVisibility(View.GONE);
        btn_SearchMode.setVisibility(View.GONE);

        btnQueryRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The top item is copied under its own lock so it can be used after the lock is
                // released.
                Pair<String, String> itemToFocusOn = null;


                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {

                }
                synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                    if (Storage.getInstance().abbrevShownOnTop != null) {
                        itemToFocusOn = Pair.create(Storage.getInstance().abbrevShownOnTop.first, Storage.getInstance().abbrevShownOnTop.second);
                    }
                }

                int indexToFocusOn = 0;

                // With no top item, or one with an empty part, the list is restored without a
                // focus target and the scroll goes to index 0.
                if (itemToFocusOn == null) {

                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listArrayMaterialAdapter.restoreItemsList(null);
                    }

                } else {
                    if (itemToFocusOn.first.equals("") || itemToFocusOn.second.equals("")) {

                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                            listArrayMaterialAdapter.restoreItemsList(null);
                        }

                    } else {
                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                            // restoreItemsList returns the position of the given item, and that
                            // position becomes the pending scroll target.
                            indexToFocusOn = listArrayMaterialAdapter.restoreItemsList(itemToFocusOn);
                        }

                    }
                }



                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    // The whole restored range is marked changed, because item count and order may
                    // differ from what the grid last showed.
                    rvItemsGrid.getAdapter().notifyItemRangeChanged(0, listArrayMaterialAdapter.getListOfItems().size());
                }

                ((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).setPendingScroll(indexToFocusOn, 0);

                noResultsVibrationPerformed = false;


                // The event is logged before the field is cleared so it records the query being
                // removed.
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
                showAskOffer(false);

                // This fires onTextChanged with an empty string, which starts the full-list
                // search.
                titleBarSearchET.setText("");
                // currentSearchQuery is reset explicitly as well, in case avoidSearching or a
                // missing adapter kept the listener from updating it.
                currentSearchQuery ="";
                // The hint colour and button visibility follow the cursor state: the hint is
                // transparent while editing and white otherwise.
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


                // The adapter's query is reset under the same lock that guards every other adapter
                // access in this handler.
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    listArrayMaterialAdapter.currentQuery = "";
                    listArrayMaterialAdapter.setNewQuery("");
                }



                showPopup(1);

            }
        });

        titleBarSearchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleBarSearchET.setCursorVisible(true);
                searchCursorVisible = true;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                // The caret is placed after the last character, so for "abc" the selection is 3.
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

                // Runs on every tap on the field, including taps while it is already in search
                // mode.
                prepareDataForUnknownAbbrevAsk();

            }
        });
    }
}
