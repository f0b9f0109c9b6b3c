/*
 * Stand-in for the Cast framework's SessionProvider.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
