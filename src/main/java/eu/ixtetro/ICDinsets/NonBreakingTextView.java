package eu.ixtetro.ICDinsets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/** Customized AppCompatTextView
 *
 */

public class NonBreakingTextView extends AppCompatTextView {

    /** Constructor
     * @param context application context
     */
    public NonBreakingTextView(Context context) {
        // No behavior is added; all three constructors only pass their arguments to the
        // superclass.
        super(context);
    }

    /** Constructor
     * @param context application context
     * @param attrs view attributes
     */
    public NonBreakingTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Constructor
     * @param context {@code Context} application context
     * @param attrs view attributes
     * @param defStyleAttr default style attributes
     */
    public NonBreakingTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
