package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The "ask" button. defaultFontSize keeps its text size from the layout, in sp, so that the
 * BtnAskCustom* containers can start from it each time they fit the button.
 */
public class CustomBtnAsk extends AppCompatButton {

    float defaultFontSize;

    public CustomBtnAsk(Context context) {
        this(context, null);
    }

    public CustomBtnAsk(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.appcompat.R.attr.buttonStyle);
    }

    public CustomBtnAsk(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getTextSize is in pixels; dividing by scaledDensity gives sp. For example, 42 px at
        // scaledDensity 2.625 is 16 sp.
        defaultFontSize = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
    }
}
