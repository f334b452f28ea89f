/*
 * One high-water-mark value at a date with a custom flag, sorted by date.
 */
package com.ibm.license.mgmt.beans.report;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

public class HwmHistoryObject implements Comparable<HwmHistoryObject> {
	private final Date date;
	private final long hwm;
	private final boolean custom;
	
	public HwmHistoryObject(Date date, long hwm, boolean custom) {
		super();
		this.date = date;
		this.hwm = hwm;
		this.custom = custom;
	}

	public HwmHistoryObject(final LocalDate date, final long hwm, final boolean custom) {
		// Uses midnight UTC of the given day, so the stored instant does not depend on the JVM
		// default zone.
		this.date = Date.from(date.atStartOfDay().atZone(ZoneOffset.UTC).toInstant());
		this.hwm = hwm;
		this.custom = custom;
	}
	
	public long getHWM() {
		return hwm;
	}

	public Date getDate() {
		return date;
	}

	public boolean isCustom() {
		return custom;
	}

	@Override
	public String toString() {
		return "HwmHistoryObject [date=" + date + ", hwm=" + hwm + ", custom=" + custom + "]";
	}

	/**
	 * On equal instants a custom entry sorts after a non-custom one: custom versus non-custom
	 * gives 1, the reverse gives -1, and equal flags give 0.
	 */
	@Override
	public int compareTo(HwmHistoryObject other) {
		if (this.date.getTime() == other.getDate().getTime()) {
			if (this.custom && !other.isCustom()) {
				return 1;
			}
			return this.custom == other.isCustom() ? 0 : -1;
		}

		return this.date.compareTo(other.getDate());
	}
}
