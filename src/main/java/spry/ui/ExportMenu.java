package spry.ui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.model.ModelClassFactory;
import spry.ui.view.NewModelView;

/**
 * File > Export: rebuilt each time it opens with one item per view of the current data window
 * (the action command is the view identifier) and "Save Selected Record Fields". The action
 * listeners added to this menu receive the events of its items.
 */
public class ExportMenu extends JMenu implements MenuListener {

	private static final long serialVersionUID = 1L;

	public static final String SAVE_SELECTED_FIELDS = "Save Selected Record Fields";

	private final List<ActionListener> itemListeners = new ArrayList<>();

	public ExportMenu() {
		super("Export");
		addMenuListener(this);
	}

	@Override
	public void addActionListener(ActionListener l) {
		if (l != null) {
			itemListeners.add(l);
		}
	}

	@Override
	public void removeActionListener(ActionListener l) {
		itemListeners.remove(l);
	}

	private void addItem(String name) {
		JMenuItem item = new JMenuItem(name);
		item.setActionCommand(name);
		for (ActionListener l : itemListeners) {
			item.addActionListener(l);
		}
		add(item);
	}

	@Override
	public void menuSelected(MenuEvent e) {
		removeAll();
		DataFileView view = QuickEditApp.getInstance().getCurrentView();
		ModelClassFactory<NewModelView> factory = view == null ? null : view.getViewFactory();
		if (factory == null || view.getDataStore() == null) {
			JMenuItem none = new JMenuItem("No data file open");
			none.setEnabled(false);
			add(none);
			return;
		}
		for (String name : factory.getMemberNames()) {
			addItem(name);
		}
		addSeparator();
		addItem(SAVE_SELECTED_FIELDS);
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}
}
