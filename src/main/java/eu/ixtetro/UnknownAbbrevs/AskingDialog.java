/*
 * Shows one of three modal prompts about a medical abbreviation, chosen by which constructor is
 * used: a question whether the user knows an unknown abbreviation, with a field for an
 * explanation; a proposed answer to accept or reject; or a notice that an answer now exists, to
 * confirm or dispute. Each constructor registers the dialog as an observer on the
 * FirebaseDBHelper, inflates and binds a layout, and wires buttons. Every button handler removes
 * the observer, calls customDismiss(false), and then passes the user's choice to the helper. The
 * UnknownAbbrevsStorage singleton holds the current dialog reference, which is set on show and
 * cleared on dismiss, and the pending-new-answer flag. Layout-change listeners rescale the
 * decorative background image to 65% of the measured content and, where the orientation changed,
 * re-inflate the layout and rebind it through reinitializeVariables.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrev.BaseBrowserActivity;
import eu.ixtetro.NativeMedAbbrev.FirebaseDBHelper;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements IFirebaseDBHelper so the helper can take it as an observer. All of the callback
 * methods at the end of the class have empty bodies, so results coming back from the helper do not
 * change this dialog.
 */
public class AskingDialog extends Dialog implements IFirebaseDBHelper {
    /**
     * Self reference that the anonymous listeners store in UnknownAbbrevsStorage. Each constructor
     * sets it to this.
     */
    AskingDialog dialogObject = null;
    // indicates which mode of dialog is currently in use
    public static final int ABBREV_MODE = 1; // normal mode - asks if abbrev is known and asks for explanation
    public static final int ANSWER_MODE = 2; // shows answer and asks for acceptance or rejection of it
    public static final int NOTIFY_MODE = 3; // shows message that answer for submitted abbreviation is present in DB
    /**
     * Set once by the constructor and never changed afterwards. It selects the branch taken in
     * adjustBackgroundImageSize and reinitializeVariables, and whether customDismiss clears the
     * pending-answer flag.
     */
    int askingDialogMode;

        // common variables
        boolean dontShowInFuture = false;
        /**
         * Orientation for which the current layout was inflated. The orientation-aware layout
         * listeners compare it with the live configuration so that re-inflation happens only once
         * per rotation.
         */
        int screenOrientation = Configuration.ORIENTATION_PORTRAIT; // 1 portrait, 2 landscape
        BaseBrowserActivity parentActivity;
            FirebaseDBHelper firebaseDBHelper;
        SharedPreferences prefs;
            RelativeLayout.LayoutParams popupParams;
            /**
             * Measured size of the mode's main content layout, written by
             * adjustBackgroundImageSize. The width is read only in notify mode.
             */
            int popupWidth;
            int popupHeight;
        /**
         * True only when the storage's isIpixUser value equals 1. It is read under userInfoGuard.
         * When true, the don't-know counter is not incremented and the checkbox row is hidden.
         */
        boolean isIpixUser = false;
        /**
         * Loaded from the asset in every constructor and applied again in reinitializeVariables,
         * because views inflated again by setContentView come back with their layout's default
         * typeface.
         */
        Typeface robotoMediumTypeface;

        // variables used in ABBREV mode
            LinearLayout askingAbbrevWholeDialogLayout, askingAbbrevMainLayout1, askingAbbrevButtonsLL1, askingAbbrevButtonsLL2, checkBoxLayout;
            EditText askingAbbrevEditText;
            TextView askingAbbrevHeader, askingAbbrevContent, abbrevName, btnAnotherOrDontKnow, btnDontAsk, btnAdd, btnCancel;
            CheckBox checkBox;
            /**
             * Line count of the explanation editor at the moment it is shown. Cancel uses it to
             * decide whether the image needs rescaling again.
             */
            int editTextLinesCount;
            /**
             * Kept so that a blink task still running can be cancelled before a new one is started
             * on the next empty submit.
             */
            HintBlinkAsyncTask hintBlinkAsyncTask = null;
            String abbrevNameString;
            // image background
            ImageView backgroundImage;

            // variables for realtime changes in setting background image size
            double backgroundImageHeight;
            /**
             * Holds the bitmap's pixel size first, then is overwritten with the target on-screen
             * size. The ratio is width divided by height.
             */
            double backgroundImageWidth;
            double backgroundImageRatio;

        // variables used in ANSWER mode
            String answerString;
            String askingUserID;
            /**
             * True when the storage's answerToAskFor map has a "FromSyncCand" key. It reroutes the
             * three answer-mode buttons to the sync-candidate calls on the helper.
             */
            boolean isAcceptationFromSyncCand = false;
            TextView askingAnswerHeader, answerContent, askingAnswerExplanation, askingVoteSuccessTextView, askingVoteFailTextView;
            LinearLayout askingAnswerMainLayout1;

            ViewGroup wholeLayoutView;
            /**
             * Stored as a field so that reinitializeVariables can attach the same handler to the
             * button after the layout is inflated again.
             */
            View.OnClickListener anotherOrDontKnowOnClick;

        // variables used in NOTIFY mode
            TextView askingNotifyHeader, askingNotifyAbbrev, askingNotifyExplanation, askingNotifyContent;
            LinearLayout askingNotifyWholeDialogLayout, askingNotifyMainLayout1;

        // common listeners
        View.OnLayoutChangeListener layoutChangeListener;
        /**
         * Bound to different view ids in each mode. The matching click listeners are kept in
         * fields only in answer and notify mode, where they must be attached again after
         * re-inflation. In abbrev mode they are attached directly.
         */
        TextView btnPositive, btnNegative;
        View.OnClickListener positiveOnClick, negativeOnClick;

    /**
     * Notify-mode constructor. It takes the abbreviation from the storage's answerToNotify map
     * under "AbbrevName", so that map must be filled first. A missing name would make the
     * placeholder replace below throw a NullPointerException.
     */
    public AskingDialog (BaseBrowserActivity parentActivityParam, SharedPreferences prefsParam, FirebaseDBHelper firebaseDBHelperParam) {
        // NOTIFICATION MODE CONSTRUCTOR
        super (parentActivityParam);
        parentActivity = parentActivityParam;
        prefs = prefsParam;
        firebaseDBHelper = firebaseDBHelperParam;
        askingDialogMode = NOTIFY_MODE;
        abbrevNameString = UnknownAbbrevsStorage.getInstance().answerToNotify.get("AbbrevName");
        dialogObject = this;
        robotoMediumTypeface = Typeface.createFromAsset(parentActivity.getAssets(), "roboto_medium.ttf");

        // Registered under the fixed key "AskingDialog". Every button handler removes the observer
        // by the same key before dismissing.
        firebaseDBHelper.addObserver(this, "AskingDialog");
        setTitle(null);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Picks the landscape or portrait notify layout from the current configuration and records
        // the choice, so the layout listener can detect a later rotation.
        if(parentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
            setContentView(R.layout.asking_notify_dialog_land);
        }
        else {
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
            setContentView(R.layout.asking_notify_dialog);
        }
        // Back presses and outside touches cannot close the dialog. It closes only through its
        // buttons, which all go through customDismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // dontShowInFuture is set only by customDismiss(false). A plain dismiss through
                // customDismiss(true) therefore leaves the stored reference in place.
                if (dontShowInFuture) {
                    UnknownAbbrevsStorage.getInstance().askingDialog = null;
                }
            }
        });
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Showing the notify dialog consumes the pending flag and publishes this dialog as
                // the current one, then sizes the image from the now-shown layout.
                UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false;
                UnknownAbbrevsStorage.getInstance().askingDialog = dialogObject;
                adjustBackgroundImageSize();
            }
        });

        askingNotifyWholeDialogLayout = (LinearLayout)findViewById(R.id.askingNotifyWholeDialogLayout);
        askingNotifyHeader = (TextView)findViewById(R.id.askingNotifyHeader);
        askingNotifyAbbrev = (TextView)findViewById(R.id.askingNotifyAbbrev);
        askingNotifyExplanation = (TextView)findViewById(R.id.askingNotifyExplanation);
        askingNotifyContent = (TextView)findViewById(R.id.askingNotifyContent);
        btnPositive = (TextView)findViewById(R.id.askingNotifyCorrect);
        btnNegative = (TextView)findViewById(R.id.askingNotifyIncorrect);
        askingNotifyMainLayout1 = (LinearLayout)findViewById(R.id.askingNotifyMainLayout1);

        backgroundImage = (ImageView)findViewById(R.id.askingNotifyBackgroundImage);

        askingNotifyHeader.setTypeface(robotoMediumTypeface);
        askingNotifyAbbrev.setTypeface(robotoMediumTypeface);
        askingNotifyExplanation.setTypeface(robotoMediumTypeface);
        askingNotifyContent.setTypeface(robotoMediumTypeface);
        btnPositive.setTypeface(robotoMediumTypeface);
        btnNegative.setTypeface(robotoMediumTypeface);

        String notifyContent = parentActivity.getResources().getString(R.string.askingNotifyContent);
        // The resource text carries a "[-value-]" placeholder that is replaced by the abbreviation
        // name. Every occurrence of the placeholder is replaced.
        notifyContent = notifyContent.replace("[-value-]", abbrevNameString);

        // The name and answer text are read straight from the storage map, not from the fields, so
        // they reflect the map at construction time.
        askingNotifyAbbrev.setText(UnknownAbbrevsStorage.getInstance().answerToNotify.get("AbbrevName"));
        askingNotifyExplanation.setText(UnknownAbbrevsStorage.getInstance().answerToNotify.get("AnswerContent"));
        askingNotifyContent.setText(notifyContent);

        // Runs on every layout pass of the whole-dialog layout, but acts only when the
        // configuration orientation differs from the recorded one. It then inflates the matching
        // layout, rebinds views and listeners, and rescales the image.
        layoutChangeListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                int newOrientation = parentActivity.getResources().getConfiguration().orientation;

                // Without this guard, each layout pass would call setContentView. That call starts
                // a new layout pass, so the inflation would repeat endlessly.
                if (newOrientation != screenOrientation)
                {
                    if(newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                        setContentView(R.layout.asking_notify_dialog_land);
                        // setContentView replaces every view, so all view fields and listeners
                        // refer to the old hierarchy until reinitializeVariables rebinds them and
                        // attaches this listener to the new root.
                        reinitializeVariables();
                    }
                    else {
                        screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                        setContentView(R.layout.asking_notify_dialog);
                        reinitializeVariables();
                    }
                    adjustBackgroundImageSize();
                }
            }
        };
        askingNotifyWholeDialogLayout.addOnLayoutChangeListener(layoutChangeListener);


        // Notify-mode confirm: the observer is removed and the dialog dismissed before the vote is
        // sent. In notify mode the vote calls pass true, false as their extra arguments, whereas
        // answer mode passes false, false.
        positiveOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                firebaseDBHelper.onVotedFor(abbrevNameString, true, false);
            }
        };
        negativeOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                firebaseDBHelper.onVotedAgainst(abbrevNameString, true, false);
            }
        };

        btnPositive.setOnClickListener(positiveOnClick);
        btnNegative.setOnClickListener(negativeOnClick);
    }

    /**
     * Abbrev-mode constructor. It inflates a single layout for both orientations and has no
     * orientation tracking, so its layout listener only rescales the image.
     */
    public AskingDialog(BaseBrowserActivity parentActivityParam, final SharedPreferences prefsParam, final FirebaseDBHelper firebaseDBHelperParam, String abbrevNameParam) {
        // ABBREV MODE CONSTRUCTOR
        super(parentActivityParam);
        parentActivity = parentActivityParam;
        prefs = prefsParam;
        firebaseDBHelper = firebaseDBHelperParam;
        askingDialogMode = ABBREV_MODE;
        abbrevNameString = abbrevNameParam;
        dialogObject = this;

        robotoMediumTypeface = Typeface.createFromAsset(parentActivity.getAssets(), "roboto_medium.ttf");

        firebaseDBHelper.addObserver(this, "AskingDialog");
        // The flag is read under the storage's userInfoGuard lock. A stored value of 1 means true,
        // and any other value means false.
        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            isIpixUser = (UnknownAbbrevsStorage.getInstance().isIpixUser == 1);
        }
        setTitle(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.asking_abbrev_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (dontShowInFuture) {
                    UnknownAbbrevsStorage.getInstance().askingDialog = null;
                }
            }
        });
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                UnknownAbbrevsStorage.getInstance().askingDialog = dialogObject;
                adjustBackgroundImageSize();
            }
        });

        askingAbbrevWholeDialogLayout = (LinearLayout)findViewById(R.id.askingAbbrevWholeDialogLayout);
        askingAbbrevHeader = (TextView)findViewById(R.id.askingAbbrevHeader);
        askingAbbrevContent = (TextView)findViewById(R.id.askingAbbrevContent);
        abbrevName = (TextView)findViewById(R.id.askingAbbrevName);
        btnPositive = (TextView)findViewById(R.id.askingAbbrevYes);
        btnNegative = (TextView)findViewById(R.id.askingAbbrevNo);
        btnAnotherOrDontKnow = (TextView)findViewById(R.id.askingAbbrevAnother);
        btnDontAsk = (TextView)findViewById(R.id.askingAbbrevDontAsk);
        checkBox = (CheckBox)findViewById(R.id.askingCheckBox);
        checkBoxLayout = (LinearLayout)findViewById(R.id.askingCheckBoxLayout);
        askingAbbrevButtonsLL1 = (LinearLayout)findViewById(R.id.askingAbbrevButtonsLL1);
        askingAbbrevButtonsLL2 = (LinearLayout)findViewById(R.id.askingAbbrevButtonsLL2);
        askingAbbrevMainLayout1 = (LinearLayout)findViewById(R.id.askingAbbrevMainLayout1);
        askingAbbrevEditText = (EditText)findViewById(R.id.askingAbbrevEditText);
        btnAdd = (TextView)findViewById(R.id.askingAbbrevAdd);
        btnCancel = (TextView)findViewById(R.id.askingAbbrevCancel);
        backgroundImage = (ImageView)findViewById(R.id.askingBackgroundImage);

        askingAbbrevHeader.setTypeface(robotoMediumTypeface);
        askingAbbrevContent.setTypeface(robotoMediumTypeface);
        abbrevName.setTypeface(robotoMediumTypeface);
        btnPositive.setTypeface(robotoMediumTypeface);
        btnNegative.setTypeface(robotoMediumTypeface);
        btnAnotherOrDontKnow.setTypeface(robotoMediumTypeface);
        btnDontAsk.setTypeface(robotoMediumTypeface);
        askingAbbrevEditText.setTypeface(robotoMediumTypeface);
        btnAdd.setTypeface(robotoMediumTypeface);
        btnCancel.setTypeface(robotoMediumTypeface);

        abbrevName.setText(abbrevNameParam);
        // Rescales the image according to how the dialog's size changed. Checks run in order and
        // later ones overwrite earlier ones. Example: width 600 to 700 with height 400 to 380
        // gives 2, so the image rescales. Width 700 to 600 with height 400 to 380 first gives 3,
        // then 4, so nothing happens. An unchanged width leaves 0, so no rescale happens even if
        // the height changed.
        layoutChangeListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                int oldWidth = oldRight - oldLeft;
                int newWidth = right - left;
                int oldHeight = oldBottom - oldTop;
                int newHeight = bottom - top;

                int changeType = 0; // 1 - increase both, 2 - width increase, 3 - width decrease, 4 - both decrease

                if (newWidth - oldWidth > 0) { changeType = 2; } //only width is bigger
                if (newWidth - oldWidth < 0) { changeType = 3; } //only width is smaller
                if (newWidth - oldWidth > 0 && newHeight - oldHeight > 0) { changeType = 1; } // both are bigger
                if (newWidth - oldWidth < 0 && newHeight - oldHeight < 0) { changeType = 4; } // both are smaller

                switch(changeType) {
                    case 1:
                        adjustBackgroundImageSize();
                        break;
                    case 2:
                        adjustBackgroundImageSize();
                        break;
                    case 3:
                        adjustBackgroundImageSize();
                        break;
                    case 4:
                        break;
                }
            }
        };
        askingAbbrevWholeDialogLayout.addOnLayoutChangeListener(layoutChangeListener);

        // The "don't ask again" row is shown only once the stored don't-know counter has reached
        // 3. Below that, its toggle and checkbox listeners are never attached.
        if (checkDontKnowCounter() >= 3) {
            checkBoxLayout.setVisibility(LinearLayout.VISIBLE);
            // Tapping the label text toggles the checkbox, so the label acts as part of the
            // control.
            btnDontAsk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    }
                    else {
                        checkBox.setChecked(true);
                    }
                }
            });
            // While the box is ticked, Yes and the third button are disabled, so No is the only
            // way out. No's handler then switches the feature off.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        btnPositive.setEnabled(false);
                        btnAnotherOrDontKnow.setEnabled(false);
                    }
                    else {
                        btnPositive.setEnabled(true);
                        btnAnotherOrDontKnow.setEnabled(true);
                    }
                }
            });
        }

        // Runs after the counter check, so for an isIpixUser user the row stays hidden even when
        // the counter is 3 or more.
        if (isIpixUser) {
            checkBoxLayout.setVisibility(LinearLayout.GONE);
        }

        // Yes records the abbreviation in the "abbr_not_show" string set and turns the prompt into
        // an explanation editor, with Add and Cancel replacing the first button row.
        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences.Editor etr = prefs.edit();
                Set<String> set = prefs.getStringSet("abbr_not_show", null);
                // A missing key returns the null default, and an empty set is started in that
                // case.
                if (set == null) {
                    set = new HashSet<String>();
                }
                else {
                    // the stored set must not be modified in place
                    set = new HashSet<String>(set);
                }
                // The HashSet ignores a name that is already present, so pressing Yes again for
                // the same abbreviation does not grow the stored set.
                set.add(abbrevNameString);
                etr.putStringSet("abbr_not_show", set);
                etr.apply();
                askingAbbrevHeader.setVisibility(TextView.GONE);
                askingAbbrevContent.setVisibility(TextView.GONE);
                askingAbbrevEditText.setVisibility(EditText.VISIBLE);
                askingAbbrevButtonsLL1.setVisibility(LinearLayout.GONE);
                // Appends " - " plus the askingYourExplanation string to the shown name. Cancel
                // removes exactly that suffix again.
                abbrevName.setText(abbrevName.getText().toString().concat(" - " + parentActivity.getResources().getString(R.string.askingYourExplanation)));
                // A new Add listener replaces the previous one each time Yes is pressed. It always
                // reads the current editor text.
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field triggers a blink-and-vibrate hint instead of a submit.
                        // With (5, 100, 300) the device vibrates for 300 ms, and the hint flashes
                        // five times at 100 ms on and 100 ms off, about 1000 ms in all. The text
                        // is not trimmed, so spaces alone count as input and are submitted.
                        if (askingAbbrevEditText.getText().toString().length() == 0) {
                            if (hintBlinkAsyncTask != null && hintBlinkAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                                hintBlinkAsyncTask.cancel(true);
                            }
                            hintBlinkAsyncTask = new HintBlinkAsyncTask(5, 100, 300);
                            hintBlinkAsyncTask.execute();
                        }
                        else {
                            // Non-empty text is submitted as the new explanation after the
                            // observer is removed and the dialog dismissed.
                            firebaseDBHelper.removeObserver("AskingDialog");
                            customDismiss(false);
                            firebaseDBHelper.addNewExplanation(abbrevNameString, askingAbbrevEditText.getText().toString());
                        }
                    }
                });
                // Cancel restores the question view and first button row and strips the name
                // suffix. It rescales only if the editor had more than one line when it was shown.
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askingAbbrevHeader.setVisibility(TextView.VISIBLE);
                        askingAbbrevContent.setVisibility(TextView.VISIBLE);
                        askingAbbrevEditText.setVisibility(EditText.GONE);
                        askingAbbrevButtonsLL2.setVisibility(LinearLayout.GONE);
                        askingAbbrevButtonsLL1.setVisibility(LinearLayout.VISIBLE);
                        abbrevName.setText(abbrevName.getText().toString().replace(" - " + parentActivity.getResources().getString(R.string.askingYourExplanation), ""));
                        if (editTextLinesCount > 1) {
                            adjustBackgroundImageSize();
                        }
                    }
                });
                askingAbbrevButtonsLL2.setVisibility(LinearLayout.VISIBLE);
                // The line count is read right after the editor is made visible. It is the value
                // the rest of this handler and Cancel rely on.
                editTextLinesCount = askingAbbrevEditText.getLineCount();
                if (editTextLinesCount > 1) {
                    adjustBackgroundImageSize();
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if checkbox is checked
                if (checkBox.isChecked()) {
                    // With the box ticked, No switches the feature off. It stores
                    // unknown_abbrevs_avail = 0 and un_ab_ad_freq = 1 in preferences and reports
                    // availability 0 for the current user ID through the helper.
                    firebaseDBHelper.removeObserver("AskingDialog");
                    customDismiss(false);
                    SharedPreferences.Editor etr = prefs.edit();
                    etr.putInt("unknown_abbrevs_avail", 0);
                    etr.apply();
                    etr.putInt("un_ab_ad_freq", 1);
                    etr.apply();
                    firebaseDBHelper.changeServiceAvailability(firebaseDBHelper.getUserID(), 0);
                }
                else {
                    // Without the box ticked, No deletes the abbreviation from the local DAO. Only
                    // users who are not isIpixUser also increment the don't-know counter that
                    // unlocks the checkbox row at 3.
                    firebaseDBHelper.removeObserver("AskingDialog");
                    customDismiss(false);
                    if (!isIpixUser) {
                        firebaseDBHelper.getFirebaseLocalDAO().deleteAbbrev(abbrevNameString);
                        incrementDontKnowInSharedPrefs();
                    } else
                        firebaseDBHelper.getFirebaseLocalDAO().deleteAbbrev(abbrevNameString);
                }
            }
        });

        // The third button only dismisses. For users who are not isIpixUser it also increments the
        // abbreviation's local refusal counter through the helper, with the flag true.
        btnAnotherOrDontKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                // If user isn't IPIX - > add refusal counter of given abbrev
                if (!isIpixUser)
                    firebaseDBHelper.incrementLocalRefusalsCounter(abbrevNameString, true);
            }
        });
    }

    //constructor of dialog for showing answer and asking which one is correct
    public AskingDialog(BaseBrowserActivity parentActivityParam, final SharedPreferences prefsParam, final FirebaseDBHelper firebaseDBHelperParam, String abbrevNameParam, String answerParam) {
        // Answer-mode constructor. Both orientation branches inflate the same layout, so a
        // rotation here only rebinds the views and rescales the image.
        super(parentActivityParam);
        parentActivity = parentActivityParam;
        prefs = prefsParam;
        firebaseDBHelper = firebaseDBHelperParam;
        askingDialogMode = ANSWER_MODE;
        abbrevNameString = abbrevNameParam;
        answerString = answerParam;
        // Both flags are reset first and then raised below from the storage values, under their
        // respective locks.
        isAcceptationFromSyncCand = false;
        isIpixUser = false;
        dialogObject = this;

        robotoMediumTypeface = Typeface.createFromAsset(parentActivity.getAssets(), "roboto_medium.ttf");

        firebaseDBHelper.addObserver(this, "AskingDialog");
        setTitle(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(parentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
            setContentView(R.layout.asking_answer_dialog);
        }
        else {
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
            setContentView(R.layout.asking_answer_dialog);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (dontShowInFuture) {
                    UnknownAbbrevsStorage.getInstance().askingDialog = null;
                }
            }
        });
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                UnknownAbbrevsStorage.getInstance().askingDialog = dialogObject;
                adjustBackgroundImageSize();
            }
        });

        askingAnswerHeader = (TextView)findViewById(R.id.askingAnswerHeader);
        answerContent = (TextView)findViewById(R.id.askingAnswerContent);
        askingAnswerExplanation = (TextView)findViewById(R.id.askingAnswerExplanation);
        btnPositive = (TextView)findViewById(R.id.askingAnswerCorrect);
        btnNegative = (TextView)findViewById(R.id.askingAnswerIncorrect);
        btnAnotherOrDontKnow = (TextView)findViewById(R.id.askingAnswerDontKnow);
        askingAnswerMainLayout1 = (LinearLayout)findViewById(R.id.askingAnswerMainLayout1);

        backgroundImage = (ImageView)findViewById(R.id.askingAnswerBackgroundImage);

        askingAnswerHeader.setTypeface(robotoMediumTypeface);
        answerContent.setTypeface(robotoMediumTypeface);
        askingAnswerExplanation.setTypeface(robotoMediumTypeface);
        btnPositive.setTypeface(robotoMediumTypeface);
        btnNegative.setTypeface(robotoMediumTypeface);
        btnAnotherOrDontKnow.setTypeface(robotoMediumTypeface);

        // Same orientation check as in notify mode, but attached to the main content layout.
        // reinitializeVariables attaches it to the new main layout after each re-inflation.
        layoutChangeListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                int newOrientation = parentActivity.getResources().getConfiguration().orientation;

                if (newOrientation != screenOrientation)
                {
                    if(newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                        setContentView(R.layout.asking_answer_dialog);
                        reinitializeVariables();
                    }
                    else {
                        screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                        setContentView(R.layout.asking_answer_dialog);
                        reinitializeVariables();
                    }
                    adjustBackgroundImageSize();
                }
            }
        };
        askingAnswerMainLayout1.addOnLayoutChangeListener(layoutChangeListener);

        String contentText = parentActivity.getResources().getString(R.string.askingAnswerContent);
        contentText = contentText.replace("[-value-]", abbrevNameString);
        // The first occurrence of the name in the formatted text is styled. Example: if the name
        // "ECG" lands at index 10, the spans cover 10 up to 13, end exclusive. The template must
        // contain "[-value-]" or the name itself, because otherwise indexOf returns -1 and setSpan
        // rejects the range.
        int abbrevNameStartIndex = contentText.indexOf(abbrevNameString);
        int abbrevNameEndIndex = abbrevNameStartIndex + abbrevNameString.length();
        SpannableString spannableContentText = new SpannableString(contentText);
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
        // The second argument makes 17 a size in density-independent pixels rather than raw
        // pixels.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(17,true);
        ForegroundColorSpan styleColor = new ForegroundColorSpan(parentActivity.getResources().getColor(R.color.materialMainColor));
        spannableContentText.setSpan(styleBold, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableContentText.setSpan(styleColor, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // INCLUSIVE_EXCLUSIVE lets text typed at the start of a span join it, and text typed at
        // the end stay outside. This matters only if the text is edited later.
        spannableContentText.setSpan(ass, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        answerContent.setText(spannableContentText);
        askingAnswerExplanation.setText(answerParam);
        // Lets a long proposed explanation scroll inside its own TextView instead of stretching
        // the dialog.
        askingAnswerExplanation.setMovementMethod(new ScrollingMovementMethod());

        //set up based on acceptation
        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
            // Only the presence of the "FromSyncCand" key matters, not its value. The map is read
            // under answerToAskForGuard.
            if (UnknownAbbrevsStorage.getInstance().answerToAskFor.containsKey("FromSyncCand")) {
                isAcceptationFromSyncCand = true;
            }
        }

        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            if (UnknownAbbrevsStorage.getInstance().isIpixUser == 1) {
                isIpixUser = true;
            }

        }

        // Accept or reject goes to the sync-candidate calls when the answer came from a sync
        // candidate, and to the ordinary vote calls otherwise. In both cases the observer is
        // removed and the dialog dismissed first.
        positiveOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                if (isAcceptationFromSyncCand) {
                    firebaseDBHelper.onSyncCandAccept(abbrevNameString);
                }
                else {
                    firebaseDBHelper.onVotedFor(abbrevNameString, false, false);
                }
            }
        };
        negativeOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                if (isAcceptationFromSyncCand) {
                    firebaseDBHelper.onSyncCandReject(abbrevNameString);
                }
                else {
                    firebaseDBHelper.onVotedAgainst(abbrevNameString, false, false);
                }
            }
        };
        // For a sync candidate this records a local refusal. Otherwise, users who are not
        // isIpixUser increment "ask_dtknow", where a missing key gives 1 and a stored 2 gives 3,
        // and the stored answer is deleted locally. The observer removal and dismissal at the end
        // run on every path.
        anotherOrDontKnowOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAcceptationFromSyncCand) {
                    firebaseDBHelper.incrementLocalSyncCandRefuses(abbrevNameString);
                    firebaseDBHelper.removeObserver("AskingDialog");
                    customDismiss(false);
                }
                else {
                    if (!isIpixUser) {
                        int i = prefs.getInt("ask_dtknow", -1);
                        SharedPreferences.Editor etr = prefs.edit();
                        if (i >= 0) {
                            i++;
                        } else {
                            i = 1;
                        }
                        etr.putInt("ask_dtknow", i);
                        etr.apply();
                        firebaseDBHelper.getFirebaseLocalDAO().deleteAnswer(abbrevNameString);
                    }
                }
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
            }
        };

        btnPositive.setOnClickListener(positiveOnClick);
        btnNegative.setOnClickListener(negativeOnClick);
        btnAnotherOrDontKnow.setOnClickListener(anotherOrDontKnowOnClick);
    }


    public int getAskingDialogMode() {
        return askingDialogMode;
    }

    /**
     * Returns the stored "ask_dtknow" value, with a missing key (default -1) or any negative value
     * read as 0. Example: absent gives 0, and 4 gives 4.
     */
    public int checkDontKnowCounter()
    {
        return (prefs.getInt("ask_dtknow", -1)<0)?0:prefs.getInt("ask_dtknow", -1);
    }



    /**
     * With true, the dialog is only dismissed and stays referenced in storage, so it can be shown
     * again. With false, the reference is dropped and the dismiss listener is told to drop it too.
     * Afterwards the parent activity is notified if a new-answer popup is still pending.
     */
    public void customDismiss(boolean dontChangeDialogInMemory) {

        if (dontChangeDialogInMemory)
            dismiss();
        else {
            UnknownAbbrevsStorage.getInstance().askingDialog = null;
            dontShowInFuture = true;
            // Notify mode clears the pending flag before the check below, so only abbrev and
            // answer dialogs can hand a pending new answer to the parent activity when they close.
            if (askingDialogMode == NOTIFY_MODE)
                UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false;
            dismiss();
            if (UnknownAbbrevsStorage.getInstance().newAnswerPopupPending) {
                parentActivity.onNewAnswerPresent();
            }
        }
    }

    /**
     * Scales the background image to 65% of the measured content height and keeps the bitmap's
     * aspect ratio. Example: a bitmap of 300 by 400 pixels gives ratio 0.75, and a height of 800
     * gives 520 by 390. If the layout has not been measured yet, the height is 0 and the image
     * becomes 0 by 0 until the next call.
     */
    public void adjustBackgroundImageSize() {
        switch(askingDialogMode) {
            case ABBREV_MODE:
                popupHeight = askingAbbrevMainLayout1.getMeasuredHeight();
                BitmapDrawable bDrawable = (BitmapDrawable)parentActivity.getResources().getDrawable(R.drawable.ic_asking);
                if (bDrawable != null) {
                    backgroundImageHeight = bDrawable.getBitmap().getHeight() / 1.0;
                    backgroundImageWidth = bDrawable.getBitmap().getWidth() / 1.0;
                }
                // if for some reason bitmap wouldn't be resolved
                else {
                    backgroundImageHeight = 4.0;
                    backgroundImageWidth = 3.0;
                }
                backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;
                backgroundImageHeight = (int) (popupHeight * 0.65);
                backgroundImageWidth = (int) (backgroundImageHeight * backgroundImageRatio);
                backgroundImage.getLayoutParams().height = (int) backgroundImageHeight;
                backgroundImage.getLayoutParams().width = (int) backgroundImageWidth;
                backgroundImage.requestLayout();
                break;
            case ANSWER_MODE:
                popupHeight = askingAnswerMainLayout1.getMeasuredHeight();
                bDrawable = (BitmapDrawable)parentActivity.getResources().getDrawable(R.drawable.ic_asking);
                if (bDrawable != null) {
                    backgroundImageHeight = bDrawable.getBitmap().getHeight() / 1.0;
                    backgroundImageWidth = bDrawable.getBitmap().getWidth() / 1.0;
                }
                // if for some reason bitmap wouldn't be resolved
                else {
                    backgroundImageHeight = 4.0;
                    backgroundImageWidth = 3.0;
                }
                backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;
                backgroundImageHeight = (int) (popupHeight * 0.65);
                backgroundImageWidth = (int) (backgroundImageHeight * backgroundImageRatio);
                backgroundImage.getLayoutParams().height = (int) backgroundImageHeight;
                backgroundImage.getLayoutParams().width = (int) backgroundImageWidth;
                backgroundImage.requestLayout();
                break;
            // Notify mode also measures the width and scales against the smaller side of the
            // content. The image is still sized from its own bitmap's ratio.
            case NOTIFY_MODE:
                popupHeight = askingNotifyMainLayout1.getMeasuredHeight();
                popupWidth = askingNotifyMainLayout1.getMeasuredWidth();
                bDrawable = (BitmapDrawable)parentActivity.getResources().getDrawable(R.drawable.ic_fireworks);
                if (bDrawable != null) {
                    backgroundImageHeight = bDrawable.getBitmap().getHeight() / 1.0;
                    backgroundImageWidth = bDrawable.getBitmap().getWidth() / 1.0;
                }
                // if for some reason bitmap wouldn't be resolved
                else {
                    backgroundImageHeight = 4.0;
                    backgroundImageWidth = 3.0;
                }
                backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;
                // A wide popup is scaled by height, otherwise by width. Example: bitmap ratio 4/3
                // and popup 900 wide by 600 high gives height 390 and width 520. A popup 600 wide
                // by 900 high gives width 390 and height 292.
                if (popupHeight < popupWidth) {
                    backgroundImageHeight = (int) (popupHeight * 0.65);
                    backgroundImageWidth = (int) (backgroundImageHeight * backgroundImageRatio);
                    backgroundImage.getLayoutParams().height = (int) backgroundImageHeight;
                    backgroundImage.getLayoutParams().width = (int) backgroundImageWidth;
                }
                else {
                    backgroundImageWidth = (int) (popupWidth * 0.65);
                    backgroundImageHeight = (int) (backgroundImageWidth / backgroundImageRatio);
                    backgroundImage.getLayoutParams().height = (int) backgroundImageHeight;
                    backgroundImage.getLayoutParams().width = (int) backgroundImageWidth;
                }
                backgroundImage.requestLayout();
                break;
        }
    }

    /**
     * Must follow a setContentView call. It refetches every view of the current mode, reapplies
     * the typeface and texts, and attaches the layout listener and click listeners to the new
     * views, which would otherwise keep no handlers.
     */
    public void reinitializeVariables() {
        switch(askingDialogMode) {
            case ABBREV_MODE:
                askingAbbrevHeader = (TextView)findViewById(R.id.askingAbbrevHeader);
                askingAbbrevContent = (TextView)findViewById(R.id.askingAbbrevContent);
                abbrevName = (TextView)findViewById(R.id.askingAbbrevName);
                btnPositive = (TextView)findViewById(R.id.askingAbbrevYes);
                btnNegative = (TextView)findViewById(R.id.askingAbbrevNo);
                btnAnotherOrDontKnow = (TextView)findViewById(R.id.askingAbbrevAnother);
                btnDontAsk = (TextView)findViewById(R.id.askingAbbrevDontAsk);
                checkBox = (CheckBox)findViewById(R.id.askingCheckBox);
                checkBoxLayout = (LinearLayout)findViewById(R.id.askingCheckBoxLayout);
                askingAbbrevButtonsLL1 = (LinearLayout)findViewById(R.id.askingAbbrevButtonsLL1);
                askingAbbrevButtonsLL2 = (LinearLayout)findViewById(R.id.askingAbbrevButtonsLL2);
                askingAbbrevMainLayout1 = (LinearLayout)findViewById(R.id.askingAbbrevMainLayout1);
                askingAbbrevEditText = (EditText)findViewById(R.id.askingAbbrevEditText);
                btnAdd = (TextView)findViewById(R.id.askingAbbrevAdd);
                btnCancel = (TextView)findViewById(R.id.askingAbbrevCancel);
                backgroundImage = (ImageView)findViewById(R.id.askingBackgroundImage);

                askingAbbrevHeader.setTypeface(robotoMediumTypeface);
                askingAbbrevContent.setTypeface(robotoMediumTypeface);
                abbrevName.setTypeface(robotoMediumTypeface);
                btnPositive.setTypeface(robotoMediumTypeface);
                btnNegative.setTypeface(robotoMediumTypeface);
                btnAnotherOrDontKnow.setTypeface(robotoMediumTypeface);
                btnDontAsk.setTypeface(robotoMediumTypeface);
                askingAbbrevEditText.setTypeface(robotoMediumTypeface);
                btnAdd.setTypeface(robotoMediumTypeface);
                btnCancel.setTypeface(robotoMediumTypeface);

                // The name is restored from the field because the inflated view shows only the
                // layout's default text.
                abbrevName.setText(abbrevNameString);
                askingAbbrevMainLayout1.addOnLayoutChangeListener(layoutChangeListener);
                break;
            case ANSWER_MODE:
                askingAnswerHeader = (TextView)findViewById(R.id.askingAnswerHeader);
                answerContent = (TextView)findViewById(R.id.askingAnswerContent);
                askingAnswerExplanation = (TextView)findViewById(R.id.askingAnswerExplanation);
                btnPositive = (TextView)findViewById(R.id.askingAnswerCorrect);
                btnNegative = (TextView)findViewById(R.id.askingAnswerIncorrect);
                btnAnotherOrDontKnow = (TextView)findViewById(R.id.askingAnswerDontKnow);
                askingAnswerMainLayout1 = (LinearLayout)findViewById(R.id.askingAnswerMainLayout1);
                backgroundImage = (ImageView)findViewById(R.id.askingAnswerBackgroundImage);

                askingAnswerHeader.setTypeface(robotoMediumTypeface);
                answerContent.setTypeface(robotoMediumTypeface);
                askingAnswerExplanation.setTypeface(robotoMediumTypeface);
                btnPositive.setTypeface(robotoMediumTypeface);
                btnNegative.setTypeface(robotoMediumTypeface);
                btnAnotherOrDontKnow.setTypeface(robotoMediumTypeface);

                // Rebuilds the styled answer text exactly as the answer constructor does, because
                // the new TextView starts without it.
                String contentText = parentActivity.getResources().getString(R.string.askingAnswerContent);
                contentText = contentText.replace("[-value-]", abbrevNameString);
                int abbrevNameStartIndex = contentText.indexOf(abbrevNameString);
                int abbrevNameEndIndex = abbrevNameStartIndex + abbrevNameString.length();
                SpannableString spannableContentText = new SpannableString(contentText);
                StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan styleColor = new ForegroundColorSpan(parentActivity.getResources().getColor(R.color.materialMainColor));
                AbsoluteSizeSpan ass = new AbsoluteSizeSpan(17,true);
                spannableContentText.setSpan(styleBold, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableContentText.setSpan(styleColor, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableContentText.setSpan(ass, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                answerContent.setText(spannableContentText);
                askingAnswerExplanation.setText(answerString);
                askingAnswerExplanation.setMovementMethod(new ScrollingMovementMethod());
                // The listener must be attached to the newly inflated layout, or a later rotation
                // back would go unnoticed.
                askingAnswerMainLayout1.addOnLayoutChangeListener(layoutChangeListener);
                btnPositive.setOnClickListener(positiveOnClick);
                btnNegative.setOnClickListener(negativeOnClick);
                btnAnotherOrDontKnow.setOnClickListener(anotherOrDontKnowOnClick);
                break;
            case NOTIFY_MODE:
                askingNotifyWholeDialogLayout = (LinearLayout)findViewById(R.id.askingNotifyWholeDialogLayout);
                askingNotifyHeader = (TextView)findViewById(R.id.askingNotifyHeader);
                askingNotifyAbbrev = (TextView)findViewById(R.id.askingNotifyAbbrev);
                askingNotifyExplanation = (TextView)findViewById(R.id.askingNotifyExplanation);
                askingNotifyContent = (TextView)findViewById(R.id.askingNotifyContent);
                btnPositive = (TextView)findViewById(R.id.askingNotifyCorrect);
                btnNegative = (TextView)findViewById(R.id.askingNotifyIncorrect);
                askingNotifyMainLayout1 = (LinearLayout)findViewById(R.id.askingNotifyMainLayout1);

                backgroundImage = (ImageView)findViewById(R.id.askingNotifyBackgroundImage);

                askingNotifyHeader.setTypeface(robotoMediumTypeface);
                askingNotifyAbbrev.setTypeface(robotoMediumTypeface);
                askingNotifyExplanation.setTypeface(robotoMediumTypeface);
                askingNotifyContent.setTypeface(robotoMediumTypeface);
                btnPositive.setTypeface(robotoMediumTypeface);
                btnNegative.setTypeface(robotoMediumTypeface);

                String notifyContent = parentActivity.getResources().getString(R.string.askingNotifyContent);
                notifyContent = notifyContent.replace("[-value-]", abbrevNameString);

                // Reads the storage map again, so these texts show whatever answerToNotify holds
                // at the moment of rotation.
                askingNotifyAbbrev.setText(UnknownAbbrevsStorage.getInstance().answerToNotify.get("AbbrevName"));
                askingNotifyExplanation.setText(UnknownAbbrevsStorage.getInstance().answerToNotify.get("AnswerContent"));
                askingNotifyContent.setText(notifyContent);
                // Attaches the orientation listener to the new whole layout and the stored vote
                // handlers to the new buttons.
                askingNotifyWholeDialogLayout.addOnLayoutChangeListener(layoutChangeListener);
                btnPositive.setOnClickListener(positiveOnClick);
                btnNegative.setOnClickListener(negativeOnClick);
                break;
        }
    }

    /**
     * Adds one to "ask_dtknow", with a missing key treated as 0, so the first call stores 1.
     * checkDontKnowCounter compares this value against 3.
     */
    public void incrementDontKnowInSharedPrefs() {
        int currentNumber = prefs.getInt("ask_dtknow", 0);
        currentNumber++;
        SharedPreferences.Editor etr = prefs.edit();
        etr.putInt("ask_dtknow", currentNumber);
        etr.apply();
    }

    //Async Task for vibrating and blinking Hint of EditText when user presses Add without entering any text
    private class HintBlinkAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Number of on-and-off cycles. Each cycle takes twice the interval in milliseconds.
         */
        int numOfBlinks;
        int interval;
        int vibrationTime;
        /**
         * Hint color restored after each flash and on cancel. It is read once in the constructor
         * from the platform's darker gray.
         */
        int hintBasicColor;

        public HintBlinkAsyncTask(int blinks, int blinkInterval, int vibrationDuration) {
            super();
            numOfBlinks = blinks;
            interval = blinkInterval;
            vibrationTime = vibrationDuration;
            hintBasicColor = parentActivity.getResources().getColor(android.R.color.darker_gray);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Vibrates once for vibrationTime milliseconds at the start. Using the vibrator
            // requires the VIBRATE permission in the app manifest.
            Vibrator vibrator = (Vibrator) parentActivity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibrationTime);
            // Each cycle switches the hint to the main color, waits, switches it back, and waits
            // again. The color changes are posted with runOnUiThread because views may only be
            // changed on the UI thread.
            for (int i = 0; i < numOfBlinks; i++) {
                if (parentActivity != null) {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (askingAbbrevEditText != null)
                                askingAbbrevEditText.setHintTextColor(parentActivity.getResources().getColor(R.color.materialMainColor));
                        }
                    });
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (parentActivity != null) {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (askingAbbrevEditText != null)
                                askingAbbrevEditText.setHintTextColor(hintBasicColor);
                        }
                    });
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Posts a reset to the base hint color so that a cancelled blink does not leave the hint
         * highlighted.
         */
        @Override
        protected void onCancelled(){
            super.onCancelled();
            if (parentActivity != null) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (askingAbbrevEditText != null)
                            askingAbbrevEditText.setHintTextColor(hintBasicColor);
                    }
                });
            }
        }
    }

    //unused implementations
    @Override
    public void abbrevAlreadyInDB() {

    }

    @Override
    public void abbrevAddedToDB(boolean isSuccess) {

    }

    @Override
    public void onNewAnswerPresent() {

    }

    public void onNewAnswerDataChanged(String abbrevNameFromCallback) {

    }

    public void onUnknownAbbrevDataChanged(String abbrevNameFromCallback) {

    }

    public void onAnswerRateDataChanged(String abbrevNameFromCallback) {

    }

    /**
     * Each vote handler above removes this dialog as an observer before calling the helper, so
     * vote results are not acted on here.
     */
    @Override
    public void onVotedFor(boolean isSuccess) {

    }

    @Override
    public void onVotedAgainst(boolean isSuccess) {

    }

    @Override
    public void onSyncCandAccepted(boolean isSuccess) {

    }

    @Override
    public void onSyncCandRejected(boolean isSuccess) {

    }

    @Override
    public void onAskingDataLoadRequest() {

    }

    /**
     * Add removes the observer before submitting, so the outcome of adding an explanation is not
     * handled by this dialog.
     */
    @Override
    public void onNewExplanationAdded(boolean isSuccess) {

    }
}
