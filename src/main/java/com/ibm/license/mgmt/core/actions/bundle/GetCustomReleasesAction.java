/*
 * Lists the custom releases that could be assigned to one product inventory instance. It loads the
 * instance by the ID given at construction, rethrowing failures with "prodInv" parameters. It then
 * asks the branch DAO for the custom releases of the instance's component and turns each one into
 * a bean carrying the instance ID and the release's ID, name and version. No confidence, rules or
 * selection are set on these beans. getBundlingOptions returns null until doAction has run.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.beans.BundlingOptionBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO.CustomReleaseInfo;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

public class GetCustomReleasesAction extends AbstractAction {
    /** Name + Copyright */
    static final String         COPYRIGHT = Copyright.COPYRIGHT;
    private static final String CLASSNAME = GetCustomReleasesAction.class.getName();

    /**
     * Fixed at construction; the action has no setter for it.
     */
    private final long          prodInvId;

    private BundlingOptionBean[] bundlingOptions  = null;

    public GetCustomReleasesAction(long prodInvId) {
        this.prodInvId = prodInvId;
    }

    @Override
    protected void doAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");
                
        ExtendedProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);
        ExtendedProductInventoryVO prodInvVO = null;
        try {
            // The instance is loaded only for its component ID, which drives the release query.
            prodInvVO = (ExtendedProductInventoryVO) prodInvDAO.load(prodInvId);
        } catch (SlmException se) {
            throw new SlmException(se.getErrorCode(), new Object[] { "prodInv", prodInvId });
        }
        
        List<CustomReleaseInfo> releases = DAOFactory.getOrCreate(BranchDAO.class).fetchAllPossibleIBMCustomReleases(prodInvVO.getComponentId());
        
        // The array is sized exactly to the query result and filled in list order through i; an
        // empty list gives an empty array.
        this.bundlingOptions = new BundlingOptionBean[releases.size()];
        
        int i = 0;
        for(CustomReleaseInfo rel : releases){
            
            final BundlingOptionBean b = new BundlingOptionBean();
            
            b.setProductInventoryId(this.prodInvId);
            b.setReleaseId(rel.getId());
            b.setReleaseName(rel.getName());
            b.setReleaseVersion(rel.getVersion());
            
            bundlingOptions[i++] = b;
        }

        LT.exit(CLASSNAME, "doAction");
    }

    public BundlingOptionBean[] getBundlingOptions() {
        return bundlingOptions;
    }

    
}
