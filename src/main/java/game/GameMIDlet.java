package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.GameLoop;

/**
 * Wires the canvas, controller and loop together once, on the first startApp; later resumes only
 * re-show the canvas.
 */
public class GameMIDlet
extends MIDlet{

  public GameCanvas hall = new GameCanvas();
  public GameController base = new GameController();
  public GameLoop clock = null;
  public boolean first = true;

  public GameMIDlet(){}

  public final void startApp(){
    if(this.first){
      base.canvas = hall;
      hall.controller = base;
      base.midlet = this;
      // GameLoop gets its references through static fields, so they must be set before the loop is
      // constructed.
      GameLoop.midlet = base;
      GameLoop.canvas = hall;
      clock = new GameLoop();
      base.timer = clock;
      this.first = false;
    }

    Display.getDisplay(this).setCurrent(hall);
  }

  public final void pauseApp(){base.stopSound();}

  public final void destroyApp(boolean conditional){
    base.stopSound();
    clock = null;
    hall = null;
    base = null;
    notifyDestroyed();
  }
}
