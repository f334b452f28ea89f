package com.ibm.license.mgmt.util.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The general JSON Convertor</BR> Used to convert the beans lists & sets into
 * json arrays and back. </BR> For information use the table below.</BR>
 * <i>INFO: <br/>'H' means
 * header attribute (provided at the operation level, which applies to all
 * attributes)<br/> 'A' means attribute level (provided as part of an
 * attribute)</i>
 * 
 * <table border="2">
 * <tr>
 * <td>Attribute Name</td>
 * <td>Short Description</td>
 * <td>Required</td>
 * <td>Data Type</td>
 * <td>Valid Values</td>
 * </tr>
 * <tr>
 * <td>version</td>
 * <td>The API version</td>
 * <td>H - true</td>
 * <td>String (X.Y.Z)</td>
 * <td>not null & not empty</td>
 * </tr>
 * <tr>
 * <td>copyright</td>
 * <td>The ILMT copyright text</td>
 * <td>H - true</td>
 * <td>String</td>
 * <td>not null & not empty</td>
 * </tr>
 * <tr>
 * <td>results</td>
 * <td>Results list for an operation</td>
 * <td>N/A</td>
 * <td>Array</td>
 * <td>not null & not empty (GET/POST)</td>
 * </tr>
 * <tr>
 * <td>startLine</td>
 * <td>multiple API calls continuation support Start Line</td>
 * <td>H - true</td>
 * <td>long</td>
 * <td>int</td>
 * </tr>
 * <tr>
 * <td>endLine</td>
 * <td>multiple API calls continuation support End Line</td>
 * <td>H - true</td>
 * <td>long</td>
 * <td>int</td>
 * </tr>
 * <tr>
 * <td>nextLine</td>
 * <td>multiple API calls continuation support next element</td>
 * <td>H - true</td>
 * <td>long</td>
 * <td>if not last page - int else ''</td>
 * </tr>
 * <tr>
 * <td>totalElements</td>
 * <td>multiple API calls continuation support total elements</td>
 * <td>H - true</td>
 * <td>long</td>
 * <td>int</td>
 * </tr>
 * <tr>
 * <td>resultsSize</td>
 * <td>multiple API calls continuation support results size</td>
 * <td>H - true</td>
 * <td>long</td>
 * <td>int</td>
 * </tr>
 * </table>
 * 
 * @param <E> the bean type
 */
public abstract class AbstractJSONConverter<E> implements ConstantsForJSONConverters{

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Shared and not thread-safe: every parse or format must hold this object's lock, as
	 * getDateFromObjectWithValidation does.
	 */
	public static SimpleDateFormat JSON_DATETIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // $NON-NLS$
	static {
		// The Z in the pattern is a quoted literal, not a zone. The zone comes only from this UTC
		// calendar; without it, the text would be read in the JVM's default zone.
		JSON_DATETIME_FORMAT.setCalendar(new GregorianCalendar(TimeZone
				.getTimeZone("UTC"))); // $NON-NLS$
		// Out-of-range fields such as month 13 or day 32 throw ParseException instead of rolling
		// over into the next month or year.
		JSON_DATETIME_FORMAT.setLenient(false);
	}

	/**
	 * Converts list of beans to JSON array.
	 * 
	 * @param list
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONArray listToJSONArray(List<E> list) {
		JSONArray jsonArray = new JSONArray();
		// A null list throws NullPointerException. The array keeps the list's order.
		Iterator<E> iter = list.iterator();
		while (iter.hasNext())
			jsonArray.add(beanToJSONObject(iter.next()));
		return jsonArray;
	}

	/**
	 * Converts JSONArray to List<E>
	 * 
	 * @param jsonArray
	 * @return
	 */
	public List<E> jsonArrayToList(JSONArray jsonArray) {
		List<E> list = new ArrayList<E>();
		// Every element must be a JSONObject, otherwise ClassCastException is thrown.
		for (Object o : jsonArray)
			list.add(jsonObjectToBean((JSONObject) o));
		return list;
	}

	/**
	 * Converts bean to JSONObject.
	 * 
	 * @param bean
	 * @return
	 */
	public abstract JSONObject beanToJSONObject(E bean);

	/**
	 * Converts JSONObject to bean.
	 * 
	 * @param jsonObject
	 * @return
	 */
	public abstract E jsonObjectToBean(JSONObject jsonObject);

	/**
	 * Returns long value from object
	 * 
	 * @param object
	 * @return
	 */
	public static long getLongFromObject(Object object) {
		// Only Long values and decimal String values are read. Null, unparsable text and other
		// types, Integer included, give 0, which cannot be told apart from a real 0.
		long result = 0;
		if (object != null) {
			if (object instanceof Long) {
				result = (Long) object;
			} else if (object instanceof String) {
				String s = (String) object;
				try {
					result = Long.parseLong(s);
				} catch (NumberFormatException e) {
					// invalid value
				}
			}
		}
		return result;
	}

	/**
	 * Returns integer value from object
	 * 
	 * @param object
	 * @return
	 */
	public static int getIntegerFromObject(Object object) {
		int result = 0;
		if (object != null) {
			if (object instanceof Integer) {
				result = (Integer) object;
			} else if (object instanceof Long) {
				// Keeps the low 32 bits, so 3000000000L becomes -1294967296.
				result = (int) ((Long) object).longValue();
			} else if (object instanceof String) {
				String s = (String) object;
				try {
					result = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					// invalid value
				}
			}
		}
		return result;
	}
	
	/**
     * Returns Short value from object
     * 
     * @param object
     * @return
     */
    public static Short getShortFromObject(Object object) {
        Short result = null;
        if (object != null) {
            if (object instanceof Short) {
                result = (Short) object;
            } else if (object instanceof Integer) {
                result = ((Integer) object).shortValue();
            } else if (object instanceof Long) {
                // shortValue keeps the low 16 bits, so an Integer or Long of 70000 gives 4464. The
                // String "70000" fails to parse and gives null.
                result = ((Long) object).shortValue();
            } else if (object instanceof String) {
                String s = (String) object;
                try {
                    result = Short.valueOf(s);
                } catch (NumberFormatException e) {
                    // invalid value
                }
            }
        }
        return result;
    }
    
    /**
     * Returns long value from object
     * 
     * @param object
     * @return
     */
    public static Long getLongObjectFromObject(Object object) {
        // Unlike getLongFromObject, null, unparsable or non-Long input gives null rather than 0,
        // so a missing value can be detected.
        Long result = null;
        if (object != null) {
            if (object instanceof Long) {
                result = (Long) object;
            } else if (object instanceof String) {
                String s = (String) object;
                try {
                    result = Long.valueOf(s);
                } catch (NumberFormatException e) {
                    // invalid value
                }
            }
        }
        return result;
    }

	/**
	 * Returns Date value from object
	 * 
	 * @param object
	 * @return
	 */
	public static Date getDateFromObjectWithValidation(Object object) throws ParseException{
		Date result = null;
		if (object != null) {
			if (object instanceof Date) {
				result = (Date) object;
			} else {
				// Any non-Date value is parsed from its toString(), so a Long timestamp throws
				// ParseException.
				synchronized (JSON_DATETIME_FORMAT) {
					result = JSON_DATETIME_FORMAT.parse(object.toString());
				}
			}
		}
		return result;
	}
	
	/**
	 * Unparsable text gives null, the same as a null input.
	 */
	public static Date getDateFromObject(Object object){
		Date result = null;
		try {
			result = getDateFromObjectWithValidation(object);
		} catch (ParseException e) {
			//ignore
		}
		return result;
	}

	/**
	 * Returns String value from object
	 * 
	 * @param object
	 * @return
	 */
	public static String getStringFromObject(Object object) {
		// A Boolean gives "true" or "false". Numbers and other types give null.
		if (object != null && object instanceof String) {
			return (String) object; 
		}
		//boolean to string convert
		if (object !=null && object instanceof Boolean){
			return object.toString();
		}
		return null;
	}

	/**
	 * Returns ArrayList of strings from object
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static ArrayList<String> getStringArrayFromObject(Object jsonObj) {
		ArrayList<String> values = new ArrayList<String>();
		if (jsonObj != null && jsonObj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) jsonObj;
			for (int i = 0; i < jsonArray.size(); i++)
				values.add((String) jsonArray.get(i));
		}
		return values;
	}
	
	/**
	 * Returns boolean value from object
	 * 
	 * @param object
	 * @return
	 */
	 public static boolean getBooleanFromObject(Object object) {
		 if (object != null) {
				if (object instanceof Boolean) {
					return (Boolean) object;
				} else if (object instanceof String) {
					String s = (String) object;
					// Only the word true, in any case and with surrounding whitespace allowed,
					// gives true. "1", "yes" and everything else give false.
					if (s.trim().equalsIgnoreCase("true")) {
						return true;
					} 
				}
		 }
		 return false;
		 	
	 }

}
