/*
 * Puts a smart-size AdMob banner into a RelativeLayout frame of the parent activity, or hides that
 * frame. The constructor finds the frame by id, then either builds and requests the banner or sets
 * the frame to GONE. When the ad loads, the listener checks the global Storage hidden flag before
 * placing the banner in the frame. setIsAdHidden and hideAdFrame let callers hide the frame later.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class AdWrapper {
    private Activity parentActivity = null;
    private boolean mIabEnabled = true;
    boolean isAdHidden;
    public AdView adView = null;
    public RelativeLayout layout = null;

    public AdWrapper(Activity parentActivity, boolean bIabEnabled, int adFrameId, String sAppIDAdMob, boolean isAdHidden) {
        this.parentActivity = parentActivity;
        this.mIabEnabled = bIabEnabled;
        this.isAdHidden = isAdHidden;


        if (mIabEnabled) {
        }


        layout = (RelativeLayout) this.parentActivity.findViewById(adFrameId);


        // Exceptions raised inside this block are printed and swallowed, so the constructor
        // returns with whatever fields were set so far.
        try {
            if ( !isAdHidden ){
                adView = new AdView(this.parentActivity);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(this.parentActivity.getString(R.string.adUnitIdBanner));
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                layout.setVisibility(View.GONE);
            }




            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("AdWrapper", "Zadzialal onClick");
                }
            });

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("AdWrapper", "Banner reklamowy zostal zaladowany");

                    // The frame is first made invisible. The global Storage flag, not this
                    // instance's isAdHidden, then decides whether the banner is shown or the frame
                    // is taken out of the layout.
                    layout.setVisibility(View.INVISIBLE);


                    if ( ! Storage.getInstance().isAdHidden ) {
                        layout.setVisibility(View.VISIBLE);
                        // Clearing the frame first leaves the banner as its only child.
                        layout.removeAllViews();
                        layout.addView(adView);
                        layout.invalidate();
                    } else {
                        layout.setVisibility(View.GONE);
                    }

                    super.onAdLoaded();
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d("AdWrapper", "Zadzialal onAdLeftApplication");
                }
            });

        } catch (Exception e ) {
            e.printStackTrace();
        }
    }


    /**
     * Only hides: passing false records the flag but does not make the frame visible again.
     */
    public void setIsAdHidden(boolean isAdHidden) {
        this.isAdHidden = isAdHidden;
        if (this.isAdHidden) {
            layout.setVisibility(View.GONE);
        }
    }


    public boolean getAdsDisabled() {
        boolean result = false;

        return result;
    }

    /**
     * Does nothing unless mIabEnabled was true at construction; otherwise it looks the frame up
     * again by id, hides it and marks the wrapper hidden.
     */
    public void hideAdFrame(int adFrameId) {
        if (mIabEnabled) {
            RelativeLayout layout = (RelativeLayout) parentActivity.findViewById(adFrameId);
            layout.setVisibility(View.GONE);
            isAdHidden = true;
        }
    }
}
