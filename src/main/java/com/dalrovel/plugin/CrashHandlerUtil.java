package com.dalrovel.plugin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CrashHandlerUtil {
	static final String TAG = "CrashHandlerUtil";

	/// createDir
	///make the folder and its parents.
	///@return true when the folder is there afterwards.
	public static boolean createDir( String _kPath ) {
		File dir = new File( _kPath );
		// mkdirs() gives false when the folder already exists, so isDirectory() covers that case.
		// A plain file at the path gives false.
		return dir.mkdirs() || dir.isDirectory();
	}

	/// deleteDir
	///empty the folder (files and subfolders); the folder itself stays.
	public static void deleteDir( String _kPath ) {
		File[] files = new File( _kPath ).listFiles();
		// listFiles() gives null when the path is not a folder or cannot be read, and then there
		// is nothing to empty.
		if ( files == null ) {
			return;
		}
		for ( File file : files ) {
			// A subfolder is emptied first because delete() removes only an empty folder.
			if ( file.isDirectory() ) {
				deleteDir( file.getAbsolutePath() );
			}
			if ( !file.delete() ) {
				Log.d( TAG, "deleteDir can not delete: " + file.getAbsolutePath() );
			}
		}
	}

	public static void copyFileUsingStream( File _source, File _dest ) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream( _source );
			os = new FileOutputStream( _dest );
			byte[] buffer = new byte[4096];
			int length;
			// read() returns -1 at the end of the stream, which stops the copy.
			while ( ( length = is.read( buffer ) ) > 0 ) {
				os.write( buffer, 0, length );
			}
		} finally {
			if ( is != null ) is.close();
			if ( os != null ) os.close();
		}
	}

	/// parseINI
	///"[SECTION]" lines open a section, "key=value" lines go into the open one.
	///@return section name -> its keys and values.
	public static Map<String, Properties> parseINI( Reader _reader ) throws IOException {
		Map<String, Properties> ini = new HashMap<String, Properties>();
		BufferedReader reader = new BufferedReader( _reader );
		Properties section = null;
		String line;
		while ( ( line = reader.readLine() ) != null ) {
			line = line.trim();
			// "[]" opens a section named "". A repeated section name replaces the earlier section
			// and its keys.
			if ( line.startsWith( "[" ) && line.endsWith( "]" ) ) {
				section = new Properties();
				ini.put( line.substring( 1, line.length() - 1 ).trim(), section );
			} else if ( section != null ) {
				int pos = line.indexOf( '=' );
				// Only the first '=' splits, so a value may hold more '='. Lines with no key are
				// skipped, and a repeated key keeps its last value.
				if ( pos > 0 ) {
					section.setProperty( line.substring( 0, pos ).trim(), line.substring( pos + 1 ).trim() );
				}
			}
		}
		return ini;
	}

	/// GetResourseIdByName
	///the id of the resource from <packageName>.R$<type>, 0 when absent.
	public static int GetResourseIdByName( String _kPackageName, String _kType, String _kName ) {
		try {
			// R$<type> is the nested class generated for each resource type, e.g. R$layout or
			// R$id.
			Class<?> r = Class.forName( _kPackageName + ".R$" + _kType );
			return r.getField( _kName ).getInt( null );
		} catch ( Exception e ) {
			Log.d( TAG, "no resource " + _kType + "/" + _kName );
			return 0;
		}
	}
}
