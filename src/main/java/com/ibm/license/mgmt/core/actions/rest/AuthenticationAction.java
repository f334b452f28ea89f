/*
 * Resolves the caller of a request to a user and checks a set of requested permissions and the
 * session timeout for that user. The constructor records either a token or a user name or id, plus
 * the permission names. doAction looks the user up, rates every permission against the user's
 * roles and compares the session's last activity with the database clock. The outcome is kept as
 * an AuthenticationInfo snapshot, which getAuthenticationInfo returns. When no user is found, the
 * snapshot carries no identity and all of its flags are false.
 */
package com.ibm.license.mgmt.core.actions.rest;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.RolesDAO;
import com.ibm.license.mgmt.dao.dbo.UsersDAO;
import com.ibm.license.mgmt.dao.slmtag.SystemOptionsDAO;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.suaservice.SUASecurityService;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents action which validates session token and acquires authentication
 * info including user id and validated permissions.
 *
 */
public class AuthenticationAction extends AbstractAction {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = AuthenticationAction.class.getName();
	
	public static final String PERMISSION_VIEW_LICENSE_USAGE = "view_license_usage";

	public static final String PERMISSION_VIEW_AUDIT_TRAIL = "view_sam_audit_trail";
	
	/**
	 * Session length in seconds, used when the system option session.timeout_seconds has no value;
	 * 3600 is one hour.
	 */
	public static final int SESSION_DEFAULT_TIMEOUT = 3600;

	private final String token;
	/**
	 * One entry per distinct requested permission. Entries are all FALSE after construction and
	 * are overwritten with the checked result in doAction; duplicates in the input array collapse
	 * to one key.
	 */
	private final Map<String, Boolean> permissionMap;
	private final String userName;
	private final Long userId;
	/**
	 * A null value sends validateSessionTimeout into its fallback branch.
	 */
	private final Date lastActive;
	/**
	 * Result of doAction; stays null until the action has run.
	 */
	private AuthenticationInfo info;
	
	/**
	 * Constructor
	 * 
	 * @param token token to validate
	 * @param permissions list of permissions to validate
	 * @param userName user name used when no token is given
	 * @param userId user id used when no token is given
	 * @param lastActive time of the last activity in the session
	 */
	public AuthenticationAction(String token, String[] permissions, String userName, Long userId, Date lastActive) {
		// At least one way to identify the user is required: a non-empty token, or a user name or
		// id. An empty token together with a user name or id is accepted.
		if ((token == null || token.isEmpty()) && (userName == null && userId == null)) {
			throw new NullPointerException("Token cannot be empty!");
		}

		// Null and zero-length permission arrays are rejected with NullPointerException, the same
		// way as a missing identity.
		if ((permissions == null) || (permissions.length == 0)) {
			throw new NullPointerException("Permission cannot be empty!");
		}
		this.token = token;
		this.permissionMap = new HashMap<String, Boolean>();
		for (String p : permissions) {
			this.permissionMap.put(p, Boolean.FALSE);
		}
		this.userName = userName;
		this.userId = userId;
		this.lastActive = lastActive;
		
	}

	@Override
	protected void doAction() throws SlmException {
		UsersDAO.UsersVO user = null;
		// A non-empty token always wins, and the user name and id are used only when no token is
		// given. The name is tried first; the id is used only when the name lookup returns
		// nothing.
		if ((token == null || token.isEmpty()) && (userName != null || userId != null)) {
			if (userName != null) {
				user = DAOFactory.getOrCreate(UsersDAO.class).getUserIdForName(userName);
			}
			if ((user == null) && (userId != null)) {
				user = DAOFactory.getOrCreate(UsersDAO.class).getUserById(userId);
			}
		} else {
			// The user is looked up by the token's encrypted form, which encryptToken produces.
			String encryptedToken = encryptToken(token);
			user = DAOFactory.getOrCreate(UsersDAO.class).getUserIdForEncryptedToken(encryptedToken);
		}
		
		if (user != null) {
			// The session check uses the lastActive field, not data from the user record.
			boolean validSession = validateSessionTimeout(lastActive);
			boolean validPermission;

			// Each permission check queries the user's roles again, so n permissions cost n role
			// lookups.
			for (String p : permissionMap.keySet()) {
				validPermission = validatePermission(user, p);
				permissionMap.put(p, validPermission);
			}

			// validToken is true whenever a user was found, including on the user name or id path
			// where no token was checked.
			info = new AuthenticationInfo(user.getUserId(), user.getComputerGroupId(), user.getUserName(), permissionMap, true, validSession);
		} else {
			info = new AuthenticationInfo(null, null, null, null, false, false);
		}
	}

	private boolean validateSessionTimeout(Date lastActive) throws SlmException {
		// The current time comes from the database. The null fallback below builds its reference
		// time from the local GMT calendar instead.
		Date currentDate = DAOFactory.getOrCreate(UsersDAO.class).getDbDate();
		Integer sessionTimeout = DAOFactory.getOrCreate(SystemOptionsDAO.class).getIntegerValue("session.timeout_seconds");
		sessionTimeout = (sessionTimeout == null ? SESSION_DEFAULT_TIMEOUT: sessionTimeout);
 
		if (lastActive != null) {
			DateUtil.addSeconds(lastActive, sessionTimeout);
		} else {
			// this might be the case when after restart the session is still valid,
			// but we have no info about last action for that session
			LT.error(CLASS_NAME, "validateSessionTimeout", "Session lastActive date was null - session validation failed - redirecting to login page");
			// The reference time is set one timeout before now, so the comparison below is
			// expected to rate the session as expired. Reassigning the parameter leaves the field
			// untouched.
			lastActive = DateUtil.gmtCalendar().getTime();
			DateUtil.addSeconds(lastActive, -sessionTimeout);
		}

		// This is a strict comparison: when the database time equals the computed expiry, the
		// session is invalid.
		if (currentDate.before(lastActive)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean validatePermission(UsersDAO.UsersVO user, String permission) throws SlmException {

		boolean validPermission = false;
		Map<Long, String> map = DAOFactory.getOrCreate(RolesDAO.class).getRolesByUserId(user.getUserId());
		// A role with id 0 grants every permission, whatever its permission text says.
		if (map.containsKey(0L)) {
			validPermission = true;
		} else {
			for (String rolePerm : map.values()) {
				// This is a substring test on the role's permission text. For example, a role
				// whose text lists view_license_usage among other names passes a check for
				// view_license_usage. The loop does not stop at the first match.
				if (rolePerm.contains(permission)) {
					validPermission = true;
				}
			}
		}
		return validPermission;
	}
	
	/**
	 * @return authentication info / result of the action
	 */
	public AuthenticationInfo getAuthenticationInfo() {
		return info;
	}
	
	/**
	 * Encrypts the token with the security service's database-password encryption. If the service
	 * fails to initialise, the failure is logged and reported as SlmException CODDB3013E.
	 */
	private String encryptToken(String token) throws SlmException {
		try {
			SUASecurityService security = SUASecurityServiceImpl.getInstance();
			String encryptedToken = security.encryptDatabasePassword(token);
			return encryptedToken;
		} catch (InitializationException e) {
			LT.error(CLASS_NAME, "encryptToken", e.getLocalizedMessage());
			throw new SlmException("CODDB3013E");
		}
	}
	
	/**
	 * Represents authentication result information/
	 *
	 */
	public static class AuthenticationInfo {
		
		private final Long userId;
		private final Long computerGroupId;
		private final String userName;
		private final Map<String, Boolean> validPermissions;
		private final boolean validToken;
		private final boolean validSession;

		public AuthenticationInfo( Long userId, Long computerGroupId, String userName, Map<String, Boolean> validPermissions, boolean validToken, boolean validSession) {
			this.userId = userId;
			this.computerGroupId = computerGroupId;
			this.userName = userName;
			// Takes its own copy of the permission map, so later changes to the action's map are
			// not seen here; a null map gives an empty one.
			this.validPermissions = new HashMap<String, Boolean>();
			if (validPermissions != null) {
				this.validPermissions.putAll(validPermissions);	
			}
		
			this.validToken = validToken;
			this.validSession = validSession;
		}

		/**
		 * @return the userId
		 */
		public Long getUserId() {
			return userId;
		}
		
		/**
		 * @return the computerGroupId
		 */
		public Long getComputerGroupId() {
			return computerGroupId;
		}

		/**
		 * @return the userName if a user was found, null otherwise
		 */
		public String getUserName() {
			return userName;
		}

		/**
		 * @param permission
		 * @return true if the requested permission had value true, false otherwise
		 */
		public boolean isValidPermission(String permission) {
			// Permissions that were never requested are absent from the map and report false.
			Boolean value = this.validPermissions.get(permission);
			if (value == null) {
				return Boolean.FALSE;
			}

			return value;
		}

		/**
		 * @return the validToken
		 */
		public boolean isValidToken() {
			return validToken;
		}

		/**
		 * @return the validSession
		 */
		public boolean isValidSession() {
			return validSession;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("AuthenticationInfo [userId=");
			builder.append(this.userId);
			builder.append(", computerGroupId=");
			builder.append(this.computerGroupId);
			builder.append(", userName=");
			builder.append(this.userName);
			builder.append(", validPermissions=");
			builder.append(this.validPermissions);
			builder.append(", validToken=");
			builder.append(this.validToken);
			builder.append(", validSession=");
			builder.append(this.validSession);
			builder.append("]");
			return builder.toString();
		}
	}
}
