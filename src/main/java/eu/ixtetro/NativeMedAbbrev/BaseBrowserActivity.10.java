package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

/**
 * Shared base for browser screens: it receives the database helper's result callbacks and turns
 * them into snackbars, the asking dialog or the ask row's credits text. Subclasses supply
 * refreshContent, showAskOffer, prepareDataForUnknownAbbrevAsk and getThisActivity.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements NativeMedAbbrevInterface, IFirebaseDBHelper
{
    /**
     * Static, so the search mode is shared by every instance of every subclass and survives
     * activity recreation for as long as the process lives.
     */
    private static boolean searchAbbrevOnly = false;

    CustomBtnAsk btnAsk;
    TextView creditsTextView;
    MyRecycler rvItemsGrid;
    TextView activeQuestionTextView;

    EditText titleBarSearchET;


    DrawerLayout browserDrawerLayout;

    Snackbar unknownAbbrevsSnackbar;

    AskingDialog askingDialog = null;

    FirebaseDBHelper firebaseDBHelper = null;

    ListArrayMaterialAdapter listArrayMaterialAdapter;




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int id = item.getItemId();

        // With the SDK check this branch can only run below API 8, so on any newer device the
        // search item falls through to the final else and the method returns false.
        if(id == R.id.action_search && Build.VERSION.SDK_INT < 8) // the purpose of this check is to avoid calling on search requested with api level earlier than 8
        {
            onSearchRequested();
        }
        else if(id == R.id.action_search_mode)
        {
            // Each tap flips the mode. The snackbar, the menu item state and the content refresh
            // all read the new value, so the flip has to come first.
            searchAbbrevOnly = !searchAbbrevOnly;

            Snackbar.make(browserDrawerLayout, searchAbbrevOnly ? getText(R.string.search_only_abbrev) : getText(R.string.search_abbrev_and_name), Snackbar.LENGTH_SHORT).show();

            setSearchModeState(item, searchAbbrevOnly);
            // The list is rebuilt at once so that its results match the mode just chosen.
            refreshContent();

            result = true;
        }
        else
        {
            // Returning false leaves the item unhandled here, so it is passed on to other
            // handlers.
            result = false;
        }

        return result;
    }

    @Override
    public void onNewExplanationAdded(boolean isSuccess)
    {
        // The database helper may call back from a background thread, and snackbars and
        // preferences edits are posted to the UI thread. The same pattern is used in every
        // callback below except onInternetConnectionLost.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isSuccess) {
                    // Only a successful add resets the stored frequency to 3. A failure leaves it
                    // unchanged.
                    SharedPreferences spref = BaseBrowserActivity.this.getSharedPreferences("options", Context.MODE_PRIVATE);

                    SharedPreferences.Editor etr = spref.edit();
                    etr.putInt("un_ab_ad_freq", 3);

                    etr.apply();
                }

                // Every branch ends by showing a new snackbar held in the single field. This keeps
                // one reference, so a later callback can dismiss whichever message is still
                // visible.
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

    /**
     * Left empty here. A subclass that needs to react to this change overrides it.
     */
    public void onNewAnswerDataChanged(String abbrevName)
    {

    }

    /**
     * Left empty here. A subclass that needs to react to this change overrides it.
     */
    public void onUnknownAbbrevDataChanged(String abbrevName)
    {

    }

    /**
     * Left empty here. A subclass that needs to react to this change overrides it.
     */
    public void onAnswerRateDataChanged(String abbrevName)
    {

    }

    @Override
    public void onVotedFor(boolean isSuccess)
    {
        // Voting for or against and accepting or rejecting a sync candidate all show the same
        // text, askingVoted on success and askingConnectionFail otherwise.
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The check result is copied out of the synchronized block, so the guard is held
                // only briefly and is not held while the dialog is created.
                boolean isNewAnswerToNotifyNotNullAndNotEmpty = false;

                // sychronized to protect against concurrent access.
                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                {

                    // Both null and an empty list count as nothing new, and either one clears the
                    // pending flag below.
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

                    // The status is read under its own guard, because it is written from the
                    // activity lifecycle on another path.
                    synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {

                        BABrowserActivityStatus = Storage.getInstance().baseBrowserActivityStatus;
                    }

                    // if the activity is running (visible to the user) then AskingDialog ought to appear.
                    if (BABrowserActivityStatus == StorageEnum.ACTIVITY_RUNNING)
                    {
                        // At most one dialog is kept in the field. A new one is created only when
                        // none is showing, so two dialogs never stack.
                        if (askingDialog != null) {
                            // AskingDialog exists and is visible on the screen. So do not jump on the screen like crazy but wait for it to close
                            // and remember to call about it later.
                            if (askingDialog.isShowing()) {
                                // The pending flag lets the answer be shown later instead of
                                // interrupting the open dialog.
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(unknownAbbrevsSnackbar == null)
                {
                    // Here the callback carries no success flag, so the snackbar always shows the
                    // already-in-DB message.
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, getResources().getString(R.string.askingAbbrevAlreadyInDB), Snackbar.LENGTH_LONG);

                    // once this snackbar disappears from the screen the ask offer is hidden and the search text cleared.
                    unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            showAskOffer(false);
                            // The search text is cleared after the ask offer is hidden, so the
                            // field is left empty once the snackbar is gone.
                            titleBarSearchET.setText("");
                        }
                    });

                    unknownAbbrevsSnackbar.show();
                }
                // a snackbar still on the screen is dismissed before the new one is shown.
                else if(unknownAbbrevsSnackbar.isShown())
                {
                    // Dismissing this snackbar triggers its own onDismissed, so the ask offer is
                    // hidden and the search text cleared before the replacement appears.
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(unknownAbbrevsSnackbar == null)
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
                // The asking data is prepared on the UI thread because it touches views and
                // adapter state.
                prepareDataForUnknownAbbrevAsk();
            }
        });
    }

    @Override
    public void onInternetConnectionLost() {

        // Asking is blocked while the connection is down, and the credits field shows the problem
        // instead of a count.
        btnAsk.setEnabled(false);

        creditsTextView.setText(getResources().getString(R.string.askingDatabaseConnectionProblem));

        activeQuestionTextView.setVisibility(View.GONE);

        // lock on for safe threads data modification.
        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard)
        {

            // Item 0 holds the index of the ask row in abbrevsListAskItemPosition, and a negative
            // value means there is no ask row. An empty or null list is skipped, so get(0) cannot
            // fail.
            if(listArrayMaterialAdapter.getListOfItems() != null && listArrayMaterialAdapter.getListOfItems().size() > 0 &&
                    listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition >= 0)
            {
                int i = listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition;

                // For example, if item 0 holds 4, then item 4 gets the connection-problem text and
                // loses its current abbreviation, and only row 4 is redrawn.
                listArrayMaterialAdapter.getListOfItems().get(i).abbrevsListAskCredits =
                        getResources().getString(R.string.askingDatabaseConnectionProblem);

                listArrayMaterialAdapter.getListOfItems().get(i).abbrevsListAskCurrentAbbrev = null;

                // Only the changed row is refreshed instead of the whole grid.
                rvItemsGrid.getAdapter().notifyItemChanged(i);
            }
        }
    }
}
