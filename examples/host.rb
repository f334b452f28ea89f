# Does the part of the product's Rails host (not in this repository) that the Java code needs:
# binds the DB2 stand-in under the JNDI name, migrates the schema and passes one call through.
#   java -cp target/classes:$(cat target/classpath.txt) org.jruby.Main examples/host.rb migrate
require 'java'

java.lang.System.setProperty('java.naming.factory.initial', 'org.osjava.sj.MemoryContextFactory')
java.lang.System.setProperty('org.osjava.sj.jndi.shared', 'true')
JNDI_NAME = 'jdbc/ilmtDatabaseConnection'
data_source = Java::ComIbmDb2Jcc::DB2SimpleDataSource.new
data_source.setDatabaseName(ENV['SLM_DATABASE'] || 'SLMDB')
javax.naming.InitialContext.new.bind(JNDI_NAME, data_source)

core = Java::ComIbmIlmtCore::ILMTCore
core.setupDatabaseJNDIString(JNDI_NAME)
core.setupMigrators(ENV['SLM_SCHEMA_PATH'] || File.expand_path('../src/main/resources/db', __dir__))

case ARGV.shift
when 'migrate'
  core.migrateDatabase
  puts "schema current: #{core.isSchemaCurrent}"
else
  abort 'usage: host.rb migrate'
end
