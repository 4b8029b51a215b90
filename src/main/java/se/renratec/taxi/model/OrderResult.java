/*
 * Carries an order id, a numeric status and a message under the JSON members OrderId, Status and
 * Message. All three are set once in the constructor or by Gson, and are only read afterwards.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer to placing or cancelling an order.
 */
public class OrderResult implements Serializable {
    private static final long serialVersionUID = -1180443587151771352L;

    @Expose
    @SerializedName("OrderId")
    private int orderId;

    @Expose
    @SerializedName("Status")
    private int status;

    @Expose
    @SerializedName("Message")
    private String message;

    public OrderResult(int orderId, int status, String message) {
        this.orderId = orderId;
        this.status = status;
        this.message = message;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
