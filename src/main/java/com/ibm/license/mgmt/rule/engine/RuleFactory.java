package com.ibm.license.mgmt.rule.engine;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.List;

/**
 * A Rule is a logic that generates marks or signals for Inventory Instances.
 * 
 * To allow easy addition of new rules all rules need to extend <code>AbstractRule</code>.
 * 
 * The rules provided by this factory are:
 * <ul>
 * <li>MinPathRule</li>
 * <li>PartNumberRule - generates mark for release and metric for part numbers current on this computer group</li>
 * <li>CoLocationSystemRule</li>
 * <li>CoLocationAgentRule</li>
 * </ul>
 */
public class RuleFactory {
    /* Copyright statement */
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
     * Default constructor
     */
    public RuleFactory() {
        // do nothing
    }
    /**
     * Gets all rules that are to be run for each single pass using rule engine.
     * 
     * @return list of all rules
     */
    public static List<AbstractRule> getRules() {
        // Rules hold per-run state, so each call builds new instances and callers never share
        // them.
        List<AbstractRule> rules = new ArrayList<AbstractRule>();
        // The list keeps this order: minimal path, part number, system colocation, then agent
        // colocation.
        rules.add(new MinPathRule());
        rules.add(new PartNumberRule());
        rules.add(new CoLocationSystemRule());
        rules.add(new CoLocationAgentRule());
        return rules;
    }
}
