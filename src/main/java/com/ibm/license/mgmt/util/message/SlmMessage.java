package com.ibm.license.mgmt.util.message;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A message of the message bundle (such as the warning CODUI4032W) with its parameters, to be
 * shown to the user without being an error. It has the same accessors as SlmException, so the
 * two are translated alike.
 */
public class SlmMessage {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final String errorCode;

	/**
	 * The array is stored as given, not copied, so later changes by the caller show in the
	 * message.
	 */
	private final Object[] textParameters;

	public SlmMessage(String errorCode, Object[] textParameters) {
		this.errorCode = errorCode;
		// A null array becomes an empty one, so translators can read its length without a null
		// check.
		this.textParameters = textParameters == null ? new Object[0] : textParameters;
	}

	/** The message code, as given. */
	public String getErrorCode() {
		return errorCode;
	}

	/** The parameters of the message text, never null. */
	public Object[] getTextParameters() {
		return textParameters;
	}
}
