/*
 * Binds ListItem objects to rows built from the list_item layout. getView reuses a recycled row
 * when it is given one. It copies the item's section, subsection, category, node, key and name
 * into a new AppState, which builds the row's styled text. The row also gets the typeface loaded
 * once in the constructor, a red or gray favourite star, and a tap marker shown only for items
 * with a URL. Taps on the row and on the marker give haptic feedback.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.ixtetro.NativeMedAbbrevLib.R;

import java.util.ArrayList;

public class ListItemArrayAdapter extends ArrayAdapter<ListItem>  {
	
	private ArrayList<ListItem> items;
	BaseBrowserActivity browser;
	Typeface tf = null;
	Context contextOfActivity;
	
	
	// Konstruktor
	public ListItemArrayAdapter(BaseBrowserActivity browser, int textViewResourceId, ArrayList<ListItem> items) {
		
		super(browser.getApplicationContext(), textViewResourceId, items);
		
		// Resources and colours are later read through the application context, not the activity.
		this.contextOfActivity = browser.getApplicationContext();
		this.items = items;
		this.browser = browser;
		
		try{
			// If the font asset cannot be loaded, a toast shows the error and tf stays null;
			// setTypeface then receives that null for every row.
			tf = Typeface.createFromAsset(browser.getAssets(), "DroidSansModif.ttf");
		}catch (Exception ex){
			Toast.makeText(browser, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	} 
	
	
	
	/**
	 * Click handler for a row and its tap marker; onClick only triggers virtual-key haptic
	 * feedback.
	 */
	private class OnItemClickCustomListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickCustomListener(int position){
        	mPosition = position;
        }

        @Override
        public void onClick(View view) {
          view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    };

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		

		View v = convertView;
		
		// A new row is inflated only when the list passes no recycled view.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item, null);
			
		}
		
		Resources res = this.contextOfActivity.getResources();
		int colorFg = res.getColor(R.color.browser_fg);
		int colorBg = res.getColor(R.color.browser_bg);			
		
		ListItem anItem = items.get(position);
		
		if (anItem != null) {
			
			TextView tt = (TextView) v.findViewById(R.id.nodeTitle);
			ImageView view = (ImageView) v.findViewById(R.id.imgLisItemSubIcon);
			ImageButton favImg = (ImageButton) v.findViewById(R.id.imgLisItemFavIcon);
			ImageButton tapFingerMarker = (ImageButton) v.findViewById(R.id.imgTapFinger);
			
			
			// A new listener is attached on every bind, replacing the one left from the row's
			// previous use.
			OnItemClickCustomListener listener = new OnItemClickCustomListener(position);
			v.setOnClickListener(listener);
			tapFingerMarker.setOnClickListener(listener);
			
			// Ustawianie kolorów ListItem z zasobów kolorów.
			tt.setBackgroundColor(colorBg);
			tt.setTextColor(colorFg);
			
			if (tt != null) {

				AppState as = new AppState(this.contextOfActivity);
				as.Section = anItem.getSection();
				as.Subsection = anItem.getSubsection();
				as.Category = anItem.getCategory();
				as.Item = anItem.getNode();
				as.Code = anItem.getItemKey();
				as.Name = anItem.getName();
				Log.d("AppStateCode", as.Code);
				Log.d("AppStateName", as.Name);
				Log.d("AppStateItem", String.valueOf(as.Item));
				Log.d("AppStateCategory", String.valueOf(as.Category));
				Log.d("AppStateSubsection", String.valueOf(as.Subsection));
				Log.d("AppStateSection", String.valueOf(as.Section));
				
				// Wyrównanie do początku dla elementów z podsekcją.
				if (as.Subsection != 0){
					LinearLayout.LayoutParams ttParams = (LinearLayout.LayoutParams)tt.getLayoutParams();
				    ttParams.gravity = 0x00800003;
				    Log.d("Przesuniecie", "Tak. Bylo przesuniecie");
				}
				
				// A URL counts only when it is non-null and non-empty. The same flag drives the
				// styled text and whether the tap marker is shown.
				boolean urlActive = false;
				
				if (anItem.getItemUrl() != null && anItem.getItemUrl().length() > 0)
					urlActive = true;
				
				tt.setText(as.toSpannableString(false, true, false, urlActive));
				tapFingerMarker.setVisibility(urlActive == true ? View.VISIBLE : View.GONE);
				
				/* Styl czcionki indywidualnie */
				tt.setTypeface(tf);
				
				// Obsługa ulubionych. Ładowanie obrazka w zależności od flagi ulubionego.
				if (favImg != null) {
					// Any positive favourite flag shows the red star; zero or a negative value
					// shows the gray one.
					favImg.setImageResource(anItem.getIsFavourite() > 0? R.drawable.list_star_red : R.drawable.list_star_gray);
				}
			}

		}
		
		return v;
	}

	
	@Override
	public int getCount(){
		// Counts directly from the list passed to the constructor, so changes to that list appear
		// after notifyDataSetChanged.
		return this.items.size();
	}  


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	
};
