/* Stand-in for Google Play services' exception: Play services need an update or repair. */
package com.google.android.gms.common;

/**
 * Not a UserRecoverableException, unlike the Play services class.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
