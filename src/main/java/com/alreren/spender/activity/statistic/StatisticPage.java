/*
 * Names the five statistic pages, from REPORT to ALL.
 */
package com.alreren.spender.activity.statistic;

public enum StatisticPage {
    REPORT(0),
    BUDGET(1),
    ACCOUNT(2),
    SETTINGS(3),
    ALL(4);

    StatisticPage(int value) {
    }
}
