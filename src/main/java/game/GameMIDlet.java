/*
 * Wires a canvas, a controller and a loop to each other the first time the MIDlet starts, then
 * shows the canvas on every start or resume; pausing and destroying stop sound through the
 * controller.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.GameLoop;

public class GameMIDlet
extends MIDlet{

  public GameCanvas canvas = new GameCanvas();
  public GameController controller = new GameController();
  public GameLoop loop = null;
  public boolean first = true;

  public GameMIDlet(){}

  public final void startApp(){
    // startApp also runs again after a pause, so the wiring and the loop are created only once.
    if(this.first){
      controller.canvas = canvas;
      canvas.controller = controller;
      controller.midlet = this;
      // These are static fields on GameLoop, so every GameLoop shares them; they are set before
      // the loop is built.
      GameLoop.midlet = controller;
      GameLoop.canvas = canvas;
      loop = new GameLoop();
      controller.timer = loop;
      this.first = false;
    }

    Display.getDisplay(this).setCurrent(canvas);
  }

  public final void pauseApp(){controller.stopSound();}

  public final void destroyApp(boolean conditional){
    controller.stopSound();
    loop = null;
    canvas = null;
    controller = null;
    // The conditional flag is ignored; shutdown always proceeds.
    notifyDestroyed();
  }
}
