-- Functions of schema adm that the SQL of the server calls. DB2 defines them in SQL PL; the DB2
-- stand-in (H2) has no SQL-bodied functions, so each is written here as an H2 function (CREATE ALIAS)
-- in Java, on one line. They do what the callers need:
-- adm.release_to_int(release): a release such as 10.5.0.1 as a number that orders releases
-- (BundlingTagsDAO takes the highest release): up to four dot separated parts, of which the leading
-- digits count, as p1 * 1000000 + p2 * 10000 + p3 * 100 + p4, each later part at most 99; null
-- for null.
CREATE ALIAS adm.release_to_int AS $$ Integer releaseToInt(String release) { if (release == null) return null; String[] parts = release.trim().split("\\.", -1); long value = 0; long[] weights = { 1000000L, 10000L, 100L, 1L }; for (int i = 0; i < 4; i++) { long part = 0; if (i < parts.length) { String p = parts[i].trim(); int n = 0; while (n < p.length() && n < 9 && Character.isDigit(p.charAt(n))) n++; part = n == 0 ? 0 : Long.parseLong(p.substring(0, n)); } if (i > 0) part = Math.min(part, 99); value += part * weights[i]; } return (int) Math.min(value, Integer.MAX_VALUE); } $$;

-- adm.split_qualifier(qualifier, separator): the parts of the qualifier of a PROCESSOR_TYPE measure
-- (vendor, brand, cores per chip and model, separated by BEL, PhysicalProcessor) as one row with
-- the columns vendor, brand, ptype and model; no row for null (HardwareInventoryDAO).
CREATE ALIAS adm.split_qualifier AS $$ java.sql.ResultSet splitQualifier(String qualifier, String separator) { org.h2.tools.SimpleResultSet rs = new org.h2.tools.SimpleResultSet(); for (String column : new String[] { "VENDOR", "BRAND", "PTYPE", "MODEL" }) rs.addColumn(column, java.sql.Types.VARCHAR, 254, 0); if (qualifier == null) return rs; String[] parts = qualifier.split(java.util.regex.Pattern.quote(separator == null || separator.isEmpty() ? String.valueOf((char) 7) : separator), -1); Object[] row = new Object[4]; for (int i = 0; i < 4; i++) row[i] = i < parts.length ? parts[i] : null; rs.addRow(row); return rs; } $$;

-- adm.format_ptype(cores per chip): the processor type shown for a processor that is not in the PVU
-- table: Single-core, Dual-core, Quad-core or Multi-core by the number of cores per chip; 'One Core'
-- when the number is not known.
CREATE ALIAS adm.format_ptype AS $$ String formatPtype(String coresPerChip) { int cores; try { cores = Integer.parseInt(coresPerChip == null ? "" : coresPerChip.trim()); } catch (NumberFormatException e) { return "One Core"; } if (cores <= 0) return "One Core"; if (cores == 1) return "Single-core"; if (cores == 2) return "Dual-core"; if (cores == 4) return "Quad-core"; return "Multi-core"; } $$;
