package com.evrovia.bteapi;

import android.content.Context;

/**
 * One shared library object that also carries the internal update API. Its own fields are guarded
 * by the shared recursive lock through acquireAccess and releaseAccess.
 */
class BteInternalLibrary extends BteLibrary implements IBteInternalLibrary {
	// internal library state members
    private boolean hoverToPrintActivated = false; // flag that hover-to-print has been activated
    private boolean hoverToInjectActivated = false; // flag that hover-to-inject has been activated
    private String scannedUpc = null; // last scanned UPC, saved only if a popup-on-scan is enabled
    private BteDatabaseHandler databaseHandler;
    private IBteWxsNotificationReceiver wxsNotificationReceiver;

    public BteInternalLibrary() {
    }

    /**
     * The cast holds because BteLibrary always creates the instance as a BteInternalLibrary.
     * Unlike getInternalLibrary, this checks no authorization.
     */
    public static IBteInternalLibrary getInternalInstance() {
      return (IBteInternalLibrary)instance;
    }

    // internal API objects accessors

    @Override
    public IBteResultObject<IBteInternalDeals> getInternalDeals() {
      IBteResultObject<IBteInternalDeals> result = new BteResultObject<IBteInternalDeals>();
      // Besides the deals right that getDeals checks, this also needs the internal-deals right.
      // getInternalBeacons and getInternalRules do no extra check of this kind.
      if (isAuthorized(API_INTERNAL_DEALS)) {
        IBteResultObject<IBteDeals> dealsResult = getDeals();
        if (dealsResult.isSuccess()) {
          // The cast holds because getDeals only stores what createDeals builds, which is a
          // BteInternalDeals.
          IBteInternalDeals deals = (IBteInternalDeals)dealsResult.getObjectValue();
          result.setObjectValue(deals);
        } else {
          result.setCode(dealsResult.getCode());
        }
      } else {
        result.setCode(-2147483644); // request is unauthorized
      }
      return result;
    }

	@Override
	public IBteResultObject<IBteInternalBeacons> getInternalBeacons() {
		IBteResultObject<IBteInternalBeacons> result = new BteResultObject<IBteInternalBeacons>();
		IBteResultObject<IBteBeacons> beaconsResult = getBeacons();
		if (beaconsResult.isSuccess()) {
			IBteInternalBeacons beacons = (IBteInternalBeacons)beaconsResult.getObjectValue();
			result.setObjectValue(beacons);
		} else {
			result.setCode(beaconsResult.getCode());
		}
		return result;
	}

	@Override
	public IBteResultObject<IBteInternalInjectionRules> getInternalRules() {
		IBteResultObject<IBteInternalInjectionRules> result = new BteResultObject<IBteInternalInjectionRules>();
		IBteResultObject<IBteInjectionRules> rulesResult = getRules();
		if (rulesResult.isSuccess()) {
			IBteInternalInjectionRules rules = (IBteInternalInjectionRules)rulesResult.getObjectValue();
			result.setObjectValue(rules);
		} else {
			result.setCode(rulesResult.getCode());
		}
		return result;
	}

    // object locks control for use by internal clients

    @Override
    public void acquireAccess() { lockThis(); }

    @Override
    public void releaseAccess() { unlockThis(); }

    // object creation methods

    @Override
    public IBteInternalBeacon createBeacon(IBteClassMonitor monitor, int deviceType) {
      BteInternalBeacon beacon = null;
      // Returns null when the monitor key does not match or beacons are not authorized, so callers
      // must check for null.
      if (isCreationAllowed(monitor, "BteInternalBeacon")) {
        if (deviceType==IBteInternalBeacon.DEVICE_TYPE_ONI_APD) { // dongle
          beacon = new BteInternalDongle();
        } else {
          beacon = new BteInternalBeacon();
        }
        beacon.setDeviceType(deviceType);
      }
      return beacon;
    }

    @Override
    public IBteInternalBeacons createBeacons(IBteClassMonitor monitor) {
      return isCreationAllowed(monitor, "BteInternalBeacons") ? new BteInternalBeacons(monitor) : null;
    }

    @Override
    public IBteInternalDeal createDeal(IBteClassMonitor monitor) {
      return isCreationAllowed(monitor, "BteInternalDeal") ? new BteInternalDeal() : null;
    }

    @Override
    public IBteInternalDeals createDeals(IBteClassMonitor monitor) {
      return isCreationAllowed(monitor, "BteInternalDeals") ? new BteInternalDeals(monitor) : null;
    }

    @Override
    public IBteInternalInjectionRule createInjectionRule(IBteClassMonitor monitor) {
      return isCreationAllowed(monitor, "BteInternalInjectionRule") ? new BteInternalInjectionRule() : null;
    }

    @Override
    public IBteInternalInjectionRules createInjectionRules(IBteClassMonitor monitor) {
      return isCreationAllowed(monitor, "BteInternalInjectionRules") ? new BteInternalInjectionRules(monitor) : null;
    }

    @Override
    public IBteResult configureBeacon(String beaconDeviceAddress, String beaconName, int deviceType,
        int popupUrlMinRSSI, int popupUrlMinTime, String popupURL, int popupUrlPostDelayTime,
        int popupDealMinRSSI, int popupDealMinTime, int popupDealPostDelayTime,
        double latitude, double longitude, int hoverMinRSSI, int dealID) {
      IBteResult result = new BteResult();
      // An empty address is rejected before the library is touched. The null test comes first, so
      // a null address never reaches isEmpty.
      if (beaconDeviceAddress==null || beaconDeviceAddress.isEmpty()) {
        result.setCode(IBteResult.BTE_RESULT_INVALID_PARAMETER); // parameter is empty or incompatible
      } else {
      	// This goes through the public singleton, so it fails with the library's code unless an
      	// internal API was granted at open.
      	IBteResultObject<IBteInternalLibrary> libraryResult = BteLibrary.getInstance().getInternalLibrary();
      	if (libraryResult.isFailure()) {
      		result.setCode(libraryResult.getCode());
      		return result;
      	}
      	IBteInternalLibrary library = libraryResult.getObjectValue();
      	IBteResultObject<IBteInternalBeacons> beaconsResult = library.getInternalBeacons();
     	if (beaconsResult.isSuccess()) {
     		IBteInternalBeacons beacons = beaconsResult.getObjectValue();
     		// When addBeaconByAddress returns null, nothing is configured and the result code is
     		// left as created.
     		IBteInternalBeacon beacon = beacons.addBeaconByAddress(beaconDeviceAddress, deviceType);
     		if (beacon!=null) {
     		  beacon.setBeaconID(beaconDeviceAddress);
              beacon.setName(beaconName);
              beacon.setPopupUrlMinRSSI(popupUrlMinRSSI);
              beacon.setPopupUrlMinNearnessTime(popupUrlMinTime);
              beacon.setPostPopupUrlDelayTime(popupUrlPostDelayTime);
              beacon.setPopupDealMinRSSI(popupDealMinRSSI);
              beacon.setPopupDealMinNearnessTime(popupDealMinTime);
              beacon.setPostPopupDealDelayTime(popupDealPostDelayTime);
              beacon.setLatitude(latitude);
              beacon.setLongitude(longitude);
              beacon.setHoverMinRSSI(hoverMinRSSI);
              beacon.setWebURL(popupURL);
              beacon.setDealID(dealID);
              beacon.markConfiguration();
     		}
     	} else {
     		result.setCode(IBteResult.BTE_RESULT_FAILURE);
     	}
      }
      return result;
    }

    @Override
    public IBteResult configureDealWithRule(int dealID, String dealName,
        int ruleID, int ruleType, String ruleVersion, String ruleText,
        int installationMinRSSI, int applicationMinRSSI, String postApplicationURL) {
      IBteResult result = new BteResult();
      // ruleVersion and ruleText must be non-null, because isEmpty is called on them. dealName and
      // postApplicationURL are passed on unchecked.
      if (dealID>0 && ruleID>0 && !ruleVersion.isEmpty() && !ruleText.isEmpty()) {
		// The prefix includes the trailing space, so a bare "R.BGN" with nothing after it is
		// rejected here.
		if (!ruleText.startsWith("R.BGN ")) {
		  result.setCode(IBteResult.BTE_RESULT_INVALID_PARAMETER);
		  return result;
		}
		// confirm that the rule text for its ID matches the rule ID set
    	int irRuleID = BteRuleTextHelper.extractIntFromRuleText(ruleText,"R.BGN",0);
    	if (irRuleID!=ruleID) {
    	  result.setCode(IBteResult.BTE_RESULT_INVALID_PARAMETER);
    	  return result;
    	}
        IBteResultObject<IBteInternalLibrary> libraryResult = BteLibrary.getInstance().getInternalLibrary();
        if (libraryResult.isFailure()) {
          result.setCode(libraryResult.getCode());
          return result;
        }
		IBteInternalLibrary library = libraryResult.getObjectValue();
		IBteResultObject<IBteInternalDeals> dealsResult = library.getInternalDeals();
		IBteResultObject<IBteInternalInjectionRules> rulesResult = library.getInternalRules();
		if (dealsResult.isSuccess() && rulesResult.isSuccess()) {
          IBteInternalDeals deals = dealsResult.getObjectValue();
          IBteInternalInjectionRules rules = rulesResult.getObjectValue();
          // The deal and the rule are added independently. A null from one add still lets the
          // other be updated, and the result still shows no error.
          IBteInternalDeal deal = deals.addDeal(dealID);
          if (deal!=null) {
            deal.setInjectionRuleID(ruleID);
            deal.setName(dealName);
          }
          IBteInternalInjectionRule rule = rules.addRule(ruleID);
          if (rule!=null) {
            rule.setRuleType(ruleType);
            rule.setRuleVersion(ruleVersion);
            rule.setInstallationMinRSSI(installationMinRSSI);
            rule.setApplicationMinRSSI(applicationMinRSSI);
            rule.setPostApplicationURL(postApplicationURL);
            BteRuleTextHelper ruleTextHelper = new BteRuleTextHelper();
            String newRuleText = ruleText;
            // For a club rule the old text must be read before setRuleText replaces it. In the other
            // order, the club counters would be lost.
            if (ruleType==IBteInjectionRule.RULE_TYPE_CLUB) { // club rewards rule
              IBteResultString oldRuleTextResult = rule.getRuleText();
              if (oldRuleTextResult.isSuccess()) {
                String oldRuleText = oldRuleTextResult.getStringValue();
                if (!oldRuleText.isEmpty()) {
                  // carry the club counters of the old rule text over into the new rule text
                  String nrt = ruleTextHelper.copyClubCounters(oldRuleText,newRuleText,null);
                  // An empty result from copyClubCounters keeps the incoming text unchanged.
                  if (!nrt.isEmpty()) {
                    newRuleText = nrt;
                  }
                }
              }
            }
            rule.setRuleText(newRuleText);
          }
        } else {
          result.setCode(IBteResult.BTE_RESULT_FAILURE);
        }
      } else {
        result.setCode(IBteResult.BTE_RESULT_INVALID_PARAMETER);
      }
      return result;
    }

    // other internal methods

    /**
     * Causes (internal) hover-to-print to be activated if it is enabled (in options).
     */
    @Override
    public void activateHoverToPrint() {
    	// The option is read under the lock. When hover-to-print is disabled, the activation is
    	// dropped and the flag stays false.
    	acquireAccess();
    	if (options.isHoverToPrintEnabled()) {
    		hoverToPrintActivated = true;
    	}
    	releaseAccess();
    }

    /**
     * Causes (internal) hover-to-inject to be activated if it is enabled (in options).
     */
    @Override
    public void activateHoverToInject() {
    	acquireAccess();
    	if (options.isHoverToInjectEnabled()) {
    		hoverToInjectActivated = true;
    	}
    	releaseAccess();
    }

    /**
     * Saves UPC of the last scanned barcode, if any popup-on-scan is enabled (web page or deal).
     * @param upc last scanned UPC string (of arbitrary length and otherwise unverified).
     */
    @Override
    public void saveScannedUpc(String upc) {
    	acquireAccess();
    	if (options.isScanUpcPopupWebPageEnabled() || options.isScanUpcPopupDealEnabled()) {
    		scannedUpc = upc;
    	}
    	releaseAccess();
    }

    /**
     * Checks for and clears the hover to print activated flag in atomic fashion.
     * @return the hover to print activated flag (which can not be enabled if not in options).
     */
    @Override
    public boolean getAndClearHoverToPrintActivated() {
    	acquireAccess();
    	// The read and the reset share one lock hold, so an activation arriving between them is
    	// never lost. Each activation is reported at most once.
    	boolean h2p = hoverToPrintActivated;
    	hoverToPrintActivated = false;
    	releaseAccess();
    	return h2p;
    }

    /**
     * Checks for and clears the hover to inject activated flag in atomic fashion.
     * @return the hover to inject activated flag (which can not be enabled if not in options).
     */
    @Override
    public boolean getAndClearHoverToInjectActivated() {
    	acquireAccess();
    	boolean h2i = hoverToInjectActivated;
    	hoverToInjectActivated = false;
    	releaseAccess();
    	return h2i;
    }

    /**
     * Gets and clears the saved UPC of the last scanned barcode.
     */
    @Override
    public String getAndClearScannedUpc() {
    	acquireAccess();
    	// Returns null when nothing was saved since the last call, including when both
    	// popup-on-scan options were off.
    	String upc = scannedUpc;
    	scannedUpc = null;
    	releaseAccess();
    	return upc;
    }

    /**
     * Loads all tables from the database and activates previously active rules on DSIs.
     * @param context - needed by the database helper constructor
     */
    @Override
    public void loadDataFromDB(Context context) {
      // The handler lasts for one load only. It is dropped afterwards, so the next load or save
      // creates a new one.
      if (databaseHandler==null)
        databaseHandler = new BteDatabaseHandler(context);
      if (databaseHandler!=null) {
        databaseHandler.loadAllTables();
        databaseHandler = null; // discard (no need to save around)
        // Rules are reactivated only after every table is loaded, because activation reads the
        // loaded rules and beacons.
        activateOldRulesOnDSIs();
      }
    }

    /**
     * Saves all tables to the database.
     * @param context - needed by the database helper constructor
     */
    @Override
    public void saveDataToDB(Context context) {
      // Unlike the load, the save keeps the handler, so a later save or load reuses it.
      if (databaseHandler==null)
        databaseHandler = new BteDatabaseHandler(context);
      if (databaseHandler!=null) {
        databaseHandler.saveAllTables();
      }
    }

    /**
     * Gets current notification receiver, which can be null.
     * @return current notification receiver.
     */
    @Override
    public IBteWxsNotificationReceiver getWxsNotificationReceiver() {
      acquireAccess();
      // The reference is copied under the lock so the caller gets one consistent value, which may
      // be null.
      IBteWxsNotificationReceiver receiver = wxsNotificationReceiver;
      releaseAccess();
      return receiver;
    }

    /**
     * Sets the notification receiver to use.
     * @param receiver - new notification receiver.
     */
    @Override
    public void setWxsNotificationReceiver(IBteWxsNotificationReceiver receiver) {
      acquireAccess();
      wxsNotificationReceiver = receiver;
      releaseAccess();
    }

    /**
     * Removes the notification receiver if it matches the one given (ie. if still current).
     * @param receiver - notification receiver currently in use.
     */
    @Override
    public void clearWxsNotificationReceiver(IBteWxsNotificationReceiver receiver) {
      acquireAccess();
      // The receiver is cleared only while it is still the current one, so an older owner cannot
      // remove a newer receiver.
      if (wxsNotificationReceiver!=null && wxsNotificationReceiver.equals(receiver)) {
        wxsNotificationReceiver = null;
      }
      releaseAccess();
    }

    // private helpers methods

    /**
     * Activates all active rules on the DSIs.
     */
    private void activateOldRulesOnDSIs() {
        // The whole scan runs under one lock hold. activateRuleOnDSIs takes the same lock again,
        // which works only because lockThis is re-entrant per thread.
        acquireAccess();
        IBteResultObject<IBteInternalInjectionRules> rulesResult = getInternalRules();
        if (rulesResult.isSuccess()) {
            IBteInternalInjectionRules rules = rulesResult.getObjectValue();
            IBteResultInt countResult = rules.getCount();
            if (countResult.isSuccess()) {
                int cnt = countResult.getIntValue();
                // A rule whose lookup or active check fails is skipped. The result of
                // activateRuleOnDSIs is not used here.
                for (int r=0; r<cnt; r++) {
                	IBteResultObject<IBteInternalInjectionRule> ruleResult = rules.getInternalRuleByIndex(r);
                    if (ruleResult.isSuccess()) {
                    	IBteInternalInjectionRule rule = ruleResult.getObjectValue();
                    	IBteResultBoolean activeResult = rule.isActive();
                        if (activeResult.isSuccess() && activeResult.getBooleanValue()) {
                        	activateRuleOnDSIs(rule);
                        }
                    }
                }
            }
        }
        releaseAccess();
    }

    /**
     * Activates specified rule on all device-sourced installations (DSIs).
     *   NB:  Locks the library for thread safety.
     * @param rule - rule to activate for the DSIs
     * @return base API result of this activation attempt
     */
    private IBteResult activateRuleOnDSIs(IBteInternalInjectionRule rule) {
      // Callers already hold the lock, so this nested acquire only raises the per-thread count.
      acquireAccess();
      IBteResult result = new BteResult();
    	// get current targets of rule if any (ie. its DSIs)
    	IBteResultObject<IBteInternalLibrary> libraryResult = getInternalLibrary();
    	if (libraryResult.isFailure()) {
    	  result.setCode(libraryResult.getCode());
    	} else {
    	  IBteInternalLibrary library = libraryResult.getObjectValue();
    	  IBteResultObject<IBteInternalBeacons> beaconsResult = library.getInternalBeacons();
    	  if (beaconsResult.isFailure()) {
    		result.setCode(beaconsResult.getCode());
    	  } else {
    		IBteInternalBeacons beacons = beaconsResult.getObjectValue();
    		IBteResultInt countResult = beacons.getCount();
    		if (countResult.isFailure()) {
    		  result.setCode(countResult.getCode());
    		} else {
    		  int cnt = countResult.getIntValue();
    		  // The loop stops at the first beacon whose lookup or address read fails.
    		  // Installations already queued for earlier beacons stay queued.
    		  for (int b=0; b<cnt; b++) {
    		    IBteResultObject<IBteInternalBeacon> beaconResult = beacons.getInternalBeaconByIndex(b);
    		    if (beaconResult.isFailure()) {
    		      result.setCode(beaconResult.getCode());
    		      break;
    		    } else {
    		      IBteInternalBeacon beacon = beaconResult.getObjectValue();
    		      // Only DSI devices get an installation queued; every other device type is
    		      // skipped.
    		      if (beacon.getDeviceType()==IBteInternalBeacon.DEVICE_TYPE_ONI_DSI) { // internal device
    		        // add the installation address for the DSI onto the rule
    		        IBteResultString addressResult = beacon.getDeviceAddress();
    		        if (addressResult.isSuccess()) {
    		      	  String deviceAddress = addressResult.getStringValue();
    		          rule.queueInstallation(deviceAddress);
    		        } else {
    		          result.setCode(addressResult.getCode());
    		          break;
    		        }
    		      }
    		    }
    		  }
    		}
    	  }
    	}
    	releaseAccess();
    	return result;
    }

    /**
     * Activates the specified deal.
     *  1. finds deal in deals list
     *  2. finds rule of the deal in rules list
     *  3. activates the rule
     *  4. activates the rule on all DSIs
     * @param dealID - ID of the deal to activate
     * @return base API result of this activation attempt
     */
    @Override
    public IBteResult activateDeal(int dealID) {
    	acquireAccess();
    	IBteResult result = new BteResult();
    	IBteResultObject<IBteInternalLibrary> libraryResult = getInternalLibrary();
    	if (libraryResult.isFailure()) {
    	  result.setCode(libraryResult.getCode());
    	} else {
    	  IBteInternalLibrary library = libraryResult.getObjectValue();
    	  IBteResultObject<IBteInternalDeals> dealsResult = library.getInternalDeals();
    	  // Both are fetched before either is checked. When both fail, the deals code is the one
    	  // reported.
    	  IBteResultObject<IBteInternalInjectionRules> rulesResult = library.getInternalRules();
    	  if (dealsResult.isFailure()) {
    	    result.setCode(dealsResult.getCode());
    	  } else if (rulesResult.isFailure()) {
    	    result.setCode(rulesResult.getCode());
    	  } else {
    	  	IBteInternalDeals deals = dealsResult.getObjectValue();
    	  	IBteInternalInjectionRules rules = rulesResult.getObjectValue();
    		IBteResultObject<IBteDeal> dealResult = deals.getDealByID(dealID);
    	  	if (dealResult.isFailure()) {
    	  	  result.setCode(dealResult.getCode());
    	  	} else {
    		  IBteDeal deal = dealResult.getObjectValue();
    		  IBteResultInt ruleIdResult = deal.getInjectionRuleID();
    		  if (ruleIdResult.isFailure()) {
	    		result.setCode(ruleIdResult.getCode());
    		  } else {
	  		    int ruleID = ruleIdResult.getIntValue();
    	    	IBteResultObject<IBteInternalInjectionRule> ruleResult = rules.getInternalRuleByID(ruleID);
    	    	if (ruleResult.isFailure()) {
	    		  result.setCode(ruleResult.getCode());
    	    	} else {
    	    	  IBteInternalInjectionRule rule = ruleResult.getObjectValue();
    	    	  // activate the rule, then activate the rule on all DSIs if successful
    	    	  IBteResult activateResult = rule.activate();
    	    	  if (activateResult.isSuccess()) {
    	    	    // The result is replaced by the DSI result. If activation succeeds but the DSI
    	    	    // step fails, the rule stays active and the DSI failure code is returned.
    	    	    result = activateRuleOnDSIs(rule);
    	    	  } else {
    	    	    result.setCode(activateResult.getCode());
    	    	  }
    	    	}
    		  }
    	  	}
    	  }
    	}
    	releaseAccess();
    	return result;
    }
}
