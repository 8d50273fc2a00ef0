package eu.ixtetro.NativeMedAbbrev;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;

import java.util.ArrayList;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface {

    MyRecycler rvItemsGrid;
    RelativeLayout abbrevsListPreloaderRL;



    /**
     * Background search task: normalises a query string, splits it into words and
     * toggles the loading indicator and the grid's clickable state around the search.
     */
    public class SearchAsyncTask extends AsyncTask<Void, Void, Void> {

        boolean customCancelled;

        /**
         * Fills resultList in place for the caller. Each query word yields zero or more
         * spelled-out-name variants first, then the word itself.
         */
        void prepareQueryForSearching(String query, ArrayList<String> resultList) {
            String myQuery = query.toLowerCase();
            // Earlier contents are discarded, so the same list can be reused across searches.
            resultList.clear();

            String[] signsToReplaceWithSpaces = new String[]{",", ".", ";", ":", "-", "_", "/", "\\",
                    "{", "}", "[", "]", "(", ")", "&", "<", ">", "\""};
            for (String sign : signsToReplaceWithSpaces) {
                myQuery = myQuery.replace(sign, " ");
            }
            // Collapses neighbouring spaces left by the replacements above before splitting on
            // single spaces. The bound stops one short of the end because charAt(i + 1) is read.
            for (int i = 0; i < (myQuery.length() - 1); i++) {
                String letter = String.valueOf(myQuery.charAt(i));
                String nextLetter = String.valueOf(myQuery.charAt(i + 1));
                if (letter.equals(" ") && nextLetter.equals(" ")) {
                    StringBuilder sb = new StringBuilder(myQuery);
                    sb.deleteCharAt(i);
                    myQuery = sb.toString();
                }
            }

            String[] myQuerySplit = myQuery.split(" ");
            for (String s : myQuerySplit) {
                String word = s.replace("!", "")
                        .replace("@", "")
                        .replace("#", "")
                        .replace("$", "")
                        .replace("%", "")
                        .replace("^", "")
                        .replace("*", "")
                        .replace("+", "")
                        .replace("=", "")
                        .replace("'", "")
                        .replace("?", "");
                // Diacritics are stripped before the variant checks, so a word such as "ślad" is
                // tested as "slad".
                word = replaceDiacritics(word);
                // Add variants with spelled-out letters replaced by their special characters
                if (word.contains("ss")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("ss", "ß");
                    resultList.add(changedWord);
                }

                if (word.contains("delta")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("delta", "Δ");
                    resultList.add(changedWord);
                }
                // Sigma gets both the capital and the lowercase Greek letter, so two variants are
                // added.
                if (word.contains("sigma")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("sigma", "Σ");
                    resultList.add(changedWord);
                    changedWord = word;
                    changedWord = changedWord.replace("sigma", "σ");
                    resultList.add(changedWord);
                }
                if (word.contains("psi")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("psi", "Ψ");
                    resultList.add(changedWord);
                }
                if (word.contains("oe")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("oe", "œ");
                    resultList.add(changedWord);
                }
                if (word.contains("alpha")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("alpha", "α");
                    resultList.add(changedWord);
                }
                if (word.contains("gamma")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("gamma", "γ");
                    resultList.add(changedWord);
                }
                if (word.contains("beta")) {
                    String changedWord = word;
                    changedWord = changedWord.replace("beta", "β");
                    resultList.add(changedWord);
                }
                // The unchanged word is always added last, even when variants were added for it.
                resultList.add(word);
            }
        }

        String replaceDiacritics(String input) {
            String output = input;
            output = output.replace("ą", "a");
            output = output.replace("ę", "e");
            output = output.replace("ź", "z");
            output = output.replace("ż", "z");
            output = output.replace("ć", "c");
            output = output.replace("ł", "l");
            output = output.replace("ó", "o");
            output = output.replace("ś", "s");
            output = output.replace("ń", "n");
            output = output.replace("ä", "a");
            output = output.replace("ö", "o");
            output = output.replace("ü", "u");
            output = output.replace("à", "a");
            output = output.replace("â", "a");
            output = output.replace("ç", "c");
            output = output.replace("é", "e");
            output = output.replace("è", "e");
            output = output.replace("ê", "e");
            output = output.replace("ë", "e");
            output = output.replace("î", "i");
            output = output.replace("ï", "i");
            output = output.replace("ô", "o");
            output = output.replace("û", "u");
            output = output.replace("ù", "u");
            output = output.replace("ü", "u");
            output = output.replace("ÿ", "y");
            output = output.replace("ñ", "n");
            output = output.replace("ì", "i");
            output = output.replace("ò", "o");
            output = output.replace("ù", "u");
            output = output.replace("õ", "o");
            output = output.replace("á", "a");
            output = output.replace("í", "i");
            output = output.replace("ó", "o");
            output = output.replace("ú", "u");
            output = output.replace("ý", "y");
            output = output.replace("é", "e");
            output = output.replace("ā", "a");
            output = output.replace("\u0546", "c");
            output = output.replace("\u0547", "p");
            output = output.replace("\u0548", "s");
            output = output.replace("\u014d", "o");
            output = output.replace("\u0549", "x");
            // The query is lowercased before this method is called from prepareQueryForSearching,
            // so only the lowercase form below can match on that path.
            output = output.replace("Å", "A");
            output = output.replace("Å".toLowerCase(), "a");

            return output;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Grid taps are blocked while a search runs. They are restored in onPostExecute or
            // onCancelled.
            rvItemsGrid.setClickable(false);
            abbrevsListPreloaderRL.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancel made through customCancel leaves the preloader visible and the grid
            // unclickable. Only a plain cancel restores them here.
            if (!customCancelled) {
                abbrevsListPreloaderRL.setVisibility(View.GONE);
                rvItemsGrid.setClickable(true);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            abbrevsListPreloaderRL.setVisibility(View.GONE);
            rvItemsGrid.setClickable(true);
        }

        /**
         * The flag is set before cancel(true) so that onCancelled already sees it. cancel(true)
         * may also interrupt the background thread.
         */
        private void customCancel(){
            customCancelled = true;
            cancel(true);
        }
    }

}
