// Stand-in for Google Mobile Ads, which no registry here serves: it shows no ad and reaches no network.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize
{
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width)
	{
		return new AdSize();
	}
}
