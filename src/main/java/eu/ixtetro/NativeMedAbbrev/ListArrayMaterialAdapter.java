/*
 * Backs a RecyclerView of abbreviation rows. Each row is bound either as a normal entry (key,
 * definition, optional highlight ranges and a link marker) or, when its ask-search text is set, as
 * an expandable panel that invites the user to ask about an unknown abbreviation. The adapter
 * keeps the displayed list plus a snapshot of the items present at construction. The setters
 * refill the displayed list in place, and restoreItemsList rebuilds it from the snapshot; both
 * return the index of a matching key/name pair. One lock object guards the displayed list across
 * setters, binding and click handlers. Listeners are created at bind time with the row position,
 * and they open a link through the activity, report a missing link, toggle the ask panel or start
 * a new-abbreviation submission.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.util.ArrayList;

public class ListArrayMaterialAdapter extends RecyclerView.Adapter<ListArrayMaterialAdapter.MyViewHolder>  {
  //region Global fields
  Context baseBrowserContext;
  /**
   * Rows currently shown. This is the same list object the caller passed in, so in-place refills
   * by the setters are visible through the caller's reference too.
   */
  ArrayList<ListItem> listOfItems;
  /**
   * Snapshot of the items present when the adapter was built, used by restoreItemsList. It holds
   * the same item objects, not copies of them.
   */
  ArrayList<ListItem> listOfAllItems;
  ArrayList<ListItem> listOfInvisible;
  /**
   * Last query given to setNewQuery; starts as an empty string.
   */
  public String currentQuery;
  LayoutInflater inflater;
  BaseBrowserActivity baseBrowse;
  View browserRootView;
  /**
   * Last no-link snackbar, kept so a new tap can dismiss it before showing another.
   */
  Snackbar wikiNoLinkSnackbar;
  /**
   * Lock for listOfItems and the per-item state read while binding and in click handlers;
   * getListOfAllItems does not take it.
   */
  final Object listOfItemsGuard = new Object();

  /**
   * Custom font loaded in the constructor; stays null if loading fails and is then passed as is to
   * every setTypeface call.
   */
  Typeface tf=null;

  static final String TAG="ListAdapter";
  //endregion

  //region Class constructor
  public ListArrayMaterialAdapter(BaseBrowserActivity bba, ArrayList<ListItem> data, View brv)
  {
    baseBrowse = bba;
    // Resources, the inflater and the vibrator service all come from this application context, not
    // from the activity.
    baseBrowserContext=bba.getApplicationContext();
    listOfItems = data;
    browserRootView = brv;
    currentQuery="";

    listOfAllItems=new ArrayList<ListItem>();
    listOfInvisible =new ArrayList<ListItem>();
    // Copies element references one by one into the snapshot; items added to the displayed list
    // later never reach it.
    synchronized (listOfItemsGuard) {
      for(int i=0;i<listOfItems.size();i++)
        listOfAllItems.add(listOfItems.get(i));
    }
    inflater=LayoutInflater.from(baseBrowserContext);

    try {
      // Any exception while loading the asset font is logged at debug level and construction
      // carries on with tf still null.
      tf = Typeface.createFromAsset(baseBrowserContext.getAssets(), "DroidSansModif.ttf");
    }
    catch (Exception e) {
      Log.d(TAG, e.getMessage());
    }
  }
  //endregion

  //region Data Access methods
  //region List of items accessors
  public ArrayList<ListItem> getListOfItems()
  {
    // Returns the live list, not a copy; the lock covers only reading the field, so a caller
    // iterating the result is outside the lock.
    synchronized (listOfItemsGuard) {
      return listOfItems;
    }
  }

  public void setListOfItems(ArrayList<ListItem> list)
  {
    synchronized (listOfItemsGuard) {
      // Clears and refills the existing list instead of replacing the field, so listOfItems and
      // the caller's original reference remain one object. No RecyclerView notification is sent
      // here.
      listOfItems.clear();
      for (ListItem item : list)
        listOfItems.add(item);
    }
  }

  /**
   * Refills the displayed list like the overload above and also looks for the row whose key and
   * name match the pair, ignoring case. With several matches the last one wins; with none, or a
   * null pair, the result is 0, the same as a match on the first row. Example: rows (ECG, a) and
   * (BP, b) with pair (bp, B) return 1.
   */
  public int setListOfItems(ArrayList<ListItem> list, Pair<String, String> abbrevToPosition)
  {
    synchronized (listOfItemsGuard) {
      listOfItems.clear();
      int retValue=0;
      for (int i=0; i< list.size();i++)
      {
        if(abbrevToPosition!=null)
        if(list.get(i).getItemKey().toLowerCase().equals(abbrevToPosition.first.toLowerCase()))
          if(list.get(i).getName().toLowerCase().equals(abbrevToPosition.second.toLowerCase()))
          {
            retValue=i;
          }
        listOfItems.add(list.get(i));
      }
      return retValue;
    }
  }

  /**
   * Unsynchronized accessor to the construction-time snapshot.
   */
  public ArrayList<ListItem> getListOfAllItems()
  {
    return listOfAllItems;
  }

  public String getAbbrevNameByIndex(int index)
  {
    synchronized (listOfItemsGuard) {
      // The name is lowercased before being returned; index must lie within the displayed list.
      String retValue=listOfItems.get(index).getName().toLowerCase();
      return retValue;
    }
  }

  public Pair<String, String> getAbbrevByIndex(int index)
  {
    synchronized (listOfItemsGuard) {
      String abbrev = listOfItems.get(index).getItemKey().toLowerCase();
      String definition = listOfItems.get(index).getName().toLowerCase();
      // Both parts are lowercased, giving the pair shape that setListOfItems and restoreItemsList
      // compare against, so the row can be found again after a refill.
      return Pair.create(abbrev, definition);
    }
  }
  //endregion

  //region Methods
  public void setNewQuery(String query)
  {
    synchronized (listOfItemsGuard) {
      // Stores the query and marks every displayed row as changed so each one is rebound; no
      // filtering happens here.
      currentQuery = query;
      for (int i = 0; i < listOfItems.size(); i++)
        notifyItemChanged(i);
    }
  }
  //endregion

  //endregion

  //region Recycler view methods

  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // One layout holds both the normal row and the ask panel; onBindViewHolder picks which one is
    // visible.
    View view = inflater.inflate(R.layout.list_item_material, parent, false);
    MyViewHolder viewHolder=new MyViewHolder(view);

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(MyViewHolder holder, int position) {

    //region Colors and preparations
    Resources res = baseBrowserContext.getResources();
    // Foreground and background colours are read from resources on every bind.
    int colorFg = res.getColor(R.color.browser_fg);
    int colorBg = res.getColor(R.color.browser_bg);
    //endregion

    synchronized (listOfItemsGuard) {
      // The item may be null; a null item falls to the normal branch, which then only switches
      // visibility and leaves the views' content untouched.
      ListItem anItem = listOfItems.get(position);

      //--------------------------------------------------------------------------------
      //region Preparing of additional Ask panel

      boolean showFirstAskingItem = false;
      // Check if this is a request for first not found abbreviation to be asked by user
      if(anItem!=null)
      if(anItem.abbrevsListAskSearchContent!=null)
      if(anItem.abbrevsListAskSearchContent.length()>0) {
        showFirstAskingItem = true;
      }

      // Any non-empty ask-search text turns the row into the ask panel, whatever else the item
      // holds.
      if(showFirstAskingItem) {
        // Showing first item with currently not found abbreviation to allow appending of abbreviations

        holder.abbrevsListDefaultItemLL.setVisibility(View.GONE);
        holder.abbrevsListAskItemLL.setVisibility(View.VISIBLE);

        // Clears listeners a recycled normal row may carry, so the finger icon no longer opens a
        // link.
        holder.itemView.setOnClickListener(null);
        holder.imgTapFinger.setOnClickListener(null);

        holder.abbrevsListAskItemTitle.setBackgroundColor(colorBg);
        holder.abbrevsListAskItemTitle.setTextColor(colorFg);
        holder.abbrevsListAskItemTitle.setTypeface(tf);
        holder.abbrevsListAskItemQuestion.setTypeface(tf);
        holder.abbrevsListAskItemCurrentAbbrev.setTypeface(tf);
        holder.abbrevsListAskItemCredits.setTypeface(tf);
        holder.abbrevsListAskItemBtn.setTypeface(tf);

        // Re-enables the button that a previous tap disabled; the connection-error branch below
        // disables it again.
        holder.abbrevsListAskItemBtn.setEnabled(true);

        // Listeners capture the bind-time position: tapping the row or the image toggles
        // expansion, and the button starts a submission.
        OnAskItemClickListener listener=new OnAskItemClickListener(position);
        holder.itemView.setOnClickListener(listener);
        holder.abbrevsListAskItemImg.setOnClickListener(listener);
        OnAskItemBtnClickListener btnListener=new OnAskItemBtnClickListener(holder, position);
        holder.abbrevsListAskItemBtn.setOnClickListener(btnListener);

        // Check and change the looks and content according to Expand flag
        if (anItem.abbrevsListAskItemExpand) {
          // Expanded normal panel
          boolean DBConnectionErrorMode=false;

          // Error mode is recognised only by the credits text being equal to the
          // connection-problem string resource.
          if(anItem.abbrevsListAskCredits!=null)
          if(anItem.abbrevsListAskCredits.equals(baseBrowserContext.getResources()
                  .getString(R.string.askingDatabaseConnectionProblem))) {
            DBConnectionErrorMode = true;
          }

          // Mode 2 keeps the bare search text as the title, while the collapsed branch uses mode
          // 1, which appends the ask label.
          holder.abbrevsListAskItemTitle.setText(titleToSpannableString(2,
                  anItem.abbrevsListAskSearchContent));

          if(DBConnectionErrorMode) {
            // Credits can be assigned more messages - in this case different message is shown
            holder.abbrevsListAskItemCredits.setText(askingParametersToSpannableString(3,
                baseBrowserContext.getResources().getString(R.string.askingDatabaseConnectionProblem)));
            // In error mode the message replaces the credits text, the user's own abbreviation is
            // hidden and the button is disabled.
            holder.abbrevsListAskItemCredits.setVisibility(View.VISIBLE);
            holder.abbrevsListAskItemCurrentAbbrev.setVisibility(View.GONE);
            holder.abbrevsListAskItemBtn.setEnabled(false);
          }
          else {
            // Shows the credit count held by the UnknownAbbrevs storage singleton.
            holder.abbrevsListAskItemCredits.setText(askingParametersToSpannableString(1,
                String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable)));
            holder.abbrevsListAskItemCredits.setVisibility(View.VISIBLE);

            // The user's own pending abbreviation is shown only when it is set and equals neither
            // the empty string nor the fixed literal compared below.
            if (UnknownAbbrevsStorage.getInstance().myOwnAbbrev != null) {
              if (!UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("(skrót)") &&
                      !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals(""))
              {
                holder.abbrevsListAskItemCurrentAbbrev.setText(askingParametersToSpannableString(2,
                        UnknownAbbrevsStorage.getInstance().myOwnAbbrev));
                holder.abbrevsListAskItemCurrentAbbrev.setVisibility(View.VISIBLE);
              } else
                holder.abbrevsListAskItemCurrentAbbrev.setVisibility(View.GONE);
            } else
              holder.abbrevsListAskItemCurrentAbbrev.setVisibility(View.GONE);
          }

          // Expanded shows the button and hides the image; the collapsed branch does the reverse
          // and hides both info lines.
          holder.abbrevsListAskItemImg.setVisibility(View.GONE);
          holder.abbrevsListAskItemBtn.setVisibility(View.VISIBLE);
        } else {
          // Non-expanded simple panel
          holder.abbrevsListAskItemTitle.setText(titleToSpannableString(1,
                  anItem.abbrevsListAskSearchContent));
          holder.abbrevsListAskItemCredits.setVisibility(View.GONE);
          holder.abbrevsListAskItemCurrentAbbrev.setVisibility(View.GONE);
          holder.abbrevsListAskItemImg.setVisibility(View.VISIBLE);
          holder.abbrevsListAskItemBtn.setVisibility(View.GONE);
        }

        // The question line is rebuilt in both the expanded and the collapsed state.
        holder.abbrevsListAskItemQuestion.setText(questionToSpannableString(anItem.abbrevsListAskSearchContent));
      }
      else {

        //--------------------------------------------------------------------------------

        //region Preparing of normal list
        holder.abbrevsListDefaultItemLL.setVisibility(View.VISIBLE);
        holder.abbrevsListAskItemLL.setVisibility(View.GONE);

        if (anItem != null) {
          // Initialize View according to status
          // Switch hide for existing wiki link
          if(anItem.getItemUrl()!=null && anItem.getItemUrl().length()>0) {

            OnItemClickCustomListener listener = new OnItemClickCustomListener(holder, position,
                anItem.getItemUrl());
            holder.itemView.setOnClickListener(listener);
            holder.imgTapFinger.setOnClickListener(listener);
          } else {
            // Adding of handler for no-wiki-link abbreviations
            OnItemClickCustomListener listener = new OnItemClickCustomListener(holder, position, "");
            holder.itemView.setOnClickListener(listener);
          }

          holder.nodeTitle.setBackgroundColor(colorBg);
          holder.nodeTitle.setTextColor(colorFg);

          if (holder.nodeTitle != null) {
            // Display itemKey
            AppState as = new AppState(baseBrowserContext);

            // AppState is filled from the item's fields and used here only as the formatter that
            // builds the key and definition spannables.
            as.Section = anItem.getSection();
            as.Subsection = anItem.getSubsection();
            as.Category = anItem.getCategory();
            as.Item = anItem.getNode();
            as.Code = anItem.getItemKey();
            as.Name = anItem.getName();

            // Rows with a non-zero subsection get start gravity on both the title and the
            // definition.
            if (as.Subsection != 0) {
              ((LinearLayout.LayoutParams) holder.nodeTitle.getLayoutParams()).gravity = Gravity.START;
              ((LinearLayout.LayoutParams) holder.tvAbbreviation.getLayoutParams()).gravity = Gravity.START;
            }

            boolean urlActive;
            if (anItem.getItemUrl() != null && anItem.getItemUrl().length() > 0)
              urlActive = true;
            else
              urlActive = false;

            // A non-empty highlight list renders the key with those highlights, while a null or
            // empty one gives the plain formatted key; the definition below follows the same rule.
            if (listOfItems.get(position).abbrevHighlighList != null) {
              if (!listOfItems.get(position).abbrevHighlighList.isEmpty()) {
                ListItem item = listOfItems.get(position);
                holder.nodeTitle.setText(as.abbrevToSpannableString(item.abbrevHighlighList));
              } else
                holder.nodeTitle.setText(as.abbrevToSpannableString());
            } else
              holder.nodeTitle.setText(as.abbrevToSpannableString());

            // Display abbreviation definition expansion
            if (listOfItems.get(position).defHighlighList != null) {
              if (!listOfItems.get(position).defHighlighList.isEmpty()) {
                ListItem item = listOfItems.get(position);
                holder.tvAbbreviation.setText(as.abbrevDefToSpannableString(item.defHighlighList));
              } else
                holder.tvAbbreviation.setText(as.abbrevDefToSpannableString());
            } else
              holder.tvAbbreviation.setText(as.abbrevDefToSpannableString());

            // If clickable - make finger icon visible
            if (urlActive)
              holder.imgTapFinger.setVisibility(View.VISIBLE);
            else
              holder.imgTapFinger.setVisibility(View.GONE);

            holder.nodeTitle.setTypeface(tf);
            holder.tvAbbreviation.setTypeface(tf);
          }
          //endregion

        }
      }
    }
  }
  //endregion

  //region Double list method
  public int restoreItemsList(Pair<String, String> item)
  {
    // Stays 0 when nothing matches, the same as a match on the first row.
    int returnIndex=0;

    synchronized (listOfItemsGuard) {
      listOfItems.clear();
      // Rebuilds the displayed list from the snapshot, matching the pair case-insensitively like
      // setListOfItems (last match wins). No RecyclerView notification is sent.
      for (int i = 0; i < listOfAllItems.size(); i++) {
        if (item != null)
        if (listOfAllItems.get(i).getItemKey().toLowerCase().equals(item.first.toLowerCase()))
          if (listOfAllItems.get(i).getName().toLowerCase().equals(item.second.toLowerCase())) {
            returnIndex = i;
          }

        listOfItems.add(listOfAllItems.get(i));
        // Clears both highlight lists of every item, so both must be non-null. The items are the
        // same objects shown before, so their highlights are lost everywhere.
        listOfItems.get(i).abbrevHighlighList.clear();
        listOfItems.get(i).defHighlighList.clear();
      }
      return returnIndex;
    }
  }
  //endregion

  //region Spannable content extractors
  //--------------------------------------------------------------------------------
  // region Spannable strings for "ASK-USER" :)
  public SpannableString titleToSpannableString(int mode, String cont) {
    String content = cont;
    // Mode 1 appends " - " and the ask label; any other mode keeps the text as given. Example:
    // cont abc with label L gives "abc - L".
    switch (mode) {
      // Collapsed mode - title with ask label appended
      case 1:
        content += (" - " + baseBrowserContext.getResources().getString(R.string.askingBtnAskLabel));
        break;
      default:
        break;
    }

    SpannableString spanTitle = new SpannableString(content);
    RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
    StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
    ForegroundColorSpan colorSpan = new ForegroundColorSpan(baseBrowserContext.getResources().getColor(R.color.queryHighlight));

    // The size and bold spans cover the whole text, appended label included.
    spanTitle.setSpan(styleSize, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    spanTitle.setSpan(styleSpan, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    // Order matters: the normal foreground colour over the whole text is set first, then the
    // highlight colour over the first cont.length characters, so only the search text is
    // highlighted. In the example, characters 0 to 3 are highlighted.
    spanTitle.setSpan(new ForegroundColorSpan(baseBrowserContext.getResources().getColor(R.color.browser_fg)), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    spanTitle.setSpan(colorSpan, 0, cont.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    return spanTitle;
  }

  public SpannableString questionToSpannableString(String cont) {
    // The token position is taken from the template before replacement, so it is where the
    // inserted value starts. The template must contain the token, since an index of -1 would make
    // setSpan throw. Example: template "Is [-value-] known?" gives index 3, and cont xyz is bolded
    // from 3 to 6.
    int boldStartIndex = baseBrowserContext.getResources().getString(R.string.abbrevsListAskQuestion).indexOf("[-value-]");

    String content = baseBrowserContext.getResources().getString(R.string.abbrevsListAskQuestion).replace("[-value-]", cont);
    SpannableString spanContent = new SpannableString(content);
    RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
    StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
    ForegroundColorSpan colorSpan = new ForegroundColorSpan(baseBrowserContext.getResources().getColor(R.color.queryHighlight));

    spanContent.setSpan(styleSize, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    // Whole sentence takes the definition colour; the inserted value then gets bold and the
    // highlight colour over it.
    spanContent.setSpan(new ForegroundColorSpan(baseBrowserContext.getResources().getColor(R.color.abbrevDefinition)), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    spanContent.setSpan(styleSpan, boldStartIndex, boldStartIndex + cont.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    spanContent.setSpan(colorSpan, boldStartIndex, boldStartIndex + cont.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    return spanContent;
  }

  public SpannableString askingParametersToSpannableString(int parameter, String cont) {
    String content = "";

    int boldStartIndex=0;

    // Mode 1 formats the credit count and mode 2 the user's own abbreviation, each inserted into
    // its string template at the token. Mode 3 uses the text as given, and any other value gives
    // empty content.
    switch (parameter) {
      case 1:
        // Credits number
        boldStartIndex = baseBrowserContext.getResources().getString(R.string.askingCreditsInfo).indexOf("[-value-]");

        content = baseBrowserContext.getResources().getString(R.string.askingCreditsInfo).replace("[-value-]", cont);
        break;
      case 2:
        // My abbrev
        boldStartIndex = baseBrowserContext.getResources().getString(R.string.askingUserAskedNotify).indexOf("[-value-]");

        content = baseBrowserContext.getResources().getString(R.string.askingUserAskedNotify).replace("[-value-]", cont);
        break;
      case 3:
        // Problem, DB connection
        content=cont;
        break;
      default:
        break;
    }

    SpannableString spanContent = new SpannableString(content);
    RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
    StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

    spanContent.setSpan(styleSize, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    // Whole text takes the main material colour.
    spanContent.setSpan(new ForegroundColorSpan(baseBrowserContext.getResources().getColor(R.color.materialMainColor)), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

    // Mode 3 has no token and no bold part, so the bold span is skipped.
    if(parameter!=3)
    spanContent.setSpan(styleSpan, boldStartIndex, boldStartIndex+cont.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    return spanContent;
  }
  //--------------------------------------------------------------------------------
  // endregion
  //endregion

  //region List-Methods
  @Override
  public int getItemCount() {
    // The row count is read under the lock so it matches the list the binder indexes.
    synchronized (listOfItemsGuard) {
      return listOfItems.size();
    }
  }
  //endregion

  //region Inner classes

  class MyViewHolder extends RecyclerView.ViewHolder  {
    //--------------------------------------------------------------------------------
    // Default layout
    public LinearLayout abbrevsListDefaultItemLL;

    public ImageButton getImgTapFinger() {
      return imgTapFinger;
    }
    public ImageButton imgTapFinger;

    public TextView getNodeTitle() {
      return nodeTitle;
    }
    public TextView nodeTitle;
    public TextView tvAbbreviation;
    //--------------------------------------------------------------------------------
    // Layout for user request about unknown abbreviation
    public LinearLayout abbrevsListAskItemLL;
    public TextView abbrevsListAskItemTitle;
    public TextView abbrevsListAskItemQuestion;
    public TextView abbrevsListAskItemCurrentAbbrev;
    public TextView abbrevsListAskItemCredits;
    public CustomBtnAsk abbrevsListAskItemBtn;
    public ImageButton abbrevsListAskItemImg;

    /**
     * Looks up the views of both layouts once per holder. Every lookup is cast without a check, so
     * the layout must contain each id with the matching view type.
     */
    public MyViewHolder(View itemView) {
      super(itemView);
      //--------------------------------------------------------------------------------
      // Default layout
      abbrevsListDefaultItemLL = (LinearLayout) itemView.findViewById(R.id.abbrevsListDefaultItemLL);
      //--------------------------------------------------------------------------------
      // Layout for user request about unknown abbreviation
      abbrevsListAskItemLL = (LinearLayout) itemView.findViewById(R.id.abbrevsListAskItemLL);
      abbrevsListAskItemTitle = (TextView) itemView.findViewById(R.id.abbrevsListAskItemTitle);
      abbrevsListAskItemQuestion = (TextView) itemView.findViewById(R.id.abbrevsListAskItemQuestion);
      abbrevsListAskItemCurrentAbbrev = (TextView) itemView.findViewById(R.id.abbrevsListAskItemCurrentAbbrev);
      abbrevsListAskItemCredits = (TextView) itemView.findViewById(R.id.abbrevsListAskItemCredits);
      abbrevsListAskItemBtn = (CustomBtnAsk) itemView.findViewById(R.id.abbrevsListAskItemBtn);
      abbrevsListAskItemImg = (ImageButton) itemView.findViewById(R.id.abbrevsListAskItemImg);

      nodeTitle=(TextView) itemView.findViewById(R.id.nodeTitle);
      tvAbbreviation=(TextView) itemView.findViewById(R.id.tvAbbreviation);
      imgTapFinger = (ImageButton)itemView.findViewById(R.id.imgTapFinger);
    }
  }

  /**
   * Row tap handler holding the bind-time position and URL; an empty URL selects the no-link path.
   */
  public class OnItemClickCustomListener implements View.OnClickListener
  {
    String wikiURL="";
    MyViewHolder holder=null;
    int position;

    public OnItemClickCustomListener(MyViewHolder holder,int pos, String url)
    {
      position=pos;
      wikiURL=url;
      this.holder=holder;
    }

    @Override
    public void onClick(View view) {
      if(wikiURL.equals(""))
      {
        synchronized (listOfItemsGuard) {
          // A snackbar still showing is dismissed before a fresh one is made, so repeated taps
          // replace the message instead of queueing it.
          if (wikiNoLinkSnackbar != null) {
            if (wikiNoLinkSnackbar.isShown()) {
              wikiNoLinkSnackbar.dismiss();
            }
            wikiNoLinkSnackbar = Snackbar
                    .make(browserRootView, baseBrowserContext.getString(R.string.noWikiURLAttached), Snackbar.LENGTH_SHORT);
            wikiNoLinkSnackbar.show();
          } else {
            wikiNoLinkSnackbar = Snackbar
                    .make(browserRootView, baseBrowserContext.getString(R.string.noWikiURLAttached), Snackbar.LENGTH_SHORT);
            wikiNoLinkSnackbar.show();
          }

          // Pattern in milliseconds: no initial delay, then three 150 ms pulses separated by 100
          // ms pauses; -1 plays it once without repeating.
          long[] vibratorPattern={0,150,100,150,100,150};

          Vibrator vibrator = (Vibrator) baseBrowserContext.getSystemService(Context.VIBRATOR_SERVICE);
          vibrator.vibrate(vibratorPattern, -1);

          // For Firebase analytics - this user clicked on abbreviation WITHOUT existing wiki
          // definition
          Bundle bundle = new Bundle();
          // Analytics records the tapped item's key as the content type, with item id 3 for a row
          // without a link and 2 for one with a link.
          bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, listOfItems.get(position).getItemKey());
          bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "3");
          baseBrowse.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
      } else {
        //region Activations for position with wiki link
        synchronized (listOfItemsGuard) {

          // For Firebase analytics - this user clicked on abbreviation WITH existing wiki
          // definition
          Bundle bundle = new Bundle();
          bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, listOfItems.get(position).getItemKey());
          bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
          baseBrowse.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

          // Gives haptic feedback, then hands the position and URL to the activity's DrillDown.
          view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

          baseBrowse.DrillDown(position,wikiURL);
        }
        //endregion
      }
    }
  }

  /**
   * Toggles the expand flag of the ask panel at the bind-time position.
   */
  public class OnAskItemClickListener implements View.OnClickListener
  {
    int position;

    public OnAskItemClickListener(int pos)
    {
      position=pos;
    }

    @Override
    public void onClick(View view) {
      synchronized (listOfItemsGuard) {
        if (listOfItems.get(position).abbrevsListAskItemExpand)
          listOfItems.get(position).abbrevsListAskItemExpand = false;
        else
          listOfItems.get(position).abbrevsListAskItemExpand = true;
      }

      // Notifies outside the lock; rebinding reads the new flag and switches between the collapsed
      // and expanded panel.
      notifyItemChanged(position);
    }
  }

  public class OnAskItemBtnClickListener implements View.OnClickListener
  {
    MyViewHolder holder;
    int position;

    public OnAskItemBtnClickListener(MyViewHolder hld, int pos)
    {
      holder=hld;
      position=pos;
    }

    @Override
    public void onClick(View view) {
      // Disabled at once and stays so until the row is bound again, where onBindViewHolder
      // re-enables it unless in connection-error mode.
      holder.abbrevsListAskItemBtn.setEnabled(false);

      //region Start user dialog, initialize new user abbreviation appending
      if(UnknownAbbrevsStorage.getInstance().hasActiveQuestion==1) {
        baseBrowse.firebaseDBHelper.initializeNewAbbrevAddition(listOfItems.get(position).abbrevsListAskSearchContent.toLowerCase(),true);
      }
      else {
        baseBrowse.firebaseDBHelper.initializeNewAbbrevAddition(listOfItems.get(position).abbrevsListAskSearchContent.toLowerCase(),false);
      }
      //endregion
    }
  }
  //endregion
}
