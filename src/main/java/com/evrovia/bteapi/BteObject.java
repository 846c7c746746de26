/*
 * Locks and unlocks the shared, per-thread-recursive library lock through the internal library.
 * Both calls are skipped unless open granted an internal API.
 */
package com.evrovia.bteapi;

public class BteObject {
    public void acquireAccess() {
        IBteResultObject<IBteInternalLibrary> result =
            BteLibrary.getInstance().getInternalLibrary();
        // Calls must pair per thread: the lock is only freed when its count returns to zero.
        if (result.isSuccess()) {
            IBteInternalLibrary library = result.getObjectValue();
            library.acquireAccess();
        }
    }

    public void releaseAccess() {
        IBteResultObject<IBteInternalLibrary> result =
            BteLibrary.getInstance().getInternalLibrary();
        if (result.isSuccess()) {
            IBteInternalLibrary library = result.getObjectValue();
            library.releaseAccess();
        }
    }
}
