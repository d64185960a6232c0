/* Stand-in for Google Play services' exception: Play services are missing on the device. */
package com.google.android.gms.common;

/**
 * No errorCode field, unlike the Play services class.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
