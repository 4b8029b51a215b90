package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The base class for all model classes that exposes a "code" String. Defines equals(), hashCode()
 * and toString() methods by code as well.
 */
public class Base implements Serializable {
    private static final long serialVersionUID = -5868817514682857366L;

    @Expose
    @SerializedName("Code")
    private String Code;

    @Expose
    @SerializedName("Userid")
    private int Userid;

    /**
     * No-args constructor
     */
    public Base() {
    }

    /**
     * Constructs a new Base object with the specified UserId and no code
     * 
     * @param userId
     *            the user id to set
     */
    public Base(int userId) {
        super();
        this.Userid = userId;
    }

    /**
     * Constructs a new Base object with the given code and userid
     * 
     * @param code
     *            the code
     * @param userId
     *            the user id
     */
    public Base(String code, int userId) {
        super();
        this.Code = code;
        this.Userid = userId;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public int getUserid() {
        return Userid;
    }

    public void setUserid(int userid) {
        this.Userid = userid;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((Code == null) ? 0 : Code.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Base other = (Base) obj;
        if (Code == null) {
            if (other.Code != null)
                return false;
        } else if (!Code.equals(other.Code))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Base [Code=" + Code + "]";
    }

}
