/*
 * An empty class that IEventListener.onPay takes as its argument; it holds no data.
 */
package com.pellalix.channelagent;

public class PayData {
}
