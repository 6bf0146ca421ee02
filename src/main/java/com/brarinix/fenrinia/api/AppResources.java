/*
 * Holds one fixed integer resource id, assigned once in a static initializer.
 */
package com.brarinix.fenrinia.api;

public final class AppResources
{
    public final static class Ids
    {
        public final static int resourceId;

        static
        {
            resourceId = 2131756215;
        }
    }
}
