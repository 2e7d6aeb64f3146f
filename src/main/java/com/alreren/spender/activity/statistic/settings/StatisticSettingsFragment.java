/*
 * Settings screen inside the statistics activity. It builds a list of SettingsItem rows from
 * subscription, sync and password state, shows them through an inner RecyclerView adapter, and
 * turns row taps into dialogs or activity launches. onViewCreated pulls the database, settings,
 * sync and subscription objects from the host activity. onResume reloads the default currency,
 * rebuilds the rows and subscribes to sync events, while onPause and onStop unsubscribe. Sync
 * state changes rebuild the rows, and an in-flight resend-activation request is tracked so a
 * waiting overlay shows until it finishes and a result dialog appears.
 */
package com.alreren.spender.activity.statistic.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.activity.currency_chooser.AppCurrencyChooserActivity;
import com.alreren.spender.activity.password.PasswordFingerprintActivity;
import com.alreren.spender.activity.password_creator.PasswordCreatorActivity;
import com.alreren.spender.activity.password_editor.PasswordEditorActivity;
import com.alreren.spender.activity.statistic.TransitionFragment;
import com.alreren.spender.activity.sync.SyncChangePasswordActivity;
import com.alreren.spender.activity.sync.SyncLoginUserActivity;
import com.alreren.spender.activity.sync.SyncRegisterUserActivity;
import com.alreren.spender.application.Spender;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.ShareHelper;

import app.billing.subscription.SubscriptionManager;
import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.network.ApiClient;
import app.network.ResendActivationRequest;
import app.network.SyncManager;
import app.settings.Settings;
import com.alreren.spender.activity.statistic.StatisticActivity;
import app.model.Tag;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Date;

public class StatisticSettingsFragment extends TransitionFragment implements SyncManager.SyncListener, ApiClient.ApiListener
{
	/**
	 * Shared services taken from the host activity in onViewCreated; they are null until then.
	 */
	protected FinanceDatabase database;
	protected SubscriptionManager authState;
	protected SyncManager syncManager;
	protected Settings preferences;
	protected StatisticActivity hostActivity;

	/**
	 * Optional; the review row does nothing while this is null.
	 */
	ReviewListener reviewListener;
	RecyclerView listView;
	ImageButton closeButton;
	SettingsAdapter adapter;
	RelativeLayout waitingContainer;
	/**
	 * Resend-activation request this fragment listens to; change it only through setPendingRequest
	 * so that listener registration stays paired.
	 */
	ResendActivationRequest pendingRequest;
	View shadowView;

	/**
	 * Database change count as of the last successful currency load. A newer count triggers a
	 * reload.
	 */
	int lastLoadedVersion;
	/**
	 * Shown by the currency row; stays null until a load succeeds.
	 */
	Tag defaultCurrency;
	/**
	 * Row list shared by reference with the adapter; buildItems refills it in place.
	 */
	final ArrayList<SettingsItem> items=new ArrayList<>();

	public static StatisticSettingsFragment newInstance()
	{
		return new StatisticSettingsFragment();
	}

	/**
	 * Redraws the list only when a newer default currency was actually loaded.
	 */
	void refreshIfChanged()
	{
		if(loadDefaultCurrencyIfChanged())
		{
			notifyItemsChanged();
		}
	}

	/**
	 * Returns true after reloading the default currency, but only when the database change count
	 * has passed lastLoadedVersion. On DatabaseException the version is not advanced, so the next
	 * call retries. With the initial 0, a change count of 0 skips the load and defaultCurrency
	 * stays null.
	 */
	boolean loadDefaultCurrencyIfChanged()
	{
		int changesCount=database.getChangeCount();
		if(changesCount>lastLoadedVersion)
		{
			try
			{
				defaultCurrency=database.getDefaultCurrency();
				lastLoadedVersion=changesCount;
				return true;
			}
			catch(DatabaseException e)
			{
				FileLogger.logException(e);
			}
		}
		return false;
	}

	/**
	 * Refills items from scratch. With an active subscription it adds a sync row chosen by sync
	 * state, the password switch, a password-edit row only when a password is set, and the
	 * currency row. Otherwise it adds locked sync and currency rows, plus either a plain switch or
	 * a locked password row. The clear, review and share rows always follow. Example: active
	 * subscription, sync state 2 and password on give seven rows.
	 */
	void buildItems()
	{
		items.clear();
		if(authState.isActive())
		{
			// sync state: 0 - not logged in, 1 - waiting for activation, 2 - active
			switch(syncManager.getState())
			{
				case 0:
					items.add(new AmountItem(SettingsItem.SETTINGS_TYPE_SYNC_TOGGLE_OFF,
							R.drawable.ic_settings_sync,R.string.synchronization,false));
					break;
				case 1:
					items.add(new ResendActivationItem(SettingsItem.SETTINGS_TYPE_RESEND_ACTIVATION));
					break;
				case 2:
					items.add(new SummaryItem(SettingsItem.SETTINGS_TYPE_SYNC_IS_ACTIVE));
					break;
			}
			// The switch's initial view type follows the stored password flag.
			items.add(new SwitchSettingsItem(SettingsItem.SETTINGS_TYPE_PASSWORD_SWITCH,
					preferences.isPasswordEnabled()));

			if(preferences.isPasswordEnabled())
			{
				items.add(new DateItem(SettingsItem.SETTINGS_TYPE_EDIT_PASSWORD));
			}

			items.add(new CategoryItem(SettingsItem.SETTINGS_TYPE_CURRENCY_EDIT));
		}
		else
		{
			items.add(new AmountItem(SettingsItem.SETTINGS_TYPE_LOCKED_SYNC,
					R.drawable.ic_settings_sync,R.string.synchronization,true));
			// When getEnabled is true, an unchecked switch row takes the place of the locked
			// password row.
			if(authState.getEnabled())
			{
				items.add(new SwitchSettingsItem(SettingsItem.SETTINGS_TYPE_PASSWORD_SWITCH,false));
			}
			else
			{
				items.add(new AmountItem(SettingsItem.SETTINGS_TYPE_LOCKED_PASSWORD,
						R.drawable.ic_settings_password,R.string.password,true));
			}
			items.add(new AmountItem(SettingsItem.SETTINGS_TYPE_LOCKED_CURRENCY,
					R.drawable.ic_settings_currency,R.string.currency_converter,true));
		}

		items.add(new AmountItem(SettingsItem.SETTINGS_TYPE_CLEAR_ALL,R.drawable.ic_settings_remove_all,
				R.string.clear_all_data,false));
		items.add(new AmountItem(SettingsItem.SETTINGS_TYPE_LEAVE_REVIEW,R.drawable.ic_settings_feedback,
				R.string.write_review,false));
		items.add(new SettingsItem(SettingsItem.SETTINGS_TYPE_SHARE_BUTTONS,
				SettingsItem.VIEW_TYPE_SHARE_BUTTONS));
		// Notifies after the rebuild; this does nothing before the adapter exists.
		notifyItemsChanged();
	}

	/**
	 * Guards against calls that arrive before onViewCreated creates the adapter.
	 */
	void notifyItemsChanged()
	{
		if(adapter!=null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the waiting overlay exactly while a resend request is tracked; INVISIBLE keeps its
	 * layout space.
	 */
	void updateWaitingVisibility()
	{
		waitingContainer.setVisibility(getPendingRequest()!=null ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops sync callbacks and drops the request, which also unregisters this fragment from
		// it; onResume re-subscribes and re-reads the pending request.
		syncManager.removeListener(this);
		setPendingRequest(null);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Loads the default currency first, so its row built next has a current name.
		refreshIfChanged();
		buildItems();
		syncManager.addListener(this);
		// 4 - resend activation link request
		setPendingRequest((ResendActivationRequest)syncManager.getRequestByType(4));
		// Restores the overlay if a resend started earlier is still running.
		updateWaitingVisibility();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		syncManager.removeListener(this);
		// Repeats the onPause cleanup; setPendingRequest(null) does nothing when no request is
		// tracked.
		setPendingRequest(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must contain the fss_* ids looked up in onViewCreated.
		return inflater.inflate(R.layout.fragment_statistic_settings,container,false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1 - password check before disabling, 2 - password creation
		switch(requestCode)
		{
			case 1:
				if(resultCode==Activity.RESULT_OK)
				{
					// A missing data intent counts as 0, so the password is removed only when
					// extra b is exactly 1.
					int checkResult=data==null ? 0 : data.getIntExtra("b",0);
					if(checkResult==1)
					{
						preferences.removePassword();
					}
				}
			// Case 1 falls through, so both password results redraw the rows and onBindViewHolder
			// re-syncs the switch to the stored password flag.
			case 2:
				notifyItemsChanged();
				break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view,savedInstanceState);
		// The cast requires the host to be a StatisticActivity; these references must be set
		// before onResume uses them.
		hostActivity=(StatisticActivity)getActivity();
		preferences=hostActivity.getSettings();
		syncManager=hostActivity.getSyncManager();
		database=hostActivity.getDatabase();
		authState=hostActivity.getSubscriptionManager();

		waitingContainer=view.findViewById(R.id.fss_waiting_container);
		closeButton=view.findViewById(R.id.fss_close_image_button);
		shadowView=view.findViewById(R.id.fss_shadow_view);

		listView=view.findViewById(R.id.fss_list_view);
		// The adapter holds the same items list, so buildItems followed by notifyItemsChanged
		// updates what it shows.
		adapter=new SettingsAdapter(items);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		listView.setAdapter(adapter);
		// The shadow appears once the list is scrolled off its top, that is, when the offset is
		// above 0.
		listView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView,dx,dy);
				int offset=recyclerView.computeVerticalScrollOffset();
				shadowView.setVisibility(offset>0 ? View.VISIBLE : View.INVISIBLE);
			}
		});

		if(!preferences.isLoaded()) listView.setVisibility(View.INVISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Re-fetches the host if the field was not set yet.
				if(hostActivity==null) hostActivity=(StatisticActivity)getActivity();
				hostActivity.closeSettings();
			}
		});
	}

	public void setReviewListener(ReviewListener reviewListener)
	{
		this.reviewListener=reviewListener;
	}

	@Override
	public void onRequestFinish(ApiClient request)
	{
		Preconditions.checkNotNull(request);
		// Ignores any request other than the tracked one. Status 4 picks the resent message and
		// anything else gives the system-error text; the request is dropped and unlistened before
		// the dialog and the overlay update.
		if(request==getPendingRequest())
		{
			String errorMessage=getResources().getString(R.string.error_type_system_error_happened);
			// 4 - the server confirmed the resend
			if(getPendingRequest().getStatus()==4)
			{
				errorMessage=getResources().getString(R.string.error_type_activation_was_resent);
			}
			setPendingRequest(null);
			showMessageDialog(errorMessage,false);
			updateWaitingVisibility();
		}
	}

	@Override
	public void onStateChanged(SyncManager syncManager, int state)
	{
		// The row set depends on sync state, so the list is rebuilt fully.
		buildItems();
	}

	@Override
	public void onSynced(SyncManager syncManager, Date date)
	{
		// Only in sync state 2 are the rows redrawn, so bound sync details such as the last sync
		// time refresh.
		if(this.syncManager.getState()==2)
		{
			notifyItemsChanged();
		}
	}

	/**
	 * Moves this fragment's listener from the old request to the new one, so at most one request
	 * reports here. Passing the current request again does nothing, which avoids a second
	 * registration.
	 */
	void setPendingRequest(ResendActivationRequest pendingRequest)
	{
		if(this.pendingRequest!=pendingRequest)
		{
			if(this.pendingRequest!=null)
			{
				this.pendingRequest.removeListener(this);
			}
			this.pendingRequest=pendingRequest;
			if(this.pendingRequest!=null)
			{
				this.pendingRequest.addListener(this);
			}
		}
	}

	/**
	 * With finishOnClose set, the dialog cannot be cancelled, so OK is the only exit and it
	 * finishes the host; every call in this class passes false.
	 */
	void showMessageDialog(String message, final boolean finishOnClose)
	{
		AlertDialog.Builder messageDialog=new AlertDialog.Builder(getActivity());
		messageDialog.setTitle(R.string.app_name);
		messageDialog.setIcon(R.mipmap.ic_launcher);
		messageDialog.setMessage(message);
		messageDialog.setCancelable(!finishOnClose);
		messageDialog.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(finishOnClose) hostActivity.finishAfterMessage();
			}
		});
		messageDialog.create().show();
	}

	@Override
	public void onRequestStart(ApiClient request)
	{
		// Accepts only request code 4, the same code onResume looks up, then tracks the request
		// and shows the overlay.
		Preconditions.checkArgument(request!=null && request.getRequestCode()==4);
		setPendingRequest((ResendActivationRequest)request);
		updateWaitingVisibility();
	}

	@Override
	public void onFlagsChanged(SyncManager syncManager, int flags)
	{
		// 0x20 - account currency changed
		if((flags & 0x20)!=0)
		{
			// Even here, the currency reloads only if the change count grew.
			refreshIfChanged();
		}
	}

	/**
	 * Maps a row tap to an action by row type. Locked rows leave the switch with a feature code
	 * and open billing; for example, LOCKED_PASSWORD gives feature 5. Every other row acts and
	 * returns. The size check drops taps whose bound position is past the end of a shrunk list.
	 */
	void onItemClicked(int position)
	{
		if(position>=items.size()) return;

		int feature;
		switch(items.get(position).type)
		{
			case SettingsItem.SETTINGS_TYPE_LOCKED_SYNC:
				feature=0;
				break;
			case SettingsItem.SETTINGS_TYPE_LOCKED_PASSWORD:
				feature=5;
				break;
			case SettingsItem.SETTINGS_TYPE_LOCKED_CURRENCY:
				feature=2;
				break;
			case SettingsItem.SETTINGS_TYPE_SYNC_TOGGLE_OFF:
				showActivateSyncDialog();
				return;
			// Both sync rows open the same options dialog.
			case SettingsItem.SETTINGS_TYPE_RESEND_ACTIVATION:
			case SettingsItem.SETTINGS_TYPE_SYNC_IS_ACTIVE:
				showSyncOptionsDialog();
				return;
			// Tapping the switch row itself always opens the creator, whatever the switch state.
			case SettingsItem.SETTINGS_TYPE_PASSWORD_SWITCH:
				openPasswordCreator();
				return;
			case SettingsItem.SETTINGS_TYPE_EDIT_PASSWORD:
				openPasswordEditor();
				return;
			case SettingsItem.SETTINGS_TYPE_CURRENCY_EDIT:
				openCurrencyChooser();
				return;
			case SettingsItem.SETTINGS_TYPE_CLEAR_ALL:
				showDeleteAllDataDialog();
				return;
			case SettingsItem.SETTINGS_TYPE_LEAVE_REVIEW:
				if(this.reviewListener!=null)
				{
					this.reviewListener.onReviewRequested();
				}
				return;
			default:
				return;
		}
		openBillingActivity(feature);
	}

	void openBillingActivity(int feature)
	{
		Intent intent=new Intent(getActivity(),BillingActivity.class);
		// Billing reads the feature code from extra a.
		intent.putExtra("a",feature);
		startActivityWithSlide(intent);
	}

	/**
	 * Turning the switch on creates a password (request 2); turning it off runs the fingerprint
	 * check (request 1), whose result onActivityResult applies.
	 */
	void onPasswordToggled(boolean isChecked)
	{
		if(isChecked)
		{
			openPasswordCreator();
		}
		else
		{
			openFingerprintPassword();
		}
	}

	ResendActivationRequest getPendingRequest()
	{
		return this.pendingRequest;
	}

	public void onResendUserActivationButtonClick(View view)
	{
		// Acts only in sync state 1; passes the UI language and this fragment as the API listener.
		if(syncManager.getState()==1)
		{
			String lang=getResources().getConfiguration().locale.getLanguage();
			syncManager.resendActivation(lang,this);
		}
	}

	public void onShareFacebookButtonClick(View view)
	{
		// Shares the text together with the app title.
		ShareHelper.getInstance().share(getString(R.string.share_text),getString(R.string.spender_title),
				null,getActivity());
	}

	public void onShareTwitterButtonClick(View view)
	{
		// Appends the site address to the text instead of passing a title.
		ShareHelper.getInstance().share(getString(R.string.share_text)+" http://expense-tracker.example",null,
				getActivity());
	}

	void showDeleteAllDataDialog()
	{
		// Delete sits on the negative button and cancel on the neutral one.
		AlertDialog.Builder clearAllDialog=new AlertDialog.Builder(getActivity());
		clearAllDialog.setTitle(R.string.app_name)
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(R.string.delete_transfers_expenses_incomes_balance_question)
				.setNeutralButton(R.string.cancel,null)
				.setNegativeButton(R.string.delete,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// State 0 uses clearAllData; any other sync state uses clearAll.
							if(syncManager.getState()==0)
							{
								database.clearAllData();
							}
							else
							{
								database.clearAll();
							}
							hostActivity.onAllDataDeleted();
							Spender.getInstance().showToast(R.string.all_data_were_deleted);
						}
						catch(DatabaseException e)
						{
							// A failure is only logged: the host is not told and no toast appears.
							FileLogger.logException(e);
						}
					}
				});
		clearAllDialog.create().show();
	}

	void showSyncOptionsDialog()
	{
		AlertDialog.Builder syncOptionsDialog=new AlertDialog.Builder(getActivity());

		// Item order must match the indices handled below: 0 changes the password, 1 logs out
		// after confirmation.
		CharSequence items[]=new CharSequence[]
				{getResources().getString(R.string.change_password),getResources().getString(
						R.string.logout)};
		syncOptionsDialog.setTitle(R.string.cloud_sync)
				.setIcon(R.mipmap.ic_launcher)
				.setItems(items,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case 0:
								openSyncChangePassword();
								break;
							case 1:
								confirmTurnOffSync();
								break;
						}
					}
				});
		syncOptionsDialog.create().show();
	}

	void showActivateSyncDialog()
	{
		AlertDialog.Builder syncOptionsDialog=new AlertDialog.Builder(getActivity());

		// Index 0 registers and index 1 logs in.
		CharSequence items[]=new CharSequence[]
				{getResources().getString(R.string.register),getResources().getString(R.string.login)};
		syncOptionsDialog.setTitle(R.string.activate_cloud_sync)
				.setIcon(R.mipmap.ic_launcher)
				.setItems(items,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case 0:
								openSyncRegister();
								break;
							case 1:
								openSyncLogin();
								break;
						}
					}
				});
		syncOptionsDialog.create().show();
	}

	void confirmTurnOffSync()
	{
		// Not cancelable, so the user must choose; only OK logs out.
		AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
		alert.setMessage(R.string.turn_off_cloud_sync_question);
		alert.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						syncManager.logout();
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		alert.create().show();
	}

	void openCurrencyChooser()
	{
		Intent intent=new Intent(getActivity(),AppCurrencyChooserActivity.class);
		intent.putExtra("c",true);
		startActivityWithSlide(intent);
	}

	void openSyncLogin()
	{
		Intent intent=new Intent(getActivity(),SyncLoginUserActivity.class);
		startActivityWithSlide(intent);
	}

	void openFingerprintPassword()
	{
		Intent intent=new Intent(getActivity(),PasswordFingerprintActivity.class);
		// Request codes 1 and 2 are the ones onActivityResult switches on.
		startActivityForResultWithSlide(intent,1);
	}

	void openPasswordCreator()
	{
		Intent intent=new Intent(getActivity(),PasswordCreatorActivity.class);
		startActivityForResultWithSlide(intent,2);
	}

	void openPasswordEditor()
	{
		Intent intent=new Intent(getActivity(),PasswordEditorActivity.class);
		startActivityWithSlide(intent);
	}

	void openSyncRegister()
	{
		Intent intent=new Intent(getActivity(),SyncRegisterUserActivity.class);
		startActivityWithSlide(intent);
	}

	void openSyncChangePassword()
	{
		Intent intent=new Intent(getActivity(),SyncChangePasswordActivity.class);
		startActivityWithSlide(intent);
	}

	/**
	 * Binds the fragment's row list and reads fragment state (syncManager, preferences,
	 * defaultCurrency) at bind time, so a notify redraws with current values.
	 */
	class SettingsAdapter extends RecyclerView.Adapter<StatisticSettingsFragment.SettingsAdapter.SettingsViewHolder>
	{
		ArrayList<SettingsItem> items;

		public SettingsAdapter(ArrayList<SettingsItem> items)
		{
			this.items=items;
		}

		@Override
		public int getItemCount()
		{
			// A null list counts as empty.
			return items!=null ? items.size() : 0;
		}

		@Override
		public void onBindViewHolder(StatisticSettingsFragment.SettingsAdapter.SettingsViewHolder holder, final int position)
		{
			int viewType=getItemViewType(position);
			// Each bind replaces the row's click listener with one for its current position.
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onItemClicked(position);
				}
			});
			switch(viewType)
			{
				case SettingsItem.VIEW_TYPE_NORMAL:
					// Normal rows must be AmountItem or this cast throws; the lock icon is gone
					// for unlocked rows.
					AmountItem normalItem=(AmountItem)items.get(position);
					holder.iconView.setImageResource(normalItem.iconResId);
					holder.titleView.setText(normalItem.titleResId);
					holder.lockIconView.setVisibility(!normalItem.locked ? View.GONE : View.VISIBLE);
					break;
				case SettingsItem.VIEW_TYPE_SHARE_BUTTONS:
					holder.facebookButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onShareFacebookButtonClick(v);
						}
					});
					holder.twitterButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onShareTwitterButtonClick(v);
						}
					});
					break;
				case SettingsItem.VIEW_TYPE_ACCOUNT:
					Date lastSyncTime=syncManager.getLastSyncTime();
					holder.emailTextView.setText(syncManager.getUserId());
					// The last sync time falls back to "-" when none is recorded.
					String lastSyncMessage=String.format(
							getResources().getString(R.string.last_sync_at),lastSyncTime!=null ?
									DateUtils.formatLastSync(getContext(),lastSyncTime) : "-");
					holder.infoTextView.setText(lastSyncMessage);
					break;
				case SettingsItem.VIEW_TYPE_INACTIVATED:
					holder.resendEmailTextView.setText(syncManager.getUserId());
					holder.resendButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onResendUserActivationButtonClick(v);
						}
					});
					break;
				// Both switch view types share one layout; the checked state comes from
				// preferences, not from the view type.
				case SettingsItem.VIEW_TYPE_SWITCH_OFF:
				case SettingsItem.VIEW_TYPE_SWITCH_ON:
					holder.passwordSwitch.setOnCheckedChangeListener(
							new SwitchCompat.OnCheckedChangeListener()
							{
								@Override
								public void onCheckedChanged(CompoundButton buttonView,
										boolean isChecked)
								{
									onPasswordToggled(isChecked);
								}
							});
					// A recycled switch can hold a stale checked state. Setting it with the
					// listener attached would call onPasswordToggled and open an activity, so the
					// listener is removed around setChecked.
					if(holder.passwordSwitch.isChecked()!=preferences.isPasswordEnabled())
					{
						holder.passwordSwitch.setOnCheckedChangeListener(null);
						holder.passwordSwitch.setChecked(preferences.isPasswordEnabled());
						holder.passwordSwitch.setOnCheckedChangeListener(
								new SwitchCompat.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView,
											boolean isChecked)
									{
										onPasswordToggled(isChecked);
									}
								});
					}
					break;
				case SettingsItem.VIEW_TYPE_PASSWORD_EDIT:
					break;
				case SettingsItem.VIEW_TYPE_CURRENCY_EDIT:
					// Shows the currency code, or clears the text while no currency is loaded.
					holder.currencyTextView.setText(defaultCurrency!=null ? defaultCurrency.code : null);
					break;
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			// The item's own viewType drives the layout choice and view recycling.
			return items.get(position).viewType;
		}

		@Override
		public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// A view type not listed below leaves itemView null, which ViewHolder rejects.
			View itemView=null;
			switch(viewType)
			{
				case SettingsItem.VIEW_TYPE_NORMAL:
					itemView=LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item,
							parent,false);
					break;
				case SettingsItem.VIEW_TYPE_ACCOUNT:
					itemView=LayoutInflater.from(parent.getContext()).inflate(
							R.layout.settings_list_item_activated_sync,parent,false);
					break;
				case SettingsItem.VIEW_TYPE_INACTIVATED:
					itemView=LayoutInflater.from(parent.getContext()).inflate(
							R.layout.settings_list_item_inactivated_sync,parent,false);
					break;
				case SettingsItem.VIEW_TYPE_CURRENCY_EDIT:
					itemView=LayoutInflater.from(parent.getContext()).inflate(
							R.layout.settings_list_item_currency,parent,false);
					break;
				case SettingsItem.VIEW_TYPE_PASSWORD_EDIT:
					itemView=LayoutInflater.from(parent.getContext()).inflate(
							R.layout.settings_list_item_password_edit,parent,false);
					break;
				case SettingsItem.VIEW_TYPE_SHARE_BUTTONS:
					itemView=LayoutInflater.from(parent.getContext()).inflate(
							R.layout.settings_list_share_footer,parent,false);
					break;
				case SettingsItem.VIEW_TYPE_SWITCH_ON:
				case SettingsItem.VIEW_TYPE_SWITCH_OFF:
					itemView=LayoutInflater.from(parent.getContext()).inflate(
							R.layout.settings_list_item_password,parent,false);
					break;
			}
			return new StatisticSettingsFragment.SettingsAdapter.SettingsViewHolder(itemView);
		}

		/**
		 * Looks up every id that any row layout may have; ids absent from the inflated layout
		 * leave their field null, so only the fields of the bound view type may be used.
		 */
		class SettingsViewHolder extends RecyclerView.ViewHolder
		{
			ImageView iconView;
			ImageView lockIconView;
			TextView titleView;

			//Sync
			TextView emailTextView;
			TextView infoTextView;
			TextView resendEmailTextView;
			SwitchCompat passwordSwitch;
			LinearLayout facebookButton;
			LinearLayout twitterButton;
			Button resendButton;
			TextView currencyTextView;

			public SettingsViewHolder(View itemView)
			{
				super(itemView);
				iconView=itemView.findViewById(R.id.sli_image_view);
				titleView=itemView.findViewById(R.id.sli_text_view);
				lockIconView=itemView.findViewById(R.id.sli_lock_image_view);
				passwordSwitch=itemView.findViewById(R.id.slip_password_switch);
				currencyTextView=itemView.findViewById(R.id.ssli_currency_text_view);
				emailTextView=itemView.findViewById(R.id.slias_email_text_view);
				infoTextView=itemView.findViewById(R.id.slias_info_text_view);
				resendEmailTextView=itemView.findViewById(R.id.sliis_email_text_view);
				resendButton=itemView.findViewById(R.id.sliis_resend_button);
				facebookButton=itemView.findViewById(R.id.as_share_facebook_button);
				twitterButton=itemView.findViewById(R.id.as_share_twitter_button);
			}
		}
	}
}
