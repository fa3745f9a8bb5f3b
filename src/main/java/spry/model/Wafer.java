/*
 * Models a wafer keyed by its parent Lot and a string id, with optional text, a start time and two
 * flags. Equality and hashing use lot and id; ordering puts wafers that have a lot before those
 * without, then sorts by lot, then by id. Id changes are sent to property-change listeners. A
 * static preferred-field name is read lazily from, and written to, the user preferences node for
 * this package.
 */
package spry.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

public class Wafer implements Comparable<Wafer>, Serializable  {

    private static String preferredField = null;
    
    private static final String key = "PreferredSubLot";
    
    private static final long serialVersionUID = 1L;

	private Lot lot;
	private String id;
	private String waferText = null;
	private boolean isWaferData = false;
	/**
	 * Transient, so it comes back false after deserialization, unlike isWaferData.
	 */
	private transient boolean isFromSblotId = false;
	private Date startTime = null;
	
    private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * The transient listener support would be null after deserialization; recreating it keeps
     * setId and the listener methods from throwing NullPointerException, though old listeners are
     * not restored.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        pcs = new PropertyChangeSupport(this);
    }

	public Wafer(Lot lot, String id) {
		this.lot = lot;
		// A null id becomes the empty string so equals, hashCode and compareTo can dereference id
		// without checks.
		if (id == null) {
			this.id = "";
		} else {
			this.id = id;
		}
	}
	
	public Wafer() {
	    this.lot = null;
	    this.id = "";
	}

	public Lot getLot() {
		return lot;
	}

	public String getId() {
		return id;
	}
	public void setId(String newId) {
	    // Null is ignored so id stays non-null; PropertyChangeSupport sends no event when the old
	    // and new ids are equal and non-null.
	    if (newId != null) {
    		String oldId = this.id;
    		this.id = newId;
    		pcs.firePropertyChange("id", oldId, this.id);
	    }
	}
	
	public String getWaferText() {
	    return this.waferText;
	}
	
	public void setWaferText(String waferText) {
	    this.waferText = waferText;
	}
	
	public Date getStartTime() {
        return startTime;
    }
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Wafer)) {
			return false;
		}
		Wafer otherSubLot = (Wafer)obj;
		// Lots are compared by reference, so two wafers with equal but distinct Lot objects and
		// the same id are not equal.
		if (this.lot == otherSubLot.lot) {
			return this.id.equals(otherSubLot.id);
		} else {
			return false;
		}
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

	@Override
	public int hashCode() {
		return Objects.hash(this.lot, this.id);
	}

	@Override
	public int compareTo(Wafer otherSubLot) {
		
		// A null argument sorts after this wafer.
		if (otherSubLot == null) {
			return -1;
		}
		
		// A wafer without a lot sorts after one with a lot: this.lot null and other set gives 1,
		// the reverse gives -1.
		if (this.lot == null) {
			if (otherSubLot.lot != null) {
				return 1;
			}
		} else {
			if (otherSubLot.lot == null) {
				return -1;
			}
		}
		
		// both lots are null or both are set here
		int lotCompare = this.lot == null ? 0 : this.lot.compareTo(otherSubLot.lot);
		if (lotCompare != 0) {
			return lotCompare;
		}
		
		return this.id.compareTo(otherSubLot.id);
	}

	@Override
	public String toString() {
		if (this.id == null) {
			return "";
		} else {		
			return this.id;
		}
	}

	public List<?> getChildren() {
		return null;
	}

	public Object getParent() {
		return null;
	}

	public boolean getIsWaferData() {
		return isWaferData;
	}

	public void setIsWaferData(boolean value) {
		this.isWaferData = value;
	}

	public boolean isFromSblotId() {
		return isFromSblotId;
	}

	public void setFromSblotId(boolean isFromSblotId) {
		this.isFromSblotId = isFromSblotId;
	}
	
    public static String getPreferredField() {
        // Loaded once and cached; with no stored value the default "MIR.SBLOT_ID" is used, and
        // later calls never re-read preferences.
        if (preferredField == null) {
            Preferences prefs = Preferences.userNodeForPackage(Wafer.class);
            preferredField = prefs.get(Wafer.key, "MIR.SBLOT_ID");
        }
        return preferredField;
    }

    public static void setPreferredField(String value) {
        // The cache is updated before the preference is written, so later getPreferredField calls
        // return this value without reading preferences.
        Wafer.preferredField = value;
        Preferences prefs = Preferences.userNodeForPackage(Wafer.class);
        prefs.put(Wafer.key, value);
    }

}
