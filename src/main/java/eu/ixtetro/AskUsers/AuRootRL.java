/*
 * Single-field form that validates an abbreviation and passes it to an observer as a request.
 * Views are wired in onFinishInflate. Every text change and every focus change, whether gained or
 * lost, moves the caret to the end and revalidates. Validation keeps actionSendEnabled equal to
 * the send button's enabled state. A send, by keyboard or button, disables both the field and the
 * button until validation runs again.
 */
package eu.ixtetro.AskUsers;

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

public class AuRootRL extends RelativeLayout {
    /**
     * While this is null, both send paths do nothing, and the keyboard action is still consumed.
     */
    IAuOut observer;

    EditText abbrevET;
    ImageView abbrevSendButton;
    TextView text2;
    TextView text3;

    /**
     * Tracks the send button's enabled state so that the keyboard action obeys validation; it is
     * cleared when a send starts.
     */
    boolean actionSendEnabled = true;


    Typeface robotoTypeface;

    public AuRootRL(Context context) {
        super(context);
    }

    public AuRootRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuRootRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called only after inflation, because findViewById finds the children only then; the layout
     * must contain all four ids.
     */
    private void constructorSet() {
        robotoTypeface = Typeface.createFromAsset(getContext().getAssets(), "roboto_medium.ttf");
        abbrevET = (EditText) findViewById(R.id.aulEditText);
        abbrevSendButton = (ImageView) findViewById(R.id.aulSendButton);
        text2 = (TextView) findViewById(R.id.aulText2);
        text3 = (TextView) findViewById(R.id.aulText3);
        text2.setTypeface(robotoTypeface);
        text3.setTypeface(robotoTypeface);
        abbrevET.setTypeface(robotoTypeface);
        abbrevET.addTextChangedListener(abbrevTextWatcher);
        abbrevET.setOnEditorActionListener(abbrevEditActionListener);
        abbrevSendButton.setOnClickListener(abbrevSendClickListener);
        abbrevET.setOnFocusChangeListener(abbrevFocusListener);
    }

    public void setObserver(IAuOut obs) {
        observer = obs;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        constructorSet();
    }

    TextWatcher abbrevTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the caret at the end after each edit.
            abbrevET.setSelection(abbrevET.getText().length());
            checkAbbrevForm();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The field is always re-enabled here, which lifts a send's lock. Send is allowed only for
     * non-empty text that ContentUtils accepts; text that is empty or rejected disables both the
     * button and the flag.
     */
    private void checkAbbrevForm() {

        abbrevET.setEnabled(true);
        if (ContentUtils.isAbbrevFormAcceptable(abbrevET.getText().toString()) && abbrevET.getText().length() != 0) {
            abbrevSendButton.setEnabled(true);
            actionSendEnabled = true;
        } else {
            abbrevSendButton.setEnabled(false);
            actionSendEnabled = false;
        }
    }

    /**
     * Unlike the pair form, this revalidates on both gaining and losing focus and never changes
     * button visibility.
     */
    OnFocusChangeListener abbrevFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            abbrevET.setSelection(abbrevET.getText().length());
            checkAbbrevForm();
        }
    };


    /**
     * Reacts to any editor action, whatever its actionId, but sends only when validation passed;
     * returning true consumes the event either way.
     */
    TextView.OnEditorActionListener abbrevEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionSendEnabled && observer != null) {
                // The flag and the views are cleared before calling the observer, so a repeated
                // action finds the flag already false.
                actionSendEnabled = false;
                abbrevET.setEnabled(false);
                abbrevSendButton.setEnabled(false);
                observer.onAskUsersRequest(
                        abbrevET.getText().toString()
                );
            }
            return true;
        }
    };

    OnClickListener abbrevSendClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This path does not check the flag; the button's enabled state decides whether it can
            // be clicked.
            if (observer != null) {
                actionSendEnabled = false;
                abbrevET.setEnabled(false);
                abbrevSendButton.setEnabled(false);
                observer.onAskUsersRequest(
                        abbrevET.getText().toString()
                );
            }
        }
    };


}
