package com.ibm.license.mgmt.core.actions.rhmexport.tasks;

import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.report.HwmHistoryObject;
import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.PendingReportBeans;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmConnectionInfoAndStatistics;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmExportBean;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmExportJSONConverter;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmPendingRequests;
import com.ibm.license.mgmt.dao.sam.MetricDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.scheduler.parallel.tasks.AbstractNoTransactionTask;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * One of the worker threads of an export to Red Hat Marketplace. It takes the product-metric pairs left to
 * export one by one from the shared {@link PendingReportBeans}, turns the daily high water marks of each pair
 * within the exported days into usage events, and posts them to the metering API as one batch. The API answers
 * with the status of the batch: <code>accepted</code>, <code>failed</code> or <code>inprogress</code>. A batch
 * in progress is put on the shared list of requests waiting for confirmation, and its status is asked for
 * later, by whichever thread is free, at growing intervals (unless the settings say not to verify the
 * processing status). A failed batch, a timeout, a request that could not be sent and an answer of a server
 * in trouble (408, 429, 5xx) are sent again as many times as the settings allow; other error answers (401 for
 * a pull secret that is not valid) and batches refused for duplicated events are not. The outcome of each
 * batch goes to the statistics of the {@link RhmConnectionInfoAndStatistics}. The thread ends when no pair is
 * left to export and no request waits for confirmation.
 */
public class RhmExportTask extends AbstractNoTransactionTask {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = RhmExportTask.class.getName();

	/**
	 * 86 400 000 ms. Each event covers one day, from its midnight to the next.
	 */
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/** Wait before the first status check of a batch; doubled for each further check, up to the maximum. */
	private static final long FIRST_STATUS_CHECK_DELAY = 1000;

	/**
	 * The waits before the status checks of a batch are 1, 2, 4, 8 and 16 s, then 30 s for every
	 * further check.
	 */
	private static final long MAX_STATUS_CHECK_DELAY = 30000;

	/** Status checks of a batch after which it counts as timed out. */
	private static final int MAX_STATUS_CHECKS = 20;

	/** Wait before a request is sent again, times the number of the attempt. */
	private static final long RETRY_DELAY = 1000;

	private static final String MESSAGE_JSON_ELEMENT = "message";

	private final int id;

	private final RhmConnectionInfoAndStatistics info;

	private final RhmConnection connection;

	private final PendingReportBeans recordsToExport;

	private final long startDay;

	private final long endDay;

	private final RhmExportJSONConverter converter = new RhmExportJSONConverter();

	/**
	 * @param id
	 *            the number of the thread, for the logs
	 * @param info
	 *            the settings of the export, which also collects its statistics
	 * @param connection
	 *            the tested connection to the metering API
	 * @param recordsToExport
	 *            the pairs left to export and the requests waiting for confirmation, shared by the threads
	 * @param startDay
	 *            the first day exported (midnight GMT, in milliseconds)
	 * @param endDay
	 *            the last day exported (midnight GMT, in milliseconds)
	 */
	public RhmExportTask(int id, RhmConnectionInfoAndStatistics info, RhmConnection connection,
			PendingReportBeans recordsToExport, long startDay, long endDay) {
		super();
		this.id = id;
		this.info = info;
		this.connection = connection;
		this.recordsToExport = recordsToExport;
		this.startDay = startDay;
		this.endDay = endDay;
	}

	@Override
	protected void processTask() throws Exception {
		final String METHOD = "processTask";
		LT.enter(CLASSNAME, METHOD);
		// New pairs go before the status checks, so every batch is posted before a thread sleeps
		// on a check. The thread leaves only when both lists are empty.
		while (true) {
			ReportBean pair = recordsToExport.getNextBeanToExport();
			if (pair != null) {
				LinkedList<RhmExportBean> events = toEvents(pair);
				if (events.isEmpty()) {
					LT.debug(CLASSNAME, METHOD, "No usage to export for " + describe(pair));
				} else {
					// Attempt 0: the first post of the batch.
					send(events, pair, 0);
				}
				continue;
			}
			RhmPendingRequests pending = recordsToExport.getNextPendingRequest();
			if (pending != null) {
				check(pending);
				continue;
			}
			break;
		}
		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * The usage events of a product-metric pair: one per exported day that has a value, the value entered by
	 * hand taking the place of the calculated one. A pair without a calculated quantity has no events when only
	 * calculated products are exported.
	 */
	private LinkedList<RhmExportBean> toEvents(ReportBean pair) {
		LinkedList<RhmExportBean> events = new LinkedList<RhmExportBean>();
		// A negative quantity marks a pair with nothing calculated.
		if (info.isExportOnlyCalculatedProducts() && pair.getQuantity() < 0) {
			return events;
		}
		// A TreeMap keeps the days in order, so the events of a batch go out oldest day first.
		Map<Long, HwmHistoryObject> days = new TreeMap<Long, HwmHistoryObject>();
		for (HwmHistoryObject hwm : pair.getHWMHistory()) {
			long day = hwm.getDate().getTime();
			// Only days from startDay to endDay, both included, are exported; the history may hold
			// more.
			if (day < startDay || day > endDay) {
				continue;
			}
			HwmHistoryObject known = days.get(day);
			// One value per day. A value entered by hand wins over a calculated one; between two
			// of the same kind the higher wins.
			if (known == null || (hwm.isCustom() && !known.isCustom())
					|| (hwm.isCustom() == known.isCustom() && hwm.getHWM() > known.getHWM())) {
				days.put(day, hwm);
			}
		}

		boolean bundled = pair.getBundleType() != ProductBundleType.NONE.getId();
		String parentMetricId = null;
		if (bundled && pair.getBundleMetricTypeId() != null) {
			// Stays null for a bundled pair without a bundle metric type.
			parentMetricId = MetricDAO.metricCodeNames.get(pair.getBundleMetricTypeId().longValue());
		}
		for (Map.Entry<Long, HwmHistoryObject> day : days.entrySet()) {
			long value = day.getValue().getHWM();
			if (value < 0) {
				// nothing was calculated for that day
				continue;
			}
			RhmExportBean event = new RhmExportBean();
			event.setStart(day.getKey());
			event.setEnd(day.getKey() + MILLIS_PER_DAY);
			event.setHostname(info.getIlmtInstanceIdentifier());
			event.setProductId(pair.getProductGUID());
			event.setProductName(pair.getProductName());
			event.setOriginalMetricId(pair.getMetricCodeName());
			event.setProductType(pair.getBundleType());
			event.setManual(day.getValue().isCustom());
			event.setValue(value);
			// Unbundled, the original value is the exported value. Bundled, it is set again below
			// to the measured value.
			event.setOriginalValue(value);
			if (bundled) {
				event.setParentProductId(pair.getBundleGUID());
				event.setParentProductName(pair.getBundleName());
				event.setParentProductMetricId(parentMetricId);
				event.setProductConversionRatio(pair.getBundleRadio());
				event.setOriginalValue(measuredValue(value, pair));
			}
			events.add(event);
		}
		return events;
	}

	/**
	 * The daily value of a product in a bundle is its contribution to the bundle, CEILING(measured / divider) *
	 * factor (IBMAggregatedMetricOtherDAO); this gives back the measured value it stands for, rounded up to the
	 * divider.
	 */
	private static long measuredValue(long contribution, ReportBean pair) {
		Integer factor = pair.getBundleRatioFactor();
		Integer divider = pair.getBundleRatioDivider();
		// A missing, zero or negative factor or divider leaves the value as it is and avoids
		// dividing by zero.
		if (factor == null || divider == null || factor <= 0 || divider <= 0) {
			return contribution;
		}
		// Integer ceiling of contribution * divider / factor. Factor 2, divider 5, measured 12:
		// the contribution is CEILING(12 / 5) * 2 = 6. This gives back (6 * 5 + 1) / 2 = 15, 12
		// rounded up to a multiple of 5.
		return (contribution * divider + factor - 1) / factor;
	}

	/**
	 * Posts the events of a pair as one batch and handles the answer.
	 * 
	 * @param attempt
	 *            the number of times the batch was sent before
	 */
	private void send(LinkedList<RhmExportBean> events, ReportBean pair, int attempt) throws InterruptedException {
		int code;
		String body;
		try {
			HttpURLConnection con = connection.sendRhmPOSTRequest(converter.buildRHMJSON(events));
			code = con.getResponseCode();
			body = readBody(con, code);
		} catch (SocketTimeoutException e) {
			retryOrFail(events, pair, attempt, null, "No answer in time: " + e.getMessage(), true);
			return;
		} catch (IOException e) {
			retryOrFail(events, pair, attempt, null, e.toString(), false);
			return;
		}
		// A 2xx code only says the batch was received. Its outcome is in the status of the body.
		if (code >= 200 && code < 300) {
			answered(events, pair, attempt, 0, code, body);
		} else if (isTransient(code)) {
			retryOrFail(events, pair, attempt, code, body, false);
		} else {
			failed(events, pair, code, body, false);
		}
	}

	/**
	 * Asks for the status of a batch waiting for confirmation, after a wait that grows with each check.
	 */
	private void check(RhmPendingRequests pending) throws InterruptedException {
		// Includes this check.
		int checks = pending.getCheckCount() + 1;
		// Java uses only the low 6 bits of a long shift distance. Without the cap of 16, a count
		// of 64 would shift by 0 and wait 1 s again.
		Thread.sleep(Math.min(FIRST_STATUS_CHECK_DELAY << Math.min(pending.getCheckCount(), 16), MAX_STATUS_CHECK_DELAY));
		int code;
		String body;
		try {
			HttpURLConnection con = connection.sendRhmGETRequest(pending.getBatchId());
			code = con.getResponseCode();
			body = readBody(con, code);
		} catch (IOException e) {
			// the batch was received; only its status could not be read, so it is asked for again
			checkAgainOrFail(pending, checks, null, e.toString(), e instanceof SocketTimeoutException);
			return;
		}
		if (code >= 200 && code < 300) {
			// The attempt count goes along, so a batch that later fails can be posted again only
			// within the same retry limit.
			answered(pending.getBeans(), pending.getProductMetricBean(), pending.getAttemptsCount(), checks, code, body);
		} else if (isTransient(code)) {
			checkAgainOrFail(pending, checks, code, body, false);
		} else {
			failed(pending.getBeans(), pending.getProductMetricBean(), code, body, false);
		}
	}

	/**
	 * Handles the batch status of an answer, to a post or to a status check.
	 * 
	 * @param checks
	 *            the number of status checks of the batch so far
	 */
	private void answered(LinkedList<RhmExportBean> events, ReportBean pair, int attempt, int checks, int code, String body)
			throws InterruptedException {
		JSONObject json;
		try {
			// A body that is not a JSON object fails the batch without a retry.
			json = JSONObject.parse(body);
		} catch (IOException e) {
			failed(events, pair, code, "Answer that is no JSON object: " + body, false);
			return;
		}
		Object status = json.get(RhmExportJSONConverter.STATUS_JSON_ELEMENT);
		Object batchId = json.get(RhmExportJSONConverter.BATCH_ID_JSON_ELEMENT);
		Object message = json.get(MESSAGE_JSON_ELEMENT);
		// String.valueOf(null) is "null", so a missing status matches no known status and ends in
		// the last branch. Statuses are compared ignoring case.
		if (RhmExportJSONConverter.STATUS_ACCEPTED.equalsIgnoreCase(String.valueOf(status))) {
			processed(events, pair, batchId);
		} else if (RhmExportJSONConverter.STATUS_IN_PROGRESS.equalsIgnoreCase(String.valueOf(status))) {
			// Not verified: a batch in progress counts as processed.
			if (!info.isVerifyProcessingStatus()) {
				LT.debug(CLASSNAME, "answered", "Batch " + batchId + " of " + describe(pair) + " is in progress, its outcome is not verified");
				processed(events, pair, batchId);
			} else if (batchId == null) {
				failed(events, pair, code, "Batch in progress without a batch id: " + body, false);
			} else if (checks >= MAX_STATUS_CHECKS) {
				failed(events, pair, null, "Batch " + batchId + " still in progress after " + checks + " status checks", true);
			} else {
				// This thread does not wait for the batch; any free thread checks it later from
				// the shared list.
				recordsToExport.addInProgressRequests(new RhmPendingRequests(String.valueOf(batchId), events, pair, attempt, checks));
			}
		} else if (RhmExportJSONConverter.STATUS_FAILED.equalsIgnoreCase(String.valueOf(status))) {
			String reason = "Batch " + batchId + " failed: " + (message != null ? message : body);
			// "duplicate" may appear anywhere in the body, in any case.
			if (body.toLowerCase().contains("duplicate")) {
				// events of these days were exported before; sending them again cannot help
				info.setAnyDuplicatedEventFound();
				failed(events, pair, null, reason, false);
			} else {
				// The whole batch is posted again as a new request, still counting the attempts
				// made so far.
				retryOrFail(events, pair, attempt, null, reason, false);
			}
		} else {
			failed(events, pair, code, "Unknown batch status " + status + ": " + body, false);
		}
	}

	private void retryOrFail(LinkedList<RhmExportBean> events, ReportBean pair, int attempt, Integer code, String message,
			boolean timeout) throws InterruptedException {
		// attempt counts the earlier posts. With a maximum of 3 retries a batch is posted at most
		// 4 times. The recursion through send goes no deeper than that.
		if (attempt < info.getMaxNumberOfRetries()) {
			LT.warning(CLASSNAME, "retryOrFail", "Sending the batch of " + describe(pair) + " again (retry " + (attempt + 1) + " of "
					+ info.getMaxNumberOfRetries() + ") after: " + (code != null ? code + " " : "") + message);
			// Waits 1 s before the first retry, 2 s before the second, 3 s before the third.
			Thread.sleep(RETRY_DELAY * (attempt + 1));
			send(events, pair, attempt + 1);
		} else {
			failed(events, pair, code, message, timeout);
		}
	}

	private void checkAgainOrFail(RhmPendingRequests pending, int checks, Integer code, String message, boolean timeout) {
		if (checks >= MAX_STATUS_CHECKS) {
			failed(pending.getBeans(), pending.getProductMetricBean(), code, message, timeout);
		} else {
			LT.warning(CLASSNAME, "checkAgainOrFail", "The status of batch " + pending.getBatchId() + " could not be read, it is asked for again: "
					+ (code != null ? code + " " : "") + message);
			// Queued again with the new count, so the next wait is longer.
			recordsToExport.addInProgressRequests(new RhmPendingRequests(pending.getBatchId(), pending.getBeans(),
					pending.getProductMetricBean(), pending.getAttemptsCount(), checks));
		}
	}

	private void processed(LinkedList<RhmExportBean> events, ReportBean pair, Object batchId) {
		LT.debug(CLASSNAME, "processed", "Batch " + batchId + " of " + describe(pair) + " accepted, " + events.size() + " events");
		info.increaseNumberOfProcessedRequests();
		info.increaseNumberOfProcessedEvents(events.size());
	}

	/**
	 * Counts a batch as failed for good; an HTTP error code becomes the last error of the export.
	 */
	private void failed(LinkedList<RhmExportBean> events, ReportBean pair, Integer code, String message, boolean timeout) {
		LT.error(CLASSNAME, "failed", "Export of " + describe(pair) + " (" + events.size() + " events) to Red Hat Marketplace failed: "
				+ (code != null ? code + " " : "") + message);
		info.increaseNumberOfFailedRequests();
		info.increaseNumberOfFailedEvents(events.size());
		if (timeout) {
			info.setTimeoutOccured();
		}
		// Only failures with an HTTP code change the last error. Timeouts, failed statuses and
		// unsent requests leave it as it was.
		if (code != null) {
			info.setLastErrorCode(code);
			info.setLastErrorMessage(message);
		}
	}

	private static boolean isTransient(int code) {
		// 408, 429, and every code from 500 up.
		return code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == 429 || code >= 500;
	}

	/**
	 * @return the body of the answer, read from the error stream for error codes; empty when there is none
	 */
	private static String readBody(HttpURLConnection con, int code) throws IOException {
		// For codes of 400 and more the body is in the error stream. HttpURLConnection gives null
		// there when the server sent no body.
		try (InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
			if (is == null) {
				return "";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8).trim();
		}
	}

	private static String describe(ReportBean pair) {
		return "product " + pair.getProductName() + " (" + pair.getProductGUID() + "), metric " + pair.getMetricCodeName()
				+ (pair.getBundleGUID() != null ? ", bundle " + pair.getBundleName() : "");
	}

	@Override
	protected void freeMemory() {
		// nothing to free: the shared lists and statistics belong to the export action
	}

	@Override
	public String getName() {
		return "RhmExportTask " + id + " exporting the days from " + new Date(startDay) + " to " + new Date(endDay);
	}
}
