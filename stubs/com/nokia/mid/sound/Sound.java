// Stand-in for the Nokia UI API's Sound, which no registry serves. The tone generator is a
// device: this prints a line for each play and stop and makes no sound.
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    private final String name;

    public Sound(int freq, long duration)
    {
        name = "tone " + freq + " Hz " + duration + " ms";
    }

    public Sound(byte[] data, int type)
    {
        name = "tone sequence of " + data.length + " bytes";
    }

    public void play(int loops)
    {
        System.out.println("sound play " + name);
    }

    public void stop()
    {
        System.out.println("sound stop " + name);
    }
}
