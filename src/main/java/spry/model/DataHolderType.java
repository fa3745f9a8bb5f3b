/*
 * Collects, for one kind of data holder, four ordered lists of names: keys, values, parents and
 * sub lists. Each add method appends a name only when the list does not already hold an equal one,
 * so each list keeps first-added order without duplicates. Key and sub list names are returned as
 * the lists themselves, while value and parent names come back as iterators over them.
 */
package spry.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Describes the key, value, parent and sub list names of one kind of DataHolder.
 */
public class DataHolderType implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> keyNames = new ArrayList<>();
	private final List<String> valueNames = new ArrayList<>();
	private final List<String> parentNames = new ArrayList<>();
	private final List<String> subListNames = new ArrayList<>();

	public DataHolderType() {
	}

	public void addKeyName(String name) {
		// contains compares with equals, so a null name is also stored at most once.
		if (!keyNames.contains(name)) {
			keyNames.add(name);
		}
	}

	public void addValueName(String name) {
		if (!valueNames.contains(name)) {
			valueNames.add(name);
		}
	}

	public void addParentName(String name) {
		if (!parentNames.contains(name)) {
			parentNames.add(name);
		}
	}

	public void addSubListName(String name) {
		if (!subListNames.contains(name)) {
			subListNames.add(name);
		}
	}

	public List<String> getKeyNames() {
		return keyNames;
	}

	public Iterator<String> getValueNames() {
		return valueNames.iterator();
	}

	public Iterator<String> getParentNames() {
		return parentNames.iterator();
	}

	public List<String> getSubListNames() {
		return subListNames;
	}
}
