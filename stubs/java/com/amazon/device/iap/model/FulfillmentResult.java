/*
 * Stand-in for the Amazon in-app purchasing SDK (the served versions lack IS_SANDBOX_MODE).
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
