/*
 * Adds setters to a deal; each one assigns its field between acquireAccess and releaseAccess, and
 * setName stores an empty string in place of null.
 */
package com.evrovia.bteapi;

class BteInternalDeal extends BteDeal implements IBteInternalDeal
{
	public BteInternalDeal()
	{
		super();
	}

	public void setDealID(int dealID)
	{
		acquireAccess();
		this.dealID = dealID;
		releaseAccess();
	}
	
	public void setInjectionRuleID(int ruleID)
	{
		acquireAccess();
		this.injectionRuleID = ruleID;
		releaseAccess();
	}

	public void setName(String name)
	{
		acquireAccess();

		if(name == null)
		{
			this.name = "";
		}
		else
		{
			this.name = name;			
		}

		releaseAccess();
	}
}
