package com.ibm.ilmt.core.bl.vut;

import com.ibm.ilmt.common.util.ProcessorValue;
import com.ibm.ilmt.core.dao.hwinventory.ProcessorTypeDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the processor type of a node in the PVU table (the IPLA processor value unit rules) and so
 * its PVUs per core.
 * <p>
 * The node's processor is given by the qualifier of its PROCESSOR_TYPE measure: vendor, brand, cores
 * per chip and model, separated by BEL. A processor type of the table matches when
 * <ol>
 * <li>its vendor and brand are the processor's (case is ignored);</li>
 * <li>its model is the processor model or the node's system model (the table may list several,
 * separated by commas); only when no type of the brand names them, the types for all models (model
 * empty, *, All, All Existing or Any) match;</li>
 * <li>its type is the largest number of sockets (processor chips) per server it holds for: of the
 * numbered types the one with the fewest sockets that still covers the node's sockets is taken (the
 * one with the most sockets when the node has more); a type that is not a positive number holds for
 * any server. The node's sockets are its TOTAL_PROCESSORS or, failing that, its cores divided by the
 * cores per chip. For a virtual machine whose host is not known the sockets are not known: the
 * matching type with the most PVUs per core is taken.</li>
 * </ol>
 * Among types equal by these rules the one with the most PVUs per core is taken. A processor that
 * matches no type gets the unknown processor type.
 */
public class IPLAValueUnitsAlgorithm {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = IPLAValueUnitsAlgorithm.class.getName();

	/**
	 * BEL separates the fields of the qualifier. split takes it as a regular expression, and BEL
	 * has no special meaning there, so it splits on the character itself.
	 */
	private static final String QUALIFIER_SEPARATOR = Character.toString((char) 7);

	/**
	 * Lower case because the table model is compared after toLowerCase. The empty entry also
	 * covers a null model, since trim turns null into "".
	 */
	private static final String[] ALL_MODELS = new String[] { "", "*", "all", "all existing", "any" };

	private IPLAValueUnitsAlgorithm() {
	}

	/**
	 * @param table the PVU table of the scan date
	 * @param processorType the qualifier of the node's PROCESSOR_TYPE measure
	 * @param systemModel the qualifier of the node's SYSTEM_MODEL measure, may be null
	 * @param totalProcessors the node's TOTAL_PROCESSORS in hundredths, may be null
	 * @param unlimitedCores the node's UNLIMITED_CORES in hundredths, may be null
	 * @param virtualNode whether the node is a virtual machine whose host is not known
	 * @return the processor type and its PVUs per core; the unknown processor type (id 1) with the
	 *         processor's brand when none matches
	 */
	public static ProcessorValue getProcessorValue(ValueUnitsTableHandler table, String processorType, String systemModel,
			Integer totalProcessors, Integer unlimitedCores, boolean virtualNode) {
		// The limit -1 keeps empty trailing fields. A null qualifier gives one empty part, so
		// vendor and brand are both "", and only types without vendor and brand match.
		String[] parts = (processorType == null ? "" : processorType).split(QUALIFIER_SEPARATOR, -1);
		String vendor = part(parts, 0);
		String brand = part(parts, 1);
		String coresPerChip = part(parts, 2);
		String model = part(parts, 3);

		List<ProcessorTypeDAO.ProcessorTypeVO> ofBrand = new ArrayList<ProcessorTypeDAO.ProcessorTypeVO>();
		for (ProcessorTypeDAO.ProcessorTypeVO type : table.getProcessorTypes()) {
			// Types without PVUs are left out, so mostValueUnits never unboxes a null.
			if (type.getValueUnits() != null && vendor.equalsIgnoreCase(trim(type.getVendor()))
					&& brand.equalsIgnoreCase(trim(type.getBrand()))) {
				ofBrand.add(type);
			}
		}

		List<ProcessorTypeDAO.ProcessorTypeVO> ofModel = new ArrayList<ProcessorTypeDAO.ProcessorTypeVO>();
		for (ProcessorTypeDAO.ProcessorTypeVO type : ofBrand) {
			// An empty processor model or system model never matches, so only the other one is
			// tried.
			if (namesModel(type.getModel(), model) || namesModel(type.getModel(), trim(systemModel))) {
				ofModel.add(type);
			}
		}
		// The types for all models are only a fallback; one explicit model match shuts all of them
		// out.
		if (ofModel.isEmpty()) {
			for (ProcessorTypeDAO.ProcessorTypeVO type : ofBrand) {
				if (isForAllModels(type.getModel())) {
					ofModel.add(type);
				}
			}
		}

		if (ofModel.isEmpty()) {
			LT.debug(CLASSNAME, "getProcessorValue", "Processor " + String.join("|", vendor, brand, coresPerChip, model)
					+ " (system model " + systemModel + ") is not in the PVU table");
			// The processor's own brand is kept even though the id is the unknown type.
			return new ProcessorValue(ProcessorTypeDAO.UNKNOWN_PROCESSOR_TYPE_ID, brand, table.getUnknownValueUnits());
		}

		// For a virtual node the sockets stay null, which makes chooseBySockets take the type with
		// the most PVUs per core.
		Integer sockets = virtualNode ? null : getSockets(totalProcessors, unlimitedCores, coresPerChip);
		ProcessorTypeDAO.ProcessorTypeVO chosen = chooseBySockets(ofModel, sockets);
		return new ProcessorValue(chosen.getOid(), trim(chosen.getBrand()), chosen.getValueUnits());
	}

	/**
	 * @return the sockets of the node, null when they cannot be told
	 */
	private static Integer getSockets(Integer totalProcessors, Integer unlimitedCores, String coresPerChip) {
		if (totalProcessors != null && totalProcessors.intValue() > 0) {
			// Hundredths are rounded up: 150 gives 2 sockets, and 200 also gives 2.
			return Integer.valueOf((int) divideRoundingUp(totalProcessors.longValue(), 100L));
		}
		Integer cores = toNumber(coresPerChip);
		if (unlimitedCores != null && unlimitedCores.intValue() > 0 && cores != null && cores.intValue() > 0) {
			// For example, 1200 unlimited cores (12 cores) with 8 cores per chip give 1200/800,
			// which rounds up to 2 sockets.
			return Integer.valueOf((int) divideRoundingUp(unlimitedCores.longValue(), 100L * cores.intValue()));
		}
		return null;
	}

	private static ProcessorTypeDAO.ProcessorTypeVO chooseBySockets(List<ProcessorTypeDAO.ProcessorTypeVO> types,
			Integer sockets) {
		if (sockets == null) {
			return mostValueUnits(types);
		}
		List<ProcessorTypeDAO.ProcessorTypeVO> covering = new ArrayList<ProcessorTypeDAO.ProcessorTypeVO>();
		List<ProcessorTypeDAO.ProcessorTypeVO> largest = new ArrayList<ProcessorTypeDAO.ProcessorTypeVO>();
		List<ProcessorTypeDAO.ProcessorTypeVO> anyServer = new ArrayList<ProcessorTypeDAO.ProcessorTypeVO>();
		// The start values make the first numbered type always start both lists.
		int coveringSockets = Integer.MAX_VALUE;
		int largestSockets = Integer.MIN_VALUE;
		for (ProcessorTypeDAO.ProcessorTypeVO type : types) {
			Integer maxSockets = toNumber(type.getType());
			if (maxSockets == null || maxSockets.intValue() <= 0) {
				anyServer.add(type);
				continue;
			}
			int max = maxSockets.intValue();
			// Types with the same smallest covering socket count are all kept; mostValueUnits then
			// chooses among them.
			if (max >= sockets.intValue() && max <= coveringSockets) {
				if (max < coveringSockets) {
					covering.clear();
					coveringSockets = max;
				}
				covering.add(type);
			}
			if (max >= largestSockets) {
				if (max > largestSockets) {
					largest.clear();
					largestSockets = max;
				}
				largest.add(type);
			}
		}
		if (!covering.isEmpty()) {
			return mostValueUnits(covering);
		}
		// The order is covering, then any server, then largest. For example, with 4 sockets and
		// types "2", "8" and "", type "8" is taken. With 16 sockets and only "2" and "8", type "8"
		// is taken as the largest.
		if (!anyServer.isEmpty()) {
			return mostValueUnits(anyServer);
		}
		// The largest list is not empty here, because every type is either for any server or
		// numbered and the input is not empty. So this method never returns null.
		return mostValueUnits(largest);
	}

	private static ProcessorTypeDAO.ProcessorTypeVO mostValueUnits(List<ProcessorTypeDAO.ProcessorTypeVO> types) {
		ProcessorTypeDAO.ProcessorTypeVO most = null;
		for (ProcessorTypeDAO.ProcessorTypeVO type : types) {
			// The comparison is strict, so among equal PVUs the first type in table order wins.
			if (most == null || type.getValueUnits().intValue() > most.getValueUnits().intValue()) {
				most = type;
			}
		}
		return most;
	}

	private static boolean namesModel(String tableModels, String model) {
		if (tableModels == null || model == null || model.length() == 0) {
			return false;
		}
		// For example, the table models "520, 550" match the model "550"; each entry is trimmed
		// and case is ignored.
		for (String tableModel : tableModels.split(",")) {
			if (tableModel.trim().equalsIgnoreCase(model)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isForAllModels(String tableModel) {
		String model = trim(tableModel).toLowerCase(Locale.US);
		for (String all : ALL_MODELS) {
			if (all.equals(model)) {
				return true;
			}
		}
		return false;
	}

	private static Integer toNumber(String value) {
		try {
			// Text that is not a number gives null. A type of that kind counts as fitting any
			// server, and such cores per chip cannot give sockets.
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static long divideRoundingUp(long dividend, long divisor) {
		// The inputs come from ints, so the sum cannot overflow a long.
		return (dividend + divisor - 1) / divisor;
	}

	private static String part(String[] parts, int index) {
		// Missing trailing fields read as "", which matches only empty table values.
		return index < parts.length ? parts[index].trim() : "";
	}

	private static String trim(String value) {
		return value == null ? "" : value.trim();
	}
}
