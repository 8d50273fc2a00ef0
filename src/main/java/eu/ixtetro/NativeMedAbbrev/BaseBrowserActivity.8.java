package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Abstract base for the browsing screens. It fills the item list from a database cursor, drives
 * the exit promo dialog, the fallback dialogs for empty searches, voice search results, Facebook
 * like detection and the billing callbacks.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {

	Cursor cursor = null;

	AppState appState = null;

	private static boolean searchAbbrevOnly = false;
	boolean showNoMore;
	ListItemArrayAdapter itemListAdapter;

    private static boolean searchResultsProcessed = true;
	AlertDialog dlg = null;
	private static boolean mOncePerAppStart = true;
	int endDlgId;
    int urlResId = 0; // resource string id
	RelativeLayout facebookLikeButtonRL;
	Bundle queryFromVoiceSearch = null;
	CallbackManager fbCallbackManager = null;
	boolean showAskingPopupWikiReturn = false;

    ListArrayMaterialAdapter listArrayMaterialAdapter;

    DrawerLayout browserDrawerLayout;

    boolean sortListFirstCoverSort;
    int sortListFirstIndex;
    Set<Pair<String, String>> sortListAbbrevs;
    Set<Pair<String, String>> sortListDefs;

    Random rnd;

    MyRecycler rvItemsGrid;
    ListView lvItems;

    BillingService billServ;


    /**
     * Appends one ListItem per cursor row to getItemList(), starting at the cursor's current
     * position. The cursor must already point at a valid row, because the do-while reads before it
     * moves.
     */
    private void PopulateItemsFromCursor(boolean continueLoading) {

        int NameColumn = -1;
        int NodeType = -1;
        int LeafColumn = -1;
        int FavouriteColumn = -1;
        int keyCol1 = -1;

        int keyCol2 = -1;

        int keyCol3 = -1;

        int keyCol4 = -1;

        int keyCol5 = -1;

        int keyCol6 = -1;
        try {
            if (cursor != null) {
                // Fill list view with data from local database
                NameColumn = cursor.getColumnIndex("NODE_NAME");
                NodeType = cursor.getColumnIndex("NODE_TYPE");
                LeafColumn = cursor.getColumnIndex("IS_LEAF");
                FavouriteColumn = cursor.getColumnIndex("FAVOURITE");
                keyCol1 = cursor.getColumnIndex("ID1");
                keyCol2 = cursor.getColumnIndex("ID2");
                keyCol3 = cursor.getColumnIndex("ID3");
                keyCol4 = cursor.getColumnIndex("ID4");
                keyCol5 = cursor.getColumnIndex("ID5");
                keyCol6 = cursor.getColumnIndex("ID6");
                int NodeUrl = cursor.getColumnIndex("URL");
                do {
                    ListItem item = new ListItem();
                    item.setSection(cursor.getInt(keyCol1));
                    item.setSubsection(cursor.getInt(keyCol2));
                    item.setCategory(cursor.getInt(keyCol3));
                    item.setNode(cursor.getInt(keyCol4));
                    item.setKey5(cursor.getInt(keyCol5));
                    item.setKey6(cursor.getInt(keyCol6));
                    item.setNodeType(cursor.getInt(NodeType));
                    item.setItemUrl(cursor.getString(NodeUrl));
                    item.setKeyAndName(cursor.getString(NameColumn));
                    item.setItemLeaf(cursor.getInt(LeafColumn));
                    item.setIsFavourite(cursor.getInt(FavouriteColumn));
                    getItemList().add(item);
                } while (cursor.moveToNext());
                // On first load, new adapters are built and attached: the grid when appState.Code
                // is empty, the list view otherwise. When continuing, the existing list adapter is
                // only notified and the cursor is flushed.
                if (!continueLoading) {
                    itemListAdapter = new ListItemArrayAdapter(this, R.layout.list_item, getItemList());
                    // The material adapter is replaced and handed to rvItemsGrid under the shared
                    // guard, so other holders of that lock never see a half-swapped adapter.
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        listArrayMaterialAdapter = new ListArrayMaterialAdapter(this, getItemList(), browserDrawerLayout);
                        rvItemsGrid.setListArrayMaterialAdapter(listArrayMaterialAdapter);
                    }
                    if (appState.Code.equals(""))
                    {
                        rvItemsGrid.setAdapter(listArrayMaterialAdapter);
                    } else {
                        lvItems.setAdapter(itemListAdapter);
                    }
                } else {
                    itemListAdapter.notifyDataSetChanged();
                    FlushCursor();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // getColumnIndex returns -1 for an unknown column name. The toast only names that
            // cause when one of the indexes is negative; other exceptions are just printed.
            if (NameColumn < 0 || NodeType < 0 || LeafColumn < 0 || FavouriteColumn < 0 || keyCol1 < 0 || keyCol2 < 0 || keyCol3 < 0
                    || keyCol4 < 0 || keyCol5 < 0 || keyCol6 < 0) {
                Toast.makeText(this, "Item population failed - column names case are bad!", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void refreshContent() {
        UpdateGui(true);

		if (appState.Mode == BrowserMode.bmNormal) {
			SetAppContentDescription(R.string.app_name);
			SetAppContentDescription(appState.toString());
		} else {
			SetAppContentDescription(R.string.title_search_results);
		}
    }

	/* tells whether the end dialog with the given id is still enabled in preferences */
	private boolean EndDialogVisible(int dlgId) {
		boolean showDlg;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		showDlg = prefs.getBoolean("ShowDlg" + dlgId, true);
        Log.i("MEDABBR", "ShowDlg" + dlgId + "=" + showDlg);
		return showDlg;
	}

	private void EndDialogHide(int dlgId) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowDlg" + dlgId, false);
		editor.commit();
        Log.i("MEDABBR", "ShowDlg" + dlgId + " hidden");
	}

	/**
	 * Picks one of 4 end dialogs, or 5 when the suggested app is enabled and not installed. Case 4
	 * is reachable only then. If the chosen dialog was switched off in preferences, the activity
	 * just finishes.
	 */
	private void FinishTheApp() {
		Log.d("BrowserActiv", "Funkcja finish the app");
		mOncePerAppStart = true;
		int randomNumber = 4;
		if (getResources().getString(R.string.suggest_app_download).equals("true")) {
			boolean exists = Utils.isPackageInstalled(getResources().getString(R.string.suggested_app_package), this);
			if(!exists) randomNumber++;
		}
		// nextInt(n) yields 0..n-1. Example: randomNumber 5 gives ids 0 to 4, matching the switch
		// cases.
		int rndValue = rnd.nextInt(randomNumber);
		if (!EndDialogVisible(rndValue)) {
			finish();
		}else{
			endDlgId = rndValue;
			showNoMore = false;

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout1 = inflater.inflate(R.layout.dlguserexp, (ViewGroup) findViewById(R.id.layoutDlg));

			Button yes = (Button) layout1.findViewById(R.id.btnYes);
			Button no = (Button) layout1.findViewById(R.id.btnNo);
			CheckBox check = (CheckBox) layout1.findViewById(R.id.checkNoMore);
			TextView promoText = (TextView) layout1.findViewById(R.id.txtPromoText);
			ImageView promoImage = (ImageView) layout1.findViewById(R.id.imgBanner);

			int msg = 0;
			int img = 0;
			String msgText = null;

			switch (rndValue) {
				case 0:
					msg = R.string.dialog_userexp_question1;
					img = R.drawable.banner_fb;
					urlResId = R.string.dialog_userexp_link1;
					break;
				case 1:
					// The market dialog needs a non-empty market name for its text. Without one,
					// the activity finishes with no dialog.
					if (getResources().getString(R.string.market_name).length() > 0) {
						Resources res = getResources();
						msgText = res.getString(R.string.dialog_userexp_question2) + " " + res.getString(R.string.market_name);
						img = R.drawable.banner_market;
						urlResId = R.string.dialog_userexp_link2;
					} else {
						finish();
						return;
					}

					break;
				case 2:
					msg = R.string.dialog_userexp_question4;
					img = R.drawable.banner_ipix;
					urlResId = R.string.dialog_userexp_link3;
					break;

				case 3:
					msg = R.string.dialog_userexp_question4;
					img = R.drawable.banner_ipix;
					urlResId = R.string.dialog_userexp_link4;
					break;
				case 4:
					msg = R.string.suggested_app_question;
					img = R.drawable.banner_terms;
					urlResId = R.string.suggested_app_link;
					break;
			}

			yes.setOnClickListener(btnClickListener);
			no.setOnClickListener(btnClickListener);

			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					showNoMore = isChecked;
				}
			});

			// Case 1 builds a composite string, while the other cases set a resource id. Only one
			// of msgText and msg is used.
			if (msgText != null) {
				promoText.setText(msgText);
			} else {
				promoText.setText(msg);
			}
			promoImage.setImageResource(img);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dlg = builder.create();
			dlg.setView(layout1, 0, 0, 0, 0);
			finish();
		}
	}

    /**
     * Both purchase dialogs share this builder setup. Their buttons only dismiss and log.
     */
    private Dialog createPurchaseEncouragingDialog(AlertDialog.Builder builder, int messageId) {
        return builder
                .setTitle(R.string.app_name)
                .setMessage(messageId)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.button_title_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        Log.d("Zakup", "Positive");
                    }
                })
                .setNegativeButton(R.string.button_title_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        Log.d("Zakup", "Negative");
                    }
                })
                .create();
    }

	@Override
    public Dialog onCreateDialog(int id) {

        Dialog dlg = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = "";
		String url = "";
	    // Ids 1 to 4 fall through to a shared yes/no dialog that opens the chosen URL. Ids 5 and 6
	    // return early with the purchase dialog.
	    switch (id) {
            case 1:
                msg = getString(R.string.dialog_search_atc);
				url = getString(R.string.url_atc);
                break;
            case 2:
                msg = getString(R.string.dialog_icd10_search);
				url = getString(R.string.url_icd10_search);
				break;
			case 3:
				msg = getString(R.string.dialog_search_acronym);
				url = getString(R.string.url_acronymfinder);
				break;
			case 4:
				msg = getString(R.string.dialog_icd10_install);
				url = getString(R.string.url_icd10_install);
				break;
			case 5:
				dlg = createPurchaseEncouragingDialog(builder, R.string.dialog_userexp_billing1);
				dlg.show();
				return dlg;
			case 6:
				dlg = createPurchaseEncouragingDialog(builder, R.string.dialog_userexp_billing2);
				dlg.show();
				return dlg;
		}
		// "[PAR]" in the URL template is replaced with the current search keyword. For ids outside
		// 1 to 6, msg and url stay empty.
		final String webPage = url.replace("[PAR]", AppState.getKeyword(false));
		builder.setMessage(msg)
			.setPositiveButton(getString(R.string.button_title_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					OpenExternalUrlInAdBrowser(webPage, "");
				}
			})
			.setNegativeButton(getString(R.string.button_title_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
        // For ids 1 to 4 the shown dialog comes from builder.show() and is not assigned, so this
        // returns null.
        return dlg;
    }

    private void handleNoResultsFromSearch()
    {
        // The static flag makes the fallback dialog appear once per unprocessed search. It is set
        // before the dialog is shown, so re-entry does nothing.
        if (!searchResultsProcessed) { // we really need to process those
            searchResultsProcessed = true;
            String keyword = AppState.getKeyword(false);
            // Keywords of letter, two digits, two letters, two digits get id 1 (ATC). Keywords of
            // letter, two digits and an optional ".digit" get the ICD-10 dialogs; Polish-language
            // builds get id 4, others id 2. Anything else gets the acronym search, id 3.
            if (keyword.matches("^[A-Za-z][0-9]{2}[A-Za-z]{2}[0-9]{2}$")) {
                showDialog(1);
            } else if (keyword.matches("^[A-Za-z][0-9]{2}(\\.[0-9])?$")) {
				if (getResources().getString(R.string.language).endsWith("pl")) {
					showDialog(4);
				} else {
					showDialog(2);
				}
            } else {
                showDialog(3);
            }
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook callback manager sees every result first. It must be non-null by the time
		// any result arrives.
		fbCallbackManager.onActivityResult(requestCode, resultCode, data);

		boolean performedLikeAction = checkFBLikeInfoInActivityResultIntent(data);
		if (performedLikeAction) {
			SharedPreferences.Editor etr = getSharedPreferences("options", Context.MODE_PRIVATE).edit();
			etr.putInt("like_btn_clicked", 1);
			etr.apply();
			facebookLikeButtonRL.setVisibility(View.GONE);
		}

		// Request 45459 only sets a flag for later; it still goes on to the billing branch below.
		if (requestCode == 45459) {
			showAskingPopupWikiReturn = true;
		}

        // 1121 is the voice recognition request. The first recognized phrase becomes a pending
        // search query.
        if (requestCode == 1121) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (!textMatchList.isEmpty()) {
                    queryFromVoiceSearch = new Bundle();
                    queryFromVoiceSearch.putString(SearchManager.QUERY, textMatchList.get(0));
                }
            }
        }
        else
        {
			Log.d("BrowserActiv", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            // Without a billing service, results other than voice are not passed to super.
            if (billServ != null) {
				if (!billServ.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Log.d("BrowserActiv", "onActivityResult handled by IABUtil.");
				}
            }
        }
    }

    /** returns true if performed like action has been detected successfully, false otherwise */
	public boolean checkFBLikeInfoInActivityResultIntent(Intent intent)
	{
		boolean wasLiked = false;

		// The like flag may come at the top level of the extras or nested in the Facebook protocol
		// result bundle. The top-level key wins when present.
		if (intent != null && intent.getExtras() != null) {
			if(intent.getExtras().containsKey("object_is_liked")) {
				if (intent.getExtras().getBoolean("object_is_liked")) {
					wasLiked = true;
				}
			} else if(intent.getExtras().containsKey("com.facebook.platform.protocol.RESULT_ARGS")) {
				Bundle b = intent.getExtras().getBundle("com.facebook.platform.protocol.RESULT_ARGS");
				if(b.containsKey("object_is_liked")) {
					if (b.getBoolean("object_is_liked")) {
						wasLiked = true;
					}
				}
			}
		}
		return wasLiked;
	}

	public void OpenAppPage(final int linkUrlResourceId, boolean pending) {
		String urlAddress = getResources().getString(linkUrlResourceId);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlAddress));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

    private void SetAppContentDescription (int msgId) {
        if (msgId == R.string.title_main) {}
    }

    public void SetAppContentDescription (String msgText) {
    }

	private void setSearchModeIcon(MenuItem item) {
		StateListDrawable stateListDrawable = (StateListDrawable) getResources().getDrawable(R.drawable.btn_search_mode);
		int[] state = new int[1];
		state[0] = item.isChecked() ?  android.R.attr.state_checked : android.R.attr.state_empty;
		stateListDrawable.setState(state);
		item.setIcon(stateListDrawable.getCurrent());
	}

    /**
     * Stores new state and configures menu icon for abbrev/all search switch
     * @param item - menu item
     * @param checked true if search should be on abbreviation only
     */
	private void setSearchModeState(MenuItem item, boolean checked) {
		item.setChecked(checked);
		// The saved value is 1 for abbreviation-only and 2 for all. It is read from the static
		// searchAbbrevOnly, not from the checked argument.
		Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);
		setSearchModeIcon(item);
	}

	public void setSearchModeState(ImageButton btn, boolean checked) {
		if (searchAbbrevOnly) {
			btn.setImageDrawable(getResources().getDrawable((R.drawable.ic_search_abbrev)));
		} else {
			btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_all));
		}
		Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);
    }

    /**
     * Gets row number for keyword part as a beginning 
     * of list item name located based on search query
     *
     * @param cs  Cursor with search result
     * @param in  search query
     * @return number of first row in cursor whose name starts with the query, -1 if none
     */
    public int getRowByStartString(Cursor cs, String in) {
        int rowNum = 0;
        // Returns the 0-based row of the first match, comparing case-insensitively against column
        // 1. It leaves the cursor at that row, or past the end when there is no match.
        if (cs.moveToFirst()) {
            do {
                if (cs.getString(1).toLowerCase().startsWith(in.toLowerCase())) {
                    return rowNum;
                }
                rowNum++;
            } while (cs.moveToNext());
        }
        return -1;
    }

	/**
	 * Sorts list items based on search query and puts position of item which in our view might be
     * one which the user expects as a result of search. This position is placed at the first item of the
     * list.
	 */
	public void sortListBySearchAccuracy(ArrayList<ListItem> itemsList){
        sortListFirstIndex = -1;
        sortListAbbrevs = new HashSet<>();
        sortListDefs = new HashSet<>();
        sortListFirstCoverSort = true;
        // The comparator orders by query words found in the abbreviation first (more first), then
        // fewer abbreviation words, then abbreviation cover, then definition matches, words and
        // cover. Side effect: it records which items were compared at the abbreviation or
        // definition stage.
        Collections.sort(itemsList, new Comparator<ListItem>(){

            @Override
            public int compare(ListItem o1, ListItem o2){

                // -1 keeps o1 before o2, 1 puts it after
                int result = -1;

                if(o1.howManyWordsFromQueryFoundInAbbrev < o2.howManyWordsFromQueryFoundInAbbrev){
                    result = 1;
                }
                else if(o1.howManyWordsFromQueryFoundInAbbrev == o2.howManyWordsFromQueryFoundInAbbrev){
                    if(o1.howManyWordsInAbbrev>o2.howManyWordsInAbbrev){
                        sortListAbbrevs.add(Pair.create(o1.getItemKey(), o1.getName()));
                        sortListAbbrevs.add(Pair.create(o2.getItemKey(), o2.getName()));
                    }
                    else{
                        if(o1.howManyWordsInAbbrev<o2.howManyWordsInAbbrev){
                            sortListAbbrevs.add(Pair.create(o1.getItemKey(), o1.getName()));
                            sortListAbbrevs.add(Pair.create(o2.getItemKey(), o2.getName()));
                            result = 1;
                        }
                        else{
                            // sortListFirstCoverSort stays true until the sort meets a pair with
                            // equal query matches and equal abbreviation word counts. Everything
                            // after the sort branches on whether that happened.
                            if(sortListFirstCoverSort) {
                                sortListFirstCoverSort = false;
                                sortListAbbrevs.clear(); // first tie on abbreviation word count: drop pairs collected so far
                            }
                            if(o1.percentageCoverInAbbrev>o2.percentageCoverInAbbrev){
                                sortListAbbrevs.add(Pair.create(o1.getItemKey(), o1.getName()));
                                sortListAbbrevs.add(Pair.create(o2.getItemKey(), o2.getName()));
                            }
                            else if(o1.percentageCoverInAbbrev<o2.percentageCoverInAbbrev){
                                sortListAbbrevs.add(Pair.create(o1.getItemKey(), o1.getName()));
                                sortListAbbrevs.add(Pair.create(o2.getItemKey(), o2.getName()));
                                result = 1;
                            }
                            else {
                                if(o1.howManyWordsFromQueryFoundInDef > o2.howManyWordsFromQueryFoundInDef){
									sortListDefs.add(Pair.create(o1.getItemKey(), o1.getName()));
									sortListDefs.add(Pair.create(o2.getItemKey(), o2.getName()));
                                }
                                else if(o1.howManyWordsFromQueryFoundInDef < o2.howManyWordsFromQueryFoundInDef){
									sortListDefs.add(Pair.create(o1.getItemKey(), o1.getName()));
									sortListDefs.add(Pair.create(o2.getItemKey(), o2.getName()));
                                    result = 1;
                                }
                                else {
									sortListDefs.add(Pair.create(o1.getItemKey(), o1.getName()));
									sortListDefs.add(Pair.create(o2.getItemKey(), o2.getName()));
                                    if(o1.howManyWordsInDefinition<o2.howManyWordsInDefinition){
                                        result = 1;
                                    }
                                    else if(o1.howManyWordsInDefinition == o2.howManyWordsInDefinition){
                                        if(o1.percentageCoverInDefinition < o2.percentageCoverInDefinition){
                                            result = 1;
                                        }
                                        else if(o1.percentageCoverInDefinition == o2.percentageCoverInDefinition){
                                            result = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return result;
            }

        });
        // When such a tie occurred, the candidate position is the first item in sorted order that
        // was recorded at the abbreviation stage with cover of at most 50. If there is none, it is
        // the last index.
        if(!sortListFirstCoverSort){
            for(int i = 0; i < itemsList.size(); i++){


                if(sortListAbbrevs.contains(Pair.create(itemsList.get(i).getItemKey(), itemsList.get(i).getName())) && itemsList.get(i).percentageCoverInAbbrev <= 50){
                    // The candidate position is always stored on the item at index 0, after
                    // sorting.
                    itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                    break;
                }
                else if(i == itemsList.size()-1){
                    itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                }
            }
        }
        else{
            // With no tie on abbreviation word count, the candidate is the index where every
            // recorded abbreviation pair has been seen. Example: with 3 recorded pairs first all
            // found by index 7, the value is 7.
            int numOfChecked = 0;

            if(!sortListAbbrevs.isEmpty()){

                for(int i = 0; i < itemsList.size(); i++){
                    if(sortListAbbrevs.contains(Pair.create(itemsList.get(i).getItemKey(), itemsList.get(i).getName()))){
                        numOfChecked++;
                    }
                    if(numOfChecked == sortListAbbrevs.size()){
                        itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                        break;
                    }

                }

            }

        }
        // Used only when no abbreviation-stage pairs were recorded. The candidate is the index of
        // the fifth definition-stage match, or the last index if fewer than five exist.
        if(sortListAbbrevs.isEmpty() && !sortListDefs.isEmpty()) {
            int numOfChecked = 0;
            for (int i = 0; i < itemsList.size(); i++) {


                if (sortListDefs.contains(Pair.create(itemsList.get(i).getItemKey(), itemsList.get(i).getName()))) {
                    numOfChecked++;
                }
                if (numOfChecked >= 5) {
                    itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                    break;
                } else if (i == itemsList.size() - 1) {
                    itemsList.get(0).abbrevsListAskItemCandidatePosition = i;
                }
            }
        }

    }

}
