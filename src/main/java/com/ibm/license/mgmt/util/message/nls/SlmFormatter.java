package com.ibm.license.mgmt.util.message.nls;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.CmnException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An instance keeps one MessageFormat, and format replaces its pattern on every call. One instance
 * must not be shared by threads formatting at the same time.
 */
public class SlmFormatter {
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    private ResourceBundle resourceBundle = null;
    private MessageFormat messageFormat = null;
    private String bundleBaseName = null;

    /***
     * The Constructor for SlmFormatter
     * @param userLocale An instance of java.util.Locale
     * @param bundleBaseName Resource bundle base name
     * @throws CmnException
     */
    public SlmFormatter(Locale userLocale, String bundleBaseName)
            throws CmnException {
        this.bundleBaseName = bundleBaseName;
        try {
            this.resourceBundle = ResourceBundle.getBundle(bundleBaseName, userLocale);
        } catch (MissingResourceException mRE) {
            Object[] parameters = { bundleBaseName + ".properties" };//$NON-NLS-1$
            throw new CmnException("CODIF6003E", parameters);//$NON-NLS-1$
        }
        this.messageFormat = new MessageFormat("");//$NON-NLS-1$
        // The locale is set before any pattern is applied, because applyPattern builds its number
        // and date subformats with the current locale.
        messageFormat.setLocale(userLocale);
    }

    /***
     * Formats the incoming messageId with the incoming parameters
     * @param messageId - a String with the messageId desired to format
     * @param parameters - an Object[] containing all the parameters to put in the format
     * @return String
     * @throws CmnException
     */
    public String format(String messageId, Object[] parameters)
            throws CmnException {
        try {
            String s = resourceBundle.getString(messageId);
            // Doubles lone apostrophes, so text like can't {0} keeps its placeholder instead of
            // the apostrophe starting a quoted section.
            s = com.ibm.icu.text.MessageFormat.autoQuoteApostrophe(s);
            messageFormat.applyPattern(s);
        } catch (MissingResourceException mRE) {
            Object[] errorMessageParameters = { bundleBaseName + ".properties" };//$NON-NLS-1$
            throw new CmnException("CODIF6003E", errorMessageParameters);//$NON-NLS-1$
        }catch (RuntimeException nPE) {
            throw new CmnException("CODIF1502E");//$NON-NLS-1$
        }
        return messageFormat.format(parameters);
    }
}
