package spry.ui;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.List;

import spry.model.util.BitArray;

/**
 * Text form of a BitArray for record editing: the numbers of the set bits, separated by commas
 * or blanks ("0,3,17"); an empty text is an empty bit array.
 */
public class BitArrayPropertyEditor extends PropertyEditorSupport {

	public BitArrayPropertyEditor() {
	}

	@Override
	public String getAsText() {
		Object value = getValue();
		return value == null ? "" : value.toString();
	}

	/**
	 * @throws NumberFormatException if a part of the text is not a bit number
	 */
	@Override
	public void setAsText(String text) {
		List<Long> bits = new ArrayList<>();
		if (text != null) {
			for (String part : text.trim().split("[,;\\s]+")) {
				if (!part.isEmpty()) {
					long bit = Long.parseLong(part);
					if (bit < 0) {
						throw new NumberFormatException("Negative bit number " + part);
					}
					bits.add(bit);
				}
			}
		}
		setValue(BitArray.fromIntList(bits));
	}
}
