// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator and the
// backlight are devices: this prints a line for each vibration and does nothing else.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        System.out.println("vibra " + frequency + "% " + duration + " ms");
    }

    public static void stopVibra()
    {
    }

    public static void setLights(int num, int level)
    {
    }
}
