/*
 * Holds one project's name, timestamp and splash file, plus a display string for the time computed
 * once from the current clock. It is Parcelable, so it can be written to and rebuilt from an
 * Android Parcel. The Parcel constructor restores the stored string rather than recomputing it.
 */
package com.mirelia.android.cutecut;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ProjectItem implements Parcelable {
    private String name;
    private long time; //if time==0, no time string is shown
    /**
     * Computed once at construction and never refreshed, so it can go stale as the clock moves on.
     */
    private String timeStr;
    private String splashFile;

    ProjectItem(String name, long time, String splash){
        this.name = name;
        this.time = time;
        this.splashFile = splash;

        generateTimeStr();
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }
    public String getTimeStr() {
        return timeStr;
    }

    public String getSplashFile() {
        return splashFile;
    }


    public int describeContents(){
        return 0;
    }
    /**
     * The field order here must match the reads in the Parcel constructor exactly, or fields get
     * swapped.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeLong(time);
        parcel.writeString(timeStr);
        parcel.writeString(splashFile);
    }
    public static final Parcelable.Creator<ProjectItem> CREATOR = new Parcelable.Creator<ProjectItem>() {
        public ProjectItem createFromParcel(Parcel in) {
            return new ProjectItem(in);
        }

        public ProjectItem[] newArray(int size) {
            return new ProjectItem[size];
        }
    };

    public ProjectItem(Parcel in) {
        name = in.readString();
        time = in.readLong();
        // The saved label is reused, so a "TODAY" computed on an earlier day comes back unchanged.
        timeStr = in.readString();
        splashFile = in.readString();
    }

    private void generateTimeStr() {
        //human readable time string
        //if it is the same day, "TODAY";
        //if it is within the same year, "M.d";
        //else, "M.d.yyyy";

        if (time == 0) {
            timeStr = "";
        } else {
            // Both calendars use the default time zone, so "same day" means the same local
            // calendar day.
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(time);

            Calendar cNow = new GregorianCalendar();
            cNow.setTimeInMillis(System.currentTimeMillis());

            if (cal.get(Calendar.YEAR) == cNow.get(Calendar.YEAR)) {
                // This is reached only when the years match, so comparing month and day is enough
                // to detect today.
                if (cal.get(Calendar.MONTH) == cNow.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == cNow.get(Calendar.DAY_OF_MONTH)) {
                    timeStr = "TODAY";
                } else {
                    // The format uses the default locale. For 5 March this year it gives "3.5".
                    SimpleDateFormat sdf = new SimpleDateFormat("M.d");
                    timeStr = sdf.format(cal.getTime());
                }
            } else {
                // An earlier or later year adds the four-digit year, giving "3.5." followed by
                // that year.
                SimpleDateFormat sdf = new SimpleDateFormat("M.d.yyyy");
                timeStr = sdf.format(cal.getTime());
            }
        }
    }
}
