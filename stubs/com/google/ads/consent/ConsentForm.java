// Stand-in for the ads consent library, which is not served here: the consent form is a plain dialog
// with one button for each option that the builder enabled.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm
{
	private final Builder builder;

	private ConsentForm(Builder builder)
	{
		this.builder = builder;
	}

	/**
	 * Reports the form as loaded at once and fetches nothing, while the consent library first
	 * loads its form page and can report onConsentFormError instead.
	 */
	public void load()
	{
		builder.listener.onConsentFormLoaded();
	}

	public void show()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
			.setTitle("Ads consent")
			.setMessage("Privacy policy: " + builder.privacyUrl)
			.setCancelable(false);
		if (builder.personalizedAdsOption)
		{
			dialog.setPositiveButton("Personalized ads", (d, which) -> close(ConsentStatus.PERSONALIZED, false));
		}
		if (builder.nonPersonalizedAdsOption)
		{
			dialog.setNegativeButton("Non-personalized ads", (d, which) -> close(ConsentStatus.NON_PERSONALIZED, false));
		}
		if (builder.adFreeOption)
		{
			dialog.setNeutralButton("Ad-free", (d, which) -> close(ConsentStatus.UNKNOWN, true));
		}
		dialog.show();
		builder.listener.onConsentFormOpened();
	}

	private void close(ConsentStatus status, boolean prefersAdFree)
	{
		ConsentInformation.getInstance(builder.context).setConsentStatus(status);
		builder.listener.onConsentFormClosed(status, prefersAdFree);
	}

	public static class Builder
	{
		private final Context context;
		private final URL privacyUrl;
		private ConsentFormListener listener;
		private boolean personalizedAdsOption;
		private boolean nonPersonalizedAdsOption;
		private boolean adFreeOption;

		public Builder(Context context, URL privacyUrl)
		{
			this.context = context;
			this.privacyUrl = privacyUrl;
		}

		public Builder withListener(ConsentFormListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption()
		{
			personalizedAdsOption = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption()
		{
			nonPersonalizedAdsOption = true;
			return this;
		}

		public Builder withAdFreeOption()
		{
			adFreeOption = true;
			return this;
		}

		public ConsentForm build()
		{
			return new ConsentForm(this);
		}
	}
}
