package spry.util;

import com.google.common.collect.MapMaker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Passes changes made to record properties (by editing or creating records) to every
 * registered listener, e.g. the lot insertions that keep copies of record values.
 * Listeners are held weakly (by identity), so a closed file's objects can be collected.
 */
public class RecordPropertyChangeDistributor {
	private static final Logger logger = Logger.getLogger("spry.util");

	private static RecordPropertyChangeDistributor instance;

	private final Set<PropertyChangeListener> listeners =
			Collections.newSetFromMap(new MapMaker().weakKeys().<PropertyChangeListener, Boolean>makeMap());

	private RecordPropertyChangeDistributor() {
	}

	public static synchronized RecordPropertyChangeDistributor getInstance() {
		if (instance == null)
			instance = new RecordPropertyChangeDistributor();
		return instance;
	}

	public void addListener(PropertyChangeListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		if (listener != null)
			listeners.remove(listener);
	}

	/**
	 * Tells every listener that the property of the record changed; the event's source is the record.
	 */
	public void fireChange(Object record, String property, Object oldValue, Object newValue) {
		if (record == null)
			return;
		PropertyChangeEvent evt = new PropertyChangeEvent(record, property, oldValue, newValue);
		List<PropertyChangeListener> current = new ArrayList<PropertyChangeListener>(listeners);
		for (PropertyChangeListener l : current) {
			try {
				l.propertyChange(evt);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Listener failed on change of " + property, e);
			}
		}
	}
}
