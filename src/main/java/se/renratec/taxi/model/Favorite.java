/*
 * Pairs a known location with a display name and adds both, as Name and Location, to whatever Base
 * contributes to the JSON.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A saved location of a user, named by the location's display format.
 */
public class Favorite extends Base {
    private static final long serialVersionUID = 1690870287424937187L;

    @Expose
    @SerializedName("Name")
    private String name;

    @Expose
    @SerializedName("Location")
    private KnownLocation location;

    public Favorite() {
    }

    public Favorite(String code, int userId, KnownLocation location) {
        super(code, userId);
        this.location = location;
        // The name is copied from the location's display format at construction, so a null
        // location throws here; setName can replace it afterwards.
        this.name = location.displayFormat();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public KnownLocation getLocation() {
        return location;
    }
}
