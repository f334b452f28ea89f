package com.ibm.license.mgmt.bl.catalog;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * BO for SoftwareTitleReleases.
 */
public class SoftwareTitleReleasesBO {

  /** The vo. */
  private SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO vo;

  /**
   * Instantiates a new SoftwareTitle Release bo.
   */
  public SoftwareTitleReleasesBO() {
    // Start from an empty VO so that every getter has a target.
    vo = new SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO();
  }

  /**
   * Instantiates a new Software Title Release bo.
   * @param vo the vo
   */
  public SoftwareTitleReleasesBO(SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO vo) {
    // The given VO is held by reference, not copied. Setters on this BO change that same object,
    // and a null vo makes every accessor throw.
    this.vo = vo;
  }

  /**
   * @param name the title name
   * @param release the release
   * @return List of BOs found by the dao for the given name and release
   * @throws SlmException
   */
  public static List<SoftwareTitleReleasesBO> findByNameAndRelease(String name, String release) throws SlmException {
    SoftwareTitleReleasesDAO softwareTitleReleasesDAO =
    (SoftwareTitleReleasesDAO) DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);

    // One BO is wrapped per VO in the order the DAO returns them. If nothing matches, the list is
    // empty.
    List<SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO> all = softwareTitleReleasesDAO.findByNameAndRelease(name, release);
    List<SoftwareTitleReleasesBO> result = new ArrayList<SoftwareTitleReleasesBO>();
    for (SoftwareTitleReleasesDAO.SoftwareTitleReleasesVO vo : all){
      result.add(new SoftwareTitleReleasesBO(vo));
    }
    return result;
  }
  
  /**
   * @return unique software title id the current Software Title Release belongs to
   * @throws SlmException
   */
  public long getTitleId() throws SlmException {
    SoftwareTitleReleasesDAO softwareTitleReleasesDAO =
    (SoftwareTitleReleasesDAO) DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);
    
    // The title id is resolved through the DAO on every call. It is not cached in the VO, so
    // repeated calls query again.
    return softwareTitleReleasesDAO.getTitleId(vo);
  }

  /**
   * Gets the software title version id.
   * @return the software title version id
   */
  public Long getSoftwareTitleVersionId() {
    return vo.getSoftwareTitleVersionId();
  }

  /**
   * Sets the software title version id.
   * @param softwareTitleVersionId the new software title version id
   */
  public void setSoftwareTitleVersionId(Long softwareTitleVersionId) {
    // All setters only change the wrapped VO in memory. Nothing is persisted by this class.
    vo.setSoftwareTitleVersionId(softwareTitleVersionId);
  }

  /**
   * Gets the software title version guid.
   * @return the software title version guid
   */
  public String getSoftwareTitleVersionGuid() {
    return vo.getSoftwareTitleVersionGuid();
  }

  /**
   * Sets the software title version guid.
   * @param setSoftwareTitleVersionGuid the new software title version guid
   */
  public void setSoftwareTitleVersionGuid(String setSoftwareTitleVersionGuid) {
    vo.setSoftwareTitleVersionGuid(setSoftwareTitleVersionGuid);
  }

  /**
   * Gets the definition source id.
   * @return the definition source id
   */
  public long getDefinitionSourceId() {
    return vo.getDefinitionSourceId();
  }

  /**
   * Sets the definition source id.
   * @param definitionSourceId the new definition source id
   */
  public void setDefinitionSourceId(long definitionSourceId) {
    vo.setDefinitionSourceId(definitionSourceId);
  }

  /**
   * Gets the definition source remote id.
   * @return the definition source remote id
   */
  public long getDefinitionSourceRemoteId() {
    return vo.getDefinitionSourceRemoteId();
  }

  /**
   * Sets the definition source remote id.
   * @param definitionSourceRemoteId the new definition source remote id
   */
  public void setDefinitionSourceRemoteId(long definitionSourceRemoteId) {
    vo.setDefinitionSourceRemoteId(definitionSourceRemoteId);
  }

  /**
   * Gets the created at.
   * @return the created at
   */
  public Timestamp getCreatedAt() {
    return vo.getCreatedAt();
  }

  /**
   * Sets the created at.
   * @param createdAt the new created at
   */
  public void setCreatedAt(Timestamp createdAt) {
    vo.setCreatedAt(createdAt);
  }

  /**
   * Gets the edited at.
   * @return the edited at
   */
  public Timestamp getEditedAt() {
    return vo.getEditedAt();
  }

  /**
   * Sets the edited at.
   * @param editedAt the new edited at
   */
  public void setEditedAt(Timestamp editedAt) {
    vo.setEditedAt(editedAt);
  }

  /**
   * Gets the valid from.
   * @return the valid from
   */
  public Timestamp getValidFrom() {
    return vo.getValidFrom();
  }

  /**
   * Sets the valid from.
   * @param validFrom the new valid from
   */
  public void setValidFrom(Timestamp validFrom) {
    vo.setValidFrom(validFrom);
  }

  /**
   * Gets the valid to.
   * @return the valid to
   */
  public Timestamp getValidTo() {
    return vo.getValidTo();
  }

  /**
   * Sets the valid to.
   * @param validTo the new valid to
   */
  public void setValidTo(Timestamp validTo) {
    vo.setValidTo(validTo);
  }

  /**
   * Gets the name.
   * @return the name
   */
  public String getName() {
    return vo.getName();
  }

  /**
   * Sets the name.
   * @param name the new name
   */
  public void setName(String name) {
    vo.setName(name);
  }

  /**
   * Gets the release.
   * @return the release
   */
  public String getRelease() {
    return vo.getRelease();
  }

  /**
   * Sets the release.
   * @param release the new release
   */
  public void setRelease(String release) {
    vo.setRelease(release);
  }

  /**
   * Gets the identifier.
   * @return the identifier
   */
  public String getIdentifier() {
    return vo.getIdentifier();
  }

  /**
   * Sets the identifier.
   * @param identifier the new identifier
   */
  public void setIdentifier(String identifier) {
    vo.setIdentifier(identifier);
  }

  /**
   * Gets the description.
   * @return the description
   */
  public String getDescription() {
    return vo.getDescription();
  }

  /**
   * Sets the description.
   * @param description the new description
   */
  public void setDescription(String description) {
    vo.setDescription(description);
  }

  /**
   * Returns OID of this bo.
   */
  public long getOid() {
    // Identity comes from the wrapped VO; this BO has no id of its own.
    return vo.getOid();
  }

  /**
   * Gets last modified stamp.
   */
  public Date getLastModified() {
    return vo.getLastModified();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // The output depends entirely on the wrapped VO's own toString.
    return "SoftwareTitleReleasesBO [vo=" + vo + "]";
  }

}
