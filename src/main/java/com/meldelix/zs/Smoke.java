/*
 * Moves a bitmap up by one pixel per interval, redrawing it each frame and returning it to its
 * reset row.
 */
package com.meldelix.zs;

import android.graphics.Bitmap;
import android.graphics.Canvas;

// smoke class
	public class Smoke extends AnimProp {
		
		int exitY;
		int resetY;
		
		public Smoke(int pX, int pY, Bitmap pImg, int pExitY, int pResetY, int pMps) {
			
			super(pX, pY, pImg, pMps);
			
			// The exit row sits 1.5 image heights above the start: a 40-pixel image starting at y
			// 300 exits at 240.
			exitY = y - (int)(pImg.getHeight() * 1.5);
			
			resetY = pY;
			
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
				
				if( this.exitY == this.y ) {
					
					this.y = this.resetY;
					
					p.setAlpha(255);
					
				} 
				
				this.y--;
				
			}
			
		}
	}
