package com.evrovia.bteapi;

import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.Semaphore;

/**
 * Singleton that holds the authorization mask and the collections it creates on demand. Methods
 * that touch these take the static semaphore through lockThis.
 */
class BteLibrary implements IBteLibrary {
    //
    // API flags
    //
    protected static final int API_BEACONS = 1<<0; // beacons queries
    protected static final int API_INTERNAL_BEACONS = 1<<1; // beacons updates
    protected static final int API_DEALS = 1<<2; // deal queries
    protected static final int API_INTERNAL_DEALS = 1<<3; // deals updates

    protected static final int API_RULES = 1<<4; // rule queries

    protected static final int API_INTERNAL_RULES = 1<<5; // rule updates
    protected static final int API_OPTIONS = 1<<6; // options getter

    /**
     * Any one internal bit unlocks getInternalLibrary. In open, each internal bit also sets its
     * matching query bit.
     */
    protected static final int API_INTERNAL = // any of these gives access to the internal library
      API_INTERNAL_BEACONS|
      API_INTERNAL_DEALS|
      API_INTERNAL_RULES;

    // library (SDK) supports a single instance for its lifetime
    protected static BteLibrary instance = new BteInternalLibrary();

    // library semaphore
    protected static Semaphore semaphore = new Semaphore(1); // limit to one concurrent access (init to unlocked)

    // library state members
    private final long keyTicks = (long)SystemClock.elapsedRealtime(); // unexposed authorization key for api
    private final IBteClassMonitor monitor = new BteClassMonitor(keyTicks); // monitor used to authorize api
    private int authorizedApis; // authorized apis - can only be changed via open
    private IBteInternalBeacons beacons; // the life-time persistent object for internal beacons access
    private IBteInternalDeals deals; // the life-time persistent object for internal deals access
    private IBteInternalInjectionRules rules; // the life-time persistent object for internal rules access
    protected BteOptions options = new BteOptions(); // api options in effect
    private int lockThreadID; // ID of current semaphore lock owning thread
    private int lockCount; // current recursive lock count for owning thread

    public static IBteLibrary getInstance() {
     // Returns null below API level 18, the same level open requires.
     return ((Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) ? null : (IBteLibrary)instance);
    }

    // calling onlys to create the one and only instance enforces the singleton
    protected BteLibrary() {
      // init the other state members
      authorizedApis = 0; // not authorized
    }

    // check authorization for specified api  (NB:  must ensure called only within lockThis)
    protected boolean isAuthorized(int api) { return (authorizedApis&api)!=0; }

    // clear authorized apis and nulls objects
    private void clear() {
      // Dropping the collections means the next authorized access after a reopen creates new ones.
      authorizedApis = 0; // not authorized any API
      beacons = null;
      deals = null;
      rules = null;
    }

    //
    // base API accessors implementations
    //

    @Override
    public IBteResultString getVersion() {
      IBteResultString result = new BteResultString();
        result.setStringValue("2.9");
        return result;
    }

    @Override
    public IBteResult open(
      String companyID,
      String applicationID,
      String mobileDeviceType,
      String requestedApis,
      String authKey) {
        IBteResult result = new BteResult();
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {
          result.setCode(-2147483639); // operation requires API level 18
        } else {
          lockThis();
          // The lock is released in finally, so a throwing parameter check cannot keep it held.
          try {
          // A nonzero mask means the library is open, so a second open fails until close clears
          // the mask.
          if (authorizedApis!=0) {
            result.setCode(-2147483646); // library already open
          } else {
		    // A null parameter throws NullPointerException instead of returning a code.
		    if (companyID.isEmpty()||applicationID.isEmpty()||mobileDeviceType.isEmpty()
		      ||requestedApis.isEmpty()||authKey.isEmpty()) {
		      result.setCode(-2147483647); // parameter is empty
		    } else if (!companyID.contentEquals("ONI")) {
		      result.setCode(-2147483644);
		    } else if (!applicationID.contentEquals("AllPoints")) {
		      result.setCode(-2147483644);
		    } else if (!mobileDeviceType.contentEquals("Phone")) {
		      result.setCode(-2147483644);
		    } else if (!authKey.contentEquals("<demo-key>")) {
		      result.setCode(-2147483644);
		    } else {
		    	// provided client package and app ids are ok:  set the authorized apis
		    	String apis = ","+requestedApis.replace(" ","")+",";// get rid of any spaces
		    	if (apis.contains(",Beacons,"))
		    		authorizedApis |= API_BEACONS;
		    	if (apis.contains(",InternalBeacons,"))
		    		authorizedApis |= API_INTERNAL_BEACONS|API_BEACONS;
		    	if (apis.contains(",Deals,"))
		    		authorizedApis |= API_DEALS;
		    	if (apis.contains(",InternalDeals,"))
		    		authorizedApis |= API_INTERNAL_DEALS|API_DEALS;
		    	if (apis.contains(",Rules,"))
		    		authorizedApis |= API_RULES;
		    	if (apis.contains(",InternalRules,"))
		    		authorizedApis |= API_INTERNAL_RULES|API_RULES;
		    	// The options bit is added only when something else was granted, so an unmatched
		    	// list leaves the mask at 0 and the library closed.
		    	if (authorizedApis==0) {
		    	  result.setCode(-2147483644); // no api requested
		    	} else
		    	  authorizedApis |= API_OPTIONS;
		    }
          }
          } finally {
          unlockThis();
          }
        }
      return result;
    }

    @Override
    public IBteResult close() {
      IBteResult result = new BteResult();
      lockThis();
      if (authorizedApis==0) {
        result.setCode(-2147483645); // already closed
      } else {
      	clear(); // sets authorized apis to zero
      }
      unlockThis();
      return result;
    }

    @Override
    public IBteResultBoolean isOpen() {
      IBteResultBoolean result = new BteResultBoolean();
      lockThis();
      result.setBooleanValue(authorizedApis!=0);
      unlockThis();
      return result;
    }

	@Override
	public IBteResultObject<IBteDeals> getDeals() {
		IBteResultObject<IBteDeals> result = new BteResultObject<IBteDeals>();
		lockThis();
		if (isAuthorized(API_DEALS)) {
			// The collection is created on the first authorized access and kept until close.
			if (deals==null) {
				deals = ((BteInternalLibrary)this).createDeals(monitor);
				if (deals==null) {
					result.setCode(-2147483640); // failed to allocate object
				}
			}
			result.setObjectValue(deals);
		} else {
			result.setCode(-2147483644); // request is unauthorized
		}
		unlockThis();
		return result;
	}

	@Override
	public IBteResultObject<IBteBeacons> getBeacons() {
		IBteResultObject<IBteBeacons> result = new BteResultObject<IBteBeacons>();
		lockThis();
		if (isAuthorized(API_BEACONS)) {
			if (beacons==null) {
				beacons = ((BteInternalLibrary)this).createBeacons(monitor);
				if (beacons==null) {
					result.setCode(-2147483640);
				}
			}
			result.setObjectValue(beacons);
		} else {
			result.setCode(-2147483644);
		}
		unlockThis();
		return result;
	}

	@Override
	public IBteResultObject<IBteInjectionRules> getRules() {
		IBteResultObject<IBteInjectionRules> result = new BteResultObject<IBteInjectionRules>();
		lockThis();
		if (isAuthorized(API_RULES)) {
			if (rules==null) {
				rules = ((BteInternalLibrary)this).createInjectionRules(monitor);
				if (rules==null) {
					result.setCode(-2147483640);
				}
			}
			result.setObjectValue(rules);
		} else {
			result.setCode(-2147483644);
		}
		unlockThis();
		return result;
	}

    // object creation support

	@Override
	public boolean isCreationAllowed(IBteClassMonitor monitor, String className) {
	  boolean b = false;
	  if (monitor!=null) {
	    // Only monitors that carry this instance's key may create internal objects.
	    if (keyTicks==monitor.getAuthKey()) {
	      if (className.contentEquals("BteInternalBeacon")) {
		    b = isAuthorized(API_BEACONS);
	      } else if (className.contentEquals("BteInternalBeacons")) {
		    b = isAuthorized(API_BEACONS);
	      } else if (className.contentEquals("BteInternalDeal")) {
		    b = isAuthorized(API_DEALS);
	      } else if (className.contentEquals("BteInternalDeals")) {
		    b = isAuthorized(API_DEALS);
	      } else if (className.contentEquals("BteInternalInjectionRule")) {
		    b = isAuthorized(API_RULES);
	      } else if (className.contentEquals("BteInternalInjectionRules")) {
		    b = isAuthorized(API_RULES);
	      } // else unrecognized internal class, so return false
	    }
	  } // else object caller has no authority to allow creation, so return false
      return b;
	}
	//
	// misc base methods
	//

	// acquires the semaphore to lock this object and error traps it
	protected void lockThis() {
	  try {
		// check to see whether the request is from the same thread (recursive lock)
	    int threadID = android.os.Process.myTid();
	    // A thread that already owns the lock only raises the count, so nested calls do not block
	    // on the single permit.
	    if (threadID!=lockThreadID) {
	      semaphore.acquire();
	      lockThreadID = threadID;
	    }
	    lockCount++;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
	}

	// clears the semaphore to unlock this object iff from the same thread
	protected void unlockThis() {
	  int threadID = android.os.Process.myTid();
	  // An unlock from a thread that does not own the lock is ignored.
	  if (threadID!=lockThreadID) {
	    ; // do nothing if the lock is not held by this thread
	  } else {
	 	lockCount--;
	 	// The permit is released only by the outermost unlock. The owner is reset before release,
	 	// so it cannot overwrite the next owner's ID with 0.
	 	if (lockCount==0) {
	 	  lockThreadID = 0;
	 	  semaphore.release();
	 	}
	  }
	}

	//
	// internal class support
	//

    protected class BteClassMonitor implements IBteClassMonitor {
      protected BteClassMonitor(long authKey) {
    	this.authKey = authKey;
      }
      private final long authKey;
      @Override
      public long getAuthKey() { return authKey; }
    }

    @Override
    public IBteResultObject<IBteInternalLibrary> getInternalLibrary() {
    	IBteResultObject<IBteInternalLibrary> result = new BteResultObject<IBteInternalLibrary>();
    	if ((authorizedApis&API_INTERNAL)!=0) {
    		result.setObjectValue((IBteInternalLibrary)this);
    	} else {
    		result.setCode(-2147483644);
    	}
    	return result;
	}

    @Override
    public IBteResultObject<IBteOptions> getOptions() {
      IBteResultObject<IBteOptions> result = new BteResultObject<IBteOptions>();
      if ((authorizedApis&API_OPTIONS)!=0) {
    	result.setObjectValue(options);
      } else {
    	result.setCode(-2147483644);
      }
      return result;
    }
}
