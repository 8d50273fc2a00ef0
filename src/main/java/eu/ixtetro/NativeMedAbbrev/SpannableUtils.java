/*
 * Builds styled SpannableString and Spanned values for abbreviation rows, titles, prompts and ICD
 * headers. Each method creates the text, then layers size, bold and color spans over character
 * ranges, with colors read from the given Context's resources. AbbrevItem overloads use the item's
 * stored highlight index pairs, while query overloads find matches themselves by case-insensitive
 * prefix comparison. Prompt builders put a value into a resource template at its [-value-]
 * placeholder and style the inserted range. The ICD description builder assembles HTML with
 * escaped text and parses it with Html.fromHtml.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.util.Pair;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.ICDinsetItem;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.util.ListIterator;
import java.util.Locale;

/**Static class meant for providing SpannableString objects built the same way in many places*/
public class SpannableUtils {
    /**
     * Modes for titleToSpannableString: both ASK_MAG_USERS values append the same label and differ
     * only in color, YOUR_EXPLANATION appends another label, and GO_ON appends nothing and takes
     * the default styling.
     */
    public enum TitleToSpannableString{ASK_MAG_USERS,ASK_MAG_USERS_DISABLED,YOUR_EXPLANATION,GO_ON}
    /**
     * Modes for questionToSpannableString: both ASK_OTHER_USERS values share one template, and
     * only ASK_OTHER_USERS_DISABLED skips styling the inserted value.
     */
    public enum QuestionToSpannableString{ASK_OTHER_USERS, ASK_OTHER_USERS_DISABLED, ADD_YOUR_EXPLANATION}
    public enum AskingParametersToSpannableString{CREDITS_NUM,CURRENTLY_ASKED,DB_CONNECTION_ERROR}

    /**
     * Styles the whole abbreviation at 1.2 times size, in bold and in the abbreviation color.
     */
    public static SpannableString abbrevToSpannableString(String abbrev, Context coloringContext){
        SpannableString spanTitle = new SpannableString(abbrev);
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
        spanTitle.setSpan(styleSize, 0, abbrev.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(styleBold, 0, abbrev.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.abbrev)), 0, abbrev.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanTitle;
    }

    /**
     * Applies the same base styling as the String overload, then recolors each range in
     * abbrevHighlighList with the highlight color. Each pair's first and second go through
     * toString and Integer.valueOf, so they may be Integers or numeric strings. They are the start
     * (inclusive) and end (exclusive) offsets and must lie within the abbreviation. Entries that
     * are null, or that have a null side, are skipped. For example, pair (0, 2) on "ABG"
     * highlights "AB".
     */
    public static SpannableString abbrevToSpannableString(AbbrevItem listItem, Context coloringContext) {
        SpannableString spanTitle = new SpannableString(listItem.getAbbrev());
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
        spanTitle.setSpan(styleSize, 0, listItem.getAbbrev().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(styleBold, 0, listItem.getAbbrev().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.abbrev)), 0, listItem.getAbbrev().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ListIterator<Pair> highListIterator = listItem.abbrevHighlighList.listIterator();
        while (highListIterator.hasNext()) {
            Pair currentPair = highListIterator.next();
            if (currentPair!=null && currentPair.first!=null && currentPair.second!=null) {
                // Highlight spans are added after the base color span, so they sit on top of it
                // over their range.
                spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.queryHighlight)), Integer.valueOf(currentPair.first.toString()), Integer.valueOf(currentPair.second.toString()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return spanTitle;
    }

    /**
     * Highlights only a leading match. If the abbreviation starts with the query, ignoring case,
     * the first query.length() characters get the highlight color. For "COPD", query "co" colors 0
     * to 2, while "pd" colors nothing.
     */
    public static SpannableString abbrevToSpannableString(String abbrev, String query, Context coloringContext) {
        SpannableString spanTitle = new SpannableString(abbrev);
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
        spanTitle.setSpan(styleSize, 0, abbrev.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(styleBold, 0, abbrev.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.abbrev)), 0, abbrev.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (abbrev.toLowerCase().startsWith(query.toLowerCase()))
            spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.queryHighlight)),
                    0, query.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanTitle;
    }

    /**
     * Normal size (the 1.0 span changes nothing) in the definition color, without bold.
     */
    public static SpannableString abbrevDefToSpannableString(String explanation, Context coloringContext){
        SpannableString spanTitle = new SpannableString(explanation);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
        spanTitle.setSpan(styleSize, 0, explanation.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.abbrevDefinition)), 0,
                explanation.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanTitle;
    }
    /**
     * Explanation counterpart of the AbbrevItem abbreviation overload: base definition styling,
     * then the highlight color over each complete pair in defHighlighList, read as offsets into
     * the explanation.
     */
    public static SpannableString abbrevDefToSpannableString(AbbrevItem listItem,Context coloringContext){
        SpannableString spanTitle = new SpannableString(listItem.getExplanation());
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
        spanTitle.setSpan(styleSize, 0, listItem.getExplanation().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.abbrevDefinition)), 0,
                listItem.getExplanation().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        for(Pair pair : listItem.defHighlighList){
            if(pair!=null && pair.first!=null && pair.second!=null){
                spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.queryHighlight)), Integer.valueOf(pair.first.toString()),
                        Integer.valueOf(pair.second.toString()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return spanTitle;
    }
    /**
     * Highlights every word that starts with the query, ignoring case, not just the first one. The
     * text is split on single spaces, and startIndex tracks each word's offset by adding the word
     * length plus one for the removed space. Empty parts from repeated spaces still add one, so
     * the offsets stay aligned with the text.
     */
    public static SpannableString abbrevDefToSpannableString(String explanation, String query, Context coloringContext){
        SpannableString spanTitle = new SpannableString(explanation);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
        spanTitle.setSpan(styleSize, 0, explanation.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.abbrevDefinition)), 0,
                explanation.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        String[] abbrevParts = explanation.split(" ");
        int startIndex = 0;
        for(String abbrevPart : abbrevParts){
            if(abbrevPart.toLowerCase().startsWith(query.toLowerCase())){
                spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.queryHighlight)),
                        startIndex, startIndex + query.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // For "acute renal failure" and query "re", the words start at 0, 6 and 12, so only
            // "renal" matches and offsets 6 to 8 are highlighted.
            startIndex += abbrevPart.length()+1;
        }
        return spanTitle;
    }

    /**
     * Builds a bold title at 1.2 times size from cont plus an optional mode label after " - ". The
     * disabled mode colors everything in the disabled header color. Every other mode colors the
     * whole text in the browser foreground color, then the cont part in the highlight color.
     */
    public static SpannableString titleToSpannableString(TitleToSpannableString mode, String cont, Context coloringContext){
        String content = cont;
        // GO_ON has no case here, so its content stays equal to cont.
        switch(mode){
            case ASK_MAG_USERS:content += " - " + coloringContext.getResources().getString(R.string.askingBtnAskLabel);
                break;
            case YOUR_EXPLANATION:content+=" - "+coloringContext.getResources().getString(R.string.addOwnExplYourExplanation);
                break;
            case ASK_MAG_USERS_DISABLED:content += " - " + coloringContext.getResources().getString(R.string.askingBtnAskLabel);
                break;
        }
        SpannableString spanTitle = new SpannableString(content);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        ForegroundColorSpan colorSpan;
        switch(mode){
            case ASK_MAG_USERS_DISABLED:colorSpan = new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.fakeItemHeaderDisabled));
                spanTitle.setSpan(styleSize, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanTitle.setSpan(styleSpan, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanTitle.setSpan(colorSpan,0,content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            default:
                colorSpan = new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.queryHighlight));
                spanTitle.setSpan(styleSize, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanTitle.setSpan(styleSpan, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The full-range color is set before the highlight span that follows. For cont
                // "ABC" and label "Ask", the text is "ABC - Ask" and offsets 0 to 3 get the
                // highlight.
                spanTitle.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.browser_fg)),0,content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // highlight only the original title, not the appended label
                spanTitle.setSpan(colorSpan,0,cont.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
        }
        return spanTitle;
    }

    /**
     * Replaces the [-value-] placeholder in a resource template with cont, recording where the
     * placeholder began. boldStartIndex is read before the replacement, and the inserted text
     * starts at that same offset. In the enabled modes the template must contain the placeholder,
     * since indexOf's -1 would make setSpan throw. If the placeholder occurs more than once, all
     * occurrences are replaced but only the first is styled.
     */
    public static SpannableString questionToSpannableString(QuestionToSpannableString mode, String cont, Context coloringContext){
        String content = null;
        int boldStartIndex = 0;
        switch(mode){
            case ASK_OTHER_USERS:content = coloringContext.getResources().getString(R.string.abbrevsListAskQuestion);
                boldStartIndex = content.indexOf("[-value-]");
                content = content.replace("[-value-]",cont);
                break;
            case ASK_OTHER_USERS_DISABLED:content = coloringContext.getResources().getString(R.string.abbrevsListAskQuestion);
                boldStartIndex = content.indexOf("[-value-]");
                content = content.replace("[-value-]",cont);
                break;
            case ADD_YOUR_EXPLANATION:content = coloringContext.getResources().getString(R.string.addOwnExplanationQuestion);
                boldStartIndex = content.indexOf("[-value-]");
                content = content.replace("[-value-]",cont);
                break;
        }
        SpannableString spanContent = new SpannableString(content);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        ForegroundColorSpan colorSpan;
        switch(mode){
            case ASK_OTHER_USERS_DISABLED:colorSpan = new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.fakeItemQuestionDisabled));
                spanContent.setSpan(styleSize, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanContent.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            default:
                colorSpan = new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.queryHighlight));
                spanContent.setSpan(styleSize, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanContent.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.abbrevDefinition)),0,content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // Example: template "Ask about [-value-]?" with cont "ECG" gives boldStartIndex
                // 10, so offsets 10 to 13 are bold and highlighted.
                spanContent.setSpan(styleSpan, boldStartIndex, cont.length()+boldStartIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanContent.setSpan(colorSpan,boldStartIndex,cont.length()+boldStartIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
        }
        return spanContent;
    }
    /**
     * Uses the same placeholder scheme for the credits and asked-notification templates, with all
     * text in the main material color and the inserted value in bold. DB_CONNECTION_ERROR shows
     * cont unchanged and skips the bold span, so boldStartIndex stays unused.
     */
    public static SpannableString askingParametersToSpannableString(AskingParametersToSpannableString mode, String cont, Context coloringContext){
        String content = "";
        int boldStartIndex = 0;
        switch(mode){
            case CREDITS_NUM:content = coloringContext.getResources().getString(R.string.askingCreditsInfo);
                boldStartIndex = content.indexOf("[-value-]");
                content = content.replace("[-value-]",cont);
                break;
            case CURRENTLY_ASKED:content = coloringContext.getResources().getString(R.string.askingUserAskedNotify);
                boldStartIndex = content.indexOf("[-value-]");
                content = content.replace("[-value-]",cont);
                break;
            case DB_CONNECTION_ERROR:content = cont;
                break;
        }
        SpannableString spanContent = new SpannableString(content);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.0f);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spanContent.setSpan(styleSize,0,content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanContent.setSpan(new ForegroundColorSpan(coloringContext.getResources().getColor(R.color.materialMainColor)),0,content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if(mode!= AskingParametersToSpannableString.DB_CONNECTION_ERROR)spanContent.setSpan(styleSpan,boldStartIndex,cont.length()+boldStartIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanContent;
    }
    /**
     * Appends the icdHeader string to the range text and styles all of it bold at 1.2 times size.
     * The range part gets the ICD header color and the appended part the abbreviation color. For
     * "A00-B99" the split falls at offset 7, giving spans 0 to 7 and 7 to the end.
     */
    public static SpannableString icdHeaderToSpannableString(String icdRange, Context applicationContext){
        String content = icdRange + applicationContext.getResources().getString(R.string.icdHeader);
        Pair<Integer,Integer> headerICD = Pair.create(0,icdRange.length());
        Pair<Integer,Integer> headerRest = Pair.create(icdRange.length(),content.length());
        SpannableString spanTitle = new SpannableString(content);
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.2f);
        spanTitle.setSpan(styleSize, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(styleBold, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(applicationContext.getResources().getColor(R.color.icdItemHeader)), headerICD.first, headerICD.second, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new ForegroundColorSpan(applicationContext.getResources().getColor(R.color.abbrev)), headerRest.first, headerRest.second, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanTitle;
    }
    /**
     * Builds the ICD description as HTML: a gray intro line, then group 0 and, when present, group
     * 1 in the description color, plus a Polish-only encouragement paragraph. Bracketed
     * placeholders are filled step by step. The order matters, because the encouragement snippet
     * adds color placeholders that are filled only later. group0Description must not be null,
     * since replaceAll runs on it unguarded, while a null group1Description is simply left out.
     */
    public static Spanned icdDescriptionToSpanned(ICDinsetItem icdInsetItem, Context applicationContext) {
        String beginningFormatter =  "<font color=\"[-value_gray_color-]\">[-value_intro-]</font><br>";
        String endFormatter =  "<font color=\"[-value_green_color-]\">[-value_group0-][-value_group1Option-]</font>[-value_ICDEncouragementOption-]";
        String group0Description = icdInsetItem.getGroup0Description();
        String group1Description = icdInsetItem.getGroup1Description();

        // Escapes the descriptions so their characters show as text rather than markup. The
        // ampersand must go first, or the ampersands of the new entities would be escaped again.
        group0Description = group0Description.replaceAll("&","&amp;").replaceAll("\"","&quot;").replaceAll("\'","&#39;")
                .replaceAll(">","&gt;").replaceAll("<","&lt;");
        if( group1Description!= null){
            group1Description = group1Description.replaceAll("&","&amp;").replaceAll("\"","&quot;").replaceAll("\'","&#39;")
                    .replaceAll(">","&gt;").replaceAll("<","&lt;");
        }
        String content = beginningFormatter + endFormatter;
        // Only a Polish default locale expands the encouragement option into two colored font
        // runs; otherwise the placeholder is removed.
        if(Locale.getDefault().getLanguage().toUpperCase().equalsIgnoreCase("PL")) {
            content = content.replace("[-value_ICDEncouragementOption-]", "<br><br><font color=\"[-value_gray_color-]\">[-value_encouragementPart1-]</font><font color=\"[-value_green_color-]\">[-value_encouragementPart2-]</font>");
            content = content.replace("[-value_encouragementPart1-]",applicationContext.getResources().getString(R.string.icdPolishICDEncouragementPart1)).replace("[-value_encouragementPart2-]",applicationContext.getResources().getString(R.string.icdPolishICDEncouragementPart2));
        } else
            content = content.replace("[-value_ICDEncouragementOption-]", "");
        if( group1Description != null ){
            // Group 1 follows group 0 inside the same font element, with a character entity
            // between non-breaking spaces as the separator.
            content = content.replace("[-value_group1Option-]", "&nbsp;&#9658;&nbsp;"+group1Description);
        }else{
            content = content.replace("[-value_group1Option-]", "");
        }
        // Color resources are read as strings and passed through Utils.removeAlphaChannel for the
        // font color attributes. This also fills the color placeholders that the encouragement
        // snippet added, and group 0 text is substituted last.
        content = content.replace("[-value_gray_color-]", Utils.removeAlphaChannel(applicationContext.getResources().getString(R.color.abbrevDefinition))).replace("[-value_green_color-]",Utils.removeAlphaChannel(applicationContext.getResources().getString(R.color.icdItemDescription))).replace("[-value_intro-]",applicationContext.getResources().getString(R.string.icdDescription)).replace("[-value_group0-]",group0Description);
        // Uses the FROM_HTML_MODE_LEGACY form from API 24 (N) onward and the single-argument form
        // below that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(content,Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(content);
    }
}
