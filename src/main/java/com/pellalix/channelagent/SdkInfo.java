/*
 * Declares an empty class with no fields or methods.
 */
package com.pellalix.channelagent;

public class SdkInfo {
}
