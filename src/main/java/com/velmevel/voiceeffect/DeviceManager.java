package com.velmevel.voiceeffect;

/**
 * Checks the device before the screen is built; this device needs nothing.
 */
public class DeviceManager
{
	public static void checkDevice()
	{
	}
}
