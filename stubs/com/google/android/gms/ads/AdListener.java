// Stand-in for Google Mobile Ads, which no registry here serves: it shows no ad and reaches no network.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdClicked() {}

	public void onAdClosed() {}

	public void onAdFailedToLoad(LoadAdError adError) {}

	public void onAdImpression() {}

	public void onAdLoaded() {}

	public void onAdOpened() {}
}
