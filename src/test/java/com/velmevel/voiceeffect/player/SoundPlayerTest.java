/*
 * Checks that a SoundPlayer's oscillator volume, tone, wave type and attack survive a save to
 * SharedPreferences. A new player starts with defaults and takes the saved values only after
 * loadFromPref.
 */
package com.velmevel.voiceeffect.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmevel.voiceeffect.player.SoundPlayer.GeneratorSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest
{
	@Test
	public void savedSettingsComeBackOnANewPlayerThatLoadsThem()
	{
		final Context context = RuntimeEnvironment.getApplication();
		final SharedPreferences prefs = context.getSharedPreferences("sound", Context.MODE_PRIVATE);
		final SoundPlayer saved = new SoundPlayer(context, 22050);
		final GeneratorSettings o = saved.getOscillator(0);
		o.setVolume(0.3);
		o.setToneByIndex(5);
		o.setType(GeneratorSettings.TYPE_SQUIRE);
		saved.setAttack(0.5);
		final SharedPreferences.Editor ed = prefs.edit();
		saved.saveToPrefs(ed);
		ed.commit();

		// Even though "sound" already holds saved values, the constructor does not read them, so
		// the defaults below apply.
		final SoundPlayer loaded = new SoundPlayer(context, 22050);
		final GeneratorSettings l = loaded.getOscillator(0);
		assertEquals(0.6, l.getVolume(), 0);
		assertEquals(0, l.getTone());
		assertEquals(GeneratorSettings.TYPE_STRING, l.getWaveType());
		assertEquals(0.003, loaded.getAttack(), 0.001);

		loaded.loadFromPref(prefs);
		assertEquals(0.3, l.getVolume(), 0.0001);
		// Tone index 5 reads back as tone 7, so the index set and the tone read are not the same
		// number.
		assertEquals(7, l.getTone());
		assertEquals(GeneratorSettings.TYPE_SQUIRE, l.getWaveType());
		assertEquals(saved.getAttack(), loaded.getAttack(), 0.0001);
	}
}
