/*
 * Runs the cloud-sync step of a setup wizard, where the user registers or logs in and then moves
 * on to the password creator. Two flags drive every button: loggedIn is re-read from syncManager
 * whenever control returns here, and canSkip comes back from the register or login screens.
 * Register, login and password screens are started with request codes 2, 3 and 1, and
 * onActivityResult sorts their results by those codes. A PIN confirmed in the password step closes
 * this screen with result 1. The account button's menu offers a password change or logout.
 */
package com.alreren.spender.activity.wizard_sync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alreren.spender.R;
import com.alreren.spender.activity.sync.SyncChangePasswordActivity;
import com.alreren.spender.activity.sync.SyncLoginUserActivity;
import com.alreren.spender.activity.sync.SyncRegisterUserActivity;
import com.alreren.spender.activity.password_creator.PasswordCreatorActivity;

import app.common.core.activity.BaseActivity;

public class WizardSyncActivity extends BaseActivity
{
	/**
	 * True when syncManager reports a nonzero state; re-read in onCreate, onResume and after
	 * register or login results, and cleared by logout.
	 */
	boolean loggedIn;
	/**
	 * Taken from the "iad" extra that the register and login screens return, kept across
	 * recreation under "iarolud", and reset by logout.
	 */
	boolean canSkip;
	
	Button continueButton;
	Button skipButton;
	Button registrationButton;
	Button loginButton;
	Button accountButton;
	
	void updateContinueButton()
	{
		// INVISIBLE rather than GONE, so the button keeps its place in the layout while logged
		// out.
		continueButton.setVisibility(loggedIn ? View.VISIBLE : View.INVISIBLE);
	}
	
	void updateAccountButtons()
	{
		// Logged out shows the register and login buttons; logged in swaps them for one account
		// button labelled with the sync user id.
		registrationButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		accountButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		accountButton.setText( loggedIn ? syncManager.getUserId() : "");
	}
	
	void updateSkipButton()
	{
		// Visible only when canSkip is true and loggedIn is false; for example, canSkip true while
		// logged in still hides it, because Continue is shown instead.
		skipButton.setVisibility(canSkip && !loggedIn? View.VISIBLE : View.INVISIBLE);
	}
	
	public void onAccountButtonClick(View view)
	{
		showAccountMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Codes 1, 2 and 3 match openWizardPassword, openRegister and openLogin.
		switch(requestCode)
		{
		case 1:
			// A PIN set in the password step (RESULT_OK) is handed back to this activity's caller
			// as 1, and this step closes as well.
			if(resultCode == RESULT_OK){
				setResult(1);
				finish();
			}
			break;
		// Without a result intent canSkip keeps its value; the state is still re-read and all
		// three buttons redrawn.
		case 2:
			if(data != null)
				canSkip = data.getBooleanExtra("iad", false);
			loggedIn = syncManager.getState() != 0;
			updateSkipButton();
			updateContinueButton();
			updateAccountButtons();
			break;
		// Same handling as registration, for the login screen.
		case 3:
			if(data != null)
				canSkip = data.getBooleanExtra("iad", false);
			loggedIn = syncManager.getState() != 0;
			updateSkipButton();
			updateContinueButton();
			updateAccountButtons();
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through closeScreen and never reaches the default back handling.
		closeScreen();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void onContinueButtonClick(View view)
	{
		openWizardPassword();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before the findViewById calls below, which look up views in this layout.
		setContentView(R.layout.activity_wizard_sync);
		
		// Only a recreated screen has a saved bundle; a fresh start always begins with canSkip
		// false.
		this.canSkip = savedInstanceState != null ? savedInstanceState.getBoolean("iarolud", false) : false;
		this.loggedIn = syncManager.getState() != 0;
		
		// The buttons are found here but first drawn in onStart, which runs after onCreate.
		this.continueButton = findViewById(R.id.aws_continue_button);
		this.skipButton = findViewById(R.id.aws_skip_button);
		this.registrationButton = findViewById(R.id.aws_registration_button);
		this.loginButton = findViewById(R.id.aws_login_button);
		this.accountButton = findViewById(R.id.aws_account_button);
	}

	public void onCreateAccountButtonClick(View view)
	{
		openRegister();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void onLoginButtonClick(View view)
	{
		openLogin();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The sync state may have changed while another screen was in front, so it is re-read
		// before redrawing.
		this.loggedIn = syncManager.getState() != 0;
		updateSkipButton();
		updateContinueButton();
		updateAccountButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Read back in onCreate, so canSkip survives rotation and other recreation.
		savedInstanceState.putBoolean("iarolud", canSkip);
	}

	public void onSkipButtonClick(View view)
	{
		// Skip and Continue lead to the same screen; they differ only in when each is visible.
		openWizardPassword();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// First drawing of the buttons, using the flags set in onCreate.
		updateSkipButton();
		updateContinueButton();
		updateAccountButtons();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	void logout()
	{
		syncManager.logout();
		// canSkip is cleared as well, so Skip stays hidden until a new register or login result
		// sets it.
		this.canSkip = false;
		this.loggedIn = false;
		updateSkipButton();
		updateContinueButton();
		updateAccountButtons();
	}
	
	void showAccountMenu()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Item 0 opens the password change and item 1 logs out, matching the switch in the
		// listener.
		alert.setTitle(R.string.cloud_sync).setIcon(R.mipmap.ic_launcher).setItems(new CharSequence[]{getResources().getString(R.string.change_password),getResources().getString(R.string.logout)}, new DialogInterface.OnClickListener( ){
					@Override
					public void onClick(DialogInterface dialogInterface, int index)
					{
						switch(index){
							case 0:
								openChangePassword();
								break;
							case 1:
								logout();
								break;
						}
					}
				});
		alert.create().show();
	}
	
	void openChangePassword()
	{
		// Started without a result code; any state change is picked up by onResume on return.
		openActivity(new Intent(this, SyncChangePasswordActivity.class));
	}
	
	void openLogin()
	{
		openActivityForResult(new Intent(this, SyncLoginUserActivity.class), 3);
	}
	
	void openRegister()
	{
		openActivityForResult(new Intent(this, SyncRegisterUserActivity.class), 2);
	}
	
	void openWizardPassword()
	{
		// Request code 1 routes the outcome to the first case of onActivityResult.
		openActivityForResult(new Intent(this, PasswordCreatorActivity.class), 1);
	}
}
