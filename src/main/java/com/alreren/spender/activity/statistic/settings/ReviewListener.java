/*
 * Callback the settings screen calls when the user taps the review row.
 */
package com.alreren.spender.activity.statistic.settings;

public interface ReviewListener
{
	void onReviewRequested();
}
