package com.ibm.ilmt.core.etl.core.actions.vmman;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.ILMTCoreSettings;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs once after a VM manager import that merged new scans: the hosts it added became managed
 * servers and agents moved from unknown hosts to them, so the server tag templates (of managed and
 * of standalone servers) are applied to the servers again.
 */
public class PostProcessVMManagerImportAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = PostProcessVMManagerImportAction.class.getSimpleName();

	/** the server tag templates (settings), as ILMTCoreSettings applies them */
	private static final String[] SERVER_TAG_TEMPLATES = { "standaloneServerTagTemplate", "managedServerTagTemplate" };

	@Override
	protected void doAction() throws IBMSlmException {
		// Insertion order keeps the standalone template ahead of the managed one when both are
		// handed on.
		Map<String, String> templates = new LinkedHashMap<String, String>();
		for (String name : SERVER_TAG_TEMPLATES) {
			String template = ILMTCoreSettings.getInstance().getProperty(name);
			// A template that is not set is left out rather than passed as null. If neither is
			// set, an empty map is still handed on.
			if (template != null) {
				templates.put(name, template);
			}
		}
		// The current values are applied again unchanged, so servers created by the import get
		// them too.
		ILMTCoreSettings.getInstance().updateServerTagTemplates(templates);
		LT.debug(CLASSNAME, "doAction", "Server tag templates applied: " + templates.keySet());
	}
}
