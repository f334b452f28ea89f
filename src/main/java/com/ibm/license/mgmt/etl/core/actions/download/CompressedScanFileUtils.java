/*
 * Static helpers for scan files. They unpack tar.gz or zip content into a map of entry name to
 * bytes through ZipUtility, and they read fields out of scan file names with two regular
 * expressions. The unpack methods do not throw: every failure is logged as a warning and reported
 * as a null map. The name parsers compile their pattern on each call and return a sentinel value
 * such as -1, false or null when the name does not match.
 */
package com.ibm.license.mgmt.etl.core.actions.download;

import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.zip.ZipUtility;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class defines the set of utilities used during compressed scan file uncompress.
 */
public class CompressedScanFileUtils {

    private static final String CLASSNAME = "CompressedScanFileUtils";

    /**
     * The file name filter pattern
     */
    private static final String FILENAME_PATTERN = "([0-9]+)::([0-1])::(.+)::(.+)_([0-9]+)_([a-zA-Z_]+)\\.(.+)";

    /**
     * Entries whose names contain this text are pax extended header records of the tar format, and
     * they are dropped from the untar result.
     */
    private static final String TAR_SPECIAL_EXTENTIONS_FILES_PREFIX = "PaxHeaders";

    /**
     * The leading .* allows any prefix, such as a directory, and group 1 captures the name from
     * slmtagsearch_ to the end; the unescaped dots match any character.
     */
    private static final String SLM_FILENAME_PATTERN = ".*(slmtagsearch_([0-9]+)_([0-9]+)_([0-9]+)_slmtag.((tar.gz)|zip))";

    /**
     * This method uncompress the array of bytes as tar.gz archive
     * 
     * @param compressedFileContent
     *            - the bytes of compressed content
     * @param supportedFileNames
     *            - the file names to be uncompressed. The rest of the file from the archive will be ignored
     * @return the map of uncompressed file id with the file content as byte[]
     */
    public static Map<String, byte[]> uncompressTarGzFile(final byte[] compressedFileContent, String... supportedFileNames) {

        final String METHOD = "uncompressTarGzFile";

        try {

            // The archive is unpacked in two stages, first gunzip to a tar byte array and then
            // untar, with the supportedFileNames filter applied in the second stage.
            ZipUtility zipUtility = new ZipUtility();

            // Step 1: unGzip to get tar format byte array
            byte[] unzippedContent = zipUtility.unGzip(compressedFileContent);

            LT.debug("CompressedScanFileUtils::uncompressTarGzFile have unGzipped the bytes - size is  " + unzippedContent.length);

            // Step 2: untar the byte[] to get the map of files
            Map<String, byte[]> unzippedFiles = zipUtility.untar(unzippedContent, supportedFileNames);

            // Names are gathered first and removed afterwards through the key set view, because
            // removing from the map while iterating over its keys would throw
            // ConcurrentModificationException.
            Set<String> filesToRemove = new HashSet<String>();
            for (String fileName : unzippedFiles.keySet()) {
                if (fileName.contains(TAR_SPECIAL_EXTENTIONS_FILES_PREFIX)) {
                    filesToRemove.add(fileName);
                }
            }
            unzippedFiles.keySet().removeAll(filesToRemove);

            LT.debug("CompressedScanFileUtils::uncompressTarGzFile have untar'd - mapsize is " + unzippedFiles.size());

            return unzippedFiles;
        } catch (IOException e) {
            String msg = "CompressedScanFileUtils::uncompressTarGzFile caught exception. Exception: " + e.getLocalizedMessage();
            LT.warning(msg);
        } catch (Throwable e) {
            // Throwable is caught too, so even errors raised while unpacking end as a warning and
            // a null result.
            String msg = "CompressedScanFileUtils::uncompressTarGzFile caught severe exception. "
                    + "Exception: " + e.getLocalizedMessage();
            LT.warning(msg);            
        }
        return null;
    }

    /**
     * Single-stage counterpart of uncompressTarGzFile with the same null-on-failure behaviour; no
     * PaxHeaders filtering is done here.
     */
    public static Map<String, byte[]> uncompressZipFile(final byte[] fileContent, String... supportedFileNames) {
        final String METHOD = "uncompressZipFile";
        try {

            ZipUtility zipUtility = new ZipUtility();

            // Unzip the content to get the map of files
            Map<String, byte[]> unzippedFiles = zipUtility.unzip(fileContent, supportedFileNames);

            LT.debug("CompressedScanFileUtils::uncompressZipFile have unzipped - mapsize is " + unzippedFiles.size());

            return unzippedFiles;
        } catch (IOException e) {
            String msg = "CompressedScanFileUtils::uncompressZipFile caught exception. Exception: " + e.getLocalizedMessage();
            LT.warning(msg);
        } catch (Throwable e) {
            String msg = "CompressedScanFileUtils::uncompressZipFile caught severe exception. "
                    + "Exception: " + e.getLocalizedMessage();
            LT.warning(msg);            
        }
        return null;
    }

    public static long getAgentIdFromScanFilename(String filename) {
        Pattern datePatt = Pattern.compile(FILENAME_PATTERN);
        long result = -1;
        Matcher m = datePatt.matcher(filename);
        // FILENAME_PATTERN has seven groups: the agent id digits, a 0 or 1 disconnected flag, the
        // sha1 part, then a name, a number, a word of letters and underscores, and an extension.
        // For example, 42::1::abc::x_7_catalog.zip gives 42, 1, abc, x, 7, catalog and zip.
        if (m.matches() && (m.groupCount() >= 1)) {
            try {
                result = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                // Group 1 is all digits, so parsing fails only when the value exceeds the long
                // range. The result then stays -1, the same as for a name that does not match.
                LT.error(CLASSNAME, "getAgentIdFromScanFilename", m.group(1) + " cannot be parsed as long");
            }
        }
        return result;
    }

    public static boolean getIsDisconnectedFromScanFilename(String filename) {
        Pattern datePatt = Pattern.compile(FILENAME_PATTERN);
        Matcher m = datePatt.matcher(filename);
        if (m.matches() && (m.groupCount() >= 2)) {
            // Any name that does not match counts as not disconnected.
            return "1".equals(m.group(2));
        }
        return false;
    }

    public static String getSha1FromScanFilename(String filename) {
        Pattern datePatt = Pattern.compile(FILENAME_PATTERN);
        Matcher m = datePatt.matcher(filename);
        if (m.matches() && (m.groupCount() >= 3)) {
            // The greedy group runs up to the last :: that still leaves a valid tail, so a sha1
            // part containing :: is kept whole.
            return m.group(3);
        }
        return null;
    }

    public static String getExtensionFromScanFilename(String filename) {
        // Case-insensitive suffix test in the order zip, tar.gz, bz2; any other ending returns
        // null.
        if (filename.toLowerCase().endsWith("zip")) {
            return "zip";
        } else if (filename.toLowerCase().endsWith("tar.gz")) {
            return "tar.gz";
        } else if (filename.toLowerCase().endsWith("bz2")) {
            return "bz2";
        }
        return null;
    }

    public static boolean isValidScanFilename(String filename) {
        Pattern datePatt = Pattern.compile(FILENAME_PATTERN);
        Matcher m = datePatt.matcher(filename);
        return m.matches();
    }

    public static boolean isValidSlmScanFilename(String filename) {
        Pattern datePatt = Pattern.compile(SLM_FILENAME_PATTERN);
        Matcher m = datePatt.matcher(filename);
        return m.matches();
    }

    public static String getSlmTagScanNameWithOrder(String filename) {
        Pattern datePatt = Pattern.compile(SLM_FILENAME_PATTERN);
        String result = null;
        Matcher m = datePatt.matcher(filename);
        // For dir/slmtagsearch_1_2_3_slmtag.zip this returns slmtagsearch_1_2_3_slmtag.zip; it
        // returns null when the name does not match.
        if (m.matches()) {
            result = m.group(1);
        }
        return result;
    }
}
