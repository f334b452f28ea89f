/*
 * Defines the catalog's column vocabulary: each constant pairs a physical column name with a
 * DbColumn.ColumnType and, for key columns, the schema-qualified table that the key refers to.
 * CatalogTable builds its column lists from these constants, so a column's role is fixed by the
 * constant chosen rather than by the table. Where one physical column plays different roles, two
 * constants share the name, as with name, type and expected, and each table picks the variant it
 * needs.
 */
package com.ibm.license.mgmt.core.tools.merger.core.tables.catalog;

import com.ibm.license.mgmt.core.tools.merger.core.tables.DbColumn;

import java.util.Optional;

public enum CatalogColumn implements DbColumn {

  ChildOperator("child_operator", ColumnType.ValueColumn),
  ClassName("class_name", ColumnType.ValueColumn),
  Confidence("confidence", ColumnType.ValueColumn),
  Contact("contact", ColumnType.ValueColumn),
  CreatedAt("created_at", ColumnType.Other),
  DefinitionSourceId("definition_source_id", ColumnType.ForeignKey, "sam.definition_sources"),
  DefinitionSourceRemoteId("definition_source_remote_id", ColumnType.ValueColumn),
  Depth("depth", ColumnType.ValueColumn),
  Description("description", ColumnType.TextValueColumn),
  DiscoverableGuid("discoverable_guid", ColumnType.ValueColumn),
  EditedAt("edited_at", ColumnType.Other),
  Expected("expected", ColumnType.ValueColumn),
  /**
   * Same physical column as Expected but typed Persistent; UnixPackageRules lists this one, while
   * RegistryRules lists Expected.
   */
  ExpectedPersistent("expected", ColumnType.Persistent),
  Field("field", ColumnType.Persistent),
  FileNameId("file_name_id", ColumnType.Other),
  FileSize("file_size", ColumnType.Other),
  Guid("guid", ColumnType.Persistent),
  Identifier("identifier", ColumnType.ValueColumn),
  IndexSha1("index_sha1", ColumnType.Persistent),
  IsComponent("is_component", ColumnType.ValueColumn),
  IsDiscovery("is_discovery", ColumnType.ValueColumn),
  IsIbm("is_ibm", ColumnType.Other),
  IsUsage("is_usage", ColumnType.ValueColumn),
  Key("key", ColumnType.ValueColumn),
  Name("name", ColumnType.TextValueColumn),
  /**
   * Shares its column name with Name, which is a TextValueColumn in several tables; only
   * UnixPackageRules lists this Persistent variant.
   */
  NamePersistent("name", ColumnType.Persistent),
  Note("note", ColumnType.ValueColumn),
  Organization("organization", ColumnType.ValueColumn),
  ParentGuid("parent_guid", ColumnType.ValueColumn),
  /**
   * The only nullable key, and it refers to sam.signatures, the very table it sits in, so a
   * signature row may have no parent or point at another signature.
   */
  ParentId("parent_id", ColumnType.NullableForeignKey, "sam.signatures"),
  Path("path", ColumnType.ValueColumn),
  PlatformId("platform_id", ColumnType.ForeignKey, "sam.platforms"),
  PlatformRemoteId("platform_remote_id", ColumnType.ValueColumn),
  PublisherGuid("publisher_guid", ColumnType.ValueColumn),
  PublisherId("publisher_id", ColumnType.ForeignKey, "sam.publishers"),
  PvuType("pvu_type", ColumnType.ValueColumn),
  Release("release", ColumnType.TextValueColumn),
  RemoteId("remote_id", ColumnType.Persistent),
  RootGuid("root_guid", ColumnType.Persistent),
  SignatureGuid("signature_guid", ColumnType.Persistent),
  SignatureId("signature_id", ColumnType.ForeignKey, "sam.signatures"),
  SinkGuid("sink_guid", ColumnType.ValueColumn),
  Size("size", ColumnType.ValueColumn),
  SoftwareComponentId("software_component_id", ColumnType.ForeignKey, "sam.software_components"),
  SoftwareTitleGuid("software_title_guid", ColumnType.ValueColumn),
  SoftwareTitleId("software_title_id", ColumnType.ForeignKey, "sam.software_titles"),
  SoftwareTitleReleaseId(
      "software_title_release_id", ColumnType.ForeignKey, "sam.software_title_releases"),
  SoftwareTitleVersionGuid("software_title_version_guid", ColumnType.ValueColumn),
  SoftwareTitleVersionId(
      "software_title_version_id", ColumnType.ForeignKey, "sam.software_title_versions"),
  SourceGuid("source_guid", ColumnType.ValueColumn),
  Text("text", ColumnType.ValueColumn),
  Type("type", ColumnType.ValueColumn),
  /**
   * CitRules lists Type as a value column, while UnixPackageRules uses this Persistent variant of
   * the same type column.
   */
  TypePersistent("type", ColumnType.Persistent),
  Value("value", ColumnType.ValueColumn),
  Vendor("vendor", ColumnType.ValueColumn),
  Version("version", ColumnType.ValueColumn),
  Website("website", ColumnType.ValueColumn);

  private final String name;
  private final DbColumn.ColumnType type;
  /**
   * Empty for constants built with the two-argument constructor; present for every ForeignKey and
   * NullableForeignKey constant, since each of those passes a third argument.
   */
  private final Optional<String> foreignTable;

  CatalogColumn(String name, DbColumn.ColumnType type) {
    this.name = name;
    this.type = type;
    this.foreignTable = Optional.empty();
  }

  CatalogColumn(String name, DbColumn.ColumnType type, String foreignTable) {
    this.name = name;
    this.type = type;
    this.foreignTable = Optional.of(foreignTable);
  }

  @Override
  public String columnName() {
    return this.name;
  }

  @Override
  public DbColumn.ColumnType type() {
    return this.type;
  }

  /**
   * Uses Optional.get, so it throws NoSuchElementException for any constant without a foreign
   * table; ask only key columns, for example PlatformId, which yields sam.platforms.
   */
  @Override
  public String foreignTable() {
    return this.foreignTable.get();
  }

  /**
   * Gives the column name rather than the constant name, so concatenating ClassName into a string
   * yields class_name.
   */
  @Override
  public String toString() {
    return this.name;
  }
}
