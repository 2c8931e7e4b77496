/*
 * Stand-in for the Nokia UI API's Sound class, a device API that no package registry serves. It
 * keeps only what SoundPlayer calls: it holds the clip, its gain and whether it is playing, and
 * makes no sound, since this host has no Nokia tone device behind it.
 */
package com.nokia.mid.sound;

public class Sound{
  private byte[] data;
  private int gain = 255;
  private boolean playing = false;

  public Sound(byte[] data, int type){this.data = data;}

  public void setGain(int gain){this.gain = Math.max(0, Math.min(255, gain));}

  public void play(int loops){this.playing = (this.data != null) && (loops >= 0);}

  public void stop(){this.playing = false;}
}
