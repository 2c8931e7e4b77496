/*
 * Plays MIDI files through MMAPI players and OTT files through Nokia Sound objects, keeping one
 * current player. play stops the current sound, then starts the named one from the cache when
 * present, or loads it and caches it. MIDI is cached as raw bytes and rebuilt into a new player on
 * each play, while an OTT sound is cached as its Sound object and replayed directly.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer{
  /**
   * Keys are file names with extension; values are byte arrays for mid and Sound objects for ott.
   */
  private Hashtable cache = new Hashtable();
  private Object player = null;
  private Object last = null;
  private ByteArrayInputStream stream = null;
  private byte[] clip = null;
  private boolean storable = true;
  private String kind = null;

  public SoundPlayer(){
    if(!this.storable){
      this.cache = null;
      System.gc();
    }
  }

  public final void play(String name,
      int repeat,
      int volume){
    boolean needLoad = true;
    String extension = null;
    // A name with no dot, or only a leading dot, gets ".mid" appended: "theme" becomes
    // "theme.mid", ".x" becomes ".x.mid", and null becomes "null.mid".
    if((name != null) && (name.indexOf(".") > 0)){
      extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }else{
      extension = "mid";
      name = name + "." + extension;
    }

    // stop must run before kind is overwritten, since it casts the old player by the old kind.
    stop();
    this.kind = extension;
    // A volume of zero or less leaves the sound stopped and plays nothing.
    if(volume <= 0){return;}
    int level;
    if(volume > 100){
      level = 100;
    }else{
      level = volume;
    }

    int loops;
    // Repeat counts outside 1..200 become 200, so 0 or -1 play 200 times.
    if((repeat > 0) && (repeat <= 200)){
      loops = repeat;
    }else{
      loops = 200;
    }

    try{
      if(this.storable){
        if(this.cache.containsKey(name)){
          if(extension.equals("mid")){
            if(this.player != null){this.last = this.player;}
            this.stream = new ByteArrayInputStream((byte[])this.cache.get(name));
            this.player = Manager.createPlayer(this.stream, "audio/midi");
            if(loops <= 0){loops = 99;}
            ((Player)this.player).setLoopCount(loops);
            ((Player)this.player).realize();
            ((VolumeControl)((Player)this.player).getControl("VolumeControl")).setLevel(level);
            ((Player)this.player).prefetch();
            ((Player)this.player).start();
            if(this.last != null){
              ((Player)this.last).stop();
              ((Player)this.last).deallocate();
              ((Player)this.last).close();}
          }else if(extension.equals("ott")){
            // Sound gain runs 0..250, so level is rescaled: level 40 gives gain 100.
            this.player = this.cache.get(name);
            ((Sound)this.player).setGain(level * 250 / 100);
            ((Sound)this.player).play(loops);
          }

          needLoad = false;
        }else{
          needLoad = true;
        }

      }

      // Extensions other than mid and ott load and play nothing.
      if(needLoad){
        if(extension.equals("mid")){
          this.clip = ResourceUtil.loadBytes(name);
          this.stream = new ByteArrayInputStream(this.clip);
          Player midi = Manager.createPlayer(this.stream, "audio/midi");
          this.player = midi;
          midi.setLoopCount(loops);
          midi.realize();
          midi.prefetch();
          ((VolumeControl)midi.getControl("VolumeControl")).setLevel(level);
          midi.start();
          if(this.storable){this.cache.put(name, this.clip);}
        }else if(extension.equals("ott")){
          this.clip = ResourceUtil.loadBytes(name);
          Sound s = new Sound(this.clip, 1);
          s.setGain(level * 250 / 100);
          s.play(loops);
          this.player = s;
          if(this.storable){this.cache.put(name, this.player);}
          this.clip = null;
        }
      }

    }catch(Exception exception){}
  }

  public final void stop(){
    // kind is set by play before any player exists, so both must be set for there to be anything
    // to stop.
    if((this.player == null) || (this.kind == null)){return;}
    // kind selects which API the player object belongs to.
    if(this.kind.equals("mid")){
      try{
        ((Player)this.player).stop();
        ((Player)this.player).deallocate();
        ((Player)this.player).close();
        System.gc();
      }catch(Exception exception){}
    }else if(this.kind.equals("ott")){
      try{((Sound)this.player).stop();}catch(Exception exception){}
    }

    this.player = null;
  }
}
