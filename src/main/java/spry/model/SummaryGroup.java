/*
 * Identifies a summary group by lot name, sub-lot label and tester head site. It sorts on those
 * keys in that order and builds a display label from them.
 */
package spry.model;

import spry.model.equipment.TesterHeadSite;

public class SummaryGroup implements Comparable<SummaryGroup>{

	public String lot = null;
	public String subLotLabel = null;
	public TesterHeadSite ths = null;
	public boolean multipleLotsExist = false;
	
	/**
	 * Compares lot, then sub-lot label, then head site, and stops at the first difference. At each
	 * level a null sorts after a non-null value, and two nulls move on to the next level.
	 */
	@Override
	public int compareTo(SummaryGroup o) {

		int cmp = 0;
		
		if (this.lot == null) {
			if (o.lot != null)
				return 1;
		}
		else if (o.lot == null)
			return -1;
		else
			cmp = this.lot.compareTo(o.lot);
		if (cmp != 0)
			return cmp;
		
		if (this.subLotLabel == null) {
			if (o.subLotLabel != null)
				return 1;
		}
		else if (o.subLotLabel == null)
			return -1;
		else
			cmp = this.subLotLabel.compareTo(o.subLotLabel);
		if (cmp != 0)
			return cmp;
		
		if (this.ths == null) {
			if (o.ths != null)
				return 1;
		}
		else if (o.ths == null)
			return -1;
		else {
			cmp = this.ths.compareTo(o.ths);
		}
		
		return cmp;
	}

	@Override
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		// The lot is printed only when the sub-lot label is missing or empty, or multipleLotsExist
		// is set. For example, lot L1, label S2 and site 3 print as "S2 Site 3", or as "L1 S2 Site
		// 3" when several lots exist.
		if (this.lot != null && 
				    ((this.subLotLabel == null ||  this.subLotLabel.isEmpty() || this.multipleLotsExist))) {
			sb.append(this.lot.toString());
			if (this.subLotLabel != null)
				sb.append(" ");
		}
		if (this.subLotLabel != null) {
			sb.append(this.subLotLabel.toString());
			if (this.ths != null)
				sb.append(" ");
		}
		if (this.ths != null)
			sb.append("Site ").append(ths.getSiteNumber());
		return sb.toString();
	}

	public String getLot() {
		return lot;
	}

	public void setLot(String lot) {
		this.lot = lot;
	}
	
	/**
	 * A null Lot is stored as an empty string, not null, so it sorts and prints as a present but
	 * empty lot.
	 */
	public void setLot(Lot lot) {
		this.lot = lot == null ? "" : lot.toString();
	}

	public String getSubLotLabel() {
		return subLotLabel;
	}

	public void setSubLotLabel(String subLotLabel) {
		this.subLotLabel = subLotLabel;
	}

	public TesterHeadSite getThs() {
		return ths;
	}

	public void setThs(TesterHeadSite ths) {
		this.ths = ths;
	}
}
