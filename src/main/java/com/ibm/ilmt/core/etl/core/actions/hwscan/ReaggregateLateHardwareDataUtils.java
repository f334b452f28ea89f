/*
 * Holds static dates that decide how far hardware aggregation must be rolled back when scans
 * arrive late. prepare must run first: it clears the state, loads the newest last-aggregation date
 * for hardware metrics, and derives the last allowed dates by stepping back a configured number of
 * days. updateFirstToRecalculateDateIfNeeded then keeps the earliest scan date older than that
 * newest date, and moveBackTheFirstToAggregateDates writes that day back through LastDatesDAO.
 * Each database step joins the caller's transaction if one is open, or else begins, commits and
 * ends its own.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.date.TimeManager;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.ILMTCoreSettings;
import com.ibm.ilmt.core.dao.aggregation.LastDatesDAO;

import java.util.Calendar;
import java.util.Date;

/**
 * Tracks the dates used to reaggregate hardware data that arrived late.
 */
public class ReaggregateLateHardwareDataUtils {
    /**
     * earliest scan date that needs to be recalculated
     */
    private static Date firstToRecalculateDate = null;

    /** latest last aggregation date for hardware metrics */
    private static Date maxLastAggregateDate = null;

    public static void prepare() throws IBMSlmException {
        // Clearing first means that if loading fails, maxLastAggregateDate stays null and later
        // updateFirstToRecalculateDateIfNeeded calls record nothing.
        firstToRecalculateDate = null;
        maxLastAggregateDate = null;
        lastAllowedDate = null;

        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        ITransaction tr = null;
        try {
            tr = tx_mgr.getTransaction();
            // The transaction is begun, committed and ended here only when the caller has none
            // open.
            if (tr == null) {
                tx_mgr.begin();
            }

            LastDatesDAO lastDatesDao = DAOFactory.getOrCreate(LastDatesDAO.class);

            maxLastAggregateDate = lastDatesDao.findMaxLastDateForHardwareMetrics();
            if (maxLastAggregateDate == null) {
                // If no hardware metric has a last date yet, the database creation day is used as
                // the newest aggregated day.
                maxLastAggregateDate = ILMTCoreSettings.getInstance().getDbCreationDay();
            }
            DateUtil.trimHoursGMTCalendar(maxLastAggregateDate);
            // With the default of 0 days, lastAllowedDate falls on the same day as
            // maxLastAggregateDate.
            int maxDayOld = ILMTCoreSettings.getInstance().getProperty("maxWaitingForHardwareData", 0);
            Calendar lastCalendar = TimeManager.getGmtCalendar();
            lastCalendar.setTimeInMillis(maxLastAggregateDate.getTime());
            // Steps back maxDayOld days from the newest aggregated day, trims the hours, then sets
            // the minute field to 1; for example, 10 days back from the 20th lands on the 10th.
            lastCalendar.add(Calendar.DAY_OF_YEAR, -maxDayOld);
            DateUtil.trimHours(lastCalendar);
            lastCalendar.set(Calendar.MINUTE, 1);
            lastAllowedDate = lastCalendar.getTime();

            // Disconnected computers get a separate allowance that defaults to 10 days.
            maxDayOld = ILMTCoreSettings.getInstance().getProperty("maxWaitingForHardwareDataFromDisconnected", 10);
            lastCalendar = TimeManager.getGmtCalendar();
            lastCalendar.setTimeInMillis(maxLastAggregateDate.getTime());
            lastCalendar.add(Calendar.DAY_OF_YEAR, -maxDayOld);
            DateUtil.trimHours(lastCalendar);
            lastCalendar.set(Calendar.MINUTE, 1);
            lastAllowedDateForDisconnected = lastCalendar.getTime();

            if (tr == null) {
                tx_mgr.commit();
            }
        } catch (TransactionException | SlmException e) {
            // Errors are logged and not rethrown, so callers continue with whatever dates were set
            // before the failure.
            LT.error("", e); //$NON-NLS-1$
        } finally {
            if (tr == null) {
                tx_mgr.end();
            }
        }
    }

    /**
     * last day that can be aggregated
     */
    private static Date lastAllowedDate = null;
    private static Date lastAllowedDateForDisconnected = null;

    /**
     * Synchronized so that concurrent scans update the minimum consistently; only scans strictly
     * older than the newest aggregated day count as late. With the newest day on the 10th, scans
     * dated the 8th and then the 5th leave the 5th, and a later scan dated the 7th keeps the 5th.
     */
    public static synchronized void updateFirstToRecalculateDateIfNeeded(Date scanDate) {
        if (maxLastAggregateDate != null) {
            if (maxLastAggregateDate.getTime() > scanDate.getTime()) {
                firstToRecalculateDate = getMinBetweenFirstToRecalculateAnd(scanDate);
            }
        }
    }

    public static Date getMinBetweenFirstToRecalculateAnd(Date date) {
        // On a tie the stored date is returned; a null stored date yields the argument.
        if ((firstToRecalculateDate != null) && (firstToRecalculateDate.getTime() <= date.getTime())) {
            return firstToRecalculateDate;
        } else {
            return date;
        }
    }

    public static Date getLastAllowedDate() {
        return lastAllowedDate;
    }

    public static Date lastAllowedDateForDisconnected() {
        return lastAllowedDateForDisconnected;
    }

    public static Date getFirstToRecalculateDate() {
        return firstToRecalculateDate;
    }

    /**
     * Does nothing unless at least one late scan was recorded.
     */
    public static void moveBackTheFirstToAggregateDates() throws IBMSlmException {
        if (firstToRecalculateDate != null) {
            ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
            ITransaction tr = null;
            try {

                tr = tx_mgr.getTransaction();
                if (tr == null) {
                    tx_mgr.begin();
                }

                Calendar cal = TimeManager.getGmtCalendar();
                cal.setTime(firstToRecalculateDate);
                // Trimming the hours passes a day boundary, so the whole day of the earliest late
                // scan is aggregated again.
                DateUtil.trimHours(cal);
                Date newLastAggregatedDay = cal.getTime();

                LastDatesDAO lastDatesDao = DAOFactory.getOrCreate(LastDatesDAO.class);

                lastDatesDao.moveBackToDateForHardwareRelatedMetrics(newLastAggregatedDay);

                if (tr == null) {
                    tx_mgr.commit();
                }
            } catch (TransactionException | SlmException e) {
                LT.error("", e); //$NON-NLS-1$
            } finally {
                if (tr == null) {
                    tx_mgr.end();
                }
            }
        }
    }

}
