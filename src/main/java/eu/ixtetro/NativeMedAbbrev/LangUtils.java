/*
 * Replaces accented letters from German, French, Spanish, Italian, Polish and Russian with plain
 * Latin letters or letter pairs, keeping upper case where the source letter was upper case. Each
 * character is lowercased and checked against the tables in a fixed order, German first, so a
 * letter found in several tables takes the first match. Characters found in no table are left
 * unchanged.
 */
package eu.ixtetro.NativeMedAbbrev;

import java.util.Arrays;

public class LangUtils {

    /**
     * A worked example: "Łódź" gives "Lodz". Ł lowercases to ł and is found in the Polish table;
     * since Ł equals its own upper case, the result is "L". ó is missing from the German and
     * French tables and is caught by the Spanish one.
     */
    public static String localCharsToLatin(String origin) {

        // Each SIGNS array pairs by index with its CONVERTED array, so the two must keep the same
        // length and order.
        String[] GERMAN_SIGNS = new String[] {"ä", "ö", "ü", "ß"};
        String[] GERMAN_CONVERTED = new String[] {"a", "o", "u", "ss"};

        String[] FRENCH_SIGNS = new String[] {"é", "à", "è", "ù", "â", "ê", "î", "ô", "û", "ë", "ï", "ü", "ÿ", "ç", "œ", "æ"};
        String[] FRENCH_CONVERTED = new String[] {"e", "a", "e", "u", "a", "e", "i", "o", "u", "e", "i", "u", "y", "c", "oe", "ae"};

        String[] SPANISH_SIGNS = new String[] {"á", "é", "í", "ó", "ú", "ý", "ñ", "ï", "ü", "ç"};
        String[] SPANISH_CONVERTED = new String[] {"a", "e", "i", "o", "u", "y", "n", "i", "u", "c"};

        String[] ITALIAN_SIGNS = new String[] {"è", "é", "ó", "î"};
        String[] ITALIAN_CONVERTED = new String[] {"e", "e", "o", "i"};

        String[] POLISH_SIGNS = new String[] {"ą", "ć", "ę", "ł", "ń", "ś", "ó", "ż", "ź"};
        String[] POLISH_CONVERTED = new String[] {"a", "c", "e", "l", "n", "s", "o", "z", "z"};

        String[] RUSSIAN_SIGNS = new String[] {"ё"};
        String[] RUSSIAN_CONVERTED = new String[] {"e"};

        // An empty string comes back unchanged. A null origin throws NullPointerException at the
        // first length call.
        String retValue = origin;

        // The length is read again on each pass because a two-letter replacement lengthens the
        // string. For "ß" to "ss", the index then lands on the inserted "s", which matches no
        // table and is skipped.
        for(int i=0; i<retValue.length(); i++) {

            String sign = String.valueOf(retValue.charAt(i));

            // The else-if chain means a shared letter like "é" always takes the French mapping,
            // even though the Spanish and Italian tables also list it.
            if(Arrays.asList(GERMAN_SIGNS).contains(sign.toLowerCase())) {
                int replaceIndex = Arrays.asList(GERMAN_SIGNS).indexOf(sign.toLowerCase());
                String newLetter = Arrays.asList(GERMAN_CONVERTED).get(replaceIndex);
                // This is the case test. "ß".toUpperCase() is "SS", which differs from "ß", so ß
                // stays lowercase "ss". A capital such as "Ä" equals its upper case and becomes
                // "A".
                if(sign.equals(sign.toUpperCase()))
                    newLetter = newLetter.toUpperCase();
                // Splices the replacement into the string in place of the single character at i.
                String begin = retValue.substring(0, i);
                String end = retValue.substring(i+1, retValue.length());
                retValue = begin + newLetter + end;
            }

            else if(Arrays.asList(FRENCH_SIGNS).contains(sign.toLowerCase())) {
                int replaceIndex = Arrays.asList(FRENCH_SIGNS).indexOf(sign.toLowerCase());
                String newLetter = Arrays.asList(FRENCH_CONVERTED).get(replaceIndex);
                if(sign.equals(sign.toUpperCase()))
                    newLetter = newLetter.toUpperCase();
                String begin = retValue.substring(0, i);
                String end = retValue.substring(i+1, retValue.length());
                retValue = begin + newLetter + end;
            }

            else if(Arrays.asList(SPANISH_SIGNS).contains(sign.toLowerCase())) {
                int replaceIndex = Arrays.asList(SPANISH_SIGNS).indexOf(sign.toLowerCase());
                String newLetter = Arrays.asList(SPANISH_CONVERTED).get(replaceIndex);
                if(sign.equals(sign.toUpperCase()))
                    newLetter = newLetter.toUpperCase();
                String begin = retValue.substring(0, i);
                String end = retValue.substring(i+1, retValue.length());
                retValue = begin + newLetter + end;
            }

            else if(Arrays.asList(ITALIAN_SIGNS).contains(sign.toLowerCase())) {
                int replaceIndex = Arrays.asList(ITALIAN_SIGNS).indexOf(sign.toLowerCase());
                String newLetter = Arrays.asList(ITALIAN_CONVERTED).get(replaceIndex);
                if(sign.equals(sign.toUpperCase()))
                    newLetter = newLetter.toUpperCase();
                String begin = retValue.substring(0, i);
                String end = retValue.substring(i+1, retValue.length());
                retValue = begin + newLetter + end;
            }

            else if(Arrays.asList(POLISH_SIGNS).contains(sign.toLowerCase())) {
                int replaceIndex = Arrays.asList(POLISH_SIGNS).indexOf(sign.toLowerCase());
                String newLetter = Arrays.asList(POLISH_CONVERTED).get(replaceIndex);
                if(sign.equals(sign.toUpperCase()))
                    newLetter = newLetter.toUpperCase();
                String begin = retValue.substring(0, i);
                String end = retValue.substring(i+1, retValue.length());
                retValue = begin + newLetter + end;
            }

            else if(Arrays.asList(RUSSIAN_SIGNS).contains(sign.toLowerCase())) {
                int replaceIndex = Arrays.asList(RUSSIAN_SIGNS).indexOf(sign.toLowerCase());
                String newLetter = Arrays.asList(RUSSIAN_CONVERTED).get(replaceIndex);
                if(sign.equals(sign.toUpperCase()))
                    newLetter = newLetter.toUpperCase();
                String begin = retValue.substring(0, i);
                String end = retValue.substring(i+1, retValue.length());
                retValue = begin + newLetter + end;
            }

        }

        return retValue;
    }


}
