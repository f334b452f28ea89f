/*
 * Maps a computer row of a report to JSON for the client and back. Most text and date fields that
 * are null become a single space, so the client gets a string for them; the exclusion comment
 * falls back to an empty string instead, and exclusion reason and vCPU are written as the bean
 * returns them. Dates are cut to yyyy-MM-dd in UTC, and the two booleans are sent as 1 or 0.
 */
package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.report.ReportComputerBean;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * JSON converter for {@link ReportComputerBean}.
 */
public class ComputersReportJSONConverter extends
                                          AbstractJSONConverter<ReportComputerBean> {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Constructs JSONObject from {@link ReportComputerBean}
     */
    @Override
    public JSONObject beanToJSONObject(ReportComputerBean pvuReportComputerBean) {
        JSONObject object = new JSONObject();
        // A new formatter is made on each call, so conversions never share SimpleDateFormat state;
        // with UTC, a last-seen time of 23:30 at UTC-2 (01:30 UTC the next day) prints as the next
        // day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        object.put("computername", pvuReportComputerBean.getComputerName());

        if (pvuReportComputerBean.getOperatingSystem() != null) {
            object.put("operatingsystem",
                    pvuReportComputerBean.getOperatingSystem());
        } else {
            // A single space, not null or an empty string, is the placeholder for missing text
            // here and in the similar blocks below.
            object.put("operatingsystem", " ");
        }

        if (pvuReportComputerBean.getLastSeen() != null) {
            object.put("lastseen",
            		df.format(pvuReportComputerBean.getLastSeen()));
        } else {
            object.put("lastseen", " ");
        }

        if (pvuReportComputerBean.getFirstSeen() != null) {
            object.put("firstseen",
            		df.format(pvuReportComputerBean.getFirstSeen()));
        } else {
            object.put("firstseen", " ");
        }

        if (pvuReportComputerBean.getIp() != null) {
            object.put("ip", pvuReportComputerBean.getIp());
        } else {
            object.put("ip", " ");
        }

        if (pvuReportComputerBean.getInstalledSoftware() != null) {
            object.put("installedsoftware",
                    pvuReportComputerBean.getInstalledSoftware());
        } else {
            object.put("installedsoftware", " ");
        }

        if (pvuReportComputerBean.getExclusionComment() != null) {
            object.put("excludedcomment",
                    pvuReportComputerBean.getExclusionComment());
        } else {
            // Unlike the other text fields, a missing exclusion comment is sent as an empty
            // string.
            object.put("excludedcomment", "");
        }

        // Sent as the bean returns it, with no placeholder.
        object.put("excludedreason", pvuReportComputerBean.getExclusionReason());

        if (pvuReportComputerBean.getComponent() != null) {
            object.put("component", pvuReportComputerBean.getComponent());
        } else {
            object.put("component", " ");
        }

        if (pvuReportComputerBean.getPath() != null) {
            object.put("path", pvuReportComputerBean.getPath());
        } else {
            object.put("path", " ");
        }

        if (pvuReportComputerBean.getPath() != null) {
            object.put("path", pvuReportComputerBean.getPath());
        } else {
            object.put("path", " ");
        }

        object.put("vcpu", pvuReportComputerBean.getVCPU());

        // Booleans go out as 1 or 0 rather than JSON true or false.
        object.put("isdefaultruleapplied",
                pvuReportComputerBean.isDefaultRuleApplied() ? 1 : 0);

        object.put("iscomputerdeleted",
                pvuReportComputerBean.isComputerDeleted() ? 1 : 0);

        return object;
    }

    /**
     * Constructs a {@link ReportComputerBean} from a JSONObject
     */
    @Override
    public ReportComputerBean jsonObjectToBean(JSONObject object) {
        // Builds the bean through the inherited get...FromObject helpers in the constructor's
        // argument order; the excluded reason is narrowed to short, so a value outside
        // -32768..32767 wraps, for example 32768 becomes -32768.
        ReportComputerBean pvuReportBean = new ReportComputerBean(
                getStringFromObject("component"), getStringFromObject("path"),
                getLongFromObject("vmid"), getStringFromObject("computername"),
                getDateFromObject("firstseen"), getDateFromObject("lastseen"),
                getStringFromObject("operatingsystem"),
                getStringFromObject("ip"),
                getStringFromObject("installedsoftware"),
                (short) getIntegerFromObject("excludedreason"),
                getStringFromObject("excludedcomment"),
                getDateFromObject("deletedtime"),
                getBooleanFromObject("defaultruleapplied"),
                getIntegerFromObject("vcpu"));

        return pvuReportBean;
    }

}
