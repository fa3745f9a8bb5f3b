package spry.ext.tdkinvensense;

import spry.ui.util.FileSuffixConverterAction;

/**
 * Advanced menu item: converts TDK InvenSense WAF files to STDF (with
 * {@link WafFileReader}) and opens them.
 */
public class WafFileOpenAction extends FileSuffixConverterAction {
	private static final long serialVersionUID = 1L;

	public WafFileOpenAction() {
		super("waf", "WAF file", true);
		putValue(NAME, "Open WAF File...");
	}
}
