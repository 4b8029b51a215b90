/*
 * Holds a Status number and a Message read from JSON. There are no getters, so both values are
 * seen only through toString.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer to saving or deleting a favorite.
 */
public class Result implements Serializable {
    private static final long serialVersionUID = 8822076473512958071L;

    @Expose
    @SerializedName("Status")
    private int status;

    @Expose
    @SerializedName("Message")
    private String message;

    @Override
    public String toString() {
        return "Result [status=" + status + ", message=" + message + "]";
    }
}
