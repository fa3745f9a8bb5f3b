package spry.stdf;

/**
 * The variable part of a stored MPR: return indexes, states and results.
 */
class MPRDetails {
	int[] rtn_indx;
	short[] rtn_stat;
	float[] rtn_rslt;

	MPRDetails() {
	}
}
