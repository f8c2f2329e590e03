// Stand-in for the ads consent library, which is not served here. No consent server is asked: the
// status is the one that the last closed consent form stored in the app's preferences, UNKNOWN before
// that. With no location service the request location is unknown, so it counts as in the EEA.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation
{
	private static final String PREFERENCES = "ads_consent";
	private static final String KEY_STATUS = "consent_status";

	private final SharedPreferences preferences;
	private final List<String> testDevices = new ArrayList<>();
	private DebugGeography debugGeography;

	private ConsentInformation(Context context)
	{
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static ConsentInformation getInstance(Context context)
	{
		return new ConsentInformation(context);
	}

	public void addTestDevice(String deviceId)
	{
		testDevices.add(deviceId);
	}

	public void setDebugGeography(DebugGeography geography)
	{
		debugGeography = geography;
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener)
	{
		for (String publisherId : publisherIds)
		{
			if (publisherId == null || publisherId.isEmpty())
			{
				listener.onFailedToUpdateConsentInfo("No publisher id given.");
				return;
			}
		}
		listener.onConsentInfoUpdated(ConsentStatus.valueOf(preferences.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name())));
	}

	public boolean isRequestLocationInEeaOrUnknown()
	{
		return true;
	}

	void setConsentStatus(ConsentStatus status)
	{
		preferences.edit().putString(KEY_STATUS, status.name()).apply();
	}
}
