/*
 * Writes files into a zip archive and extracts an archive into the folder that holds it. Writing
 * needs the order makeZip, then addZipFile once per file, then closeZip, because these three share
 * the out and dest streams, the data buffer and the static ZipCount. unzip is independent of that
 * sequence and opens its own streams for each call.
 */
package com.dalrovel.plugin;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
    /**
     * Chunk size for copying a file into the archive, and also the size of the BufferedInputStream
     * in addZipFile.
     */
    static final int BUFFER = 2048;
    
    
    byte[] data;
    
    /**
     * Static, so every Zip instance shares it. makeZip resets it to 0, addZipFile raises it once
     * per entry, and closeZip reads it to choose which stream to close.
     */
    static int ZipCount = 0;
    ZipOutputStream out = null;
    
    FileOutputStream dest = null;

    /**
     * Make zip.
     *
     * @param zipName the zip name
     */
    public void makeZip(String zipName) {
    	try {
    	    dest = new FileOutputStream(zipName); 
    	} catch (FileNotFoundException e) {
    	    e.printStackTrace();
    	} 
    	Log.i("upload crash report ", "makeZip: " + zipName);
    	out = new ZipOutputStream(new BufferedOutputStream(dest));
    	// Favours a smaller archive over speed, and applies to every entry added afterwards.
    	out.setLevel(Deflater.BEST_COMPRESSION);
    	ZipCount = 0;
    	
    	// Reused by every addZipFile call, so it must exist before the first file is added.
    	data = new byte[BUFFER];
    }
    
    /**
     * Adds the zip file.
     *
     * @param name the name
     */
    public void addZipFile(String name) throws IOException
    {
    	Log.i("upload crash report ", "Adding Zip: " + name);
    	FileInputStream fi = new FileInputStream(name);
    	
		BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
		// Only the part after the last "/" becomes the entry name: "/sdcard/logs/crash.txt"
		// becomes "crash.txt", while the entry comment keeps the full path. Two files with the
		// same base name therefore give a duplicate entry name, which putNextEntry rejects with a
		// ZipException before ZipCount is raised.
		ZipEntry entry = new ZipEntry(name.substring(name.lastIndexOf("/") + 1));
		entry.setComment(name);
		
		// putNextEntry also closes the previous open entry, so no closeEntry is needed between
		// files.
		out.putNextEntry(entry);
		ZipCount++;
		int count;
		
		// Each read returns up to BUFFER bytes; the last read is usually shorter, so only count
		// bytes are written.
		while ((count = origin.read(data, 0, BUFFER)) != -1) {
			out.write(data, 0, count);
		}
		
		// Only the input file is closed here; out stays open for further entries until closeZip.
		origin.close();
    }

    /**
     * Close zip.
     */
    public void closeZip()
    {
    	try {
    	    // closeZip closes only dest, not the zip stream, unless an entry was added since makeZip.
    	    if(ZipCount > 0 )
    		{
    	    	out.close();
    		}else
    		{
    			dest.close();
    		}
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}
    }
    

    /**
     * Unzip.
     *
     * @param zipName the zip name
     */
    public void unzip(String zipName)
    {
    	try  {
    		Log.i("Decompress", "Unzipping zipName: " + zipName);
    		
    		// Keeps everything up to and including the last "/", so "/data/files/pack.zip" gives
    		// "/data/files/". A name with no "/" gives an empty string, and the entries then
    		// resolve against the working directory.
    		String location = zipName.substring(0, zipName.lastIndexOf("/") + 1);
    		Log.i("Decompress", "Unzipping path: " + location);
    		
    	    FileInputStream fin = new FileInputStream(zipName);
    	    ZipInputStream zin = new ZipInputStream(fin);
    	    ZipEntry ze = null;
    	    while ((ze = zin.getNextEntry()) != null) {
    	         Log.i("Decompress", "Unzipping file: " + ze.getName());

    	         // Skip entries that would end up outside the target folder
    	         File target = new File(location + ze.getName());
    	         // Canonical paths resolve "..", so an entry named "../a.txt" lands above location
    	         // and fails this prefix test.
    	         if (!target.getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator)) {
    	             continue;
    	         }

    	         if(ze.isDirectory()) {
    	            File f = new File(location + ze.getName());
    	             if(!f.isDirectory()) {
    	                 f.mkdirs();
    	             }
    	         } else {
    	        	 Log.i("Decompress", "Unzipping : " + location + ze.getName());
    	        	 
    	        	 byte[] buffer = new byte[1024];
    	        	 // Parent directories are created, so a file entry may come before its directory entry.
    	        	 new File(location + ze.getName()).getParentFile().mkdirs();
    	        	 FileOutputStream fout = new FileOutputStream(location + ze.getName());
    	        	 
    	        	 // A read of -1 marks the end of the current entry, not the end of the
    	        	 // archive.
    	        	 for (int c = zin.read(buffer); c != -1; c = zin.read(buffer)) 
    		          {
    	        		 fout.write(buffer, 0, c);
    		          }
    	            
    	        	 zin.closeEntry();
    	        	 fout.close();
    	         }
    	      }
    	      zin.close();	
        }catch(Exception e) {
            Log.e("Decompress", "unzip", e);
        }

    }

}
