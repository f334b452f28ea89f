-- Functions of schemas sam and dbo that the SQL of the code calls. On the DB2 stand-in (H2) a function
-- is a Java method that H2 compiles; the Java bodies keep their statements off the line ends, as the
-- migrator ends an SQL statement at a ';' at a line end.

-- A 64-bit hash of a text: the id of a path, file name or version in the dictionaries (adm.paths,
-- adm.file_names, sam.versions). 0 for the empty text; never -2 (not computed yet) or -1.
CREATE ALIAS sam.checksum DETERMINISTIC AS $$
Long checksum(String text) throws Exception {
	if (text == null || text.isEmpty()) { return text == null ? null : 0L; }
	long hash = java.nio.ByteBuffer.wrap(java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))).getLong(); return hash >= -2 && hash <= 0 ? hash + 3 : hash; }
$$;

-- The hash that identifies a software instance: a component on a computer in a path (-1 for the
-- components that are counted once per computer).
CREATE ALIAS sam.instance_hash DETERMINISTIC AS $$
Long instanceHash(Long computerId, Long componentId, Long pathId) throws Exception {
	if (computerId == null || componentId == null || pathId == null) { return null; }
	String key = computerId + ":" + componentId + ":" + pathId; return java.nio.ByteBuffer.wrap(java.security.MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))).getLong(); }
$$;

-- The sort key of a version text: its first four numbers (a.b.c.d), 16 bits each, so that keys
-- compare as the versions do; characters other than digits separate the numbers.
CREATE ALIAS sam.version_to_bigint DETERMINISTIC AS $$
Long versionToBigint(String version) {
	if (version == null) { return null; }
	long key = 0L; int parts = 0; java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+").matcher(version); while (parts < 4 && m.find()) { String digits = m.group().replaceFirst("^0+(?=\\d)", ""); long part = digits.length() > 5 ? 65535L : Math.min(65535L, Long.parseLong(digits)); key = key * 65536L + (parts == 0 ? Math.min(part, 32767L) : part); parts++; }
	while (parts < 4) { key = key * 65536L; parts++; }
	return key; }
$$;

-- The file name that a CIT signature (sam.cit_rules_scd type, text) looks for: the value of its name
-- attribute or element (name="x" or <name>x</name>), else the whole text.
CREATE ALIAS sam.fileNameFromSignature DETERMINISTIC AS $$
String fileNameFromSignature(String type, String text) {
	if (text == null) { return null; }
	java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bname\\s*=\\s*[\"']([^\"']*)[\"']|<name>([^<]*)</name>").matcher(text); if (!m.find()) { return text.trim(); }
	return (m.group(1) != null ? m.group(1) : m.group(2)).trim(); }
$$;

-- The file size that a CIT signature looks for (size="n" or <size>n</size>), -2 when it names none.
CREATE ALIAS sam.fileSizeFromSignature DETERMINISTIC AS $$
Long fileSizeFromSignature(String type, String text) {
	if (text == null) { return -2L; }
	java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bsize\\s*=\\s*[\"']?(\\d+)|<size>\\s*(\\d+)\\s*</size>").matcher(text); return m.find() ? Long.valueOf(m.group(1) != null ? m.group(1) : m.group(2)) : -2L; }
$$;

-- The day the data of an import belongs to: dbo.freeze_date('yyyy-MM-dd HH:mm:ss.SSS') sets it for the
-- session (connection) until dbo.thaw_date(); dbo.get_date() returns it, else the current UTC time.
CREATE ALIAS dbo.freeze_date AS $$
void freezeDate(java.sql.Connection con, String date) throws java.sql.SQLException {
	try (java.sql.PreparedStatement s = con.prepareStatement("CALL SET(@DBO_FROZEN_DATE, CAST(? AS TIMESTAMP))")) { s.setString(1, date); s.execute(); }
}
$$;

CREATE ALIAS dbo.thaw_date AS $$
void thawDate(java.sql.Connection con) throws java.sql.SQLException {
	try (java.sql.Statement s = con.createStatement()) { s.execute("SET @DBO_FROZEN_DATE = NULL"); }
}
$$;

CREATE ALIAS dbo.get_date AS $$
java.sql.Timestamp getDate(java.sql.Connection con) throws java.sql.SQLException {
	try (java.sql.Statement s = con.createStatement(); java.sql.ResultSet rs = s.executeQuery("SELECT CAST(@DBO_FROZEN_DATE AS TIMESTAMP)")) {
		java.sql.Timestamp frozen = rs.next() ? rs.getTimestamp(1) : null; return frozen != null ? frozen : java.sql.Timestamp.valueOf(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)); }
}
$$;
