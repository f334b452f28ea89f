package com.ibm.license.mgmt.bl.catalog;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.CurrentPartNumbersDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * BO for current part numbers.
 */
public class CurrentPartNumbersBO extends BO {
  /** The COPYRIGHT. */
  static final String COPYRIGHT = Copyright.COPYRIGHT;

  /**
   * Builds one VO per string, in list order, all with the same report group id.
   */
  private List<DAO.PersistentVO> stringListToVOList(List<String> list, Long computerGroupId) {
    List<DAO.PersistentVO> partNumbers = new ArrayList<DAO.PersistentVO>();
    for (Iterator<String> itr = list.iterator(); itr.hasNext();) {
      String item = itr.next();
      CurrentPartNumbersDAO.CurrentPartNumberVO vo = new CurrentPartNumbersDAO.CurrentPartNumberVO();
      vo.setPartNumber(item);
      vo.setReportGroupId(computerGroupId);
      partNumbers.add(vo);
    }
    return partNumbers;
  }

  /**
   * Save part numbers.
   * @param pns the part numbers; those already stored are removed from this list
   * @param computerGroupId the computer group id
   * @throws SlmException the SLM exception
   */
  public void savePartNumberList(List<String> pns, Long computerGroupId) throws SlmException {
    CurrentPartNumbersDAO dao =
        (CurrentPartNumbersDAO) DAOFactory.getOrCreate(CurrentPartNumbersDAO.class);

    List<CurrentPartNumbersDAO.CurrentPartNumberVO> currentpartNumbers =
        dao.loadCurrentPNsForReportGroup(computerGroupId);

    List<String> pnsToUpdate = new ArrayList<String>();

    for (CurrentPartNumbersDAO.CurrentPartNumberVO vo : currentpartNumbers) {
      String pn = vo.getPartNumber();
      // This removes matching entries from the caller's list. Afterwards pns holds only part
      // numbers not yet stored. remove drops one occurrence only, so a duplicate in pns survives
      // and is inserted. For example, pns [A,B,C] with stored [B,D] gives inserts A,C and an
      // update for B. D is left untouched.
      if (pns.remove(pn)) {
        pnsToUpdate.add(pn);
      }
    }

    // Both calls are skipped on an empty list, so an empty pns issues no insert.
    if (pns.size() > 0) {
      dao.insertAll(stringListToVOList(pns, computerGroupId));
    }

    if (pnsToUpdate.size() > 0) {
      dao.updateLastModified(pnsToUpdate, computerGroupId);
    }
  }

  /**
   * Removes the current part numbers for computer group.
   * @param computerGroupId the computer group id
   * @throws SlmException
   */
  public void removeCurrentPartNumbersForComputerGroup(Long computerGroupId) throws SlmException {
    CurrentPartNumbersDAO dao =
        (CurrentPartNumbersDAO) DAOFactory.getOrCreate(CurrentPartNumbersDAO.class);
    dao.clearPartNumberTable(computerGroupId);
  }

}
