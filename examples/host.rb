# Does the part of the product's Rails host (not in this repository) that the Java code needs:
# binds the DB2 stand-in under the JNDI name, sets up ILMTCore and migrates the schema, defines the
# Ruby callbacks the Java code invokes, and passes one call from its command line through:
#   java -cp target/classes:$(cat target/classpath.txt) org.jruby.Main examples/host.rb COMMAND [ARGS]
# COMMAND: migrate | core-init | etl CONFIG_FILE | crc CONTROLLER_TYPE [KEY=VALUE ...]
#          | add-metric PRODUCT_ID METRIC_ID | merge-catalog [FREEZE_DATE]
require 'java'

java.lang.System.setProperty('java.naming.factory.initial', 'org.osjava.sj.MemoryContextFactory')
java.lang.System.setProperty('org.osjava.sj.jndi.shared', 'true')
JNDI_NAME = 'jdbc/ilmtDatabaseConnection'
data_source = Java::ComIbmDb2Jcc::DB2SimpleDataSource.new
data_source.setDatabaseName(ENV['SLM_DATABASE'] || 'SLMDB')
javax.naming.InitialContext.new.bind(JNDI_NAME, data_source)

# Plain stand-ins for the Rails models the Java code calls through RubyRunner.
module SAM
  class ScannerConfiguration
    def self.fixlets_site_name
      'IBM License Reporting'
    end
  end

  class SharedDiskLifecycle
    def self.add_share_on_computer_importlog(share_id, computer_id, logger)
      puts "shared disk #{share_id}: scan added on computer #{computer_id}"
      true
    end

    def self.delete_share_on_computer_importlog(share_id, computer_id, logger)
      puts "shared disk #{share_id}: scan removed from computer #{computer_id}"
      true
    end

    def self.restart_scan_on_all_servers(logger = nil)
      puts 'shared disks: scans restarted on all servers'
      true
    end

    def self.check_and_restart_scan_on_all_servers_importlog(logger)
      puts 'shared disks: scans checked and restarted on all servers'
      true
    end
  end
end

# The request the Rails controllers hand to the controller types that take one: its parameters and
# attributes, the HTTP method SLM_HTTP_METHOD names, no headers.
class MinimalRequest
  include Java::JavaxServletHttp::HttpServletRequest

  def initialize(method, params)
    @method = method
    @params = params
    @attributes = {}
  end

  def getMethod = @method
  def getLocale = java.util.Locale::US
  def getParameter(name) = @params.getFirst(name)
  def getParameterMap = java.util.HashMap.new(@params.to_h { |k, v| [k, v.to_java(:string)] })
  def getHeaders(_name) = java.util.Collections.emptyEnumeration
  def getHeader(_name) = nil
  def getAttribute(name) = @attributes[name]
  def setAttribute(name, value) = @attributes[name] = value

  def method_missing(*) = nil
  def respond_to_missing?(*) = true
end

core = Java::ComIbmIlmtCore::ILMTCore
core.setupDatabaseJNDIString(JNDI_NAME)
core.setupMigrators(ENV['SLM_SCHEMA_PATH'] || File.expand_path('../src/main/resources/db', __dir__))

command = ARGV.shift
# the host starts the import core once at start-up, on a migrated database
Java::ComIbmLicenseMgmtEtlIlmtCore::ILMTCoreRunner.initialize unless command == 'migrate'

case command
when 'migrate'
  core.migrateDatabase
  puts "schema current: #{core.isSchemaCurrent}"
when 'core-init'
  Java::ComIbmLicenseMgmtEtlIlmtCore::ILMTCoreRunner.printVersion
  puts 'ILMT core initialized'
when 'crc'
  type = ARGV.shift
  params = Java::ComIbmLicenseMgmtRest::MultivaluedHashMap.new
  ARGV.each { |pair| key, value = pair.split('=', 2); params.add(key, value) }
  controller = Java::ComIbmLicenseMgmtRest::ContainerResourceController.new
  response = if ENV['SLM_HTTP_METHOD']
               controller.getResource(type, params, MinimalRequest.new(ENV['SLM_HTTP_METHOD'], params))
             else
               controller.getResource(type, params, 'en')
             end
  headers = response&.getMetadata&.map { |name, values| "[#{name}: #{values.to_a.join(', ')}] " }&.join
  puts response ? "#{response.getStatus} #{headers}#{response.getEntity}" : "no answer for controller type #{type}"
when 'etl'
  controller = Java::ComIbmLicenseMgmtRest::ContainerResourceController.new
  response = controller.getResource('SAM::ETL_LAUNCH', File.read(ARGV.shift))
  puts "launch: #{response.getStatus} #{response.getEntity}"
  status = controller.getResource('SAM::ETL_STATUS')
  puts "status: #{status.getStatus} #{status.getEntity}"
when 'add-metric'
  core.addProductMetric(ARGV.shift, ARGV.shift)
  puts 'metric added'
when 'merge-catalog'
  puts "catalog merge: #{Java::ComIbmLicenseMgmtCoreToolsMerger::CatalogMerger.merge(ARGV.shift || Time.now.strftime('%Y-%m-%d %H:%M:%S'))}"
else
  abort 'usage: host.rb migrate | core-init | etl CONFIG_FILE | crc CONTROLLER_TYPE [KEY=VALUE ...] | ' \
        'add-metric PRODUCT_ID METRIC_ID | merge-catalog [FREEZE_DATE]'
end
