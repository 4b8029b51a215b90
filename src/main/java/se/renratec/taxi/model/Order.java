package se.renratec.taxi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Order implements Serializable {
	private static final long serialVersionUID = 2798318504663342666L;
	
	/**
	 * The order status used when an order request times out.
	 */
	public static final int ORDER_STATUS_TIMEOUT = -1;
	
	/**
	 * The internal order status field value to indicate that the order has been moved to
	 * the order history table
	 */
	public static final int ORDER_STATUS_MOVED_TO_HISTORY = 0;
	public static final int ORDER_STATUS_RECEIVED = 2000;
	public static final int ORDER_STATUS_CONFIRMED = 2001;
	public static final int ORDER_STATUS_REJECTED = 2002;
	public static final int ORDER_STATUS_CANCELLED = 2011;
	public static final int ORDER_STATUS_CAR_SENT = 3003;
	public static final int ORDER_STATUS_COMPLETED = 4010;
	
	/**
	 * Status for when position information is available for an order.
	 */
	public static final int ORDER_STATUS_POSITION_AVAILABLE = 5021;
	
	private Integer orderId;	
	/**
	 * This is the externally generated order id, a string.
	 */
	private String externalOrderId;
	private Integer orderStatus;
	private String code;
	private User user;
	private KnownLocation fromLocation;
	private KnownLocation toLocation;

	private boolean isFromFavorite;
	private boolean isToFavorite;
	
	private int nrOfPeople = 1;
	private List<Option> options = new ArrayList<Option>();
	private String instructions;
	
	private boolean now = true;
	private Date laterTime;
	
	// Flags used to determine whether notifications have already been posted
	private boolean notifiedConfirmed;
	private boolean notifiedCarSent;
	private boolean notifiedPositionAvailable;
	

	public Order() {
	}
	
	public Order(String code) {
		this();
		this.code = code;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}

	public String getExternalOrderId() {
		return externalOrderId;
	}

	public void setExternalOrderId(String externalOrderId) {
		this.externalOrderId = externalOrderId;
	}

	public Integer getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(Integer orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public KnownLocation getFromLocation() {
		return fromLocation;
	}

	public void setFromLocation(KnownLocation fromLocation) {
		this.fromLocation = fromLocation;
	}

	public KnownLocation getToLocation() {
		return toLocation;
	}

	public void setToLocation(KnownLocation toLocation) {
		this.toLocation = toLocation;
	}

	public List<Option> getOptions() {
		return options;
	}

	public void setOptions(List<Option> options) {
		this.options = options;
	}

	public int getNrOfPeople() {
		return nrOfPeople;
	}

	public void setNrOfPeople(int nrOfPeople) {
		this.nrOfPeople = nrOfPeople;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public boolean isNow() {
		return now;
	}

	public void setNow(boolean now) {
		this.now = now;
	}

	public Date getLaterTime() {
		return laterTime;
	}

	public void setLaterTime(Date laterTime) {
		this.laterTime = laterTime;
	}

	public boolean isFromFavorite() {
		return isFromFavorite;
	}

	public void setFromFavorite(boolean isFromFavorite) {
		this.isFromFavorite = isFromFavorite;
	}

	public boolean isToFavorite() {
		return isToFavorite;
	}

	public void setToFavorite(boolean isToFavorite) {
		this.isToFavorite = isToFavorite;
	}
	
    /**
     * Returns a boolean flag indicating whether this order is active or not
     * 
     * @return boolean indicating whether order is active
     */
    public boolean isOrderInProgress() {
        int orderStatus = getOrderStatus() != null ? getOrderStatus() : 0;
        return (orderStatus == Order.ORDER_STATUS_RECEIVED
                || orderStatus == Order.ORDER_STATUS_POSITION_AVAILABLE
        		|| orderStatus == Order.ORDER_STATUS_CONFIRMED
                || orderStatus == Order.ORDER_STATUS_CAR_SENT);
    }
    
	/**
	 * Returns a boolean flag indicating that this Order has been sent already,
	 * that is, it has a non-zero order id associated with it.
	 * @return boolean flag indicating whether or not this order has been sent to the server
	 */
	public boolean isOrderSent() {
		return (getOrderId() != null && getOrderId() != 0);
	}

	public boolean isNotifiedConfirmed() {
		return notifiedConfirmed;
	}

	public void setNotifiedConfirmed(boolean notifiedConfirmed) {
		this.notifiedConfirmed = notifiedConfirmed;
	}

	public boolean isNotifiedCarSent() {
		return notifiedCarSent;
	}

	public void setNotifiedCarSent(boolean notifiedCarSent) {
		this.notifiedCarSent = notifiedCarSent;
	}

	public boolean isNotifiedPositionAvailable() {
		return notifiedPositionAvailable;
	}

	public void setNotifiedPositionAvailable(boolean notifiedPositionAvailable) {
		this.notifiedPositionAvailable = notifiedPositionAvailable;
	}

	@Override
	public String toString() {
		return "Order [orderId=" + orderId + ", externalOrderId="
				+ externalOrderId + ", orderStatus=" + orderStatus + ", code="
				+ code + ", user=" + user + ", fromLocation=" + fromLocation
				+ ", toLocation=" + toLocation + ", options=" + options
				+ ", nrOfPeople=" + nrOfPeople + ", instructions="
				+ instructions + ", now=" + now + ", laterTime=" + laterTime
				+ ", isFromFavorite=" + isFromFavorite + ", isToFavorite="
				+ isToFavorite + ", notifiedConfirmed=" + notifiedConfirmed
				+ ", notifiedCarSent=" + notifiedCarSent
				+ ", notifiedPositionAvailable=" + notifiedPositionAvailable
				+ "]";
	}

	
	
}
