/*
 * A marker interface with no methods, implemented by ReportPeriodLoader.
 */
package com.alreren.spender.activity.statistic.category;

public interface ReportSource {

}
