/*
 * Hosts the tuner view from the layout and ties it to the activity lifecycle, the microphone
 * permission, headset-plug broadcasts, system bar insets and a banner ad. onCreate keeps the
 * screen on, pads the main view by system bar insets, initialises the tuner and schedules the ad,
 * but it does not start the tuner. The tuner starts only once RECORD_AUDIO is granted, either
 * directly in requestRecordAudioPermission or later in onRequestPermissionsResult. Each resume
 * registers the headset receiver and each pause unregisters it and stops the tuner. onDestroy
 * stops and clears the tuner and destroys the ad.
 */
package com.velmevel.voiceeffect;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Locale;

public class VoiceFXActivity extends AppCompatActivity implements View.OnClickListener, OnApplyWindowInsetsListener
{
	static private final String AD_UNIT_STANDARD_BANNER = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * JACK_IN and JACK_OUT match the values of the "state" extra of ACTION_HEADSET_PLUG, 1 for
	 * plugged and 0 for unplugged.
	 */
	static private final int JACK_IN = 1;
	static private final int JACK_OUT = 0;
	static private final int JACK_NOT_CHECKED = -1;

	private AdView _adView = null;
	/**
	 * Set after the ad request is sent, so createAddPrv builds and adds the AdView at most once
	 * per activity instance.
	 */
	private boolean _adLoaded = false;
	/**
	 * Stays false until the permission dialog returns; while false, every resume without the
	 * permission asks again.
	 */
	private boolean _permissionAnswered = false;

	private JackReceiver _jackReceiver = null;
	/**
	 * Last headset state seen by JackReceiver; it stays JACK_NOT_CHECKED until the first broadcast
	 * arrives.
	 */
	protected int _isJackOn = JACK_NOT_CHECKED;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created before the first onResume, so the register and unregister calls always get the
		// same non-null receiver.
		_jackReceiver = new JackReceiver();

		DeviceManager.checkDevice();

		setContentView(R.layout.main_tunner);

		screenON();
		loadPrefs();

		try
		{
			ViewCompat.setOnApplyWindowInsetsListener(mainView(), this);
		}
		catch(Throwable t) {}

		showSystemUI();

		// The tuner is only initialised here; starting it waits for the permission check in
		// onResume.
		tunner().init(this);
		createAdd();
	}

	private void screenON()
	{
		try
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch(Throwable t) {}
	}

	private void screenOff()
	{
		try
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch(Throwable t) {}
	}

	@Override
	public void onClick(View v)
	{
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
    {
		final IntentFilter theFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Paired with unregisterReceiver in onPause, so the receiver is registered only between
        // resume and pause.
        registerReceiver(_jackReceiver, theFilter);

		try
		{
			// Runs on every resume: with permission already granted the tuner starts here,
			// otherwise the system dialog opens, once, and onRequestPermissionsResult starts it.
			requestRecordAudioPermission();

			// The ad is resumed only while its container is visible.
			if(admobParentView().getVisibility() == View.VISIBLE)
			{
				if(_adView != null)
					_adView.resume();
			}
		}
		catch(Throwable t) {}

		super.onResume();
	}

    @Override
	protected void onPause()
	{
		try
		{
			// The tuner is stopped on every pause and is started again by
			// requestRecordAudioPermission on the next resume.
			savePrefs();
			tunner().stop();
			unregisterReceiver(_jackReceiver);
		}
		catch(Throwable t) {}

		try
		{
			if(_adView != null)
				_adView.pause();
		}
		catch(Throwable t) {}

		super.onPause();
	}

	/**
	 * Computes the diagonal in inches from pixels divided by dpi on each axis. For example, 1080 x
	 * 1920 px at 420 dpi gives 2.57 and 4.57 inches, a diagonal of about 5.24, so the result is
	 * false. Any exception also gives false.
	 */
	public boolean isTablet()
	{
		try
		{
			final DisplayMetrics dm = this.getResources().getDisplayMetrics();
			final float x = (dm.widthPixels / dm.xdpi);
			final float y = (dm.heightPixels / dm.ydpi);

			final double sd = 6.0d; // screen diagonal in inches; 6 or more is assumed a tablet
			final double d = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			if (d >= sd)
				return true;
		}
		catch(Throwable t) {}
		return false;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    	// Request code 1 must match the one passed in requestRecordAudioPermission.
    	if(requestCode == 1)
		{
    		// a refusal is not asked again on each resume; the settings can still grant it
    		_permissionAnswered = true;
    		// An empty result array, as when the request is interrupted, is treated the same as a
    		// refusal.
    		if(grantResults.length > 0)
			{
				// check if granted
           		if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
           			final TunnerView ptv = tunner();
           			// setMayStart(true) comes before start, in the same order as in
           			// requestRecordAudioPermission.
           			ptv.setMayStart(true);
           			ptv.start(this);
           		}
				else
					msg("This app needs permission to use microphone! Please check settings");
           	}
			else
				msg("This app needs permission to use microphone! Please check settings");
	    }
	}

	public void msg(String msg)
	{
		try
		{
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		catch(Throwable t) {}
	}

    /**
     * Starts the tuner at once when the permission is held. Otherwise it opens the dialog with
     * request code 1, but only until the first answer.
     */
    public void requestRecordAudioPermission()
	{
    	int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
	    if(rc != PackageManager.PERMISSION_GRANTED)
		{
			if(!_permissionAnswered)
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
		}
		else
		{
			final TunnerView ptv = tunner();
			ptv.setMayStart(true);
			ptv.start(this);
	   	}
    }

	@Override
	protected void onDestroy()
	{
		try
		{
			screenOff();

			final TunnerView ptv = tunner();
			// The tuner is stopped before clear releases its state; a failure is printed rather
			// than swallowed.
			ptv.stop();
			ptv.clear();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		try
		{
			if(_adView != null)
				_adView.destroy();
		}
		catch(Throwable t) {}

		try
		{
			// Detaches this activity as the insets listener of the main view.
			ViewCompat.setOnApplyWindowInsetsListener(mainView(), null);
		}
		catch(Throwable t) {}

		super.onDestroy();
	}

	/**
	 * Looks the view up on every call; callers use the result inside try blocks.
	 */
	public TunnerView tunner()
	{
		return findViewById(R.id.tunner);
	}

	private void gotoVelmeVel()
	{
		try
		{
			final Uri uri = Uri.parse("http://developer.example/");
			final Intent getOut = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(getOut);
		}
		catch(Throwable t) {}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item returns true, including items other than menu_about.
		if(item.getItemId() == R.id.menu_about)
			showAbout();
		return true;
	}

	private void showAbout()
	{
		try
		{
			final AboutDlg ad = new AboutDlg(this);
			ad.setTitle(R.string.abouttitle);
			ad.show();
		}
		catch(Throwable t) {}
	}

	/**
	 * Container that receives the AdView; its visibility decides whether onResume resumes the ad.
	 */
	public LinearLayout admobParentView()
	{
		return findViewById(R.id.banner_adview);
	}

	/**
	 * runOnUiThread runs the task at once when called on the UI thread and posts it otherwise. Any
	 * failure is swallowed.
	 */
	protected void createAdd()
	{
		try
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						createAddPrv();
					}
					catch(Throwable t) {}
				}
			});
		}
		catch (Throwable t) {}
	}

	/**
	 * Upper-cases the country of the configuration locale and compares it with each list entry;
	 * "de" becomes "DE" and matches. A null locale or country returns false.
	 */
	public boolean isUserEU(Context c)
	{
		try
		{
			final String[] EU_ISO = {
					"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
					"DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
					"PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "UK" };

			final Locale locale = c.getResources().getConfiguration().locale;
			if(locale == null)
				return false;
			final String iso = locale.getCountry();
			if(iso == null)
				return false;
			final String cu = iso.toUpperCase();

			for(int i = 0; i < EU_ISO.length; i++)
			{
				if(cu.compareTo(EU_ISO[i]) == 0)
					return true;
			}
		}
		catch(Throwable t) {}
		return false;
	}

	/**
	 * For example, 1080 px wide at density 2.625 gives an ad width of 411 dp, which is truncated
	 * from 411.43.
	 */
	private AdSize getAdSize()
	{
		// screen width in dp is used as the ad width
		final DisplayMetrics outMetrics = getResources().getDisplayMetrics();

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Skips the work when an ad was already requested or when there is no active network. On an
	 * exception _adLoaded stays false, so a later call tries again.
	 */
	protected void createAddPrv()
	{
		try
		{
			if(_adLoaded)
				return;
			if(hasConnection() == false)
				return;

			MobileAds.initialize(this, new OnInitializationCompleteListener()
			{
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {}
			});

			_adView = new AdView(this);
			_adView.setAdUnitId(AD_UNIT_STANDARD_BANNER);

			final AdSize adSize = getAdSize();
			_adView.setAdSize(adSize);

			_adView.setAdListener(new MyAdListener());
			admobParentView().addView(_adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			_adView.loadAd(adRequest);

			_adLoaded = true;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Static, so the listener holds no reference to the activity; every callback is empty.
	 */
	protected static class MyAdListener extends AdListener
	{
		@Override
		public void onAdClicked()
		{
			// Code to be executed when the user clicks on an ad.
		}

		@Override
		public void onAdClosed()
		{
			// Code to be executed when the user is about to return
			// to the app after tapping on an ad.
		}

		@Override
		public void onAdFailedToLoad(LoadAdError adError)
		{
			// Code to be executed when an ad request fails.
		}

		@Override
		public void onAdImpression()
		{
			// Code to be executed when an impression is recorded
			// for an ad.
		}

		@Override
		public void onAdLoaded()
		{
			// Code to be executed when an ad finishes loading.
		}

		@Override
		public void onAdOpened()
		{
			// Code to be executed when an ad opens an overlay that
			// covers the screen.
		}
	}

	/**
	 * Returns true whenever any active network info exists; its connected state is not checked.
	 */
	protected boolean hasConnection()
	{
		try
		{
			final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni == null)
				return false;
			return true;
		}
		catch(Throwable t) {}
		return false;
	}

	/**
	 * Lets code off the UI thread hide the bars.
	 */
	protected void hideSystemUIonUI()
	{
		try
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hideSystemUI();
				}
			});
		}
		catch(Throwable t) {}
	}

	/**
	 * Lays the content out edge to edge and hides only the status bar, which a swipe shows
	 * briefly. requestApplyInsets makes onApplyWindowInsets pad the view again.
	 */
	private void hideSystemUI()
	{
		try
		{
			final Window window = getWindow();
			WindowCompat.setDecorFitsSystemWindows(window, false);
			final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
			if(windowInsetsController != null)
			{
				windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
				windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
			ViewCompat.requestApplyInsets(mainView());
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * When the controller exists, the bars are shown and decor fitting is switched back to true,
	 * which overrides the earlier false. Taps bring the bars back.
	 */
	private void showSystemUI()
	{
		try
		{
			final Window window = getWindow();

			WindowCompat.setDecorFitsSystemWindows(window, false);
			final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
			if(windowInsetsController != null)
			{
				windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
				WindowCompat.setDecorFitsSystemWindows(window, true);
				windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
			}
			ViewCompat.requestApplyInsets(mainView());
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Pads the view by the system bar insets so content stays clear of the bars. For example, a 63
	 * px status bar and a 126 px navigation bar give padding of 0, 63, 0, 126. Returning CONSUMED
	 * keeps child views from receiving the insets.
	 */
	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets)
	{
		try
		{
			final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(insets.left, insets.top, insets.right, insets.bottom);

			System.gc();
		}
		catch (Throwable t) {}
		return WindowInsetsCompat.CONSUMED; // here handling should stop
	}

	public RelativeLayout mainView()
	{
		return findViewById(R.id.mainview);
	}

	/**
	 * Runs in onCreate before the tuner is initialised; it has no body.
	 */
	private void loadPrefs()
	{
	}

	private void savePrefs()
	{
	}

	/**
	 * An inner class, so it can reach tunner() and _isJackOn of the activity.
	 */
	private class JackReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if(intent != null && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
				{
					// A missing extra yields -1, which matches neither case, so the state is left
					// unchanged; any other value is ignored as well.
					final int state = intent.getIntExtra("state", -1);
					switch(state)
					{
						case JACK_OUT:
							_isJackOn = JACK_OUT;
							tunner().setJackIn(VoiceFXActivity.this, false);
							break;
						case JACK_IN:
							_isJackOn = JACK_IN;
							tunner().setJackIn(VoiceFXActivity.this, true);
							break;
					}
				}
			}
			catch(Throwable t) {}
		}
	}

	public void showSound()
	{
	}
}
