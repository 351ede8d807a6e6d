/*
 * Hosts the game as a MIDlet: the constructor builds the GameCanvas, startApp shows it, and pause
 * and destroy pass through the canvas before notifying the platform.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet  extends MIDlet
{
    public GameCanvas game;  

public MainMIDlet(){
	try {  this.game = new GameCanvas(this);
	        resumeRequest(); 
	   }catch(Exception e) {}
}

	public final void pauseApp(){
		game.pause();	
    	notifyPaused();	}
	    	
    public final void startApp(){
    	
    	Display.getDisplay(this).setCurrent(game);
    }

    public final void destroyApp(boolean unconditional) {
        game.destroy();
        game=null;
        notifyDestroyed();
    }
}
