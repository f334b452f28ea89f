package com.ibm.license.mgmt.util.zip;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * The streams and the current parent path are kept in fields that each call overwrites, so one
 * instance should serve one call at a time.
 */
public class ZipUtility {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = ZipUtility.class.getName();

    public static final String UTF8_ENCODING_NAME = "UTF-8";
    
    /* Buffer size for the file reading/writing*/
    private static int MAX__BUFFER_SIZE = 1024;

    // Input stream to read zip files
    private ZipInputStream  zis  = null;
    // Input stream to read gz files
    private GZIPInputStream  gzis  = null;

    // Output stream to dump zip contents in it
    private ZipOutputStream zos = null;

    // file over which the ZipOutputStream will be opened
    private File zipOutputFile = null;

    // path of the parent directory of file (or the folder that is to be zipped)
    private String parentPath   = null;

    // Tracer class object
    private  IZipTracer trace = null;


    /**
     * Zips the given files and folders into the given output stream.
     * @param files the files or folders to zip
     * @param ostream the stream the zip content is written to
     * @throws Exception
     */
    public void zip( List files, OutputStream ostream) throws Exception {

        // Every list element must be a File. Closing the zip stream at the end also closes the
        // caller's stream.
        trace("zip", "begin");

        // create the ZipOutputStream
        this.zos = new ZipOutputStream(ostream);
    
        // iterate through the list of files to zip
        Iterator fileIterator = files.iterator();
        while( fileIterator.hasNext()) {
    
            // take one file at a time and zip it
            File file = (File)fileIterator.next();

            // unset the parent path if we have a folder to zip as we want to include toplevel path in the zip
            this.parentPath = null; 

            // For a folder, entry names are relative to its parent, so the folder name becomes the
            // top-level prefix. For example, /data/logs gives "logs/a.txt". A plain file is stored
            // under its bare name.
            if (file.isDirectory()) {
                this.parentPath = file.getAbsoluteFile().getParent(); 
            }
            this._zip(file);
        }
    
        //Close the ZIP File
        zos.close();
        trace("zip", "end");
    }
    

    /**
     * Unzips the given zip content into a map of entry names to their content.
     * @param zip the zip content
     * @param supportedFileNames the entry names to extract; all files when empty
     * @return the extracted files
     * @throws IOException
     */
    public Map<String, byte[]> unzip(byte[] zip, String... supportedFileNames) throws IOException {
        // Keeps archive order. If a name repeats, the later entry's content wins.
        Map<String, byte[]> unzippedFiles = new LinkedHashMap<>();
        zis = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry = null;
        try {
            List<String> supportedFiles = null;
            // Null or no names means every file is extracted. Otherwise the names must match full
            // entry paths exactly.
            if (supportedFileNames != null && supportedFileNames.length > 0) {
                supportedFiles = Arrays.asList(supportedFileNames);
            }
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName();
                // create only supported files, when the list is nonempty
                if (supportedFiles != null) {
                    if (!supportedFiles.contains(entryName)) {
                        continue;
                    }
                }
                ByteArrayOutputStream bos = null;
                try {
                    bos = new ByteArrayOutputStream();
                    int count = 0;
                    byte[] buf = new byte[MAX__BUFFER_SIZE];
                    // read() returns -1 at the end of the current entry, not of the whole archive.
                    while ((count = zis.read(buf)) != -1) {
                        bos.write(buf, 0, count);
                    }
                } finally {
                    if (bos != null) {
                        bos.close();
                    }
                }
                // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable
                // here.
                unzippedFiles.put(entryName, bos.toByteArray());
            }
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
        return unzippedFiles;
    }

    /**
     * Gzips the given string.
     * @param value the string to compress
     * @return the compressed bytes, or an empty array on error
     */
    public byte[] gzip(String value)  {

        byte[] bytes;
        try {
            bytes = value.getBytes(UTF8_ENCODING_NAME);
        } catch (UnsupportedEncodingException e1)  {
            LT.warning(CLASSNAME, "gzip", e1);
            LT.warning(CLASSNAME, "gzip", "Converting to " + UTF8_ENCODING_NAME + " failed, trying default encoding.");
            bytes = value.getBytes(); // Use default charset encoding
        }
        // The initial capacity is only a hint; the buffer grows as needed.
        int requiredBufferSize = bytes.length + 1;
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(requiredBufferSize);
        // The gzip stream must be closed before toByteArray() so the trailer is written; reading
        // earlier would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(byteArray)) {
            gzip.write(bytes);
        } catch(IOException e) { 
            LT.error(CLASSNAME, "gzip", e);
            return new byte[0];
        }
        return byteArray.toByteArray();

    }
    

    /**
     * Decodes as UTF-8 and joins the lines with nothing between them, so "a\nb" comes back as
     * "ab". Errors are logged and give "".
     */
    public String ungzip(byte[] value)  {
        ByteArrayInputStream in = new ByteArrayInputStream( value );
        try (GZIPInputStream gzis = new GZIPInputStream(in)) {
            try (InputStreamReader reader = new InputStreamReader(gzis, UTF8_ENCODING_NAME)) {
                try (BufferedReader br = new BufferedReader(reader)) {
                    return br.lines().collect(Collectors.joining(""));
                }
            }
        } catch(IOException e) {
            LT.error(CLASSNAME, "ungzip", e);
        }
        return "";
    }
    /**
     * Decompresses the given gzip content.
     * @param zip the gzip content
     * @return the decompressed bytes
     * @throws IOException
     */
    public byte[] unGzip(byte[] zip) throws IOException {
        
        // Unlike ungzip, read errors here propagate to the caller.
        gzis = new java.util.zip.GZIPInputStream(new ByteArrayInputStream(zip));
        ByteArrayOutputStream bos = null;
        try {
            try {
                bos = new ByteArrayOutputStream();
                int count = 0;
                byte[] buf = new byte[MAX__BUFFER_SIZE];
                while ((count = gzis.read(buf)) != -1) {
                    bos.write(buf, 0, count); 
                }
            } finally {
                if (bos != null) {
                    bos.close();
                }
            }
        } finally {
            if (gzis != null) {
                gzis.close();
            }
        }
        return bos.toByteArray();
    }

    /**
     * Description : Static method to decompress zlib compressed bytes
     *
     * @param compressedBytes
     * @return byte[]
     */
    public static byte[] decompress(byte[] compressedBytes) {
         // Creating the decompressor and giving it the data to decompress
         Inflater decompressor = new Inflater();
         decompressor.setInput(compressedBytes);
         
         // Create an expandable byte array to hold the decompressed data
         ByteArrayOutputStream baos = new ByteArrayOutputStream(compressedBytes.length);
         
         // Decompress the data
         byte[] buf = new byte[MAX__BUFFER_SIZE];
         // Expects zlib-wrapped data, the Inflater default. Corrupt data prints a stack trace and
         // returns whatever was inflated so far.
         while (!decompressor.finished()) {
          try {
            int count = decompressor.inflate(buf);
            baos.write(buf, 0, count);
            // stop on truncated input instead of looping forever
            if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                break;
            }
          } catch(DataFormatException e) {
              e.printStackTrace();
              break;
          }
         }
         return baos.toByteArray();
       }

    //==================================================== private stuff
    /**
     * Super Private internal implementation method. do not use
     * @param file : the actually file (or folder) to zip
     * @throws Exception
     */
    private void _zip(File file) throws Exception {

        trace("_zip", "begin");
        String entryName = null;

        if( this.parentPath != null) {
            // Strips the parent path plus one separator. With parent "/data", "/data/logs/a.txt"
            // becomes "logs/a.txt".
            entryName = file.getAbsolutePath().substring( (this.parentPath.length() + 1), file.getAbsolutePath().length());
        } else {
            entryName = file.getName();
        }

        if( file.isDirectory()) {
            File[] files = file.listFiles();

            // A non-empty folder needs no entry of its own because its files carry its path. An
            // empty folder gets an explicit entry ending in "/" so it survives.
            if( files.length > 0) {
                for(int i=0 ; i < files.length ; i++) {
                    this._zip( files[i]);
                }
            } else{
                // if folder is empty add it to ZipFile
                this.zos.putNextEntry( new ZipEntry( entryName.replace("\\", "/") + "/"));
            }


        } else {
            if( this.zipOutputFile != null && file.getAbsolutePath().equalsIgnoreCase(this.zipOutputFile.getAbsolutePath())) {
                return;
            }
            
            FileInputStream fin = new FileInputStream( file);
            _zip( entryName, fin);
            fin.close();

        }
        trace("_zip", "end");
    }


    /**
     * Internal implementation method to zip file into ZipStream
     *
     * @param entryName : zip entry name
     * @param is  : input stream
     * @throws Exception
     */
    private void _zip( String entryName, InputStream is) throws Exception {

        trace("_zip", "begin");
        // Zip entry names use forward slashes, so Windows separators are converted.
        ZipEntry entry  = new ZipEntry(entryName.replace("\\", "/"));
        entry.setMethod(ZipEntry.DEFLATED);
        this.zos.putNextEntry(entry);

        // binary read : file reading
        int count = 0;
        byte[] buf = new byte[MAX__BUFFER_SIZE];

        while ((count = is.read(buf)) != -1) 
          {
            // writing to zipstream
            this.zos.write(buf, 0, count);
          }
        // The entry must be closed before the next putNextEntry.
        this.zos.closeEntry();
        trace("z_ip", "end");

    }

    /**
     * This method incorporates tracing
     * @param method
     * @param message
     */
    private void trace(String method, String message){
        // Tracing is optional; with no tracer this does nothing.
        if (null != this.trace){
            this.trace.trace(method, message);
        }
    }

    /**
     * Uses the same filter rules as unzip, but the HashMap does not keep archive order.
     */
    public HashMap<String, byte[]> untar(byte[] zip, String... supportedFileNames) throws IOException {
        HashMap<String, byte[]> unzippedFiles = new HashMap<>();
        TarArchiveInputStream tis = new TarArchiveInputStream(new ByteArrayInputStream(zip));
        ArchiveEntry  entry = null;
        try {
            List<String> supportedFiles = null;
            if (supportedFileNames!= null && supportedFileNames.length > 0) {
                supportedFiles = Arrays.asList(supportedFileNames);
            }
            while ((entry = tis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName();
                //create only supported files, when the list is nonempty
                if (supportedFiles != null) {
                   if (!supportedFiles.contains(entryName)) {
                       continue;
                   }
                }
                ByteArrayOutputStream bos = null;
                try {
                    bos = new ByteArrayOutputStream();
                    int count = 0;
                    byte[] buf = new byte[MAX__BUFFER_SIZE];
                    while ((count = tis.read(buf)) != -1) {
                        bos.write(buf, 0, count);
                    }
                } finally {
                    if (bos != null) {
                        bos.close();
                    }
                }
                unzippedFiles.put(entryName, bos.toByteArray());
            }
        } finally {
            if (tis != null) {
                tis.close();
            }
        }
        return unzippedFiles;
    }
}
