/*
 * Receives the outcome of an authentication attempt and the method used.
 */
package com.alreren.spender.activity.password;

public interface PasswordResultListener
{
    void onAuthenticated(AuthMethod method);
    void onAuthFailed(AuthMethod method, String error);
}
