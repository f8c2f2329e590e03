// Stand-in for the ads consent library, which is not served here: what a consent form reports.
package com.google.ads.consent;

public abstract class ConsentFormListener
{
	public void onConsentFormLoaded()
	{
	}

	public void onConsentFormOpened()
	{
	}

	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
	{
	}

	public void onConsentFormError(String errorDescription)
	{
	}
}
