/*
 * Wraps one last-imported-scan record and hands persistence and lookups to a DAO from DAOFactory.
 * An instance starts either with a new empty value object or with one the DAO loaded, and every
 * getter and setter reads or writes that object directly. So fields set before insert or update
 * are the ones stored. findAll nests the DAO's rows by computer ID and then by scan type.
 */
package com.ibm.license.mgmt.bl.system;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.system.LastImportedScanDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LastImportedScanBO {
	/**
	 * Every accessor goes through this object. It is never null after either constructor runs.
	 */
	LastImportedScanDAO.LastImportedScanVO vo = null;	
	
	public LastImportedScanBO() {
		vo = new LastImportedScanDAO.LastImportedScanVO();
	}
	
	/**
	 * Keeps the given reference, so setters here also change the caller's value object.
	 */
	public LastImportedScanBO(LastImportedScanDAO.LastImportedScanVO hwVo) {
		vo = hwVo;
	}
	
	public void insert() throws SlmException {
		LastImportedScanDAO dao = (LastImportedScanDAO)DAOFactory.getOrCreate(LastImportedScanDAO.class );
		dao.insert(vo);
	}

	public void update() throws SlmException {
		LastImportedScanDAO dao = (LastImportedScanDAO)DAOFactory.getOrCreate(LastImportedScanDAO.class );
		dao.update(vo);
	}

	/**
	 * Returns null, not an empty object, when the DAO finds no row, so callers must check the
	 * result before using it.
	 */
	static public LastImportedScanBO findByComputerAndScanType(Long computerId, String scanType) throws SlmException {
		LastImportedScanDAO dao = (LastImportedScanDAO)DAOFactory.getOrCreate(LastImportedScanDAO.class );
		LastImportedScanDAO.LastImportedScanVO tmpVO = dao.findByComputerAndScanType(computerId, scanType);
		
		LastImportedScanBO bo = null;
		if (tmpVO!=null) {
			bo = new LastImportedScanBO();
			bo.vo = tmpVO;
		}
		
		return bo;
	}

	/**
	 * 
	 * Searches all entries matching the given scan type prefix filter.
	 * 
	 * @param scanTypePrefixFilter  scan type prefix filter passed to the DAO
	 * @return  structure
	 * 			Map<computer_id, Map<scan type, LastImportedScanBO>>
	 * 			containing all entries grouped by computer and scan type.
	 * @throws SlmException
	 */
	static public Map<Long, Map<String,LastImportedScanBO>> findAll (String scanTypePrefixFilter) throws SlmException
	{
		Map<Long, Map<String,LastImportedScanBO>> result = new HashMap<Long, Map<String,LastImportedScanBO>> ();
		
		LastImportedScanDAO dao = (LastImportedScanDAO)DAOFactory.getOrCreate(LastImportedScanDAO.class );
		List<LastImportedScanDAO.LastImportedScanVO> voList = dao.findAll(scanTypePrefixFilter);
		
		// Build structure
		for (LastImportedScanDAO.LastImportedScanVO vo : voList) {
			
			// If two rows share a computer ID and scan type, the later row replaces the earlier
			// one in the inner map. For example, rows (5,"A"), (5,"B") and (7,"A") give {5:{A,B},
			// 7:{A}}.
			if (result.containsKey(vo.getComputerId())) {
				result.get(vo.getComputerId()).put(vo.getScanType(), new LastImportedScanBO(vo));
			} else {
				Map<String,LastImportedScanBO> innerMap = new HashMap<String,LastImportedScanBO> ();
				innerMap.put(vo.getScanType(), new LastImportedScanBO(vo));
				result.put(vo.getComputerId(),innerMap);
			}
			
		}		

		return result;
	}	
	
	public void setComputerId (Long computer_id) {
		vo.setComputerId(computer_id);
	}
	
	public Long getComputerId () {
		return vo.getComputerId();
	}
	
	public void setScanType (String scan_type) {
		vo.setScanType(scan_type);
	}
	
	public String getScanType() {
		return vo.getScanType();
	}
	
	public void setScanTime (Timestamp scan_time) {
		vo.setScanTime(scan_time);
	}
	
	public Timestamp getScanTime() {
		return vo.getScanTime();
	}
	
	public String getSha1() {
		return vo.getSha1();
	}
	
	public void setSha1(String sha1) {
		vo.setSha1(sha1);
	}
}
