// Stand-in for Google Play services' exception (not served here): Play services are missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
