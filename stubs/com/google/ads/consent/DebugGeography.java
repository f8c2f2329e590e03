// Stand-in for the ads consent library, which is not served here: the location that a test device
// pretends to be in.
package com.google.ads.consent;

public enum DebugGeography
{
	DEBUG_GEOGRAPHY_EEA
}
