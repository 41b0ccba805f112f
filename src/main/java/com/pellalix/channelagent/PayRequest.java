/*
 * Holds a payment's amount, product name and order id for the channel's Pay method. The amount
 * starts at 0 and the strings empty, and the setters store values unchecked.
 */
package com.pellalix.channelagent;

public class PayRequest {
	private double moneyAmount = 0;
	private String productName = "";
	private String orderId = "";

	public void SetMoneyAmount(double val) {
		moneyAmount = val;
	}

	public double GetMoneyAmount() {
		return moneyAmount;
	}

	public void SetProductName(String val) {
		productName = val;
	}

	public String GetProductName() {
		return productName;
	}

	public void SetOrderId(String val) {
		orderId = val;
	}

	public String GetOrderId() {
		return orderId;
	}
}
