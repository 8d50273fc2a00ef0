/*
 * Snackbar target screens, each with a fixed int code used for parceling.
 */
package eu.ixtetro.SnackbarHandling;

public enum ActivitiesEnum {
    BASE_BROWSER(0), AD_WEB_VIEWER(1), ALL_ACTIVITIES(2);

    private final int value;

    private ActivitiesEnum(int value) {
        this.value = value;
    }

    public int toInt(){
        return value;
    }

    /**
     * Inverse of toInt; any code other than 0, 1 or 2 gives null.
     */
    public static ActivitiesEnum fromInt(int val){
        return (val == 0) ? BASE_BROWSER : (val == 1) ? AD_WEB_VIEWER : (val == 2) ? ALL_ACTIVITIES : null;
    }
}
