/*
 * Animates a walking sprite. Each drawMe call first moves it with tick, advances the sprite-sheet
 * frame with flip, then draws that frame, using the reversed sheet while xDirection is not -1. All
 * timing compares globalTime against stored timestamps.
 */
package com.meldelix.zs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Zombie extends AnimProp {
	int fps;
	Rect drawRect;
	int spriteWidth;
	int spriteHeight;
	int currentFrame = 0;
	int noOfFrames;
	int exitX;
	int xDirection = -1;
	int yDirection = 1;
	long flipTimer = 0;
	long yMoveTimer = 0;
	int yps;
	
	public Zombie(int screenW, int screenH, int startX, int startY, Bitmap spriteSheet, Bitmap spriteSheetRev, int pixelsPerSecond, int updatesPerSecond){
		super(startX, startY, spriteSheet, pixelsPerSecond);
		this.imgRev = spriteSheetRev;
		noOfFrames = 8;
		spriteHeight = img.getHeight();
		// The sheet holds eight frames side by side, e.g. an 800-pixel-wide sheet gives 100-pixel
		// frames.
		spriteWidth = img.getWidth() / noOfFrames;

		drawRect = new Rect(0,0,spriteWidth, spriteHeight);
		// One sprite width past the right edge, so it fully leaves the screen before turning.
		exitX = screenW + spriteWidth;
		// A frame interval in milliseconds, e.g. 10 updates per second gives 100.
		fps = 1000 / updatesPerSecond;
		yps = 500;
	}
	
	@Override
	void drawMe(Canvas canvas, long globalTime)
	{
		tick(globalTime);
		flip(globalTime);
		Rect dest = new Rect(x,y, x + spriteWidth, y + spriteHeight);
		if(xDirection == -1)
			canvas.drawBitmap(img, drawRect ,dest , p);
		else
			canvas.drawBitmap(imgRev, drawRect ,dest , p);
	}
	
	@Override
	void tick(long globalTime)
	{
		//up and down
		if(globalTime > yMoveTimer + yps ){
			yMoveTimer = globalTime;
			// Exact equality works because y moves one pixel per step, keeping it within origY
			// plus or minus 5.
			if(y == origY + 5){
				yDirection = -1;
			} else if(y == origY - 5){
				yDirection = 1;
			}
			
			if(yDirection == 1){
				y++;
			} else if (yDirection == -1){
				y--;
			}
		}
		
		//back and forth between the start and exit positions
		if(globalTime > moveTimer + mps ){
			moveTimer = globalTime;
			if(exitX == x){
				xDirection = -1;
			} else if(origX == x){
				xDirection = 1;
			}
			
			if(xDirection == 1){
				x++;
			} else if (xDirection == -1){
				x--;
			}
		}
	}
	//advances the animation frame and moves drawRect to it
	void flip(long globalTime)
	{
		if(globalTime > flipTimer + fps ){
			flipTimer = globalTime;
			currentFrame++;
			if(currentFrame >= noOfFrames){
				currentFrame = 0;
			}
		}
		// E.g. frame 3 at width 100 selects source pixels 300 to 400.
		drawRect.left = currentFrame * spriteWidth;
		drawRect.right = drawRect.left + spriteWidth;
	}

}
