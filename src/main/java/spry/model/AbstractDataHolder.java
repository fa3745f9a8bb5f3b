/*
 * Stores keys, values, parents and sub lists in four insertion-ordered maps, so the name iterators
 * list names in the order they were first set; setting a name again replaces its entry but keeps
 * its place. Lookups of unknown names return null.
 */
package spry.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DataHolder that keeps its keys, values, parents and sub lists in maps.
 */
public abstract class AbstractDataHolder implements DataHolder {

	private final Map<String, Object> keys = new LinkedHashMap<>();
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, DataHolder> parents = new LinkedHashMap<>();
	private final Map<String, List<DataHolder>> subLists = new LinkedHashMap<>();

	@Override
	public Object getKey(String name) {
		return keys.get(name);
	}

	@Override
	public void setKey(String name, String value) {
		keys.put(name, value);
	}

	@Override
	public Iterator<String> getKeyNames() {
		// Iterates the live key set: Iterator.remove deletes the entry, and setting a new key
		// while iterating fails fast.
		return keys.keySet().iterator();
	}

	@Override
	public Object getValue(String valueName) {
		return values.get(valueName);
	}

	@Override
	public void setValue(String valueName, String value) {
		values.put(valueName, value);
	}

	@Override
	public Iterator<String> getValueNames() {
		return values.keySet().iterator();
	}

	@Override
	public DataHolder getParent(String parentName) {
		return parents.get(parentName);
	}

	@Override
	public void setParent(String parentName, DataHolder parent) {
		parents.put(parentName, parent);
	}

	@Override
	public Iterator<String> getParentNames() {
		return parents.keySet().iterator();
	}

	@Override
	public List<? extends DataHolder> getSubList(String listName) {
		return subLists.get(listName);
	}

	@Override
	public List<String> getSubListNames() {
		// A copy, unlike the name iterators, so it stays fixed while sub lists change.
		return new ArrayList<>(subLists.keySet());
	}
}
