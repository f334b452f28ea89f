/*
 * Writes one text file whose content is a localized resource-bundle entry, with its placeholder
 * tokens replaced by CRLF line breaks and a fixed link, and returns that file. The table hooks
 * inherited from the CSV base class produce nothing here, so generateReadmeFile is the only method
 * that writes output.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.license.mgmt.core.csv.AbstractCsvGenerator;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.ResourceBundle;

public class ReadmeFileGenerator extends AbstractCsvGenerator<Object> {

    public ReadmeFileGenerator(Locale locale, String encoding,
            String generatorName, String fileName, boolean isWindows,
            Long sessionId) {
        super(locale, encoding, generatorName, fileName, isWindows, sessionId);
    }

    private static final String CLASSNAME = ReadmeFileGenerator.class
            .getSimpleName();

    public File generateReadmeFile() throws SlmException {

        LT.entry(CLASSNAME, "generateReadmeFile");

        PrintStream out = null;
        File readmeFile = null;
        String http_link = "http://link.example/snapshot_content";

        try {

            readmeFile = new File(filename);

            // Opening a PrintStream on a File creates the file or truncates it. An unsupported
            // encoding name or an unwritable path throws, and the catch below converts that
            // exception.
            out = new PrintStream(readmeFile, encoding);

            // replaceAll reads each token as a regex, and the angle brackets match literally. A
            // missing bundle or key throws MissingResourceException, which the generic catch also
            // handles.
            out.print(ResourceBundle.getBundle(PROPERTIES_BASE_NAME, locale).getString("ReadmeFile.Content")
                    .replaceAll("<NEW_LINE>", "\r\n")
                    .replaceAll("<HTTP_LINK>", http_link));

        } catch (Exception e) {
            LT.error(CLASSNAME, e);
            // Every failure surfaces as an SlmException that wraps the cause, and the exit trace
            // is then skipped.
            throw new SlmException("CODIF1501E", e);
        } finally {
            // The stream is closed even when writing fails. PrintStream does not throw on write
            // errors, so a failed print raises no exception here.
            if (out != null) {
                out.flush();
                out.close();
            }
        }
        LT.exit(CLASSNAME, "generateReadmeFile");
        return readmeFile;
    }

    @Override
    protected Object[] loadTableData() throws SlmException {
        return null;
    }

    @Override
    protected String[] getColumnNames() {
        return null;
    }

    @Override
    protected void loadAndPrintTableData() throws SlmException, IOException {
    }
}
