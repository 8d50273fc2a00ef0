package eu.ixtetro.ICDinsets;

import java.util.regex.Pattern;

/**
 * Static helpers for ICD-10 code checks.
 */
public class Utils {
    private static Pattern ICD10pattern = null;

    public static boolean isICD10structure(String textString) {
        // The pattern is compiled on first use and then reused; this is not synchronized.
        if (ICD10pattern == null) {
            ICD10pattern = Pattern.compile("^[a-zA-Z]\\d\\d(\\.|\\.\\d*)?"); // icd structure starts from a letter followed by 2 digits, optionally followed by a dot and further digits
        }
        return ICD10pattern.matcher(textString).matches();
    }

}
