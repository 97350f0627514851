/*
 * Answers position queries with latitude and longitude of 0, a null Location and an availability
 * of false, and setAvailable leaves isAvailable returning false.
 */
package call;

import android.location.Location;

public class LocationInfo {

    public double getLatitude() {
        return 0;
    }

    public double getLongitude() {
        return 0;
    }

    public Location getLocation() {
        return null;
    }

    public boolean isAvailable() {
        return false;
    }

    public void setAvailable(boolean available) {
    }

}
