package spry.model;

import java.util.Iterator;
import java.util.List;

/**
 * Generic tree view of a model object: keys identify it, values describe it, parents and
 * named sub lists link it to other data holders.
 */
public interface DataHolder {

	Object getKey(String name);

	void setKey(String name, String value);

	Iterator<String> getKeyNames();

	Object getValue(String valueName);

	void setValue(String valueName, String value);

	Iterator<String> getValueNames();

	DataHolder getParent(String parentName);

	void setParent(String parentName, DataHolder parent);

	Iterator<String> getParentNames();

	Iterable<? extends DataHolder> getSubList(String listName);

	List<String> getSubListNames();
}
