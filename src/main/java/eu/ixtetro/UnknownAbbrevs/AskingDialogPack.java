/*
 * Holds three mutable values, read and written through plain accessors: an int mode and two
 * strings for an abbreviation and its answer.
 */
package eu.ixtetro.UnknownAbbrevs;

public class AskingDialogPack {
    int dialogMode;
    String abbrev;
    String answer;

    /**
     * A mode of -1 and null strings mark each field as unset.
     */
    public AskingDialogPack(){
        dialogMode = -1;
        abbrev = null;
        answer = null;
    }

    public int getDialogMode() {
        return dialogMode;
    }

    public void setDialogMode(int dialogMode) {
        this.dialogMode = dialogMode;
    }

    public String getAbbrev() {
        return abbrev;
    }

    public void setAbbrev(String abbrev) {
        this.abbrev = abbrev;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

}
