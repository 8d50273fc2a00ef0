/*
 * Shows a disclaimer popup over a BaseBrowserActivity that cannot be cancelled by back or outside
 * touch, with HTML text in Roboto Medium and a background exclamation image sized to half the
 * popup's shorter side. When shown, it stores itself in Storage. The accept button calls
 * customDismiss(false), which writes the preference, clears UnknownAbbrevsStorage's askingDialog
 * and sets the session flag before dismissing, so the dismiss listener then drops the Storage
 * reference. A layout-change listener on the card resizes the image whenever the orientation read
 * from the activity differs from the last one tracked.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

public class DisclaimerDialog extends Dialog {

    // global instance of dialog object
    DisclaimerDialog dialogObject = null;


    // context for activity where dialog was opened
    BaseBrowserActivity parentActivity;

    // variable needed to store orientation change request
    int screenOrientation;

    // preferences for storing dontShow flag
    SharedPreferences prefs;

    // flag indicating that dontShow was selected in current session
    boolean dontShowInFuture = false;

    /**
     * Loaded once in the constructor and applied to the header, the content and the accept button.
     */
    Typeface robotoMediumTypeface;


    // background image sizing
    int popupWidth;
    int popupHeight;
    double backgroundImageHeight;
    double backgroundImageWidth;
    /**
     * Width divided by height of the drawable's bitmap, so the scaled image keeps the bitmap's
     * proportions.
     */
    double backgroundImageRatio;

    /*
     * XML Elements
     */
    TextView disclaimerContent, disclaimerBtnAccept, disclaimerHeader;
    CardView disclaimerMainLayout;
    RelativeLayout disclaimerInnerMainLayout;
    ImageView backgroundImage;

    ///
    /// Constructor
    ///
    public DisclaimerDialog(BaseBrowserActivity parent, SharedPreferences sp)	{

        super(parent);

        // Starting value for the layout listener's comparison, so a dialog first laid out in
        // landscape is resized on its first layout pass.
        screenOrientation = Configuration.ORIENTATION_PORTRAIT;

        parentActivity = parent;
        prefs = sp;
        // set up object instance for dialog
        dialogObject = this;

        robotoMediumTypeface = Typeface.createFromAsset(parentActivity.getAssets(), "roboto_medium.ttf");


        setTitle(null);
        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set XML layout to display
        setContentView(R.layout.wikidisclaimermaterial);
        // With both calls off, only the accept button or code calling dismiss closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // clears Storage reference only when dontShow was selected
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // When the flag is not set, Storage keeps pointing at this dialog after it is
                // dismissed.
                if (dontShowInFuture == true)
                    Storage.getInstance().disclaimerDialog = null;
            }
        });

        // assign dialog instance to Storage class
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Storage.getInstance().disclaimerDialog = dialogObject;

                // The image is sized from the inner layout's measured size, so it runs here on
                // show and again from the layout listener.
                adjustBackgroundImageSize();
            }
        });

			/*
			 * Inflate XML elements
			 */
        disclaimerMainLayout = (CardView) findViewById(R.id.wikiDlg);
        disclaimerInnerMainLayout = (RelativeLayout) findViewById(R.id.wikiDiscMainLayout);
        disclaimerHeader = (TextView) findViewById(R.id.wikiDiscHeader);
        disclaimerContent = (TextView) findViewById(R.id.wikiDiscText);
        disclaimerBtnAccept = (TextView) findViewById(R.id.btnWikiNomore);
        backgroundImage = (ImageView) findViewById(R.id.askingBackgroundImage);

        disclaimerContent.setTypeface(robotoMediumTypeface);
        disclaimerHeader.setTypeface(robotoMediumTypeface);
        disclaimerBtnAccept.setTypeface(robotoMediumTypeface);

        // Html.fromHtml turns the markup in the string resource into styled text.
        disclaimerContent.setText(Html.fromHtml(parentActivity.getResources().getString(R.string.content_disclaimer)));


        /*
         * Add listener on Layout change
         */
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                int currentOrient = parentActivity.getResources().getConfiguration().orientation;
                // Layout passes without an orientation change are ignored, so the image is not
                // resized on every relayout.
                if (currentOrient != screenOrientation) {
                    if (currentOrient == Configuration.ORIENTATION_LANDSCAPE) {
                        screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    } else {
                        // Any orientation other than landscape is tracked as portrait.
                        screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                    }

                    adjustBackgroundImageSize();
                }
            }
        };

        disclaimerMainLayout.addOnLayoutChangeListener(layoutChangeListener);

        disclaimerBtnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                customDismiss(false);
            }
        });
    }

    View.OnLayoutChangeListener layoutChangeListener;

    ///
    /// Dismisses dialog, optionally storing the dontShow flag
    ///
    public void customDismiss(boolean okAndExit)	{
        // The true path only closes the dialog: it writes no preference and does not set
        // dontShowInFuture.
        if (okAndExit==true)
            dismiss();
        else {
            SharedPreferences.Editor editor = prefs.edit();
            // Writes the int 100 under key "WikiDisc" with apply, which saves to disk
            // asynchronously.
            editor.putInt("WikiDisc", 100);
            editor.apply();
            UnknownAbbrevsStorage.getInstance().askingDialog = null;

            // signalizes than in current session dontShow option was selected
            // so new popup shouldn't be instantiated during this session
            dontShowInFuture = true;

            dismiss();
        }
    }


    ///
    /// Ustawiamy wielkosc obrazu tla
    ///
    public void adjustBackgroundImageSize()
    {
        popupHeight = disclaimerInnerMainLayout.getMeasuredHeight();
        popupWidth = disclaimerInnerMainLayout.getMeasuredWidth();

        // Obtain image Ratio
        BitmapDrawable bDrawable = (BitmapDrawable) parentActivity.getResources().getDrawable(R.drawable.ic_exclamation);
        if (bDrawable!=null)
        {
            backgroundImageHeight = bDrawable.getBitmap().getHeight()/1.0;
            backgroundImageWidth = bDrawable.getBitmap().getWidth()/1.0;
        }
        else
        {
            // Fallback when no drawable is returned, giving a ratio of 3.0 / 4.0 = 0.75.
            backgroundImageHeight = 4.0;
            backgroundImageWidth = 3.0;
        }
        backgroundImageRatio = backgroundImageWidth/backgroundImageHeight;


        // In a wide popup of 800x400 with ratio 0.75, the image gets height 200 and width 150. In
        // a tall popup of 400x800, it gets width 200 and height (int)(200 / 0.75) = 266.
        if (popupHeight < popupWidth)
        {
            backgroundImageHeight = (int)(popupHeight * 0.5);
            backgroundImageWidth = (int)(backgroundImageHeight * backgroundImageRatio);

            backgroundImage.getLayoutParams().height = (int)backgroundImageHeight;
            backgroundImage.getLayoutParams().width = (int)backgroundImageWidth;
        }
        else
        {
            backgroundImageWidth = (int)(popupWidth * 0.5);
            backgroundImageHeight = (int)(backgroundImageWidth / backgroundImageRatio);

            backgroundImage.getLayoutParams().height = (int)backgroundImageHeight;
            backgroundImage.getLayoutParams().width = (int)backgroundImageWidth;
        }

        // Changing the layout params alone does not update the view on screen. requestLayout makes
        // the new size take effect.
        backgroundImage.requestLayout();
    }

}
