/*
 * Moves a bitmap right by one pixel per interval, redrawing it each frame and wrapping it back to
 * its start.
 */
package com.meldelix.zs;

import android.graphics.Bitmap;
import android.graphics.Canvas;

// cloud class
	public class Cloud extends AnimProp {
		
		int exitX;
		
		
		public Cloud(int width, int height, int pX, int pY, Bitmap pImg, int pMps) {
			
			super(pX, pY, pImg, pMps);
			
			
			exitX = width + pImg.getWidth();
		}

		
		@Override
		void drawMe(Canvas c, long thisTime) {
			
			tick(thisTime);
			
			c.drawBitmap(img, x, y, p);
			
		}

		@Override
		void tick(long currentTime) {
		
			if( currentTime > (this.moveTimer + this.mps) ) {
				
				this.moveTimer = currentTime;
				
				// Wraps only when x exactly equals the surface width plus the image width; the
				// increment after the reset leaves x at origX + 1.
				if( this.exitX == this.x ) {
					
					this.x = this.origX;
					
				} 
				
				this.x++;
				
			}
			
		}
	}
