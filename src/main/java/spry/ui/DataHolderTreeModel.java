package spry.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import spry.model.DataHolder;
import spry.model.tables.DataHolderValuesModel;

/**
 * Tree of a data store or lot insertion: each data holder node has one child per named sub list
 * ("Lots", "Tests", "Parts", ...), and each sub list node has the holders of the list as children.
 * Children are read when a node is first expanded. Both kinds of node give the table model shown
 * beside the tree (LotTreePanel).
 */
public class DataHolderTreeModel implements TreeModel {

	private static Logger logger = Logger.getLogger("spry.ui");

	private DataRecordWrapper root = null;
	private final EventListenerList listeners = new EventListenerList();

	public DataHolderTreeModel() {
	}

	public void setRoot(DataHolder holder) {
		// A new wrapper means children are read afresh. Listeners are told the whole structure
		// changed; a null root gives a null path.
		root = holder == null ? null : new DataRecordWrapper(holder);
		TreeModelEvent e = new TreeModelEvent(this, root == null ? null : new TreePath(root));
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			l.treeStructureChanged(e);
		}
	}

	/** A node that has children. */
	private abstract static class Node {
		private List<Object> children = null;

		abstract List<Object> readChildren();

		/**
		 * Children are read once and cached, so later changes to the holder show only after a new
		 * root is set. If reading fails, the node stays empty, shows as a leaf, and is not
		 * retried.
		 */
		List<Object> getChildren() {
			if (children == null) {
				try {
					children = readChildren();
				} catch (RuntimeException e) {
					logger.fine("Cannot read children of " + this + ": " + e);
					children = Collections.emptyList();
				}
			}
			return children;
		}
	}

	/** A named sub list of a data holder; the table shows all holders of the list. */
	public static class DataHolderListNode extends Node {
		private final DataHolder parent;
		private final String name;

		public DataHolderListNode(DataHolder parent, String name) {
			this.parent = parent;
			this.name = name;
		}

		public DataHolderValuesModel getModel() {
			DataHolderValuesModel model = new DataHolderValuesModel(parent, null, name);
			model.init();
			return model;
		}

		@Override
		List<Object> readChildren() {
			List<Object> list = new ArrayList<>();
			Iterable<? extends DataHolder> holders = parent.getSubList(name);
			if (holders != null) {
				for (DataHolder dh : holders) {
					// Null holders are skipped, so getChild never returns null for an index within
					// the count.
					if (dh != null) {
						list.add(new DataRecordWrapper(dh));
					}
				}
			}
			return list;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** One data holder (a record, a lot, a test, a part, ...); the table shows its keys and values. */
	public static class DataRecordWrapper extends Node {
		private final DataHolder holder;

		public DataRecordWrapper(DataHolder holder) {
			this.holder = holder;
		}

		public DataHolderValuesModel getModel() {
			return new DataHolderValuesModel(Collections.singletonList(holder));
		}

		@Override
		List<Object> readChildren() {
			List<Object> list = new ArrayList<>();
			List<String> names = holder.getSubListNames();
			if (names != null) {
				for (String name : names) {
					list.add(new DataHolderListNode(holder, name));
				}
			}
			return list;
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder();
			try {
				Iterator<String> keys = holder.getKeyNames();
				while (keys != null && keys.hasNext()) {
					Object key = holder.getKey(keys.next());
					if (key != null) {
						// Non-null keys are joined with spaces. With no key text, the holder's own
						// toString is used.
						if (text.length() > 0) {
							text.append(' ');
						}
						text.append(key);
					}
				}
			} catch (RuntimeException e) {
				// a holder without keys
			}
			return text.length() > 0 ? text.toString() : String.valueOf(holder);
		}
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		// Objects that are not a Node have no children. An index out of range throws from
		// List.get.
		return parent instanceof Node ? ((Node) parent).getChildren().get(index) : null;
	}

	@Override
	public int getChildCount(Object parent) {
		return parent instanceof Node ? ((Node) parent).getChildren().size() : 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		// Asking for a leaf reads the node's children.
		return getChildCount(node) == 0;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// nodes are not edited in the tree
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Nodes do not override equals, so a child is found only as the same cached instance.
		// Reading the children again would break indexes for paths already held.
		return parent instanceof Node ? ((Node) parent).getChildren().indexOf(child) : -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}
}
