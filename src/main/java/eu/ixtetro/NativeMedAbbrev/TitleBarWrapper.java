/*
 * Drives the title bar of a BaseBrowserActivity. InitGui finds the home, search-mode and search
 * buttons, routes their clicks through one listener, loads the saved search mode and draws its
 * icon. The search mode is a static flag saved through Settings under AdMode: 1 means
 * abbreviations only, 2 means abbreviations and names. Toggling it saves the value, shows a toast
 * and refreshes the activity. InitGui must run before UpdateGui or any click, as the button fields
 * stay null until then, and several methods cast the activity to BaseBrowserActivity.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class TitleBarWrapper
{
	static final String EmailToSend = "EmailToSend";
	static final String UrlIdToOpen = "UrlIdToOpen";
	
	static final int DISPOSIX_ICD_APP_VERSION 	= 0;
	static final int ABOUT_DIALOG 				= 1;
	static final int FULL_VER_ANNOUNCE_DIALOG	= 2;
	
	static final int ICD_9_VERSION = 1;
	static final int ICD_10_VERSION = 2;
	
	/**
	 * Static, so every instance shares it for the life of the process; loadToggleMode fills it
	 * from Settings.
	 */
	private static boolean searchAbbrevOnly = false;
	
	String emptySearchMsg;
	Time backButtonPressMoment;

	Activity activity;
	private ImageButton btnHome, btnSearchMode, btnSearch;
	private TextView textViewTitle;
	private TextView textViewSubtitle;
	/**
	 * Gives virtual-key haptic feedback for every click, then dispatches by view type.
	 */
	private View.OnClickListener OnClickButtons = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if(v instanceof ImageButton)
				OnClickImageButton((ImageButton)v);
			else if(v instanceof Button)
				OnClickButton((Button)v);
		}
	};
	private void OnClickButton(Button btnClicked)
	{
	}

	private TextWatcher OnTextWatcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void afterTextChanged(Editable s)
		{
			if(s.toString().length() > 0 )
			{
			}
		}
	};

	public TitleBarWrapper(Activity parentActivity, AppState parentActivityState) 
	{
		this.activity = parentActivity;
		backButtonPressMoment = new Time();
		backButtonPressMoment.setToNow();
		
	    this.emptySearchMsg = activity.getApplicationContext().getResources().getString(R.string.msg_no_filter);
	}

	/**
	 * Picks the mode icon from searchAbbrevOnly; needs btnSearchMode from InitGui.
	 */
	public void UpdateGui()
	{
	
		//SearchMode
		btnSearchMode.setImageDrawable(activity.getResources().getDrawable(searchAbbrevOnly ? R.drawable.taskbar_search_abbrev : R.drawable.taskbar_search_full));

		String Keyword = AppState.getKeyword(false);
	}

	public void SetAppContentDescription(int msgId)
	{
		// The main title shows the app name and hides the subtitle. Any other resource id becomes
		// the title, with the current keyword shown as subtitle.
		if(msgId == R.string.title_main){
			textViewTitle = (TextView) activity.findViewById(R.id.textView1);
			textViewSubtitle = (TextView) activity.findViewById(R.id.textView2);

			textViewTitle.setText(R.string.app_name);
			textViewSubtitle.setVisibility(View.GONE);
		}
		else{
			textViewTitle = (TextView) activity.findViewById(R.id.textView1);
			textViewSubtitle = (TextView) activity.findViewById(R.id.textView2);

			textViewTitle.setText(msgId);
			textViewSubtitle.setVisibility(View.VISIBLE);
			textViewSubtitle.setText(AppState.getKeyword(false));

		}
	}
	
	/**
	 * Changes only the subtitle text, not its visibility.
	 */
	public void SetAppContentDescription(String msgText)
	{
		textViewSubtitle = (TextView) activity.findViewById(R.id.textView2);
		textViewSubtitle.setText(msgText);
	}
	
	private void loadToggleMode()
	{
		// Defaults to 2 when nothing is saved, so a fresh install searches abbreviations and
		// names.
		int nSearchElements = Settings.LoadValue(activity.getApplicationContext(), Settings.AdMode, 2);
    	searchAbbrevOnly = (nSearchElements == 1);
	}	

	private void ToggleSearchMode()
	{
		searchAbbrevOnly = !searchAbbrevOnly;
		
		// Saves 1 for abbreviations only and 2 otherwise, matching the test in loadToggleMode.
		Settings.SaveValue(
				activity.getApplicationContext(), 
				Settings.AdMode, 
				!searchAbbrevOnly ? 2 : 1);
				
		Toast.makeText(activity, activity.getText(searchAbbrevOnly ? R.string.search_only_abbrev : R.string.search_abbrev_and_name), Toast.LENGTH_SHORT).show();
		// The flag is flipped and saved before the icon update and refresh, so both see the new
		// mode.
		UpdateGui();
		((BaseBrowserActivity)activity).refreshContent();
	}
	
	private void OnClickImageButton(ImageButton btnClicked)
	{
		// Buttons are matched by identity with the views found in InitGui.
		if(btnClicked == btnSearchMode) 	ToggleSearchMode();
		else if(btnClicked == btnSearch)	OnSearchCommand();
		else if(btnClicked == btnHome)		OnHomeCommand(ResumeAction.raNone);
	}

	public void OnHomeCommand(ResumeAction StartWithWhat)
	{
		((BaseBrowserActivity) activity).appState.Section = 0;
		
		// raShowSearchResults keeps the keyword and enters search mode. raNone and
		// raShowIcd10Browser clear the keyword and return to normal mode.
		if(StartWithWhat != ResumeAction.raShowSearchResults)
		{
			AppState.setKeyword("");
			((BaseBrowserActivity) activity).appState.Mode = BrowserMode.bmNormal;
		}
		else ((BaseBrowserActivity) activity).appState.Mode = BrowserMode.bmSearch;
		
		((BaseBrowserActivity)activity).refreshContent();
	}

	/**
	 * Opens the URL from a string resource. When pending is false it uses startActivityForResult
	 * with request code 1; otherwise it adds FLAG_ACTIVITY_NEW_TASK and uses startActivity.
	 */
	public void OpenAppPage(int linkUrlResourceId, boolean pending)
	{
		String urlAddress = activity.getResources().getString(linkUrlResourceId);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(urlAddress));
	    
	    if(!pending) activity.startActivityForResult(intent, 1);
	    else
	    {
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	activity.startActivity(intent);
	    }
	}
	
	public void InitGui()
	{
		try
		{
			//Init
			btnHome 		= ((ImageButton) activity.findViewById(R.id.btnHome));
			btnSearchMode	= ((ImageButton) activity.findViewById(R.id.btnSearchMode));
			btnSearch		= ((ImageButton) activity.findViewById(R.id.btnSearch));

			//Events
			btnSearchMode.setOnClickListener(OnClickButtons);
			btnHome.setOnClickListener(OnClickButtons);
			
			//Ustaw i pokaz
			boolean keywordChange = true;

            btnHome.setVisibility(View.VISIBLE);
			if(keywordChange)
			{
				btnSearch.setOnClickListener(OnClickButtons);
				// setAlpha(int) uses a 0–255 scale, so 255 is fully opaque and 64 is about a
				// quarter.
				btnSearch.setAlpha(255);
			}
			else
			{
				btnSearch.setAlpha(64);
				btnSearch.setEnabled(false);
			}

			// Loading precedes UpdateGui so the icon matches the saved mode.
			loadToggleMode();
			UpdateGui();
		}
		catch(Exception ex) { Toast.makeText(activity.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show(); }
	}
	
	public boolean InEditMode()
	{
		return false;
	}
	
	private void RemoveKeyword()
	{
		OnHomeCommand(ResumeAction.raNone);
	}
	
	public void EndEdit()
	{
		OnSearchButtonPressed(false);
	}
	
	private void OnSearchButtonPressed(boolean EnableEditMode)
	{
		InEditMode();

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(!EnableEditMode) AppState.getKeyword(false);
	}
	
	boolean OnSearchCommand()
	{
		return activity.onSearchRequested();
	}
	
	/**
	 * The search key reports the result of onSearchRequested, and the menu key is always reported
	 * as handled. Other keys return false so the caller can pass them on.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		if(keyCode == KeyEvent.KEYCODE_SEARCH) 
		{
			handled = OnSearchCommand();
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU) 
		{
			OnMenuCommand();
			handled = true;
		}
		
		return handled;
	}

	public void OnMenuCommand()
	{
	}
}
