/*
 * Sizes the single ask button inside this row during measurement so that it takes no more than 40%
 * of the row's exact width. It first measures the button as plain one-line text at its default
 * size with no background. If the button is too wide, it adds lines until the height stops
 * growing; if it is narrow, it grows the font in half-sp steps until just before it would
 * overflow. The result is written into the button's layout params before the row measures itself
 * normally, and the background is restored at the end. Which button is present is found once and
 * cached by name.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class BtnAskCustomLinearLayout extends LinearLayout {

    /**
     * Sizes cached across measure passes; layoutWidthExactly keeps its last EXACTLY value and
     * stays 0 until one arrives.
     */
    int layoutHeightAtMost, layoutWidthAtMost, layoutWidthExactly;
    int btnHeightUnspecified, btnWidthUnspecified, btnWidthUnspecifiedWBackground, buttonVisibility;
    float defaultFontSize;
    /**
     * Name of whichever known button child was found; it stays null until onMeasure finds one.
     */
    String buttonId = null;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    );
    LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    );

    /**
     * Share of the row's exact width the button may take; for example, a 500 px row gives a 200 px
     * limit.
     */
    final static float BUTTON_WIDTH_FACTOR = 0.4f;

    public BtnAskCustomLinearLayout(Context context) {
        super(context);
    }

    public BtnAskCustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BtnAskCustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Log.d("Problem48", "  ");

        // Resolved once; every later getButtonID call depends on this being non-null.
        if(buttonId == null){
            if(findViewById(R.id.abbrevsListAskItemBtn) != null){
                buttonId = "abbrevsListAskItemBtn";
            }else if(findViewById(R.id.addOwnExplanationItemBtn) != null){
                buttonId = "addOwnExplanationItemBtn";
            }
        }

        if(View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY){
            layoutWidthExactly = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        if(View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST){
            layoutHeightAtMost = View.MeasureSpec.getSize(heightMeasureSpec);
        }

        //params prepare
        params = (LinearLayout.LayoutParams)findViewById(getButtonID()).getLayoutParams();
        // Size, line count, font and background are reset on every pass, so measurement starts
        // from the same text-only state and not from the previous pass's result.
        params.height = LayoutParams.WRAP_CONTENT;
        params.width = LayoutParams.WRAP_CONTENT;
        params.gravity = (Gravity.BOTTOM | Gravity.END);
        findViewById(getButtonID()).setLayoutParams(params);
        ((CustomBtnAsk)findViewById(getButtonID())).setMaxLines(1);
        ((CustomBtnAsk)findViewById(getButtonID())).setTextSize(TypedValue.COMPLEX_UNIT_SP, ((CustomBtnAsk)findViewById(getButtonID())).defaultFontSize);
        findViewById(getButtonID()).setBackgroundResource(0);
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        //measure btn possible height w/o background to get the height which will be used and width
        btnHeightUnspecified = findViewById(getButtonID()).getMeasuredHeight();
        btnWidthUnspecified = findViewById(getButtonID()).getMeasuredWidth();
        int layoutWidthPart = (int)(layoutWidthExactly * BUTTON_WIDTH_FACTOR);

        boolean loop = false, incrementFont = false;

        // Too wide: allow one more line and remeasure with the limit as an AT_MOST width so the
        // text wraps.
        if(btnWidthUnspecified > layoutWidthPart){
            int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk) findViewById(getButtonID()));
            currentLineNum++;
            ((CustomBtnAsk) findViewById(getButtonID())).setMaxLines(currentLineNum);
            measureChild(findViewById(getButtonID()), View.MeasureSpec.makeMeasureSpec(layoutWidthPart, View.MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            loop = true;
            Log.d("Problem48", "Zwiekszenie linijek przycisku do " + currentLineNum);
        }else if(layoutWidthPart != 0 && btnWidthUnspecified < layoutWidthPart){
            incrementFont = true;
        }
        // Each pass adds a line while the measured height still changes; once an added line no
        // longer changes it, that line was unused and is taken back.
        while(loop){
            int localbtnHeightUnspecified = findViewById(getButtonID()).getMeasuredHeight();
            if(localbtnHeightUnspecified != btnHeightUnspecified){
                loop = true;
                btnHeightUnspecified = localbtnHeightUnspecified;
                int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk) findViewById(getButtonID()));
                currentLineNum++;
                ((CustomBtnAsk) findViewById(getButtonID())).setMaxLines(currentLineNum);
                measureChild(findViewById(getButtonID()), View.MeasureSpec.makeMeasureSpec(layoutWidthPart, View.MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            }else{
                loop = false;
                int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk) findViewById(getButtonID()));
                currentLineNum--;
                ((CustomBtnAsk) findViewById(getButtonID())).setMaxLines(currentLineNum);
                Log.d("Problem48", "Ostateczne ustawienie lewego na " + currentLineNum);
                measureChild(findViewById(getButtonID()), MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                int currentHeight = findViewById(getButtonID()).getMeasuredHeight();
                int currentWidth = findViewById(getButtonID()).getMeasuredWidth();
                // Even at the chosen line count the text may fit with room to spare, so the font
                // is raised in half-sp steps.
                if(currentWidth <= layoutWidthPart){
                    //increment font to be sure the result fits
                    float currentTextSize = ((CustomBtnAsk) findViewById(getButtonID())).getTextSize()/this.getResources().getDisplayMetrics().scaledDensity + 0.5f;
                    ((CustomBtnAsk) findViewById(getButtonID())).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
                    // Height is fixed at the chosen line count's height while only the width is
                    // left free.
                    measureChild(findViewById(getButtonID()), MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
                    currentWidth = findViewById(getButtonID()).getMeasuredWidth();
                    while(true){
                        // The font is raised while the button still fits; on the first overflow
                        // the last half-sp step is undone, e.g. if 15 sp overflows, 14.5 sp is
                        // kept.
                        if(currentWidth <= layoutWidthPart){
                            currentTextSize = ((CustomBtnAsk) findViewById(getButtonID())).getTextSize()/this.getResources().getDisplayMetrics().scaledDensity + 0.5f;
                            ((CustomBtnAsk) findViewById(getButtonID())).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
                            measureChild(findViewById(getButtonID()), MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
                            currentWidth = findViewById(getButtonID()).getMeasuredWidth();
                        }else{
                            //return to the true fit
                            currentTextSize = ((CustomBtnAsk) findViewById(getButtonID())).getTextSize()/this.getResources().getDisplayMetrics().scaledDensity - 0.5f;
                            ((CustomBtnAsk) findViewById(getButtonID())).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
                            break;
                        }
                    }
                }
            }
            if(!loop) break;
        }

        if(incrementFont){//enlarge the font while the button still fits its width part
            do{
                // getTextSize returns pixels and dividing by scaledDensity gives sp, e.g. 42 px at
                // density 3 is 14 sp, so the next try is 14.5 sp; unlike the loop above, no height
                // bound is applied, since the text is still on one line.
                float currentTextSize = ((CustomBtnAsk) findViewById(getButtonID())).getTextSize()/this.getResources().getDisplayMetrics().scaledDensity + 0.5f;
                ((CustomBtnAsk) findViewById(getButtonID())).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
                measureChild(findViewById(getButtonID()), MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                int currentWidth = findViewById(getButtonID()).getMeasuredWidth();
                if(currentWidth <= layoutWidthPart){
                    loop = true;
                }else{
                    //return to the true fit
                    loop = false;
                    currentTextSize = ((CustomBtnAsk) findViewById(getButtonID())).getTextSize()/this.getResources().getDisplayMetrics().scaledDensity - 0.5f;
                    ((CustomBtnAsk) findViewById(getButtonID())).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
                }
            }while(loop);
        }

        //gravity to bottom end in parent
        params.gravity = (Gravity.BOTTOM | Gravity.END);
        //set width, getting anyway by at most spec not unspecified one
        params = (LinearLayout.LayoutParams)findViewById(getButtonID()).getLayoutParams();
        measureChild(findViewById(getButtonID()), MeasureSpec.makeMeasureSpec(layoutWidthExactly, View.MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        // Fixing the measured size in the params makes super.onMeasure lay the button out at
        // exactly this size.
        params.width = findViewById(getButtonID()).getMeasuredWidth();
        params.height = findViewById(getButtonID()).getMeasuredHeight();
        findViewById(getButtonID()).setLayoutParams(params);
        //restore the button background
        findViewById(getButtonID()).setBackgroundResource(R.drawable.btn_ask_state);
        Log.d("Problem48", "Ostateczna liczba linijek: " + TextViewCompat.getMaxLines((CustomBtnAsk)findViewById(getButtonID())));
        Log.d("Problem48", "Ostateczna czcionka: " + ((CustomBtnAsk) findViewById(getButtonID())).getTextSize()/this.getResources().getDisplayMetrics().scaledDensity);
        // The row measures its children only after the button's params are final.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("Problem48", "  ");
    }

    /**
     * Maps the cached name to its resource id and returns -1 if the name matches neither; buttonId
     * must be non-null.
     */
    private int getButtonID(){
        int result = -1;
        if(buttonId.equals("abbrevsListAskItemBtn")){
            result = R.id.abbrevsListAskItemBtn;
        }else if(buttonId.equals("addOwnExplanationItemBtn")){
            result = R.id.addOwnExplanationItemBtn;
        }
        return result;
    }

}
