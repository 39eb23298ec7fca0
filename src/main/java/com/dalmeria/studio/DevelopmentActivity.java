/*
 * Builds a debug screen in code: a scroll view holding one vertical layout, to which addGroup adds
 * headed sections and addOption adds buttons whose listeners change shared state in Global, open
 * other screens, clear or upload the device log, print the signing key hash or ask to uninstall
 * the package. Most options call finish after acting, so the screen closes once a choice is made.
 * Sending the log goes through sendLog, which asks for a comment in a dialog and then reads and
 * posts the log on a background task.
 */
package com.dalmeria.studio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.data.DBAdmin;
import com.dalmeria.studio.data.Record;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DevelopmentActivity extends DalmeriaActivity {
	/**
	 * Vertical layout inside the scroll view; addGroup and addOption append to it, so it must be
	 * set in onCreate before either is called.
	 */
	public LinearLayout mBaseLayout;
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// The scroll view is the content view so the list of options can scroll when it is taller
		// than the screen.
		ScrollView masterScrollView = new ScrollView(this);
		setContentView(masterScrollView);
				
		mBaseLayout = new LinearLayout(this);
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mBaseLayout.setPadding(20, 20, 20, 20);
		masterScrollView.addView(mBaseLayout);
		
		ViewGroup networkOptions = addGroup("Network options");
		addOption(networkOptions, "Auto",new OnClickListener() {
			@Override public void onClick(View v) {
				// Null clears the override, so Global.getNetworkConnection goes back to asking the
				// system.
				Global.setDebugNetworkConnection(null);
				finish();
			}
		});
		addOption(networkOptions, "None", new OnClickListener() {
			@Override public void onClick(View v) {
				// Forces every later network check to report no connection until Auto is chosen;
				// hasNetworkConnection then returns false.
				Global.setDebugNetworkConnection(Global.NETWORK_NONE);
				finish();
			}
		});
		addOption(networkOptions, "Mobile", new OnClickListener() {
			@Override public void onClick(View v) {
				Global.setDebugNetworkConnection(Global.NETWORK_MOBILE);
				finish();
			}
		});
		addOption(networkOptions, "WiFi", new OnClickListener() {
			@Override public void onClick(View v) {
				Global.setDebugNetworkConnection(Global.NETWORK_WIFI);
				finish();
			}
		});		
		
		ViewGroup databaseOptions = addGroup("Database adminstration");
		addOption(databaseOptions, "DbAdmin", new OnClickListener() {
			@Override public void onClick(View v) {
				triggerActivity(DBAdmin.class);
				finish();
			}
		});
		addOption(databaseOptions, "Reset Synchronization timer", new OnClickListener() {
			@Override public void onClick(View v) {
				Synchronization.resetTime(DevelopmentActivity.this);
				finish();
			}
		});
		
		ViewGroup logOptions = addGroup("Info");
		addOption(logOptions, "Clear log", new OnClickListener() {
			@Override
			public void onClick(View view) {
				// waitFor blocks the UI thread until logcat exits, so the success toast appears
				// only after the clear has finished; any exception from starting or waiting shows
				// the error toast instead.
				try { Runtime.getRuntime().exec("logcat -c").waitFor(); showToast("Log cleared successfully"); } catch (Exception e) { showToast("Error: The log could not be cleared", true); }
				finish();
			}
		});
		addOption(logOptions, "Send log to Acme", new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Does not finish here: the screen stays open until the upload reports success.
				sendLog();
			}
		});
		
		ViewGroup utilityOptions = addGroup("Utilities");
		addOption(utilityOptions, "Print key hash", new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// GET_SIGNATURES fills info.signatures; each certificate gets its own SHA
					// digest, Base64 encoded, written to the log and shown as a toast. Any failure
					// is only printed as a stack trace, so the user sees nothing.
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
					
					for (Signature signature : info.signatures) {
						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(signature.toByteArray());
						String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
						Log.e("KeyHash", hash);
						showToast(hash);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		addOption(utilityOptions, "Uninstall applicaiton", new OnClickListener() {
			@Override public void onClick(View v) {
				// Asks the system to uninstall this package through a package: URI; this screen is
				// not finished and stays behind the prompt.
				triggerIntent(Intent.ACTION_DELETE, "package:"+getPackageName());
			}
		});
	}
	
	/**
	 * Creates a vertical section with a centred header, appends it to mBaseLayout and returns it.
	 */
	public ViewGroup addGroup(String header) {
		LinearLayout group = new LinearLayout(this);
		group.setOrientation(LinearLayout.VERTICAL);
		TextView headerView = new TextView(this);
		headerView.setGravity(Gravity.CENTER_HORIZONTAL);
		headerView.setPadding(0, 25, 0, 10);
		headerView.setText(header);
		group.addView(headerView);
		mBaseLayout.addView(group);
		return group;
	}
	
	/**
	 * Creates a labelled button, appends it to mBaseLayout and binds the listener.
	 */
	public void addOption(ViewGroup parent, String label, OnClickListener onClickListener) {
		Button button = new Button(this);
		button.setText(label);
		mBaseLayout.addView(button);
		button.setOnClickListener(onClickListener);
	}

	@Override protected void startApplication() { }
	@Override protected String[] triggerOnResume() { return new String[]{}; }
	
	private void sendLog() {
		// Before Ice Cream Sandwich reading the log needs READ_LOGS, so without it the upload is
		// refused with a toast; on newer versions the check is skipped.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && checkCallingOrSelfPermission(android.Manifest.permission.READ_LOGS) != PackageManager.PERMISSION_GRANTED) {
			showToast("Error: Not enough permissions to read the logs", true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Additional comment");
					
			// Final so the Send handler can read its text after the dialog closes.
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);

			builder.setView(input);
		   	builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {
		        	// The comment is read when Send is pressed, not when the dialog opens; it may
		        	// be empty.
		        	final String comment = input.getText().toString();
		        	
		        	new RemoteAsyncTask<Boolean>() {
						
						@Override 
						protected void onPreExecute() { 
							// Shows a cancelable progress dialog tied to this task before the
							// background work starts.
							setProgressDialog(showCancelableDialog(getTask(), "Please wait...")); 
						}
						
						@Override
						protected Boolean doInBackground() throws Exception {
							// -d dumps the current buffer and exits, so readLine reaches end of
							// stream; -v time prefixes each line with a timestamp and *:V includes
							// every tag at every priority.
							final String COMMAND = "logcat -d -v time *:V";
							
							StringBuilder log = new StringBuilder();
						    Process process = Runtime.getRuntime().exec(COMMAND);
						    BufferedReader bufferedReader = new BufferedReader(
						    new InputStreamReader(process.getInputStream()));
						    String oneLine = "";

						    while ((oneLine = bufferedReader.readLine()) != null) {
						        log.append(oneLine).append("\n");
						    }
							
							// Record takes alternating keys and values; the whole log is sent as
							// one string field.
							Record data = new Record(
								"package",getPackageName(),
								"time", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(new Date()),
								"comment", comment,
								"log", log.toString()
							);
							
							// Blocks on the POST and returns the reply's success flag, which
							// onSuccess turns into a toast or an error.
							return RemoteContent.readJSON(RemoteContent.HTTP_METHOD.POST, "http://logs.acme.example/json/tools/logs/__capture", data, DevelopmentActivity.this, null).getBool("success");
						}
						
						@Override protected void onSuccess(Boolean success) { 									
							// A false reply shows the same message as an unknown error.
							if (success) {
								showToast("Logs have been successfully sent to Acme");
								finish(); 
							} else onError_Other(null);
						}
						
						@Override protected void onCancelled() {}
						@Override protected void onError_NoNetwork() { showToast("Error: Sending logs reqires active network connection", true); }
						@Override protected void onError_NetworkTimeout() { showToast("Error: The server is taking to long to respond, log sending aborted", true); }
						@Override protected void onError_Other(Exception e) { showToast("Error: Unknown error occured white communicating with the server", true); }
						
			        }.execute(DevelopmentActivity.this, 60);
		        }
		    });
		    builder.show();
		    // Opens the keyboard on the comment field right after the dialog appears.
		    showKeyboard(input);
		}
	}

}
