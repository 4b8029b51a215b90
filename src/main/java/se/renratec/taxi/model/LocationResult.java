/*
 * Holds a position read from JSON Latitude and Longitude members as long integers, with getters
 * and a toString that prints both values.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The taxi's position, in the same long units as KnownLocation's Lat and Lng.
 */
public class LocationResult implements Serializable {
    private static final long serialVersionUID = -4046224851930513117L;

    /**
     * There is no constructor or setter, so both values stay 0 unless Gson fills them.
     */
    @Expose
    @SerializedName("Latitude")
    private long latitude;

    @Expose
    @SerializedName("Longitude")
    private long longitude;

    public long getLatitude() {
        return latitude;
    }

    public long getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LocationResult [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
