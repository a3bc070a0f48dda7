// Stand-in for Google Mobile Ads, which no registry here serves: it shows no ad and reaches no network.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
	public static void initialize(Context context, OnInitializationCompleteListener listener) {}
}
