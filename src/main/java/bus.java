/*
 * A bus-stop timing game runs on Processing, with sounds played through Minim. The integer phase
 * drives a small state machine: keyPressed moves between the title, menu and message screens, and
 * draw renders either a text screen or the playing scene. In the playing scene,
 * currentTimeRemaining counts down once per frame. The bus drives in while it is positive, waits
 * between 0 and -10, and drives off until -30, when the round is decided. The player boards by
 * pressing a key while the bus waits. loadLevel then resets the timer, particles, images and stop
 * count for the next round.
 */
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class bus extends PApplet {
	Minim minim;  
	AudioSample introSnd;
	AudioSample endingSnd;
	AudioSample buttonSnd[] = new AudioSample[4];
	AudioSample chordSnd[] = new AudioSample[4];
	AudioSample jumpSnd;
	AudioSample busStop;
	AudioSample busStart;
	
	PFont font = new PFont();
	PImage back = new PImage();
	PImage level = new PImage();
	PImage abribus = new PImage();
	PImage perso[] = new PImage[7];
	PImage bus[] = new PImage[3];
	PImage black = new PImage();
	PImage end  = new PImage();
	Particle particles[] = new Particle[10];

	int jump = 0;
	int lookAroundYou = 0;
	int levelNo = 0;
	/**
	 * random(5)+10 lies in [10,15), so floor gives a base wait of 10 to 14 seconds.
	 */
	int secondsToWait = floor(random(5)+10);
	float currentTimeRemaining = secondsToWait;
	boolean theBusIsThere = false;
	boolean iMOnMyWay = false;
	int curseur = 0;
	/**
	 * setup's loadLevel call already decrements this, so the first round shows 10 stops left.
	 */
	int stopsToGo = 11;
	boolean reverseBus = false;

	boolean busBraked = false;
	boolean busStarted = false;
 
	//  0 : intro
	//  1 : mode menu
	//  2 : you have won
	//  3 : you have lost
	//  4 : stops remaining screen
	//  5 : "get in the bus" screen
	//  6 : story mode
	//  7 : free play
	int phase = 0;

	/**
	 * Loads every sound and image and starts the first level, before draw first runs.
	 */
	public void setup() {
		minim = new Minim(this);
		introSnd = minim.loadSample(dataPath("intro01.mp3"));
		endingSnd = minim.loadSample(dataPath("ending01.mp3"));
		buttonSnd[0] = minim.loadSample(dataPath("button01.mp3"));
		buttonSnd[1] = minim.loadSample(dataPath("button02.mp3"));
		buttonSnd[2] = minim.loadSample(dataPath("button03.mp3"));
		buttonSnd[3] = minim.loadSample(dataPath("button04.mp3"));
		chordSnd[0] = minim.loadSample(dataPath("chord01.mp3"));
		chordSnd[1] = minim.loadSample(dataPath("chord02.mp3"));
		chordSnd[2] = minim.loadSample(dataPath("chord03.mp3"));
		chordSnd[3] = minim.loadSample(dataPath("chord04.mp3"));
		busStop = minim.loadSample(dataPath("busStop01.mp3"));
		busStart = minim.loadSample(dataPath("busStart01.mp3"));
		jumpSnd = minim.loadSample(dataPath("jump01.mp3"));
		abribus = loadImage(dataPath("abribus_00.png"));
		perso[0] = loadImage(dataPath("perso_00.png"));
		perso[1] = loadImage(dataPath("perso_01.png"));
		perso[2] = loadImage(dataPath("perso_02.png"));
		perso[3] = loadImage(dataPath("perso_03.png"));
		perso[4] = loadImage(dataPath("perso_04.png"));
		perso[5] = loadImage(dataPath("perso_05.png"));
		perso[6] = loadImage(dataPath("perso_06.png"));
		bus[0] = loadImage(dataPath("bus_00.png"));
		bus[1] = loadImage(dataPath("bus_01.png"));
		bus[2] = loadImage(dataPath("bus_02.png"));
	    black = loadImage(dataPath("black_00.png"));
	    end = loadImage(dataPath("ending_00.png"));
	    
	    font = loadFont("OrganicElements-38.vlw");
	    textFont(font);
	    textAlign(CENTER);
	    // At 10 frames per second, the jump and lookAroundYou counters last 0.3 s and 1.2 s.
	    frameRate(10);
	    noStroke();
		
		introSnd.trigger();
	    
	    loadLevel(levelNo);
	 } 
	
	public void draw() {
		if (phase >= 6) {
			// Maps minutes since midnight onto the background height, so the sky scrolls with the
			// clock; at 18:00 (1080 min) with height 600, t = 450. The second copy drawn above
			// fills the gap.
			int t = (int) ((hour()*60 + minute())*back.height / 1440f);
			image(back, 0, t);
			image(back, 0, t-back.height);
			image(level, 0, 0);
			image(abribus, 0, 0);

			// Once aboard, the character is drawn at a fixed offset from the moving bus.
			if (iMOnMyWay) {
				image(perso[0],busPosition()+140, 145);
			} else	if (jump > 1) {
				jump--;
				image(perso[2], 140, 150);
			} else if (jump == 1) {
				jump--;
				image(perso[3], 140, 150);
			} else if (lookAroundYou > 0) {
				lookAroundYou--;
				// The counter runs 11 down to 0 after the decrement, and /4 maps it to frames 6, 5
				// and 4.
				image(perso[4 + (lookAroundYou/4) ], 140, 150);
			} else {
				image(perso[floor(random(2))], 140, 150);
			}

			// While the bus moves, frames 0 and 1 alternate every 4 frames; frame 2 shows it
			// standing at the stop.
			if (currentTimeRemaining > 0 || currentTimeRemaining < -10) {
				image(bus[(frameCount%8)/4], busPosition(), 0);
			} else {
				image(bus[2], busPosition(), 0);
			}

			
			for (int i = 0; i < particles.length; i++) {
				particles[i].moveAndDisplay();
			}
			
			// frameRate is Processing's measured rate, so each frame subtracts about one frame's
			// share of a second.
			currentTimeRemaining = currentTimeRemaining - 1.0f/ frameRate;	
			
			// busStarted makes the departure sound play once; boarding in keyPressed sets it
			// early, so the sound isn't repeated.
			if (currentTimeRemaining < -10 && !busStarted) {
				busStart.trigger();
				busStarted = true;
			}
			
			if (currentTimeRemaining < 0) {
				theBusIsThere = true;
			}
			// At -30 the bus is off screen: without boarding the game is lost, and otherwise the
			// next level loads.
			if (currentTimeRemaining < -30) {
				busStarted = false;
				if (! iMOnMyWay) { 
				  phase = 3; 
				} 
				if (iMOnMyWay) { 
				  loadLevel(++levelNo);
				  if (phase != 7) { 
				    phase = 4;  
				    
				    // loadLevel has just decremented stopsToGo, so the win screen follows the
				    // boarding that brings it to 0.
				    if (stopsToGo <= 0) {
				      phase = 2;
				      endingSnd.trigger();
				    }
				    
				  }
				  if (phase == 7 || phase == 4) {
				    chordSnd[floor(random(4))].trigger();
				  }
				}
			}
	} else { // phase < 6
		image(black,0,0);
		noStroke();
		fill(255);
		if (phase == 0) {
			text("The bus only", width/2, height*2/5);
			text("stops once", width/2, height*3/5);
		} 
		if (phase == 1) {
			text("Story mode", width/2, height*2/5);
			text("Free play", width/2, height*3/5);
			ellipse(20, height*(curseur+2)/5-10, 10, 10);
		}
		if (phase == 2) {
			image(end,0,0);
			text("", width/2, height/3);
		}
		if (phase == 3) {
			text("You missed the bus", width/2, height/2);
		}
		if (phase == 4) {
			text(stopsToGo + " stops to go", width/2, height/2);
		}
		if (phase == 5) {
			text("get in the bus", width/2, height/2);
		}
	}
	// This check runs in every phase and plays the braking sound once when under 11 seconds
	// remain; boarding clears busBraked.
	if (currentTimeRemaining < 11 && currentTimeRemaining > 0 && !busBraked) {
		busStop.trigger();
		busBraked = true;
	}
  }

  public void keyPressed() {
	if (keyCode == TAB) {
	  chordSnd[floor(random(4))].trigger();
	}
    if (phase == 0) {
	  phase = 1;
	  buttonSnd[floor(random(4))].trigger();
    } else if (phase == 1) {
      if (keyCode == DOWN) {
        // With two entries, DOWN and UP both toggle curseur between 0 and 1.
        curseur = min((curseur+1)%2, 1);
      } else if (keyCode == UP) {
        curseur = max((curseur-1+2)%2, 0);
      }
      else if (keyCode != TAB) {
        // Entry 0 starts story mode (6) and entry 1 starts free play (7).
        phase = curseur + 6;
		chordSnd[floor(random(4))].trigger();
	  }
      if (keyCode != TAB) {buttonSnd[floor(random(4))].trigger();}
    } else if (phase == 2 || phase == 3) {
      exit();
    } else if (phase == 4) {
      phase = 6;  
      buttonSnd[floor(random(4))].trigger();
	} else if (phase == 5) {
	  phase = 1;
	  buttonSnd[floor(random(4))].trigger();
	} else {
      if (jump == 0) { 
        // Codes below 50, such as space (32), jump; TAB (9) also jumps but silently. Other keys
        // make the character look around.
        if (keyCode < 50) {
		  if (keyCode != TAB) {jumpSnd.trigger();}
          jump = 3;
        } else {
		  lookAroundYou = 12;
        }
      }
      // Boarding only counts while the bus waits. Setting the timer to -10 makes the bus leave at
      // once.
      if (currentTimeRemaining < 0 && currentTimeRemaining > -10) {
        iMOnMyWay = true;
        currentTimeRemaining = -10;
		busBraked = false;
		busStarted = true;
		busStart.trigger();
      }
    }
  }
  

  /**
   * Gives the bus x offset at 10 px per second: 5 s left gives 50. The bus holds at 0 while it
   * waits, and t = -15 gives min(-5,0)*10 = -50 as it leaves left. Reversing negates everything,
   * so the bus arrives from the left.
   */
  public int busPosition() {
    if (reverseBus) {
    if (currentTimeRemaining < 0) {
      return - floor(min(currentTimeRemaining+10, 0)*10);
    } else {
      return - floor(currentTimeRemaining*10);
    }
    } else {
      if (currentTimeRemaining < 0) {
        return floor(min(currentTimeRemaining+10, 0)*10);
      } else {
      return floor(currentTimeRemaining*10);
      }
    }
  }

  public void loadLevel(int levelNo) {
   // Cycles through 3 backgrounds and 10 level images as levelNo grows.
   back = loadImage(dataPath("background0" + (levelNo%3) + ".png"));
   level = loadImage(dataPath("level0" + (levelNo%10) + ".png"));
   // Each level waits the first wait times a factor between 1 and 4, for example 12 s becomes 30 s
   // at a factor of 2.5.
   currentTimeRemaining = floor(secondsToWait*(1+random(3)));
   iMOnMyWay = false;
   jump = 0;

   // Creates 0, 3, 6, 9 or 12 particles. They share base drift, colour and wobble, so a level's
   // particles move alike.
   particles = new Particle[floor(random(5))*3];
   float baseDX = random(-1,1);
   float baseDY = random(0,8);
   int baseC = color(random(255),random(255),random(255));
   float baseCoefs = random(3);
   
   for (int i = 0; i < particles.length; i++) {
     particles[i] = new Particle(baseDX, baseDY, baseC, baseCoefs);
   }

   stopsToGo--;

   // rare chance that the bus comes from the other side
   if (random(1000) < 25) {
     reverseBus = true;
   } else {
     reverseBus = false;
   }
  }

  /**
   * A dot that drifts by a constant step plus a wobble and wraps at the window edges.
   */
  class Particle {
	  int c;
	  float x;
	  float y;
	  float dX;
	  float dY;
	  float sinSlow;
	  int sinDims = 5;
	  float s;
	  float [] coefsX = new float [sinDims];
	  float [] coefsY = new float [sinDims];
	  
Particle(float baseDX, float baseDY, int baseC, float baseCoefs) {
	 // Mixes up to halfway from the level colour toward a random colour.
	 c = lerpColor(baseC, color(random(255),random(255),random(255)), random(0.5f));
     x = random(width);
     y = random(height);
     dX = random(-1,1) + baseDX;
     dY = random(0,4)+ baseDY;
     sinSlow = random(30) + 10;
     for (int i = 0; i < sinDims; i++) {
       coefsX[i] = random(baseCoefs);
       coefsY[i] = random(baseCoefs);
     }
     s = random(2);
}	 

  public void moveAndDisplay() {
     x += dX;
     y += dY;
     for (int i = 0; i < sinDims; i++) {
       // Adds five sine terms with rising frequency; sinSlow (10 to 40) stretches the period.
       x += sin(frameCount*(i+1)/sinSlow)*coefsX[i];
       y += sin(frameCount*(i+1)/sinSlow)*coefsY[i];
     }
     // wrap around the window edges
     x = (x+width)%width;
     y = (y+height)%height;
     noStroke();
     fill(c);
     ellipse(x,y,s,s);    
  }
}
    
  
  
  /**
   * Shuts Minim down before the sketch stops.
   */
  public void stop() {
	  minim.stop();
	  super.stop();
	}

 
 /**
  * Fixes the window at 300×300, the size the fixed image offsets assume.
  */
 public void settings() { size(300,300); smooth(); }

 /**
  * Launches the sketch by class name and appends any command-line arguments.
  */
 static public void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "bus" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
