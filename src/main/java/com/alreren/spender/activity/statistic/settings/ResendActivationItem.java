/*
 * Settings row for an account awaiting activation, always using the inactivated-sync layout.
 */
package com.alreren.spender.activity.statistic.settings;

public class ResendActivationItem extends SettingsItem
{
	public ResendActivationItem(int type)
	{
		super(type,VIEW_TYPE_INACTIVATED);
	}
}
