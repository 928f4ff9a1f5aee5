/*
 * Installs itself as the process-wide uncaught exception handler and gathers crash context
 * (account, device, memory, build, redirect settings, crash type and call stack) into a text log,
 * then zips that log with breakpad files and uploads the archive and the log over FTP. Java
 * crashes arrive through uncaughtException and native or engine crashes through the static
 * nativeCrash and exceptionCrash, and each of these reaches onCrashed. onCrashed starts a looper
 * thread that runs collectLog and SendCrashReportTask, then blocks on the handler's monitor until
 * sendFile or finish calls notifyAll. Static fields carry the crash context and the map of files
 * to send, shared by the crashing thread, the upload thread and the task. init must run first, and
 * initAfterPermission sets the breakpad paths; if a previous run left data there, it uploads the
 * leftover dump in the background and deletes that directory.
 */
package com.dalrovel.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.io.CopyStreamAdapter;

/**
 * A singleton that is both the default uncaught exception handler and the monitor object a
 * crashing thread waits on while the report uploads.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Zips and uploads off the calling thread. When there is no progress dialog it ends
	 * Looper.loop in the thread that created it by quitting the looper captured at construction.
	 */
	private class SendCrashReportTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * False for background uploads of a dump left by an earlier run, so no dialog is created
		 * and onPostExecute quits mLooper instead.
		 */
		boolean mShowDlg = true;
		/**
		 * Keys are labels or file names and values are absolute paths; sendFile zips every
		 * existing regular file, and uploadFile also sends the CRASH_LOG_TAG entry separately.
		 */
		HashMap<String,String> FilesToSend = null;
		/**
		 * Directory the archive is written into and later read back from by uploadFile.
		 */
		String mZipPath;
		Looper mLooper = Looper.myLooper();	// the looper of the thread that sends, which waits in Looper.loop
		SendCrashReportTask(boolean showDlg , String zipPath , HashMap<String, String> files ) {
			mShowDlg = showDlg;
			mZipPath = zipPath;
			// Copied, so the clear() on the static map right after a background upload is
			// scheduled does not empty this task's list.
			FilesToSend = new HashMap<String,String>(files);
		}

		// 主要是完成耗时操作   
	    @Override   
	    protected Boolean doInBackground(Integer... params) {   
	    	// sendFile catches every Throwable, so the result is always true and onPostExecute
	    	// never looks at it.
	    	sendFile();
	    	return true;
	    }  
	      
	    @Override
	    protected void onPreExecute() {
	         //在doInBackground 執行前對UI做一些標記   
	    	if ( mShowDlg )
	    		createSendDialog();
	    } 

		/**
		 * With a dialog, destroySendDialog dismisses it and finish wakes waiters and quits the
		 * current thread's looper; without one, the creating thread's looper is quit directly so
		 * its Looper.loop returns.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
            // 执行完毕后，则更新UI   
	    	if( mSendCrashReportDialog != null)
	    		destroySendDialog();
	    	else
	    		mLooper.quit();
		}
	    
		/**
		 * Values come from the FTP copy listener as whole percentages; the bar is updated only
		 * when a dialog was created.
		 */
		@Override   
		protected void onProgressUpdate(Integer... progresses) {   
	           // 更新进度      
			if( mSendCrashReportDialog != null)
				mSendCrashReportDialog.setProgress(progresses[0]);   
		} 
		
	    /**
	     * Builds the archive name, adds every listed file that exists and is not a directory,
	     * closes the archive, uploads it, then wakes any thread waiting in onCrashed whether or
	     * not the steps succeeded.
	     */
	    private void sendFile() {
	    	try {
	    		String versionName = "null";
	    		try {
	    			PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),0);
	    			versionName = pinfo.versionName;
	    		} catch (PackageManager.NameNotFoundException ex) {
	    			Log.e( TAG, "sendFile : NameNotFoundException" );                
	    			ex.printStackTrace();
	    		}
	    		
	    		
	    		// The archive name takes the form
	    		// <versionName>_<yyyyMMdd_HHmmss>_<account>_<deviceID>.zip; with version "1.0", no
	    		// account set and device "A1" it becomes "1.0_<timestamp>_null_A1.zip".
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault());
	    		String currentDateandTime = sdf.format(new Date());
	    		String FileName = versionName + "_" + currentDateandTime + "_" + m_Account + "_" + m_DeviceID +".zip";
	    		
	            Zip zip = new Zip();
				
	            // The same name is used for the local file and the remote file.
	            zip.makeZip(mZipPath + '/' + FileName) ;
	            
				if( FilesToSend != null && FilesToSend.size() > 0)	{
					Iterator<String> it = FilesToSend.keySet().iterator();
					while(it.hasNext()) {
						// One failing file is logged and skipped; the remaining entries are still
						// added.
						try {
							String filePathString = FilesToSend.get(it.next());
			                File f = new File(filePathString);
			                if (f.exists() && !f.isDirectory()) {
			                	zip.addZipFile(filePathString);
			                	Zip.ZipCount++;
			                }
			            } catch (IOException ex) {
			            	Log.e( TAG, "sendFile : IOException" );                
			                ex.printStackTrace();
			                Log.i(TAG, "addZipFile fail: " + ex.getMessage()); 
			            }
					}
				}
		        // The archive must be closed before uploadFile reads its length for progress and
		        // its bytes for upload.
		        zip.closeZip();
		        uploadFile( FileName );
		        publishProgress(1);
	    	}
	    	catch( Throwable t ) {
	    		Log.e( TAG, "failed to send file" , t);
	    	}
            // notifyAll needs the outer instance's monitor, the same object onCrashed waits on.
            synchronized(CrashHandler.this) {
                CrashHandler.this.notifyAll();
            }
	    }
	    
	    /**
	     * Logs in, switches to the report directory, stores the crash log as "<archive>.log" when
	     * one is listed, then stores the archive. The result is false when login fails or a store
	     * is rejected.
	     */
	    public boolean uploadFile( String filename ) {
			FileInputStream instream = null;
			File f = new File(mZipPath + '/' + filename);
	        // Read once for progress: 512 of 2048 bytes gives (512f / 2048) * 100 = 25 percent.
	        final long file_size = f.length();
			boolean bResult = false;
	    	FTPClient client = new FTPClient();
			try {
				CopyStreamAdapter streamListener = new CopyStreamAdapter() {   
					@Override
					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {   
						publishProgress( (int)((float)totalBytesTransferred / file_size * 100) );   
					}   
				};   	
				client.setCopyStreamListener( streamListener );   
				// Both timeouts are in milliseconds, so 6000 means six seconds.
				client.setDataTimeout(6*1000);
				client.setConnectTimeout(6*1000);
				if (!client.isConnected()) {
					 Log.i(TAG, "FTP start connect ftp");
					 // FTP.DEFAULT_PORT is the standard FTP control port 21.
					 client.connect(InetAddress.getByName(m_FtpHost),FTP.DEFAULT_PORT);
					 System.out.print(client.getReplyString());
				}
				Log.i(TAG, "FTP connect ok");
				// On a rejected login the method logs out and returns false; the finally block
				// still disconnects.
				if (client.login(m_FtpUser, m_FtpPassword)) {
					 Log.i(TAG, "FTP client.login ok");
					 if(!client.setFileType(FTP.BINARY_FILE_TYPE)) {
							Log.i(TAG, "FTP setFileType BINARY fail.");
					 }
					 client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE); 
					 // Binary type keeps zip bytes unchanged, and passive mode makes the client
					 // open the data connections.
					 client.enterLocalPassiveMode();  
				} else {
					client.logout();
					Log.i(TAG, "FTP client.login fail");
					return bResult;
				}
				Log.i(TAG, "FTP working dir: " + client.printWorkingDirectory());
				
				// m_WorkDir already ends with '/'. If the first change fails, the directory is
				// created once and the change is tried again.
				if(!client.changeWorkingDirectory( m_WorkDir )) {
					client.makeDirectory( m_WorkDir );
					client.changeWorkingDirectory( m_WorkDir );
				}
				
				bResult = true;
								
				String RemotelogFile;
				// collectLog keys files by their own names, so the crash.log it writes lands under
				// this key; the background path adds it explicitly.
				if ( FilesToSend.containsKey(CRASH_LOG_TAG) ) 
				{
					// For archive "X.zip" the log is stored as "X.zip.log", so log and archive
					// pair up on the server.
					RemotelogFile = filename + ".log";
					try {
						instream = new FileInputStream(FilesToSend.get(CRASH_LOG_TAG));
					
						try {
							if (client.storeFile(RemotelogFile, instream)) {
								 Log.i("upload crash log", "finished");
							} else {
								int reply = client.getReplyCode();
								Log.i("upload crash log fail: " + Integer.toString( reply ),"finished");
								bResult = false;
							}
						} catch ( FileNotFoundException e ) {
							
						}
	                } catch (FileNotFoundException e) {
	                	
	                }
				}
				// Closed before instream is reused for the archive; the finally block closes only
				// the stream opened last.
				if(instream!=null)
					instream.close();

				Log.i(TAG, "FTP working dir: " + client.printWorkingDirectory());
				
				try {
					// Reopened by path rather than through f, with the same name used for the
					// remote file.
					instream = new FileInputStream(mZipPath + '/' + filename);
				
					try {
						if (client.storeFile(filename, instream)) {
							Log.i(TAG, "upload finished");
						} else {
							int reply = client.getReplyCode();
							Log.i(TAG, "upload crash report fail: " + Integer.toString( reply ));
							bResult = false;
						}
					} catch ( FileNotFoundException e ) {
						bResult = false;
					}
                } catch (FileNotFoundException e) {
					bResult = false;
                }
				if(instream!=null)
					instream.close();
				
				// A no-op command sent before logout.
				client.noop(); 
			    client.logout();
			    Log.i(TAG,"FTP logout");
				
			} catch(FTPConnectionClosedException e){//這個必須要捕捉
				System.err.println("Server closed connection."); 
				e.printStackTrace();
			}	catch (Exception e)	{
				Log.e(TAG, "uploadFile : Exception" );                
				e.printStackTrace();
			
			}finally{	//記得中斷連接         
				try {
					if(instream!=null)
						instream.close();
				} catch (IOException ioe) {
				}
			    if(client.isConnected()){ 
			         try{ 
			             client.disconnect();
			             Log.i(TAG,"ftp disconnect");
			         }catch(IOException ioe){ 
			             System.err.println(ioe.toString()); 
			         } 
		        }  
			}
			
			return bResult;
	    }

	}
	
	/**
	 * msApplicationName is static and null only until the first construction, so the resource
	 * lookups, handler chaining and the libhoudini check run once per process. FTP settings read
	 * from string resources replace the field defaults.
	 */
	private CrashHandler(Activity activity) {
        set(activity);
        if (msApplicationName == null) 
        {
      
            m_FtpHost = GetStringByName( "string", "crash_ftp_address" );
            m_FtpUser = GetStringByName( "string", "crash_ftp_user" );
            m_FtpPassword = GetStringByName( "string", "crash_ftp_pwd" );
            m_WorkDir = GetStringByName( "string", "crash_report_dir" );
            m_WorkDir += '/';
            
        	msApplicationName = mActivity.getApplicationContext().getPackageName();
        	
            // init standard exception handler
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            
            m_Houdini = "NO";
            
            // m_Houdini becomes "YES" when either path exists and is written into each crash log.
            File Houdiniso = new File( "/system/lib/libhoudini.so" );
            File ARMDir = new File( "/system/lib/arm" );
            if ( Houdiniso.exists() || ARMDir.isDirectory() ) 
            {
            	m_Houdini = "YES";
            }
        }
	}
	
	/**
	 * Returns null until init has run.
	 */
	public static CrashHandler getInstance(){
		return msSingletonInstance;
	}
	
	/**
	 * Later calls only replace the activity, so dialogs, resources and package info use the most
	 * recent one.
	 */
	public static void init(Activity activity) {
	    if(msSingletonInstance == null) {
	        msSingletonInstance = new CrashHandler(activity);
	    } else {
	        msSingletonInstance.set(activity);
	    }
	}
	
	/**
	 * Hands the current BREAKPAD_DIR to native code; it is the empty string until initPath has
	 * run.
	 */
	public static void initNativeCrash() {
	    CNativeCrashInit( BREAKPAD_DIR );
	}
	
	public static void setAccount( String account )
	{
		m_Account = account;
	}
	
	public static void setDeviceID( String deviceid )
	{
		// Spaces are stripped so the ID is safe in the archive name: "AB 12 3" becomes "AB123".
		m_DeviceID = deviceid.replaceAll(" ", "");;
	}
	
	public static void setGLInfo( String info )
	{
		m_GLInfo = info;
	}
	
	/**
	 * These values are only written into the Redirect section of the crash log.
	 */
	public static void setRedirectInfo( String tag , String client_ver , String bundle_ver, String ip, String port , String patch ) 
	{
		m_RedirectTag = tag;
		m_RedirectClientVer = client_ver;
		m_RedirectBundleVer = bundle_ver;
		m_RedirectLogin = ip;
		m_RedirectPort = port;
		m_RedirectPatch = patch;
	}
	
	private void set(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Does nothing before init. Paths are set before native init, so the native side receives the
	 * real dump directory.
	 */
	public static void initAfterPermission() {
		if ( msSingletonInstance != null ) {
			msSingletonInstance.initPath();
            initNativeCrash();
		} 
	}

	/**
	 * Sets the cache copy directory and the external breakpad directory under
	 * Android/data/<package>/. An existing external directory means an earlier run left files
	 * there.
	 */
	private void initPath() {
			CACHE_BREAKPAD_DIR = mActivity.getCacheDir().getAbsolutePath() + "/" + FILEHANDLE_CRASH_DIR;
			File cache_dir = new File(CACHE_BREAKPAD_DIR);
			if ( !cache_dir.exists() ){
				boolean created = CrashHandlerUtil.createDir(CACHE_BREAKPAD_DIR);
				String LogCheck = "(O)";
				if ( created == false ) LogCheck = "(X)";
				Log.e(TAG,"CrashHandler create cache breakpad path: " + LogCheck + CACHE_BREAKPAD_DIR);
			}
			else{
				Log.e(TAG,"CrashHandler cache breakpad path: " + CACHE_BREAKPAD_DIR);
			}
		String RESOURCE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + mActivity.getPackageName()+"/";
		BREAKPAD_DIR = RESOURCE_PATH + "/" + FILEHANDLE_CRASH_DIR;
		File dir = new File( BREAKPAD_DIR );
		if ( !dir.exists() ) {
			boolean created = CrashHandlerUtil.createDir( BREAKPAD_DIR );
			String LogCheck = "(O)";
			if ( created == false ) LogCheck = "(X)";
			Log.e( TAG , "CrashHandler create breakpad path:" + LogCheck + BREAKPAD_DIR );
		} else {
			// The account is read from the old game log first, so the crash log written for the
			// old dump carries it. The dump and game log are copied to the cache before the
			// external directory is deleted, and the upload thread reads only those copies.
			readCrashGameLog();
			checkDumpExitAndUpload();

			CrashHandlerUtil.deleteDir(BREAKPAD_DIR);
			Log.e(TAG,"CrashHandler breakpad path: "+BREAKPAD_DIR);
		}
	}
	
	/**
	 * A repeated key replaces the earlier path, so each label sends at most one file.
	 */
	public static void includeFile (String relativePath, String absolutePath) {
		optionalFilesToSend.put(relativePath, absolutePath);
	}
	
	/**
	 * Blocks in onCrashed until the upload finishes, then kills the process; System.exit(10)
	 * follows in case the kill has not taken effect.
	 */
	public static void nativeCrash(String dump_path) {
		Log.e(TAG,"CrashHandler.nativeCrash.");
		if ( msSingletonInstance != null ) {
			m_CrashType = "NativeCrash";
			msSingletonInstance.onCrashed();
	    } else {
	    	Log.e(TAG,"CrashHandler.nativeCrash : msSingletonInstance == null");
	    }
		android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(10);
	    return;
	}
	
	/**
	 * Stores the caller's type, call stack and condition for writeCrashLog, then uploads and
	 * terminates the same way as nativeCrash.
	 */
	public static void exceptionCrash(String type,String callstack,String condition) {
		Log.e(TAG,"CrashHandler.exceptionCrash.");
		if ( msSingletonInstance != null ) {
			m_CrashType = type ;
			m_CallStack = callstack ;
			m_Condition = condition ;
			msSingletonInstance.onCrashed();
	    } else {
	    	Log.e(TAG,"CrashHandler.exceptionCrash : msSingletonInstance == null");
	    }
		android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(10);
	    return;
	}

	/**
	 * The report is uploaded before the previous handler runs. The two-second sleep and the kill
	 * end the process in case that handler returns.
	 */
	@Override
    public void uncaughtException(Thread thread, Throwable ex) {
        	handleException(ex);
	        if (mDefaultHandler != null) {                 
	        	mDefaultHandler.uncaughtException(thread, ex);
	        }        
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
			
		android.os.Process.killProcess(android.os.Process.myPid());
		
	    System.exit(10);
	}
	
	/**
	 * Frames of the cause come first, then those of ex. m_Condition set from the cause is
	 * overwritten by ex.toString(), so the log shows the outer exception's message.
	 */
	private boolean handleException(Throwable ex) {
		String SINGLE_LINE_SEP = "\n";
		m_CrashType = "UncaughtException";
		StringBuffer report = new StringBuffer(); 
		
		Throwable cause = ex.getCause();      
		if (cause != null) {      
			m_Condition = cause.toString();
		    StackTraceElement[] arr = cause.getStackTrace();   
		    for (int i = 0; i < arr.length; i++) {    
			   report.append(arr[i].toString()).append(SINGLE_LINE_SEP);   
		    }          
		 }            

		m_Condition = ex.toString();
		StackTraceElement[] arr = ex.getStackTrace();   
		for (int i = 0; i < arr.length; i++) {    
			report.append(arr[i].toString()).append(SINGLE_LINE_SEP);   
		}   
		m_CallStack = report.toString();
		
		Log.e(TAG, m_CallStack);
        onCrashed();
        return true;
    }
	
    /**
     * The wait returns when sendFile, or finish from a dismissed dialog, calls notifyAll; any
     * error is logged and the caller continues to its exit code.
     */
    private void onCrashed() {
        Log.e(TAG, "CrashHandler.onCrashed.");
        try {
            createUploadPromptAlert();

            // wait until uploading done
            synchronized (this) {
                wait();
            }
        } catch (Throwable t) {
            Log.e(TAG, "CrashHandler.onCrashed.Error.", t);
        }
        Log.e(TAG, "CrashHandler.onCrashed.exit");
    }
    
    /**
     * A fresh thread needs Looper.prepare so the task and Handler objects can bind to a looper.
     * Looper.loop keeps the thread alive until onPostExecute or finish quits it.
     */
    private void createUploadPromptAlert() {
        new Thread( new Runnable() {
            public void run() {
                Looper.prepare();
                collectLog();
                sendCrashReport( true , BREAKPAD_DIR , optionalFilesToSend );
                Looper.loop();
            }
        } ).start();
    }

    /**
     * Builds a dialog whose send button collects and uploads, while cancelling skips the upload
     * but still wakes the crashing thread through finish.
     */
    private void createUploadPromptAlertImpl() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle( GetStringByName( "string" , "crash_dialog_title" ));
        builder.setMessage( GetStringByName( "string" , "crash_dialog_text" ) );
        builder.setPositiveButton( GetStringByName( "string" , "crash_dialog_send" ), new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                collectLog();
                sendCrashReport( true , BREAKPAD_DIR , optionalFilesToSend );
            }

        });
        
        builder.setCancelable(true);
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel( DialogInterface dialog ) {
                onCancelDialog( dialog );
            }
        });

        builder.show();
    }
    
    private void onCancelDialog( DialogInterface dialog ) {
        dialog.dismiss();
        // skip sending
        finish();

    }

    /**
     * Wakes the crashing thread first, then posts a quit to the current thread's looper; new
     * Handler() requires that this thread has one.
     */
    private void finish() {
        synchronized (this) {
            notifyAll();
        }

        new Handler().post( new Runnable() {

            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        } );
    }

    // sending dialog
    private void createSendDialog() {

        // Created at most once; later calls leave the existing dialog as it is.
        if (mSendCrashReportDialog == null) {
            mSendCrashReportDialog = new ProgressDialog(mActivity);
            mSendCrashReportDialog.setMessage( GetStringByName( "string" , "crash_dialog_send_text" ) );
            mSendCrashReportDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mSendCrashReportDialog.setIndeterminate(false);
            mSendCrashReportDialog.setCancelable(false);

            mSendCrashReportDialog.show();
        }
    }

    // send crash report to the FTP server
    private void sendCrashReport( boolean showDlg ,String dmpPath , HashMap<String, String> files ) {
    	// A new task starts only when no progress dialog exists, so a second request while a
    	// dialog is up is ignored.
    	if ( mSendCrashReportDialog == null ){
	        SendCrashReportTask task = new SendCrashReportTask( showDlg , dmpPath , files );
	        task.execute();   
    	}
    }

    // write the crash log and collect the breakpad files to send
    private void collectLog() {
    	// Created here because a crash can happen before initPath or after the directory was
    	// deleted.
    	File breakpadPath = new File(BREAKPAD_DIR);
    	if( !breakpadPath.exists() )	{
    		CrashHandlerUtil.createDir(BREAKPAD_DIR);
    	}
    	
    	// A failed write is ignored; the archive is then built without a fresh log.
    	try {
			writeCrashLog( BREAKPAD_DIR + "/" + CRASH_LOG_TAG );
		} catch (IOException e) {
		}
        
        // Every non-zip file is registered under its file name. Archives are skipped because
        // sendFile writes them into this same directory, and otherwise a previous archive would be
        // packed into the next one.
        File[] dmp = breakpadPath.listFiles();
        
        if(dmp != null){
        	for (int i = 0; i < dmp.length; i++) {
        		String name = dmp[i].getName();
        		if ( !name.endsWith( ".zip" ) )	{
        			includeFile(dmp[i].getName(),BREAKPAD_DIR + "/" + name);
        		}
        	}
        }
    }  
    
    private void destroySendDialog() {
        mSendCrashReportDialog.dismiss();
        finish();
    }
    
    /**
     * Returns silently if the file cannot be opened. Memory figures are divided by 1048576 (1024 *
     * 1024) to get MiB, so availMem 3221225472 prints as 3072; totalMem exists only from SDK 16,
     * hence the check against 15.
     */
    public void writeCrashLog( String filename ) throws IOException {
        FileOutputStream fileStream;
		try {
			fileStream = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			return;
		}

        // log file header

		String SINGLE_LINE_SEP = "\n";
        StringBuffer report = new StringBuffer();
        
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);  
         activityManager.getMemoryInfo(mi);  
        long availableMegs =  mi.availMem / 1048576L;
        String totalMemMegs = "Only support SDK >= 16";
        if (android.os.Build.VERSION.SDK_INT > 15) {
        	totalMemMegs = String.valueOf(mi.totalMem / 1048576L);
		}
            
        PackageInfo pinfo = null;
        
        try {
            pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),0);
        }
        catch (PackageManager.NameNotFoundException ex) {
        	Log.e( TAG, "writeCrashLog : NameNotFoundException" );                
            ex.printStackTrace();
        }
        Runtime info = Runtime.getRuntime();       
        
        // Heap in use by this process's VM: total allocated minus free, in MiB.
        long usedMemInMB=(info.totalMemory() - info.freeMemory()) / 1048576L;    
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        report.append("--------- Account ---------\n");
        report.append("Account:").append( m_Account ).append(SINGLE_LINE_SEP);
        
        report.append("--------- Device ---------\n");
        report.append("Houdini:").append( m_Houdini ).append(SINGLE_LINE_SEP);
        report.append("DeviceID:").append( m_DeviceID ).append(SINGLE_LINE_SEP);
        report.append("Brand: ").append(android.os.Build.BRAND).append(SINGLE_LINE_SEP);  
        report.append("Device: ").append(android.os.Build.DEVICE).append(SINGLE_LINE_SEP);  
        report.append("Model: ").append(android.os.Build.MODEL).append(SINGLE_LINE_SEP);
        report.append("GLInfo: ").append( m_GLInfo ).append(SINGLE_LINE_SEP);
        report.append("Total Memory(M): ").append(totalMemMegs).append(SINGLE_LINE_SEP);
        report.append("Avaliable Memory(M): ").append(availableMegs).append(SINGLE_LINE_SEP);
        report.append("Application Memory(M): ").append(usedMemInMB).append(SINGLE_LINE_SEP);
        report.append("Id: ").append(android.os.Build.ID).append(SINGLE_LINE_SEP);  
        report.append("Product: ").append(android.os.Build.PRODUCT).append(SINGLE_LINE_SEP);
        report.append("SDK: ").append(android.os.Build.VERSION.SDK_INT).append(SINGLE_LINE_SEP);
        report.append("Release: ").append(android.os.Build.VERSION.RELEASE).append(SINGLE_LINE_SEP);
        report.append("Incremental: ").append(android.os.Build.VERSION.INCREMENTAL).append(SINGLE_LINE_SEP);
        
        report.append("--------- Redirect ---------\n");
        report.append("RedirectTag: ").append(m_RedirectTag).append(SINGLE_LINE_SEP);
        report.append("RedirectClientVer: ").append(m_RedirectClientVer).append(SINGLE_LINE_SEP);
        report.append("RedirectBundleVer: ").append(m_RedirectBundleVer).append(SINGLE_LINE_SEP);
        report.append("RedirectLogin: ").append(m_RedirectLogin).append(SINGLE_LINE_SEP);
        report.append("RedirectPort: ").append(m_RedirectPort).append(SINGLE_LINE_SEP);
        report.append("RedirectPatch: ").append(m_RedirectPatch).append(SINGLE_LINE_SEP);
        
        // Without package info the APK section is left out and the rest of the log is still
        // written.
        if ( pinfo != null ){
	        report.append("\n--------- APK Info ---------\n");
	        report.append("Name: ").append( pinfo.packageName ).append( SINGLE_LINE_SEP );
	        report.append("VersionCode: ").append( pinfo.versionCode ).append( SINGLE_LINE_SEP );
	        report.append("VersionName: ").append( pinfo.versionName ).append( SINGLE_LINE_SEP );
	        Date FirstInstallTime = new Date( pinfo.firstInstallTime );
	        report.append("FirstInstallTime: ").append( dateFormat.format( FirstInstallTime ) ).append( SINGLE_LINE_SEP );
	        Date LastUpdateTime = new Date( pinfo.lastUpdateTime );
	        report.append("LastUpdateTime: ").append( dateFormat.format( LastUpdateTime ) ).append( SINGLE_LINE_SEP );
        }
        report.append("-------------------------------\n\n");
        
        // Fields not set by a crash path print their "null" string defaults.
        report.append("crashtype: ").append(m_CrashType).append(SINGLE_LINE_SEP);
        report.append("condition: ").append(SINGLE_LINE_SEP);
        report.append(m_Condition).append(SINGLE_LINE_SEP);
        report.append("callstack: ").append(SINGLE_LINE_SEP);
        report.append(m_CallStack).append(SINGLE_LINE_SEP);
        
        report.append("-------------------------------\n\n");
        
        fileStream.write(report.toString().getBytes("UTF-8"));
        fileStream.close();
    }
    
    /**
     * "-d" makes logcat dump its buffer and exit, so the copy loop ends; "-v time" adds
     * timestamps. Read errors end the copy quietly and all streams are closed.
     */
    public void writeLogcat( String filename ) throws IOException {
        //gets the logcat
        String[] args = {"logcat","-v","time","-d"};
        Process process = Runtime.getRuntime().exec(args);
        InputStreamReader input = new InputStreamReader(process.getInputStream());

        // prepare output
        OutputStreamWriter output;
        
        FileOutputStream fileStream;
		try {
			fileStream = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			return;
		}
        
        output = new OutputStreamWriter(fileStream);

        // copy input stream to output
    	BufferedReader br = new BufferedReader(input);
    	BufferedWriter bw = new BufferedWriter(output);

        String line;
        
        try {
            while ((line = br.readLine()) != null) {
                bw.write(line);
                bw.newLine();
            }
        } catch (Exception e) {
        } finally {
        	bw.close();
        	output.close();
        	br.close();
        	input.close();
        }
    }
    
    /**
     * Looks up the resource id by name through CrashHandlerUtil, using the current activity's
     * package.
     */
    private String GetStringByName( String type , String Name )
    {
    	return mActivity.getResources().getString( CrashHandlerUtil.GetResourseIdByName( mActivity.getPackageName(), type, Name ) );
    }
    
    /**
     * Writes index 2 of a one-element array, which throws ArrayIndexOutOfBoundsException and
     * reaches uncaughtException unless caught.
     */
    public static void testCrash() {
        int[] i = new int[1];
        i[2] = 0x30;
    }

    /**
     * Used both as the log's file name and as its key in the send map, which is how uploadFile
     * finds the log.
     */
    private static final String CRASH_LOG_TAG = "crash.log";
    private static final String CRASH_GAME_LOG_TAG = "crash_game.log";
    private static final String DMP_TAG = "Dmp";
    
    /**
     * Section and key names shared by log_GameStart, which writes the INI file, and
     * readCrashGameLog, which parses it.
     */
    private static final String GAME_LOG_TAG_GAME_START 	= "GAME_START";
    private static final String GAME_LOG_TAG_ACCOUNT_ID 	= "AccountId";
    private static final String GAME_LOG_TAG_SERVER_ID 		= "ServerId";
    private static final String GAME_LOG_TAG_CHARACTER_ID 	= "CharacterId";
    private static final String GAME_LOG_TAG_SERVER_NAME 	= "ServerName";


    private static final String TAG = "CrashHandler";
    
    private static CrashHandler msSingletonInstance;

    /**
     * Doubles as the run-once flag for the constructor's setup.
     */
    private static String msApplicationName = null;

    /**
     * Filled by includeFile, collectLog and checkDumpExitAndUpload; each task takes its own copy.
     */
    private static HashMap<String, String> optionalFilesToSend= new HashMap<String, String>(); 
    
    //  as default
    private static String BREAKPAD_DIR = "";

    private static String CACHE_BREAKPAD_DIR = "";
    
    private static String FILEHANDLE_CRASH_DIR = "breakpad";
    
    private Activity mActivity;
    
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private ProgressDialog mSendCrashReportDialog = null;
    
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    
    /**
     * These defaults are replaced in the constructor by string resources.
     */
    String m_FtpHost = "dump.crashreport.example";
    
    String m_FtpUser = "FTP_USER";
    
    String m_FtpPassword = "FTP_PASSWORD";
    
    String m_WorkDir = "m4tw/";
    
    /**
     * The literal "null" appears in the archive name and crash log until a setter replaces it.
     */
    private static String m_Account = "null";
    
    private static String m_CrashType = "null";
    
    private static String m_CallStack = "null";
    
    private static String m_Condition = "null";
    
    private static String m_Houdini = "null";
    
    private static String m_DeviceID = "null";
    
    private static String m_GLInfo = "null";
    
    private static String m_RedirectTag = "null";
    
    private static String m_RedirectClientVer = "null";
    
    private static String m_RedirectBundleVer = "null";
    
    private static String m_RedirectLogin = "null";
    
    private static String m_RedirectPort = "null";
    
    private static String m_RedirectPatch = "null";
    
    /**
     * Implemented natively and given the directory where dumps are written.
     */
    public static native void CNativeCrashInit( String dumpPath );
	
	/**
	 * Uses only the first .dmp found. An existing cache directory is passed to deleteDir and a
	 * missing one is created before copying.
	 */
	private void checkDumpExitAndUpload() {
        File breakpadPath = new File(BREAKPAD_DIR);
        if(breakpadPath.exists()){
        	boolean isDumpExist = false;
        	String DmpName = null;
        	File[] dmp = breakpadPath.listFiles();
        	for (int i = 0; i < dmp.length; i++) {
				String name = dmp[i].getName();
				if ( name.endsWith( ".dmp" ) ) {
					isDumpExist = true;
					DmpName = name;
					break;
				}
			}
			if ( isDumpExist ) {
				
				File cache_dir = new File(CACHE_BREAKPAD_DIR);
				if ( !cache_dir.exists() ) {
					CrashHandlerUtil.createDir(CACHE_BREAKPAD_DIR);
				}
				else {
					CrashHandlerUtil.deleteDir(CACHE_BREAKPAD_DIR);
				}
				
				File oldlog;
				File newlog;
				Log.e( TAG , "Dump Exists Start Background Upload Tmp: " + CACHE_BREAKPAD_DIR );
				try {
					File olddmp = new File( BREAKPAD_DIR + "/" + DmpName);
					File newdmp = new File( CACHE_BREAKPAD_DIR + "/" + DmpName);
					Log.d( TAG, "Copy Dmp source: " + BREAKPAD_DIR + "/" + DmpName + " dest:" + CACHE_BREAKPAD_DIR + "/" + DmpName );
					CrashHandlerUtil.copyFileUsingStream( olddmp , newdmp );
					
					// The dump copy is registered under "Dmp" and the game log under its file
					// name.
					includeFile(DMP_TAG,newdmp.getAbsolutePath());
				} catch (IOException ex) {
				}
				try {
					File crashGameLog = new File( BREAKPAD_DIR + "/" + CRASH_GAME_LOG_TAG);
					if ( crashGameLog.exists() ) {
						oldlog = new File( BREAKPAD_DIR + "/" + CRASH_GAME_LOG_TAG);
						newlog = new File( CACHE_BREAKPAD_DIR + "/" + CRASH_GAME_LOG_TAG);
						Log.d( TAG, "Copy Dmp source: " + BREAKPAD_DIR + "/" + CRASH_GAME_LOG_TAG + " dest:" + CACHE_BREAKPAD_DIR + "/" + CRASH_GAME_LOG_TAG );
						CrashHandlerUtil.copyFileUsingStream( oldlog , newlog );
						includeFile(CRASH_GAME_LOG_TAG,newlog.getAbsolutePath());
					}
				} catch (IOException ex) {
				}
				

				
		        // Runs on its own looper thread so the task captures this thread's looper and,
		        // with no dialog, quits it when done. Clearing the static map right after is safe
		        // for this upload, since the task copied it in its constructor.
		        new Thread( new Runnable() {
		            public void run() {
		                Looper.prepare();
		        		try {
		        			writeCrashLog( CACHE_BREAKPAD_DIR + "/" + CRASH_LOG_TAG );
		        		} catch (IOException ex) {
		        		}
		        		includeFile(CRASH_LOG_TAG,CACHE_BREAKPAD_DIR + "/" + CRASH_LOG_TAG);
		                sendCrashReport( false , CACHE_BREAKPAD_DIR , optionalFilesToSend ) ;
		                optionalFilesToSend.clear();
		                Looper.loop();
		            }
		        } ).start();	
			}
	    }
	}
	
	/**
	 * Overwrites the game log on each call with one INI section, e.g. "[GAME_START]" then
	 * "AccountId=<id>", and sets the account for later crash logs. If the breakpad directory
	 * cannot be opened, it returns silently. _kJsonOthers is not written.
	 */
	public static void log_GameStart( 
		String _kAccountId , String _kCharacterId , String _kServerId , String _kServerName , String _kJsonOthers ) 
		throws IOException 
	{
        setAccount( _kAccountId ); //set account for crash log
        FileOutputStream fileStream;
		try {
			fileStream = new FileOutputStream( BREAKPAD_DIR + "/" + CRASH_GAME_LOG_TAG );
		} catch (FileNotFoundException e) {
			return;
		}

        // log file header

		StringBuffer report = new StringBuffer();
        
		report.append("[").append( GAME_LOG_TAG_GAME_START ).append( "]" ).append("\n");
		report.append( GAME_LOG_TAG_ACCOUNT_ID ).append("=").append( _kAccountId ).append("\n");
		report.append( GAME_LOG_TAG_CHARACTER_ID ).append("=").append( _kCharacterId ).append("\n");
		report.append( GAME_LOG_TAG_SERVER_ID ).append("=").append( _kServerId ).append("\n");
		report.append( GAME_LOG_TAG_SERVER_NAME ).append("=").append( _kServerName ).append("\n");
		
        fileStream.write(report.toString().getBytes("UTF-8"));
        
        fileStream.close();
	}

	/**
	 * Restores only the account from a previous run's game log. A missing file or section leaves
	 * m_Account unchanged, and the reader is always closed.
	 */
	public static void readCrashGameLog() {
		Log.d( TAG , "readCrashGameLog" );
        FileReader fileReader = null;
		try {
			fileReader = new FileReader( BREAKPAD_DIR + "/" + CRASH_GAME_LOG_TAG );

			Map<String, Properties> ini = CrashHandlerUtil.parseINI( fileReader );
			
			if ( !ini.containsKey(GAME_LOG_TAG_GAME_START) ) {
				return ;
			}
			else {
				Properties pro = ini.get( GAME_LOG_TAG_GAME_START );
				if ( pro.containsKey( GAME_LOG_TAG_ACCOUNT_ID ) ) {
					setAccount( pro.get( GAME_LOG_TAG_ACCOUNT_ID ).toString() );
					Log.d( TAG , "GameLog Account: " + m_Account );
				}
			}
		} catch ( FileNotFoundException e )	{
			Log.d( TAG , "readCrashGameLog FileNotFoundException" );
		} catch ( IOException ex ){
			Log.d( TAG , "readCrashGameLog IOException" );
		} finally {
			if ( fileReader != null ) {
				try {
					fileReader.close();
				} catch (IOException e) {
					
				}
			}
			Log.d( TAG , "readCrashGameLog Finish" );
		}
	}
    
}
