/*
 * A linear layout manager that can put off a scroll-to-position until the layout has a height.
 * setPendingScroll scrolls at once when the height is positive. Otherwise it starts a
 * ScrollWaitingAsyncTask that busy-waits in the background until getHeight() turns positive, then
 * posts scrollToPositionWithOffset to the UI thread through baseActivity. Only one task is stored
 * at a time; a new request replaces it, after calling cancel(true) on a still-running one.
 * ScrollWaitingThread holds the same wait-then-scroll logic on a plain Thread.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyRecyclerLayoutManager extends LinearLayoutManager {

	public ScrollWaitingThread scrollWaitingThread;
	public ScrollWaitingAsyncTask scrollWaitingAsyncTask;
	RecyclerView myRecyclerView;
	BaseBrowserActivity baseActivity;
	
	
	public MyRecyclerLayoutManager(Context ct, int orient, boolean rLayout, RecyclerView rv, BaseBrowserActivity bba) {
		super(ct, orient, rLayout);
		scrollWaitingThread = null;
		scrollWaitingAsyncTask = null;
		baseActivity = bba;
		myRecyclerView = rv;
	}
	
	public MyRecyclerLayoutManager(Context ct, RecyclerView rv, BaseBrowserActivity bba) {
		super(ct);
		scrollWaitingThread = null;
		scrollWaitingAsyncTask = null;
		baseActivity = bba;
		myRecyclerView = rv;
	}
	
	public MyRecyclerLayoutManager(Context ct, AttributeSet att, int dSAttr, int dSRes, RecyclerView rv, BaseBrowserActivity bba) {
		super(ct, att, dSAttr, dSRes);
		scrollWaitingThread = null;
		scrollWaitingAsyncTask = null;
		baseActivity = bba;
		myRecyclerView = rv;
	}

	
	public void setPendingScroll(int indexToScroll, int offset) {

		int currentHeight;
		// Example: with height 0, a call for index 12 and offset 40 starts a task that scrolls to
		// item 12 with a 40 px offset once the layout has a height.
		if ( (currentHeight = this.getHeight()) > 0) {
			scrollToPositionWithOffset(indexToScroll, offset);
		} else {
			// Widok nie ma jeszcze wysokości - przewinięcie po zakończeniu układania
			if (this.scrollWaitingAsyncTask == null) {
				this.scrollWaitingAsyncTask = new ScrollWaitingAsyncTask(indexToScroll, offset);
				scrollWaitingAsyncTask.execute();
			} else if (this.scrollWaitingAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				this.scrollWaitingAsyncTask.cancel(true);
				this.scrollWaitingAsyncTask = new ScrollWaitingAsyncTask(indexToScroll, offset);
				this.scrollWaitingAsyncTask.execute();
			} else {
				this.scrollWaitingAsyncTask = new ScrollWaitingAsyncTask(indexToScroll, offset);
				this.scrollWaitingAsyncTask.execute();
			}
		}
		
	}
	
	/**
	 * This variant always waits through the task, even when the layout already has a height.
	 * startDelay is the number of milliseconds slept before the wait begins.
	 */
	public void setPendingScroll(int indexToScroll, int offset, int startDelay) {

			if (this.scrollWaitingAsyncTask == null) {
				this.scrollWaitingAsyncTask = new ScrollWaitingAsyncTask(indexToScroll, offset);
				scrollWaitingAsyncTask.startWithDelay(startDelay);
			} else if (this.scrollWaitingAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				this.scrollWaitingAsyncTask.cancel(true);
				this.scrollWaitingAsyncTask = new ScrollWaitingAsyncTask(indexToScroll, offset);
				this.scrollWaitingAsyncTask.startWithDelay(startDelay);
			} else {
				this.scrollWaitingAsyncTask = new ScrollWaitingAsyncTask(indexToScroll, offset);
				this.scrollWaitingAsyncTask.startWithDelay(startDelay);
			}
			
    	
		
	}	
	
	public class ScrollWaitingThread extends Thread{

		int scrollTo;
		int offset;
		int startDelay;
		
		/**
		 * Setting this flag to false ends the wait loop and skips the scroll; run also sets it to
		 * false when it finishes.
		 */
		public boolean isThreadRunning = true;
		
		public ScrollWaitingThread(int scrollTo, int offset) {
			super();
			this.scrollTo = scrollTo;
			this.offset = offset;
			this.startDelay = 0;
		}
		
		@Override
	    public void run(){
			
			if (this.startDelay > 0){ 
			try { 
				    Thread.sleep(this.startDelay); 
				} catch(InterruptedException e) { 
				    e.printStackTrace(); 
				} 
			} 	

			// Aktywne oczekiwanie, aż układ otrzyma wysokość
			while ((this.isThreadRunning == true) && (getHeight() <= 0)) { ; }
				// The scroll is posted only if the flag is still set, and it runs on the UI thread
				// because layout managers must be changed there.
				if (this.isThreadRunning == true) {
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyRecyclerLayoutManager.this.scrollToPositionWithOffset(scrollTo, offset);
						}
					});
		}
			
			this.isThreadRunning = false;
	    } 		
		
		/**
		 * The delay is stored before start(), so run reads it.
		 */
		public void startWithDelay(int delay) {
			this.startDelay = delay;
			this.start();
		}
	}
	
	public class ScrollWaitingAsyncTask extends AsyncTask<Void, Void, Void> {

		int scrollTo;
		int offset;
		int startDelay;
		
		/**
		 * Works like isThreadRunning: setting it to false ends the wait loop and skips the scroll.
		 */
		public boolean isTaskRunning = true;
		
		public ScrollWaitingAsyncTask(int scrollTo, int offset) {
			super();
			this.scrollTo = scrollTo;
			this.offset = offset;
			this.startDelay = 0;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if (this.startDelay > 0){ 
				try { 
					    Thread.sleep(this.startDelay); 
					} catch(InterruptedException e) { 
					    e.printStackTrace(); 
					} 
			} 			
			
			// Aktywne oczekiwanie, aż układ otrzyma wysokość
			while ((this.isTaskRunning == true) && (getHeight() <= 0)) { ; }
				if (this.isTaskRunning == true) {
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyRecyclerLayoutManager.this.scrollToPositionWithOffset(scrollTo, offset);
						}
					});
				}
			
			this.isTaskRunning = false;	
			return null;
		}
		
		/**
		 * The delay is set before execute(), so doInBackground reads it.
		 */
		public void startWithDelay(int delay) {
			this.startDelay = delay;
			this.execute();
		}
		
	}
	
	
}
