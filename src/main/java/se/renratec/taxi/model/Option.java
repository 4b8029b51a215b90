package se.renratec.taxi.model;

import java.io.Serializable;

/**
 * An order option (attribute) the user can add to a booking.
 */
public class Option implements Serializable {
    private static final long serialVersionUID = -6083785378254437296L;

    private String name;
    private int imagId;
    private String code;
    private boolean selected;

    public Option(String name, int imagId, String code, boolean selected) {
        this.name = name;
        this.imagId = imagId;
        this.code = code;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getImagId() {
        return imagId;
    }

    public String getCode() {
        return code;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Equal by name and code; the selected flag and the image are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Option))
            return false;
        Option other = (Option) obj;
        return name.equals(other.name) && code.equals(other.code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
