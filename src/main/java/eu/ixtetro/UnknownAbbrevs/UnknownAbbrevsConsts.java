package eu.ixtetro.UnknownAbbrevs;

/**
 * Sign and word lists for checking what users type when they ask about an abbreviation or answer
 * one.
 */
public class UnknownAbbrevsConsts {

    /** Signs a database key can't hold; an abbreviation with one is stored under a pushed key. */
    public static final String[] FIREBASE_FORBIDDEN_SIGNS = {".", "#", "$", "[", "]", "/"};

    /** Every sign that is neither a letter nor a digit. */
    public static final String[] UNKNOWN_ALL_SPECIAL_SIGNS = {"-", "_", "(", ")", "[", "]", "{", "}", "/", "\\",
            ":", ";", "'", "\"", "?", ",", ".", "|", "#", "%", "^", "&", "<", ">", "\u2192", "\u2248", "=", "~",
            "`", "!", "@", "$", "*", "+"};

    /** Signs an answer may not contain. */
    public static final String[] UNKNOWN_FORBIDDEN_SPECIAL_SIGNS = {"|", "\\", "<", ">", "{", "}", "[", "]",
            "^", "`", "~", "@", "$", "*", "=", "_", "#"};

    /** Signs an abbreviation typed by a user may not contain. */
    public static final String[] UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS = {"|", "\\", "<", ">", "{", "}",
            "^", "`", "~", "@", "\"", ";", "=", "*", "_"};

    /** Filler words, compared without spaces and case; an answer made only of them is refused. */
    public static final String[] UNKNOWN_FORBIDDEN_ANSWER_WORDS = {"jenesaispas", "saispas", "aucuneidée",
            "aucuneidee", "inconnu", "rien", "test", "idk", "lol", "xxx", "bla", "ok", "oui", "non"};
}
