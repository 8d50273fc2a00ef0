/*
 * Carries one snackbar request (text, duration, expiry time, group and snackbar ids, and target
 * screen) across intents as a Parcelable. The parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, so the two must change together.
 */
package eu.ixtetro.SnackbarHandling;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomSnackbar implements Parcelable {

    public static final Creator<CustomSnackbar> CREATOR = new Creator<CustomSnackbar>() {
        @Override
        public CustomSnackbar createFromParcel(Parcel in) {
            return new CustomSnackbar(in);
        }

        @Override
        public CustomSnackbar[] newArray(int size) {
            return new CustomSnackbar[size];
        }
    };

    private String message, groupID, snackbarID;
    private int duration;
    private long validUntil;
    private ActivitiesEnum activityEnum;
    /**
     * Sentinel validUntil values that SnackService accepts as never expired; any other value is
     * compared with the current time in milliseconds.
     */
    public static final long APP_DESTROY = -21, INFINITE = -2;

    /**
     * Fields are read back in the same order writeToParcel uses: string, int, long, string,
     * string, then the target screen's int code.
     */
    public CustomSnackbar(Parcel in) {
        message = null;
        duration = -1;
        validUntil = -1;
        groupID = null;
        snackbarID = null;
        activityEnum = null;

        message = in.readString();
        duration = in.readInt();
        validUntil = in.readLong();
        groupID = in.readString();
        snackbarID = in.readString();
        // An unknown code becomes a null target.
        activityEnum = ActivitiesEnum.fromInt(in.readInt());
    }

    public CustomSnackbar(String message, int duration, long validUntil, String groupID, String snackbarID, ActivitiesEnum activityEnum) {
        this.message = message;
        this.duration = duration;
        this.validUntil = validUntil;
        this.groupID = groupID;
        this.snackbarID = snackbarID;
        this.activityEnum = activityEnum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeInt(duration);
        dest.writeLong(validUntil);
        dest.writeString(groupID);
        dest.writeString(snackbarID);
        // activityEnum must be non-null here, since its int code is written through toInt.
        dest.writeInt(activityEnum.toInt());
    }

    public String getMessage(){ return message; }
    public int getDuration() { return duration; }
    public long getValidUntil(){ return validUntil; }
    public String getGroupID(){ return groupID; }
    public String getSnackbarID(){ return  snackbarID; }
    public ActivitiesEnum getActivityEnum(){ return activityEnum; }

    /**
     * The only mutable field; all others are fixed at construction.
     */
    public void setActivityEnum(ActivitiesEnum inActivityEnum){
        activityEnum = inActivityEnum;
    }
}
