package eu.ixtetro.NativeMedAbbrev;

import android.support.v4.util.Pair;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding UI and activity state that must survive activity recreation.
 */
public class Storage{
    //singleton class

    private static Storage instance = null;

    /**
     * Not synchronized; intended for calls from a single thread.
     */
    public static Storage getInstance()
    {
        if(instance != null)
            return instance;
        else {
            instance = new Storage();
            return instance;
        }
    }

    // data
    public int screenSize = 0;
    public float deviceHeightDp = -1;
    public float deviceWidthDp = -1;
    public ArrayList<ListItem> itemsList;

    public StorageEnum internetConnectionStatus = StorageEnum.INTERNET_CONNECTION_UNKNOWN;
    public Pair<String, String> lastFirstVisibleAbbrevToResume = null;

    /**
     * Index of the first visible item, reported from ListView just after changing size
     * (e.g. because of changing keyboard, device rotation etc.)
     */
    public int firstVisibleItemIndexFromOnSizeChanged = 0;

    /**
     * - as above in abbrev name (String1) and full name (String2)
     */
    public Pair<String, String> firstVisibleItemFromOnSizeChanged = null;

    /**
     * Three empty strings each until the lifecycle callbacks fill them in.
     */
    public String[] lastOnPauseParams = {"", "", ""};
    public String[] lastOnSaveInstanceParams = {"", "", ""};
    public String[] lastOnDestroyParams = {"", "", ""};

    /**
     * all variables responsible for activities status
     */
    public StorageEnum baseBrowserActivityStatus = null;
    public StorageEnum adWebViewerActivityStatus = null;
    /**
     * Lock objects for the matching status fields; use them whenever those fields are read or
     * written from more than one thread.
     */
    public final Object BaseBrowserActivityStatusGuard = new Object();
    public final Object AdWebViewerActivityStatusGuard = new Object();


    /**
     * variable used to indicate whether onSaveInstanceState starts just after onPause or not
     */
    public boolean excludeSoonestOnPause = false;

    /**
     * variable used to indicate whether onPause starts just after onSaveInstanceState or not
     */
    public boolean excludeSoonestOnSave = false;

    /**
     * Variable specifies current status of FaceBook like button
     */
    public StorageEnum FBLikeStatus = StorageEnum.FB_LIKE_STATUS_UNKNOWN;

    /**
     * Variable specifies whether Remote config setting was fetched
     */
    public boolean wasRemoteConfigFetched = false;

    /**
     * Variable specifies whether the new version popup was already shown
     */
    public boolean wasNewVersionPopupShown = false;

    public DisclaimerDialog disclaimerDialog = null;

    public NewAppVersionDialog newVersionDialog = null;

    public final Object ListArrayMaterialAdapterGuard = new Object();

    /**
     * Direction of the last swipe of a fake list row: 1 slides it to the left.
     */
    public int fakeItemSwipeDirection = 0;

    public Pair<String, String> abbrevShownOnTop = null;

    public List<Pair<String, String>> listOfShownAbbrevs = null;

    public final Object abbrevShownOnTopGuard = new Object();

    public boolean isAdHidden;


    /**
     * Copies the given entries into the existing list instead of keeping the caller's list; a null
     * list throws.
     */
    public void setItemsList(ArrayList<ListItem> list){
        if(itemsList != null)
            itemsList.clear();
        else {
            itemsList = new ArrayList<>();
            itemsList.clear();
        }
        for(ListItem item: list){
            itemsList.add(item);
        }
    }

    public void readListOfShownAbbrevs(){

        // Takes the same lock that guards abbrevShownOnTop while listing the shown abbreviations.
        synchronized (abbrevShownOnTopGuard) {
            if (listOfShownAbbrevs != null) {
                for (Pair<String, String> p : listOfShownAbbrevs) {
                    Log.d("Problem47", "Skrot na liscie: " + p.first + ", Rozwiniecie: " + p.second);
                }
            }
        }
    }

    /**
     * The next getInstance call builds a fresh Storage; references already held to the old one
     * stay valid.
     */
    public void clearInstance(){
        instance = null;
    }
}
