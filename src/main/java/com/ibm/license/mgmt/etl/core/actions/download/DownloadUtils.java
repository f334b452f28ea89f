/*
 * Splits a pending download list into batches by taking entries from its front.
 */
package com.ibm.license.mgmt.etl.core.actions.download;

import com.ibm.license.mgmt.dao.dbo.ScanFileDAO;

import java.util.ArrayList;
import java.util.List;

public class DownloadUtils {

    /**
     * Returns the first min(packageSize, size) entries and removes them from filesToDownload. For
     * example, 5 entries with packageSize 2 return the first 2 and leave 3. removeAll also drops
     * any later entry equal to one that was taken.
     */
    public static List<ScanFileDAO.ScanFileVo> getNextFilesPackage(List<ScanFileDAO.ScanFileVo> filesToDownload, Integer packageSize) {       
        List<ScanFileDAO.ScanFileVo> result = new ArrayList<ScanFileDAO.ScanFileVo>();
        
        if(filesToDownload.size() == 0)
            return result;
        
        for(int i = 0; i < (packageSize > filesToDownload.size() ? filesToDownload.size() : packageSize); i++) {
            result.add(filesToDownload.get(i));
        }
        
        filesToDownload.removeAll(result);
                
        return result;
    }
    
}
