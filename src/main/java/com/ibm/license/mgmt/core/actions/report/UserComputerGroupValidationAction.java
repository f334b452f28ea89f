/*
 * Checks that a user may work with a given computer group, and throws BadRequestException
 * otherwise. Access is granted when the group is the user's own group, as SlmSystem reports it, or
 * is one of that group's child groups. For a refused group, the error tells apart a group that
 * does not exist from one that exists outside the user's reach.
 */
package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.dbo.UsersDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserComputerGroupValidationAction extends AbstractAction {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASSNAME = UserComputerGroupValidationAction.class.getName();

    private final long userId;
    private final long computerGroupId;

    public UserComputerGroupValidationAction(long userId, long computerGroupId) {
        this.userId = userId;
        this.computerGroupId = computerGroupId;
    }

    @Override
    protected void doAction() throws SlmException {
        final String METHOD = "doAction";
        long userComputerGroup = SlmSystem.getInstance().getComputerGroupId(userId);
        // The user's own group passes without any DAO lookup.
        if (computerGroupId != userComputerGroup) {
            Set<Long> subGroups = ((ComputerGroupDAO) DAOFactory.getOrCreate(ComputerGroupDAO.class))
                    .getChildGroups(userComputerGroup);

            if (!subGroups.contains(computerGroupId)) {
                // Looking up the group name separates a missing group from an unreachable one, and
                // the name found is placed in the permission message.
                Map<Long, String> groups = ((ComputerGroupDAO) DAOFactory.getOrCreate(ComputerGroupDAO.class))
                        .getComputerGroupNames(new HashSet<Long>(Arrays.asList(computerGroupId)));
                if (!groups.containsKey(computerGroupId)) {
                    LT.error(CLASSNAME, METHOD, "There is no computer group with ID=" + computerGroupId + ".");
                    throw new BadRequestException("CODUI4038E", new Object[] { String.valueOf(computerGroupId) });
                }
                // The user name is looked up only for the refusal, where it appears in both the
                // log and the error parameters.
                String userName = ((UsersDAO) DAOFactory.getOrCreate(UsersDAO.class)).getUserById(userId).getUserName();
                LT.error(CLASSNAME, METHOD,
                        "User " + userName + " has no permission to access computer group " + groups.get(computerGroupId) + ".");
                throw new BadRequestException("CODUI4039E", new Object[] { userName, groups.get(computerGroupId) });
            }
        }
    }
}
