/*
 * Wraps one company code so Gson writes it as a JSON object whose only exposed member is named
 * Code, with a getter to read it back.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Request body that carries only the company code.
 */
public class Code implements Serializable {
    private static final long serialVersionUID = -2950419217314482871L;

    @Expose
    @SerializedName("Code")
    private String id;

    public Code(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
