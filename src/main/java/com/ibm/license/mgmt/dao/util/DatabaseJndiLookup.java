package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.ETLException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class provides access to the JNDI database naming service. Looked up services are cached by name.
 */
public class DatabaseJndiLookup {

	public static final String CLASSNAME = DatabaseJndiLookup.class
			.getName();
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Each Hashtable call is synchronized, but the containsKey and put in getService are separate
	 * calls. Two threads missing the cache together may both perform the lookup, and the later put
	 * stays.
	 */
	private Hashtable<String, Object> cache = new Hashtable<String, Object>();

	/**
	 * Provides access to the single instance of this singleton class
	 * 
	 * @return the single instance of this class
	 */
	public static DatabaseJndiLookup getInstance() {
		if (instance == null) {
			synchronized (DatabaseJndiLookup.class) { //NOSONAR
				if (instance == null) {
					instance = new DatabaseJndiLookup();
				}						
			}
		}
		return instance;
	}

	/**
	 * Looks up a service that is registered under the specified name
	 * 
	 * @param name
	 *            the name under which the service is registered
	 * @return the service
	 * @throws ETLException
	 *             thrown if the service cannot be found
	 */
	public Object getService(String name) throws ETLException {
		final String METHOD = "getService"; 

		// Only successful lookups are cached, so a name that failed is looked up again on the next
		// call.
		if (cache.containsKey(name)) {
			return cache.get(name);
		}

		try {
			LT.debug(CLASSNAME, METHOD, "Looking up data source " + name );
			InitialContext context = new InitialContext();
			Object ds = context.lookup(name);
			cache.put(name, ds);
			LT.debug(CLASSNAME, METHOD, "Datasource found "
					+ ds.getClass().getName());
			return ds;

		} catch (NamingException ne) {
			String msg = "Caught Exception: "
					+ ne.getLocalizedMessage();
			LT.error(CLASSNAME, METHOD, msg);
			// The NamingException becomes an ETLException with the same message.
			// DBDefaultPoolerManager.init catches that type.
			throw new ETLException(msg);
		}
	}

	/**
	 * Default constructor
	 */
	private DatabaseJndiLookup() {
		// Default constructor
	}

	private static DatabaseJndiLookup instance = null;

}
