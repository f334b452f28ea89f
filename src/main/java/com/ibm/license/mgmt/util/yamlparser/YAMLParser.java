package com.ibm.license.mgmt.util.yamlparser;

import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A utility class to parse simple key-value YAML content.
 * 
 * This parser should be able to deal with multi-line key-value items which would be the element of a List.
 * Here is an example of such case:
 * 
 * description: "This product is a simple,
 *               light-weight queuing system to help smaller organizations automatically
 *               schedule and manage their compute resources.<br/> - first item
 *               <br/> - second item"
 * 
 * In such case, the value of the above "description" key will be built from all of these lines, joined with new lines.
 * This implies that the key and the colon(":") should be in one line only.
 *
 */
public class YAMLParser {

    /**
     * Parses the given content and return a map containing the respective key value pairs.
     * @param toParse the content to parse
     * @return {@code Map<String, String>} containing the key value pairs.
     * @throws SlmException if an error occurs during parsing.
     */
    public static Map<String, String> parse(String toParse) throws SlmException {
        Map<String, String> result = new HashMap<>();
        String previousKey = null;
        String[] lines = toParse.split("\n");

        for (String line : lines) {
            // Ignore the blank lines and the comment lines which starts with "#"
            if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                continue;
            }
            // A continuation line before any key has nothing to attach to, so the content is
            // rejected.
            if( previousKey == null && !line.contains(":"))  {
                throw new SlmException("Invalid YAML content.");
            }
            String[] s = line.split(":");
            // If the line contains ":", it starts a new key-value element.
            if (line.contains(":")) {
                // A repeated key overwrites the earlier value.
                previousKey = s[0].trim();
                StringJoiner joiner = new StringJoiner(":");
                // Since there can be ":" in the value as well, join all remaining parts back with ":".
                for (int i = 1; i < s.length; i++) {
                    joiner.add(s[i].trim());
                }
                result.put(previousKey, removeTheLeadingAndTrailingQuotesFromString(joiner.toString(), false));
            }
            //  Deal with the multi-line yaml element. There will be no ":" in this line, since previous if statement has a check of "line.contains(":")".
            //  We append the value of the current line, separated by a new line, to the existing value that we already got for the previous key.
            else {
                // Continuation lines are trimmed, stripped of quotes and of a leading dash, then
                // appended with "\n". When the key line had no value, "" + "\n" + "x" would start
                // with a newline, which is dropped so the value is just "x".
                result.put(previousKey, removeTheLeadingNewLint(result.get(previousKey) + "\n" + removeTheLeadingAndTrailingQuotesFromString(line.trim(), true)));
            }
        }

        return result;
    }

    /**
     * Return the substring of the given parameter if its first character is a new line character(\n).
     * This is for the case when the original string starts with a new line character, then it has to be eliminated.
     * @param originalStr the original string from which new line character has to be removed from the first character.
     * @return the original string without having new line character in the first character of it.
     */
    private static String removeTheLeadingNewLint(String originalStr) {
        // Removes at most one leading newline.
        String result = originalStr;
        if( result.startsWith("\n")) {
            result = result.substring(1, result.length());
        }
        return result;
    }
    
    /**
     * Return the substring of the given parameter by eliminating the leading and trailing quote.
     * @param originalStr from which the leading and trailing quote has to be removed.
     * @param shouldRemoveDash {@code boolean} if the leading dash has to be eliminated. If it is true, the leading dash will be eliminated as well.
     * @return the substring of {@code originalStr} without leading and trailing quote.
     */
    private static String removeTheLeadingAndTrailingQuotesFromString(String originalStr, boolean shouldRemoveDash) {
        // Each end is checked on its own, so a value whose opening quote is on the key line and
        // closing quote on a later line loses both. Single quotes are left as they are.
        String result = originalStr;
        if( result.startsWith("\"")) {
            result = result.substring(1, result.length());
        }
        if( result.endsWith("\"")) {
            result = result.substring(0, result.length() - 1);
        }
        // Only continuation lines pass true, so list items such as "- first item" become "first
        // item".
        if( shouldRemoveDash &&  result.startsWith("-")) {
            result = result.substring(1, result.length());
            result = result.trim();
        }
        return result;
    }
}
