/*
 * Base state for a moving scene prop; subclasses override the empty tick and drawMe.
 */
package com.meldelix.zs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class AnimProp {
		
		int x;
		int y;
		int origX;
		int origY;
		int mps;
		long moveTimer = 0;
		
		Bitmap img;
		Bitmap imgRev;
		
		 Paint p = new Paint();
		
		public AnimProp(int pX, int pY, Bitmap pImg, int pMps) {
			x = pX;
			y = pY;
			origX = pX;
			origY = pY;
			img = pImg;
			
			// Converts steps per second to milliseconds per step: 20 gives 50 ms, and 0 would
			// throw.
			mps = 1000 / pMps;
		}
		
		void tick(long currentTime) { }
		void drawMe(Canvas c, long thisTime) { }
		
	}
