/*
 * Holds one order lookup response as Gson reads it: status text, order number, latest value,
 * message, external order, message and vehicle identifiers, license, position and GPS time. Each
 * field is bound to its JSON key by @SerializedName and carries @Expose, which only matters when
 * the Gson instance excludes fields lacking that annotation. Plain getters and setters give
 * access, and the class is Serializable so instances can pass through Java serialization.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderLookupResult implements Serializable {
	/**
	 * Fixed so serialized instances stay readable after recompiling, as long as the field set
	 * stays compatible.
	 */
	private static final long serialVersionUID = 717798126029857897L;

	@Expose 
	@SerializedName("OrderStatusText")
	String orderStatusText;	
	
	/**
	 * The JSON key is OrderNo while the Java name is orderId; Gson matches keys case-sensitively
	 * and reads this one as a 32-bit int.
	 */
	@Expose 
	@SerializedName("OrderNo")
	int orderId;

	@Expose 
	@SerializedName("LatestOrderValue")
	int latestOrderValue;

	@Expose 
	@SerializedName("Message")
	String message;
	
	@Expose 
	@SerializedName("LatestOrderUpdate")
	String latestOrderUpdate;
	
	@Expose 
	@SerializedName("ExternalOrderNo")
	String externalOrderNo;
	
	@Expose 
	@SerializedName("ExternalmsgId")
	String externalmsgId;
	
	@Expose 
	@SerializedName("ExternalVehicleNo")
	String externalVehicleNo;
	
	@Expose 
	@SerializedName("License") 
	String license;
	
	/**
	 * Latitude and longitude are stored as long, so Gson accepts them only as whole numbers.
	 */
	@Expose 
	@SerializedName("Latitude")
	private long lat;
	
	@Expose 
	@SerializedName("Longitude")
	private long lng;
	
	@Expose 
	@SerializedName("GPStime") 
	String gpsTime;
	
	public String getOrderStatusText() {
		return orderStatusText;
	}

	public void setOrderStatusText(String orderStatusText) {
		this.orderStatusText = orderStatusText;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getLatestOrderValue() {
		return latestOrderValue;
	}

	public void setLatestOrderValue(int latestOrderValue) {
		this.latestOrderValue = latestOrderValue;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLatestOrderUpdate() {
		return latestOrderUpdate;
	}

	public void setLatestOrderUpdate(String latestOrderUpdate) {
		this.latestOrderUpdate = latestOrderUpdate;
	}

	public String getExternalOrderNo() {
		return externalOrderNo;
	}

	public void setExternalOrderNo(String externalOrderNo) {
		this.externalOrderNo = externalOrderNo;
	}

	public String getExternalmsgId() {
		return externalmsgId;
	}

	public void setExternalmsgId(String externalmsgId) {
		this.externalmsgId = externalmsgId;
	}

	public String getExternalVehicleNo() {
		return externalVehicleNo;
	}

	public void setExternalVehicleNo(String externalVehicleNo) {
		this.externalVehicleNo = externalVehicleNo;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public long getLat() {
		return lat;
	}

	public void setLat(long lat) {
		this.lat = lat;
	}

	public long getLng() {
		return lng;
	}

	public void setLng(long lng) {
		this.lng = lng;
	}

	public String getGpsTime() {
		return gpsTime;
	}

	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}

	@Override
	public String toString() {
		// Lists every field, with null fields printed as "null", for logging and debugging.
		return "OrderLookupResult [orderStatusText=" + orderStatusText
				+ ", orderId=" + orderId + ", latestOrderValue="
				+ latestOrderValue + ", message=" + message
				+ ", latestOrderUpdate=" + latestOrderUpdate
				+ ", externalOrderNo=" + externalOrderNo + ", externalmsgId="
				+ externalmsgId + ", externalVehicleNo=" + externalVehicleNo
				+ ", license=" + license + ", lat=" + lat + ", lng=" + lng
				+ ", gpsTime=" + gpsTime + "]";
	}
}
