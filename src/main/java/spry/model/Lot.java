/*
 * Holds a lot's id, its part family and an optional wafer lot. Equality, hash code, ordering and
 * text form all depend on the lot id alone. Listeners live in a transient PropertyChangeSupport
 * that is made when the first listener is added. Only lot id changes fire events, and after
 * deserialization no listeners remain until they are added again.
 */
package spry.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Objects;

/**
 * A lot: its id (STDF MIR LOT_ID), part family and, for a lot made of wafers from another lot, the wafer lot.
 */
public class Lot implements Comparable<Lot>, Serializable {
	private static final long serialVersionUID = 1L;

	private String lotid;
	private String partFamily;
	private Lot waferLot;

	private transient PropertyChangeSupport pcs;

	public Lot() {
		this(null);
	}

	public Lot(String lotid) {
		this.lotid = lotid;
	}

	public String getLotid() {
		return lotid;
	}

	public void setLotid(String lotid) {
		String old = this.lotid;
		this.lotid = lotid;
		// pcs stays null until a listener is registered, so an id set before that fires no event.
		if (pcs != null) {
			pcs.firePropertyChange("lotid", old, lotid);
		}
	}

	/** Same as setLotid: the lot id identifies the lot. */
	public void setIdentifier(String identifier) {
		setLotid(identifier);
	}

	public String getIdentifier() {
		return lotid;
	}

	public String getPartFamily() {
		return partFamily;
	}

	public Lot getWaferLot() {
		return waferLot;
	}

	public void setWaferLot(Lot waferLot) {
		this.waferLot = waferLot;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (pcs == null) {
			pcs = new PropertyChangeSupport(this);
		}
		pcs.addPropertyChangeListener(listener);
	}

	@Override
	public int compareTo(Lot o) {
		// A null argument sorts after this lot, and a null lot id sorts after any non-null one:
		// Lot("A") comes before Lot(null), and two null ids compare as 0.
		if (o == null) {
			return -1;
		}
		if (lotid == null) {
			return o.lotid == null ? 0 : 1;
		}
		return o.lotid == null ? -1 : lotid.compareTo(o.lotid);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Lot && Objects.equals(lotid, ((Lot) obj).lotid);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(lotid);
	}

	@Override
	public String toString() {
		// A lot without an id prints as an empty string rather than "null".
		return lotid == null ? "" : lotid;
	}
}
