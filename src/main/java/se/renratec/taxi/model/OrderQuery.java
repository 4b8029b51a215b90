/*
 * Builds a request body that names one order by company code and order id, written as the JSON
 * members Code and OrderId.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Request body that names one order of a company.
 */
public class OrderQuery implements Serializable {
    private static final long serialVersionUID = 3254290457164447612L;

    @Expose
    @SerializedName("Code")
    private String code;

    @Expose
    @SerializedName("OrderId")
    private int orderid;

    /**
     * Both values are fixed here; only the order id can be read back.
     */
    public OrderQuery(String code, int orderid) {
        this.code = code;
        this.orderid = orderid;
    }

    public int getOrderid() {
        return orderid;
    }
}
