package spry.stdf;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.compress.utils.Lists;

import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.LatestDieSet;
import spry.model.LotInsertion;
import spry.model.ModeCode;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestedCounts;
import spry.model.Wafer;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.reader.stdf.ATR;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.EPS;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.ApplicationSettings;
import spry.util.Counter;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Used to merge data stores into a destination data store.  The added data store is treated as if it is
 * logically appended to the end of the destination.  The MRR and summary records are created
 * anew after the merge.
 */
public class StdfDataStoreMerger {

    /**
     * Site number used in bin summary records that cover all sites.
     */
    public static final short ALL_SITES_BIN_SUMMARY = (short)255;
    private StdfDataStore destDataStore;


	/**
	 * the old MRR, if any, in the existing data store
	 */
	private MRR oldMrr = null;    
	
	/** The MRR from the added data store.
	 * Null when the added data store has no MRR
	 */
	private MRR newMrr = null;
	
	/**
	 * Set again from the settings at the start of each mergeDataStore call.
	 */
	private boolean mergeWafers = false;
	
	/**
	 * When true, mergeDataStore removes earlier parts tested at the same wafer and x/y.
	 */
	private boolean removeDuplicateParts = false;

	
	/**
	 * If true, will include superseded parts in the latest part list
	 */
	private boolean includeSupersededInLatestPartList = false;

	/**
	 * Map from test name to test number.  A test with the same name
	 * and a different number gets the number stored here.
	 */
	private Map<String, Long> testNameNum = new HashMap<String, Long>();


    /**
     * Groups the data stores by lot and test stage and merges each group
     * @param rawDsList as Collection
     * @param retestedHardBins a set of hardbins
     * @param deleteSuperseded
     * @return RecordBasedDataStore holding the merged data stores
     */
    public static RecordBasedDataStore mergeRetest(List<RecordBasedDataStore> rawDsList, Set<HardBin> retestedHardBins, boolean deleteSuperseded) {
        
        // The option is switched off in the shared options manager and is not restored afterwards.
        if( NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts")) {
            NewOptionsManager.getInstance().setOption("Include Original Results of Retested Parts in Counts", Boolean.FALSE);
        }
        
        Multimap<String, RecordBasedDataStore> insertionsByLot = HashMultimap.create();
        for( RecordBasedDataStore ds : rawDsList ) {
            for( LotInsertion li : ds.getLotInsertions()) {
                // The key is lot id + "#" + test stage. A store with insertions of several lots or
                // stages joins each of those groups.
                insertionsByLot.put( li.getLot().getLotid()+"#"+li.getTestStage(), ds);
            }
        }
        
        MultiFileDataStore multi = new MultiFileDataStore();
        for( String lotTS : insertionsByLot.keySet() ) {
            // HashMultimap gives no order of keys, so the groups are merged in no set order.
            multi.addDataStore( mergeForLot( insertionsByLot.get(lotTS), retestedHardBins, deleteSuperseded));
        }
        return multi;
    }

    /**
     * After sorting the data stores by start time, resets the retest flags of the parts and marks
     * failed parts of production insertions as superseded.  Then merges together the data stores. 
     * @param dsList as Collection<RecordBasedDataStore>
     * @param retestedHardBins as set of hardbins
     * @param deleteSuperseded
     * @return DataStore the merged Datastore
     */
    private static DataStore mergeForLot( Collection<RecordBasedDataStore> dsList, Set<HardBin> retestedHardBins, boolean deleteSuperseded) {
        List<DataStore> sorted = new ArrayList<>();
        //flatten any multi-file dataStores
        for( RecordBasedDataStore nextDs : dsList) {
        	if( nextDs instanceof MultiFileDataStore) {
        		sorted.addAll( ((MultiFileDataStore)nextDs).getDataStores());
        	} else {
        		sorted.add( nextDs);
        	}
        }
        // The earliest store becomes the destination and is changed in place. Every group comes
        // from a multimap key, so it is never empty.
        sorted.sort(sortByStart);
        
        for( DataStore ds : sorted ) {
            for( LotInsertion li : ds.getLotInsertions()) {
                if( li.getTestStep() != null && li.getTestStep().getMode() != null) {
                    // Production insertions: a failed part is superseded when its hard bin is in
                    // retestedHardBins, or when that set is null. Every other part is
                    // un-superseded.
                    if( li.getTestStep().getMode().equals( ModeCode.P)) {
                        //clear the retest flags and mark failed parts as superseded
                    	//if their hardware bin is retested (or no retested bins are given)
                        for( PartInsertion pi : li.getPartResultHolder().getParts()) {
                        	pi.setRetestedPart(false);
                        	if( pi instanceof PRR) {
                        		((PRR)pi).setRetestedPartByPartid(false);
                        	}
                        	if( pi.isFailed() && ( retestedHardBins == null || retestedHardBins.contains(pi.getHardwareBin()))) {
                        		pi.setSuperseded(true);
                        	} else {
                        		pi.setSuperseded( false);
                        	}
                        }
                    } else if( li.getTestStep().getMode().equals( ModeCode.R)) {
                        //clear the retest flags
                        li.getPartResultHolder().getParts().forEach( pi -> {
                            pi.setRetestedPart(false);
                            if( pi instanceof PRR) {
	                        	((PRR)pi).setRetestedPartByPartid(false);
                            }
                        });
                    }
                }
            }
        }        
        DataStore merged = sorted.get(0);
        for( int i = 1; i < sorted.size(); i++) {
            merged.mergeDataStore( sorted.get(i), deleteSuperseded);
        }        
        return merged;
    }
    
    /**
	 * Merges the input list by wafer. Data stores without wafer
	 * information are passed through unmerged.
	 *
	 * @param rawDsList a list of non-merged datastores.
	 * @return a list containing sorted merged DataStores.
	 */
	public static List<DataStore> mergeByWafer(List<RecordBasedDataStore> rawDsList) {
    	List<DataStore> outputList = Lists.newArrayList();
		
		//Makes a data store for each wafer.
		Multimap<Wafer, RecordBasedDataStore> dsByWafer = TreeMultimap.create();
		for (RecordBasedDataStore ds : rawDsList) {
			// Only the first lot insertion and its first wafer decide the group. An empty lot
			// insertion list throws here.
			LotInsertion li = ds.getLotInsertions().get(0);
			if (li.getWafers().isEmpty()) {
				outputList.add(ds);
			} else {
				dsByWafer.put(li.getWafers().iterator().next(), ds);
			}
		}
		
		for( Wafer wafer : dsByWafer.keySet()) {	
			List<RecordBasedDataStore> sorted = new ArrayList<>(dsByWafer.get(wafer));
			sorted.sort(sortByStart);	
			
			RecordBasedDataStore merged = sorted.get(0);
			for (int i = 1; i < sorted.size(); i++) {
				merged.mergeDataStore(sorted.get(i), false);
			}
			outputList.add(merged);
		}
		// Stores without wafers and the merged wafer stores end up in one list ordered by start
		// time.
		outputList.sort(sortByStart);
		return outputList;
	}
    
	/**
	 * Convenience for mergeDataStore when the destination is already a StdfDataStore.
	 * Instantiates a StdfDataStoreMerger object.
	 * @param destination StdfDataStore
	 * @param dsToAdd RecordBasedDataStore to merge to the destination
	 * @param deleteSuperseded boolean flag to indicate removal of superseded parts
	 * @return RecordBasedDataStore
	 */
	public static RecordBasedDataStore mergeDataStores( StdfDataStore destination, RecordBasedDataStore dsToAdd, boolean deleteSuperseded) {
		StdfDataStoreMerger merger = new StdfDataStoreMerger( destination);
		return merger.mergeDataStore(dsToAdd, deleteSuperseded);
	}
	
	/**
	 * Sorts datastores by start time
	 */
	public static Comparator<DataStore> sortByStart = (ds1, ds2) -> {
		// Compares the start times of the first lot insertions, so every store needs at least one
		// insertion with a start time.
		return ds1.getLotInsertions().get(0).getStartTime().compareTo(ds2.getLotInsertions().get(0).getStartTime());
	};
	
	/**
	 * Create a merger to merge into a destination.  Can be used multiple times to incorporate several datastores
	 * @param destination StdfDataStore
	 */
	public StdfDataStoreMerger( StdfDataStore destination) {
		this.destDataStore = destination;
	}
	
	/**
	 * Merge a new datastore into the destination datastore.  Augmented by any settings.
	 * @param dataStore RecordBasedDataStore
	 * @param deleteSuperseded boolean indicating to delete superseded records or not
	 * @return RecordBasedDataStore
	 */
    public RecordBasedDataStore mergeDataStore(RecordBasedDataStore dataStore, boolean deleteSuperseded) {	
		// Taken from the settings on every call, so this replaces any value given through
		// setMergeWafers.
		mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
		
		// Supplies the records of the added data store, renumbered to follow the
		// records of the destination data store.
        Iterator<DataRecord> newRecordIterator = null;
		
        LotInsertion li = null;
        
		// Record numbers of the added data store that are skipped while it is read
		Set<Integer> toRemoveNew = Sets.newTreeSet();  
				
		//default is to have each test number be unique based on name
		//optional to have multiple names for the same test
		boolean mergeTestNames = !NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Name");
		
		// The first number seen for a test name wins, and later tests with that name are
		// renumbered to it. For example, "VDD" seen first as 100 and later as 205 becomes 100.
		// testNameNum lives on the merger, so a reused merger keeps the names of earlier merges.
		Consumer<Test> mergeTest = t -> {
			if( t != null && t.getName() != null) {
				Long num = testNameNum.get( t.getName());
	    		if( num == null) {
	    			testNameNum.put( t.getName(), t.getNumber());
	    		} else if ( num.longValue() != t.getNumber()){
					t.setNumber(num);
	    		}
			}
		};
		
		
		// The destination's tests are seeded first, so the destination's numbering wins over the
		// added store's.
		if( mergeTestNames ) {
			System.err.println( "mergeTestNames is true");
			//seed the name to number map with the tests of the destination datastore
			TestList tl = destDataStore.getTestHolder().getTestList();
			for( Test test : tl.getTests()) {
				mergeTest.accept(test);
			}
		} else {
			System.err.println( "mergeTestNames is false");
			System.err.println( "Allow test name reuse is "+
					NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Name"));
		}
		
        Counter extendedSites = new Counter();
        List<GDR> extSitesGdr = new ArrayList<>();
        extendedSites.setCount(-1);
		if (dataStore != null) {
			
			//a data store that isn't an StdfDataStore can't be merged record by record,
			//so both data stores are put into a multi-file data store
			if( !(dataStore instanceof StdfDataStore) ) {
				JOptionPane.showMessageDialog(null, "Merging multifile");
                MultiFileDataStore ds = new MultiFileDataStore();
				ds.addDataStore( destDataStore);
				ds.addDataStore( dataStore);
				return ds;
			}
			
            
            RecordBasedDataStore ds = dataStore;
			newRecordIterator = new Iterator<DataRecord>() {
				int index = 0;
                RecordBasedDataStore oldStore = ds;
                DataRecord nextRecord = null;
					
				public boolean hasNext() {
                    if( nextRecord != null ) {
                        return true;
                    } else {
                        try {
                            // hasNext reads ahead by calling next() and holds the record, so the
                            // following next() returns it. The NoSuchElementException thrown at
                            // the end of the store becomes false.
                            nextRecord = next();
                            return nextRecord != null;
                        } catch( NoSuchElementException e) {
                            return false;
                        }
                    }
				}
				
				public void remove() {
					throw new UnsupportedOperationException();
				}
				
				public DataRecord next() {
                    // A record already fetched by hasNext is handed out first, so no record is
                    // skipped or read twice.
                    if( nextRecord != null ) {
                        DataRecord r = nextRecord;
                        nextRecord = null;
                        return r;
                    }
                    boolean gotRecord = false;
                    while (!gotRecord) {
						DataRecord record = null;
						// toRemoveNew is read here, while the records are consumed, not when the
						// iterator is built. Record numbers added to it later by
						// findDuplicateParts are still skipped, as long as they are added before
						// rebuildDataStore drains the iterator.
						while( record == null && index < oldStore.getRecordCount()) {
							record = oldStore.getRecord(index++);
							if( record != null && toRemoveNew.contains( record.getRecordNumber())) {
								record = null;
							}
						}
						//no more records
						if (record == null) throw new NoSuchElementException();
						
						//records of types that aren't carried over are dropped
						//after taking what they contribute to the merged store
						if( !( record instanceof TestResult ||
								( ( record instanceof PRR) && ( !mergeWafers || !((PRR)record).isSuperseded())) ||
								( ( record instanceof PIR) && ( !mergeWafers || ((PIR)record).getMatchedPrr() == null || !((PIR)record).getMatchedPrr().isSuperseded()) ) ||
								record instanceof DTR ||
								record instanceof BPS ||
								record instanceof EPS ||
								record instanceof GDR
								|| ( !mergeWafers && ( record instanceof WIR)) 
								|| ( record instanceof WRR) ) ){
							// The largest extended site count seen across ATRs wins, and -1 means
							// none. The counter starts at -1, so any ATR with 0 or more sites sets
							// it.
							if( record instanceof ATR) {
								ATR atr = (ATR)record;
								int atrSites = atr.getExtendedSites();
								if( atrSites > -1 && (extendedSites.getCount() < atrSites)){
									extendedSites.setCount( atrSites);
								}
                                record = null;
							} else if( record instanceof MRR ) {
								//the MRR of the added store is kept for the summaries
                                newMrr = (MRR)record;
                                record = null;
							} else if( record instanceof MIR ) {
								MIR nextMir = (MIR)record;
								// A burn-in time of 0 or 65535 in the added MIR contributes
								// nothing. Otherwise it is added to the first MIR of the
								// destination: 120 + 30 = 150, or 30 when the destination holds
								// 65535.
								if (nextMir.getBurn_tim() > 0 && nextMir.getBurn_tim() != 65535) {
									MIR finalMir = (MIR) destDataStore.getRecordByType((byte) 3, 0);
									//burn-in times add up; 65535 in the final MIR means no valid time yet
									int time = finalMir.getBurn_tim() == 65535 ? 
											nextMir.getBurn_tim() : 
											finalMir.getBurn_tim() + nextMir.getBurn_tim();
									finalMir.setBurn_tim(time);
								}
                                record = null;
							} else {
								record = null;
							}
						} else if( record instanceof TestResult) {
							TestResult tr = (TestResult)record;
							// Results of artificial tests are not carried over.
							if( tr.getTest().isArtificial()) {
								record = null;
							} else if( mergeTestNames ) {
                                Test test = null;
                                if( tr instanceof PTRResult) {
                                    test = tr.getTest();
                                } else if( tr instanceof MPRResult) {
                                    test = tr.getTest();
                                } else if( tr instanceof FTRResult) {
                                    test = tr.getTest();
                                } else if( tr instanceof PTR) {
                                    PTR ptr = (PTR)tr;
                                    test = ptr.getTest();
                                } else if( tr instanceof FTR) {
                                    FTR ftr = (FTR)tr;
                                    test = ftr.getTest();
                                } else if( tr instanceof MPR) {
                                    MPR mpr = (MPR)tr;
                                    test = mpr.getTest();
                                }
                                if( test != null) {
                                	mergeTest.accept(test);
                                }
							}
						} else if( record instanceof GDR ) {
							GDR gdr = (GDR)record;
							if( gdr.getValueCount() == 2 && gdr.getGen_data(0).equals("EXTENDEDSITES")) {
								//EXTENDEDSITES GDRs of the added store are not carried over
								record = null;
							}
							//other GDR records are kept
						}

						if (record != null) {
							//renumber to follow the records of the destination
							record.setRecordNumber(destDataStore.getRecordCount());
							return record;
						}
                    } 
					throw new NoSuchElementException();
				}
			};
			
			// Only the first lot insertion of the added store supplies the bin list passed to the
			// rebuild.
			if (dataStore.getLotInsertions() != null && dataStore.getLotInsertions().size() > 0) {
				li = dataStore.getLotInsertions().get(0);
			}	
		}
		
		if( !extSitesGdr.isEmpty() && extendedSites.getCount() > 0) {
			extSitesGdr.get(0).setGen_data(1, (short)extendedSites.getCount());
		}
		
		// getOldSummaries also sets oldMrr, which createSummaries reads, so this call must come
		// before it.
		Set<Integer> toRemoveOld = getOldSummaries();		
		if( deleteSuperseded ) {
			addSupersededAndDeps( toRemoveOld);
		}
		// When wafers are merged, the destination's WRRs are removed and the added store's WIRs
		// are dropped by the iterator. createSummaries then adds a WRR if a wafer is left open.
		if (mergeWafers) {
			addRecordsOfType(toRemoveOld, WRR.class );
		}
		
		// Destination parts are entered before the added store's parts. For the same wafer and
		// x/y, the later part supersedes the earlier one, and each removal lands in the set of the
		// store that held the earlier part.
		if (removeDuplicateParts) {
			LatestDieSet latestParts = new LatestDieSet();
			Map<RecordBasedDataStore,Set<Integer>> removeByDs = Maps.newHashMap();
			removeByDs.put( destDataStore, toRemoveOld);
			findDuplicateParts( destDataStore, destDataStore.getPartResultHolder().getParts(), latestParts, removeByDs);					
			if( dataStore != null) {
				removeByDs.put( dataStore, toRemoveNew);
				findDuplicateParts(dataStore, dataStore.getPartResultHolder().getParts(), latestParts, removeByDs);
			}			
		}
		
		// The first rebuild removes the old records and appends the added ones. The summaries are
		// computed from that rebuilt store and appended in a second rebuild, so the order of the
		// two calls matters.
		destDataStore.rebuildDataStore( toRemoveOld,newRecordIterator, li == null ? null : li.getProgram().getBinList(), extendedSites);
		List<DataRecord> summaries = this.createSummaries( true);
		destDataStore.rebuildDataStore(null, summaries.iterator(),null, null);

		//manually renumber the parts if this option is checked
		if (NewOptionsManager.getInstance().optionIsTrue("Renumber Parts By Index")) {
			int index = 1;
			for( PartInsertion pi : destDataStore.getPartResultHolder().getParts()) {
				pi.setId(Integer.toString(index));
				index++;
			}
		}
		// Runs after the summaries are rebuilt, because it reads the new hard bin summaries.
		fixWaferCounts( destDataStore);
		return destDataStore;
		
	}
    
    /**
     * Only parts with valid x/y take part, and those are cast to PRR. The part previously held at
     * the same wafer and x/y is taken out of the latest set. If it is a different record, or its
     * results differ, it is marked superseded, queued for removal with its dependents, and the new
     * part is flagged as retested.
     */
    private void addOldParts( PartInsertion pi, LatestDieSet latestPart, RecordBasedDataStore currentDs, Counter removedParts, Map<RecordBasedDataStore,Set<Integer>> toRemoveByDs) {
    	if (pi.hasValidXY()) {
    		PRR newPi = (PRR)pi;
    		PRR existingPrr = null;
    		Pair<PartInsertion, RecordBasedDataStore> existing = latestPart.removeExisting(pi.getWafer(), pi.getXLocation(), pi.getYLocation());
    		if( existing != null && (existing.first instanceof PRR)) {
    			existingPrr = (PRR) existing.first;
    		} else if( newPi.isSuperseded()) {
    			existingPrr = newPi;
    		}
    		if( existingPrr != null  ) {
    			PRR prr = existingPrr;
    			// The same record number with equal result lists is the same part seen again, so
    			// nothing is removed.
    			if( (newPi.getRecordNumber() != existingPrr.getRecordNumber()) || 
    				( !newPi.getPartResultList().equals( existingPrr.getPartResultList()))) {
	    			existingPrr.setSuperseded(true);

					//remove the prr and then remove the dependent records			
					Set<Integer> toRemove = toRemoveByDs.get(existing.second);
					toRemove.add( prr.getRecordNumber());
					removedParts.increment();
					List<DataRecord> dependents = null;
					if( existing.second != null) {
						dependents = ((StdfDataStore)existing.second).getDependentRecords(prr);
					}
					if (dependents != null) {
						for( DataRecord dr : dependents) {
							toRemove.add( dr.getRecordNumber());
						}
					}
					newPi.setRetestedPart(true);
    			}
			}
    		//superseded parts only go into the latest part list if so configured
    		if (!newPi.isSuperseded() || this.includeSupersededInLatestPartList) {
    			latestPart.add(pi,currentDs);
    		}
		}
    }
    
    private void findDuplicateParts( RecordBasedDataStore currentDs, Iterable<PartInsertion> partIterable, LatestDieSet latestPart, Map<RecordBasedDataStore,Set<Integer>> toRemoveByDs) {
		Counter removedParts = new Counter();
		for (PartInsertion pi : partIterable) {
			addOldParts( pi, latestPart, currentDs, removedParts, toRemoveByDs);
		}
	}

    public List<DataRecord> createSummaries( boolean createSiteSummaries) {
		List<DataRecord> newSummaries = new LinkedList<DataRecord>();

		if (destDataStore == null) {
			return newSummaries;
		}
		
		//if there are more WIR records than WRR records, 
		//then the last wafer is still active
		//(if we consider wafers from both old and new Files)
		int wirCount = destDataStore.getTypeCount( (byte) 18);
		int wrrCount = destDataStore.getTypeCount( (byte) 19);
		if (wirCount > wrrCount) {
			WIR lastWir = (WIR) destDataStore.getRecordByType( (byte) 18, wirCount - 1);
			WRR newWrr = new WRR();
			newWrr.setWafer_id( lastWir.getWafer_id());
			if (oldMrr != null) {
				newWrr.setFinish_t( oldMrr.getFinish_t());
			}			
			newWrr.setHead_num( lastWir.getHead_num());
			newSummaries.add(newWrr);
		}
		
		PartResultHolder resultHolder = destDataStore.getPartResultHolder();
		List<PartInsertion> parts = new ArrayList<>(resultHolder.getPartResultCount());
        for (PartInsertion pi : resultHolder.getParts()) {
        	parts.add(pi);
        }
        
        // The per-site partition gets one more entry with all parts under defaultHeadSite. That
        // entry replaces any site entry with the same key.
        Map<TesterHeadSite, List<PartInsertion>> partition = createSiteSummaries ?
        		partitionByAttribute("headSite", parts) : new HashMap<>();
        TesterHeadSite summary = TesterHeadSite.defaultHeadSite;  //bin summarize over all sites
        partition.put(summary, parts);

        for (Map.Entry<TesterHeadSite, List<PartInsertion>> partList : partition.entrySet()) {
            newSummaries.addAll( summarizePartition(partList));
        }

        newSummaries.addAll(createTsrs( partition, resultHolder));

		if (oldMrr == null) {
			if (newMrr != null) {
				newSummaries.add(newMrr);
			} else {
				newSummaries.add(createMrr());
			}
		} else {
			// The MRR with the later finish time is kept, and a tie goes to the added store's. For
			// example, an old finish of 500 and a new one of 500 keep the new MRR.
			if( newMrr != null && (oldMrr.getFinish_t() <= newMrr.getFinish_t())) {
				newSummaries.add(newMrr);
			} else {
				newSummaries.add(oldMrr);
			}
		}
		
		return newSummaries;
	}

	public List<DataRecord> summarizePartition( Map.Entry<TesterHeadSite, List<PartInsertion>> partList) {
		List<DataRecord> summaries = new ArrayList<DataRecord>();
	    
		// Each partition yields its PCR, then its hard bin summaries, then its soft bin summaries,
		// in that order.
		HeadSiteRunningSummary hsrc = new HeadSiteRunningSummary( partList.getKey(), destDataStore.getLotInsertion());
		for( PartInsertion part : partList.getValue() ) {
			hsrc.addPartInsertion( part);
		}
		summaries.add( hsrc.getPcr());
		summaries.addAll( hsrc.getHardBinSummaries() );
		summaries.addAll( hsrc.getSoftBinSummaries() );
	
		return summaries;
	}
	
	private static MRR createMrr() {
		MRR mrr = new MRR();
		return mrr;
	}
	
	/**
	 * Creates a map from the values of an attribute to the elements with each value.
	 *
	 * @param attName The name of the attribute all elements share.
	 * @param elementsToPartition The elements being partitioned.
	 * @return A map from the values of the attribute to the elements with each value.
	 */
	private static <P, T> Map<P, List<T>> partitionByAttribute(String attName, Iterable<T> elementsToPartition) {
		if (elementsToPartition == null) {
			return null;
		}
		HashMap<P, List<T>> partition = new HashMap<>();
		Map<Class<?>, Method> classAttReadMethods = new HashMap<>();
		for (T nextElement : elementsToPartition) {
			try {
				// The getter is looked up once per class. Elements whose class has no such
				// property are left out of every group, and an element whose getter throws is
				// skipped after the trace is printed.
				Method read = classAttReadMethods.get(nextElement.getClass());
				if (read == null) {
					BeanInfo info = Introspector.getBeanInfo(nextElement.getClass());
					//find the property descriptor for the attribute
					PropertyDescriptor[] allProperties = info.getPropertyDescriptors();
					PropertyDescriptor attribute = null;
					for (int index = 0; index < allProperties.length; index++) {
						if (allProperties[index].getName().equals(attName)) {
							attribute = allProperties[index];
						}
					}
					if (attribute != null) {
						read = attribute.getReadMethod();
						classAttReadMethods.put(nextElement.getClass(), read);
					}
				}
				if (read != null) {
					// Getter should not have parameters.
					Object[] args = new Object[0];
					Object attValue = read.invoke(nextElement, args);
					List<T> attList = partition.get(attValue);
					if (attList == null) {
						attList = new ArrayList<>();
						// A null attribute value is a key like any other, since HashMap allows it.
						partition.put((P)attValue, attList);
					}
					attList.add(nextElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return partition;
	}

	private List<TSR> createTsrs(Map<TesterHeadSite, List<PartInsertion>> partition, PartResultHolder prh) {
		LinkedList<TSR> tsrList = new LinkedList<TSR>();
        Collection<Test> tests = null;
        if( destDataStore != null && destDataStore.getPartResultHolder() != null && destDataStore.getPartResultHolder().getBasicSummaryList() != null) {
            tests = destDataStore.getPartResultHolder().getBasicSummaryList().getTests();
        }
        
        if (tests != null) { 
            for (Test test : tests) {
                ResultsForTest<Test, PartInsertion> testResults = null;
                for (TesterHeadSite headSite : partition.keySet()) {
                    List<PartInsertion> siteParts = partition.get(headSite);
                    if (siteParts != null && siteParts.size() > 0) {
                        BasicSummary<TesterHeadSite> summary = null;
                        //use the original summary for a complete site summary
                        if (headSite == TesterHeadSite.defaultHeadSite) {
                            summary = prh.getBasicSummaryList().getCompleteSummary(test);
                            
                        } else {
                            summary = prh.getBasicSummaryList().get(test,headSite);
                        }
                        if ( summary == null ) {
                            if (testResults == null) {
                                testResults = destDataStore.getTestResultHolder().getAllResultsForTest(test);
                            }
                            // only this site's results; no TSR for a site where the test never ran
                            List<TestResult> siteResults = siteParts.stream().map(testResults::getResult)
                                    .filter(r -> r != null).collect(Collectors.toList());
                            if (siteResults.isEmpty()) {
                                continue;
                            }
                            summary = BasicSummary.summarizeResultsList( null, siteResults, test, headSite);
                        }
                        TSR tsr = summary.createTsr(destDataStore.getLotInsertion(), headSite);
                        tsrList.add(tsr);
                    }
                }
            }
        }
       return tsrList;
	}

	

	/**
	 * Adds the record numbers of superseded PRRs and their dependent
	 * records to the set of records to be removed from the store.
	 *
     * @param recordsToRemove set of Integer record numbers
	 */
	private void addSupersededAndDeps(Set<Integer> recordsToRemove ) {
		// Dependent records of a superseded PRR are removed together with it.
		List<DataRecord> prrList = destDataStore.getRecordList().getRecordTable().getListByType(PRR.class);		
		for( DataRecord dr : prrList) {
			PRR prr = (PRR)dr;
			if (prr.isSuperseded()) {
				recordsToRemove.add(prr.getRecordNumber());
				List<DataRecord> dependents = destDataStore.getDependentRecords( prr);
				if( dependents != null ) {
					for( DataRecord ddr : dependents) {
						recordsToRemove.add( ddr.getRecordNumber());
					}
				}
			}
		}
	}
	
	/**
	 * Adds the record numbers of all records of this type from the current data store
	 * @param recordsToRemove set of Integer record numbers
	 * @param recordClass the record class
	 */
	private void addRecordsOfType(Set<Integer> recordsToRemove,  Class<?> recordClass ) {
		// A store with no record table contributes nothing.
		if( destDataStore == null || destDataStore.getRecordList() == null ||
				destDataStore.getRecordList().getRecordTable() == null) {
			return;
		}
		List<DataRecord> typeList = destDataStore.getRecordList().getRecordTable().getListByType(recordClass);
        try {
		    for( DataRecord record : typeList) {
			    recordsToRemove.add( record.getRecordNumber());
		    }
        } catch( NullPointerException npe) {
            
        }
	}
	
	/**
	 * Gets record numbers to remove old summaries, including
	 * MRRs and derived summary records.  Also gets the old MRR.
	 *
	 * @return Set of old summary record numbers to remove
	 */
	public Set<Integer> getOldSummaries( ) {
		Set<Integer> recordsToRemove = new TreeSet<>();
		addRecordsOfType( recordsToRemove, TSR.class);
		addRecordsOfType( recordsToRemove, PCR.class);
		addRecordsOfType( recordsToRemove, SBR.class);
		addRecordsOfType( recordsToRemove, HBR.class);
		// All MRRs are removed. When there are several, the last one in the list becomes oldMrr.
		List<DataRecord> typeList = destDataStore.getRecordList().getRecordTable().getListByType(MRR.class);	
		if( typeList != null ) {
			for( DataRecord mrrRecord : typeList) {
				recordsToRemove.add( mrrRecord.getRecordNumber());
				oldMrr = (MRR)mrrRecord;
			}
		}
		return recordsToRemove;
	}

	public boolean isMergeWafers() {
		return mergeWafers;
	}

	public void setMergeWafers(boolean mergeWafers) {
		this.mergeWafers = mergeWafers;
	}

	public boolean isRemoveDuplicateParts() {
		return removeDuplicateParts;
	}

	public void setRemoveDuplicateParts(boolean removeDuplicateParts) {
		this.removeDuplicateParts = removeDuplicateParts;
	}

	public boolean isIncludeSupersededInLatestPartList() {
		return includeSupersededInLatestPartList;
	}

	public void setIncludeSupersededInLatestPartList(
			boolean includeSupersededInLatestPartList) {
		this.includeSupersededInLatestPartList = includeSupersededInLatestPartList;
	}
	
	//sets the counts of the only WRR from the hard bin summaries and the tested counts
	public static void fixWaferCounts( StdfDataStore primaryDs) {
		long functionalCount = 0L;		
		for( BinSummary<HardBin,?> bs : primaryDs.getBinSummaryHolder().getHardBinSummaries().getCombinedSummaries().values()) {
			//not functional if bin 0
			if( bs.getBin().getNumber() != Integer.valueOf(0)) {
				functionalCount += bs.getTotalPartsInBin();
			}
		}	
		TestedCounts testedPassed = primaryDs.getLotInsertion().getTestedCounts();		
		WRR wrr = (WRR)primaryDs.getRecordByType( (byte) 19, 0);
		if( wrr != null && primaryDs.getTypeCount( (byte) 19) == 1) {
			wrr.setGood_cnt(testedPassed.getGood());
			wrr.setPart_cnt( testedPassed.getTested());
			wrr.setFunc_cnt( functionalCount);
		}
				
	}
	
	
}
