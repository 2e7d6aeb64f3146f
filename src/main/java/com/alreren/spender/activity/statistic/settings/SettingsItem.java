/*
 * Base row of the settings list. It pairs a behaviour code (SETTINGS_TYPE_*), which the fragment's
 * click handler switches on, with a layout code (VIEW_TYPE_*), which the adapter uses to pick,
 * inflate and bind a layout. Both codes are fixed at construction.
 */
package com.alreren.spender.activity.statistic.settings;

public class SettingsItem
{
	/**
	 * Behaviour codes, each mapped to an action in the fragment's onItemClicked.
	 */
	static final int SETTINGS_TYPE_LOCKED_SYNC=0;
	static final int SETTINGS_TYPE_LOCKED_PASSWORD=1;
	static final int SETTINGS_TYPE_LOCKED_CURRENCY=2;
	static final int SETTINGS_TYPE_SYNC_TOGGLE_OFF=3;
	static final int SETTINGS_TYPE_RESEND_ACTIVATION=4;
	static final int SETTINGS_TYPE_SYNC_IS_ACTIVE=5;
	static final int SETTINGS_TYPE_PASSWORD_SWITCH=6;
	static final int SETTINGS_TYPE_EDIT_PASSWORD=7;
	static final int SETTINGS_TYPE_CURRENCY_EDIT=8;
	static final int SETTINGS_TYPE_CLEAR_ALL=9;
	static final int SETTINGS_TYPE_LEAVE_REVIEW=10;
	static final int SETTINGS_TYPE_SHARE_BUTTONS=11;

	/**
	 * Layout codes returned by getItemViewType; the two switch codes share one layout but stay
	 * distinct values.
	 */
	static final int VIEW_TYPE_NORMAL=0;
	static final int VIEW_TYPE_ACCOUNT=1;
	static final int VIEW_TYPE_INACTIVATED=2;
	static final int VIEW_TYPE_SWITCH_OFF=3;
	static final int VIEW_TYPE_SWITCH_ON=5;
	static final int VIEW_TYPE_PASSWORD_EDIT=6;
	static final int VIEW_TYPE_CURRENCY_EDIT=7;
	static final int VIEW_TYPE_SHARE_BUTTONS=8;

	public final int type;
	public final int viewType;

	public SettingsItem(int type,int viewType)
	{
		this.type=type;
		this.viewType=viewType;
	}
}
