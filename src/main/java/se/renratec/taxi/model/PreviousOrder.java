/*
 * Holds one earlier trip as Gson reads it, with pickup and drop-off street, number, city,
 * coordinates and pickup text. The display methods build readable address strings from whichever
 * parts are non-null, in street, number, city order, while toString dumps every raw field for
 * logging.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreviousOrder implements Serializable {
	private static final long serialVersionUID = 67750859910456096L;
	
	@Expose 
	@SerializedName("OrderId")
	long orderId;	

	@Expose 
	@SerializedName("OrderDate")
	String orderDate;

	@Expose 
	@SerializedName("FromAddress")
	String fromAddress;
	
	@Expose 
	@SerializedName("FromAddressNo")
	String fromAddressNo;
	
	@Expose 
	@SerializedName("FromCity")
	String fromCity;
	
	/**
	 * Coordinates are stored as long, so Gson accepts only whole numbers here; the To pair works
	 * the same way.
	 */
	@Expose 
	@SerializedName("FromLong")
	long fromLong;

	@Expose 
	@SerializedName("FromLat")
	long fromLat;
	
	/**
	 * No display method uses this; only its getter and toString expose it.
	 */
	@Expose 
	@SerializedName("FromPickup")
	String fromPickup;
	
	@Expose 
	@SerializedName("ToAddress")
	String toAddress;
	
	@Expose 
	@SerializedName("ToAddressNo")
	String toAddressNo;
	
	@Expose 
	@SerializedName("ToCity")
	String toCity;
	
	@Expose 
	@SerializedName("ToLong")
	long toLong;

	@Expose 
	@SerializedName("ToLat")
	long toLat;
	
	@Expose 
	@SerializedName("ToPickup")
	String toPickup;

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getFromAddressNo() {
		return fromAddressNo;
	}

	public void setFromAddressNo(String fromAddressNo) {
		this.fromAddressNo = fromAddressNo;
	}

	public String getFromCity() {
		return fromCity;
	}

	public void setFromCity(String fromCity) {
		this.fromCity = fromCity;
	}

	public long getFromLong() {
		return fromLong;
	}

	public void setFromLong(long fromLong) {
		this.fromLong = fromLong;
	}

	public long getFromLat() {
		return fromLat;
	}

	public void setFromLat(long fromLat) {
		this.fromLat = fromLat;
	}

	public String getFromPickup() {
		return fromPickup;
	}

	public void setFromPickup(String fromPickup) {
		this.fromPickup = fromPickup;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getToAddressNo() {
		return toAddressNo;
	}

	public void setToAddressNo(String toAddressNo) {
		this.toAddressNo = toAddressNo;
	}

	public String getToCity() {
		return toCity;
	}

	public void setToCity(String toCity) {
		this.toCity = toCity;
	}

	public long getToLong() {
		return toLong;
	}

	public void setToLong(long toLong) {
		this.toLong = toLong;
	}

	public long getToLat() {
		return toLat;
	}

	public void setToLat(long toLat) {
		this.toLat = toLat;
	}

	public String getToPickup() {
		return toPickup;
	}

	public void setToPickup(String toPickup) {
		this.toPickup = toPickup;
	}
	
	public String displayFrom() {
		// Appends the street, then a space and the number, then the city behind ", " only when
		// something precedes it; street "Storgatan", number "12", city "Lund" gives "Storgatan 12,
		// Lund", the city alone gives "Lund", and all three null give an empty string.
		StringBuffer buffer = new StringBuffer();
		if (getFromAddress()!=null) buffer.append(getFromAddress());
		if (getFromAddressNo()!=null) buffer.append(" "+getFromAddressNo());
		if (getFromCity()!=null) {
			// This length check keeps a lone city from starting with ", ".
			if (buffer.length()>0) buffer.append(", ");
			buffer.append(getFromCity());
		}
		return buffer.toString();
	}
	
	/**
	 * Same as displayFrom without the city, so the example above gives "Storgatan 12".
	 */
	public String displayFromAddr() {
		StringBuffer buffer = new StringBuffer();
		if (getFromAddress()!=null) buffer.append(getFromAddress());
		if (getFromAddressNo()!=null) buffer.append(" "+getFromAddressNo());
		return buffer.toString();
	}
	
	/**
	 * Mirrors displayFrom for the drop-off fields, e.g. "Drottninggatan 5, Malmö".
	 */
	public String displayTo() {
		StringBuffer buffer = new StringBuffer();
		if (getToAddress()!=null) buffer.append(getToAddress());
		if (getToAddressNo()!=null) buffer.append(" "+getToAddressNo());
		if (getToCity()!=null) {
			if (buffer.length()>0) buffer.append(", ");
			buffer.append(getToCity());
		}
		return buffer.toString();
	}
	
	/**
	 * Drop-off street and number only, without the city.
	 */
	public String displayToAddr() {
		StringBuffer buffer = new StringBuffer();
		if (getToAddress()!=null) buffer.append(getToAddress());
		if (getToAddressNo()!=null) buffer.append(" "+getToAddressNo());
		return buffer.toString();
	}

	@Override
	public String toString() {
		// Prints the raw fields, unlike the display methods, which skip nulls.
		return "PreviousOrder [orderId=" + orderId + ", orderDate="
				+ orderDate + ", fromAddress=" + fromAddress
				+ ", fromAddressNo=" + fromAddressNo + ", fromCity=" + fromCity
				+ ", fromLong=" + fromLong + ", fromLat=" + fromLat
				+ ", fromPickup=" + fromPickup + ", toAddress=" + toAddress
				+ ", toAddressNo=" + toAddressNo + ", toCity=" + toCity
				+ ", toLong=" + toLong + ", toLat=" + toLat + ", toPickup="
				+ toPickup + "]";
	}
}
