/*
 * A RecyclerView that can be told to ignore all touch input, and that holds a
 * ListArrayMaterialAdapter reference set under a lock shared through Storage.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyRecycler extends RecyclerView {

	ListArrayMaterialAdapter listArrayMaterialAdapter = null;
	private boolean allActionsDisabled = false;
	
	public MyRecycler(Context context) {
		super(context);
	}
	
	public MyRecycler(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyRecycler(Context  context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setListArrayMaterialAdapter(ListArrayMaterialAdapter ad) {
		// The assignment happens while holding the guard object kept by Storage, the same lock
		// other code can synchronize on when using the adapter.
		synchronized(Storage.getInstance().ListArrayMaterialAdapterGuard) {
		this.listArrayMaterialAdapter = ad;
		}
	}

	/**
	 * While set, touches (taps and scrolling) are swallowed before they reach the list or its rows.
	 */
	public void setAllActionsDisabled(boolean disabled) {
		allActionsDisabled = disabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When disabled, this returns true to report the event as consumed and never calls super,
		// so no child or scroll handling runs.
		return allActionsDisabled || super.dispatchTouchEvent(ev);
	}
}
