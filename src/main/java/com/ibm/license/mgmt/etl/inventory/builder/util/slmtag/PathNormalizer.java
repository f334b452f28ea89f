/*
 * Turns a path taken from an SLM tag into a directory path that ends in a separator. If the path
 * ends in a known tag-file suffix (/swidtag, /iso-swid or /properties/version, optionally preceded
 * by /api), the suffix is cut off and the separator before it is kept; any other path gets a
 * separator appended if it lacks one. normalize only picks the backslash or forward-slash variant
 * from the flag, and both variants apply the same checks in the same order, trying the longer /api
 * form of each suffix before the plain one.
 */
package com.ibm.license.mgmt.etl.inventory.builder.util.slmtag;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Handles normalizing paths in the SLM tags.
 */
public class PathNormalizer {

  static final String COPYRIGHT = Copyright.COPYRIGHT;

  /**
   * Prepended to each suffix so that a trailing api directory is removed along with the tag
   * location.
   */
  private static final String API_PATH_PREFIX = "/api";

  private static final String SWIDTAG_UNIX_PATH = "/swidtag";

  private static final String PROP_VERSION_UNIX_PATH = "/properties/version";

  private static final String ISO_SWID_UNIX_PATH = "/iso-swid";

  private static final String API_SWIDTAG_UNIX_PATH = API_PATH_PREFIX + SWIDTAG_UNIX_PATH;

  private static final String API_PROP_VERSION_UNIX_PATH = API_PATH_PREFIX + PROP_VERSION_UNIX_PATH;

  private static final String API_ISO_SWID_UNIX_PATH = API_PATH_PREFIX + ISO_SWID_UNIX_PATH;

  /**
   * The Windows forms are derived from the Unix ones by swapping slashes, so both sets always hold
   * the same segments.
   */
  private static final String SWIDTAG_WIN_PATH = SWIDTAG_UNIX_PATH.replace('/', '\\');

  private static final String API_SWIDTAG_WIN_PATH = API_SWIDTAG_UNIX_PATH.replace('/', '\\');

  private static final String PROP_VERSION_WIN_PATH = PROP_VERSION_UNIX_PATH.replace('/', '\\');

  private static final String API_PROP_VERSION_WIN_PATH = API_PROP_VERSION_UNIX_PATH.replace('/', '\\');

  private static final String ISO_SWID_WIN_PATH = ISO_SWID_UNIX_PATH.replace('/', '\\');

  private static final String API_ISO_SWID_WIN_PATH = API_ISO_SWID_UNIX_PATH.replace('/', '\\');

  /**
   *
   * @param path provided from the SLM tag
   * @param isBaseAddressWindows whether the base address comes from Windows OS.
   * @return path with proper slash at the end. Depending on whether it's a Windows system or not
   *     the normalized slash is a backslash or a forward slash.
   */
  public static String normalize(String path, boolean isBaseAddressWindows) {
    // A null path fails with NullPointerException in the endsWith calls of either variant.
    if (isBaseAddressWindows) {
      return normalizeWindowsPath(path);
    } else {
      return normalizeUnixPath(path);
    }
  }

  private static String normalizeWindowsPath(String path) {
    // Only the first matching suffix is removed, and only once; the nested check keeps a shorter
    // match from leaving a trailing api segment behind.
    if (path.endsWith(SWIDTAG_WIN_PATH)) {
      if (path.endsWith(API_SWIDTAG_WIN_PATH)) {
        // The +1 keeps the separator that started the suffix, e.g. "C:\x\api\swidtag" (16 chars)
        // minus "\api\swidtag" (12) plus 1 gives substring(0, 5) = "C:\x\".
        path = path.substring(0, path.length() - API_SWIDTAG_WIN_PATH.length() + 1);
      } else {
        path = path.substring(0, path.length() - SWIDTAG_WIN_PATH.length() + 1);
      }
    } else if (path.endsWith(ISO_SWID_WIN_PATH)) {
      if (path.endsWith(API_ISO_SWID_WIN_PATH)) {
        path = path.substring(0, path.length() - API_ISO_SWID_WIN_PATH.length() + 1);
      } else {
        path = path.substring(0, path.length() - ISO_SWID_WIN_PATH.length() + 1);
      }
    } else if (path.endsWith(PROP_VERSION_WIN_PATH)) {
      if (path.endsWith(API_PROP_VERSION_WIN_PATH)) {
        path = path.substring(0, path.length() - API_PROP_VERSION_WIN_PATH.length() + 1);
      } else {
        path = path.substring(0, path.length() - PROP_VERSION_WIN_PATH.length() + 1);
      }
    } else {
      // A path with none of the suffixes, including the empty string, just gets a trailing
      // backslash if it has none.
      path = addBackslash(path);
    }
    return path;
  }

  private static String normalizeUnixPath(String path) {
    if (path.endsWith(SWIDTAG_UNIX_PATH)) {
      if (path.endsWith(API_SWIDTAG_UNIX_PATH)) {
        // E.g. "/opt/x/api/swidtag" has length 18 and the suffix "/api/swidtag" has length 12, so
        // substring(0, 7) yields "/opt/x/".
        path = path.substring(0, path.length() - API_SWIDTAG_UNIX_PATH.length() + 1);
      } else {
        path = path.substring(0, path.length() - SWIDTAG_UNIX_PATH.length() + 1);
      }
    } else if (path.endsWith(ISO_SWID_UNIX_PATH)) {
      if (path.endsWith(API_ISO_SWID_UNIX_PATH)) {
        path = path.substring(0, path.length() - API_ISO_SWID_UNIX_PATH.length() + 1);
      } else {
        path = path.substring(0, path.length() - ISO_SWID_UNIX_PATH.length() + 1);
      }
    } else if (path.endsWith(PROP_VERSION_UNIX_PATH)) {
      if (path.endsWith(API_PROP_VERSION_UNIX_PATH)) {
        path = path.substring(0, path.length() - API_PROP_VERSION_UNIX_PATH.length() + 1);
      } else {
        path = path.substring(0, path.length() - PROP_VERSION_UNIX_PATH.length() + 1);
      }
    } else {
      // Any other Unix path, such as "/opt/x", becomes "/opt/x/"; a path already ending in "/" is
      // returned unchanged.
      path = addSlash(path);
    }
    return path;
  }

  private static String addSlash(String path) {
    if (!path.endsWith("/")) {
      StringBuilder builder = new StringBuilder(path);
      builder.append('/');
      path = builder.toString();
    }
    return path;
  }

  private static String addBackslash(String path) {
    if (!path.endsWith("\\")) {
      StringBuilder builder = new StringBuilder(path);
      builder.append('\\');
      path = builder.toString();
    }
    return path;
  }

}
