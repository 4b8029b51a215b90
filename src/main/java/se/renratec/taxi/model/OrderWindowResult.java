/*
 * Gson-mapped answer to whether ordering is currently open, with an optional message.
 */
package se.renratec.taxi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderWindowResult implements Serializable {
	private static final long serialVersionUID = -5114487841710229035L;
	
	@Expose 
	@SerializedName("IsOrderWindowOpen") 
	private boolean isOrderWindowOpen;	
	
	@Expose 
	@SerializedName("Message")
	private String message;

	public boolean isOrderWindowOpen() {
		return isOrderWindowOpen;
	}

	public void setOrderWindowOpen(boolean isOrderWindowOpen) {
		this.isOrderWindowOpen = isOrderWindowOpen;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Ignores the flag and reports open only when no message came back; JSON with
	 * IsOrderWindowOpen true and a Message gives false here but true from isOrderWindowOpen.
	 */
	public boolean isOrderWindowOpenCheck() {
		return (message==null);
	}
}
