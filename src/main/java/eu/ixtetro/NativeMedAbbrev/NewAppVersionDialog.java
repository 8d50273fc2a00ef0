/*
 * Shows a dialog that cannot be cancelled and announces a newer app version: a subtitle with the
 * version number in bold and enlarged, a dash list of what's new, and two buttons. Both buttons
 * store the what's-new JSON and the remote JSON string in the "options" preferences and close the
 * dialog through customDismiss(false). The update button also opens the store link through the
 * parent activity. On show the dialog registers itself in Storage.newVersionDialog and sizes its
 * background image, and a layout-change listener sizes the image again after an orientation
 * change.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewAppVersionDialog extends Dialog{

    BaseBrowserActivity parentActivity;

    LinearLayout newVersionWholeDialogLayout;
    LinearLayout llWhatsNew;

    TextView btnNewVersionOK;

    TextView btnNewVersionUpdate;

    LinearLayout newVersionMainLayout1;
    ImageView backgroundImage;

    /**
     * Holds the bitmap's pixel size first, then is overwritten with the target size computed in
     * adjustBackgroundImageSize.
     */
    double backgroundImageHeight;
    double backgroundImageWidth;
    /**
     * Width divided by height of the bitmap, kept so the resized image is not distorted.
     */
    double backgroundImageRatio;
    int popupHeight;
    int popupWidth;

    /**
     * Set only by customDismiss(false); the dismiss listener reads it to decide whether to clear
     * Storage.newVersionDialog.
     */
    boolean dontShowInFuture = false;

    /**
     * Lets the anonymous listeners reach the dialog, since inside them "this" is the listener.
     */
    NewAppVersionDialog dialogObject = null;

    View.OnLayoutChangeListener layoutChangeListener = null;
    /**
     * Last orientation seen by the layout listener. It starts as portrait, so the first layout in
     * landscape triggers a resize.
     */
    int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    TextView newVersionHeader;
    TextView newVersionSubtitle;

    String newVersionNumber;
    JSONObject whatsNewJSON;
    String remoteJSONString;

    /**
     * Own copy of the what's-new list passed in; a null list throws NullPointerException in the
     * copy loop.
     */
    ArrayList<String> whatsNewArray;

    Typeface robotoMediumTypeface;

    public NewAppVersionDialog(BaseBrowserActivity parent, String newVersionNum,
                               ArrayList<String> whatsNew, JSONObject wNewJSON, String remJSON) {
        super(parent);

        parentActivity = parent;
        newVersionNumber = newVersionNum;
        dialogObject = this;
        whatsNewJSON = wNewJSON;
        remoteJSONString = remJSON;

        // Loaded once from assets and applied to both buttons, the header, the subtitle and every
        // list row.
        robotoMediumTypeface = Typeface.createFromAsset(parentActivity.getAssets(), "roboto_medium.ttf");

        setTitle(null);
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_app_version_dialog);

        // With both flags off, neither the back key nor a touch outside closes the dialog, leaving
        // the two buttons as the way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        newVersionWholeDialogLayout = (LinearLayout)findViewById(R.id.newVersionWholeDialogLayout);
        llWhatsNew = (LinearLayout)findViewById(R.id.llWhatsNew);

        btnNewVersionOK = (TextView)findViewById(R.id.btnNewVersionOK);
        btnNewVersionUpdate = (TextView)findViewById(R.id.btnNewVersionUpdate);
        newVersionMainLayout1 = (LinearLayout) findViewById(R.id.newVersionMainLayout1);
        backgroundImage = (ImageView) findViewById(R.id.newVersionBackgroundImage);

        newVersionHeader = (TextView)findViewById(R.id.newVersionHeader);
        newVersionSubtitle = (TextView)findViewById(R.id.newVersionSubtitle);

        btnNewVersionOK.setTypeface(robotoMediumTypeface);
        btnNewVersionUpdate.setTypeface(robotoMediumTypeface);
        newVersionHeader.setTypeface(robotoMediumTypeface);
        newVersionSubtitle.setTypeface(robotoMediumTypeface);

        whatsNewArray = new ArrayList<String>();
        for(String item: whatsNew){
            whatsNewArray.add(item);
        }

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // True only after customDismiss(false), so a plain dismiss() or
                // customDismiss(true) leaves the Storage reference in place.
                if(dontShowInFuture) {
                    Storage.getInstance().newVersionDialog = null;
                }

            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Re-registered on every show, so Storage points at this dialog while it is
                // visible.
                Storage.getInstance().newVersionDialog = dialogObject;

                adjustBackgroundImageSize();

            }
        });

        layoutChangeListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // Re-adjust the image size only when the orientation has changed
                int currentOrient = parentActivity.getResources().getConfiguration().orientation;

                // Resizing only on an orientation change keeps the relayout caused by
                // requestLayout in adjustBackgroundImageSize from retriggering this listener
                // endlessly.
                if(currentOrient != screenOrientation) {
                    if(currentOrient == Configuration.ORIENTATION_LANDSCAPE) {
                        screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    }
                    else {
                        screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                    }

                    adjustBackgroundImageSize();

                }

            }
        };


        newVersionWholeDialogLayout.addOnLayoutChangeListener(layoutChangeListener);

        // Insert the version number into the subtitle and emphasize it
        String popup1TextPart1 = parentActivity.getResources().getString(R.string.newVersionSubtitle);
        // The index is taken before replacing, and the span end adds the version length. Example:
        // template "Version [-value-] is out" gives foundAt 8; with version "2.3.1" foundTo is 13,
        // so the span covers exactly "2.3.1". Only the first placeholder gets the span, but
        // replace substitutes every occurrence.
        int foundAt = popup1TextPart1.indexOf("[-value-]");
        int foundTo = foundAt + newVersionNumber.length();
        popup1TextPart1 = popup1TextPart1.replace("[-value-]", newVersionNumber);

        SpannableString popup1DateSpnbl = new SpannableString(popup1TextPart1);
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        // A factor of 1.1 draws the version 10% larger than the rest of the subtitle.
        RelativeSizeSpan rss = new RelativeSizeSpan((float) 1.1);
        popup1DateSpnbl.setSpan(bss, foundAt, foundTo, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        popup1DateSpnbl.setSpan(rss, foundAt, foundTo, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        newVersionSubtitle.setText(popup1DateSpnbl);

        // One TextView per item, added in list order to llWhatsNew.
        for (int i = 0; i < whatsNewArray.size(); i++) {
            TextView newPosition = new TextView(getContext());
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The first row has no top margin. Later rows get 4 dp converted to pixels by screen
            // density, e.g. 8 px at density 2.0.
            if (i > 0) {
                int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                        getContext().getResources().getDisplayMetrics());
                lParams.setMargins(0, marginInPx, 0, 0);
            }

            lParams.gravity = Gravity.START;
            newPosition.setLayoutParams(lParams);
            newPosition.setTextColor(getContext().getResources().getColor(R.color.materialMainColor));
            newPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // Each row reads "- item;".
            String infoText = "- " + whatsNewArray.get(i) + ";";
            newPosition.setText(infoText);
            newPosition.setTypeface(robotoMediumTypeface);

            llWhatsNew.addView(newPosition);
        }

        btnNewVersionOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //zapisz w pamieci wersje JSONow i wyjdz z dialoga
                SharedPreferences prefs = parentActivity.getSharedPreferences("options",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor etr = prefs.edit();
                // The same two keys in the "options" file are written by both buttons; apply()
                // saves asynchronously without blocking the click.
                etr.putString("rem_con_whatsnew", whatsNewJSON.toString());
                etr.apply();

                etr.putString("rem_con_json", remoteJSONString);
                etr.apply();

                // Passing false marks the dialog as not to be kept, so the dismiss listener drops
                // it from Storage.
                customDismiss(false);
            }
        });

        btnNewVersionUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //zapisz w pamieci wersje JSONow i wyjdz z dialoga, uruchom akcje włącznie z odpowiedniego
                //adresu w google play
                SharedPreferences prefs = parentActivity.getSharedPreferences("options",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor etr = prefs.edit();
                etr.putString("rem_con_whatsnew", whatsNewJSON.toString());
                etr.apply();

                etr.putString("rem_con_json", remoteJSONString);
                etr.apply();

                // The link comes from the linkToAppInStore string resource; true is passed as the
                // pending flag.
                parentActivity.OpenAppPage(R.string.linkToAppInStore, true);
                customDismiss(false);
            }
        });

    }

    /**
     * Reads the measured size of the main layout and the natural size of ic_exclamation, then sets
     * the image to half the popup's shorter side while keeping the bitmap ratio. Example: a popup
     * 600 wide and 400 high with a 120×160 bitmap (ratio 0.75) takes the first branch, giving
     * height 200 and width 150.
     */
    public void adjustBackgroundImageSize(){
        popupHeight = newVersionMainLayout1.getMeasuredHeight();
        popupWidth = newVersionMainLayout1.getMeasuredWidth();
        BitmapDrawable bDrawable = (BitmapDrawable) parentActivity.getResources().getDrawable(R.drawable.ic_exclamation);

        if(bDrawable != null) {
            // Dividing by 1.0 makes these doubles, so the ratio below is not integer division.
            backgroundImageHeight = bDrawable.getBitmap().getHeight() / 1.0;
            backgroundImageWidth = bDrawable.getBitmap().getWidth() / 1.0;
        }
        else{
            // Fallback of 3 wide by 4 high, ratio 0.75, when the drawable is missing.
            backgroundImageHeight = 4;
            backgroundImageWidth = 3;
        }
        backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;

        // A square popup falls into the else branch and is sized by width.
        if(popupHeight < popupWidth){
            //Image height takes 50% of popupHeight; width stays proportional
            backgroundImageHeight = (int)(popupHeight * 0.5);
            backgroundImageWidth = (int)(backgroundImageHeight * backgroundImageRatio);
            backgroundImage.getLayoutParams().height = (int) backgroundImageHeight;
            backgroundImage.getLayoutParams().width = (int) backgroundImageWidth;
        }
        else{
            //Image width takes 50% of popupWidth; height stays proportional
            backgroundImageWidth = (int)(popupWidth * 0.5);
            backgroundImageHeight = (int)(backgroundImageWidth / backgroundImageRatio);
            backgroundImage.getLayoutParams().height = (int) backgroundImageHeight;
            backgroundImage.getLayoutParams().width = (int) backgroundImageWidth;
        }

        // Needed for the changed layout params to take effect.
        backgroundImage.requestLayout();

    }

    /**
     * With true the dialog only closes. With false it also clears UnknownAbbrevsStorage's
     * askingDialog and sets dontShowInFuture, so the dismiss listener clears
     * Storage.newVersionDialog.
     */
    public void customDismiss(boolean showInFuture) {
        if(showInFuture) {
            dismiss();
        }
        else {
            UnknownAbbrevsStorage.getInstance().askingDialog = null;
            dontShowInFuture = true;
            dismiss();
        }
    }

}
