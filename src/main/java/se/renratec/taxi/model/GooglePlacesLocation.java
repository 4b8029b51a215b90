package se.renratec.taxi.model;

/**
 * Class representing a location from Google Places; adds nothing to KnownLocation.
 */
public class GooglePlacesLocation extends KnownLocation {

}
