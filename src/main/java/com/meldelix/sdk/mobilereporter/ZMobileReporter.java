package com.meldelix.sdk.mobilereporter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.meldelix.sdk.mobilereporter.model.CrashData;
import com.meldelix.sdk.mobilereporter.net.CrashClient;
import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.util.FileUtils;
import com.meldelix.sdk.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum ZMobileReporter implements Thread.UncaughtExceptionHandler {
	INSTANCE;
	
	/** Default network timeout when communicating with the services website.
	 */
	public static final int NETWORK_REQUEST_TIMEOUT = 30000;

	private static final String LOG_TAG = "ZMobileReporter";
	
	private static final String FILE_EXTENSION = ".trace";
	
	private static final String IGNORE_LIST = "ignored_trace_files.config";
	
	private static final String PREFS_FILE = "ZMobileReporterPrefs";
	
	private static final String PREF_REMEMBER_SELECTION = "prefRemembered";
	
	private static final String PREF_SUBMIT = "alwaysSubmit";
	
	
	private String mServerUrl = "https://reporter.example";
	
	/**
	 * Specify alternate Url to send data to default
	 * @param serverUrl - url of the debugging server
	 */
	public void setServerUrl(String serverUrl) {
		// The URL is read when logs are submitted, so setting it any time before processTraceFiles
		// takes effect.
		mServerUrl = serverUrl;
	}
    
	private Context mContext;
	
	private boolean mIsInitialized = false;
	
	private Thread.UncaughtExceptionHandler mPreviousHandler;
	
	private List<CrashData> mCrashes = Collections.synchronizedList(new ArrayList<CrashData>());

	private CrashClient mServiceClient;

	private List<File> mFilesNew = Collections.synchronizedList(new ArrayList<File>());  // new files not on ignore list
	private List<File> mFilesInFull = Collections.synchronizedList(new ArrayList<File>());  // full list of crash trace files found
	
	private SharedPreferences mPrefs;
	
	private String mExternalLog = null;
	
	private Dialog mDialog;
	
	/**
	 * Registers this instance as an uncaught exception handler to store stack traces in the cache directory
	 * 
	 * @param parent The parent context of the application
	 */
	public void init(Context parent){
		mContext = parent;
		// The previous handler is captured before this instance replaces it, so uncaughtException
		// can pass the crash on. A second init keeps it, rather than capture this instance.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
		mIsInitialized = true;
		mServiceClient = new CrashClient(mContext);
		mPrefs = parent.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Registers this instance as an uncaught exception handler to store stack traces in the cache directory
	 * 
	 * @param parent The parent context of the application
	 * @param externalLogPath the path for external logging
	 */
	public void init(Context parent, String externalLogPath){
		init(parent);
		mExternalLog = externalLogPath;
	}
	

	/**
	 * Saves the stack trace of an uncaught exception to a trace file in the cache directory,
	 * then passes the exception on to the previous handler.
	 * 
	 * @param thread The thread throwing the uncaught exception
	 * @param ex the Throwable object that has been thrown.
	 */
	public synchronized void uncaughtException(Thread thread, Throwable ex) {
		// When not initialized, nothing is saved, but the exception is still passed to the
		// previous handler.
		if (mIsInitialized)
		{
			Log.i(LOG_TAG, "found: uncaught exception");

			try {
				StringBuilder sb = new StringBuilder();

				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				ex.printStackTrace(printWriter);
				sb.append(result);
				
				Throwable cause = ex.getCause();
				if ( cause != null ) {
					sb.append("\n\ncause:\n");
					sb.append("-----------\n\n");
					result = new StringWriter();
					printWriter = new PrintWriter(result);
					cause.printStackTrace(printWriter);
					sb.append(result);
				}

				if ( mExternalLog != null ) {
					File logFile = new File(mExternalLog);
					if ( logFile.exists() ){
						sb.append("\n\n");
						// The external log is copied into this trace and then deleted, so its
						// content is attached to one crash only.
						sb.append(FileUtils.readTextFile(logFile));
						if ( logFile.delete() ) {
							Log.i(LOG_TAG,"removed external log on uncaught exception");
						} else {
							Log.i(LOG_TAG,"failed to removed external log on uncaught exception");
						}
					}
				}
				
				//After getting the uncaught exception, save it to a file.
				FileUtils.saveTextFile(mContext.getCacheDir(), System.currentTimeMillis() + FILE_EXTENSION, sb.toString(), false);

			} catch (Exception e) {
				// Any failure while writing the trace is only logged. The exception still reaches
				// the previous handler below.
				Log.e(LOG_TAG, "Failure in catching uncaught exception: " + e.getMessage());
			}
		}

		// Forwarding keeps the platform's default crash behaviour, such as ending the process.
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, ex);
		}    
	}
	
	/**
	 * Remember user selection with the dialog choices
	 * 
	 * Upon the next start (remember) do the same action on crash logs
	 * 
	 * @param isRemember whether the choice should be reused next time
	 * @param doSubmit whether the crash logs should be submitted
	 */
	private synchronized void rememberPreference(boolean isRemember, boolean doSubmit) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_REMEMBER_SELECTION,isRemember);
		editor.putBoolean(PREF_SUBMIT,doSubmit);
		// commit writes synchronously, so the choice is on disk before the dialog closes.
		editor.commit();
	}
	
	
	/**
	 * Prompt user for crash stack trace submission choices
	 * 
	 * Only acts when new trace files exist; a remembered choice is applied without prompting
	 */
	public synchronized void process(Context parentContext) {
		// isFullOfCrash refreshes mFilesNew and mFilesInFull. Every later step in this call,
		// including the dialog buttons, acts on that snapshot.
		if ( mIsInitialized && isFullOfCrash() ) {
			// Check to see if the user has remembered a previous choice
			if ( mPrefs.getBoolean(PREF_REMEMBER_SELECTION, false) ){
				// find out if we should submit, or remove trace files
				if ( mPrefs.getBoolean(PREF_SUBMIT,false) ){
					processTraceFiles();
				} else {
					// A remembered "no" deletes every trace and the ignore list. The dialog's "no"
					// deletes only the new files, so previously ignored traces stay on disk.
					removeTraceFiles(true);
				}
			} else {
				setupDialog(parentContext);
				// The dialog is built on the given context, so process needs a context that can
				// show windows, typically an Activity.
				mDialog.show();
			}
		}
	}
	
	
	private synchronized void setupDialog(Context context){
		// prompt the user for submission confirmation
		mDialog = new Dialog(context);
		mDialog.setContentView(R.layout.reporter_dialog);
		mDialog.setTitle(R.string.txt_dialog_title);
		final CheckBox remember = (CheckBox) mDialog.findViewById(R.id.dialog_remember_preference);

		Button yesButton = (Button) mDialog.findViewById(R.id.dialog_yes);
		Button noButton = (Button) mDialog.findViewById(R.id.dialog_no);

		yesButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submission starts before the preference is saved. The choice is stored even if
				// the upload later fails.
				processTraceFiles();
				
				// The remember box decides only whether later starts skip the dialog. The yes or
				// no answer is stored either way.
				rememberPreference(remember.isChecked(),true);
				mDialog.dismiss();
				Log.i(LOG_TAG,"dialog choices: remember = "+remember.isChecked()+", button selected = yes");
			}
		});

		noButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeTraceFiles(false);
				
				rememberPreference(remember.isChecked(),false);
				mDialog.dismiss();
				Log.i(LOG_TAG,"dialog choices: remember = "+remember.isChecked()+", button selected = no");
			}
		});		
	}
	
	private synchronized boolean isFullOfCrash() {
		boolean returnVal = false;

		try {
			
			File[] files = mContext.getCacheDir().listFiles();

			// Both lists are cleared before the rescan. If the scan throws partway, they keep
			// whatever was added so far and the method returns false.
			mFilesNew.clear();
			mFilesInFull.clear();
			
			if (files != null) {
				 
                // read 'already sent (or otherwise ignored) trace files' list
                List<String> alreadyTraced = new ArrayList<String>();
                File savedTraces = new File(mContext.getCacheDir(), IGNORE_LIST);
                if (savedTraces.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(savedTraces));
                    if (reader != null) {
                        String line = reader.readLine();
                        while (line != null) {
                                alreadyTraced.add(line);
                                line = reader.readLine();
                        }
                    }
                    reader.close();
                }
			
                // check for new trace files
                for (int i = 0; i < files.length; i++) {
    				// Matching is on ".trace" anywhere in the path, not only at the end. The
    				// ignore list file, "ignored_trace_files.config", has "_trace" and so is never
    				// picked up as a trace.
    				if ( files[i].getAbsolutePath().contains(FILE_EXTENSION) ) {
    					// The ignore list holds one absolute path per line, and the match is an
    					// exact string compare. A file listed there still goes into mFilesInFull
    					// but does not count as new.
    					if ( ! alreadyTraced.contains(files[i].getAbsolutePath()) ){
    						mFilesNew.add(files[i]);
    					}
    					mFilesInFull.add(files[i]);
    				}
    			}			
			}

			// This returns true only when at least one trace is missing from the ignore list.
			// Files already on it never trigger a prompt or a remembered action by themselves.
			if (mFilesNew.size() > 0 ){
    			returnVal = true; 
    		}

		} catch (SecurityException s) {
			Log.e(LOG_TAG, "Security exception in accessing cacheDir() list of files: via isFullOfCrash()");
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG,	"File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException: " + e.getMessage());
		}
		
		return returnVal;
	}
	
	private synchronized void removeFiles(List<File> files) {
		for (File f : files) {
			String fName = f.getAbsolutePath();
			// Files that fail to delete are skipped without logging and will be found again on the
			// next scan.
			if ( f.delete() ) {
				Log.i(LOG_TAG, "deleted: " + fName);
			}
		}
	}

	/**
	 * Delete trace files from the cache directory
	 * 
	 * @param respectIgnoreList - false only deletes the new files; true deletes all trace files and the ignore list
	 */
	private synchronized void removeTraceFiles(boolean respectIgnoreList) {
		try {
			if ( ! respectIgnoreList ) {
				// delete the 'new files' only
				removeFiles(mFilesNew);
				Log.i(LOG_TAG,"Removing new trace files");
			} else {
				// delete ignore_list file and all files
				File savedTraces = new File(mContext.getCacheDir(), IGNORE_LIST);
				// new File never returns null. The delete result is ignored, and a missing list is
				// fine.
				if ( savedTraces != null ) {
					savedTraces.delete();
				}
				removeFiles(mFilesInFull);
				Log.i(LOG_TAG,"Removing all trace files, and ignore list");
			}
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "Security exception in deleting a file: via removeTraceFiles()");
		}		
	}
	
	/**
	 * Read trace files into data objects send to server, setup server response handler
	 */
	private synchronized void processTraceFiles() {
		if ( mIsInitialized ) {
			mCrashes.clear();

			// All trace files are submitted, including ones on the ignore list, not just the new
			// ones.
			for (File f : mFilesInFull) {
				Log.i(LOG_TAG, "found file: " + f);
				String content = FileUtils.readTextFile(f);
				mCrashes.add(new CrashData(mContext,content));
			}

			if (!mCrashes.isEmpty()) {
					mServiceClient.submitCrashLogs(mServerUrl, mCrashes,
						new ResponseListener<Boolean>() {
							/**
							 * Handles all success scenarios from the request result from the
							 * services website.
							 * 
							 * @param status The response code.
							 * @param result Contains the results for the request.
							 */
							public void onSuccess(int status, Boolean result) {
								if (result != null && result) {
									Log.i(LOG_TAG, "logs submit successful!");
									// Only a true result clears the traces and the ignore list. A
									// null or false result leaves the files in place, and the
									// ignore list is not updated.
									removeTraceFiles(true);
								} else {
									// Response coming back from the server indicating an error code as well as a message
									Log.i(LOG_TAG, "logs submit complete, but with errors: " + status);
								}
				
							}
					
							/**
							 * Handles all error scenarios for the response from the services
							 * website.
							 * 
							 * @param status The error code.
							 * @param message The error message.
							 * @param result Contains the results for the request.
							 */
							public void onError(int status, String message, Boolean result) {
								Log.e(LOG_TAG, "error submitting crash logs (" + status + "): " + message);
								// Currently do nothing on error except update the saved traces list and move on
								if ( mIsInitialized ) {
									// build a list of bad files to not process next time
									StringBuilder s = new StringBuilder();
									// On error, every current trace path goes on the ignore list.
									// Until a new crash trace appears, process does nothing more.
									for ( File f : mFilesInFull) {
										s.append(f.getAbsolutePath() + "\n");
									}
									// update the ignore list with a new one.
									if ( s.length() > 0 ){
										Log.i(LOG_TAG,"new ignore list: " + s);
										// The false flag, passed here as in the trace write,
										// replaces the list rather than appending, so it always
										// mirrors the latest mFilesInFull.
										FileUtils.saveTextFile(mContext.getCacheDir(), IGNORE_LIST, s, false);
									}
								}				
							}
						
						}
					);
			}
		}
	}

}
