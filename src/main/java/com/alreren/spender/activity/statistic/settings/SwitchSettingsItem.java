/*
 * Password switch row whose view type records whether it starts checked.
 */
package com.alreren.spender.activity.statistic.settings;

public class SwitchSettingsItem extends SettingsItem
{
	public SwitchSettingsItem(int type,boolean isChecked)
	{
		super(type,isChecked ? VIEW_TYPE_SWITCH_ON : VIEW_TYPE_SWITCH_OFF);
	}
}
