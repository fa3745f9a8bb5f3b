package spry.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One option held by the {@link NewOptionsManager}: its name, current value
 * (null until set), default value and the contexts (option sub menus) it shows in.
 */
public class NewOption {
	public String name;
	public Object value;
	public Object defaultValue;
	private List<String> contexts = null;

	public NewOption(String name, Object value, Object defaultValue, String context) {
		this.name = name;
		this.value = value;
		this.defaultValue = defaultValue;
		addContext(context);
	}

	public String getName() {
		return name;
	}

	public void addContext(String context) {
		if (context == null)
			return;
		if (contexts == null)
			contexts = new ArrayList<String>();
		if (!contexts.contains(context))
			contexts.add(context);
	}

	/**
	 * The contexts of this option, or null when it has none.
	 */
	public Collection<String> getContexts() {
		return contexts;
	}

	@Override
	public String toString() {
		return name + "=" + (value != null ? value : defaultValue);
	}
}
