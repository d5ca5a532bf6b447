/*
 * Spins a bitmap in place: each interval the matrix is rebuilt to rotate the image about a pivot
 * and move it to the prop's position, and drawMe draws through that matrix.
 */
package com.meldelix.zs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

// windmill class
	public class Windmill extends AnimProp {
		
		float currentRotation = 0.f;
		float rotationDegrees = 3.f;
		Matrix matrix = new Matrix();
		
		
		public Windmill(int pX, int pY, Bitmap pImg, int pMps) {
			
			super(pX, pY, pImg, pMps);
			
			matrix.setTranslate(x, y);
			
		}


		@Override
		void drawMe(Canvas c, long thisTime) {
			
			rotate(thisTime);
			
			c.drawBitmap(img, matrix, p);
			
		}
		
		private void rotate(long currentTime) {
			
			if( currentTime > (this.moveTimer + this.mps) ) {
				
				this.moveTimer = currentTime;
				
				 
				matrix.setTranslate(x, y);
				// The position comes from postTranslate after the rotation; the pivot is half the
				// image height on both axes.
				matrix.setRotate(currentRotation, img.getHeight()/2, img.getHeight()/2);
                matrix.postTranslate(x, y); 
                
                if( currentRotation == 360.f ) {
                	currentRotation = 0.f;
                } else {
                	currentRotation += rotationDegrees;
                }
				 
				
			}
			
		}
	}
