/*
 * Settings screen that loads user preferences into checkboxes, volume sliders and an hour picker,
 * and writes them back when the user leaves. It also starts an email change, a backup upload and a
 * restore download as background tasks. A single shared Timer polls each task every 100 ms and
 * hands the finished result to the UI thread. Leaving the screen always saves settings first and,
 * when the launching intent asked for it, reopens MainActivity.
 */
package com.ellarix.ilearnmore_campus.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.custom_view.ItemCountSelector;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.CalendarConverter;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.EmailValidator;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.model.CalendarDate;
import com.ellarix.ilearnmore_campus.model.GregorianDate;
import com.ellarix.ilearnmore_campus.tasks.UrlFetchTask;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends Activity {
	
	// Fields
	Timer pollTimer;
	/**
	 * Timer task that watches the email change request; it is replaced on each new request.
	 */
	EmailPollTask emailPollTask;
	/**
	 * Timer task that watches the backup or restore task; its flag picks what happens when the
	 * task finishes.
	 */
	BackupPollTask backupPollTask;
	/**
	 * Value of the "page" extra. Only "main", compared without case, makes leaving the screen
	 * reopen MainActivity.
	 */
	private String targetPage = "";
	
	private ActivationManager userSession;	
	private SeekBar messageVolumeBar;
	private SeekBar pronVolumeBar;
	private EditText  emailInput;
	private ItemCountSelector hourPicker;
	private UrlFetchTask emailChangeTask;
	private RegistryPrefs settingsStore;
	
	/**
	 * Cancels any running poll so no timer tick calls back into a finished activity. It then saves
	 * the UI state through syncSettings(true) before finishing. The restore poll also calls this
	 * method once the restore completes.
	 */
	@Override
	public void onBackPressed() {
		
		if (pollTimer != null) {
			pollTimer.cancel();			
			pollTimer.purge();
			pollTimer = null;
		}
		
		syncSettings(true);
		
		finish();
		
		if (targetPage.compareToIgnoreCase("main") == 0)
		   this.startActivity(new Intent(this.getApplicationContext(), MainActivity.class));		
	}
	
	View.OnClickListener backClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {			
			onBackPressed();
		}
	};
	
	SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {				
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			String progTxt = (progress == 0) ? "off" : "%" + progress;			
			// The tag holds the resource id of the label paired with this bar, set in onCreate.
			// One listener therefore serves both bars: progress 45 shows "%45", and 0 shows "off".
			int textViewID = ((Integer)seekBar.getTag());
			TextView tvSoundVol = (TextView)findViewById(textViewID);
			tvSoundVol.setText(progTxt);
		}
	};
	
	View.OnClickListener changeEmailClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String email = emailInput.getText().toString().trim();
						
			// An address equal to the stored one, ignoring case, sends no request.
			if (userSession.eMail.compareToIgnoreCase(email) == 0)
				return;
			
			EmailValidator ev = new EmailValidator();
			if (!ev.isValid((email)))
			{
				Toast t = Toast.makeText(getApplicationContext(), R.string.MSG_INVALID_EMAIL, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.show();
				// Selects the rejected text and forces the keyboard open so the user can retype it
				// at once.
				emailInput.selectAll();
					
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(emailInput, InputMethodManager.SHOW_FORCED);
					
				return;
			}				
			
			emailChangeTask = new UrlFetchTask(v.getContext(), getString(R.string.MSG_CONNECTING), getString(R.string.MSG_CHANGING_EMAIL));
			// The address is URI-encoded so characters such as '+' or '&' do not break the query
			// string. The request is tied to this installation by the display serial.
			String params = "?EML=" + Uri.encode(email) + "&RequestID=" + userSession.getDisplaySerial();
			emailChangeTask.execute("https://service.example/ILMUE.aspx", params);
			
			emailPollTask = new EmailPollTask();
			// Any earlier poll is cancelled first so only one timer is polling at a time; the new
			// poll starts after 100 ms and repeats every 100 ms.
			if (pollTimer != null) pollTimer.cancel();
			pollTimer = new Timer();
			pollTimer.schedule(emailPollTask, 100, 100);			
		}
	};
	    
	View.OnClickListener backupClickListener  = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			
			ReviewPlanner planner = ReviewPlanner.instance;
			Context context = v.getContext();
			CalendarDate today = CalendarConverter.toPersian(new GregorianDate());
			// Today's date is converted to the Persian calendar and zero-padded with backslash
			// separators. For example, year 1402, month 3, day 7 gives "1402\03\07". The same
			// string is passed to writeBackup and to BackupTask.
			String date = String.format("%02d\\%02d\\%02d", today.year, today.month, today.day);
			DatabaseManager manager = planner.database;
			
			// Checks network first, then the local backup file, so a write failure is reported
			// only when a connection exists.
			if (!manager.decoder.isNetworkAvailable()) {
				Toast.makeText(context, R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
			} else if (!manager.writeBackup(date)) {
				Toast.makeText(context, R.string.TEXT_TMP_FILE_ERROR, Toast.LENGTH_LONG).show();
			} else {
				File backupFile = manager.context.getFileStreamPath("Backup.txt");
				manager.backupTask = manager.new BackupTask(context, date);
				manager.backupTask.execute("https://service.example/ILMBP.aspx", backupFile.getAbsolutePath());
			}
			
            // The poll is started even when no upload was launched. It stops on the first tick
            // where DatabaseManager reports no running task, then refreshes the last-backup label.
            backupPollTask = new BackupPollTask(true);
			if (pollTimer != null) pollTimer.cancel();
			pollTimer = new Timer();
			pollTimer.schedule(backupPollTask, 100, 100);
		}
	};
	
	View.OnClickListener restoreClickListener  = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
									
			// Flagged sessions are shown an upgrade message and cannot restore.
			if (userSession.isFlagged())
			{
				Toast.makeText(SettingsActivity.this, R.string.MSG_UPGRADE_ME, Toast.LENGTH_LONG).show();
				return;
			}
												
			ExitDialog exitDialog = new ExitDialog(v.getContext(), getString(R.string.RESTORE_CONFIRM));
			exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
				@Override
				public void onCancel(DialogInterface dialog) {
					ReviewPlanner planner = ReviewPlanner.instance;
					Context context = v.getContext();
					DatabaseManager manager = planner.database;
					
					if (!manager.decoder.isNetworkAvailable()) {
						Toast.makeText(context, R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
					} else {
						File restoreFile = manager.context.getFileStreamPath("Restore.txt");
						manager.restoreTask = manager.new RestoreTask(context);
						manager.restoreTask.execute("https://service.example/ILMRP.aspx", restoreFile.getAbsolutePath());
					}
					
					// A false flag makes the poll call onBackPressed when the restore ends. That
					// saves settings and closes this screen instead of refreshing the backup
					// label.
					backupPollTask = new BackupPollTask(false);
					if (pollTimer != null) pollTimer.cancel();
					pollTimer = new Timer();
					pollTimer.schedule(backupPollTask, 100, 100);					
				}
				});							
			exitDialog.show();		
		}
	};
	
	// Life Cycle
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		
		// The orientation is fixed before super.onCreate so the screen is created in portrait from
		// the start.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);									
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		    targetPage = (String)extras.get("page");		
		
		settingsStore = new RegistryPrefs(this);
		userSession = ActivationManager.getInstance();		
		
		TextView txt = (TextView)findViewById(R.id.txtMainTitle);
		txt.setText(getString(R.string.TEXT_SETTINGS));					
		
		TextView backTxt = (TextView)findViewById(R.id.txtButtonTitle);
        backTxt.setText(R.string.TEXT_RETURN);
        backTxt.setOnClickListener(backClickListener);
        
        ImageView playButton = (ImageView)findViewById(R.id.ivPlay);
        playButton.setVisibility(View.GONE);
        
        ImageView nextButton = (ImageView)findViewById(R.id.ivNext);
        nextButton.setImageResource(R.drawable.exit_b);
        nextButton.setOnClickListener(backClickListener);
        
        View mnuBtn = (View)findViewById(R.id.llMenuButton);        
        mnuBtn.setVisibility(View.GONE);
		
        // The picker is set up with 60 before syncSettings gives it the stored count.
        hourPicker = new ItemCountSelector();
        hourPicker.init(this, 60);
		
		messageVolumeBar = (SeekBar)findViewById(R.id.sbMsgVolume);
		// The tag stores the paired label's id for volumeChangeListener. setMax(100) makes
		// progress read directly as a percentage.
		messageVolumeBar.setTag(R.id.tvMsgVolumVal);
		messageVolumeBar.setOnSeekBarChangeListener(volumeChangeListener);
		messageVolumeBar.setMax(100);
		
		pronVolumeBar = (SeekBar)findViewById(R.id.sbPronVolume);
		pronVolumeBar.setTag(R.id.tvPronVolumVal);
		pronVolumeBar.setOnSeekBarChangeListener(volumeChangeListener);
		pronVolumeBar.setMax(100);
		
		emailInput = (EditText)findViewById(R.id.etEmail);			
		
		findViewById(R.id.btnBackup).setOnClickListener(backupClickListener);
		findViewById(R.id.btnRestore).setOnClickListener(restoreClickListener);
		findViewById(R.id.btnChangeEmail).setOnClickListener(changeEmailClickListener);
		// Must run last, because loading writes into the bars, picker and email field assigned
		// above.
		syncSettings(false);			
	}	
		
	private void loadLastBackupDate() {
		
		// Reads the date saved under "LastBackupDT" from the shared preferences file named by
		// UserSettings. An empty string means no backup was recorded.
		SharedPreferences prefsStore = getSharedPreferences(UserSettings.getInstance().prefsName, Context.MODE_PRIVATE);
		String date = prefsStore.getString("LastBackupDT", "");						
		
		String lastBackupDateText;
		
		// A known date is shown inside an HTML font tag, which Html.fromHtml renders in colour.
		// Otherwise a fixed message without a date is shown.
		if (!date.isEmpty())
		  lastBackupDateText = "تاریخ ایجاد کپی\u200cپشتیبان  <font color=\"#0000AA\">" + date + "</font>";
		else
		  lastBackupDateText = "تاریخ ایجاد کپی پشتیبان نامشخص است.";			  
				
		TextView tvLastBackup = (TextView)findViewById(R.id.tvLastBackup);
		tvLastBackup.setText(Html.fromHtml(lastBackupDateText));					
	}
	
	/**
	 * Copies in one direction chosen by isSaving: from the widgets into UserSettings and
	 * RegistryPrefs, or from those stores back into the widgets. Notification and per-hour values
	 * live in RegistryPrefs, while the other options go through UserSettings.save and load.
	 */
	private void syncSettings(boolean isSaving)
	{
		UserSettings settings = UserSettings.getInstance();
		CheckBox cbAutoPron = (CheckBox)findViewById(R.id.cbAutoPron);			
	    CheckBox cbAutoGuide = (CheckBox)findViewById(R.id.cbAutoGuide);
	    CheckBox cbVibrate = (CheckBox)findViewById(R.id.cbVibrate);
	    CheckBox cbUseNotif = (CheckBox)findViewById(R.id.cbUseNotification);					
	    CheckBox cbUseAudibleMsg = (CheckBox)findViewById(R.id.cbUseAudibleMsg);
	    
	    if (isSaving)
		{
			settings.autoPlay = cbAutoPron.isChecked();
			settings.autoGuide = cbAutoGuide.isChecked();
			settings.vibration = cbVibrate.isChecked();
			settings.audibleMsg = cbUseAudibleMsg.isChecked();
			settings.pronVolume = pronVolumeBar.getProgress();
			settings.msgVolume = messageVolumeBar.getProgress();
			settings.save(this);
			
			settingsStore.putInt("WidgetPerHour", hourPicker.getCount());
			settingsStore.putBoolean("UseNotification", cbUseNotif.isChecked());
		}
		else
		{
			settings.load(this);
			cbAutoPron.setChecked(settings.autoPlay);
			cbAutoGuide.setChecked(settings.autoGuide);
			cbVibrate.setChecked(settings.vibration);
			cbUseAudibleMsg.setChecked(settings.audibleMsg);			
			
			ActivationManager am = ActivationManager.getInstance();
			// The email field is filled from the activation session, not from UserSettings.
			TextView tvEmail = (TextView)findViewById(R.id.etEmail);
			tvEmail.setText(am.eMail);			
			pronVolumeBar.setProgress(settings.pronVolume);
			messageVolumeBar.setProgress(settings.msgVolume);
			
			// Falls back to 30 when no per-hour value has been stored.
			hourPicker.setCount(settingsStore.getInt("WidgetPerHour", 30));
			cbUseNotif.setChecked(settingsStore.getBoolean("UseNotification"));
			
			loadLastBackupDate();
		}
	}
	
	// Tasks And Timer Tasks			
			
	final class BackupPollTask extends TimerTask {
		
		/**
		 * True after a backup, to refresh the date label. False after a restore, to leave the
		 * screen.
		 */
		private boolean showBackupLabel;

		public BackupPollTask(boolean showBackupLabel) { this.showBackupLabel = showBackupLabel; }

		/**
		 * Runs on the timer thread. Each tick returns at once while DatabaseManager reports a
		 * running task. After that it stops the shared timer and moves the UI work to the main
		 * thread.
		 */
		@Override		
		public final void run() {
			
			// Keep polling while the backup or restore task is running
			if (DatabaseManager.instance.isTaskRunning())
				return;
			
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
			
			runOnUiThread(new Runnable(){				
				@Override
				public void run() {					
					if (showBackupLabel)
					  loadLastBackupDate();
					else
					  onBackPressed();
				}
			});								
		}		
	}
    
	final class EmailPollTask extends TimerTask {
		
		@Override
		public final void run() {
			
			if (emailChangeTask == null)
				return;

			if (emailChangeTask.getStatus() == AsyncTask.Status.RUNNING)
		        return;

			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
			
			runOnUiThread(new Runnable(){								
				@Override
				public void run()
				{						 									
					// Success needs both a status of 0 and a body equal to "OK", ignoring case.
					// Every other outcome shows the connection error message.
					if (emailChangeTask.status == 0) {						
						if (emailChangeTask.responseBody.compareToIgnoreCase("OK") == 0) {
							Toast.makeText(getApplicationContext(), R.string.MAG_EMAIL_CHANGED, Toast.LENGTH_SHORT).show();
							
							// The address is read from the input field again when the request
							// finishes. It is kept in the session and persisted under "EMailKey"
							// so later comparisons in changeEmailClickListener see the new value.
							String email = emailInput.getText().toString().trim();
							ActivationManager session = userSession;
							session.eMail = email;
							session.controller.putString("EMailKey", email);																					
							return;
						}
					}	
															
					Toast.makeText(getApplicationContext(), R.string.TEXT_CONNECTION_ERR, Toast.LENGTH_SHORT).show();
					
				}
			});		
		}
	}
}
