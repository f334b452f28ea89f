/*
 * Lists the catalog tables, each with its table name and an ordered list of CatalogColumn
 * constants that fix which columns exist and what role each plays. Every table reports Schema.SAM
 * and TableType.SlowlyChanging, so the constants differ only in name and columns. Foreign-key
 * columns tie the tables together, from definition sources and publishers down through titles,
 * versions and releases, and from platforms to signatures and on to the rule tables.
 */
package com.ibm.license.mgmt.core.tools.merger.core.tables.catalog;

import com.ibm.license.mgmt.core.tools.merger.core.tables.DbColumn;
import com.ibm.license.mgmt.core.tools.merger.core.tables.DbTable;
import com.ibm.license.mgmt.core.tools.merger.core.tables.Schema;
import com.ibm.license.mgmt.core.tools.merger.core.tables.TableType;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Tables in the catalog DB.
 * </p>
 */
public enum CatalogTable implements DbTable {

  /**
   * Every foreign-key column in the tables below refers to a table declared above it, apart from
   * ParentId in Signatures, which refers back to signatures itself.
   */
  DefinitionSources(
      "definition_sources",
      CatalogColumn.Name,
      CatalogColumn.RemoteId,
      CatalogColumn.Contact,
      CatalogColumn.Organization,
      CatalogColumn.Description),
  Publishers(
      "publishers",
      CatalogColumn.DefinitionSourceId,
      CatalogColumn.DefinitionSourceRemoteId,
      CatalogColumn.Guid,
      CatalogColumn.Name,
      CatalogColumn.Website,
      CatalogColumn.CreatedAt,
      CatalogColumn.EditedAt),
  SoftwareTitles(
      "software_titles",
      CatalogColumn.PublisherId,
      CatalogColumn.DefinitionSourceId,
      CatalogColumn.Guid,
      CatalogColumn.PublisherGuid,
      CatalogColumn.DefinitionSourceRemoteId,
      CatalogColumn.IsComponent,
      CatalogColumn.Name,
      CatalogColumn.Description,
      CatalogColumn.IsIbm,
      CatalogColumn.CreatedAt,
      CatalogColumn.EditedAt),
  SoftwareTitleVersions(
      "software_title_versions",
      CatalogColumn.Guid,
      CatalogColumn.SoftwareTitleId,
      CatalogColumn.SoftwareTitleGuid,
      CatalogColumn.DefinitionSourceId,
      CatalogColumn.DefinitionSourceRemoteId,
      CatalogColumn.IsComponent,
      CatalogColumn.Name,
      CatalogColumn.Version,
      CatalogColumn.Identifier,
      CatalogColumn.Description,
      CatalogColumn.IsIbm,
      CatalogColumn.CreatedAt,
      CatalogColumn.EditedAt),
  SoftwareTitleReleases(
      "software_title_releases",
      CatalogColumn.Guid,
      CatalogColumn.SoftwareTitleVersionId,
      CatalogColumn.SoftwareTitleVersionGuid,
      CatalogColumn.DefinitionSourceId,
      CatalogColumn.DefinitionSourceRemoteId,
      CatalogColumn.Name,
      CatalogColumn.Release,
      CatalogColumn.IsComponent,
      CatalogColumn.Identifier,
      CatalogColumn.Description,
      CatalogColumn.IsIbm,
      CatalogColumn.CreatedAt,
      CatalogColumn.EditedAt),
  SoftwareComponents(
      "software_components",
      CatalogColumn.Guid,
      CatalogColumn.PublisherGuid,
      CatalogColumn.RootGuid,
      CatalogColumn.PublisherId,
      CatalogColumn.DefinitionSourceId,
      CatalogColumn.DefinitionSourceRemoteId,
      CatalogColumn.Name,
      CatalogColumn.Release,
      CatalogColumn.Identifier,
      CatalogColumn.Description,
      CatalogColumn.IsIbm,
      CatalogColumn.CreatedAt,
      CatalogColumn.EditedAt),
  Discoverables(
      "discoverables",
      CatalogColumn.Guid,
      CatalogColumn.ClassName,
      CatalogColumn.IsIbm),
  /**
   * Links software through SourceGuid and SinkGuid, which are plain value columns, so no foreign
   * key ties these rows to other tables.
   */
  SoftwareRelationships(
      "software_relationships",
      CatalogColumn.Guid,
      CatalogColumn.SourceGuid,
      CatalogColumn.SinkGuid,
      CatalogColumn.PvuType,
      CatalogColumn.Description,
      CatalogColumn.CreatedAt,
      CatalogColumn.EditedAt),
  Platforms(
      "platforms",
      CatalogColumn.Name,
      CatalogColumn.RemoteId),
  Signatures(
      "signatures",
      CatalogColumn.Guid,
      CatalogColumn.Confidence,
      CatalogColumn.ChildOperator,
      CatalogColumn.PlatformId,
      CatalogColumn.PlatformRemoteId,
      CatalogColumn.ParentId,
      CatalogColumn.ParentGuid,
      CatalogColumn.DiscoverableGuid,
      CatalogColumn.DefinitionSourceId,
      CatalogColumn.DefinitionSourceRemoteId,
      CatalogColumn.IsDiscovery,
      CatalogColumn.IsUsage,
      CatalogColumn.Depth,
      CatalogColumn.CreatedAt,
      CatalogColumn.EditedAt),
  /**
   * This table and each of the four rule tables after it carry both SignatureGuid, typed
   * Persistent, and SignatureId, a foreign key to sam.signatures.
   */
  CitRules(
      "cit_rules",
      CatalogColumn.SignatureGuid,
      CatalogColumn.SignatureId,
      CatalogColumn.FileNameId,
      CatalogColumn.FileSize,
      CatalogColumn.Type,
      CatalogColumn.Note,
      CatalogColumn.Text,
      CatalogColumn.Guid),
  FileRules(
      "file_rules",
      CatalogColumn.SignatureGuid,
      CatalogColumn.Name,
      CatalogColumn.Path,
      CatalogColumn.Size,
      CatalogColumn.Version,
      CatalogColumn.IndexSha1,
      CatalogColumn.SignatureId),
  FilterRules(
      "filter_rules",
      CatalogColumn.SignatureGuid,
      CatalogColumn.Name,
      CatalogColumn.Version,
      CatalogColumn.Vendor,
      CatalogColumn.PlatformRemoteId,
      CatalogColumn.IndexSha1,
      CatalogColumn.SignatureId),
  RegistryRules(
      "registry_rules",
      CatalogColumn.SignatureGuid,
      CatalogColumn.Key,
      CatalogColumn.Value,
      CatalogColumn.Expected,
      CatalogColumn.IndexSha1,
      CatalogColumn.SignatureId),
  /**
   * Unlike the other rule tables, this one uses the Persistent variants of name, expected and
   * type, so every column here except SignatureId is Persistent.
   */
  UnixPackageRules(
      "unix_package_rules",
      CatalogColumn.SignatureGuid,
      CatalogColumn.NamePersistent,
      CatalogColumn.Field,
      CatalogColumn.ExpectedPersistent,
      CatalogColumn.TypePersistent,
      CatalogColumn.IndexSha1,
      CatalogColumn.SignatureId);

  private final String tableName;
  /**
   * Set by the field initializer and never by the constructor, so every constant gets the same
   * schema.
   */
  private final Schema defaultSchema = Schema.SAM;
  private final List<DbColumn> columns;

  CatalogTable(String tableName, DbColumn... columns) {
    this.tableName = tableName;
    // Arrays.asList wraps the varargs array in a fixed-size list whose order follows the argument
    // order; columns() returns this same list, so a set call by one caller is seen by all, and add
    // or remove throws UnsupportedOperationException.
    this.columns = Arrays.asList(columns);
  }

  @Override
  public String tableName() {
    return this.tableName;
  }

  @Override
  public Schema schema() {
    return this.defaultSchema;
  }

  @Override
  public List<DbColumn> columns() {
    return this.columns;
  }

  @Override
  public TableType type() {
    // Constant for every table, unlike tableName and columns, which come from the constructor.
    return TableType.SlowlyChanging;
  }
}
