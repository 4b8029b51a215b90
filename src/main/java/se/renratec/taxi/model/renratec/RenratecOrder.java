/*
 * Converts an app Order into the nested shape Gson writes for the order request: one Transport
 * holding a pickup and a drop-off TransportAddress, plus attribute codes, customer id, seat count
 * and driver note. All the work happens in the constructor, which relies on the field initializers
 * and the Transport constructor having allocated every array slot first. Free-text addresses are
 * split into street name and number by splitAddress, and both nodes follow the same scheduling
 * rule.
 */
package se.renratec.taxi.model.renratec;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import se.renratec.taxi.model.Option;
import se.renratec.taxi.model.Order;

public class RenratecOrder {
	/**
	 * Preallocated with exactly one slot, which the constructor fills before touching any address.
	 */
	@Expose  @SerializedName("Transports")
	public Transport[] transports = new Transport[1];
	
	@Expose  @SerializedName("OrderAttribute")
	public String[] orderAttribute;
	
	@Expose @SerializedName("Code")
	public String code;
	
	@Expose @SerializedName("CustomerId")
	public int customerId;
	
	@Expose @SerializedName("NoOfSeats")
	public byte noOfSeats;

	@Expose @SerializedName("DriverNote")    
	public String driverNote;

	public RenratecOrder(Order order) {
		transports[0] = new Transport();
		// Sized to the option count so the loop below fills every index; no options give an empty
		// array.
		orderAttribute = new String[order.getOptions().size()];
		code = order.getCode();
		customerId = order.getUser().getUserid();
		// The narrowing cast keeps only the low 8 bits, so only counts from 0 to 127 pass
		// unchanged.
		noOfSeats = (byte) order.getNrOfPeople();
		driverNote = order.getInstructions();
		
		// 1:st
		transports[0].transportAddresses[0].actionType = 5;
		transports[0].transportAddresses[0].nodeSeqNo = 1;
		transports[0].transportAddresses[0].locationName = order.getFromLocation().getCity();
		transports[0].transportAddresses[0].latitude = order.getFromLocation().getLat();
		transports[0].transportAddresses[0].longitude = order.getFromLocation().getLng();
		// splitAddress always returns two strings, empty when a part is missing, so streetName and
		// streetNo are never null.
		String []fromAddr = splitAddress(order.getFromLocation().getAddress());
		transports[0].transportAddresses[0].streetName = fromAddr[0];
		transports[0].transportAddresses[0].streetNo = fromAddr[1];
		transports[0].transportAddresses[0].entrance = "";
		// Uses the requested later time only for orders that are not immediate and have one;
		// otherwise a fresh Date is created separately for each node, so the two times can differ
		// by milliseconds.
		if (!order.isNow() && order.getLaterTime()!=null) transports[0].transportAddresses[0].scheduledTime = order.getLaterTime();
		else transports[0].transportAddresses[0].scheduledTime = new Date();

		// 2:nd
		transports[0].transportAddresses[1].actionType = 7;
		// The drop-off node repeats the pickup steps with the destination location.
		transports[0].transportAddresses[1].nodeSeqNo = 2;
		transports[0].transportAddresses[1].locationName = order.getToLocation().getCity();
		transports[0].transportAddresses[1].latitude = order.getToLocation().getLat();
		transports[0].transportAddresses[1].longitude = order.getToLocation().getLng();
		String []toAddr = splitAddress(order.getToLocation().getAddress());
		transports[0].transportAddresses[1].streetName = toAddr[0];
		transports[0].transportAddresses[1].streetNo = toAddr[1];
		transports[0].transportAddresses[1].entrance = "";
		if (!order.isNow() && order.getLaterTime()!=null) transports[0].transportAddresses[1].scheduledTime = order.getLaterTime();
		else transports[0].transportAddresses[1].scheduledTime = new Date();
		
		// the transport
		transports[0].name = order.getUser().getName();
		
		// the transport attrs
		int i=0;
		// i advances with each option, so the codes land in the order the options are iterated.
		for (Option option:order.getOptions()) {
			orderAttribute[i] = option.getCode();
			i++;
		}
	}

	/**
	 * The constructor fills both address slots. Without it, the assignments in RenratecOrder would
	 * hit null elements.
	 */
	class Transport {
		Transport() {
			transportAddresses[0] = new TransportAddress();
			transportAddresses[1] = new TransportAddress();
		}

		@Expose 
		@SerializedName("Name")
		String name;		
		
		@Expose 
		@SerializedName("TransportAddresses") 
		TransportAddress[] transportAddresses = new TransportAddress[2];
	}
	
	class Contact {
		@SerializedName("ContactAddress")  @Expose 
		String contactAddress;
		
		@SerializedName("ContactType")  @Expose 
		byte contactType;
	}

	class TransportAddress {
		// 5 åkoordinat 
		// 7 lastkoordinat
		@Expose 
		@SerializedName("ActionType")
		byte actionType;

		// 1,2 etc
		@Expose 
		@SerializedName("NodeSeqNo")
		byte nodeSeqNo;
		
		@Expose 
		@SerializedName("LocationName")
		String locationName;

		@Expose 
		@SerializedName("Latitude")
		Long latitude;

		@Expose 
		@SerializedName("Longitude")
		Long longitude;

		@Expose 
		@SerializedName("StreetName")
		String streetName;
		
		@Expose 
		@SerializedName("StreetNo")
		String streetNo;

		@Expose 
		@SerializedName("Entrance")
		String entrance;

		@Expose
		@SerializedName("ScheduledTime")  
		Date scheduledTime;
	}

	/**
	 * Returns the last space-separated word only if it contains a digit, else empty; "Storgatan
	 * 12B" gives "12B", "Storgatan" has no space and gives "", and null gives "".
	 */
	private static String parseStreetNr( String address ){
		String streetNr="";
		if( address != null ){
			address = address.trim();
			int pos = address.lastIndexOf(" ");
			if( pos != -1 ){
				streetNr = address.substring( pos+1, address.length() );
				if (!streetNr.matches(".*\\d+.*") ) streetNr = "";
			}
		}
		return streetNr;
	}

	// Splits an address into street name and street number; the last word counts as the number only if it contains a digit
	private static String[] splitAddress( String address ){
		// "Storgatan 12" gives ["Storgatan", "12"], "Gamla vägen" gives ["Gamla vägen", ""], a
		// single word stays whole in slot 0, and null gives ["", ""]; only a space counts as a
		// separator.
		String streetNr="", streetName="";
		String []addressParts = new String[2];
		addressParts[0]=addressParts[1]="";
		if( address != null ){
			// Trimming first stops a trailing space from leaving an empty last word.
			address = address.trim();
			int pos = address.lastIndexOf(" ");
			if( pos != -1 ){
				streetName = address.substring(0, pos);
				streetNr = address.substring( pos+1, address.length() );
				if (streetNr.matches(".*\\d+.*") ){
					addressParts[0] = streetName;
					addressParts[1] = streetNr;
				} else {
					addressParts[0] = address;
				}
			} else {
				addressParts[0] = address;
			}
		}
		return addressParts;
	}
}
