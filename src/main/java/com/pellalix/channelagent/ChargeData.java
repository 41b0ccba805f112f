/*
 * An empty class that IEventListener.onCharge takes as its argument; it holds no data.
 */
package com.pellalix.channelagent;

public class ChargeData {
}
