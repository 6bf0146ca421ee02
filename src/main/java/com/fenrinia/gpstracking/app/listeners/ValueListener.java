/*
 * Defines a callback that reports one integer value under a string key.
 */
package com.fenrinia.gpstracking.app.listeners;

public interface ValueListener
{
    public void notifyValue(final String key, final int value);
}
