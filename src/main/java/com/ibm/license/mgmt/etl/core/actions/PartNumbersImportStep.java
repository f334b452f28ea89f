package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.bl.catalog.CurrentPartNumbersBO;
import com.ibm.license.mgmt.bl.sam.PartNumbersMatchedBO;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.CurrentPartNumbersDAO;
import com.ibm.license.mgmt.dao.catalog.PartNumbersImportsDAO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.zip.ZipUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.Connection;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * PartNumbersImportStep.java
 * This step processes the pending part number imports and saves the imported part numbers.
 * For each pending import record it reads the part numbers file (or the supplied file content),
 * validates the part numbers and calls the business logic to save them.
 */
public class PartNumbersImportStep extends AbstractEtlReadUncommitedAction {

	/**
	 * Parameter key name; it is not read anywhere in this class.
	 */
	public static final String UPLOAD_WITHOUT_OVERWRITE = "upload_without_overwrite";
	
	private static final long serialVersionUID = 7111022449486897009L;

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASSNAME = PartNumbersImportStep.class.getSimpleName();

	/**
	 * Characters below the space character are control characters, and isValid rejects any part
	 * number that contains one.
	 */
	private static final char ASCII_FIRST_VALUE = ' ';

	/* Maximal length of a single part number. */
	private static final int MAX_PARTNUM_LEN = 20;

	/**
	 * isValid uses this to reject any character outside US-ASCII. Each instance keeps its own
	 * encoder because a CharsetEncoder must not be used from several threads at once.
	 */
	private CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

	/**
	 * When set, this content is imported instead of the file. doAction resets it to null after
	 * every pending record, whether the record succeeds or fails, so it applies to one record at
	 * most.
	 */
	private String partNumberFileString = null; 

	/**
	 * The absolute path of the part numbers file containing the imported part numbers.
	 */
	private static final String PART_NUMBERS_FILE = System.getProperty("user.dir")
			+ File.separator + "data" + File.separator + "sam"
			+ File.separator + "purchased_part_numbers";

    public String getPartNumberFileString() {
		return partNumberFileString;
	}

	public void setPartNumberFileString(String partNumberFileString) {
		this.partNumberFileString = partNumberFileString;
	}
	
    /**
     * Each pending record is read, parsed, saved, rematched and committed. Then the cache is
     * refreshed, the record is closed as successful, audit action 23 is written, and a second
     * commit follows. On any failure the work is rolled back, the record is closed as failed,
     * audit action 24 is written and committed, and the exception is rethrown. That stops the
     * remaining records and runstats.
     */
    @Override
    public void doAction() throws SlmException {
        LT.entry(CLASSNAME, "doAction");
        PartNumbersImportsDAO dao = DAOFactory.getOrCreate(PartNumbersImportsDAO.class);
        List<PartNumbersImportsDAO.PartNumbersImportsVO> toImport = dao.findListOfPendingImportsIds();
        if (toImport.size() > 0) {
            for (PartNumbersImportsDAO.PartNumbersImportsVO vo : toImport) {
            	try {
	                CurrentPartNumbersBO pnBO = new CurrentPartNumbersBO();
	                // Example: computer group 5 reads
	                // "<user.dir>/data/sam/purchased_part_numbers_5.csv".
	                File file = new File(PART_NUMBERS_FILE + "_" + vo.getComputerGroupId() + ".csv");
	                if (!file.exists() && partNumberFileString == null) {
	                	// Only computer group 0 falls back to the file with no group suffix,
	                	// purchased_part_numbers.csv.
	                	if (vo.getComputerGroupId() != 0){
	            			LT.error("Part Numbers file with fileName: " + PART_NUMBERS_FILE 
	             					+ "_" + vo.getComputerGroupId() + ".csv does not exist");
	            			throw new SlmException ("CODIF8127E");
	                	}
	                	else {
	                		// let's check for the all scopes case
	                		file = new File(PART_NUMBERS_FILE + ".csv");
			                if (!file.exists()) {
		            			LT.error("Part Numbers file with fileName: " + PART_NUMBERS_FILE 
		 		            					+ "_" + vo.getComputerGroupId() + ".csv does not exist");
		            			throw new SlmException ("CODIF8127E");
			                }
	                	}
	                }
	                // Supplied content takes precedence; the file is read only when no content was
	                // set.
	                if (partNumberFileString == null) {
		                partNumberFileString = fillStringFromCsvFile(file);
	                }	                          
	                
					LT.trace(CLASSNAME, "execute",
							"Creating a new CurrentPartNumbersBOobject.");
					List<String> partNumbers;
				    partNumbers = stringToPartNumberList(partNumberFileString);
	                try {
	    				// The save, the matched-table update and the commit come before the
	    				// delete, so a failed import leaves the file on disk.
	    				pnBO.savePartNumberList(partNumbers, vo.getComputerGroupId());
	    				PartNumbersMatchedBO.updateTable();
	    				commitData();
	    			    // When the content was supplied the file may not exist; File.delete then
	    			    // just returns false.
	    			    file.delete();
	                } catch (SlmException slme) {
	                	LT.error("doAction", slme);
	                	throw slme;
	                } catch (Exception exc) {
	                	// catch-all just to be sure
	                	LT.error("doAction", exc);
	                	// Any other exception is logged and replaced by CODDB3013E; the original
	                	// is not passed on.
	                	throw new SlmException("CODDB3013E");
	                } 
	                                    
                    // These steps run after the data commit, and the second commit below makes
                    // them durable together.
                    CurrentPartNumbersDAO.refreshCurrentPartNumbersCache(vo.getComputerGroupId());
                    dao.closePendingRecord (vo, true);
                    updateAuditTtrailAfterImport(vo, 23);
                            	
					ControlBO.setValue("PN_RECENTLY_IMPORTED","true");
					commitData();		
                            
					LT.exit(CLASSNAME, "doAction");
            	} catch (Exception e) {
            		// Rolls back the uncommitted work of this record. The failed status and audit
            		// entry are then committed separately, so the record is no longer pending.
            		rollbackData();
            		// set status to something else, not to loop
            		dao.closePendingRecord (vo, false);
            		updateAuditTtrailAfterImport(vo, 24);
            		commitData();
            		throw e;
            	} finally {
            		// just to be sure
            		partNumberFileString = null;
            	}
            }
            
 			// Runs once, after every pending record has been imported.
 			runstats();

                             
        } else {
            LT.debug("doAction", "There is no Part Numbers to import");
        } 
        LT.exit(CLASSNAME, "doAction");
    }

    /**
     * Uses the connection of the current transaction and commits afterwards.
     */
    private void runstats() throws SlmException {
       	DatabaseTransaction tr = (DatabaseTransaction) TransactionManagerFactory
						.getTransactionManager().getTransaction();
       	Connection con = tr.getConnection();
		DBUtility.runRunstatsOnTable(con, "adm.current_part_numbers");			
		commitData();
   }
    
	
	/**
	 * Updates the audit trails, after an import operation.
	 * 
	 * @param vo -
	 *            the pending import record, containing the details of the import action.
	 * @param auditTrailAction -
	 *            the audit trail action to be performed.
	 * @throws SlmException -
	 *             thrown if the operation fails.
	 */
	void updateAuditTtrailAfterImport(PartNumbersImportsDAO.PartNumbersImportsVO vo,
                                      int auditTrailAction)
			throws SlmException {
		LT.entry(CLASSNAME, "updateAuditTtrailAfterImport"
				+ ",acionString=" + vo.getAction()
				+ ",for computerGroup:" + vo.getComputerGroupId()
				+ ",auditTrailActionId=" + auditTrailAction
				);

		// update Audit trails regardless of the status of the import
		AuditTrailsDAO auditTrailsDAO = DAOFactory
				.getOrCreate(AuditTrailsDAO.class);
		auditTrailsDAO.insertCommon(vo.getUserId(), 
				vo.getComputerGroupId(), 
				AuditTrailsDAO.TargetType.COMPUTER_GROUP, 
				auditTrailAction,
				vo.getComputerGroupName(),
				null,
				null,
				null,
				null);

		LT.exit(CLASSNAME, "updateAuditTtrailAfterImport");
	}

	/**
	 * Reads the whole file into memory. Names ending in "zip" or "ZIP" are decompressed and
	 * decoded with the platform default charset; all others are decoded as UTF-8.
	 */
	protected String fillStringFromCsvFile(File fileName) throws SlmException {
		LT.entry(CLASSNAME, "fillStringFromCsvFile");
	
		FileInputStream fis=null;
		boolean exc=false;
		String fileString = null;
		try {
			fis = new FileInputStream(fileName);
			byte[] bytes;
			bytes = new byte[(int)fileName.length()];
			fis.read(bytes, 0,(int)fileName.length());
		
			// Only these two suffix spellings are recognised; a mixed-case suffix is read as plain
			// text.
			if (fileName.getName().endsWith("zip")||fileName.getName().endsWith("ZIP")){
				fileString = new String (ZipUtility.decompress(bytes));
			} else {
			    fileString = new String(bytes, "UTF-8");
			}
		} catch (IOException e) {
			exc=true;
			LT.error("fillStringFromCsvFile", e);
		} finally {
			try {
			// Close failures are ignored because the content has already been read.
			if (fis!=null) fis.close();
			} catch (IOException e2){
			}
		}
		
		// An unreadable file and an empty file both raise the same exception.
		if ((exc)||(fileString == null) || (fileString.length() == 0)){
			throw new SlmException("File corrupted or empty or missing permission");
		}
		
		LT.exit(CLASSNAME, "fillStringFromCsvFile");
		 return fileString;
	}

	protected void commitData() throws SlmException {
		try {
			TransactionManagerFactory.getTransactionManager().commit();
		} catch (TransactionException exc) {
			// Keeps the error code and text parameters of the TransactionException.
			throw new SlmException(exc.getErrorCode(), exc.getImplementation().getTextParameters());
		}
	}

	protected void rollbackData() {
		TransactionManagerFactory.getTransactionManager().rollback();
	}
	
   /**
     * Converts the string to a list of part numbers: The string
     * should be a Passport Advantage CSV file or a new line separated list of part numbers.
     * 
     * @param fileContent - string holding a new line separated list of part
     *            numbers
     * @throws SlmException - if the string is null or contains an invalid part number
     * @return List of unique part numbers.
     */
    private List<String> stringToPartNumberList(String fileContent)
            throws SlmException {
        // The set drops duplicate part numbers, so the returned list does not keep file order.
        Set<String> partNumbers = new HashSet<String>(50);
        if (fileContent != null) {
        	// The Passport Advantage layout is tried first. A plain line list is parsed only when
        	// no "part number" header column was found.
        	if (tryToParsePAPartNumberCSV(fileContent, partNumbers) == false) {
        		// not a Passport Advantage CSV file, just parse line separated
        		StringTokenizer lines = new StringTokenizer(fileContent, "\n\r", false);
        		while (lines.hasMoreElements()) {
        			String partNumber = ((String) lines.nextToken());
        			partNumber = partNumber.trim();
        			if (!"".equals(partNumber)) {
        				if (isValid(partNumber)) {
        					// In a plain list the ASCII check runs before the length check. An
        					// over-long line containing a comma gets CODIF8132E instead of
        					// CODIF8129E.
        					if (partNumber.length() > MAX_PARTNUM_LEN) { // too long
        						LT.debug("stringToPartNumberVOs", "part number has lenght: "
        								+ String.valueOf(partNumber.length())
        								+ " - too long (>"
        								+ String.valueOf(MAX_PARTNUM_LEN) + ")");
        						if (partNumber.indexOf(',') >= 0) {
        							throw new SlmException("CODIF8132E");
        						} else {
        							throw new SlmException("CODIF8129E");
        						}
        					} 
        					// Since we use a hashset, we have to guarantee that a part number is uniq
        					partNumbers.add(partNumber);
        				} else {
        					throw new SlmException("CODIF8130E");
        				}
        			}
        		}
        	}
        	// An empty result is only logged; the empty list is still returned and saved.
        	if (partNumbers.isEmpty()) {
        		LT.debug("stringToPartNumberVOs", "Couldn't find any part numbers in supplied file.");
        	}
            return new ArrayList(partNumbers);

        } else {
            LT.debug("stringToPartNumberVOs", "fileContent is null");
            throw new SlmException("CODIF8128E");
        }
    }

    // Checks if given string is valid ASCII
    private boolean isValid(String s) {
        LT.entry(CLASSNAME, "isValid");

        // A part number is valid when every character is US-ASCII and none is below space. DEL
        // (127) still passes.
        if (asciiEncoder.canEncode(s)) {
            LT.debug("in isValid", "canEnode is true");


            for (int i=0; i<s.length(); i++) {
                if (s.charAt(i) < ASCII_FIRST_VALUE) {
                    LT.debug("in isValid", "charAt(" + String.valueOf(i) + ") is ASCII control char");
                    return false;
                } 
            }
            // all OK
            return true;

        } else {
            // didn't pass US-ASCII test
            return false;
        }
    }
    
    /*
     * Find the index (0-based) of the field that we want by looking for the name
     * @param fields - list of entries in a line
     * @param text - what to look for (text is never uppercase)
     * @return the index where we found the value, or -1 if not found
     */
    private static int getColumnWithText(List<String> fields, String text) {
    	for (int i = 0; i < fields.size(); i++) {
    		// Header cells are lowercased with Locale.US, quotes become spaces, and the result is
    		// trimmed. Example: "\"Part Number\" " matches "part number".
    		String s = ((String)fields.get(i)).toLowerCase(Locale.US).replace('"', ' ').trim();
    		if (s.equals(text)) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Returns true once a row with a "part number" column is found; rows before it are ignored.
     * Returns false for null arguments, without adding anything.
     */
    private boolean tryToParsePAPartNumberCSV(String fileContent, Set<String> partNumbers)  throws SlmException {
    	
    	final String pn_heading = "part number";
    	final String otype_heading = "order type";
    	
    	boolean headerFound = false;
    	int pn_index = -1;
    	int otype_index = -1;    	    	
    	
    	if (partNumbers == null ) {
    		return false;
    	}
    	if (fileContent == null) {
    		return false;
    	}
    	
    	StringTokenizer lines = new StringTokenizer(fileContent, "\n\r", false);
    	// A data line with too few fields to reach the part-number column ends parsing, and later
    	// lines are ignored.
    	while (lines.hasMoreElements()) {
    		String line = lines.nextToken();
    		List<String> fields = new ArrayList<String>();
    		fields = splitLine(line, ',');
    		  		
    		if (!headerFound)  {
    			// Does this look like an PA CSV file?
    			if (fields != null) {
    				pn_index = getColumnWithText(fields, pn_heading);
    				if (pn_index >= 0) {    				
    					headerFound = true;
    					// The order type column is optional; -1 means rows are imported without
    					// filtering.
    					otype_index = getColumnWithText(fields, otype_heading);
    				}
    			}
    		} else {
    			// Now we can parse the data lines
    			
    			if (fields.size() <= pn_index) {
    				// Minimal length of line would have the part number
    				return headerFound;
    			}
    			
    			// extract p/n
    			String partNumber = ((String)fields.get(pn_index)).trim();
    			
    			// Empty part-number cells are skipped without error.
    			if ((partNumber == null) || (partNumber.length() == 0)) {
    				continue;   // skip to next line
    			}
    			
    			// Only the two order types below are kept, compared after trimming and ignoring
    			// case.
    			if (otype_index >= 0) {
    				// Then we have an order type column that has information about 
    				// the type of license for the p/n
    				// We are only interested in p/n for licenses and subscription renewals
    				if (!((String)fields.get(otype_index)).trim().toLowerCase(Locale.US).equals("licenses")
    						&& !((String)fields.get(otype_index)).trim().toLowerCase(Locale.US).equals("reinstatement or renewal of software subscription and support")) {
    					LT.debug("stringToPartNumberVOs", "Skipping:" + partNumber + " - not a supported license");
    					continue;   // skip to next line
    				}
    				// OK, now we have a p/n that we know is for a license
    				// Now start to parse the p/n 
					if (partNumber.length() > MAX_PARTNUM_LEN) { // too long
						LT.debug("stringToPartNumberVOs", "part number has lenght: "
								+ String.valueOf(partNumber.length())
								+ " - too long (>"
								+ String.valueOf(MAX_PARTNUM_LEN) + ")");
						throw new SlmException("CODIF8129E");
					}
					// In CSV rows the length check runs first, so an over-long non-ASCII value
					// reports CODIF8129E.
					if (isValid(partNumber)) {
						partNumbers.add(partNumber);
    				} else {
    					throw new SlmException("CODIF8130E");		
    				}
    			} else {
    				// no p/n type info, so import the p/n without filtering
   					if (partNumber.length() > MAX_PARTNUM_LEN) { // too long
   						LT.debug("stringToPartNumberVOs", "part number has lenght: "
   								+ String.valueOf(partNumber.length())
   								+ " - too long (>"
   								+ String.valueOf(MAX_PARTNUM_LEN) + ")");
   						throw new SlmException("CODIF8129E");
   					}
   					if (isValid(partNumber)) {
   						partNumbers.add(partNumber);
       				} else {
       					throw new SlmException("CODIF8130E");		
       				}	
    			}
    		
    			
    		}
    		
    	} // end while
    	LT.debug("tryToParsePAPartNumberCSV", "Finished parsing as PA file");
    	return headerFound;
    } // end tryToParsePAPartNumberCSV

    
   	/**
   	 * splitLine
   	 * Given a line and a field delimiter (usually ';' or ','), break it up and return a list.
   	 * Double quotes toggle quoted text, in which the delimiter is not a separator; the quotes are dropped.
   	 * Example:
   	 *   splitLine("a,b", ',')  returns a list of (a, b)
   	 * @param line A String of the line to break up, eg. "1,2,3"
   	 * @param fieldDelimiter
   	 * @return An list of strings with the parts
   	 * 
   	 */     
       private List<String> splitLine(String line, char fieldDelimiter) {
        	// Quotes toggle quoted mode and are dropped. Example: a,"b,c",d gives [a, b,c, d], and
        	// "a," gives [a, ""]. The list always has at least one field.
        	boolean inText = false;
        	StringBuilder field = new StringBuilder(30);  // initial capacity of 30 chars
        	ArrayList<String> fields = new ArrayList<String>();        
        	CharacterIterator it = new StringCharacterIterator(line);
        	for (char ch = it.first(); ch != CharacterIterator.DONE; ch = it.next()) {
        		if (ch=='"') {
        			inText = !inText;
        		} else if ((!inText) && (ch==fieldDelimiter)){
        			fields.add(field.toString());    			
        			field.setLength(0);
        		} else {
        			field.append(ch);
        		}
        	}
        	// Add the last unfinished field
        	fields.add(field.toString()); 

        	return fields;
       } // end splitLine  
    
}
