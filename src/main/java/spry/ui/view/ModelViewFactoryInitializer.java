package spry.ui.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import com.google.common.base.Splitter;

import spry.input.DataRecord;
import spry.model.ModelClassFactory;
import spry.model.Names;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.RecordTypeTableModel;

/**
 * Builds the catalogue of the views of a data window from the property {@link TableModelView#FACTORY} ("TableViews"):
 * a comma separated list of entries <code>[*]name:class</code>, in tab order.
 * <ul>
 * <li>name: the name of a constant of {@link Names} holding the view identifier (e.g. LOT_SUMMARY, PTR_REPORT), or the
 * identifier itself;</li>
 * <li>class: a NewModelView class (made with its no-arg constructor), an AbstractDataStoreBasedTableModel class (shown by a
 * TableModelView) or an STDF record class (its records shown by a TableModelView of a RecordTypeTableModel);</li>
 * <li>a leading * marks a view shown by default when a data window opens.</li>
 * </ul>
 * Properties without the catalogue use the one of {@value #DEFAULT_PROPERTIES}.
 */
public class ModelViewFactoryInitializer {
	private static final Logger logger = Logger.getLogger("spry.ui.view");

	/** the application properties whose catalogue is used when the given properties have none */
	public static final String DEFAULT_PROPERTIES = "/spry/ui/QuickEdit.properties";

	private ModelViewFactoryInitializer() {
	}

	/**
	 * @return a new factory holding a new view for each entry of the catalogue
	 */
	public static ModelClassFactory<NewModelView> getModelViewFactory(Properties props) {
		String catalogue = props == null ? null : props.getProperty(TableModelView.FACTORY);
		if (catalogue == null) {
			catalogue = getDefaultCatalogue();
		}
		ModelClassFactory<NewModelView> factory = new ModelClassFactory<NewModelView>();
		for (String entry : Splitter.on(',').trimResults().omitEmptyStrings().split(catalogue)) {
			try {
				NewModelView view = makeView(entry);
				factory.addMember(view.getIdentifier(), view);
			} catch (Exception | LinkageError e) {
				logger.warning("No view for " + TableModelView.FACTORY + " entry \"" + entry + "\": " + e);
			}
		}
		return factory;
	}

	private static NewModelView makeView(String entry) throws ReflectiveOperationException {
		boolean visible = entry.startsWith("*");
		if (visible) {
			entry = entry.substring(1);
		}
		int colon = entry.lastIndexOf(':');
		if (colon < 1) {
			throw new IllegalArgumentException("expected name:class");
		}
		String identifier = getIdentifier(entry.substring(0, colon).trim());
		Class<?> c = Class.forName(entry.substring(colon + 1).trim());

		NewModelView view;
		if (NewModelView.class.isAssignableFrom(c)) {
			view = (NewModelView) c.getDeclaredConstructor().newInstance();
		} else {
			TableModelView tableView = new TableModelView();
			if (DataRecord.class.isAssignableFrom(c)) {
				tableView.setModelClass(RecordTypeTableModel.class);
				tableView.setModelRecordClass(c);
			} else if (AbstractDataStoreBasedTableModel.class.isAssignableFrom(c)) {
				tableView.setModelClass(c);
			} else {
				throw new IllegalArgumentException(c.getName() + " is neither a view, a table model nor a record");
			}
			view = tableView;
		}
		view.setIdentifier(identifier);
		if (view instanceof AbstractModelView) {
			((AbstractModelView) view).setVisibleByDefault(visible);
		}
		return view;
	}

	private static String getDefaultCatalogue() {
		Properties defaults = new Properties();
		try (InputStream in = ModelViewFactoryInitializer.class.getResourceAsStream(DEFAULT_PROPERTIES)) {
			if (in != null) {
				defaults.load(in);
			}
		} catch (IOException e) {
			logger.warning("Could not read " + DEFAULT_PROPERTIES + ": " + e);
		}
		return defaults.getProperty(TableModelView.FACTORY, "");
	}

	/** the value of the Names constant called name, else name itself */
	private static String getIdentifier(String name) {
		try {
			Object value = Names.class.getField(name).get(null);
			if (value instanceof String) {
				return (String) value;
			}
		} catch (ReflectiveOperationException e) {
			// not a constant: the identifier itself
		}
		return name;
	}
}
