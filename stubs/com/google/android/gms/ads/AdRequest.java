// Stand-in for Google Mobile Ads, which no registry here serves: it shows no ad and reaches no network.
package com.google.android.gms.ads;

public class AdRequest
{
	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
