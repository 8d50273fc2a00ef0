package eu.ixtetro.UnknownAbbrevs;

/**
 * Result of FirebaseDBHelper.containsSigns: true when the abbreviation holds a sign that a
 * database key can't hold, so that it is stored under a pushed key (new style).
 */
public interface ContainsSignsCallback {
    /**
     * false means the abbreviation itself can serve as the database key.
     */
    void onComplete(boolean containsSigns);
}
