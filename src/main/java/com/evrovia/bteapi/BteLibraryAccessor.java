/*
 * Publicly returns the library singleton, or null below Android API level 18.
 */
package com.evrovia.bteapi;

public class BteLibraryAccessor
{

    public static IBteLibrary getLibrary() { return BteLibrary.getInstance(); }

}
