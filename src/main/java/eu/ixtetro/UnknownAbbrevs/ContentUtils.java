/*
 * Validates text typed as an unknown abbreviation and as its proposed explanation, and decides
 * whether the two related actions may go ahead. The form checks strip whitespace, digits and the
 * sign lists from UnknownAbbrevsConsts to test whether real content remains. The condition checks
 * combine the same length and space rules with the service flag stored under
 * "unknown_abbrevs_avail" in the "options" preferences. They also use the connection and account
 * state held by the Storage and UnknownAbbrevsStorage singletons, and report the result as bit
 * flags.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;

import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrev.StorageEnum;

public class ContentUtils {

    /**
     * Accepts a non-empty abbreviation of at most 7 characters with no space and no forbidden
     * sign, that is not only whitespace, and that keeps at least one character once listed signs,
     * digits and whitespace are removed. All six conditions are evaluated before being joined.
     * "ABCDEFGH" fails on length, "A B" fails on the space, and "123" fails because nothing
     * remains. A null argument throws.
     */
    public static boolean isAbbrevFormAcceptable(String abbr) {
        boolean toReturn, firstCondition, secondCondition, thirdCondition, fourthCondition, fifthCondition, sixthCondition;
        String abbrevOrig = abbr;

        // length() is never negative, so only the upper bound of 7 has effect.
        if(abbrevOrig.length() >= 0 && abbrevOrig.length() <= 7) {
            secondCondition = true;
        }
        else {
            secondCondition = false;
        }

        if(!abbrevOrig.contains(" ")) {
            firstCondition = true;
        }
        else {
            firstCondition = false;
        }

        thirdCondition = true;
        fourthCondition = true;
        fifthCondition = true;
        sixthCondition = true;

        if(abbr.length() == 0) {
            sixthCondition = false;
        }

        // Tabs and newlines pass the space check, so a string made only of them is caught here.
        String abbrevStripped = abbrevOrig.replace(" ", "");
        abbrevStripped = abbrevStripped.replace("\t", "");
        abbrevStripped = abbrevStripped.replace("\n", "");
        if(abbrevStripped.length() == 0) {
            thirdCondition = false;
        }

        for(String sign :UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS) {
            if(abbrevOrig.contains(sign)) {
                fourthCondition = false;
                abbrevOrig = abbrevOrig.replace(sign, "");
            }
        }

        for(String sign :UnknownAbbrevsConsts.UNKNOWN_ALL_SPECIAL_SIGNS) {
            abbrevOrig = abbrevOrig.replace(sign, "");
        }

        // Digits are removed so that an abbreviation made only of digits, signs and whitespace
        // leaves nothing and fails the fifth condition.
        abbrevOrig = abbrevOrig.replace("0", "");
        abbrevOrig = abbrevOrig.replace("1", "");
        abbrevOrig = abbrevOrig.replace("2", "");
        abbrevOrig = abbrevOrig.replace("3", "");
        abbrevOrig = abbrevOrig.replace("4", "");
        abbrevOrig = abbrevOrig.replace("5", "");
        abbrevOrig = abbrevOrig.replace("6", "");
        abbrevOrig = abbrevOrig.replace("7", "");
        abbrevOrig = abbrevOrig.replace("8", "");
        abbrevOrig = abbrevOrig.replace("9", "");

        abbrevOrig = abbrevOrig.replace(" ", "");
        abbrevOrig = abbrevOrig.replace("\t", "");
        abbrevOrig = abbrevOrig.replace("\n", "");
        if(abbrevOrig.length() == 0) {
            fifthCondition = false;
        }

        toReturn = firstCondition && secondCondition && thirdCondition && fourthCondition
                && fifthCondition && sixthCondition;

        return toReturn;
    }

    /**
     * Starts at true, and each later check can only set it to false, so every rule runs and any
     * single failure rejects the answer. Whitespace is removed before counting, so "a b" counts as
     * 2 characters and fails the minimum of 3. Forbidden words are matched without regard to case
     * and removed, and nothing remaining rejects the answer.
     */
    public static boolean isAnswerFormAcceptable(String content, String abbr) {
        boolean toReturn = true;
        String answerOrig = content;
        String answer = content;
        String abbrevOrig = abbr;
        final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

        if(answer.length() == 0) {
            toReturn = false;
        }
        // A tab or newline anywhere rejects the answer, even though later checks strip them before
        // comparing.
        if(answer.contains("\t") || answer.contains("\n")) {
            toReturn = false;
        }
        answer = answerOrig;
        answer = answer.replace(" ", "");
        answer = answer.replace("\n", "");
        answer = answer.replace("\t", "");
        if(answer.length() == 0) {
            toReturn = false;
        }
        else if(answer.length() < 3) {
            toReturn = false;
        }
        else {
            answer = answer.toLowerCase();
            for(String forbidden :UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_ANSWER_WORDS) {
                if(answer.contains(forbidden.toLowerCase())) {
                    answer = answer.replace(forbidden.toLowerCase(), "");
                }
            }
            if(answer.length() == 0) {
                toReturn = false;
            }
        }

        answer = answerOrig;
        for(String sign :UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS) {
            if(answer.contains(sign)) {
                toReturn = false;
            }
        }

        //if answer consists only special signs and numbers, then false
        answer = answerOrig;
        answer = answer.replace(" ", "");
        answer = answer.replace("\n", "");
        answer = answer.replace("\t", "");
        //erase all special signs and numbers
        for(String sign :UnknownAbbrevsConsts.UNKNOWN_ALL_SPECIAL_SIGNS) {
            answer = answer.replace(sign, "");
        }
        for(String number :NUMBERS) {
            answer = answer.replace(number, "");
        }
        if(answer.length() == 0) {
            toReturn = false;
        }

        //if answer is the same as abbreviation, then false
        abbrevOrig = abbr;
        // Compared without whitespace or case, so the answer "a b c" matches the abbreviation
        // "ABC" and is rejected.
        answer = answerOrig;

        answer = answer.replace(" ", "");
        answer = answer.replace("\n", "");
        answer = answer.replace("\t", "");
        abbrevOrig = abbrevOrig.replace(" ", "");
        abbrevOrig = abbrevOrig.replace("\n", "");
        abbrevOrig = abbrevOrig.replace("\t", "");
        if(answer.toLowerCase().equals(abbrevOrig.toLowerCase())) {
            toReturn = false;
        }

        return toReturn;
    }

    /**
     * True only when the whole argument equals one of the listed single characters, so "()" or an
     * empty string returns false. A null argument throws.
     */
    public static boolean isSpecialSign(String sign) {
        boolean toReturn = sign.equals(" ") || sign.equals("-") || sign.equals("_") || sign.equals("(")
                || sign.equals(")") || sign.equals("[") || sign.equals("]") || sign.equals("{")
                || sign.equals("}") || sign.equals("/") || sign.equals("\\") || sign.equals(":")
                || sign.equals(";") || sign.equals("'") || sign.equals("\"") || sign.equals("?")
                || sign.equals(",") || sign.equals(".") || sign.equals("|") || sign.equals("#")
                || sign.equals("%") || sign.equals("^") || sign.equals("&") || sign.equals("<")
                || sign.equals(">") || sign.equals("\u2192") || sign.equals("\u2248") || sign.equals("=")
                || sign.equals("~") || sign.equals("`");
        return toReturn;
    }

    /**
     * Returns 0 when the action may proceed. It returns 2 for empty input, input over 7 characters
     * or input containing a space, and also when the stored service flag is missing (-1) or 0. It
     * returns 1 when the service is on but the device is not connected, or creditsAvailable or
     * hasActiveQuestion is -1. Input is checked first and a disabled service before connection
     * state, so the result is only ever 0, 1 or 2.
     */
    public static int checkFakeAskItemAddConditions(String searchString, Context applicationContext) {
        int retValue = 0;
        boolean toReturn = true;

        if(searchString.length() > 0 && searchString.length() <= 7) {
            toReturn = true;
        }
        else {
            toReturn = false;
        }

        if(toReturn) {
            if(searchString.contains(" ")) {
                toReturn = false;
                retValue = retValue | 2;
            }
        }
        else {
            toReturn = false;
            retValue = retValue | 2;
        }

        if(toReturn) {
            boolean internetConnectionProblem = false, serviceDisabled = false;
            int serviceStatus = applicationContext.getSharedPreferences("options",
                    Context.MODE_PRIVATE)
                    .getInt("unknown_abbrevs_avail", -1);
            if (serviceStatus == -1 || serviceStatus == 0) {
                serviceDisabled = true;
            }
            if(Storage.getInstance().internetConnectionStatus != StorageEnum.CONNECTED_TO_INTERNET) {
                internetConnectionProblem = true;
            }
            else if(UnknownAbbrevsStorage.getInstance().creditsAvailable == -1) {
                internetConnectionProblem = true;
            }
            else if(UnknownAbbrevsStorage.getInstance().hasActiveQuestion == -1) {
                internetConnectionProblem = true;
            }

            if(!serviceDisabled) {
                if(internetConnectionProblem) {
                    retValue = retValue | 1;
                    toReturn = false;
                }
            }
            else {
                toReturn = false;
                retValue = retValue | 2;
            }

        }

        return retValue;
    }

    /**
     * Uses the same input rules and flag 2 as the ask check. A missing service flag (-1) gives
     * flag 1, like a lost connection, and a stored 0 does not block. hasActiveQuestion is not
     * consulted, and the result is 0, 1 or 2.
     */
    public static int checkAddExplItemConditions(String searchString, Context applicationContext) {
        int retValue = 0;
        boolean toReturn = true;

        if(searchString.length() > 0 && searchString.length() <= 7) {
            toReturn = true;
        }
        else {
            toReturn = false;
        }

        if(toReturn) {
            if(searchString.contains(" ")) {
                toReturn = false;
                retValue = retValue | 2;
            }
        }
        else {
            toReturn = false;
            retValue = retValue | 2;
        }

        if(toReturn) {
            boolean internetConnectionProblem = false;
            int serviceStatus = applicationContext.getSharedPreferences("options",
                    Context.MODE_PRIVATE)
                    .getInt("unknown_abbrevs_avail", -1);
            // The first failing condition ends the chain, and any of the three leads to the same
            // flag 1.
            if(Storage.getInstance().internetConnectionStatus != StorageEnum.CONNECTED_TO_INTERNET) {
                internetConnectionProblem = true;
            }
            else if(serviceStatus == -1) {
                internetConnectionProblem = true;
            }
            else if(UnknownAbbrevsStorage.getInstance().creditsAvailable == -1) {
                internetConnectionProblem = true;
            }

            if(internetConnectionProblem) {
                retValue = retValue | 1;
                toReturn = false;
            }
        }

        return retValue;
    }

}
