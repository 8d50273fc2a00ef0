/*
 * A drawer listener that hides the search bar widgets while the navigation drawer is open and
 * restores them when it closes. Views come from a constructor and the setters. onDrawerOpened uses
 * parentActivity, searchEditText, searchMode, searchQueryRemove and voiceSearch, so all of them
 * must be set before the drawer first opens. Only the constructor that takes a BaseBrowserActivity
 * sets parentActivity. Slide and state-change events are ignored.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class MyCustomDrawerToggle implements DrawerLayout.DrawerListener {

	ImageButton icHamburger;
	ImageButton searchMode;
	SearchView searchView;
	BaseBrowserActivity parentActivity;
	Context baseContext;
	EditText searchEditText;
	ImageView searchQueryRemove;
	ImageView voiceSearch;

	public MyCustomDrawerToggle(ImageButton hamb, ImageButton mode, SearchView sv, BaseBrowserActivity bc) {
		this.icHamburger = hamb;
		this.searchMode = mode;
		this.searchView = sv;
		this.parentActivity = bc;
		this.baseContext = bc.getApplicationContext();
	}
	
	/**
	 * This constructor leaves parentActivity and searchView null.
	 */
	public MyCustomDrawerToggle(ImageButton hamb, ImageButton mode, EditText et, Context bc) {
		this.icHamburger = hamb;
		this.searchMode = mode;
		this.searchEditText = et;
		this.baseContext = bc;
	}
	
	public void setSearchView(SearchView searchView) {
		this.searchView = searchView;
	}
	public void setSearchEditText(EditText editText) {
		this.searchEditText = editText;
	}
	public void setIcHamburger(ImageButton icHamburger){
		this.icHamburger = icHamburger;
	}
	public void setSearchQueryRemove(ImageView searchQueryRemove) {
		this.searchQueryRemove = searchQueryRemove;
	}
	public void setVoiceSearch(ImageView voiceSearch) {
		this.voiceSearch = voiceSearch;
	}
	
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {
		
		// Ukrywanie pól wyszukiwania, gdy menu drawer jest widoczne.
		Log.d("Drawer", "Listener otwarcia");
		searchMode.setVisibility(View.GONE);
		searchEditText.setVisibility(View.GONE);
		searchQueryRemove.setVisibility(View.GONE);
		voiceSearch.setVisibility(View.GONE);
		// The soft keyboard is hidden only when some view in the activity has focus, because the
		// window token is taken from that view.
		View v = parentActivity.getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) parentActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		// Also clears the activity's searchCursorVisible flag and switches the search hint to the
		// white hint colour.
		parentActivity.searchCursorVisible = false;
		searchEditText.setHintTextColor(parentActivity.getResources().getColor(R.color.hintColorWhite));
		
		
	}

	@Override
	public void onDrawerClosed(View drawerView) {

		Log.d("Drawer", "Listener zamkniecia");
		searchEditText.setVisibility(View.VISIBLE);

		// Pokazywanie tych przycisków jest zależne od ilości wprowadzonego query
		if (searchEditText.getText().toString().length() <= 0) {
			
			searchQueryRemove.setVisibility(View.GONE);
			searchMode.setVisibility(View.GONE);
			voiceSearch.setVisibility(View.GONE);
			} else {
				Log.d("BrowserActiv", "Pokazanie przycisku czyszczenia query");
				searchQueryRemove.setVisibility(View.VISIBLE);
				searchMode.setVisibility(View.VISIBLE);
			}
		
	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}

}
