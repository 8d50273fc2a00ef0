package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import eu.ixtetro.BillingTools.Consts;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.util.ArrayList;

/**
 * Base for screens that show the searchable abbreviation list; SearchAsyncTask rebuilds the
 * visible list from the adapter's full list on every query change.
 */
public abstract class BaseBrowserActivity
    extends AppCompatActivity
    implements IFirebaseDBHelper, NativeMedAbbrevInterface
{
    RelativeLayout abbrevsListPreloaderRL;
    MyRecycler rvItemsGrid;
    TextView noResultsTextView1;
    TextView noResultsTextView2;

    EditText titleBarSearchET;
    ArrayList<ListItem> finalList = null;

    String previousSearchQuery = "";
    String currentSearchQuery = "";
    boolean noResultsVibrationPerformed = false;
    boolean itemListAdapterReady = true;

    /*
     * Filters and ranks the abbreviation list in the background, then updates
     * the list view on the UI thread.
     */
    public class SearchAsyncTask extends AsyncTask<Void, Void, Void>
    {
        ListArrayMaterialAdapter adapter;
        ArrayList<ListItem> itemsToBeVisible;
        String currentQuery;
        boolean searchAll;
        @Override
        protected Void doInBackground(Void... params)
        {

            // Three paths by query length: empty restores the full list, one character restores
            // the full list and scrolls to the first key starting with that character, longer
            // queries are scored and filtered off the UI thread.
            if (currentQuery.length() == 0)
            {
                // The adapter's lists are read by the RecyclerView, so the whole rebuild runs on
                // the UI thread under ListArrayMaterialAdapterGuard; itemListAdapterReady is false
                // for exactly the span of the rebuild.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rvItemsGrid.setClickable(false);
                        abbrevsListPreloaderRL.setVisibility(RelativeLayout.VISIBLE);

                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard)
                        {
                            itemListAdapterReady = false;

                            // Removing from the end keeps the indices of not-yet-removed items
                            // stable, so each notifyItemRemoved(i) refers to the same position the
                            // list just lost.
                            for (int i = adapter.getListOfItems().size() - 1; i >= 0; i--)
                            {
                                adapter.getListOfItems().remove(i);
                                rvItemsGrid.getAdapter().notifyItemRemoved(i);
                                rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());
                            }

                            for (int i = 0; i < adapter.getListOfAllItems().size(); i++)
                            {
                                ListItem li = adapter.getListOfAllItems().get(i);
                                // Highlight ranges from an earlier query are cleared so the
                                // restored full list shows no stale highlighting.
                                li.defHighlighList.clear();
                                li.abbrevHighlighList.clear();
                                adapter.getListOfItems().add(li);
                            }
                            rvItemsGrid.getAdapter().notifyDataSetChanged();
                            rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());

                            rvItemsGrid.setVisibility(RecyclerView.VISIBLE);
                            noResultsTextView1.setVisibility(TextView.GONE);
                            noResultsTextView2.setVisibility(TextView.GONE);
                            showAskOffer(false);
                            itemListAdapterReady = true;
                        }
                    }
                });
            } else if (currentQuery.length() == 1)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        rvItemsGrid.setClickable(false);
                        abbrevsListPreloaderRL.setVisibility(RelativeLayout.VISIBLE);
                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard)
                        {
                            itemListAdapterReady = false;

                            // Index in the full list of the first key whose first character equals
                            // the query, ignoring case; stays -1 when no key matches, and then no
                            // scroll happens.
                            int firstLettersItem = -1;
                            for (int i = adapter.getListOfItems().size() - 1; i >= 0; i--)
                            {
                                adapter.getListOfItems().remove(i);
                                rvItemsGrid.getAdapter().notifyItemRemoved(i);
                                rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());
                            }
                            for (int i = 0; i < adapter.getListOfAllItems().size(); i++)
                            {
                                ListItem li = adapter.getListOfAllItems().get(i);
                                // Only the first matching key gets the "ask" item, so at most one
                                // ask item is inserted per rebuild.
                                if (firstLettersItem < 0)
                                {
                                    // Only the first character of the key is compared, and
                                    // lower-casing both sides makes "A" and "a" match.
                                    if (String.valueOf(li.getItemKey().charAt(0)).toLowerCase().equals(currentQuery.toLowerCase()))
                                    {
                                        firstLettersItem = i;
                                        int fakeItemResult = checkFakeAskItemAddConditions();
                                        int formOfAbbrevPart = checkFormOfAbbrevConditions(titleBarSearchET.getText().toString());

                                        // checkFormOfAbbrevConditions returning 0 is the only case
                                        // in which an ask item may be offered; the ask item is
                                        // also skipped when checkFakeAskItemAddConditions returns
                                        // a negative value or 2.
                                        if (formOfAbbrevPart == 0)    //if search query has legal form of abbreviation
                                        {
                                            if (fakeItemResult >= 0 && fakeItemResult != 2) {
                                                // The ask item is a clone of the matching entry with
                                                // its highlight lists set to null, so code reading
                                                // an item with null highlight lists is reading the
                                                // ask row.
                                                ListItem item = li.getClonedItem();
                                                item.abbrevHighlighList = null;
                                                item.defHighlighList = null;
                                                item.abbrevsListAskSearchContent = currentQuery;
                                                item.abbrevsListAskItemExpand = false;
                                                // 0 means the credit count is shown; the other
                                                // accepted result shows the connection-problem text
                                                // and no current abbreviation instead.
                                                if (fakeItemResult == 0) {
                                                    item.abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
                                                    // The user's own abbreviation is carried over only
                                                    // when it is non-null, non-empty and not the
                                                    // placeholder "(skrót)".
                                                    if (UnknownAbbrevsStorage.getInstance().myOwnAbbrev != null && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("(skrót)") && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals(""))
                                                        item.abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
                                                } else {
                                                    item.abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                                                    item.abbrevsListAskCurrentAbbrev = null;
                                                }
                                                // The ask item's position is stored on the first
                                                // list item so later searches can find and remove
                                                // it. When i is 0, li is that first item and is not
                                                // yet in the list, hence the separate branch.
                                                if (i == 0)
                                                    li.abbrevsListAskItemPosition = 0;
                                                else
                                                    adapter.getListOfItems().get(0).abbrevsListAskItemPosition = i;
                                                // The ask item is added before li, so it sits
                                                // directly above the first matching entry.
                                                adapter.getListOfItems().add(item);
                                            }

                                        }
                                    }
                                }
                                // Every entry is re-added, not only matching ones: a one-character
                                // query only scrolls, it does not filter.
                                li.defHighlighList.clear();
                                li.abbrevHighlighList.clear();
                                adapter.getListOfItems().add(li);
                            }
                            rvItemsGrid.getAdapter().notifyDataSetChanged();
                            rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());

                            // firstLettersItem is an index in the full list; with an ask item
                            // inserted above it, that item is the one scrolled to the top.
                            if (firstLettersItem >= 0)
                                ((LinearLayoutManager)(rvItemsGrid.getLayoutManager())).scrollToPositionWithOffset(firstLettersItem, 0);

                            noResultsTextView1.setVisibility(TextView.GONE);
                            noResultsTextView2.setVisibility(TextView.GONE);
                            showAskOffer(false);
                            rvItemsGrid.setVisibility(RecyclerView.VISIBLE);
                            itemListAdapterReady = true;
                        }

                    }
                });
            } else
            {
                // Before a multi-character search, any ask item left by the previous rebuild is
                // removed, using the position recorded on the first list item.
                int fakeItemIndex = -1;

                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    // The list may be empty or start with null here, in which case there is no
                    // recorded ask item to remove.
                    if (adapter.getListOfItems() != null && adapter.getListOfItems().size() > 0 && adapter.getListOfItems().get(0) != null) {
                        fakeItemIndex = adapter.getListOfItems().get(0).abbrevsListAskItemPosition;
                        if (fakeItemIndex >= 0) {
                            adapter.getListOfItems().remove(fakeItemIndex);
                            if (adapter.getListOfItems().size() > 0) {
                                // After removal, both the recorded ask position and the candidate
                                // position on the new first item are reset to -1, so no stale
                                // position is reused.
                                adapter.getListOfItems().get(0).abbrevsListAskItemPosition = -1;
                                adapter.getListOfItems().get(0).abbrevsListAskItemCandidatePosition = -1;
                            }
                        }
                    }
                }

                ArrayList<String> queryWords = new ArrayList<>();
                // Splits the query into words; the exact splitting and normalisation are done by
                // prepareQueryForSearching.
                prepareQueryForSearching(currentQuery, queryWords);
                boolean allWordsSingleLetters = true;
                for (String item : queryWords)
                {
                    if (item.length() > 1)
                        allWordsSingleLetters = false;
                }

                // When every word is one letter, the joined letters are added as an extra word,
                // e.g. "a b c" also searches "abc", so spaced-out initials can match a compact
                // abbreviation.
                if (allWordsSingleLetters && queryWords.size() > 1)
                {
                    String joinQuery = "";
                    for (String s : queryWords)
                        joinQuery = joinQuery.concat(s);
                    queryWords.add(joinQuery);
                }

                // The count is read once under the lock, and each item is fetched under the lock
                // separately, so the scoring loop does not hold the lock for the whole scan.
                int allAbbrevsCount;
                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                    allAbbrevsCount = adapter.getListOfAllItems().size();
                }
                // Scanning runs from the end of the full list; the final order comes from
                // sortListBySearchAccuracy, not from this scan.
                for (int i = allAbbrevsCount - 1; i >= 0; i--) {
                    ListItem unit;
                    synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                        unit = adapter.getListOfAllItems().get(i);
                    }

                    unit.abbrevHighlighList.clear();
                    unit.defHighlighList.clear();
                    boolean leaveUnitVisible = false;
                    int howManyWordsFromQueryFoundInAbbrev = 0;
                    int howManyWordsFromQueryFoundInDef = 0;
                    int coverInAbbrevSumLetters = 0;
                    int coverInAbbrev = 0;
                    int coverInDef = 0;
                    int howManyWordsInAbbrev = 0;
                    int howManyWordsInDef = 0;

                    // Keys and definitions are lower-cased and stripped of diacritics; queries are
                    // lower-cased at use, so matching ignores case on both sides.
                    String s1 = unit.getItemKey().toLowerCase();
                    String s1WithoutDiacritics = replaceDiacritics(s1);
                    String s2 = unit.getName().toLowerCase();
                    String s2WithoutDiacritics = replaceDiacritics(s2);
                    // Removes Consts.SIGNS_TO_REMOVE from a copy of the key, which is kept
                    // separate from s1WithoutDiacritics so match positions in the key stay
                    // unchanged.
                    String s1CopyForStatisticsPurposes = s1WithoutDiacritics;
                    for (String sign : Consts.SIGNS_TO_REMOVE) {
                        s1CopyForStatisticsPurposes = s1CopyForStatisticsPurposes.replace(sign, "");
                    }

                    // First pass over the key: a query word counts only where it starts the key or
                    // follows a special sign, i.e. at the start of a word inside the key.
                    for (int j = 0; j < queryWords.size(); j++) {
                        boolean queryWordFound = false;
                        if (s1WithoutDiacritics.contains(queryWords.get(j).toLowerCase())) {
                            int positionFromIndex = 0;
                            // Every occurrence of the word is checked, not just the first, so a
                            // key such as "a-a" gets a highlight range for each word-start
                            // occurrence.
                            int index = s1WithoutDiacritics.indexOf(queryWords.get(j).toLowerCase(), positionFromIndex);

                            while (index >= 0) {
                                if (index == 0)
                                {
                                    leaveUnitVisible = true;
                                    queryWordFound = true;
                                    howManyWordsInAbbrev += 1;
                                    coverInAbbrev += queryWords.get(j).length();
                                    unit.abbrevHighlighList.add(Pair.create(index, index + queryWords.get(j).length()));

                                } else if (isSpecialSign(String.valueOf(s1WithoutDiacritics.charAt(index-1)))) {
                                    String beforeWord = String.valueOf(s1WithoutDiacritics.charAt(index-1));
                                    leaveUnitVisible = true;
                                    queryWordFound = true;
                                    howManyWordsInAbbrev += 1;
                                    coverInAbbrev += queryWords.get(j).length();
                                    unit.abbrevHighlighList.add(Pair.create(index, index + queryWords.get(j).length()));
                                }
                                positionFromIndex = index;
                                // The search restarts one character after the last hit so
                                // overlapping occurrences are found too.
                                index = s1WithoutDiacritics.indexOf(queryWords.get(j).toLowerCase(), positionFromIndex + 1);
                            }
                            // Letters covered by exact word-start matches for this query word are
                            // saved here before the counter restarts for the second pass.
                            coverInAbbrevSumLetters = coverInAbbrev;
                            coverInAbbrev = 0;
                        }

                        // Second pass: the query word may also match across special signs other
                        // than a space, e.g. "ab" matches "a.b" with the highlight covering "a.b".
                        // A space ends the attempt because it is not skipped.
                        int queryWordPosition = 0;
                        for (int k = 0; k < s1WithoutDiacritics.length(); k++) {
                            boolean isInProperPlace = false;
                            if (k == 0) {
                                isInProperPlace = true;
                            } else {
                                if (isSpecialSign(String.valueOf(s1WithoutDiacritics.charAt(k - 1)))) {
                                    isInProperPlace = true;
                                }
                            }

                            // A partial match can start only at the key's start or right after a
                            // special sign.
                            if (String.valueOf(s1WithoutDiacritics.charAt(k)).equals(String.valueOf(queryWords.get(j).charAt(queryWordPosition))) && isInProperPlace) {

                                boolean partiallyIn = true;
                                int indexOfBeginning = k;
                                queryWordPosition += 1;
                                while (partiallyIn && queryWordPosition < queryWords.get(j).length()) {
                                    if (k < s1WithoutDiacritics.length() - 1)
                                        k += 1;
                                    else
                                        break;
                                    // Non-space special signs are skipped without advancing
                                    // through the query word.
                                    if (isSpecialSign(String.valueOf(s1WithoutDiacritics.charAt(k))) && !String.valueOf(s1WithoutDiacritics.charAt(k)).equals(" ")) {
                                        partiallyIn = true;

                                        continue;
                                    }
                                    if (String.valueOf(s1WithoutDiacritics.charAt(k)).equals(String.valueOf(queryWords.get(j).charAt(queryWordPosition)))) {
                                        partiallyIn = true;
                                        // Reaching the last query character completes the match;
                                        // the recorded range runs from the start character to the
                                        // one just matched.
                                        if (queryWordPosition == queryWords.get(j).length() - 1) {
                                            partiallyIn = false;
                                            leaveUnitVisible = true;
                                            queryWordFound = true;
                                            howManyWordsInAbbrev += 1;
                                            coverInAbbrev += queryWords.get(j).length();
                                            unit.abbrevHighlighList.add(Pair.create(indexOfBeginning, k + 1));
                                        }
                                        queryWordPosition += 1;
                                    } else {
                                        partiallyIn = false;
                                        // On a mismatch, k steps back one so the outer loop's k++
                                        // checks the mismatching character again as a possible new
                                        // start.
                                        k -= 1;
                                        indexOfBeginning = 0;
                                        queryWordPosition = 0;
                                    }
                                }
                                queryWordPosition = 0;
                            }
                        }
                        // The larger of the two passes' letter counts is kept as the key's
                        // coverage for this word, so a word found by both passes is not counted
                        // twice. coverInAbbrev is not reset after the second pass, so it carries
                        // into the next query word.
                        if (coverInAbbrev > coverInAbbrevSumLetters) {
                            coverInAbbrevSumLetters = coverInAbbrev;
                        }

                        // Counts query words matched at least once in the key, whichever pass
                        // found them.
                        if (queryWordFound)
                            howManyWordsFromQueryFoundInAbbrev += 1;
                    }

                    int singleLettersInDefFound = 0;

                    // Definitions are searched only when searchAll is set; otherwise only the key
                    // is scored.
                    if (searchAll) {
                        for (int j = 0; j < queryWords.size(); j++) {

                            String toCompare = s2WithoutDiacritics;

                            // Multi-letter words in the definition use the same two passes as the
                            // key, except the first pass looks only at the first occurrence.
                            if (queryWords.get(j).length() > 1) {
                                if (toCompare.contains(queryWords.get(j).toLowerCase()))
                                {
                                    int index = toCompare.indexOf(queryWords.get(j).toLowerCase());
                                    if (index == 0)
                                    {
                                        leaveUnitVisible = true;
                                        howManyWordsInDef += 1;
                                        coverInDef += queryWords.get(j).length();
                                        unit.defHighlighList.add(Pair.create(0, queryWords.get(j).length()));

                                    } else {
                                        String beforeWord = String.valueOf(toCompare.charAt(index - 1));
                                        if (isSpecialSign(beforeWord))
                                        {
                                            leaveUnitVisible = true;
                                            howManyWordsInDef += 1;
                                            coverInDef += queryWords.get(j).length();
                                            unit.defHighlighList.add(Pair.create(index, index + queryWords.get(j).length()));
                                        }
                                    }
                                }


                                int queryWordPosition = 0;
                                for (int k = 0; k < toCompare.length(); k++) {
                                    boolean isInProperPlace = false;
                                    if (k == 0) {
                                        isInProperPlace = true;
                                    } else {
                                        if (isSpecialSign(String.valueOf(toCompare.charAt(k - 1)))) {
                                            isInProperPlace = true;
                                        }
                                    }

                                    if (String.valueOf(toCompare.charAt(k)).equals(String.valueOf(queryWords.get(j).charAt(queryWordPosition))) && isInProperPlace) {

                                        boolean partiallyIn = true;
                                        int indexOfBeginning = k;
                                        queryWordPosition += 1;
                                        while (partiallyIn && queryWordPosition < queryWords.get(j).length()) {
                                            if (k < toCompare.length() - 1)
                                                k += 1;
                                            else
                                                break;
                                            if (isSpecialSign(String.valueOf(toCompare.charAt(k))) && !String.valueOf(toCompare.charAt(k)).equals(" ")) {
                                                partiallyIn = true;
                                                continue;
                                            }
                                            if (String.valueOf(toCompare.charAt(k)).equals(String.valueOf(queryWords.get(j).charAt(queryWordPosition)))) {
                                                partiallyIn = true;
                                                if (queryWordPosition == queryWords.get(j).length() - 1) {
                                                    partiallyIn = false;
                                                    leaveUnitVisible = true;
                                                    howManyWordsInDef += 1;
                                                    coverInDef += queryWords.get(j).length();
                                                    unit.defHighlighList.add(Pair.create(indexOfBeginning, k + 1));
                                                }
                                                queryWordPosition += 1;
                                            } else {
                                                partiallyIn = false;
                                                k -= 1;
                                                indexOfBeginning = 0;
                                                queryWordPosition = 0;
                                            }
                                        }
                                        queryWordPosition = 0;
                                    }
                                }
                            } else  //if searched word has only one character
                            {
                                // A single-letter word matches the definition only at its first
                                // occurrence and only at a word start: the whole text, its first
                                // character, or after a special sign.
                                int index;
                                if (toCompare.contains(queryWords.get(j).toLowerCase()))
                                {
                                    index = toCompare.indexOf(queryWords.get(j).toLowerCase());
                                    if (toCompare.length() == 1)
                                    {
                                        // When the query is only single letters, a one-letter
                                        // match in the definition is counted in
                                        // singleLettersInDefFound and highlighted but does not
                                        // make the entry visible; the joined word still can.
                                        if (allWordsSingleLetters)
                                            singleLettersInDefFound += 1;
                                        else
                                        {
                                            leaveUnitVisible = true;
                                            howManyWordsInDef += 1;
                                            coverInDef += queryWords.get(j).length();
                                        }
                                        unit.defHighlighList.add(Pair.create(0, 1));
                                    } else
                                    {
                                        if (index == 0)
                                        {
                                            if (allWordsSingleLetters)
                                                singleLettersInDefFound += 1;
                                            else
                                            {
                                                leaveUnitVisible = true;
                                                howManyWordsInDef += 1;
                                                coverInDef += queryWords.get(j).length();
                                            }
                                            unit.defHighlighList.add(Pair.create(0, 1));
                                        } else
                                        {
                                            if (index == toCompare.length() - 1)
                                            {
                                                String beforeWord = String.valueOf(toCompare.charAt(index - 1));
                                                if (isSpecialSign(beforeWord))
                                                {
                                                    if (allWordsSingleLetters)
                                                        singleLettersInDefFound += 1;
                                                    else
                                                    {
                                                        leaveUnitVisible = true;
                                                        howManyWordsInDef += 1;
                                                        coverInDef += queryWords.get(j).length();
                                                    }
                                                    unit.defHighlighList.add(Pair.create(index, index + 1));
                                                }
                                            } else
                                            {
                                                String beforeWord = String.valueOf(toCompare.charAt(index - 1));
                                                if (isSpecialSign(beforeWord))
                                                {
                                                    if (allWordsSingleLetters)
                                                        singleLettersInDefFound += 1;
                                                    else
                                                    {
                                                        leaveUnitVisible = true;
                                                        howManyWordsInDef += 1;
                                                        coverInDef += queryWords.get(j).length();
                                                    }

                                                    unit.defHighlighList.add(Pair.create(index, index + 1));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // leaveUnitVisible is cumulative for the entry, so once any match has
                            // been found, each later query word also counts toward
                            // howManyWordsFromQueryFoundInDef.
                            if (leaveUnitVisible)
                                howManyWordsFromQueryFoundInDef += 1;
                        }
                    }

                    // Special signs are removed only for the coverage denominators, e.g. key
                    // "a.b." has length 2 here, so covering "ab" gives 2 * 100 / 2 = 100 percent.
                    String[] toBeReplaced = {",", ".", ";", ":", "-", "_", "/", "\\", "{", "}", "[", "]", "(", ")",
                            "&", "<", ">", "\"", "!", "@", "#", "$", "%", "^", "*", "+", "=", "'", "?"};

                    String s1WithoutSpecialSigns = s1WithoutDiacritics;
                    String s2WithoutSpecialSigns = s2WithoutDiacritics;

                    for (String sign : toBeReplaced) {
                        s1WithoutSpecialSigns = s1WithoutSpecialSigns.replace(sign, "");
                        s2WithoutSpecialSigns = s2WithoutSpecialSigns.replace(sign, "");
                    }
                    if (searchAll)
                    {
                        unit.howManyWordsInAbbrev = howManyWordsInAbbrev;
                        unit.howManyWordsInDefinition = howManyWordsInDef;
                        unit.howManyWordsFromQueryFoundInAbbrev = howManyWordsFromQueryFoundInAbbrev;
                        unit.howManyWordsFromQueryFoundInDef = howManyWordsFromQueryFoundInDef;

                        // An empty stripped key gets 0 percent coverage, which avoids dividing by
                        // zero.
                        if (s1WithoutSpecialSigns.length() == 0)
                        {
                            unit.percentageCoverInAbbrev = 0;
                            // This divides by the stripped definition length, which is not checked
                            // for zero.
                            unit.percentageCoverInDefinition = coverInDef * 100 / s2WithoutSpecialSigns.length();

                        }
                        else
                        {
                            // Integer division truncates: 1 of 3 letters gives 33, not 33.33.
                            unit.percentageCoverInAbbrev = coverInAbbrevSumLetters * 100 / s1WithoutSpecialSigns.length();
                            unit.percentageCoverInDefinition = coverInDef * 100 / s2WithoutSpecialSigns.length();
                        }
                    }
                    else
                    {
                        // Without searchAll, only the key statistics are written; the definition
                        // fields on the item keep their earlier values.
                        unit.howManyWordsInAbbrev = howManyWordsInAbbrev;
                        unit.howManyWordsFromQueryFoundInAbbrev = howManyWordsFromQueryFoundInAbbrev;
                        if (s1WithoutSpecialSigns.length() == 0)
                            unit.percentageCoverInAbbrev = 0;
                        else
                            unit.percentageCoverInAbbrev = coverInAbbrevSumLetters * 100 / s1WithoutSpecialSigns.length();
                    }
                    if (leaveUnitVisible) {
                        itemsToBeVisible.add(unit);
                    }
                }

                sortListBySearchAccuracy(itemsToBeVisible);

                synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard)
                {
                    // A new list is built under the lock, so the UI Runnable reads a complete
                    // result even if another task builds its own list later.
                    finalList = new ArrayList<>();
                    for (ListItem item : itemsToBeVisible)
                        finalList.add(item);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rvItemsGrid.setClickable(false);
                        abbrevsListPreloaderRL.setVisibility(RelativeLayout.VISIBLE);

                        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
                            itemListAdapterReady = false;

                            // clear() followed by notifyDataSetChanged replaces the whole list at
                            // once, rather than removing items one by one as the shorter-query
                            // paths do.
                            adapter.getListOfItems().clear();
                            rvItemsGrid.getAdapter().notifyDataSetChanged();

                            for (int i = 0; i < finalList.size(); i ++)
                            {
                                adapter.getListOfItems().add(finalList.get(i));
                                // The ask item goes directly after the entry whose index matches
                                // the candidate position on the first result. That value is set by
                                // code outside this file; a value of -1 never matches, so no ask
                                // item is added.
                                if (i == finalList.get(0).abbrevsListAskItemCandidatePosition)
                                {
                                    int fakeItemResult = checkFakeAskItemAddConditions();
                                    int formOfAbbrevPart = checkFormOfAbbrevConditions(titleBarSearchET.getText().toString());

                                    if (formOfAbbrevPart == 0)    //if search query has legal form of abbreviation
                                    {
                                        if (fakeItemResult >= 0 && fakeItemResult != 2) {
                                            ListItem item = finalList.get(i).getClonedItem();
                                            item.abbrevHighlighList = null;
                                            item.defHighlighList = null;
                                            item.abbrevsListAskSearchContent = currentQuery;
                                            item.abbrevsListAskItemExpand = false;
                                            if (fakeItemResult == 0) {
                                                item.abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
                                                if (UnknownAbbrevsStorage.getInstance().myOwnAbbrev != null && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("(skrót)") && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals(""))
                                                    item.abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
                                            } else {
                                                item.abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                                                item.abbrevsListAskCurrentAbbrev = null;
                                            }
                                            // The ask item stores its own index i, which points at
                                            // the entry it follows, not at its own slot in the
                                            // list.
                                            item.abbrevsListAskItemPosition = i;
                                            adapter.getListOfItems().add(item);
                                        }
                                    }
                                }
                            }

                            rvItemsGrid.getAdapter().notifyDataSetChanged();
                            rvItemsGrid.getAdapter().notifyItemRangeChanged(0, adapter.getListOfItems().size());

                            if (adapter.getListOfItems().size() > 0)
                            {
                                rvItemsGrid.setVisibility(RecyclerView.VISIBLE);
                                noResultsTextView1.setVisibility(TextView.GONE);
                                noResultsTextView2.setVisibility(TextView.GONE);
                                showAskOffer(false);
                                noResultsVibrationPerformed = false;
                                ((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).setPendingScroll(0, 0);
                            } else
                            {
                                // Vibrates only when the query grew and no vibration has happened
                                // since the last non-empty result, so typing further into a
                                // no-results query does not repeat it.
                                if (currentSearchQuery.length() > previousSearchQuery.length() && !noResultsVibrationPerformed)
                                {
                                    noResultsVibrationPerformed = true;
                                    Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                                    // Vibration lasts 350 milliseconds.
                                    v.vibrate(350);
                                }
                                rvItemsGrid.setVisibility(RecyclerView.GONE);
                                noResultsTextView1.setText(getResources().getString(R.string.noResultsHeader));
                                noResultsTextView2.setText(getResources().getString(R.string.noResultsMainText));
                                noResultsTextView1.setVisibility(TextView.VISIBLE);
                                noResultsTextView2.setVisibility(TextView.VISIBLE);
                                // With no results, the list is hidden and the ask offer is shown
                                // in its place.
                                showAskOffer(true);
                            }
                            itemListAdapterReady = true;
                        }
                    }
                });

            }
            return null;
        }
    }

    public enum AdNetworkType
    {
        antAdmob, antTapForTap, antAdWhirl
    }

}
