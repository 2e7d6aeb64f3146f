/*
 * Callback that receives a StatisticPage; SlideTransitionFragment keeps one for its subclasses.
 */
package com.alreren.spender.activity.statistic;

public interface StatisticPageListener {
    void onPageSelected(StatisticPage page);
}
