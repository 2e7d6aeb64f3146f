/*
 * Names the two ways a user can get past the password screen.
 */
package com.alreren.spender.activity.password;

public enum AuthMethod
{
    KEYBOARD,
    FINGERPRINT
}
