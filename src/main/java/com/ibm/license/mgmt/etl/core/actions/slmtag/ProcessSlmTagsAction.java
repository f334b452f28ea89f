/*
 * Converts parsed SLM tag files for one computer into stored metric facts, values and software
 * users. Each file goes through parseNextSlmFileContent, which picks a parser by schema version
 * and merges the file's facts into factsToBeProcessed. doAction then loads the computer's stored
 * facts and writes all changes through SlmTagBO. Facts with a single open-ended value are treated
 * as constant facts and get value and user bookkeeping. All other facts are clipped against what
 * is stored and reduced, per UTC day, to a peak value plus a rounded-up time-weighted average. The
 * ID set and maps filled along the way collect the deletes and updates that doAction applies last.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag;

import com.ibm.license.mgmt.bl.slmtag.SlmTagBO;
import com.ibm.license.mgmt.bl.slmtag.SlmTagsAggrPendingsHelper;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.flexpoint.FlexpointBundleDAO;
import com.ibm.license.mgmt.dao.flexpoint.FlexpointBundleDAO.FlexpointBundleVO;
import com.ibm.license.mgmt.dao.hwinventory.ComputerHwDAO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagData;
import com.ibm.license.mgmt.dao.slmtag.SlmTagFactWithData;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO.SlmTagFactVO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO.SlmTagValueVO;
import com.ibm.license.mgmt.dao.slmtag.SoftwareUsersDAO.SoftwareUserVO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.etl.core.actions.slmtag.parser.SlmTag20Parser;
import com.ibm.license.mgmt.etl.core.actions.slmtag.parser.SlmTag30Parser;
import com.ibm.license.mgmt.etl.core.actions.slmtag.parser.SlmTagBaseParser;
import com.ibm.license.mgmt.etl.core.actions.slmtag.parser.SlmTagParser;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ProcessSlmTagsAction extends AbstractAction {

	private static final String CLASS_NAME = ProcessSlmTagsAction.class.getName();
	
	/**
	 * Stamped onto every parsed fact and used for every lookup; it must be set before the first
	 * file is parsed, since parsing copies it into the facts.
	 */
	private Long computerId = null;
	/**
	 * Passed unchanged to processNewDataForComputer for both the constant facts and the
	 * day-aggregated facts.
	 */
	private Date importTime = null;
	/**
	 * Facts already stored for the computer, loaded once at the start of doAction, so it is null
	 * until then. Its persisted fact and value objects are edited in place and written back.
	 */
	private HashMap<SlmTagFactVO, SlmTagFactWithData> currentSlmFacts = null;
	/**
	 * Accumulates the facts of every parsed file; a key seen twice is combined by
	 * addParsedFactsToHashMap. doAction shrinks it as constant and stale facts are split off, then
	 * replaces it with the aggregated result.
	 */
	private HashMap<SlmTagFactVO, SlmTagData> factsToBeProcessed = new HashMap<>();
	/**
	 * IDs of stored values to delete. doAction deletes them and then strips them from
	 * valuesIdsToBeUpdated, so an ID present in both is only deleted.
	 */
	private Set<Long> valuesIdsToBeRemove = new HashSet<>();
	/**
	 * Stored values whose times changed, keyed by ID so that repeated edits of one value collapse
	 * into a single update.
	 */
	private HashMap<Long, SlmTagValueVO> valuesIdsToBeUpdated = new HashMap<>();
	/**
	 * Stored users whose open end time is closed by a new constant value; rebuilt at the start of
	 * processConstantFacts.
	 */
	private List<SoftwareUserVO> usersToBeUpdated = new LinkedList<>();
	
	/**
	 * Captured when the action is created; values ending after this instant are treated as coming
	 * from the future and dropped.
	 */
	private long now = System.currentTimeMillis();
	
	/**
	 * Threshold for constant facts: a value ending after it counts as open-ended. The field is
	 * static, yet every constructor call rewrites it.
	 */
	private static long veryFarFromNow;
	
	public ProcessSlmTagsAction() {
		
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Only year, month and day are set, so hour, minute and second keep the current UTC clock
		// time; the threshold is a point on that day, not its midnight.
		cal.set(2100, Calendar.JANUARY, 1);
		
		veryFarFromNow = cal.getTime().getTime();
	}

	@Override
	protected void doAction() throws SlmException {

		// When no file contributed facts, nothing is loaded or written.
		if( factsToBeProcessed.size() > 0) {
			
			SlmTagBO slmTagBO = new SlmTagBO();
			// Loaded before either split step, because both steps compare the parsed facts with
			// what is stored.
			currentSlmFacts = slmTagBO.getSlmFactsForComputer(computerId);
			
			// handle constant facts
			HashMap<SlmTagFactVO, SlmTagData> constantFacts = processConstantFacts();
			if( constantFacts.size() > 0 ) {
				slmTagBO.processNewDataForComputer(computerId, importTime, constantFacts);
			}
					
			// process facts
			if( factsToBeProcessed.size() > 0) {
				// processConstantFacts has already removed the constant and stale facts from
				// factsToBeProcessed, so the guard above can find it empty; the aggregated map
				// replaces the parsed one.
				factsToBeProcessed = postProcessFacts();
				slmTagBO.processNewDataForComputer(computerId, importTime, factsToBeProcessed);
			}
			
			// handle drop obsolete values from current day and day before and limit cases
			if( valuesIdsToBeRemove.size() > 0 ) {
				// Deletes are issued before updates.
				slmTagBO.deleteValuesByIDs(valuesIdsToBeRemove);
			}
			
			if( valuesIdsToBeUpdated .size() > 0 ) {
				// Dropping the deleted IDs keeps an update from being sent for a row that was just
				// deleted.
				valuesIdsToBeUpdated.keySet().removeAll(valuesIdsToBeRemove);
				slmTagBO.updateValues(valuesIdsToBeUpdated.values());
			}
			
			if( usersToBeUpdated.size() > 0 ) {
				slmTagBO.updateUsers(usersToBeUpdated);
			}
		}
	}
	
	/**
	 * Splits off constant facts (facts whose only parsed value ends after veryFarFromNow) and
	 * returns them ready to store, with that value's end moved to the maximum end timestamp. For a
	 * fact that is already stored, it closes the previous value and closes users no longer
	 * reported, both at the new value's start. A parsed constant value that starts no later than
	 * the last stored value marks the whole fact as stale, and the fact is dropped. Both kinds are
	 * removed from factsToBeProcessed after the loop, because removing them while iterating its
	 * entry set would fail.
	 */
	private HashMap<SlmTagFactVO, SlmTagData> processConstantFacts() {
		
		HashMap<SlmTagFactVO, SlmTagData> constantFactsToBeProcessed = new HashMap<>();
		List<SlmTagFactVO> invalidFactsToBeRemoved = new LinkedList<>();

		usersToBeUpdated = new LinkedList<>();
		
		// extract constant facts
	    for(Entry<SlmTagFactVO, SlmTagData> e : factsToBeProcessed.entrySet()) {

	    	// Collects only the users that need an insert; users already open in the DB are left
	    	// alone.
	    	Set<SoftwareUserVO> usersToBeProcessed = new HashSet<SoftwareUserVO>();
	    	TreeSet<SlmTagValueVO> values = e.getValue().getValues();
	    	Set<SoftwareUserVO> users = e.getValue().getUsers();
	    	
	    	// Stays true unless the last stored value equals the new one; when it becomes false,
	    	// only users are stored for this fact and no value.
	    	boolean valueUpdated = true;
	    	
	    	// this is constant fact -> can be safelly included into aggregates if aplicable
	    	if( values.size() == 1 && values.first().getEndTime().getTime() > veryFarFromNow ) {

	    		SlmTagValueVO newFirst = values.first();
	    		
	    		SlmTagFactVO processingFact = null;
	    		
	    		if( currentSlmFacts.containsKey(e.getKey()) ) {
	    			
	    			// constant fact already exist in DB
	    			processingFact = currentSlmFacts.get(e.getKey()).getFact();

	    			// The persisted fact object is stored in place of the parsed key, so
	    			// descriptive fields from the file overwrite the stored ones, and last seen
	    			// becomes open-ended again.
	    			processingFact.setName(e.getKey().getName());
	    	    	processingFact.setPublisher(e.getKey().getPublisher());
	    	    	processingFact.setVersion(e.getKey().getVersion());		
					processingFact.setLastSeen(DBDateUtility.GMT_MAX_END_TIMESTAMP);
	    			
	    			TreeSet<SlmTagValueVO> currentPersistentValues = currentSlmFacts.get(e.getKey()).getValues();
	    			
	    			if( currentPersistentValues != null ) {
	    				
	    				// Assumes that a non-null stored set holds at least one value, because
	    				// last() on an empty TreeSet throws NoSuchElementException.
	    				SlmTagValueVO persistentLast = currentPersistentValues.last();
	    				
	    				// check timestamps. If existing value is newer then what we want to add just skip this data portion
						if( !persistentLast.getStartTime().before(newFirst.getStartTime()) ) {
							// A start equal to the stored one also counts as stale, because only a
							// strictly later start goes on. Example: stored start 09:00 and parsed
							// start 09:00 means the fact is left out.
							invalidFactsToBeRemoved.add(e.getKey());
							continue;
						}
						
						// A changed value closes the stored one exactly where the new one starts,
						// so the two periods touch without overlapping. An unchanged value keeps
						// the stored row and stores no new row.
						if( newFirst.getValue() != persistentLast.getValue() ) {
							// update end time for old value
		    				persistentLast.setEndTime(newFirst.getStartTime());
		    				valuesIdsToBeUpdated.put(persistentLast.getId(), persistentLast);
		    			} else {
			    			valueUpdated = false;
		    			}
	    			}
	    			
	    			HashMap<String, SoftwareUserVO> currentPersistentUsers = currentSlmFacts.get(e.getKey()).getUsers();
	    			
	    			// After the loop, the stored users still left in the map are open but were not
	    			// reported. Their end time is set to the new value's start and they are queued
	    			// for update. The setter inside peek runs because collect consumes the stream.
	    			if( currentPersistentUsers != null ) {
	    				
	    				// select users for insert 
	    				for( SoftwareUserVO user : users ) {
	    					String userKey = user.getUserKey();
	    					
	    					// A stored user whose end time falls on the same day as the maximum
	    					// end timestamp is still open. Removing it from the map marks it as
	    					// handled, so it is neither inserted nor closed below.
	    					if( currentPersistentUsers.containsKey(userKey) && 
	    							DateUtil.isSameDay(currentPersistentUsers.get(userKey).getEndTime(), DBDateUtility.GMT_MAX_END_TIMESTAMP) ) {
	    						// user already exist in db -> do nothing
	    						currentPersistentUsers.remove(userKey);
	    					} else {
	    						// Either the user was never stored or its stored record is already
	    						// closed, so a new record is inserted.
	    						usersToBeProcessed.add(user);
	    					}
	    				}
	    				
	    				// update existing users end_time
	    				usersToBeUpdated.addAll( currentPersistentUsers.values()
	    						                       .stream()
	    						                       .filter(x -> DateUtil.isSameDay(x.getEndTime(), DBDateUtility.GMT_MAX_END_TIMESTAMP))
	    						                       .peek(x -> x.setEndTime(newFirst.getStartTime()))
	    						                       .collect(Collectors.toList()));
	    			} else {
	    				// no one had access to that software yet
	    				usersToBeProcessed.addAll(users);
	    			}

	    	    	// Registers the stored fact for re-aggregation from the new value's start; new
	    	    	// facts have no ID yet and are not registered here.
	    	    	SlmTagsAggrPendingsHelper.addNewUpdatedFact(processingFact.getId(), newFirst.getStartTime());
	    	    			    			
	    		} else {
	    			// constant fact is not included in DB, need to include it
	    			
	    			processingFact = e.getKey();
	    			// A new fact starts where its only value starts and stays open-ended.
	    			processingFact.setFirstSeen(newFirst.getStartTime());
	    			processingFact.setLastSeen(DBDateUtility.GMT_MAX_END_TIMESTAMP);

	    			usersToBeProcessed.addAll(users);    			
	    		}
	    		
	    		// Replaces the parsed far-future end with the database maximum end timestamp on
	    		// the object placed in data below.
	    		newFirst.setEndTime(DBDateUtility.GMT_MAX_END_TIMESTAMP);
	    			    		
	    		SlmTagData data = new SlmTagData();
	    		
	    		// new value was updated -> store this version
	    		if( valueUpdated ) {
	    			TreeSet<SlmTagValueVO> result = new TreeSet<>();
	    			result.add(newFirst);
		    		data.setValues(result);
	    		}
	    		
	    		data.setUsers(usersToBeProcessed);
	    		// Keyed by processingFact, which for a stored fact is the persisted object rather
	    		// than the parsed key.
	    		constantFactsToBeProcessed.put(processingFact, data);
	    	}
	    }
	    
	    for( SlmTagFactVO vo : constantFactsToBeProcessed.keySet() ) {
	    	// Removal by key relies on the persisted fact being equal to the parsed key it was
	    	// found under in currentSlmFacts.
	    	factsToBeProcessed.remove(vo);
	    }
	    
	    // remove invalid facts
	    for( SlmTagFactVO vo : invalidFactsToBeRemoved ) {
	    	factsToBeProcessed.remove(vo);
	    }
	    
	    return constantFactsToBeProcessed;
	    
	}
	
	/**
	 * Turns each remaining fact into a per-day series. It drops future values and values already
	 * covered by the stored last seen, joins in the stored values, and removes overlaps. It then
	 * walks the values one UTC day at a time and lets processCurrentDay reduce each day. The
	 * returned map holds the values to store for each fact, and changes to stored rows go into
	 * valuesIdsToBeUpdated and valuesIdsToBeRemove. Facts left with no values are absent from the
	 * result.
	 */
	private HashMap<SlmTagFactVO, SlmTagData> postProcessFacts() throws SlmException {

		HashMap<SlmTagFactVO, SlmTagData> newFactsToBeProcessed = new HashMap<SlmTagFactVO, SlmTagData>();
		
		boolean kubernetesCluster = ((ComputerHwDAO) DAOFactory.getOrCreate(ComputerHwDAO.class)).isKubernetesCluster(computerId);
		
		if (kubernetesCluster) {
			// On a Kubernetes cluster, facts whose subtype names a bundle get the bundle's oid
			// appended to the tags path; for example, path /a with oid 7 becomes /a(7). Bundles
			// with oid 0 are skipped, and Collectors.toMap throws IllegalStateException if two
			// kept bundles share a name.
			Map<String, Long> bundles = ((FlexpointBundleDAO) DAOFactory.getOrCreate(FlexpointBundleDAO.class)).loadAll().stream()
				.filter(b -> b.getOid() != 0L)
				.collect(Collectors.toMap(FlexpointBundleVO::getName, FlexpointBundleVO::getOid));
			
			factsToBeProcessed.keySet().stream()
				.filter(fact -> fact.getSubType() != null && bundles.containsKey(fact.getSubType()))
				.forEach(fact -> fact.setTagsPath(fact.getTagsPath() + "(" + bundles.get(fact.getSubType()) + ")"));
		}
		
	    for(Entry<SlmTagFactVO, SlmTagData> e : factsToBeProcessed.entrySet()) {
	    	
	    	SlmTagFactVO processingFact = null;
	    	
	    	TreeSet<SlmTagValueVO> values = e.getValue().getValues();
	    	
	    	// remove values from the future if any appear
			boolean anyRecordRemoved = false;
	    	// Trims only from the end of the ordered set, and stops at the first last element that
	    	// does not end after now.
	    	while( values.size() > 0 && values.last().getEndTime().getTime() > now ) {
	    		values.remove(values.last());
	    		anyRecordRemoved = true;
	    	}
	    	
	    	if( anyRecordRemoved ) {
	    		LT.warning(((values.size() == 0)? "All" : "Some") + " resource utilization metric values for " + e.getKey().toString() + 
	    				" on computer " + computerId + " are from the future (after " + new Date(now) + "). Discarding them and continue.");
	    	}
	    	
	    	// no values remains for processing
			if( values.size() == 0 ) {
				// A fact whose values were all in the future is left out of the result.
				continue;
			}
	    	
	    	// if fact exist in DB, curr slm facts contains this fact with old values
	    	if( currentSlmFacts.containsKey(e.getKey()) ) {
	    		// The stored fact is edited in place with the parsed descriptive fields, as in
	    		// processConstantFacts.
	    		processingFact = currentSlmFacts.get(e.getKey()).getFact();
	    		processingFact.setName(e.getKey().getName());
		    	processingFact.setPublisher(e.getKey().getPublisher());
		    	processingFact.setVersion(e.getKey().getVersion());		
	    		
	    		// values from the tags file that end before the last seen time in the DB are ignored
	    		Set<SlmTagValueVO> valuesToRemove = new HashSet<>();
	    		for(SlmTagValueVO vo : values) {
	    			// Example: with last seen 12:00, a parsed value ending at 12:00 is dropped and
	    			// one ending at 12:05 is kept.
	    			if(processingFact.getLastSeen().getTime() >= vo.getEndTime().getTime()) {
	    				valuesToRemove.add(vo);
	    			}
	    		}
	    		values.removeAll(valuesToRemove);
	    		
	    		// no values remains for processing
	    		if(values.size() == 0) {
	    			if(LT.isDebugLoggingMode()) {
	    				LT.debug("SLMTAGS: No valid metrics values found in slm tag file" + 
	    						" from path:" + processingFact.getTagsPath() + ", for software " + processingFact.getName() 
	    						+" instance: " + processingFact.getInstanceId() + ", from computer with id:" + computerId + " - skipping it.");
	    			}
	    			continue;
	    		}
	    		
	    		TreeSet<SlmTagValueVO> currentPersistentValues = currentSlmFacts.get(e.getKey()).getValues();
	    		
	    		// The last stored value is cut back to the stored last seen. It is taken out of
	    		// the set before its end changes, since a TreeSet must not hold an element whose
	    		// ordering data is altered.
	    		SlmTagValueVO last = currentPersistentValues.last();
	    		
	    		currentPersistentValues.remove(last);
	    		last.setEndTime(processingFact.getLastSeen());
	    		
	    		// A cut that leaves zero length deletes the row. The row is still put into the
	    		// update map, and doAction later filters deleted IDs out of that map.
	    		if( last.getEndTime().getTime() == last.getStartTime().getTime()  ) {
	    			// the whole value needs to be removed
	    			valuesIdsToBeRemove.add(last.getId());
	    		} else {
	    			currentPersistentValues.add(last);
	    		}
	    		
	    		valuesIdsToBeUpdated.put(last.getId(), last);	    		
	    		
	    		// Stored values join the parsed ones, so the overlap filter and the day walk see
	    		// one timeline.
	    		values.addAll(currentSlmFacts.get(e.getKey()).getValues());
	    		
	    	} else {
	    		processingFact = e.getKey();
	    		// A new fact starts at its earliest value; if its last seen is null, the day walk
	    		// below starts at this value's UTC midnight.
	    		processingFact.setFirstSeen(values.first().getStartTime());
	    	}
	    	
	    	
	    	// drop values that overlap the previous kept value
	    	SlmTagValueVO previousVO = null;
	    	
	    	Set<SlmTagValueVO> valuesToRemove = new HashSet<>();
	    	for(SlmTagValueVO vo : values ) {
	    		
	    		if( previousVO != null ) {
	    			// A value is kept only if it starts at or after the previous kept value's end
	    			// and also ends after it. Example: with 10:00-11:00 kept, 10:30-11:30 is
	    			// dropped, while 11:00-12:00 is kept and becomes the new reference.
	    			if( previousVO.getEndTime().getTime() <= vo.getStartTime().getTime() && previousVO.getEndTime().getTime() < vo.getEndTime().getTime() ) {
	    				previousVO = vo;
	    			} else {
	    				valuesToRemove.add(vo);
	    				continue;
	    			}
	    		} else {
	    			previousVO = vo;
	    		}
	    	}
	    	
	    	// Removal happens after the loop so the set is not changed while it is being iterated.
	    	values.removeAll(valuesToRemove);
	    	
	    	// find values that are already in aggregation state, move them into TreeSet<SlmTagValueVO> result
	    	TreeSet<SlmTagValueVO> result = new TreeSet<>(); 
	    	
	    	Calendar currentlyProcessingDay = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	    	
	    	// if there are values in DB -> change end time of last value in DB -> aggregation is needed for that day, first day must be after this date!
	    	// if that last value is the only value in that day -> aggregation is not needed so we will move it to the result
	    	SlmTagValueVO firstValue = values.first();
	    	
	    	if( processingFact.getLastSeen() != null ) {
	    		// The walk starts at UTC midnight of the stored last seen; for example, a last
	    		// seen of 14:30 gives 00:00 of that day.
	    		currentlyProcessingDay.setTime(new Date(processingFact.getLastSeen().getTime()));
	    		DateUtil.trimHours(currentlyProcessingDay);
	    		
	    		if( firstValue.isPersistent() ) {

	    			// A stored first value that crosses that midnight is split. The stored row
	    			// ends at midnight and is queued for update, and a copy with the same ID
	    			// covers midnight to the old end and joins the walk.
	    			if( firstValue.getStartTime().getTime() < currentlyProcessingDay.getTimeInMillis() && 
	    					firstValue.getEndTime().getTime() > currentlyProcessingDay.getTimeInMillis() ) {

	    				SlmTagValueVO tmp = new SlmTagValueVO(firstValue.getId(), currentlyProcessingDay.getTime(), firstValue.getEndTime(), firstValue.getValue());
	    				
	    				values.remove(firstValue);
						
	    				firstValue.setEndTime(currentlyProcessingDay.getTime());
		    			valuesIdsToBeUpdated.put(firstValue.getId(), firstValue);
	    				
	    				values.add(tmp);
	    			} 
	    			
	    			// A stored value ending exactly at midnight belongs to days already
	    			// aggregated, so it goes straight to the result instead of into the walk.
	    			if( firstValue.getEndTime().getTime() == currentlyProcessingDay.getTimeInMillis() ) {
	    				result.add(firstValue);
	    				values.remove(firstValue);
	    			} 
	    		}
	    	} else {
	    		currentlyProcessingDay.setTime(new Date(firstValue.getStartTime().getTime()));
	    		DateUtil.trimHours(currentlyProcessingDay);	    		
	    	}
	    	
	    	Long currentDayStartMilis = currentlyProcessingDay.getTimeInMillis();
	    	// 86400000 ms is 24 hours. A value starting exactly at currentDayEndMilis belongs to
	    	// the next day.
	    	Long currentDayEndMilis = currentDayStartMilis + 86400000L;
	    	
	    	if( processingFact.getId() != null ) {
		    	// An existing fact is queued for re-aggregation from the first day being
		    	// rewritten.
		    	SlmTagsAggrPendingsHelper.addNewUpdatedFact(processingFact.getId(), new Date(currentDayStartMilis));
	    	}
	    	
	    	// Last seen becomes the end of the latest value, taken before the walk splits or
	    	// merges anything.
	    	processingFact.setLastSeen(values.last().getEndTime());
	    		    	
	    	TreeSet<SlmTagValueVO> currentDayValues = new TreeSet<>();

	    	SlmTagValueVO currentVO = null;
	    	SlmTagValueVO currentDayMaxValue = null;
	    	
	    	previousVO = null;	
	    	
	    	boolean nextDay = false;
	    	
	    	// The stored running sums seed only the first day; they are zeroed whenever the walk
	    	// moves on.
	    	Long lastMediumValuesSum = processingFact.getLastMediumValuesSum();
	    	Long lastMediumTimesSum = processingFact.getLastMediumTimesSum();
	    	
	    	// Because of short-circuit evaluation, pollFirst is not called while a carried
	    	// remainder exists, so the remainder is handled before the next value.
	    	while( previousVO != null || (currentVO = values.pollFirst()) != null ) {

	    		nextDay = false;
	    		
	    		if( previousVO != null ) {
	    			currentVO = previousVO;
	    			previousVO = null;
	    		}
	    		
	    		if( currentDayEndMilis > currentVO.getStartTime().getTime() ) {

		    		// A value crossing the day end is cut there, and the remainder, with the same
		    		// ID, is carried into the next day. Example: with the day ending at 00:00, a
		    		// value from 22:00 to 02:00 becomes 22:00-00:00 now and 00:00-02:00 next.
		    		if( currentDayEndMilis < currentVO.getEndTime().getTime() ) {
		    			
		    			Date currentDayEnd = new Date(currentDayEndMilis);
		    			
		    			previousVO = new SlmTagValueVO(currentVO.getId(), currentDayEnd, currentVO.getEndTime(), currentVO.getValue());
		    			currentVO.setEndTime(currentDayEnd);
		    			nextDay = true;
		    		}
		    		
		    		currentDayValues.add(currentVO);
		    		
		    		// Picks the peak of the day: a higher value wins, and for equal values the
		    		// longer period wins.
		    		if (currentDayMaxValue == null
							|| currentDayMaxValue.getValue() < currentVO.getValue()
							|| (currentDayMaxValue.getValue() == currentVO.getValue() && currentDayMaxValue.getPeriodInSeconds() < currentVO.getPeriodInSeconds())) {
		    			currentDayMaxValue = currentVO;
		    		}
	    		} else {
	    			// nothing to add, just change previous VO 
	    			// this values's end points to other day -> process that day, current is first in next day
	    			previousVO = currentVO; 
	    			// A value beyond the current day closes it. Days with no values are stepped
	    			// over one at a time without calling processCurrentDay.
	    			nextDay = true;
	    		}
	    		
	    		if( nextDay ) {
	    			if( currentDayValues.size() > 0 ) {
	    				
	    				processCurrentDay(result, currentDayValues,
	        					currentDayStartMilis, currentDayEndMilis,
	        					currentDayMaxValue, processingFact,
	        					lastMediumValuesSum, lastMediumTimesSum);
	    				// processCurrentDay removes entries from the old set, so the next day
	    				// starts with a fresh one.
	    				currentDayValues = new TreeSet<>();
	    			}
	    			
					// move to next day, currentVO now has value of beginning of next day
					currentDayStartMilis = currentDayEndMilis;
					currentDayEndMilis = currentDayEndMilis + 86400000L;
					
					currentDayMaxValue = null;
					
					// Only the first day reduced uses the fact's stored sums; later days average
					// from zero.
					lastMediumValuesSum = 0L;
					lastMediumTimesSum = 0L;
				}
	    	}	    	
	    	
			//process last day
			if (currentDayValues.size() > 0) {
				// The day holding the last value never reaches a day change inside the loop, so it
				// is reduced here.
				processCurrentDay(result, currentDayValues, currentDayStartMilis,
						currentDayEndMilis, currentDayMaxValue, processingFact, 
						lastMediumValuesSum, lastMediumTimesSum);
			}
	    	
			SlmTagData data = new SlmTagData();
	    	data.setValues(result);
	    	// Keyed by processingFact, which is the persisted object for stored facts.
	    	newFactsToBeProcessed.put(processingFact, data);
	    }
	    
	    return newFactsToBeProcessed;
	}
	
	/**
	 * Reduces one UTC day to at most three result values: the day's peak, plus the rounded-up
	 * time-weighted average before and/or after it. When the average reaches the peak, the peak
	 * alone covers the whole day instead. Only new values, those with a null ID, add to the
	 * running sums; the sums start from the passed totals and are saved on the fact. Absorbed
	 * stored values are queued for deletion and changed stored values for update. A result entry
	 * merges into the previous one when it has the same value and starts where that one ends.
	 */
	private void processCurrentDay(TreeSet<SlmTagValueVO> result, TreeSet<SlmTagValueVO> currentDayValues, 
			Long currentDayStartMilis, Long currentDayEndMilis, SlmTagValueVO currentDayMaxValue, SlmTagFactVO processingFact,
			long lastMediumValuesSum, long lastMediumTimesSum) {

		long mediumValueFactor = lastMediumValuesSum;
		long mediumTimePeriod = lastMediumTimesSum;
		
		// convert max value to match the day, on edges of day
		if( currentDayMaxValue.getStartTime().getTime() == currentDayMaxValue.getEndTime().getTime() ) {
			
			// A zero-length peak is widened by one second inside the day: backwards if it lies
			// within a second of the day end, forwards otherwise.
			long maxValueEndTimeInMilis = currentDayMaxValue.getEndTime().getTime();
			
			if( maxValueEndTimeInMilis + 1000L > currentDayEndMilis) {
				currentDayMaxValue.setStartTime(new Date(maxValueEndTimeInMilis - 1000L));
			} else {
				currentDayMaxValue.setEndTime(new Date(maxValueEndTimeInMilis + 1000L));
			}
		}
		
		// Only a new peak adds its period and its period times value to the sums.
		if( currentDayMaxValue.getId() == null ) {
			long valueTimePeriod = currentDayMaxValue.getPeriodInSeconds();
			mediumTimePeriod += valueTimePeriod;
			mediumValueFactor += valueTimePeriod * currentDayMaxValue.getValue();
		}
		
		// check for contiguous value on left, check max 1 hour before
		while( true ) {
			// Neighbours with the peak's value that end at most one hour before it are absorbed.
			// Example: a peak of 5 from 10:00 and a neighbour of 5 at 08:00-09:30 give a peak from
			// 08:00, while a neighbour ending at 08:59 stops the merge.
			SlmTagValueVO vo = currentDayValues.lower(currentDayMaxValue);
	    	
	    	if( vo == null || vo.getValue() != currentDayMaxValue.getValue() || 
	    			currentDayMaxValue.getStartTime().getTime() - vo.getEndTime().getTime() > 3600000L ) {
	    		break;
	    	}
	    	
	    	// A stored neighbour's row is deleted, and a new neighbour adds to the sums.
	    	if( vo.isPersistent() ) {
	    		valuesIdsToBeRemove.add(vo.getId());
	    	} else {
				long valueTimePeriod = vo.getPeriodInSeconds();
				mediumTimePeriod += valueTimePeriod;
				mediumValueFactor += valueTimePeriod * vo.getValue();
	    	}
			
			currentDayValues.remove(vo);
			if( currentDayMaxValue.isPersistent() ) {
				valuesIdsToBeUpdated.put(currentDayMaxValue.getId(), currentDayMaxValue);
			}
			
			currentDayMaxValue.setStartTime(vo.getStartTime());
		}
		
		// check for contiguous value on right, check max 1 hour after
		while( true ) {
			// The same merge on the right: neighbours with the peak's value starting at most one
			// hour after its end extend it.
			SlmTagValueVO vo = currentDayValues.higher(currentDayMaxValue);
	    	
	    	if( vo == null || vo.getValue() != currentDayMaxValue.getValue() || 
	    			vo.getStartTime().getTime() - currentDayMaxValue.getEndTime().getTime() > 3600000L ) {
	    		break;
	    	}
	    	
	    	if( vo.isPersistent() ) {
	    		valuesIdsToBeRemove.add(vo.getId());
	    	} else {
				long valueTimePeriod = vo.getPeriodInSeconds();
				mediumTimePeriod += valueTimePeriod;
				mediumValueFactor += valueTimePeriod * vo.getValue();
	    	}
			
			currentDayValues.remove(vo);
			if( currentDayMaxValue.isPersistent() ) {
				valuesIdsToBeUpdated.put(currentDayMaxValue.getId(), currentDayMaxValue);
			}
			
			// The peak is taken out and re-added around its end-time change, so the set stays
			// correctly ordered.
			currentDayValues.remove(currentDayMaxValue);
			currentDayMaxValue.setEndTime(vo.getEndTime());
			currentDayValues.add(currentDayMaxValue);
		}
		
		// The peak is handled separately, so what remains are the values that the average
		// replaces.
		currentDayValues.remove(currentDayMaxValue);
		
		for( SlmTagValueVO vo : currentDayValues ) {
			
			// New values count toward the average, and stored ones are deleted because the average
			// row replaces them.
			if( vo.getId() == null ) {
				long valueTimePeriod = vo.getPeriodInSeconds();
				mediumTimePeriod += valueTimePeriod;
				mediumValueFactor += valueTimePeriod * vo.getValue();
			} else {
				if( vo.isPersistent() ) {
					valuesIdsToBeRemove.add(vo.getId());
				}
			}
		}
		
		// Rounded-up average; for example, a sum of 250 over 100 seconds gives 2, plus 1 for the
		// remainder, so 3. It needs a non-zero time sum, because a zero divisor makes long
		// division throw ArithmeticException.
		long mediumValue = (mediumValueFactor / mediumTimePeriod)
				+ (mediumValueFactor % mediumTimePeriod > 0 ? 1 : 0);
		
		// Saved after every day, so the fact ends up with the totals of the last day processed.
		processingFact.setLastMediumTimesSum(mediumTimePeriod);
		processingFact.setLastMediumValuesSum(mediumValueFactor);
		
		// now we have currant day maxValue after clean up
		SlmTagValueVO last = null;
		if( result.size() > 0) {
			last = result.last();
		}
		
		// An average at or above the peak means the whole day takes the peak value, so the peak is
		// stretched from midnight to midnight.
		if( mediumValue >= currentDayMaxValue.getValue() ) {
			// final value for whole day should be set only currentDayMaxValue
			
			currentDayMaxValue.setStartTime(new Date(currentDayStartMilis));
			currentDayMaxValue.setEndTime(new Date(currentDayEndMilis));
			
			if( last != null ) {
				// Merges with the previous result entry when it has the same value and ends where
				// the day begins; that entry is re-added around the end change to keep the set
				// ordered.
				if( last.getValue() == currentDayMaxValue.getValue() && last.getEndTime().equals(currentDayMaxValue.getStartTime()) ) {
					result.remove(last);
					last.setEndTime(currentDayMaxValue.getEndTime());
					result.add(last);
					
					if( last.isPersistent() ) {
						valuesIdsToBeUpdated.put(last.getId(), last);
					}
					
				} else {
					result.add(currentDayMaxValue);
					if( currentDayMaxValue.isPersistent() ) {
						valuesIdsToBeUpdated.put(currentDayMaxValue.getId(), currentDayMaxValue);
					}
				}
			} else {
				result.add(currentDayMaxValue);
				if( currentDayMaxValue.isPersistent() ) {
					valuesIdsToBeUpdated.put(currentDayMaxValue.getId(), currentDayMaxValue);
				}
			}
		} else if( currentDayMaxValue.getStartTime().getTime() == currentDayStartMilis ) {
			// currant day max value is the first value for that day
			
			if( last != null ) {
				// When the peak starts at midnight, it is merged or added as in the whole-day case
				// but keeps its own end.
				if( last.getValue() == currentDayMaxValue.getValue() && last.getEndTime().equals(currentDayMaxValue.getStartTime()) ) {
					result.remove(last);
					last.setEndTime(currentDayMaxValue.getEndTime());
					result.add(last);
					
					if(last.isPersistent()) {
						valuesIdsToBeUpdated.put(last.getId(), last);
					}
					
				} else {
					result.add(currentDayMaxValue);
					if(currentDayMaxValue.isPersistent()) {
						valuesIdsToBeUpdated.put(currentDayMaxValue.getId(), currentDayMaxValue);
					}
				}
			} else {
				result.add(currentDayMaxValue);
				if(currentDayMaxValue.isPersistent()) {
					valuesIdsToBeUpdated.put(currentDayMaxValue.getId(), currentDayMaxValue);
				}
			}
			
			// The rest of the day after the peak takes the average, as a new value without an ID.
			if( currentDayMaxValue.getEndTime().getTime() != currentDayEndMilis ) {
				// mediun value in that day is after currentDayMaxValue value -> need to create new one!
				
				SlmTagValueVO dayMediumVO = new SlmTagValueVO();
				dayMediumVO.setValue(mediumValue);
				dayMediumVO.setStartTime(currentDayMaxValue.getEndTime());
				dayMediumVO.setEndTime(new Date(currentDayEndMilis));
				
				result.add(dayMediumVO);
			}
		} else {
			// medium value is before currentDayMaxValue
			
			//first changes if last is equal
			if( last != null ) {
				
				// When the peak starts after midnight, the average fills the time from midnight up
				// to the peak's start.
				SlmTagValueVO dayMediumVO = new SlmTagValueVO();
				dayMediumVO.setValue(mediumValue);
				dayMediumVO.setStartTime(new Date(currentDayStartMilis));
				dayMediumVO.setEndTime(currentDayMaxValue.getStartTime());
				
				// If the previous entry has the average's value and ends at midnight, it is
				// stretched to the peak's start instead of adding a new row.
				if( last.getValue() == dayMediumVO.getValue() && last.getEndTime().equals(dayMediumVO.getStartTime()) ) {
					result.remove(last);
					last.setEndTime(currentDayMaxValue.getStartTime());
					result.add(last);
					
					if(last.isPersistent()) {
						valuesIdsToBeUpdated.put(last.getId(), last);
					}
				} else {
					result.add(dayMediumVO);
				}
			} else {
				SlmTagValueVO dayMediumVO = new SlmTagValueVO();
				dayMediumVO.setValue(mediumValue);
				dayMediumVO.setStartTime(new Date(currentDayStartMilis));
				dayMediumVO.setEndTime(currentDayMaxValue.getStartTime());
				
				result.add(dayMediumVO);
			}
			
			// The peak follows the leading average, and a stored peak is queued for update because
			// its times may have changed.
			result.add(currentDayMaxValue);
			if(currentDayMaxValue.isPersistent()) {
				valuesIdsToBeUpdated.put(currentDayMaxValue.getId(), currentDayMaxValue);
			}
			
			// The trailing average covers the time from the peak's end to midnight when the peak
			// stops early.
			if( currentDayMaxValue.getEndTime().getTime() != currentDayEndMilis ) {
				SlmTagValueVO dayMediumVO = new SlmTagValueVO();
				dayMediumVO.setValue(mediumValue);
				dayMediumVO.setStartTime(currentDayMaxValue.getEndTime());
				dayMediumVO.setEndTime(new Date(currentDayEndMilis));
				
				result.add(dayMediumVO);
			}
		}
	}
	
	private String getSlmTagFilePath(String path) {
		// The index is found in a copy with backslashes turned into slashes, so the returned
		// directory keeps the original separators; for example, C:\tags\a.xml gives C:\tags. A
		// path with no separator makes lastIndexOf return -1, and substring then throws.
		return path.substring(0, path.replaceAll("\\\\", "/").lastIndexOf('/'));
	}

	/**
	 * Parses one tag file and merges its facts into factsToBeProcessed; nothing is written to the
	 * database here. A missing or unknown schema version logs a warning and throws SlmException.
	 * Any exception is logged with the file's directory and name and rethrown.
	 */
	public void parseNextSlmFileContent(InputStream stream, String fullPath, String fileName) throws SlmException {
		final String METHOD = "postProcessNextSlmFileContent";
		String path = getSlmTagFilePath(fullPath);
		
		if(LT.isDebugLoggingMode()) {
			LT.debug("SLMTAGS: Begining of processing slm tag file:" + fullPath + ", from computer with id:" + computerId);
		}
		
		try {
			// The version is read from the stream first; each supported branch then replaces the
			// stream with the result of addRootElement before parsing it.
			String schemaVersion = SlmTagParser.getSchemaVersion(stream);
			
            HashMap<SlmTagFactVO, SlmTagData> facts = null;
            
            if (schemaVersion == null){
            	String msg = "Schema version not found for slm tag " + path + 
            			" for file = " + fileName + " from computer with id: " +
            			computerId + ". Skip file and continue.";
            	LT.warning(CLASS_NAME, METHOD, msg);
            	throw new SlmException("CODIF8150E");
            }
            switch (schemaVersion) {
			case "3.0":
				stream = SlmTagParser.addRootElement(stream);
				SlmTag30Parser parser = (SlmTag30Parser) (SlmTagParser.parse(stream, new SlmTag30Parser()));
				facts = parser.getFacts();
				break;
			case "2.1.1":
				stream = SlmTagParser.addRootElement(stream);
				// This branch uses the parse overload without a parser argument, and the result is
				// cast to SlmTagBaseParser.
				SlmTagBaseParser parser2 = (SlmTagBaseParser) SlmTagParser.parse(stream);
				facts = parser2.getFacts();
				break;
			case "2.0":
				stream = SlmTagParser.addRootElement(stream);
				SlmTag20Parser parser20 = (SlmTag20Parser) SlmTagParser.parse(stream, new SlmTag20Parser());
				facts = parser20.getFacts();
				break;
			default:
				String msg = "Not supported version of SLM TAG schema. Detected schema: " + schemaVersion +
				" for file = " + fileName + " from computer with id: " + computerId + ". Skip file and continue.";
				LT.warning(CLASS_NAME, METHOD, msg);
				throw new SlmException("CODIF8150E");
			}
			
			// A file that yields no facts counts as skipped rather than failing.
			if( facts != null && facts.size()!=0 ) {
				
				for( Entry<SlmTagFactVO, SlmTagData> entry : facts.entrySet() ) {
					// Path and computer ID are set on the key before merge, so a newly inserted
					// key carries them; a key already present is combined through
					// addParsedFactsToHashMap.
					entry.getKey().setTagsPath(path);
					entry.getKey().setComputerId(computerId);
					
					factsToBeProcessed.merge(entry.getKey(), entry.getValue(), ProcessSlmTagsAction::addParsedFactsToHashMap);
				}
				
				SlmStatictics.increaseNumberOfGoodFiles();
				
				if(LT.isDebugLoggingMode()) {
					LT.debug("SLMTAGS: Slm tag file:" + fullPath + ", from computer with id:" + computerId + " were correctly processed.");
				}
			}
			else {
				LT.warning("SLMTAGS: No valid metrics values found in slm tag file:" + fullPath + ", from computer with id:" + computerId + " - skipping it.");
				SlmStatictics.increaseNumberOfSkippedFiles();
			}
		} catch (Exception e) {
            String msg = "Some exception occuring when processing SLM tags file of path: " + path + 
            		" and name: " + fileName + " from computer with id: " + 
            		computerId + ". Skip file and continue.";
            LT.warning(CLASS_NAME, METHOD, msg);
            throw e;
		}
	}
	
	/**
	 * Combines two parsed data sets for the same fact key. When both are constant, only the one
	 * whose value starts later is kept, with its users; on an equal start the first is kept,
	 * because before returns false. Otherwise values and users are unioned, with duplicates
	 * collapsing in the sets.
	 */
	private static SlmTagData addParsedFactsToHashMap(SlmTagData first, SlmTagData second) {
		SlmTagData result = new SlmTagData();

		Set<SlmTagValueVO> values = result.getValues();
		Set<SoftwareUserVO> users = result.getUsers();

		if( isConstantFact(first) && isConstantFact(second) ) {
			
			// remove older as result will only have one version of constant fact
			if( first.getValues().first().getStartTime().before(second.getValues().first().getStartTime()) ) {
				values.addAll(second.getValues());
				users.addAll(second.getUsers());
			} else {
				values.addAll(first.getValues());
				users.addAll(first.getUsers());
			}

		} else {
			values.addAll(first.getValues());
			values.addAll(second.getValues());

			users.addAll(first.getUsers());
			users.addAll(second.getUsers());
		}

		return result;
	}
	
	private static boolean isConstantFact(SlmTagData tag) {

		Set<SlmTagValueVO> values = tag.getValues();
		
		// Constant means exactly one value ending after veryFarFromNow; null values count as not
		// constant.
		return values != null && values.size() == 1 && values.iterator().next().getEndTime().getTime() > veryFarFromNow;
	}

	/**
	 * @param computerId the computerId to set
	 */
	public void setComputerId(Long computerId) {
		this.computerId = computerId;
	}

	/**
	 * @return the computerId
	 */
	public Long getComputerId() {
		return computerId;
	}

	/**
	 * @param importTime the importTime to set
	 */
	public void setImportTime(Date importTime) {
		this.importTime = importTime;
	}
}
