package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.util.ArrayList;

/**
 * Base for the abbreviation browser screens; onPostResume rebuilds the search bar, result list,
 * drawer and pending dialogs from myPreviousState, queryFromVoiceSearch and the Storage /
 * UnknownAbbrevsStorage singletons.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper,
    NativeMedAbbrevInterface{
    ImageButton btn_SearchMode;
    EditText titleBarSearchET;
    MyRecycler rvItemsGrid;
    ListArrayMaterialAdapter listArrayMaterialAdapter;
    ImageView btnQueryRemove;
    ImageButton btnArrowBack;
    TextView noResultsTextView1;
    TextView noResultsTextView2;
    LikeView facebookLikeButton;
    DrawerLayout browserDrawerLayout;
    ImageView btnVoiceSearch;
    ArrayList<ListItem> itemListBeforeDestroy = null;
    boolean avoidSearching = false;
    Bundle myPreviousState = null;
    Bundle queryFromVoiceSearch = null;
    AskingDialog askingDialog = null;
    FirebaseRemoteConfig firebaseRemoteConfig;
    DisclaimerDialog disclaimerDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;
    FirebaseDBHelper firebaseDBHelper = null;
    RelativeLayout askQuestionLayout;
    ScrollView backgroundImScroll;
    String remoteJSONString = "";
    RemoteConfigJSONAsyncTask remoteConfigJSONAsyncTask = null;
    ImageButton btnHamburger;
    boolean isAppLeaving = false;
    boolean searchCursorVisible;
    @Override
    protected void onPostResume() {
        super.onPostResume();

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

        // A portrait configuration with a landscape-rotated display (for example ROTATION_90 on a
        // device whose natural orientation is landscape) sets both exclude flags; otherwise both
        // are cleared unless only the pause flag is set.
        if(orient.equals("portrait") && rotat.equals("landscape")) {
            Storage.getInstance().excludeSoonestOnSave=true;
            Storage.getInstance().excludeSoonestOnPause=true;
        } else {
            // Pause flag set without the save flag means the resume follows a rotation from pause,
            // so the flags are kept and no list element is excluded.
            if(Storage.getInstance().excludeSoonestOnPause && !Storage.getInstance().excludeSoonestOnSave) {
                //Jeśli to przyszło przez rotację z pauzy to nie wykluczamy elementu z listy
            } else {
                Storage.getInstance().excludeSoonestOnSave=false;
                Storage.getInstance().excludeSoonestOnPause=false;
            }

        }
        // myPreviousState is consumed once: it is set to null at the end of this block so a later
        // resume does not restore the same state again.
        if(myPreviousState!=null) {
            String stringZPostResume = myPreviousState.getString("search_content");
            Log.d("BrowserActiv", "String z post resume: " + stringZPostResume);
            // getString returns null when "search_content" was never saved, so this line assumes
            // the key is always present in the saved bundle.
            if(stringZPostResume.length()>0) {
                // avoidSearching is raised before each setText because each text change is
                // expected to consume the flag; clearing first and then setting the text needs it
                // twice.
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
            if(myPreviousState.getBoolean("hamburger_state")) {
                browserDrawerLayout.openDrawer(Gravity.LEFT);
            }
            // A voice query arriving with the restore is not counted as an app start; with no
            // "app_leaving" key, or with it true, the start counter is incremented, and a false
            // value is only removed.
            if(queryFromVoiceSearch==null) {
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
            // Storage.itemsList outlives the activity, so the adapter list is cleared and refilled
            // from a copy rather than sharing the singleton's list.
            if(Storage.getInstance().itemsList!=null) {
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    listArrayMaterialAdapter.getListOfItems().clear();
                }
                itemListBeforeDestroy=new ArrayList<>();
                for(ListItem it:Storage.getInstance().itemsList) {
                    itemListBeforeDestroy.add(it);
                }
                if(itemListBeforeDestroy.size()>0) {
                    Log.d("Postresume", "Rozmiar poprzedniej listy jest wiekszy od 0");
                    int indexToPositionOn=0;
                    Pair<String,String> abbrevShownOnTop=null;
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {

                    }
                    synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                        if(Storage.getInstance().abbrevShownOnTop!=null) {
                            abbrevShownOnTop=Pair.create(Storage.getInstance().abbrevShownOnTop.first,Storage.getInstance().abbrevShownOnTop.second);
                        }
                    }
                    if(abbrevShownOnTop==null) {
                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                            listArrayMaterialAdapter.setListOfItems(itemListBeforeDestroy);
                        }
                    } else {
                        // An abbrevShownOnTop with an empty first or second part is treated like
                        // no anchor, and the list is shown from index 0.
                        if (abbrevShownOnTop.first.equals("") || abbrevShownOnTop.second.equals("")) {
                            synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                                listArrayMaterialAdapter.setListOfItems(itemListBeforeDestroy);
                            }
                        } else {
                            synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                                indexToPositionOn = listArrayMaterialAdapter.setListOfItems(itemListBeforeDestroy, abbrevShownOnTop);
                            }
                        }
                    }
                    rvItemsGrid.getAdapter().notifyDataSetChanged();
                    rvItemsGrid.setVisibility(View.VISIBLE);
                    noResultsTextView1.setVisibility(View.GONE);
                    noResultsTextView2.setVisibility(View.GONE);
                    showAskOffer(false);
                    boolean cursorActiveOnSave=false;
                    // Restoring with the search cursor active passes 900 as the third scroll
                    // argument; voice-search restores always use the two-argument form.
                    if(myPreviousState.getBoolean("search_cursor_visibility") && queryFromVoiceSearch==null)
                        cursorActiveOnSave=true;
                    if (cursorActiveOnSave) {
                        ((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).setPendingScroll(indexToPositionOn, 0, 900);
                    } else {
                        ((MyRecyclerLayoutManager) rvItemsGrid.getLayoutManager()).setPendingScroll(indexToPositionOn, 0);
                    }
                    synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        // Item 0 carries the position of the fake "ask" row in the list; values of
                        // 0 or below mean no such row is present.
                        if(((ListItem) ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(0)).abbrevsListAskItemPosition>0) {
                            int fakeItemAddStatus=checkFakeAskItemAddConditions();
                            int fakeItemPosition = ((ListItem) ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(0)).abbrevsListAskItemPosition;
                                // Status -1 or 2 removes the ask row and resets the markers on
                                // item 0 to -1; status 1 keeps the row but shows the
                                // connection-problem text instead of a current abbreviation.
                                if(fakeItemAddStatus==-1 || fakeItemAddStatus==2) {
                                    //Usuń listę fake asking z listy, bo jest niepotrzebna
                                    ((ListArrayMaterialAdapter)rvItemsGrid.getAdapter()).getListOfItems().remove(fakeItemPosition);
                                    // The size check guards get(0) when removing the ask row left
                                    // the list empty.
                                    if(((ListArrayMaterialAdapter)rvItemsGrid.getAdapter()).getListOfItems().size()>0) {
                                        ((ListItem) ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(0)).abbrevsListAskItemPosition = -1;
                                        ((ListItem) ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(0)).abbrevsListAskItemCandidatePosition = -1;
                                    }
                                    ((ListArrayMaterialAdapter)rvItemsGrid.getAdapter()).notifyItemChanged(fakeItemPosition);

                                } else if(fakeItemAddStatus==1) {
                                    ((ListItem) ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(fakeItemPosition)).abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                                    ((ListItem) ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).getListOfItems().get(fakeItemPosition)).abbrevsListAskCurrentAbbrev = null;
                                    ((ListArrayMaterialAdapter) rvItemsGrid.getAdapter()).notifyItemChanged(fakeItemPosition);
                                }
                        }
                    }
                } else {
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listArrayMaterialAdapter.setListOfItems(itemListBeforeDestroy);
                    }
                    rvItemsGrid.setVisibility(View.GONE);
                    noResultsTextView1.setVisibility(View.VISIBLE);
                    noResultsTextView2.setVisibility(View.VISIBLE);
                    showAskOffer(true);
                }
            } else {

                rvItemsGrid.setVisibility(View.GONE);
                noResultsTextView1.setVisibility(View.VISIBLE);
                noResultsTextView2.setVisibility(View.VISIBLE);
                showAskOffer(true);
            }
            if(myPreviousState.getBoolean("search_cursor_visibility") && queryFromVoiceSearch==null) {
                titleBarSearchET.setCursorVisible(true);
                titleBarSearchET.setSelection(titleBarSearchET.getText().toString().length());
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                searchCursorVisible =true;
                btnVoiceSearch.setVisibility(View.VISIBLE);
                btnHamburger.setVisibility(View.GONE);
                btnArrowBack.setVisibility(View.VISIBLE);
                View curr=getCurrentFocus();
                if(curr!=null) {
                    titleBarSearchET.requestFocus();
                    // The keyboard is shown 200 ms later so the focus request has taken effect
                    // first; it is requested only when some view already holds focus.
                    titleBarSearchET.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(titleBarSearchET, 0);
                        }
                    }, 200);
                }
            } else {
                titleBarSearchET.setCursorVisible(false);
                searchCursorVisible =false;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                btnVoiceSearch.setVisibility(View.GONE);
                btnHamburger.setVisibility(View.VISIBLE);
                btnArrowBack.setVisibility(View.GONE);
            }
            myPreviousState=null;
        } else {
            // With no saved state, every resume that is not a voice-search return counts as an app
            // start.
            if(queryFromVoiceSearch==null) {
                incrementAppStartCounter();
            }
        }
        // A voice query overrides any restored text and leaves the search bar unfocused, with the
        // clear and search buttons shown.
        if(queryFromVoiceSearch!=null) {
            String query=queryFromVoiceSearch.getString("query");
            queryFromVoiceSearch=null;
            titleBarSearchET.setText(query);
            titleBarSearchET.setSelection(query.length());
            titleBarSearchET.setCursorVisible(false);
            titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
            searchCursorVisible =false;
            btnVoiceSearch.setVisibility(View.GONE);
            btnQueryRemove.setVisibility(View.VISIBLE);
            btn_SearchMode.setVisibility(View.VISIBLE);
        }

        SharedPreferences spForSomeShit = getSharedPreferences("options",0);
        int wikiMode=spForSomeShit.getInt("WikiDisc",50);
        int wikiModeTemp=spForSomeShit.getInt("WikiDiscTemp",50);
        // 50 is the "never set" default for both keys; writing WikiDiscTemp = 100 before showing
        // the disclaimer stops it from reappearing on the next resume.
        if(wikiMode==50 && wikiModeTemp==50) {
            SharedPreferences.Editor ed=spForSomeShit.edit();
            ed.putInt("WikiDiscTemp",100);
            ed.apply();
            showDisclaimerDialog();
        }
        facebookLikeButton=(LikeView) findViewById(R.id.facebookLikeButton);
        facebookLikeButton.setObjectIdAndType("https://www.facebook.com/SampleDeveloperPage", LikeView.ObjectType.PAGE);
        facebookLikeButton.setLikeViewStyle(LikeView.Style.BUTTON);
        // Remote config is fetched once per process. The flag is set in the callback even on
        // failure, and the values already active are then read.
        if(!Storage.getInstance().wasRemoteConfigFetched) {
            final Task<Void> fetchTask=firebaseRemoteConfig.fetch(30);
            fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Storage.getInstance().wasRemoteConfigFetched=true;
                    if(task.isSuccessful()) {
                        boolean updated = firebaseRemoteConfig.activateFetched();
                        if (updated) {
                            Log.d("ZShare", "Fetch zostal aktywowany");
                        }
                    }

                    SharedPreferences preferences = getSharedPreferences("options",0);
                    String fetchedSecretSearch = firebaseRemoteConfig.getString("sss");
                    String secretSearchFromSharedPrefs = preferences.getString("secret_search_content","");
                    // The "sss" value is persisted only when it differs from the stored copy,
                    // which avoids needless writes.
                    if(!secretSearchFromSharedPrefs.equals(fetchedSecretSearch)) { //Trzeba zaktualizować string sss
                        SharedPreferences.Editor etr = preferences.edit();
                        etr.putString("secret_search_content",fetchedSecretSearch);
                        etr.apply();
                    }

                    // The config key depends on the store named in market_name: for example,
                    // language "en" on Amazon gives "MedAbbrevsENAm". An unrecognized store leaves
                    // remoteJSONString unchanged.
                    String marketName=getResources().getString(R.string.market_name).toLowerCase();
                    if(marketName.contains("google play")) {
                        remoteJSONString=firebaseRemoteConfig.getString("MedAbbrevs"+getLanguageShortcut().toUpperCase());
                    } else if(marketName.contains("amazon")) {
                        remoteJSONString=firebaseRemoteConfig.getString("MedAbbrevs"+getLanguageShortcut().toUpperCase()+"Am");
                    } else if(marketName.contains("samsung apps")) {
                        remoteJSONString=firebaseRemoteConfig.getString("MedAbbrevs"+getLanguageShortcut().toUpperCase()+"Sams");
                    }
                    String JSONFromSharedPrefs = preferences.getString("rem_con_json","");
                    if(!remoteJSONString.equals(JSONFromSharedPrefs)) {
                        boolean canRunAsyncTask=true;
                        // A new JSON task starts only when the JSON has changed and no earlier
                        // task is still RUNNING; a task that is pending or finished does not block
                        // it.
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

        backgroundImScroll.setEnabled(false);
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            // screenSize is cached in Storage as 1–4 for small to xlarge; 0 means not yet
            // computed, and an undefined size class leaves it at 0 so the check runs again.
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
            // In landscape the ask layout spans the full width on devices narrower than 326 dp,
            // and 75% of the width otherwise, for example 1920 px → 1440 px.
            if(Storage.getInstance().deviceWidthDp<326) {
                askQuestionLayout.getLayoutParams().width=width;
            } else {
                askQuestionLayout.getLayoutParams().width=(int)(width*0.75);
            }
        } else if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            askQuestionLayout.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // isAppLeaving is raised at the end of every resume, so a later save can tell a real leave
        // from the states restored above.
        isAppLeaving=true;
        // Dialog restoration waits 500 ms after resume so the window exists before dialogs are
        // shown; the dialogs are kept in singletons so they survive recreation.
        findViewById(R.id.rvItemsGrid).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(UnknownAbbrevsStorage.getInstance().askingDialog!=null) {
                    if(askingDialog==null) {
                        askingDialog = UnknownAbbrevsStorage.getInstance().askingDialog;
                        if(!askingDialog.isShowing()) {
                            askingDialog.show();
                        }
                    }  else {
                        // A local askingDialog that is no longer showing is replaced by the stored
                        // one; one still showing is left as is.
                        if(!askingDialog.isShowing()) {
                            askingDialog = UnknownAbbrevsStorage.getInstance().askingDialog;
                            if(!askingDialog.isShowing()) {
                                askingDialog.show();
                            }
                        }
                    }

                }
                // A pending new-answer popup opens a fresh AskingDialog only when none is visible,
                // and the pending flag is cleared first so the popup appears once.
                if(UnknownAbbrevsStorage.getInstance().newAnswerPopupPending && UnknownAbbrevsStorage.getInstance().answerToNotify!=null && UnknownAbbrevsStorage.getInstance().answerToNotify.size()>0) {
                    if(askingDialog==null) {
                        UnknownAbbrevsStorage.getInstance().newAnswerPopupPending=false;
                        askingDialog=new AskingDialog(getThisActivity(),getSharedPreferences("options",0),firebaseDBHelper);
                        askingDialog.show();
                    } else {
                        if(!askingDialog.isShowing()) {
                            UnknownAbbrevsStorage.getInstance().newAnswerPopupPending=false;
                            askingDialog=new AskingDialog(getThisActivity(),getSharedPreferences("options",0),firebaseDBHelper);
                            askingDialog.show();
                        }
                    }
                }
                if(Storage.getInstance().disclaimerDialog!=null) {
                    disclaimerDialog=Storage.getInstance().disclaimerDialog;
                    if (!disclaimerDialog.isShowing()) {
                        disclaimerDialog.show();
                    }
                }
                if(Storage.getInstance().newVersionDialog!=null) {
                    newAppVersionDialog=Storage.getInstance().newVersionDialog;
                    if (!newAppVersionDialog.isShowing()) {
                        newAppVersionDialog.show();
                    }
                }
            }
        },500);

    }


}
