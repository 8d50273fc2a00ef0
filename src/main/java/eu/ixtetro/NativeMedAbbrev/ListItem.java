/*
 * Holds one list entry (key, name, URL, leaf and favourite flags, node type, six hierarchy
 * indices, full-text match statistics with two highlight lists, and a group of abbrevsListAsk
 * display fields) and passes it between components as a Parcelable. writeToParcel and
 * readFromParcel must keep exactly the same field order, because the Parcel carries no field
 * names. CREATOR rebuilds an item through the Parcel constructor, which calls readFromParcel.
 * setKeyAndName splits a combined "key|name" string. getClonedItem returns a copy whose highlight
 * lists can be changed without affecting the source.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import java.util.ArrayList;

public class ListItem implements Parcelable {

	// Kategoria danych CDXX, np. ICD9
	public int IcdSet;
	
	// Key z bazy danych, np. wartość jak w ICD9:I
	public String itemKey;
	
	// Nazwa elementu
	public String itemName;
	
	// Adres URL do informacji o elemencie (zewnętrzny)
	public String itemUrl;
	
	// Czy element jest typu liść?
	public int isLeaf;

	// Czy element jest ulubiony?
	public int isFavourite;
		
	// Typ węzła 
	public int NodeType;
	
	// Indeksy - Section, Category, Node
	public int Section;
	public int Subsection;
	public int Category;
	public int Node;
	public int Key5;
	public int Key6;
	
	// Statystyki dla pełnotekstowego wyszukiwania (liczba użytych słów z całej frazy
	// w probelm oraz obrzeżach, liczba słów w całej frazie).
	// Ile to jest procent (cięte) z całości wpisanej frazy?
	public int howManyWordsFromQueryFoundInAbbrev = 0;
	public int howManyWordsFromQueryFoundInDef = 0;
	public int howManyWordsInAbbrev = 0;
	public int howManyWordsInDefinition = 0;
	public int percentageCoverInAbbrev = 0;
	public int percentageCoverInDefinition = 0;
	
	/**
	 * Each element is a pair of integers. writeToParcel converts each value to text and parses it
	 * back as an int, so writing throws NumberFormatException if an element's toString is not an
	 * integer string. Pairs rebuilt by readFromParcel always hold Integer values.
	 */
	public ArrayList<Pair> abbrevHighlighList = new ArrayList<Pair>();
	public ArrayList<Pair> defHighlighList = new ArrayList<Pair>();
	
	/**
	 * These three strings default to null, and a null written with writeString reads back as null.
	 */
	public String abbrevsListAskSearchContent = null;
	public String abbrevsListAskCurrentAbbrev = null;
	public String abbrevsListAskCredits = null;
	public boolean abbrevsListAskItemExpand = false;
	public int abbrevsListAskItemPosition = -1;
	public int abbrevsListAskItemCandidatePosition = -1;


	// Konstruktor domyślny
	public ListItem() {
	}
	
	// Konstruktor z Parcel
	public ListItem(Parcel in){
		// Field initializers have already run at this point, so both highlight lists exist before
		// readFromParcel clears and refills them.
		readFromParcel(in);
	}
	
	// Metoda kopiująca obiekt do Parcel. 
	// (Obsługa interfejsu Parcelable)
	@Override
	public void writeToParcel(Parcel dest, int flags) {	 
		
		dest.writeInt(IcdSet);
		dest.writeString(itemKey);
		dest.writeString(itemName);
		dest.writeString(itemUrl);
		dest.writeInt(isLeaf);
		dest.writeInt(isFavourite);
		dest.writeInt(NodeType);
	    dest.writeInt(Section);
	    dest.writeInt(Subsection);
	    dest.writeInt(Category);
	    dest.writeInt(Node);
	    dest.writeInt(Key5);
	    dest.writeInt(Key6);
	    dest.writeInt(howManyWordsFromQueryFoundInAbbrev);
	    dest.writeInt(howManyWordsFromQueryFoundInDef);
	    dest.writeInt(howManyWordsInAbbrev);
	    dest.writeInt(howManyWordsInDefinition);
	    dest.writeInt(percentageCoverInAbbrev);
	    dest.writeInt(percentageCoverInDefinition);
	    // Both list sizes are written before any pair, so a reader must take both counts first. A
	    // null or empty list is written as size 0 and reads back as an empty list, not null.
	    // Example: 2 abbrev pairs and 1 def pair produce 2, 1, then four ints, then two ints.
	    if (abbrevHighlighList != null && abbrevHighlighList.size() > 0)
	    	dest.writeInt(abbrevHighlighList.size());
	    else
	    	dest.writeInt(0);
	    if (defHighlighList != null && defHighlighList.size() > 0)
	    	dest.writeInt(defHighlighList.size());
	    else
	    	dest.writeInt(0);
	    if (abbrevHighlighList != null && abbrevHighlighList.size() > 0) {
	    	for (Pair pair : abbrevHighlighList) {
	    		dest.writeInt(Integer.valueOf(pair.first.toString()));
	    		dest.writeInt(Integer.valueOf(pair.second.toString()));
	    	}
	    }
	    if (defHighlighList != null && defHighlighList.size() > 0) {
	    	for (Pair pair : defHighlighList) {
	    		dest.writeInt(Integer.valueOf(pair.first.toString()));
	    		dest.writeInt(Integer.valueOf(pair.second.toString()));
	    	}
	    }
	    dest.writeString(this.abbrevsListAskSearchContent);
	    dest.writeString(this.abbrevsListAskCurrentAbbrev);
	    dest.writeString(this.abbrevsListAskCredits);
	    // The boolean is stored as 1 or 0, and readFromParcel treats only 1 as true.
	    if (this.abbrevsListAskItemExpand)
	    	dest.writeInt(1);
	    else
	    	dest.writeInt(0);
	    dest.writeInt(this.abbrevsListAskItemPosition);
	    dest.writeInt(this.abbrevsListAskItemCandidatePosition);
	}
	 
	/**
	 * The platform uses this to rebuild items, and arrays of them, from a Parcel; each item is
	 * built through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ListItem> CREATOR =
	        new Parcelable.Creator<ListItem>() {
	    @Override
	    public ListItem createFromParcel(Parcel in) {
	        return new ListItem(in);
	    }
	 
	    @Override
	    public ListItem[] newArray(int size) {
	        return new ListItem[size];
	    }
	};
	 
	@Override
	public int describeContents() {
	    return 0;
	} 
	 
	// Metoda konstruująca obiekt z Parcel. 
	// (Obsługa interfejsu Parcelable)
	public void readFromParcel(Parcel in) {

		
		IcdSet = in.readInt();
		itemKey = in.readString();
		itemName = in.readString();
		itemUrl = in.readString();
		isLeaf = in.readInt();
		isFavourite = in.readInt();
		NodeType = in.readInt();
	    Section = in.readInt();
	    Subsection = in.readInt();
	    Category = in.readInt();
	    Node = in.readInt();
	    Key5 = in.readInt();
	    Key6 = in.readInt();
	    howManyWordsFromQueryFoundInAbbrev = in.readInt();
	    howManyWordsFromQueryFoundInDef = in.readInt();
	    howManyWordsInAbbrev = in.readInt();
	    howManyWordsInDefinition = in.readInt();
	    percentageCoverInAbbrev = in.readInt();
	    percentageCoverInDefinition = in.readInt();
		// Both counts are read together here to match writeToParcel, which writes both sizes
		// before any pair.
		int abbrevHighlighSize = in.readInt();
		int defHighlighSize = in.readInt();
	    // Each pair is read as two consecutive ints, first then second, and boxed into an Integer
	    // Pair.
	    if (abbrevHighlighSize != 0) {
	    	abbrevHighlighList.clear();
	    	for (int i = 0; i < abbrevHighlighSize; i++) {
	    		int first = in.readInt();
	    		int second = in.readInt();
	    		abbrevHighlighList.add(Pair.create(first, second));
	    	}
	    } else
	    	abbrevHighlighList.clear();
		if (defHighlighSize != 0) {
	    	defHighlighList.clear();
	    	for (int i = 0; i < defHighlighSize; i++) {
	    		int first = in.readInt();
	    		int second = in.readInt();
	    		defHighlighList.add(Pair.create(first, second));
	    	}
	    } else
	    	defHighlighList.clear();
	    this.abbrevsListAskSearchContent = in.readString();
	    this.abbrevsListAskCurrentAbbrev = in.readString();
	    this.abbrevsListAskCredits = in.readString();
	    if (in.readInt() == 1)
	    	this.abbrevsListAskItemExpand = true;
	    else
	    	this.abbrevsListAskItemExpand = false;
	    this.abbrevsListAskItemPosition = in.readInt();
	    this.abbrevsListAskItemCandidatePosition = in.readInt();
	}

	// Getery
	public String getItemKey(){
		return itemKey;
	}

	public String getName(){
		return itemName;
	}

	// Setery
	public void setKeyAndName(String newName) {
		int spacePos;
		
		// Splits at the first '|'. "A00|Cholera" gives key "A00" and name "Cholera", and "a|b|c"
		// gives key "a" and name "b|c". With no '|', indexOf returns -1 and substring(0, -1)
		// throws StringIndexOutOfBoundsException; a null argument throws NullPointerException.
		spacePos = newName.indexOf('|');
		itemKey = newName.substring(0, spacePos);
		itemName = newName.substring(spacePos + 1);
		
	}
	
	
	public void setItemUrl(String newUrl) {
		int spacePos;
		
		if (newUrl == null) {
			itemUrl = null;
		} else {
			// A null URL stays null; otherwise only the text before the first space is kept.
			spacePos = newUrl.indexOf(' ');
			if (spacePos == -1) {
				itemUrl = newUrl;
			} else {
				// Keeps everything before the first space: "abc def" gives "abc". A leading space
				// gives an empty string.
				itemUrl = newUrl.substring(0, spacePos);
			}
		}
		
	}
	
	
	public int getItemLeaf() {
		return isLeaf;
	}

	public void setItemLeaf(int newLeaf) {
		isLeaf = newLeaf;
	}	

	// Czy element jest ulubiony?
	public int getIsFavourite(){
		return isFavourite;
	}
	public void setIsFavourite(int newFavourite) {
		isFavourite = newFavourite;
	}	
	
	public int getSection(){
		return Section;
	}
	public int getCategory(){
		return Category;
	}
	
	public int getSubsection(){
		return Subsection;
	}
	
	public int getNode(){
		return Node;
	}
	public int getKey5(){
		return Key5;
	}
	public int getKey6(){
		return Key6;
	}	
	public int getNodeType(){
		return NodeType;
	}
	public String getItemUrl(){
		return itemUrl;
	}

	public void setSection(int value) {
		Section = value;
	}
	public void setCategory(int value) {
		Category = value;
	}	
	public void setSubsection(int value) {
		Subsection = value;
	}	
	public void setNode(int value) {
		Node = value;
	}
	public void setKey5(int value) {
		Key5 = value;
	}
	public void setKey6(int value) {
		Key6 = value;
	}	
	public int getIcdSet() {
		return IcdSet;
	}

	public void setNodeType(int value){
		NodeType = value;
		// Setting the node type also sets IcdSet to 9, replacing any earlier value.
		IcdSet = 9;		
	}

	/**
	 * Copies every field. Strings are shared, which is harmless because they are immutable. Each
	 * highlight list is rebuilt from new Pair objects that hold the same first and second
	 * references, so adding to or removing from the clone's lists leaves the source lists
	 * unchanged. A null list stays null in the clone.
	 */
	public ListItem getClonedItem() {
		
		ListItem clonedItem = new ListItem();
		clonedItem.IcdSet = this.IcdSet;
		clonedItem.itemKey = this.itemKey;
		clonedItem.itemName = this.itemName;
		clonedItem.itemUrl = this.itemUrl;
		clonedItem.isLeaf = this.isLeaf;		
		clonedItem.isFavourite = this.isFavourite;
		clonedItem.NodeType = this.NodeType;
		clonedItem.Section = this.Section;
		clonedItem.Subsection = this.Subsection;
		clonedItem.Category = this.Category;
		clonedItem.Node = this.Node;
		clonedItem.Key5 = this.Key5;
		clonedItem.Key6 = this.Key6;
		clonedItem.howManyWordsFromQueryFoundInAbbrev = this.howManyWordsFromQueryFoundInAbbrev;
		clonedItem.howManyWordsFromQueryFoundInDef = this.howManyWordsFromQueryFoundInDef;
		clonedItem.howManyWordsInAbbrev = this.howManyWordsInAbbrev;
		clonedItem.howManyWordsInDefinition = this.howManyWordsInDefinition;
		clonedItem.percentageCoverInAbbrev = this.percentageCoverInAbbrev;
		clonedItem.percentageCoverInDefinition = this.percentageCoverInDefinition;
		if (this.abbrevHighlighList != null) {
			clonedItem.abbrevHighlighList = new ArrayList<Pair>();
			if (this.abbrevHighlighList.size() > 0) {
				for (Pair item : this.abbrevHighlighList) {
					Pair pair = Pair.create(item.first, item.second);
					clonedItem.abbrevHighlighList.add(pair);
				}
			}
		} else {
			clonedItem.abbrevHighlighList = null;
		}
		if (this.defHighlighList != null) {
			clonedItem.defHighlighList = new ArrayList<Pair>();
			if (this.defHighlighList.size() > 0) {
				for (Pair item : this.defHighlighList) {
					Pair pair = Pair.create(item.first, item.second);
					clonedItem.defHighlighList.add(pair);
				}
			}	
		} else {
			clonedItem.defHighlighList = null;
		}
		
		clonedItem.abbrevsListAskSearchContent = this.abbrevsListAskSearchContent;
		clonedItem.abbrevsListAskCurrentAbbrev = this.abbrevsListAskCurrentAbbrev;
		clonedItem.abbrevsListAskCredits = this.abbrevsListAskCredits;
		clonedItem.abbrevsListAskItemExpand = this.abbrevsListAskItemExpand;
		clonedItem.abbrevsListAskItemPosition = this.abbrevsListAskItemPosition;
		clonedItem.abbrevsListAskItemCandidatePosition = this.abbrevsListAskItemCandidatePosition;

		return clonedItem;
		
	}
}
