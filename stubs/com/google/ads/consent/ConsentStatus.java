// Stand-in for the ads consent library, which is not served here: the user's consent status.
package com.google.ads.consent;

public enum ConsentStatus
{
	UNKNOWN,
	NON_PERSONALIZED,
	PERSONALIZED
}
