/*
 * Describes one position in a hierarchical abbreviation list, with up to six numeric levels plus
 * the entry's code and name, and carries it between activities. saveTo writes the position into an
 * Intent or Bundle under the var* keys, and loadFrom reads it back. The search keyword, favourite
 * value and exact-search flag are static, so every instance shares them and they travel with
 * whichever instance is saved. The span methods turn code and name into styled list text that
 * highlights query matches, and getWhereClause turns the level keys into SQL conditions on columns
 * ID1 to ID6.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import eu.ixtetro.NativeMedAbbrevLib.R;

import java.util.ArrayList;
import java.util.ListIterator;

public class AppState {
    private Context context;
	
	/**
	 * Static search keyword; setKeyword keeps KeywordWithChrVersions equal to it, so getKeyword
	 * returns the same text either way.
	 */
	private static String Keyword = "";
    private static String KeywordWithChrVersions = "";
    public static BrowserMode GlobalMode;

    private static boolean bExactSearch = false;
	/**
	 * Static like the keyword, so loadFrom on any instance overwrites it for all of them.
	 */
	public static int Favourite = 0;
    public int IcdSet;
	public int Section;						    //Poziom 1
	public int Subsection;					    //Poziom 2
	public int Category;	  	    			//Poziom 3
	public int Item;       			        	//Poziom 4
    public int Key5;                            //Poziom 5
    public int Key6;                            //Poziom 6
    public String Code;                         //Kod definicji
    public String Name;                         //Nazwa definicji
    public BrowserMode Mode;
	
	public static	String varIcdSet    = "IcdSet";
	public static	String varSection    = "Section";
	public static	String varSubsection = "Subsection";
	public static	String varCategory 	 = "Category";
	public static	String varItem 		 = "Item";
    public static   String varKey5       = "Key5";
    public static   String varKey6       = "Key6";
	public static	String varSearchedKeyword = "SearchedKeyword";
	public static 	String varFavourite  = "SearchFavourite";
    public static   String varName       = "Name";
    public static   String varCode       = "Code";
	public static   String varMode       = "Mode";

    public static void setKeyword(String keyword) {
        if (keyword == null) {
            AppState.Keyword = "";
        } else {
            AppState.Keyword = keyword;
        }

        AppState.KeywordWithChrVersions = AppState.Keyword;
    }

    public static String getKeyword(boolean includeChrVersions) {
        return  ( includeChrVersions ? KeywordWithChrVersions : AppState. Keyword );
    }

	/**
	 * Levels start at 0, which IsKeyCodeValid treats as unset; IcdSet starts at -1.
	 */
	AppState(Context contextOfActivity) {
        context = contextOfActivity;
        IcdSet = -1;
        Section = 0;
		Subsection = 0;
		Category = 0;
		Item = 0;
        Key5 = 0;
        Key6 = 0;
        Code = "";
        Name = "";
		Mode = BrowserMode.bmNormal;
	}
	
	/**
	 * Copies only instance fields and shares the same context; the static keyword, favourite and
	 * mode values need no copying.
	 */
	AppState(AppState copyFrom) {
        context = copyFrom.context;
        IcdSet = copyFrom.IcdSet;
		Section = copyFrom.Section;
		Subsection = copyFrom.Subsection;
		Category = copyFrom.Category;
		Item = copyFrom.Item;
        Key5 = copyFrom.Key5;
        Key6 = copyFrom.Key6;
        Name = copyFrom.Name;
		Mode = copyFrom.Mode;
        Code = copyFrom.Code;
	}
	
	/**
	 * Writes Key5 and Key6 too, as saveTo(Bundle) does.
	 */
	public void saveTo(Intent intent) {
		// The keyword written is the plain static one, and Mode goes out as the int from toInt.
		intent.putExtra(varIcdSet, IcdSet);
        intent.putExtra(varSection, Section);
		intent.putExtra(varSubsection, Subsection);
		intent.putExtra(varCategory, Category);
		intent.putExtra(varItem, Item);
        intent.putExtra(varKey5, Key5);
        intent.putExtra(varKey6, Key6);
		intent.putExtra(varSearchedKeyword, Keyword);
		intent.putExtra(varFavourite, Favourite);
        intent.putExtra(varName, Name);
        intent.putExtra(varCode, Code);
        intent.putExtra(varMode, toInt(Mode));
	}

	/**
	 * Maps bmNormal, bmFavourite and bmSearch to 0, 1 and 2, the codes toBrowserMode reads back; a
	 * null mode makes the switch throw NullPointerException.
	 */
	private int toInt(BrowserMode mode) {
        int ret = -1;
		switch (mode) {
			case bmNormal:
				ret = 0;
				break;
			case bmFavourite:
				ret = 1;
				break;
			case bmSearch:
				ret = 2;
				break;
		}
		
		return ret;
	}
	
	/**
	 * Any code other than 0, 1 or 2, such as -1 or a missing key read as 0, yields bmNormal.
	 */
	private BrowserMode toBrowserMode(int mode) {
		BrowserMode ret = BrowserMode.bmNormal;
		switch (mode) {
			case 0:
				ret = BrowserMode.bmNormal;
				break;
			case 1:
				ret = BrowserMode.bmFavourite;
				break;
			case 2:
				ret = BrowserMode.bmSearch;
				break;
		}
		
		return ret;
	}
	
	/**
	 * Key5 and Key6 are written here too, so loadFrom on this bundle restores them.
	 */
	public void saveTo(Bundle bundle) {
        bundle.putInt(varIcdSet, IcdSet);
        bundle.putInt(varSection, Section);
        bundle.putInt(varSubsection, Subsection);
        bundle.putInt(varCategory, Category);
        bundle.putInt(varItem, Item);
        bundle.putInt(varKey5, Key5);
        bundle.putInt(varKey6, Key6);
		bundle.putString(varSearchedKeyword, Keyword);
		bundle.putInt(varFavourite, Favourite);
        bundle.putString(varName, Name);
        bundle.putString(varCode, Code);
		bundle.putInt(varMode, toInt(Mode));
	}

	/**
	 * Absent int keys read as 0 and absent string keys as null. setKeyword turns a null keyword
	 * into an empty string, while Name and Code are stored as read, and getName later maps a null
	 * Name to an empty string.
	 */
	public void loadFrom(Bundle bundle) {
        IcdSet = bundle.getInt(varIcdSet);
        Section = bundle.getInt(varSection);
    	Subsection = bundle.getInt(varSubsection);
    	Category = bundle.getInt(varCategory);
    	Item = bundle.getInt(varItem);
        Key5 = bundle.getInt(varKey5);
        Key6 = bundle.getInt(varKey6);
        setKeyword(bundle.getString(varSearchedKeyword));
    	Favourite = bundle.getInt(varFavourite);
        Name = bundle.getString(varName);
        Code = bundle.getString(varCode);
		Mode = toBrowserMode(bundle.getInt(varMode));
	}
	
	/**
	 * Level keys count as set only when positive, so 0 and negatives both mean absent.
	 */
	public static boolean IsKeyCodeValid(int sKeyFragment) {
		return (sKeyFragment > 0);
	}


    /**
     * Stores the flag globally and returns its argument unchanged.
     */
    public static boolean SearchExact(boolean exact) {
        bExactSearch = exact;
        return exact;
    }

    public static boolean IsExactSearch() {
        return bExactSearch;
    }
	
	/**
	 * Has a side effect: with no Section set, it empties the stored Code before returning it.
	 */
	private String getCode() {
		if (Section == 0)
			Code = "";
		
		return Code;
	}
	
	private String getName() {
        if (Name == null || (Name.length() == 0))
            return "";
        else
            return Name;
    }

    /**
     * Always empty, so a requested prefix adds only a single leading space to titles.
     */
    private String getPrefix() {
        return "";
    }
	
	public String toString() {
		return toString(true, true);
	}

    public SpannableString abbrevToSpannableString() {

        SpannableString spanTitle = new SpannableString(getCode());


        StyleSpan styleBold = new StyleSpan(android.graphics.Typeface.BOLD);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
        // Size, bold and the abbreviation colour all cover the whole code.
        spanTitle.setSpan(styleSize, 0, getCode().length(), Spanned.SPAN_MARK_MARK);
        spanTitle.setSpan(styleBold,  0, getCode().length(), Spanned.SPAN_MARK_MARK);

        spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.abbrev)), 0, getCode().length(), Spanned.SPAN_MARK_MARK);

        return spanTitle;
    }

    public SpannableString abbrevToSpannableString(ArrayList<Pair> highList) {

        SpannableString spanTitle = new SpannableString(getCode());


        StyleSpan styleBold = new StyleSpan(android.graphics.Typeface.BOLD);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
        spanTitle.setSpan(styleSize, 0, getCode().length(), Spanned.SPAN_MARK_MARK);
        spanTitle.setSpan(styleBold,  0, getCode().length(), Spanned.SPAN_MARK_MARK);

        spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.abbrev)), 0, getCode().length(), Spanned.SPAN_MARK_MARK);

        // Each pair gives a start and end offset, read through toString and Integer.valueOf. Both
        // must parse as integers and lie within the code, or setSpan throws. Highlight spans are
        // added after the base colour span.
        ListIterator<Pair> highListIterator = highList.listIterator();
        while (highListIterator.hasNext()) {
            Pair currentPair = highListIterator.next();
            spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.queryHighlight)), Integer.valueOf(currentPair.first.toString()), Integer.valueOf(currentPair.second.toString()), Spanned.SPAN_MARK_MARK);
        }

        return spanTitle;
    }

    public SpannableString abbrevToSpannableString(String query) {

        SpannableString spanTitle = new SpannableString(getCode());


        StyleSpan styleBold = new StyleSpan(android.graphics.Typeface.BOLD);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
        spanTitle.setSpan(styleSize, 0, getCode().length(), Spanned.SPAN_MARK_MARK);
        spanTitle.setSpan(styleBold,  0, getCode().length(), Spanned.SPAN_MARK_MARK);

        spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.abbrev)), 0, getCode().length(), Spanned.SPAN_MARK_MARK);

        // Case-insensitive prefix test: code "ECG" with query "ec" colours offsets 0 to 2, while
        // query "cg" colours nothing.
        if (getCode().toLowerCase().startsWith(query.toLowerCase())) {
            spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.queryHighlight)), 0, query.length(), Spanned.SPAN_MARK_MARK);
        }

        return spanTitle;
    }


    public SpannableString abbrevDefToSpannableString() {

        String abbrevDef = this.getName();
        SpannableString spanTitle = new SpannableString(abbrevDef);

        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
        spanTitle.setSpan(styleSize, 0, getName().length(), Spanned.SPAN_MARK_MARK);

        spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.abbrevDefinition)), 0, getName().length(), Spanned.SPAN_MARK_MARK);


        return spanTitle;
    }

    public SpannableString abbrevDefToSpannableString(ArrayList<Pair> highList) {

        String abbrevDef = this.getName();
        SpannableString spanTitle = new SpannableString(abbrevDef);

        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
        spanTitle.setSpan(styleSize, 0, getName().length(), Spanned.SPAN_MARK_MARK);

        spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.abbrevDefinition)), 0, getName().length(), Spanned.SPAN_MARK_MARK);

        // Same offset rules as the code variant, applied to the name text.
        for (Pair pair: highList) {
            spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.queryHighlight)), Integer.valueOf(pair.first.toString()), Integer.valueOf(pair.second.toString()), Spanned.SPAN_MARK_MARK);
        }

        return spanTitle;
    }



    public SpannableString abbrevDefToSpannableString(String query) {

        String abbrevDef = this.getName();
        SpannableString spanTitle = new SpannableString(abbrevDef);

        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
        spanTitle.setSpan(styleSize, 0, getName().length(), Spanned.SPAN_MARK_MARK);

        spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.abbrevDefinition)), 0, getName().length(), Spanned.SPAN_MARK_MARK);

        // Each space-separated word that starts with the query gets its first query.length()
        // characters highlighted, and startIndex advances by the word length plus one for the
        // space. For "acute renal failure" and query "re", the words begin at 0, 6 and 12, so
        // offsets 6 to 8 are coloured. Runs of spaces give empty words, which still advance by one
        // and keep the offsets aligned.
        String[] abbrevParts = abbrevDef.split(" ");

        int startIndex = 0;
        for(String abbrevPart: abbrevParts) {
            if (abbrevPart.toLowerCase().startsWith(query.toLowerCase())) {
                spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.queryHighlight)), startIndex, startIndex+query.length(), Spanned.SPAN_MARK_MARK);
            }

            startIndex += abbrevPart.length() + 1;
        }

        return spanTitle;
    }






    /**
     * Builds an optional prefix plus space, then the code, then optionally a space and the name,
     * and enlarges and bolds the part starting at startPos.
     */
    public SpannableString toSpannableString(boolean WithSetPrefix, boolean WithTextName, boolean LargerName, boolean urlActive) {

        String prefix = getPrefix();
        String code = getCode();
        String title = "";

        if (WithSetPrefix)
            title += prefix + " ";

        title += code;

        if (WithTextName)
            title += " " + getName();

        SpannableString spanTitle = new SpannableString(title);


        StyleSpan styleBold = new StyleSpan(android.graphics.Typeface.BOLD);

        RelativeSizeSpan styleSize;

        // Entries without a Subsection get double size, deeper ones one and a half.
        if (Subsection == 0)
            styleSize = new RelativeSizeSpan(2.0f);
        else
            styleSize = new RelativeSizeSpan(1.5f);


        int startPos = -1, endPos = -1;

        // Size and bold start after the prefix when it is shown
        if (WithSetPrefix)
            startPos = prefix.length();

        if (startPos == -1)
            startPos = 0;

        // The span reaches one character past the code length from startPos. With no prefix, code
        // "ECG" and name "Heart", the title "ECG Heart" is styled over offsets 0 to 4. With the
        // prefix, the title " ECG Heart" is also styled over 0 to 4, covering the space and "ECG",
        // because the prefix itself is empty.
        endPos = Math.min(startPos + 1 + code.length(), title.length());

        if (endPos == -1)
            endPos = title.length();

        spanTitle.setSpan(styleSize, startPos, endPos, Spanned.SPAN_MARK_MARK);

        // LargerName stretches only the bold span to the end, leaving the size span on the code.
        if (LargerName)
            endPos = title.length();

        spanTitle.setSpan(styleBold,  startPos, endPos, Spanned.SPAN_MARK_MARK);

        return spanTitle;
    }
	
	/**
	 * Same text layout as toSpannableString without styling; the no-argument toString asks for
	 * both parts, giving a space, the code, a space and the name.
	 */
	public String toString(boolean WithSetPrefix, boolean WithTextName) {
		String Path = "";

        if (WithSetPrefix)
            Path = getPrefix() + " ";

        Path += getCode();


        if (WithTextName)
            Path += " " + getName();

		return Path;
	}
	
	/**
	 * Each level key that is set, or every level when ForAllKeyFields is true, adds an equality on
	 * a column from ID1 to ID6, joined with "and"; a non-empty sPrefix gets a dot appended.
	 * Section 3, Subsection 5 and prefix "t" give " t.ID1 = 3 and t.ID2 = 5".
	 */
	public String getWhereClause(boolean ForAllKeyFields, String sPrefix) {
        String WhereClause = "";

        if (sPrefix != null && sPrefix.length() > 0)
            sPrefix += ".";

		if ( IsKeyCodeValid(Section) || ForAllKeyFields )
			WhereClause = " " + sPrefix + "ID1 = " + Section;

        if ( IsKeyCodeValid(Subsection) || ForAllKeyFields )
			WhereClause += " and " + sPrefix + "ID2 = " + Subsection;

        if ( IsKeyCodeValid(Category) || ForAllKeyFields )
			WhereClause += " and " + sPrefix + "ID3 = " + Category;

        if ( IsKeyCodeValid(Item) || ForAllKeyFields )
			WhereClause += " and " + sPrefix + "ID4 = " + Item;

        if ( IsKeyCodeValid(Key5) || ForAllKeyFields )
            WhereClause += " and " + sPrefix + "ID5 = " + Key5;

        if ( IsKeyCodeValid(Key6) || ForAllKeyFields )
            WhereClause += " and " + sPrefix + "ID6 = " + Key6;

        return WhereClause;
	}


    /**
     * Returns 20 when Section is set and 19 otherwise; it returns no other value.
     */
    public int getNodeType() {

        int NodeType = 19;

        if (IsKeyCodeValid(Section)) {
            NodeType = 20;
        }

        return NodeType;
    }

	/**
	 * Works on a copy, so this state is untouched. Since getNodeType returns only 19 or 20, a set
	 * Section gives null and an unset one returns the copy unchanged through default.
	 */
	public AppState getParentNode() {
        AppState parent = new AppState(this);

		switch (parent.getNodeType()) {
			case 20:
			case 11:
			case 1:
				parent = null;
				break;
			case 12:
			case 2:
				parent.Subsection = 0;
				break;
			case 13:
			case 3:
				parent.Category = 0;
				break;
            case 14:
            case 4:
				parent.Item = 0;
				break;
            case 15:
                parent.Key5 = 0;
                break;
            case 16:
                parent.Key6 = 0;
                break;
			default: break;
		}

		return parent;
	}


    /**
     * Gives a column name matching getWhereClause: node type 19 gives ID1 and 20 gives ID2.
     */
    public String getDistinctiveKeyField() {
        String result = "";

        switch (getNodeType()) {
            case 19:
            case 10:
            case 0:
                result =  "ID1";
                break;
            case 20:
            case 11:
            case 1:
                result =  "ID2";
                break;
            case 12:
            case 2:
                result =  "ID3";
                break;
            case 13:
            case 3:
                result =  "ID4";
                break;
            case 14:
                result = "ID5";
                break;
            case 15:
                result = "ID6";
                break;
            default: break;
        }

        return result;
    }


}
