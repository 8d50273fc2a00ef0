/*
 * Form layout that takes an abbreviation and its explanation and hands the pair to an observer.
 * Child views are looked up and wired once inflation finishes. Each text change, and each time the
 * abbreviation field gains focus, re-runs validation. Validation unlocks the explanation field and
 * the buttons step by step and keeps the actionEnterEnabled and actionSendEnabled flags in step
 * with the buttons. A send, by keyboard action or button, disables the inputs and passes both
 * current texts to the observer. The inputs stay disabled until validation runs again.
 */
package eu.ixtetro.AddOwnPair;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.ContentUtils;

public class AopRootRL extends RelativeLayout{
    /**
     * Receives send requests; while it is null, neither send path does anything.
     */
    IAopOut observer;

    EditText abbrevET;
    EditText explanET;
    ImageView abbrevEnterButton;
    ImageView explanSendButton;
    TextView text2;
    TextView text3;

    /**
     * Mirrors the send button's enabled state so that the keyboard send action follows the same
     * validation; it is cleared as soon as a send starts.
     */
    boolean actionSendEnabled =true;

    boolean actionEnterEnabled =true;



    Typeface robotoTypeface;

    public AopRootRL(Context context) {
        super(context);
    }

    public AopRootRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AopRootRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from onFinishInflate because the child views exist only after inflation; the ids must
     * be in the inflated layout, and the font must exist in assets.
     */
    private void constructorSet(){
        robotoTypeface= Typeface.createFromAsset(getContext().getAssets(), "roboto_medium.ttf");
        abbrevET = (EditText)findViewById(R.id.aoplAbbrevEditText);
        explanET = (EditText)findViewById(R.id.aoplExplanEditText);
        abbrevEnterButton=(ImageView)findViewById(R.id.aoplAbbrevEnterButton);
        explanSendButton=(ImageView)findViewById(R.id.aoplExplanSendButton);
        text2= (TextView)findViewById(R.id.aoplText2);
        text3= (TextView)findViewById(R.id.aoplText3);
        text2.setTypeface(robotoTypeface);
        text3.setTypeface(robotoTypeface);
        abbrevET.setTypeface(robotoTypeface);
        explanET.setTypeface(robotoTypeface);
        // One watcher serves both fields, so editing either of them revalidates the whole form.
        abbrevET.addTextChangedListener(textWatcher);
        explanET.addTextChangedListener(textWatcher);
        abbrevET.setOnEditorActionListener(abbrevEditActionListener);
        explanET.setOnEditorActionListener(explanEditActionListener);
        abbrevEnterButton.setOnClickListener(abbrevEnterClickListener);
        explanSendButton.setOnClickListener(explanSendClickListener);
        abbrevET.setOnFocusChangeListener(abbrevFocusListener);
    }

    public void setObserver(IAopOut obs ){
        observer = obs;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        constructorSet();
    }

    TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Moves the abbreviation caret to the end after every change, whichever field was
            // edited.
            abbrevET.setSelection(abbrevET.getText().length());
            checkAbbrevAndExplanForm();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Has three outcomes. If both texts are valid, everything is enabled. If only the abbreviation
     * is valid, the explanation field and the enter button are enabled but send is disabled.
     * Otherwise only the abbreviation field stays editable. The explanation check also takes the
     * current abbreviation, so editing the abbreviation can turn an accepted explanation into a
     * rejected one. Empty text always fails, whatever ContentUtils returns.
     */
    private void checkAbbrevAndExplanForm(){
        final boolean abbrevCond = ContentUtils.isAbbrevFormAcceptable(abbrevET.getText().toString()) && abbrevET.getText().length() != 0;
        final boolean explanCond = ContentUtils.isAnswerFormAcceptable(explanET.getText().toString(), abbrevET.getText().toString()) && explanET.getText().length() != 0;
        // This re-enables the field every time, which undoes the lock a send sets.
        abbrevET.setEnabled(true);
        if (abbrevCond && explanCond) {
            abbrevEnterButton.setEnabled(true);
            actionEnterEnabled = true;
            explanET.setEnabled(true);
            explanSendButton.setEnabled(true);
            actionSendEnabled = true;
        } else if (abbrevCond) {
            abbrevEnterButton.setEnabled(true);
            actionEnterEnabled = true;
            explanET.setEnabled(true);
            explanSendButton.setEnabled(false);
            actionSendEnabled = false;
        } else {
            abbrevEnterButton.setEnabled(false);
            actionEnterEnabled = false;
            explanET.setEnabled(false);
            explanSendButton.setEnabled(false);
            actionSendEnabled = false;
        }
    }

    OnFocusChangeListener abbrevFocusListener= new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The enter button is shown only while the abbreviation field has focus; gaining focus
            // also revalidates.
            if(hasFocus) {
                abbrevEnterButton.setVisibility(View.VISIBLE);
                abbrevET.setSelection(abbrevET.getText().length());
                checkAbbrevAndExplanForm();
            }else{
                abbrevEnterButton.setVisibility(View.INVISIBLE);
            }
        }
    };


    /**
     * Any editor action on the abbreviation field, whatever its actionId, moves focus to the
     * explanation field; returning true consumes the event.
     */
    TextView.OnEditorActionListener abbrevEditActionListener=new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            explanET.requestFocus();
            return true;
        }
    };

    TextView.OnEditorActionListener explanEditActionListener=new TextView.OnEditorActionListener(){
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionSendEnabled&&observer!=null){
                // The flag and the views are cleared before the observer call, so a repeated
                // action arriving during or after it finds the flag already false.
                actionSendEnabled=false;
                explanSendButton.setEnabled(false);
                abbrevET.setEnabled(false);
                explanET.setEnabled(false);
                observer.onPairAddRequest(
                        abbrevET.getText().toString(),
                        explanET.getText().toString()
                );
            }
            return true;
        }
    };

    OnClickListener abbrevEnterClickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            explanET.requestFocus();
        }
    };

    OnClickListener explanSendClickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This path does not read actionSendEnabled; the button's enabled state, set by
            // validation, decides whether it can be clicked.
            if(observer!=null){
                actionSendEnabled=false;
                explanSendButton.setEnabled(false);
                abbrevET.setEnabled(false);
                explanET.setEnabled(false);
                observer.onPairAddRequest(
                        abbrevET.getText().toString(),
                        explanET.getText().toString()
                );
            }
        }
    };


}
