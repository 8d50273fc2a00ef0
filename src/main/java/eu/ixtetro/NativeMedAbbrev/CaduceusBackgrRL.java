/*
 * A RelativeLayout that, on every measure pass, sizes its child firebaseKeyHiddenBtn to a square
 * one third of the height it is offered. It then measures itself normally.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class CaduceusBackgrRL extends android.widget.RelativeLayout  {

    public CaduceusBackgrRL(Context context) {
        super(context);
    }

    public CaduceusBackgrRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaduceusBackgrRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

     @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The value -1 stands for a mode that gives no usable height, such as UNSPECIFIED; the
        // child then keeps its current size.
        int heightAtMost = -1;
        int heightExactly = -1;

        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
            heightAtMost = MeasureSpec.getSize(heightMeasureSpec);
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            heightExactly = MeasureSpec.getSize(heightMeasureSpec);

        // Both AT_MOST and EXACTLY are used. For example, a 900 px height gives a 300 by 300 px
        // button, and because integer division floors, 901 px also gives 300.
        if(heightAtMost >= 0) {

            ((RelativeLayout.LayoutParams)findViewById(R.id.firebaseKeyHiddenBtn).getLayoutParams()).height = heightAtMost / 3;
            ((RelativeLayout.LayoutParams)findViewById(R.id.firebaseKeyHiddenBtn).getLayoutParams()).width = heightAtMost / 3;

        } else if(heightExactly >= 0) {

            ((RelativeLayout.LayoutParams)findViewById(R.id.firebaseKeyHiddenBtn).getLayoutParams()).height = heightExactly / 3;
            ((RelativeLayout.LayoutParams)findViewById(R.id.firebaseKeyHiddenBtn).getLayoutParams()).width = heightExactly / 3;


        }

        // The child's params are changed before super.onMeasure so that the new size takes effect
        // in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
