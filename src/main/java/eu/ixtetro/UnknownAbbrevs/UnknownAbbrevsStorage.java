/*
 * Keeps the state of the unknown-abbreviation feature in one lazily created shared instance.
 * getInstance builds it on first call, clearInstance discards it, and isInstanceNull reports
 * whether one exists. The fields are public and mutable, and separate final Object fields serve as
 * locks.
 */
package eu.ixtetro.UnknownAbbrevs;

import java.util.Map;

public class UnknownAbbrevsStorage {

    private static UnknownAbbrevsStorage instance = null;

    public static UnknownAbbrevsStorage getInstance() {
        if (UnknownAbbrevsStorage.instance != null)
            return UnknownAbbrevsStorage.instance;
        else {
            UnknownAbbrevsStorage.instance = new UnknownAbbrevsStorage();
            return UnknownAbbrevsStorage.instance;
        }
    }

    /**
     * The next getInstance call builds a fresh instance with every field back at its initial
     * value. Callers still holding the old reference keep using the old object.
     */
    public static void clearInstance() {
        UnknownAbbrevsStorage.instance = null;
    }

    public static boolean isInstanceNull() {
        return (UnknownAbbrevsStorage.instance == null);
    }


    /**
     * Final, so every caller synchronizing on it locks the same monitor for the life of this
     * instance.
     */
    public final Object userInfoGuard = new Object();

    public int creditsAvailable = -1;
    public int hasActiveQuestion = -1;
    public String myOwnAbbrev = "(skr\u00f3t)";

    public int unknownAbbrevsServiceAvailability = -1;


    public int isIpixUser = 0;

    public final Object loadingGuard = new Object();

    public boolean currentlyLoadForNewAnswerCheck = false;
    public boolean currentlyLoadingForUnknownAbbrevAsk = false;

    public boolean wasAskingPopupShown = false;

    public boolean newAnswerPopupPending = false;
    public boolean wikiAfterInterstitial = false;

    public String abbrevToAskFor = "";
    public Map<String, String> answerToAskFor = null;
    public Map<String, String> answerToNotify = null;

    public final Object answerToNotifyGuard = new Object();

    public final Object abbrevToAskForGuard = new Object();
    public final Object answerToAskForGuard = new Object();

    public AskingDialog askingDialog = null;

}
