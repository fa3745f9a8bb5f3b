package spry.ui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.model.ModelClassFactory;
import spry.ui.view.NewModelView;
import spry.ui.view.ViewUtilities;

/**
 * Fills View > Reports (or View > STDF Record Types) each time it opens: one check box per view
 * of the current data window, checked when its tab is shown. Checking opens and selects the tab,
 * unchecking closes it.
 */
public class ReportMenuBuilder implements MenuListener {

	private final JMenu menu;
	private final boolean useReports;

	/**
	 * @param menu the menu to fill
	 * @param useReports true for the reports, false for the STDF record tables
	 */
	public ReportMenuBuilder(JMenu menu, boolean useReports) {
		this.menu = menu;
		this.useReports = useReports;
	}

	@Override
	public void menuSelected(MenuEvent e) {
		menu.removeAll();
		DataFileView view = QuickEditApp.getInstance().getCurrentView();
		ModelClassFactory<NewModelView> factory = view == null ? null : view.getViewFactory();
		if (factory == null) {
			JMenuItem none = new JMenuItem("No data file open");
			none.setEnabled(false);
			menu.add(none);
			return;
		}
		for (String name : factory.getMemberNames()) {
			NewModelView member = factory.getMember(name);
			if (member == null || ViewUtilities.isReport(member) != useReports) {
				continue;
			}
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, view.isTableEnabled(name));
			item.addActionListener(ae -> {
				if (item.isSelected()) {
					view.selectItem(name);
				} else {
					closeTab(view, name);
				}
			});
			menu.add(item);
		}
	}

	private static void closeTab(DataFileView view, String name) {
		if (view.tabPane == null) {
			return;
		}
		int index = view.tabPane.indexOfTab(name);
		if (index >= 0) {
			view.tabPane.setSelectedIndex(index);
			view.closeSelectedTab();
		}
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}
}
