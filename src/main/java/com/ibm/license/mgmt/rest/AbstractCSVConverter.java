package com.ibm.license.mgmt.rest;

import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.logging.LT;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Abstract class containing common functionality for CSV report converters
 */
public abstract class AbstractCSVConverter {

  /**
   * Default separator used in CSV reports
   */
  private static final String DEFAULT_CSV_SEPARATOR_TEXT = ",";

  /**
   * End of line for Windows
   */
  private static final String NEW_LINE_WIN = "\r\n";

  /**
   * End of line for other operating systems
   */
  private static final String NEW_LINE_NONWIN = "\n";

  /**
   * Separator for columns in CSV report
   */
  private String csvSeparatorText = DEFAULT_CSV_SEPARATOR_TEXT;

  /**
   * End of line character used in CSV report
   */
  private String newLineText = NEW_LINE_NONWIN;

  /**
   * Date and time format used in CSV report
   */
  protected DateFormat dateTimeOutputFormat;

  /**
   * Timestamp format used in CSV report
   */
  protected DateFormat timestampOutputFormat;

  /**
   * The output string being written with separators
   */
  private StringBuilder sb;

  /**
   * Constructor, expects a locale and isWindows argument
   * 
   * @param locale - the locale used by the date and timestamp formats
   * @param isWindows - if the operating system is Windows or not
   */
  public AbstractCSVConverter(Locale locale, boolean isWindows) {
    // Both line-ending constants are exactly as given; nothing else is considered for the
    // platform.
    newLineText = (isWindows) ? NEW_LINE_WIN : NEW_LINE_NONWIN;
    try {
      // A NullPointerException from the property lookup keeps the default separator; a null
      // property value is replaced just below.
      csvSeparatorText = SlmSystem.getInstance().getProperty("csvReportSeparator");
    } catch (NullPointerException e) {
      LT.warning("Missing system property: " + "csvReportSeparator"
                 + " - it will be set to " + DEFAULT_CSV_SEPARATOR_TEXT);
    }
    if (csvSeparatorText == null) {
      csvSeparatorText = DEFAULT_CSV_SEPARATOR_TEXT;
    }

    // Both formats use DBDateUtility.TZ, so dates are written in that zone and not in the JVM
    // default zone.
    dateTimeOutputFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
    dateTimeOutputFormat.setTimeZone(DBDateUtility.TZ);
    timestampOutputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale);
    timestampOutputFormat.setTimeZone(DBDateUtility.TZ);

    sb = new StringBuilder();
  }

  /**
   * Escapes double quotes in a string by doubling them, as required in a cvs file
   * @param value - original string
   * @return changed string
   */
  protected String followCVSformat(String value) {
    String result = value;
    if (result.contains("\"")) {
      result = result.replace("\"", "\"\"");
    }
    return result;
  }

  /**
   * Appends a token to the string builder, followed by a separator
   * @param o - the token to be appended
   */
  protected void appendWithSeparator(Object o) {
    // A null value still writes its separator, giving an empty field.
    if (o != null) {
      // Only strings that contain the separator are quoted and have their quotes doubled. A value
      // such as a"b with no separator is written unchanged.
      if ((o instanceof String) && ((String) o).contains(csvSeparatorText)) {
        sb.append('\"').append(followCVSformat((String) o)).append('\"');
      } else {
        sb.append(o);
      }
    }
    sb.append(csvSeparatorText);
  }

  /**
   * Append newLineText as a new line and remove the last separator
   */
  protected void newLineWithSeperatorRemoval() {
    // Precondition: at least one value has been appended since the last line break. This removes
    // exactly one character, so it drops the whole separator only when the separator is one
    // character long.
    sb.setLength(sb.length() - 1);
    sb.append(newLineText);
  }

  /**
   * Return the content of the current stringBuilder in string format
   * @return the CSV content written so far
   */
  protected String getCSVContent() {
    String result = sb.toString();

    // The builder is discarded here, so any later append throws NullPointerException. An instance
    // produces one report only.
    sb.setLength(0);
    sb = null;

    return result;
  }

}
