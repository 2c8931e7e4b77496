/*
 * Plain stand-in for the Nokia UI API's Sound class, a device API that no package registry
 * serves. It has only the members SoundPlayer calls and makes no sound: this host has no Nokia
 * tone device behind it.
 */
package com.nokia.mid.sound;

public class Sound{
  public Sound(byte[] data, int type){}

  public void setGain(int gain){}

  public void play(int loops){}

  public void stop(){}
}
