/*
 * Lets code tell the activity whether Amazon in-app purchasing is available.
 */
package com.brimelio.vendetta;

public interface VOActivityInterface {
	public void setAmazonIAPAvailable(boolean avail);
}
