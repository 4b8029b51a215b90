/*
 * Models a named place with an address, a city and coordinates, as read from and written to JSON.
 * Coordinates are held twice: as longs in degrees times 100000, which are the exposed JSON fields,
 * and as plain degree doubles. Each setter writes both forms, and the degree getters recompute
 * from the long form. Equality and hashing rest on the id, the text fields and the long
 * coordinates.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Class representing a Location item in the JSON
 */
public class KnownLocation implements Serializable {
    private static final long serialVersionUID = -1707734641609520832L;
    
    @SerializedName("LocationId")
    @Expose
    private int locationId;
    
    @SerializedName("Name")
    @Expose
    private String name;
    
    @SerializedName("Address")
    @Expose
    private String address;
    
    @SerializedName("City")
    @Expose
    private String city;
    
    /**
     * Longitude in fixed point, degrees times 100000; this field and Lat are the values sent and
     * read as JSON.
     */
    @SerializedName("Lng")
    @Expose
    private long lng;
    
    @SerializedName("Lat")
    @Expose
    private long lat;
    
    private double lng_double;
    private double lat_double;
    
    public KnownLocation() {
    }
    
    /**
     * Java resolves int arguments to the long setters, so these values are taken as already scaled
     * by 100000.
     */
    public KnownLocation(String name, String address, String city, int lng, int lat) {
        super();
        this.name = name;
        this.address = address;
        this.city = city;
        setLng(lng);
        setLat(lat);
    }
    
    public KnownLocation(int locationId, String name, String address, String city, int lng, int lat) {
    	this(name, address, city, lng, lat);
        this.locationId = locationId;
    }

    public KnownLocation(long lng, long lat) {
        super();
        setLng(lng);
        setLat(lat);
    }
    
    public KnownLocation(double lng, double lat) {
        super();
        setLng(lng);
        setLat(lat);
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
    
    public long getLng() {
        return lng;
    }
    
    /**
     * Derived from lng rather than lng_double, so it is also right after deserialization; 1806860
     * gives 18.0686.
     */
    public double getLng_d() {
        return (double) lng / 100000;
    }

    public void setLng(long lng) {
        this.lng = lng;
        this.lng_double = (double)lng / 100000;
    }
    
    /**
     * The cast truncates toward zero, dropping digits past the fifth decimal, so 18.068609 becomes
     * 1806860.
     */
    public void setLng(double longitude) {
    	lng_double = longitude;
        this.lng = (long)(lng_double * 100000L);
    }
    
    public long getLat() {
        return lat;
    }
    
    public double getLat_d() {
        return (double) lat / 100000;
    }
    
    public void setLat(long lat) {
        this.lat = lat;
        this.lat_double = (double)lat / 100000;
    }
    
    public void setLat(double latitude) {
    	lat_double = latitude;
        this.lat = (long)(lat_double * 100000L);
    }

	@Override
	public String toString() {
		return "KnownLocation [locationId=" + locationId + ", name=" + name
				+ ", address=" + address + ", city=" + city + ", lng=" + lng
				+ ", lat=" + lat + ", lng_double=" + lng_double
				+ ", lat_double=" + lat_double + "]";
	}
	
	/**
	 * Formats the address according to how it might need to be displayed
	 * It joins the address and city with a comma ", " unless one of them is null 
	 * @return the formatted address
	 */
	public String displayFormat() {
		// With only an address the result is that address alone; with both fields null it is an
		// empty string.
		StringBuffer address = new StringBuffer();
		if(this.address != null) {
			address.append(this.address);
		}
		if(this.city != null) {
			if(this.address != null) {
				address.append(", ");
			}
			address.append(this.city);
		}
		
		return address.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals and leaves out the degree copies, so equal objects hash
		// alike.
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + (int) lat;
		result = prime * result + (int) lng;
		result = prime * result + locationId;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a GooglePlacesLocation never equals a KnownLocation
		// with the same fields.
		if (getClass() != obj.getClass())
			return false;
		KnownLocation other = (KnownLocation) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (city == null) {
			if (other.city != null)
				return false;
		} else if (!city.equals(other.city))
			return false;
		// Coordinates compare as scaled longs, so two doubles that truncate to the same value
		// count as equal.
		if (lat != other.lat)
			return false;
		if (lng != other.lng)
			return false;
		if (locationId != other.locationId)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
    
    
}
