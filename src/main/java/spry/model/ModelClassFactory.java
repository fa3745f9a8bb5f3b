package spry.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Registry of members (model views) by identifier, in the order they were added. A member can be added
 * directly, or as a creator that makes it the first time it is asked for.
 *
 * @param <M> member type
 */
public class ModelClassFactory<M> {

	private final Map<String, M> members = new LinkedHashMap<>();
	private final Map<String, Supplier<? extends M>> creators = new LinkedHashMap<>();

	public ModelClassFactory() {
	}

	public void addMember(String identifier, M member) {
		members.put(identifier, member);
	}

	public boolean containsMember(String identifier) {
		return members.containsKey(identifier) || creators.containsKey(identifier);
	}

	/**
	 * @return the member, made by its creator if needed; null if the identifier is unknown
	 */
	public M getMember(String identifier) {
		return getMember(identifier, true);
	}

	/**
	 * @param identifier the member identifier
	 * @param create whether a member not made yet is made by its creator
	 * @return the member, or null
	 */
	public M getMember(String identifier, boolean create) {
		if (identifier == null) {
			return null;
		}
		M member = members.get(identifier);
		if (member == null && create) {
			Supplier<? extends M> creator = creators.get(identifier);
			if (creator != null) {
				member = creator.get();
				if (member != null) {
					members.put(identifier, member);
				}
			}
		}
		return member;
	}

	/**
	 * @return the members made so far, in the order they were added
	 */
	public Collection<M> getMembers() {
		return new ArrayList<>(members.values());
	}

	public Set<String> getMemberNames() {
		Set<String> names = new LinkedHashSet<>(members.keySet());
		names.addAll(creators.keySet());
		return names;
	}

	public void clear() {
		members.clear();
		creators.clear();
	}
}
