/*
 * Extends Base with a name, email, phone number and password, each exposed to Gson under a
 * capitalised JSON member. The two-argument constructor hands the code and user id to Base. The
 * empty constructor leaves every field null until the setters fill them.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The app's user: the Base code and user id plus the registration details.
 */
public class User extends Base {
    private static final long serialVersionUID = 4431735912838176520L;

    @Expose
    @SerializedName("Name")
    private String name;

    @Expose
    @SerializedName("Email")
    private String email;

    @Expose
    @SerializedName("PhoneNumber")
    private String phoneNumber;

    @Expose
    @SerializedName("Password")
    private String password;

    public User() {
    }

    /**
     * The tests pass a user id of 0 here and later replace it with the id that createUser returns.
     */
    public User(String code, int userId) {
        super(code, userId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
