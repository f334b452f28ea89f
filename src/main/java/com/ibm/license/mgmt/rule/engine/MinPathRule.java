/*
 * Marks an inventory instance for its component's default product, provided that product is one of
 * the component's branches in the catalog result. It keeps no state, so initialize and cleanUp do
 * nothing and skipInContext never skips it.
 */
package com.ibm.license.mgmt.rule.engine;

import com.ibm.license.mgmt.dao.autobundling.LimitedInventoryInstanceBean;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.List;
import java.util.Set;

class MinPathRule extends AbstractRule {

    MinPathRule() {
        super("MIN_PATH_RULE");
    }

    @Override
    protected void initialize(List<LimitedInventoryInstanceBean> inventoryBeanList) throws SlmException {
        // nothing to do
    }

    @Override
    protected boolean skipInContext() throws SlmException {
        return false;
    }

    @Override
    protected void run(LimitedInventoryInstanceBean inventoryBean, CatalogResult catalogResult)
            throws SlmException {
        Long componentId = inventoryBean.getComponentId();
        Set<Long> branches = catalogResult.getBranchesForComponent(componentId);
        if (branches != null) {
            Long defaultProduct = catalogResult.getDefaultProductForComponent(componentId);
            // A default product outside the branch set is ignored, as is a component with no
            // default, so nothing is inserted for it.
            if (defaultProduct != null && branches.contains(defaultProduct)) {
                insertResult(catalogResult, inventoryBean.getComponentId(), inventoryBean
                        .getProductInventoryId(), defaultProduct.longValue());
            }
        }
    }

    @Override
    protected void cleanUp() {
        // nothing to do
    }

}
