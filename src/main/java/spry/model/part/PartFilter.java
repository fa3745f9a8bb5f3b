/*
 * Builds PartFilter predicates over parts: keep or drop by head-site, hard bin or soft bin, by
 * superseded or retested state, by id or serial number, or by random sampling, and joins filters
 * with a logical AND. Helpers then apply a filter to a holder's parts or to a collection of test
 * results. A null filter argument to the helpers and to mergePartFilters means no filtering. Most
 * of the predicates here return false for a null part.
 */
package spry.model.part;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;
import spry.util.NewOptionsManager;

/**
 * Describes a predicate(yes/no question) to ask about a part
 * This interface is intended to be implemented by callbacks, as they
 * only define what question to ask.
 *
 */
public interface PartFilter extends Predicate<PartInsertion> {
	
	public static final PartFilter failedPartsFilter = (p) -> p != null && p.isFailed();
	public static final PartFilter passedPartsFilter = (p) -> p != null && !p.isFailed();

	public static PartFilter getPartFilterBySite(final TesterHeadSite ths) {
		return (p) -> {
			return p != null && p.getHeadSite() != null && p.getHeadSite().equals(ths);
		};
	}


	public static PartFilter getPartFilterByHardBin(final Bin b) {
		return (p) -> {
			return p != null && p.getHardwareBin() != null && b != null && b.equals(p.getHardwareBin());
		};
	}

	public static PartFilter getPartFilterBySoftBin(final Bin b) {
		return (p) -> {
			return p != null && p.getSoftwareBin() != null && b != null && b.equals(p.getSoftwareBin());
		};
	}

	/**
	 * A part with no head site fails both this filter and getPartFilterBySite, so such parts drop
	 * out of either view.
	 */
	public static PartFilter getPartFilterExcludeBySite(final TesterHeadSite ths) {
		return (p) -> {
			return p != null && p.getHeadSite() != null && !p.getHeadSite().equals(ths);
		};
	}


	/**
	 * When the bin argument is null, every part is rejected rather than every part being kept.
	 */
	public static PartFilter getPartFilterExcludeByHardBin(final Bin b) {
		return (p) -> {
			return p != null && p.getHardwareBin() != null && b != null && !b.equals(p.getHardwareBin());
		};
	}

	public static PartFilter getPartFilterExcludeBySoftBin(final Bin b) {
		return (p) -> {
			return p != null && p.getSoftwareBin() != null && b != null && !b.equals(p.getSoftwareBin());
		};
	}

	public static PartFilter getPartFilterIncludeLatest() {
		return (p) -> {
			return p != null && p.isSuperseded() != true;
		};
	}
	
	public static PartFilter getPartFilterIncludeSuperseded() {
		return (p) -> {
			return p != null && p.isSuperseded() == true;
		};
	}
	
	public static PartFilter getPartFilterIncludeFirst() {
		return (p) -> {
			return p != null && p.isRetestedPart() != true;
		};
	}

	/**
	 * Logical AND that stops at the first filter rejecting the part; an empty list accepts every
	 * non-null part.
	 */
	public static PartFilter getCombinedFilter(List<PartFilter> filters) {
		return (p) -> {
			if(p == null) {
				return false;
			}
			for(PartFilter pf : filters) {
				if(!pf.test(p)) {
					return false;
				}
			}
			return true;
		};
	}

	
	/**
	 * The part is never inspected; one Random, seeded from the clock, is shared by all calls to
	 * the returned predicate. Because nextDouble lies in [0,1), 0.25 keeps about a quarter of
	 * parts, 1.0 or more keeps all, and a negative value keeps none.
	 */
	public static PartFilter	getRandomSampler(final double pctIncluded) {
		final Random random = new Random(System.currentTimeMillis());
		return (p) -> {
			if(random.nextDouble() <= pctIncluded) {
				return true;
			}
			return false;
		};
	}
	
	public static PartFilter mergePartFilters(PartFilter f1, PartFilter f2) {
		// Null stands for no filter, so two nulls give null.
		if (f1 == null) { return f2;}
		if (f2 == null) { return f1;}
		return getCombinedFilter(ImmutableList.of(f1, f2));
	}

	/**
	 * Creates a stream of the parts passing the include filter
	 * @param holder
	 * @return
	 */
	public static Stream<PartInsertion> includeFromPartResultHolder(PartFilter includeFilter, PartResultHolder holder) {
		// Gives null rather than an empty stream for a null holder; a null filter lets every part
		// through.
		if (holder == null) { return null;}
		return StreamSupport.stream(holder.getParts().spliterator(), false).filter(
				p ->  includeFilter == null || includeFilter.test(p));
	}

	public static Collection<TestResult> filterResultsList(Collection<TestResult> results,  PartFilter partFilter) {
		// With no filter, the caller's collection itself is returned, not a copy.
		if (partFilter != null) {
			PartFilter finalPf = partFilter;
			results = results.parallelStream()
					.filter(tr -> finalPf.test(tr.getPart()))
					.collect(Collectors.toList());				
		}
		return results;
	}
	
	public static PartFilter getPartFilterFromOptions() {
	    // Null means no filtering; if either superseding option is on, only parts not marked
	    // superseded are kept.
	    if (!NewOptionsManager.getInstance().optionIsTrue("Force Superseding of Duplicate X/Y Parts") && 
	    	!NewOptionsManager.getInstance().optionIsTrue("Force Superseding of Duplicate Partids")) {
	    	// do not apply filter.
	    	return null;
	    }
	    return PartFilter.getPartFilterIncludeLatest();
	}
	
	public static PartFilter getPartFilterFromIdList(Collection<String> ids) {
		// The ids are copied into a set now, so later changes to the caller's collection have no
		// effect.
		Set<String> idSet = new HashSet<>(ids);
		return (pi) -> {
			if (idSet.contains(pi.getId())) {
				return true;
			} 
			// The serial number is a second way to match, e.g. ids {"7"} accept a part with id "3"
			// and serial "7"; an empty serial is skipped.
			if (pi.getSerialNumber() != null && !pi.getSerialNumber().isEmpty() && idSet.contains(pi.getSerialNumber())) {
				return true;
			}
			return false;
		};
	}

}
