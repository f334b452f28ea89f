package com.ibm.license.mgmt.util;

import java.util.Locale;

/**
 * Utilities for string manipulation.
 */
public class TextTools {

    /**
     * Checks if string is empty or is null
     * 
     * @param text
     * @return true if string is null or has no content (only whitespaces)
     */
    public static boolean isEmpty(String text) {
        // \s matches only ASCII whitespace (space, tab, line breaks, form feed, vertical tab), so
        // a non-breaking space counts as content.
        return text == null || text.replaceAll("\\s", "").isEmpty(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Normalizes a UUID string (ie, removing whitespaces and hyphens, as well as converting it to upper case).
     * 
     * @param uuidToNormalize
     *            String to normalize
     * @return normalized id
     */
    public static String normalizeUUID(String uuidToNormalize) {
        // null gives an empty string, never null.
        if (uuidToNormalize == null) {
            return "";
        }
        // Locale.US avoids locale-specific case mapping. Example: " a1b2-c3d4 " becomes
        // "A1B2C3D4".
        return uuidToNormalize.replaceAll("\\s", "").replaceAll("\\-", "").toUpperCase(Locale.US); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
