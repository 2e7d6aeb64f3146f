// Stand-in for the Crashlytics kit for Fabric, which no registry serves: reports nothing.
package com.crashlytics.android;

/**
 * Has no members, unlike the real Crashlytics kit.
 */
public class Crashlytics {
}
