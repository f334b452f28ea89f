package com.ibm.license.mgmt.dao.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Remote ids of the catalog's definition sources (sam.definition_sources.remote_id and the
 * definition_source_remote_id of catalog items). Content defined by users has remote ids from
 * START_OF_CUSTOM_CONTENT on.
 */
public enum DefinitionSource {

	IBM_SLM_TAG(3L),
	IBM_NO_LIC_ISOTAG(4L),
	IBM_FLEXPOINT(5L),
	/**
	 * Not a source but a bound: remote ids from 1000 on belong to content defined by users.
	 */
	START_OF_CUSTOM_CONTENT(1000L);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final long id;

	private DefinitionSource(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/** the remote id, so that a constant can be put into SQL as it is */
	@Override
	public String toString() {
		// So a constant concatenated into SQL gives its number, for example "3", and not
		// "IBM_SLM_TAG"; name() still gives the constant name.
		return String.valueOf(id);
	}
}
