package com.meldelix.zs;

import android.graphics.Bitmap;

public class Particle {
    double velX = 0.0;
    double velY = 0.0;
    /**
     * Multiplied into size each tick, so the change compounds.
     */
    double shrink = 1.0;  // percent loss of size per iteration (1.0 does nothing, 0.9 shrink rapidly, 1.1 grow)
    double size = 1.0;  // percent of image size to show
    double maxSize = -1.0;  // maximum size of image (to constrain growing; -1.0 to skip)
    double drag = 0.9;  // percent loss of velocity per iteration (1.0 does nothing, 0.0 stops immediately)
    double gravity = 0.0;  // velocity gained downward per iteration (can also be negative if you want to fall up!)
    double alpha = 0.5;  // paint alpha value (0.0 is invisible)
    double fade = 0.0;  // alpha loss each iteration (0.0 does nothing)
    float spin = 0.0f;  // spin amount in degrees (0.0 does nothing, 5.0 a nice clockwise rotation, etc)
    float rotation = 0.0f;  // the current rotation
    float posX = 0;
    float posY = 0;
    int currentStep;
    int steps;
    Bitmap img;


    public Particle(Bitmap pImg, float pX, float pY, int pSteps) {
        posX = pX;
        posY = pY;
    	steps = pSteps;
    	img = pImg;
    }

 

	void tick() {
        
    	currentStep++;
    	
    	
        
    	// Fraction of the lifetime used; steps of 0 makes this infinite or NaN.
    	float step = (float) currentStep / (float)steps;
    	// transparency from quick fade in to slow fade out
    	if( step <= .25f ) {
    		// Rises linearly to 128 at a quarter of the lifetime, e.g. step 0.125 gives 64. This
    		// replaces any alpha set before the first tick.
    		alpha = (int)( 512.f * step );
    	} else {
    		// Falls linearly from 128 at 0.25 to 0 at 1.0, e.g. step 0.625 gives 64. Beyond 1.0 it
    		// goes negative until clamped below.
    		alpha = (int)( -128.f * ( (step-1.f) / 0.75f ) );
    	}

    	// these all slow down or speed up the "flight" of things
        velX *= drag;
        velY *= drag;
        velY += gravity;
        
        posX += velX;
        posY += velY;

        // size grows or shrinks all the time (1.0 / 1.1 / .9)
        size *= shrink;

        // for constraining max sizes
        if ((maxSize > 0.0) && (size > maxSize)) {
            size = maxSize;
        }
        
        

        // fade out stuff
        alpha -= fade;
        // Keeps alpha non-negative for the paint value used when drawing.
        if (alpha < 0.0) {
            alpha = 0.0;
        }
        
        //spin the critter, if any.
        rotation += spin;
        
    }
	
	boolean isDone() {
		
		// Strict comparison, so a particle lives for steps + 1 ticks before removal.
		return( currentStep > steps );
		
	}
}
