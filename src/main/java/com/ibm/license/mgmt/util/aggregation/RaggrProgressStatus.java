package com.ibm.license.mgmt.util.aggregation;

import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Object to store progress status for reaggregation of data scheduled by user.
 */
public class RaggrProgressStatus {
    /**
     * Start date from which raggr progress was started.
     */
    private Map<AggregationType, DateValue> startDates;

    /**
     * End date.
     */
    private DateValue scheduledEndDate;

    /**
     * The total number of days to reaggregate (used for calcuating the progress % of the node that performs reaggregation)
     */
    private long totalNumberOfAggrTypeDaysToAggregate = 0;

    /**
     * Constructor to set the start and end date of reaggregation
     * @param startDate the day when the reaggregation process started
     * @param endDate the last day for reaggregation
     * @param typesToAggregate reaggregation will be performed only for this types. If null then all types will be aggregated.
     */
    public RaggrProgressStatus(DateValue startDate, DateValue endDate, Set<AggregationType> typesToAggregate) {
        // Both dates must be non-null; endDate is kept as the fixed upper bound for all types.
        scheduledEndDate = endDate;
        // Span from the start day's midnight to the midnight after the end day, cut to whole days
        // by integer division. A span of 3 × 86,400,000 ms counts as 3 days.
        long days = scheduledEndDate.getGmtNextMidNightMillis() - startDate.getGmtLastMidNightMillis();
        // A zero span still counts as one day, so a range is never counted as zero days.
        days = (days==0) ? 86400000L : days;
        days = days / 86400000L; // total number of days to reaggregate;
        startDates = new HashMap<>();
        
        // Every type gets the same start date and adds the same day count: 3 types over 5 days
        // gives a total of 15. An empty set leaves the total at 0, while null means every
        // AggregationType.
        if (typesToAggregate != null) {
            for (AggregationType type : typesToAggregate) {
                startDates.put(type, startDate);
                totalNumberOfAggrTypeDaysToAggregate += days;
            }
        } else {
            for (AggregationType type : AggregationType.values()) {
                startDates.put(type, startDate);
                totalNumberOfAggrTypeDaysToAggregate += days;
            }            
        }
        LT.debug("Reaggregation progress start totalNumberOfAggrTypeDaysToAggregate: " + totalNumberOfAggrTypeDaysToAggregate + ", days : " + days);
    }
    
    /**
     * Update start date of reaggregation for the specific aggregation type.
     * Must be called every time when an aggregation date is finished.
     * 
     * @param type aggregation type for which reaggregation status is updated with new start date
     * @param newStartDate the day when the next reaggregation process should start
     * @return true if all dates were already processed
     */
    public boolean updateStartDate(AggregationType type, DateValue newStartDate) {
        // put also starts tracking a type that was not tracked before. A total of 0 (empty type
        // set) counts as finished immediately.
        startDates.put(type, newStartDate);
        return (getRemainingAggrTypeDaysToAggregate() == 0) || (totalNumberOfAggrTypeDaysToAggregate == 0);
    }
    
    /**
     * Remove progress for a specific aggregation type, for example when data was copied for aggregation and was not modified,
     * so there is no point to reaggregate this data.
     * @param type aggregation type for which no reaggregation is needed
     * @return true if there is no more aggregation needed at all
     */
    public boolean removeProgressForType(AggregationType type) {
        // The total is not reduced here, so later remaining-day counts are measured against the
        // original total.
        startDates.remove(type);
        return startDates.isEmpty();
    }

    /**
     * Check if progress of reaggregation is still running. It will return true when start date should be
     * smaller or equal to end date.
     * 
     * @return true if progress of reaggregation is still running.
     */
    public boolean isRunning() {
        boolean result = false;
        for (DateValue d : startDates.values()) {
            // A type counts as pending while its start date is on or before the end date; equal
            // dates count. An empty map gives false.
            if (!scheduledEndDate.getGmtSqlDate().before(d.getGmtSqlDate())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Sums the days still left to reaggregate over all aggregation types whose start date is not after the end date.
     * 
     * @return number of remaining days to reaggregate across all aggregation types
     */
    public long getRemainingAggrTypeDaysToAggregate() {
        long remainingAggrTypeDaysToAggregate = 0;
        
        for (DateValue value : startDates.values()) {
            // Types whose start date has moved past the end date contribute nothing.
            if (!scheduledEndDate.getGmtSqlDate().before(value.getGmtSqlDate())) {
                //remaining days =  scheduled_end_date + 1_day - start_date 
                long daysForOneMetric = scheduledEndDate.getGmtNextMidNightMillis() - value.getGmtLastMidNightMillis();
                // Same rule as in the constructor: a zero span counts as one day.
                daysForOneMetric = daysForOneMetric == 0 ? 86400000L : daysForOneMetric;
                daysForOneMetric /= 86400000L; // total number of days to reaggregate for this metric;
                
                remainingAggrTypeDaysToAggregate += daysForOneMetric;
            }
        }

        return remainingAggrTypeDaysToAggregate;
    }

    /**
     * Get total number of days to reaggregate across all aggregation types
     * @return number of days to reaggregate
     */
    public long getTotalNumberOfAggrTypeDaysToAggregate() {
        return totalNumberOfAggrTypeDaysToAggregate;
    }    
}
