/*
 * Loads list items for a search on a background thread. It merges abbreviation rows from three
 * tables of a shared database adapter and sorts them by ID1, then by abbreviation. When the phrase
 * has at least two non-space characters, it filters and ranks those rows with regular expressions
 * and records where the matches fall. Each search result is saved newest first in a shared cache
 * of up to 15 entries, and a later search whose phrase extends a cached one starts from that
 * cached list instead of querying the tables again. Both adapters and the cache singleton are
 * touched only inside synchronized blocks on their guard objects.
 */
package eu.ixtetro.LocalDB;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.util.Pair;

import eu.ixtetro.ICDinsets.DBadapter;
import eu.ixtetro.ICDinsets.Utils;
import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.ListItem.ICDinsetItem;
import eu.ixtetro.NativeMedAbbrev.DatabaseAdapterStat;
import eu.ixtetro.NativeMedAbbrev.Triple;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loader lifecycle overrides keep one delivered list in mLastDataList and clear any list that
 * is replaced, cancelled or reset, so each result list is used by at most one consumer at a time.
 */
public class MyLoader extends AsyncTaskLoader<List<BaseItem>> {

    /**
     * Values returned by getQueryCategory and used as switch cases in buildList and
     * checkIfCanReuseListCache.
     */
    private final int MULTI_WORD_QUERY = 1;
    private final int SIMPLE_QUERY = 2;
    /**
     * Selects what buildList returns: FULL_LIST_CURSOR_CACHE returns the sorted table rows, and
     * CURSOR_CACHE returns a copy of the newest cache entry.
     */
    private final int FULL_LIST_CURSOR_CACHE = 1;
    private final int CURSOR_CACHE = 2;
    /**
     * Maximum number of cached searches; once a new entry pushes the count past this, the oldest
     * entry at the end is removed.
     */
    private final int LAST_SEARCH_CACHE_SIZE = 15;

    /**
     * The list most recently handed to deliverResult; it is redelivered on start and cleared when
     * replaced or reset.
     */
    private List<BaseItem> mLastDataList;
    private String searchPhrase;
    private boolean onlyInAbbrevs = false;
    /**
     * Working copy of the shared search cache. Each entry holds the abbreviations-only flag, the
     * phrase, and the ranked result list, with index 0 the newest. It is written back to the
     * singleton at the end of buildList.
     */
    private List<Triple<Boolean, String, List<BaseItem>>> lastSearchCache = null;
    /**
     * Only element 0 is read; the value "abbrevsOnly" restricts matching to the abbreviation part.
     */
    private String[] searchOptions;

    /**
     * Leaves searchPhrase and lastSearchCache unset. Each construction re-runs Init and Open on
     * both adapters under their guards.
     */
    public MyLoader(Context context) {
        super(context);

        mLastDataList = null;

        // Init takes the language string from resources, so the adapters are set up for the
        // current locale before any query.
        synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
            DatabaseAdapterStat.Init(context, context.getResources().getString(R.string.language));
            DatabaseAdapterStat.Instance().Open();
        }

        synchronized (DBadapter.DBadapterGuard) {
            DBadapter.Init(context, context.getResources().getString(R.string.language));
            DBadapter.Instance().Open();
        }
    }

    /**
     * The two-argument constructor takes a copy of the shared cache under its guard. buildList can
     * then insert and trim entries without holding that lock until it writes the list back.
     */
    public MyLoader(Context context, String searchPhrase, String[] searchOptions) {
        super(context);

        mLastDataList = null;
        this.searchPhrase = searchPhrase;
        this.searchOptions = searchOptions;
        // A new list is used so that edits made here do not change the singleton's list directly.
        lastSearchCache = new ArrayList<>();
        synchronized (LastSearchCache.LastSearchCacheGuard) {
            lastSearchCache.addAll(LastSearchCache.getInstance().getList());
        }

        synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
            DatabaseAdapterStat.Init(context, context.getResources().getString(R.string.language));
            DatabaseAdapterStat.Instance().Open();
        }

        synchronized (DBadapter.DBadapterGuard) {
            DBadapter.Init(context, context.getResources().getString(R.string.language));
            DBadapter.Instance().Open();
        }
    }

    /**
     * Runs on the loader's worker thread; all database queries and regex work happen inside
     * buildList.
     */
    @Override
    public List<BaseItem> loadInBackground() {
        return buildList();
    }

    @Override
    public void deliverResult(List dataList) {
        // A result that arrives after reset has no consumer, so it is cleared and dropped.
        if (isReset()) {
            emptyDataList(dataList);
            return;
        }

        List<BaseItem> oldDataList = mLastDataList;
        mLastDataList = dataList;

        // While stopped, the list is still kept in mLastDataList; onStartLoading redelivers it
        // later.
        if (isStarted())
            super.deliverResult(dataList);

        // The identity check stops the list just delivered from being cleared when the same object
        // is delivered again.
        if (oldDataList!=null && oldDataList != dataList && oldDataList.size() > 0) {
            emptyDataList(oldDataList);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mLastDataList != null)
            deliverResult(mLastDataList);

        if (takeContentChanged() || mLastDataList == null || mLastDataList.size() == 0)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load; its result then goes to onCanceled and is cleared
        // there.
        cancelLoad();
    }

    @Override
    public void onCanceled(List dataList) {
        if (dataList != null && dataList.size() > 0) {
            emptyDataList(dataList);
        }
    }

    @Override
    protected void onReset (){
        super.onReset();
        onStopLoading();

        if (mLastDataList != null && mLastDataList.size() > 0) {
            emptyDataList(mLastDataList);
        }
        mLastDataList = null;
    }

    /**
     * Empties the given list in place, which also empties it for anyone else holding that same
     * list object; null and empty lists are ignored.
     */
    private void emptyDataList(List dataList) {
        if (dataList!=null && dataList.size() > 0) {
            dataList.clear();
        }
    }

    /**
     * Runs two paths. With fewer than two non-space characters, it returns all rows sorted.
     * Otherwise it picks a starting list (cached or freshly merged), ranks it by query category,
     * and stores the ranked list at cache index 0. It returns a copy of that entry, with the ICD
     * inset item first when one was found.
     */
    private List<BaseItem> buildList() {
        Cursor allFromICDTableCs;
        Cursor allFromOwnAbbrevsTableCs;
        Cursor allFromDloadedAbbrevsTableCs;
        List<BaseItem> mergedAbbrevsList = new ArrayList<>();

        // Stays FULL_LIST_CURSOR_CACHE for an empty or one-character phrase (spaces ignored); for
        // example, " a " keeps the full list.
        int whatToReturn = FULL_LIST_CURSOR_CACHE;

        // Removing spaces before measuring means "a b" counts as two characters and is searched,
        // while "  " is not.
        if (!(searchPhrase.replace(" ", "").isEmpty() || searchPhrase.replace(" ", "").length() == 1)) {
            whatToReturn = CURSOR_CACHE;

            // onlyInAbbrevs is a field, so it is reset on every search; checkIfCanReuseListCache
            // reads it to match only entries cached in the same mode.
            if (searchOptions != null && searchOptions[0] != null && searchOptions[0].equals("abbrevsOnly")) {
                onlyInAbbrevs = true;
            } else {
                onlyInAbbrevs = false;
            }

            // A non-negative index means an earlier phrase is a prefix of this one, so its ranked
            // list already holds every candidate this search can match.
            int reuseTripleIndex = checkIfCanReuseListCache(searchPhrase);

            // No reusable entry: each table cursor is fetched under the adapter guard and
            // converted outside it. cursorToListItemsList closes each cursor after reading it.
            if (reuseTripleIndex < 0) {
                synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                    allFromICDTableCs = DatabaseAdapterStat.Instance().getAllAbbrevsFromICDTable();
                }

                mergedAbbrevsList.addAll(cursorToListItemsList(allFromICDTableCs));

                synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                    allFromOwnAbbrevsTableCs = DatabaseAdapterStat.Instance().getAllAbbrevsFromOwnAbbrevsTable();
                }

                mergedAbbrevsList.addAll(cursorToListItemsList(allFromOwnAbbrevsTableCs));

                synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                    allFromDloadedAbbrevsTableCs = DatabaseAdapterStat.Instance().getAllAbbrevsFromDloadedAbbrevsTable();
                }

                mergedAbbrevsList.addAll(cursorToListItemsList(allFromDloadedAbbrevsTableCs));

                // Sorts by ID1 ascending, then by abbreviation text. Comparing with < and > avoids
                // the overflow that subtracting IDs could cause. The casts hold because every row
                // is built as an AbbrevItem.
                Collections.sort(mergedAbbrevsList, new Comparator<BaseItem>() {
                    @Override
                    public int compare(BaseItem item1, BaseItem item2) {

                        if (((AbbrevItem) item1).ID1 < ((AbbrevItem) item2).ID1) {
                            return -1;
                        } else if (((AbbrevItem) item1).ID1 > ((AbbrevItem) item2).ID1) {
                            return 1;
                        } else {
                            return ((AbbrevItem) item1).getAbbrev().compareTo(((AbbrevItem) item2).getAbbrev());
                        }
                    }
                });
            } else {
                // Starts from a copy of the cached list, so the ranking below builds new lists and
                // never reorders the cached one.
                mergedAbbrevsList = new ArrayList<>();
                mergedAbbrevsList.addAll(lastSearchCache.get(reuseTripleIndex).getThird());
            }

            // Abbreviations-only searches always use the simple ranking, whatever the phrase
            // shape.
            switch (onlyInAbbrevs ? SIMPLE_QUERY : getQueryCategory(searchPhrase)){
                case MULTI_WORD_QUERY:
                    // Splits on runs of spaces. A leading space yields an empty first word, which
                    // is skipped below.
                    String[] queryWords = searchPhrase.split(" +");
                    List<Pair<Pattern, Pattern>> listOfPatterns = new ArrayList<>();
                    for (String element : queryWords ) {
                        // Non-word characters are removed, accented letters kept, so each word
                        // becomes a plain token before the diacritic classes are added.
                        element = element.replaceAll("(?U)\\W+", "");
                        if (element.isEmpty()) {
                            continue;
                        }
                        // The first pattern decides whether an item matches: the word must appear
                        // at the start of the text or right after non-word characters, which is a
                        // word start. The second pattern finds every occurrence of the word for
                        // highlighting.
                        listOfPatterns.add(Pair.create(Pattern.compile("(?i)((^\\W*" + changeDiacritics(element) + ".*)|(^.*\\W+" + changeDiacritics(element) + ".*))"),
                                Pattern.compile("(?i)(" + changeDiacritics(element) + ")")));
                    }

                    // Items matching more query words go to earlier lists
                    List<List<BaseItem>> listOfLists = new ArrayList<>();

                    // One bucket per query word, which is at least as many as there are patterns.
                    // Buckets beyond the pattern count stay empty.
                    for (int i = 0; i < queryWords.length; i++) {
                        listOfLists.add(new ArrayList<BaseItem>());
                    }

                    for (BaseItem item : mergedAbbrevsList) {
                        AbbrevItem abbrevItem = (AbbrevItem) item;
                        int counter = 0;
                        String highlightString = "";

                        for (Pair<Pattern, Pattern> pair : listOfPatterns) {

                            // Items are matched against "abbrev|explanation", so highlight offsets
                            // refer to positions in that joined string.
                            if (pair.first!=null && pair.first.matcher(abbrevItem.getAbbrev() + "|" + abbrevItem.getExplanation()).find()) {
                                counter++;

                                if (pair.second!=null) {
                                    Matcher matcher = pair.second.matcher(abbrevItem.getAbbrev() + "|" + abbrevItem.getExplanation());
                                    while (matcher.find()) {
                                        // Offsets are appended as "<start;end>". For the query
                                        // "abc xy" and the item "ABC|x abc", only "abc" matches,
                                        // giving "<0;3><6;9>".
                                        highlightString = highlightString + "<" + String.valueOf(matcher.start()) + ";" + String.valueOf(matcher.end()) + ">";
                                    }
                                }
                            }
                        }

                        if (counter > 0) {
                            abbrevItem.setHighlightString(highlightString);
                            // Bucket index = patterns − matches. With 2 patterns, an item matching
                            // both goes to bucket 0 and one matching one goes to bucket 1. Items
                            // matching none are dropped, as is every item when no pattern was
                            // built.
                            listOfLists.get((counter-listOfPatterns.size())*-1).add(abbrevItem);
                        }
                    }

                    List<BaseItem> mergedList = new ArrayList<>();

                    for (List<BaseItem> list : listOfLists) {
                        mergedList.addAll(list);
                    }

                    mergedAbbrevsList = mergedList;

                    // On this path the phrase has at least two non-space characters, so this check
                    // always passes. Index 0 therefore always holds the current result when
                    // CURSOR_CACHE reads it.
                    if (searchPhrase.length() > 1) {
                        Triple<Boolean, String, List<BaseItem>> trip = new Triple<>();
                        trip.setFirst(onlyInAbbrevs);
                        trip.setSecond(searchPhrase);
                        trip.setThird(mergedAbbrevsList);
                        // Newest first: inserting at 0 keeps the reuse search's tie rule and the
                        // returned entry at the front.
                        lastSearchCache.add(0, trip);

                        // Only one entry is added per search, so removing one from the end keeps
                        // the size at most LAST_SEARCH_CACHE_SIZE.
                        if (lastSearchCache.size() > LAST_SEARCH_CACHE_SIZE) {
                            lastSearchCache.remove(lastSearchCache.size() - 1);
                        }
                    }
                    break;

                // Ranks by the first tier that matches. Tier 1: the phrase starts the
                // abbreviation. Tier 2: the explanation starts with it. Tier 3: it follows a
                // character that is not an ASCII letter after the '|'. Tier 4: it appears anywhere
                // after the '|'. Tiers 5 and 6 are looser forms of the phrase built separately.
                case SIMPLE_QUERY:
                    // "fraza" is a placeholder replaced by the escaped search phrase
                    Pair<String, String> regex1 = Pair.create("(?i)(^fraza(.)*\\|)", "(?i)(^fraza)");
                    Pair<String, String> regex2 = Pair.create("(?i)((.)*\\|fraza(.)*)", "(?i)(fraza)");
                    Pair<String, String> regex3 = Pair.create("(?i)(^(.)*\\|(.)*[^A-Z^a-z]fraza(.)*)", "(?i)(fraza)");
                    Pair<String, String> regex4 = Pair.create("(?i)(^(.)*\\|(.)*fraza(.)*)", "(?i)(fraza)");

                    // In abbreviations-only mode, the explanation tiers 2 and 4 are removed. Tier
                    // 3 becomes the phrase anywhere before a '|'.
                    if (onlyInAbbrevs) {
                        regex2 = null;
                        regex3 = Pair.create("(?i)(\\W*fraza.*\\|.*)", "(?i)(fraza)");
                        regex4 = null;
                    }

                    // Tier 5 is null when the phrase has only ASCII letters and digits. Tier 6
                    // always gets a pattern here.
                    Pair<String, String> regex5 = prepareRegex5(searchPhrase);
                    Pair<String, String> regex6 = prepareRegex6(searchPhrase);

                    Pattern pattern1 = Pattern.compile(regex1.first.replace("fraza", changeDiacritics(escapeSigns(searchPhrase))));
                    Pattern highlight1 = Pattern.compile(regex1.second.replace("fraza", changeDiacritics(escapeSigns(searchPhrase))));
                    Pattern pattern2 = null;
                    Pattern highlight2 = null;

                    if (regex2!=null) {
                        pattern2 = Pattern.compile(regex2.first.replace("fraza", changeDiacritics(escapeSigns(searchPhrase))));
                        highlight2 = Pattern.compile(regex2.second.replace("fraza", changeDiacritics(escapeSigns(searchPhrase))));
                    }

                    Pattern pattern3 = Pattern.compile(regex3.first.replace("fraza", changeDiacritics(escapeSigns(searchPhrase))));
                    Pattern highlight3 = Pattern.compile(regex3.second.replace("fraza", changeDiacritics(escapeSigns(searchPhrase))));
                    Pattern pattern4 = null;
                    Pattern highlight4 = null;

                    if (regex4!=null) {
                        pattern4 = Pattern.compile(regex4.first.replace("fraza", changeDiacritics(escapeSigns(searchPhrase))));
                        highlight4 = Pattern.compile(regex4.second.replace("fraza", changeDiacritics(escapeSigns(searchPhrase))));
                    }

                    Pattern pattern5 = null;
                    Pattern pattern6 = null;
                    Pattern highlight5 = null;
                    Pattern highlight6 = null;

                    // Tier 5 is skipped in abbreviations-only mode. Tier 6 is kept.
                    if (regex5!=null && !onlyInAbbrevs) {
                        pattern5 = Pattern.compile(regex5.first);
                        highlight5 = Pattern.compile(regex5.second);
                    }

                    if (regex6!=null) {
                        pattern6 = Pattern.compile(regex6.first);
                        highlight6 = Pattern.compile(regex6.second);
                    }

                    // One list per tier; they are concatenated in tier order after the scan.
                    List<BaseItem> sortedMergedAbbrevsList = new ArrayList<>();
                    List<BaseItem> pattern1List = new ArrayList<>();
                    List<BaseItem> pattern2List = new ArrayList<>();
                    List<BaseItem> pattern3List = new ArrayList<>();
                    List<BaseItem> pattern4List = new ArrayList<>();
                    List<BaseItem> pattern5List = new ArrayList<>();
                    List<BaseItem> pattern6List = new ArrayList<>();

                    // The else-if chain puts each item in at most one tier, the highest it
                    // matches, and drops items that match none. Each tier uses its own highlight
                    // pattern for offsets.
                    for (BaseItem item : mergedAbbrevsList) {
                        AbbrevItem item1 = (AbbrevItem) item;
                        String highlightString = "";

                        // Tier 1's highlight is anchored with ^, so it marks at most the leading
                        // occurrence. The other tiers mark every occurrence of the phrase.
                        if (pattern1 != null && pattern1.matcher(item1.getAbbrev() + "|" + item1.getExplanation()).find()) {
                            Matcher matcher = highlight1.matcher(item1.getAbbrev() + "|" + item1.getExplanation());
                            while (matcher.find()) {
                                highlightString = highlightString + "<" + String.valueOf(matcher.start()) + ";"  + String.valueOf(matcher.end()) + ">";
                            }

                            item1.setHighlightString(highlightString);
                            pattern1List.add(item1);
                        } else if (regex2!=null && pattern2 != null && pattern2.matcher(item1.getAbbrev()+"|"+item1.getExplanation()).find()) {
                            Matcher matcher = highlight2.matcher(item1.getAbbrev()+"|"+item1.getExplanation());
                            while (matcher.find()) {
                                highlightString = highlightString + "<" + String.valueOf(matcher.start()) + ";"  + String.valueOf(matcher.end()) + ">";
                            }

                            item1.setHighlightString(highlightString);
                            pattern2List.add(item1);
                        } else if (pattern3 != null && pattern3.matcher(item1.getAbbrev() + "|" + item1.getExplanation()).find()) {
                            Matcher matcher = highlight3.matcher(item1.getAbbrev()+"|"+item1.getExplanation());
                            while (matcher.find()) {
                                highlightString = highlightString + "<" + String.valueOf(matcher.start()) + ";"  + String.valueOf(matcher.end()) + ">";
                            }

                            item1.setHighlightString(highlightString);
                            pattern3List.add(item1);
                        } else if (regex4!=null && pattern4 != null && pattern4.matcher(item1.getAbbrev()+"|"+item1.getExplanation()).find()) {
                            Matcher matcher = highlight4.matcher(item1.getAbbrev()+"|"+item1.getExplanation());
                            while (matcher.find()) {
                                highlightString = highlightString + "<" + String.valueOf(matcher.start()) + ";"  + String.valueOf(matcher.end()) + ">";
                            }

                            item1.setHighlightString(highlightString);
                            pattern4List.add(item1);
                        } else if (regex5!=null && pattern5 != null && pattern5.matcher(item1.getAbbrev()+"|"+item1.getExplanation()).find()) {
                            Matcher matcher = highlight5.matcher(item1.getAbbrev()+"|"+item1.getExplanation());
                            while (matcher.find()) {
                                highlightString = highlightString + "<" + String.valueOf(matcher.start()) + ";"  + String.valueOf(matcher.end()) + ">";
                            }

                            item1.setHighlightString(highlightString);
                            pattern5List.add(item1);
                        } else if (regex6!=null && pattern6 != null && pattern6.matcher(item1.getAbbrev()+"|"+item1.getExplanation()).find()) {
                            Matcher matcher = highlight6.matcher(item1.getAbbrev()+"|"+item1.getExplanation());
                            while (matcher.find()) {
                                highlightString = highlightString + "<" + String.valueOf(matcher.start()) + ";"  + String.valueOf(matcher.end()) + ">";
                            }

                            item1.setHighlightString(highlightString);
                            pattern6List.add(item1);
                        }
                    }

                    // Concatenation order sets the ranking: all tier 1 items first, then tier 2,
                    // and so on. Within a tier, items keep the order of the starting list.
                    sortedMergedAbbrevsList.addAll(pattern1List);
                    sortedMergedAbbrevsList.addAll(pattern2List);
                    sortedMergedAbbrevsList.addAll(pattern3List);
                    sortedMergedAbbrevsList.addAll(pattern4List);
                    sortedMergedAbbrevsList.addAll(pattern5List);
                    sortedMergedAbbrevsList.addAll(pattern6List);

                    mergedAbbrevsList = sortedMergedAbbrevsList;

                    // The condition always holds on this path, for the same reason as in the
                    // multi-word branch.
                    if (searchPhrase.length() > 1) {
                        Triple<Boolean, String, List<BaseItem>> trip = new Triple<>();
                        trip.setFirst(onlyInAbbrevs);
                        trip.setSecond(searchPhrase);
                        trip.setThird(mergedAbbrevsList);
                        lastSearchCache.add(0, trip);

                        if (lastSearchCache.size() > LAST_SEARCH_CACHE_SIZE) {
                            lastSearchCache.remove(lastSearchCache.size() - 1);
                        }
                    }
                    break;
            }
        } else {
            // Short-phrase path: rebuilds the full merged and sorted list. It neither reads nor
            // adds cache entries.
            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                allFromICDTableCs = DatabaseAdapterStat.Instance().getAllAbbrevsFromICDTable();
            }

            mergedAbbrevsList.addAll(cursorToListItemsList(allFromICDTableCs));

            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                allFromOwnAbbrevsTableCs = DatabaseAdapterStat.Instance().getAllAbbrevsFromOwnAbbrevsTable();
            }

            mergedAbbrevsList.addAll(cursorToListItemsList(allFromOwnAbbrevsTableCs));

            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                allFromDloadedAbbrevsTableCs = DatabaseAdapterStat.Instance().getAllAbbrevsFromDloadedAbbrevsTable();
            }

            mergedAbbrevsList.addAll(cursorToListItemsList(allFromDloadedAbbrevsTableCs));

            Collections.sort(mergedAbbrevsList, new Comparator<BaseItem>() {
                @Override
                public int compare(BaseItem item1, BaseItem item2) {

                    if (((AbbrevItem) item1).ID1 < ((AbbrevItem) item2).ID1) {
                        return -1;
                    } else if (((AbbrevItem) item1).ID1 > ((AbbrevItem) item2).ID1) {
                        return 1;
                    } else {
                        return ((AbbrevItem) item1).getAbbrev().compareTo(((AbbrevItem) item2).getAbbrev());
                    }

                }
            });

        }

        // The lookup runs on either path, but the item is placed first only in the CURSOR_CACHE
        // result.
        ICDinsetItem icdInsetItem = null;

        if (Utils.isICD10structure(searchPhrase)) {
            synchronized (DBadapter.DBadapterGuard) {
                icdInsetItem = DBadapter.Instance().getIcdInsetItem(searchPhrase);
            }
        }

        // Writes the updated working copy back to the shared cache, so the next loader instance
        // starts from it. It is skipped when the copy is null or empty.
        if (lastSearchCache!=null && !lastSearchCache.isEmpty()) {
            synchronized (LastSearchCache.LastSearchCacheGuard) {
                LastSearchCache.getInstance().setList(lastSearchCache);
            }
        }

        List<BaseItem> listToReturn;
        switch (whatToReturn) {
            case FULL_LIST_CURSOR_CACHE:
                listToReturn = mergedAbbrevsList;
                break;
            case CURSOR_CACHE:
                listToReturn = new ArrayList<>();
                // Copies the newest entry rather than returning it, so adding the inset item and
                // any later clearing leave the cached list unchanged.
                listToReturn.addAll(lastSearchCache.get(0).getThird());
                if (icdInsetItem!=null) {
                    listToReturn.add(0, icdInsetItem);
                }
                break;
            default:
                listToReturn = null;
        }

        return listToReturn;
    }

    /**
     * Turns each cursor row into an AbbrevItem and closes the cursor; an empty cursor gives an
     * empty list. getColumnIndex returns -1 for an absent column, so each optional field is set
     * only when its column exists.
     */
    private List<BaseItem> cursorToListItemsList(Cursor cs) {
        int NameColumn = cs.getColumnIndex("NODE_NAME");
        int AbbrevColumn = cs.getColumnIndex("Abbrev");
        int ExplanationColumn = cs.getColumnIndex("Explanation");
        int keyCol1 = cs.getColumnIndex("ID1");
        int keyCol2 = cs.getColumnIndex("ID2");
        int NodeUrl = cs.getColumnIndex("URL");
        AbbrevItem item;

        List<BaseItem> retValue = new ArrayList<>();
        if (cs.moveToFirst()) {
            do {
                item = new AbbrevItem();
                item.setHighlightString(null);
                if (keyCol1>=0){
                    item.setID1(cs.getInt(keyCol1));
                }

                if (keyCol2>=0){
                    item.setID2(cs.getInt(keyCol2));
                }

                if (NodeUrl>=0){
                    item.setUrl(cs.getString(NodeUrl));
                }

                // A NODE_NAME column is used as the whole "abbrev|explanation" text. Otherwise,
                // the Abbrev and Explanation columns are joined with '|' to the same form.
                if (NameColumn>=0){
                    item.setAbbrevAndExplanation(cs.getString(NameColumn));
                }else{
                    item.setAbbrevAndExplanation(cs.getString(AbbrevColumn)+"|"+cs.getString(ExplanationColumn));
                }

                retValue.add(item);
            } while (cs.moveToNext());
        }
        // Closed on every call, including when the cursor had no rows.
        cs.close();
        return (retValue);
    }

    /**
     * Builds the tier 5 pattern when the phrase contains a character other than an ASCII letter or
     * digit. Letters and digits are copied as they are, and each run of other characters becomes
     * \W*. For example, "a--b" and "a b" both become a\W*b. It returns null when there is no such
     * character.
     */
    private Pair<String, String> prepareRegex5 (String search) {
        String regexpToReturn = "";
        Pair pair = null;

        // matches() must consume the whole string, so the surrounding (.)* lets the special
        // character sit anywhere.
        if ((Pattern.matches("(.)*[^A-Z^a-z^0-9](.)*", search))) {
            boolean specialLast = false;

            // specialLast collapses a run of special characters into a single \W*. The copied
            // characters are only letters and digits, so no regex escaping is needed.
            for (char character : search.toCharArray()) {
                if (!(Pattern.matches("(?i)([A-Za-z0-9])", String.valueOf(character)))) {
                    if (!specialLast) {
                        regexpToReturn = regexpToReturn + "\\W*";
                    }
                    specialLast = true;
                } else {
                    regexpToReturn =   regexpToReturn + String.valueOf(character);
                    specialLast = false;
                }
            }

            // The match pattern requires the phrase at a word start (at the start after optional
            // non-word characters, or after a non-word run) with a '|' after it. The highlight
            // pattern marks each occurrence.
            pair = Pair.create("(?i)((^\\W*" + regexpToReturn + ".*\\|.*)|(^.*\\W+" + regexpToReturn + ".*\\|.*))", "(?i)(" + regexpToReturn + ")");
        }

        return pair;
    }

    /**
     * Builds the tier 6 pattern. A '.' is inserted between each pair of adjacent word characters,
     * and then every run of non-word characters, including those dots, becomes \W*. Trace for
     * "ab-c": "a.b-c" then a\W*b\W*c, which matches "abc", "a.b.c" and "ab-c".
     */
    private Pair<String, String> prepareRegex6 (String search) {
        String regexpToReturn = "";
        Pattern notSpecialSign = Pattern.compile("\\w");

        // The loop starts at 1 and seeds the result with character 0 on its first pass. buildList
        // only calls this with phrases of at least two characters, so the loop always runs.
        for (int i = 1; i < search.length(); i++) {
            String nextCharacter = String.valueOf(search.charAt(i));
            String prevCharacter = String.valueOf(search.charAt(i-1));

            if (i==1) {
                regexpToReturn = prevCharacter;
            }

            if (notSpecialSign.matcher(nextCharacter).find() && notSpecialSign.matcher(prevCharacter).find()) {
                regexpToReturn = regexpToReturn + "." + nextCharacter;
            } else {
                regexpToReturn = regexpToReturn + nextCharacter;
            }
        }
        // In the replacement string, "\\\\W*" yields a literal backslash followed by W*, so the
        // inserted text is the regex token \W*.
        regexpToReturn = regexpToReturn.replaceAll("\\W+", "\\\\W*");

        return Pair.create("(?i)((^\\W*" + regexpToReturn + ".*\\|.*)|(^.*\\W+" + regexpToReturn + ".*\\|.*))", "(?i)(" + regexpToReturn + ")");
    }

    /**
     * Backslashes are escaped first; otherwise the backslashes added for later characters would be
     * doubled again. The result is a literal regex fragment that changeDiacritics then widens.
     */
    private String escapeSigns (String str) {
        String toReturn = str;
        return toReturn
                .replace("\\", "\\\\")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("[", "\\[")
                .replace("{", "\\{")
                .replace("^", "\\^")
                .replace("$", "\\$")
                .replace("|", "\\|")
                .replace("?", "\\?")
                .replace("*", "\\*")
                .replace("+", "\\+")
                .replace(".", "\\.");
    }

    /**
     * Turns the text into a case-insensitive regex fragment in which listed letters and letter
     * groups become alternations or character classes of variant forms. Each replaceAll works on
     * the output of the one before it. The result is used only inside Pattern.compile.
     */
    private String changeDiacritics(String search) {
        return search
                .replaceAll("(?i)(ss|ß)", "(ss|ß)")
                .replaceAll("(?i)(delta|Δ)", "(delta|Δ)")
                .replaceAll("(?i)(sigma|Σ)", "(sigma|Σ)")
                .replaceAll("(?i)(psi|Ψ)", "(psi|Ψ)")
                .replaceAll("(?i)(oe|œ)", "(oe|œ)")
                .replaceAll("(?i)(alpha|α)", "(alpha|α)")
                .replaceAll("(?i)(gamma|γ)", "(gamma|γ)")
                .replaceAll("(?i)(beta|β)", "(beta|β)")
                .replaceAll("(?i)(a)", "[aą]")
                .replaceAll("(?i)(a)", "[aąäàâáāÅ]")
                .replaceAll("(?i)(e)", "[eęèêëé]")
                .replaceAll("(?i)(z)", "[zżź]")
                .replaceAll("(?i)(c)", "[cćç\u0546]")
                .replaceAll("(?i)(l)", "[lł]")
                .replaceAll("(?i)(o)", "[oóöôòõō]")
                .replaceAll("(?i)(s)", "[sś\u0548]")
                .replaceAll("(?i)(n)", "[nńñ]")
                .replaceAll("(?i)(u)", "[uüûùüú]")
                .replaceAll("(?i)(i)", "[iîïìí]")
                .replaceAll("(?i)(y)", "[yÿý]")
                .replaceAll("(?i)(p)", "[p\u0547]")
                .replaceAll("(?i)(x)", "[x\u0549]");
    }

    /**
     * MULTI_WORD_QUERY needs a space, at least two parts after splitting on runs of spaces, and
     * one part with at least three characters left after removing non-word characters. For
     * example, "abc d" is multi-word and "ab cd" is simple.
     */
    private int getQueryCategory(String query) {
        if (query.contains(" ")) {
            String[] split = query.split(" +");
            // split drops trailing empty strings, so "abc " yields one part and stays simple. A
            // leading space yields an empty first part, so " abc" counts as two parts.
            if (split.length>1) {
                for (String s : split) {
                    if (s.replaceAll("\\W+","").length()>=3) {
                        return MULTI_WORD_QUERY;
                    }
                }
            }
        }

        return SIMPLE_QUERY;
    }

    /**
     * Only phrases cached in the same search mode count. In the simple case, picks the longest
     * cached phrase of the same category that is a prefix of searchText. In the multi-word case,
     * the word counts must match, every cached word must be a prefix of the current word at the
     * same position, and the score is the sum of their lengths. For example, current "abc de"
     * against cached "ab d" scores 2 + 1 = 3, and against "ab x" scores 0. When scores tie, the
     * earlier (newer) entry wins.
     */
    private int checkIfCanReuseListCache(String searchText) {
        int commonSigns = 0;
        int comSigns;
        int currentIndex = -1;
        int indexToReturn = -1;
        // The category comes from the phrase alone, even in abbreviations-only mode, where
        // buildList always ranks with the simple tiers.
        int category = getQueryCategory(searchText);

        switch (category) {
            case MULTI_WORD_QUERY:
                String[] currentQueryWords = searchText.split(" +");
                String[] previousQueryWords;
                for (Triple<Boolean, String, List<BaseItem>> triple : lastSearchCache) {
                    currentIndex++;
                    // An entry is considered only if it was made in the same mode and its phrase
                    // has the same category, so a multi-word list is never reused for a simple
                    // search.
                    if (triple.getFirst() == onlyInAbbrevs && getQueryCategory(triple.getSecond())==category) {
                        previousQueryWords = triple.getSecond().split(" +");

                        if (previousQueryWords.length == currentQueryWords.length) {
                            comSigns = 0;

                            for (int i = 0; i < currentQueryWords.length; i++) {
                                // An identical word also passes startsWith, so repeating a cached
                                // query reuses its list. Any failing word resets the score to 0,
                                // which can never beat commonSigns.
                                if (currentQueryWords[i].startsWith(previousQueryWords[i])) {
                                    comSigns += previousQueryWords[i].length();
                                } else {
                                    comSigns = 0;
                                    break;
                                }
                            }

                            if (comSigns > commonSigns) {
                                commonSigns = comSigns;
                                indexToReturn = currentIndex;
                            }
                        }
                    }
                }
                break;

            case SIMPLE_QUERY:
                for (Triple<Boolean, String, List<BaseItem>> triple : lastSearchCache) {
                    currentIndex++;
                    if (triple.getFirst() == onlyInAbbrevs && getQueryCategory(triple.getSecond())==category && searchText.startsWith(triple.getSecond()) && triple.getSecond().length() > commonSigns) {
                        commonSigns =  triple.getSecond().length();
                        indexToReturn = currentIndex;
                    }
                }
                break;
        }

        return indexToReturn;
    }

}
