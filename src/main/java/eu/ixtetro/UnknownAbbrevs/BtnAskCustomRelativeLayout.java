/*
 * Fits two child buttons, btnAsk and btnAddOwnExplanation, side by side so each fills a 46% share
 * of the layout's exact width. On each measure pass both buttons are reset to one line, their
 * default font size and no background, then measured without limits. A label too wide for its
 * share gains lines until an extra line no longer raises its height, then its font grows within
 * that height. A narrower label grows its font in 0.5 sp steps until it would overflow. Both are
 * then fixed to the share width and given the taller height, their background is restored, and
 * RelativeLayout lays them out.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class BtnAskCustomRelativeLayout extends RelativeLayout {

	/**
	 * Share of the exact layout width given to each button, with the other 8% left between the
	 * left- and right-aligned buttons. For a 1000 px width each button gets (int)(1000 * 0.46) =
	 * 460 px.
	 */
	static final float BUTTON_WIDTH_FACTOR = 0.46F;
	int leftBtnHeightUnspecified, leftBtnWidthUnspecified, leftBtnWidthUnspecifiedWBackground;
	int rightBtnHeightUnspecified, rightBtnWidthUnspecified, rightBtnWidthUnspecifiedWBackground;
	int leftButtonVisibility;
	float defaultFontSize;
    /**
     * Each keeps its last value when a pass arrives in another measure mode, and all start at 0,
     * so the button share below is 0 until an EXACTLY width has been seen.
     */
    int layoutWidthAtMost, layoutWidthExactly, layoutHeightAtMost;

	RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams leftDefaultParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams rightDefaultParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);


	public BtnAskCustomRelativeLayout(Context context) {
		super(context);
	}

	public BtnAskCustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BtnAskCustomRelativeLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		//get layout width - at_most
		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			layoutWidthAtMost = MeasureSpec.getSize(widthMeasureSpec);
		}
		//get layout width - exactly
		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			layoutWidthExactly = MeasureSpec.getSize(widthMeasureSpec);
		}
        //get layout height - at_most
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            layoutHeightAtMost = MeasureSpec.getSize(heightMeasureSpec);
        }
		
		// Both children must exist under these IDs and be CustomBtnAsk instances, since they are
		// cast below; otherwise this pass throws. Their params are edited in place and reapplied,
		// so the fixed sizes from the previous pass are cleared and each pass starts from natural
		// size.
		leftParams = (RelativeLayout.LayoutParams) findViewById(R.id.btnAsk).getLayoutParams();
		rightParams = (RelativeLayout.LayoutParams) findViewById(R.id.btnAddOwnExplanation).getLayoutParams();
		leftParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		leftParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		rightParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		rightParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		findViewById(R.id.btnAsk).setLayoutParams(leftParams);
		findViewById(R.id.btnAddOwnExplanation).setLayoutParams(rightParams);
		((CustomBtnAsk)findViewById(R.id.btnAsk)).setMaxLines(1);
		((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setMaxLines(1);
		((CustomBtnAsk)findViewById(R.id.btnAsk)).setTextSize(TypedValue.COMPLEX_UNIT_SP, ((CustomBtnAsk)findViewById(R.id.btnAsk)).defaultFontSize);
		((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setTextSize(TypedValue.COMPLEX_UNIT_SP, ((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).defaultFontSize);
		// The fitting measurements below run without the drawable; btn_ask_state is set back only
		// after all of them.
		findViewById(R.id.btnAsk).setBackgroundResource(0);
		findViewById(R.id.btnAddOwnExplanation).setBackgroundResource(0);
		// A spec of 0 is UNSPECIFIED, so each button reports its natural single-line size at its
		// default font. These widths are compared with the share, and these heights are where the
		// line loops start.
		measureChildren(0, 0);
		leftBtnHeightUnspecified = findViewById(R.id.btnAsk).getMeasuredHeight();
		leftBtnWidthUnspecified = findViewById(R.id.btnAsk).getMeasuredWidth();
		rightBtnHeightUnspecified = findViewById(R.id.btnAddOwnExplanation).getMeasuredHeight();
		rightBtnWidthUnspecified = findViewById(R.id.btnAddOwnExplanation).getMeasuredWidth();
		
		// Example: an exact width of 720 px gives (int)(720 * 0.46) = 331 px per button. With a
		// share of 0, any label of nonzero natural width takes the multi-line path.
		int layoutWidthPart = (int)(layoutWidthExactly * BUTTON_WIDTH_FACTOR);
		
		
		boolean leftLoop = false, leftFontEnlarge = false;
		boolean rightLoop = false, rightFontEnlarge = false;
		
		// A label wider than its share gets one more line and is re-measured at most the share
		// width; the loop below keeps adding lines from there. A narrower label with a nonzero
		// share is marked for font growth instead. An exact fit changes nothing.
		if(leftBtnWidthUnspecified > layoutWidthPart) {
			int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk)findViewById(R.id.btnAsk));
			currentLineNum++;
			((CustomBtnAsk)findViewById(R.id.btnAsk)).setMaxLines(currentLineNum);
			measureChild(findViewById(R.id.btnAsk), MeasureSpec.makeMeasureSpec(layoutWidthPart, MeasureSpec.AT_MOST), 0);
			leftLoop = true;
		}
		else if((layoutWidthPart != 0) && leftBtnWidthUnspecified < layoutWidthPart) {
			leftLoop = false;
			leftFontEnlarge = true;
		}
		else {
			leftLoop = false;
		}
		if(rightBtnWidthUnspecified > layoutWidthPart) {
			int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation));
			currentLineNum++;
			((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setMaxLines(currentLineNum);
			measureChild(findViewById(R.id.btnAddOwnExplanation), MeasureSpec.makeMeasureSpec(layoutWidthPart, MeasureSpec.AT_MOST), 0);
			rightLoop = true;
		}
		else if((layoutWidthPart != 0) && rightBtnWidthUnspecified < layoutWidthPart) {
			rightLoop = false;
			rightFontEnlarge = true;
		}
		else {
			rightLoop = false;
		}
		
		// Each round compares the new height with the last recorded one, and a rise means the
		// extra line was used, so another line is allowed. Example: going from 1 to 2 lines raises
		// the height 40→80 and from 2 to 3 raises it 80→120. Going from 3 to 4 leaves it at 120,
		// so the limit returns to 3. The label is then measured without limits, and if it fits its
		// share, its font grows while the height stays at the current value.
		while(leftLoop) {
			int localLeftBtnHeightUnspecified = findViewById(R.id.btnAsk).getMeasuredHeight();
			if(localLeftBtnHeightUnspecified != leftBtnHeightUnspecified) {
				leftBtnHeightUnspecified = localLeftBtnHeightUnspecified;
				int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk)findViewById(R.id.btnAsk));
				currentLineNum++;
				((CustomBtnAsk)findViewById(R.id.btnAsk)).setMaxLines(currentLineNum);
				measureChild(findViewById(R.id.btnAsk), MeasureSpec.makeMeasureSpec(layoutWidthPart, MeasureSpec.AT_MOST), 0);
				leftLoop = true;
			}
			else {
				leftLoop = false;
				/*the last added row did not change the height, so remove it again*/
				int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk)findViewById(R.id.btnAsk));
				currentLineNum--;
				((CustomBtnAsk)findViewById(R.id.btnAsk)).setMaxLines(currentLineNum);
				measureChild(findViewById(R.id.btnAsk), 0, 0);
				int currentHeight = findViewById(R.id.btnAsk).getMeasuredHeight();
				int currentWidth = findViewById(R.id.btnAsk).getMeasuredWidth();
				boolean odziaduj = true;
				if(currentWidth <= layoutWidthPart) {
					// getTextSize returns pixels, so dividing by scaledDensity gives sp before
					// adding 0.5. For example, 28 px at scaledDensity 2 is 14 sp and becomes 14.5
					// sp.
					float currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAsk)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) + 0.5f;
					((CustomBtnAsk)findViewById(R.id.btnAsk)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
					// Width stays UNSPECIFIED so the measured width shows whether the larger text
					// still fits the share. Height is pinned to the height found for the chosen
					// line count.
					measureChild(findViewById(R.id.btnAsk), 0, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
					currentWidth = findViewById(R.id.btnAsk).getMeasuredWidth();
					// Grows the font 0.5 sp per round until the width exceeds the share, then
					// steps back 0.5 sp to keep the last fitting size. The step back is not
					// re-measured here; the final measurement below uses it.
					while(odziaduj) {
						if(currentWidth <= layoutWidthPart) {
							currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAsk)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) + 0.5f;
							((CustomBtnAsk)findViewById(R.id.btnAsk)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
							measureChild(findViewById(R.id.btnAsk), 0, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
							currentWidth = findViewById(R.id.btnAsk).getMeasuredWidth();
						}
						else {
							odziaduj = false;
							currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAsk)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) - 0.5f;
							((CustomBtnAsk)findViewById(R.id.btnAsk)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
						}
					}
				}				
			}
		}
		
		// Same line-adding and font-growing steps as the left loop, for the right button and its
		// own recorded height.
		while(rightLoop) {
			int localRightBtnHeightUnspecified = findViewById(R.id.btnAddOwnExplanation).getMeasuredHeight();
			if(localRightBtnHeightUnspecified != rightBtnHeightUnspecified) {
				rightBtnHeightUnspecified = localRightBtnHeightUnspecified;
				int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation));
				currentLineNum++;
				((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setMaxLines(currentLineNum);
				measureChild(findViewById(R.id.btnAddOwnExplanation), MeasureSpec.makeMeasureSpec(layoutWidthPart, MeasureSpec.AT_MOST), 0);
				rightLoop = true;
			}
			else {
				rightLoop = false;
				/*the last added row did not change the height, so remove it again*/
				int currentLineNum = TextViewCompat.getMaxLines((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation));
				currentLineNum--;
				((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setMaxLines(currentLineNum);
				measureChild(findViewById(R.id.btnAddOwnExplanation), 0, 0);
				int currentHeight = findViewById(R.id.btnAddOwnExplanation).getMeasuredHeight();
				int currentWidth = findViewById(R.id.btnAddOwnExplanation).getMeasuredWidth();
				boolean odziaduj = true;
				if(currentWidth <= layoutWidthPart) {
					float currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) + 0.5f;
					((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
					measureChild(findViewById(R.id.btnAddOwnExplanation), 0, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
					currentWidth = findViewById(R.id.btnAddOwnExplanation).getMeasuredWidth();
					while(odziaduj) {
						if(currentWidth <= layoutWidthPart) {
							currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) + 0.5f;
							((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
							measureChild(findViewById(R.id.btnAddOwnExplanation), 0, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
							currentWidth = findViewById(R.id.btnAddOwnExplanation).getMeasuredWidth();
						}
						else {
							odziaduj = false;
							currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) - 0.5f;
							((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
						}
					}
				}				
			}
		}
		
		
		
		//so, check, can i enlarge single btn text
		if(leftFontEnlarge) {
			boolean again = false;
			// The font grows 0.5 sp at a time with the label measured unbounded on its single
			// line, and the first size wider than the share is undone. With a 331 px share, widths
			// of 300, 318 and 336 px stop at the third step and keep the second size.
			do {
				float currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAsk)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) + 0.5f;
				((CustomBtnAsk)findViewById(R.id.btnAsk)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
				measureChild(findViewById(R.id.btnAsk), 0, 0);
				int changedBtnWidthUnspecified = findViewById(R.id.btnAsk).getMeasuredWidth();
				if(changedBtnWidthUnspecified <= layoutWidthPart) {
					again = true;
				}
				else {
					again = false;
					currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAsk)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) - 0.5f;
					((CustomBtnAsk)findViewById(R.id.btnAsk)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
				}
			} while(again);
		}
		
		if(rightFontEnlarge) {
			boolean again = false;
			do {
				float currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) + 0.5f;
				((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
				measureChild(findViewById(R.id.btnAddOwnExplanation), 0, 0);
				int changedBtnWidthUnspecified = findViewById(R.id.btnAddOwnExplanation).getMeasuredWidth();
				if(changedBtnWidthUnspecified <= layoutWidthPart) {
					again = true;
				}
				else {
					again = false;
					currentTextSize = (((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).getTextSize() / getResources().getDisplayMetrics().scaledDensity) - 0.5f;
					((CustomBtnAsk)findViewById(R.id.btnAddOwnExplanation)).setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
				}
			} while(again);
		}
		
			
		
		leftParams = (RelativeLayout.LayoutParams) findViewById(R.id.btnAsk).getLayoutParams();
		// Width is fixed to the share (same value as layoutWidthPart). Measuring at exactly that
		// width gives the height the label needs at its final font and line limit.
		leftParams.width = (int) (layoutWidthExactly * BUTTON_WIDTH_FACTOR);
		measureChild(findViewById(R.id.btnAsk), MeasureSpec.makeMeasureSpec(layoutWidthPart, MeasureSpec.EXACTLY), 0);
		leftParams.height = findViewById(R.id.btnAsk).getMeasuredHeight();
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		
		rightParams = (RelativeLayout.LayoutParams) findViewById(R.id.btnAddOwnExplanation).getLayoutParams();
		rightParams.width = (int) (layoutWidthExactly * BUTTON_WIDTH_FACTOR);
        measureChild(findViewById(R.id.btnAddOwnExplanation), MeasureSpec.makeMeasureSpec(layoutWidthPart, MeasureSpec.EXACTLY), 0);
		rightParams.height = findViewById(R.id.btnAddOwnExplanation).getMeasuredHeight();
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		//compare height and change one accordingly to second
		if(leftParams.height > rightParams.height) {
			// The shorter button takes the taller one's height so the pair lines up; a left button
			// of 120 px and a right one of 96 px both end at 120 px.
			rightParams.height = leftParams.height;
		}
		else {
			 leftParams.height = rightParams.height;
		}
		
		findViewById(R.id.btnAsk).setLayoutParams(leftParams);
		findViewById(R.id.btnAddOwnExplanation).setLayoutParams(rightParams);
		findViewById(R.id.btnAsk).setBackgroundResource(R.drawable.btn_ask_state);
		findViewById(R.id.btnAddOwnExplanation).setBackgroundResource(R.drawable.btn_ask_state);
			
		// RelativeLayout measures the children again from the updated params, which now carry
		// fixed widths and heights, and sizes this layout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
