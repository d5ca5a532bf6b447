/*
 * Supplies a wallpaper engine that lays out its bitmaps from the surface size in onSurfaceChanged,
 * advances a capped set of smoke particles in iteration, and paints each frame in drawFrame.
 * Layout offsets are scaled by dpAdjust, the house image width divided by 1660, so positions keep
 * their proportions. The particle set is shared by iteration, makeParticle and draw, and each of
 * them locks on it. draw uses the props built in onSurfaceChanged, so onSurfaceChanged must run
 * first.
 */
package com.meldelix.zs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * An animated wallpaper showing the house scene with clouds, a windmill, zombies and chimney smoke.
 */
public class ZSLiveWallpaper extends AnimationWallpaper {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each call builds a new engine that decodes its own bitmaps and keeps its own particle
        // set.
        return new ZSAnimEngine();
    }

    class ZSAnimEngine extends AnimationEngine {
    	
    	// image assets
    	Bitmap _cloud01 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_final_cloudbig01,  null);
    	/**
    	 * These field initializers decode each image when the engine is constructed; passing null
    	 * options decodes with default settings.
    	 */
    	Bitmap _cloud02 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_final_cloudbig02,  null);
    	Bitmap _cloud03 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_final_cloudbig03,  null);
    	Bitmap _smoke = BitmapFactory.decodeResource(getResources(), R.drawable.smoke01,  null);
    	Bitmap _logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo,  null);
    	Bitmap _background = BitmapFactory.decodeResource(getResources(), R.drawable.zs_sky,  null);
    	Bitmap _underground = BitmapFactory.decodeResource(getResources(), R.drawable.zs_underground,  null);
    	Bitmap _house = BitmapFactory.decodeResource(getResources(), R.drawable.zs_house,  null);
    	Bitmap _windmill = BitmapFactory.decodeResource(getResources(), R.drawable.windmill,  null);
    	Bitmap _zombieL = BitmapFactory.decodeResource(getResources(), R.drawable.zombie_l_shadow,  null);
    	Bitmap _zombieR = BitmapFactory.decodeResource(getResources(), R.drawable.zombie_r_shadow,  null);
    	
    	
    	
    	/**
    	 * Built in onSurfaceChanged and replaced on each later surface change.
    	 */
    	Windmill apWindmill;
    	Zombie apZombie01;
    	Zombie apZombie02;
    	Zombie apZombie03;
    	Cloud apCloud01;
    	Cloud apCloud02;
    	Cloud apCloud03;
    	
    	/**
    	 * Surface size in pixels, as saved by the last onSurfaceChanged.
    	 */
    	int width;
    	int height;
    	
    	
    	// background
    	int _backgroundX;
    	int _backgroundY;
    	
    	// underground
    	int _undergroundX;
    	int _undergroundY;
    	
    	// house
    	int _houseX;
    	int _houseY;
    	
    	// windmill
    	int _windmillX;
    	int _windmillY;
    	
    	// smoke
    	int _smokeX;
    	int _smokeY;
    	
    	// logo
    	int _logoX;
    	int _logoY;
    	
    	// for resizing things to preserve positions on different screen sizes
    	double dpAdjust = _house.getWidth() / 1660.0;

    	Paint paint = new Paint();
    	
    	// particle stuff
    	Bitmap _particleImage = BitmapFactory.decodeResource(getResources(), R.drawable.smoke,  null);
    	/**
    	 * iteration adds at most one particle per call, so the set needs at least 40 calls to
    	 * fill.
    	 */
    	int maxParticles = 40;   // max particles
        /**
         * Each read or change of this set happens inside synchronized (particles).
         */
        Set<Particle> particles = new HashSet<Particle>();	// collection of particles

        ZSAnimEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	
        	
        	this.height = height;
        	this.width = width;
        	
        	
        	// assets
        	// underground
        	_undergroundX = 0;
    		// Puts the underground flush with the bottom edge of the surface.
    		_undergroundY = this.height - _underground.getHeight();
    		
    		// house
    		_houseX = ( this.width - _house.getWidth() ) / 2;
    		// Rests the house on the underground, lowered by 14 scaled units: with dpAdjust 1.0, a
    		// 1920-high surface, a 300-high underground and an 800-high house give 1920 - 800 -
    		// 300 + 14 = 834.
    		_houseY = this.height - _house.getHeight() - _underground.getHeight() + (int)(14.f * dpAdjust);
    		
    		
    		// background
    		_backgroundX = ( width - _background.getWidth() ) / 2;
    		_backgroundY = 0;
    		
    		// logo
    		_logoX = (int)(20.f * dpAdjust);
    		_logoY = (int)(120.f * dpAdjust);
    		
    		
    		// windmill
    		_windmillX = (int)(645.f * dpAdjust) + _houseX;
    		// Windmill and smoke offsets are measured from the house's top-left corner, so they
    		// follow the centred house at any surface width.
    		_windmillY = _houseY - (int)(33.f * dpAdjust);
    		
    		// smoke
    		_smokeX = (int)(818.f * dpAdjust) + _houseX;
    		_smokeY = _houseY + (int)(18.f * dpAdjust);
    		
        	
        	
        	
    		// zombies
    		int _zombieMinY = _undergroundY - _zombieL.getHeight();
    		// Estimated top of the chimney smoke, 1.2 smoke-image heights above _smokeY, used only
    		// to place the third cloud just above it.
    		int _smokeExitY = (int)( _smokeY - _smoke.getHeight() * 1.2 );
    		
    		// At 20 steps per second the windmill turns 3 degrees every 50 ms.
    		apWindmill = new Windmill(_windmillX, _windmillY, _windmill, 20);
    		
    		// The zombies get staggered negative start x values and rows within 3 pixels of
    		// _zombieMinY, where the bottom of a zombie image meets the top of the underground.
    		apZombie01 = new Zombie(this.width, this.height, -100, _zombieMinY - 2, _zombieL, _zombieR, 27, 6);
    		apZombie02 = new Zombie(this.width, this.height, -180, _zombieMinY + 3,  _zombieL, _zombieR, 25, 6);
    		apZombie03 = new Zombie(this.width, this.height, -360, _zombieMinY,  _zombieL, _zombieR, 20, 6);
        	
    		// Each cloud starts one or two of its own widths left of x 0, so it slides in from the
    		// left edge.
    		apCloud01 = new Cloud(this.width, this.height, _cloud01.getWidth() * -1,  -20, _cloud01, 20);
    		apCloud02 = new Cloud(this.width, this.height, _cloud02.getWidth() * -2,  _windmillY - _cloud03.getHeight() - _cloud03.getHeight(), _cloud02, 54);
    		apCloud03 = new Cloud(this.width, this.height, _cloud03.getWidth() * -1,  _smokeExitY - _cloud03.getHeight(), _cloud03, 40);
    		
    		
    		super.onSurfaceChanged(holder, format, width, height);
          
    		
        }

        
        @Override
    	protected void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                // lockCanvas can return null, for example when the surface is not valid; in that
                // case nothing is drawn or posted.
                c = holder.lockCanvas();
                if (c != null) {
                    draw(c);
                }
            } finally {
                // Posting in finally releases the canvas even if draw throws; otherwise the
                // surface would stay locked.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
    	}
    	@Override
    	protected void iteration() {
    		
    		// handle particles
    		synchronized (particles) {
                // One new particle per iteration, while fewer than maxParticles are alive.
                if (particles.size() < maxParticles) {
                    // A particle is spawned before the loop, so it gets its first tick in the same
                    // call.
                    makeParticle();
                }

                // iterate through the particles
                for (Iterator<Particle> i = particles.iterator(); i.hasNext();) {
                    Particle p = i.next();
                    p.tick();

                    // remove finished particles
                    if (p.isDone()) {
                        // Removes through the iterator, because removing from the set directly
                        // during the loop would throw ConcurrentModificationException. A particle
                        // made with 50 steps is removed on its 51st tick.
                        i.remove();
                    }
                }
            }
                        
    	    super.iteration();
    	}
    	
        void draw(Canvas c) {
        	
        	// One timestamp for the whole frame, so every prop checks its move timer against the
        	// same time.
        	long currentTime = System.currentTimeMillis();

        	c.save();

        	// An opaque black fill clears the previous frame wherever the sky bitmap does not
        	// cover.
        	c.drawColor(0xFF000000);
            
            
            
        	// draw the background sky
        	c.drawBitmap(_background, _backgroundX, _backgroundY, null);
            
            synchronized (particles) {
                for (Particle p : particles) {

                    // Particle.tick clamps alpha at 0, and alpha reaches 0 at the final step.
                    if( p.alpha != 0 ) {   // we can skip using an alpha thats invisible
	                    // image manipulation
	                    Matrix matrix = new Matrix();
	                    
	                    // The finished matrix scales the image by size and then moves it to the
	                    // particle's position, so a 0.1-size particle is drawn at a tenth of the
	                    // image.
	                    matrix.setTranslate(p.posX, p.posY);
	                    
	                    matrix.setRotate(p.rotation, p.img.getHeight()/2, p.img.getHeight()/2);
	                    
	                    matrix.setScale((float)p.size, (float)p.size);
	                    
	                    matrix.postTranslate(p.posX, p.posY); 
	                    
	                    // One paint is reused and its alpha is reset before each particle.
	                    // Particle alpha uses Paint's 0 to 255 scale and peaks at 128 a quarter of
	                    // the way through a particle's life.
	                    paint.setAntiAlias(true);
	                    paint.setAlpha( (int)p.alpha );
	                    
	                    
	                    c.drawBitmap(p.img, matrix, paint);
                    }
                }
            }
            
            // everything that doesn't move
            c.drawBitmap(_house, _houseX, _houseY, null);
            c.drawBitmap(_underground, _undergroundX, _undergroundY, null);
            c.drawBitmap(_logo, _logoX, _logoY, null);
            
    		
    		// Each drawMe moves its prop at most once per interval, based on currentTime, and then
    		// draws it. Because the zombies are drawn last, they appear on top.
    		apWindmill.drawMe(c, currentTime);
    		
    		// the clouds
    		apCloud01.drawMe(c, currentTime);
    		apCloud02.drawMe(c, currentTime);
    		apCloud03.drawMe(c, currentTime);
    		
    		apZombie01.drawMe(c, currentTime);
    		apZombie02.drawMe(c, currentTime);
    		apZombie03.drawMe(c, currentTime);
    		
            c.restore();
        }
        
        
        
        // particle management
        void makeParticle() {
            
        	// Smoke spawns 830 by 30 scaled units from the house's top-left corner.
        	int pX = (int)(830.f * dpAdjust) + _houseX;
            int pY = (int)(30.f * dpAdjust) + _houseY;
        	
            
            // Gives a lifetime of 40 to 59 steps: Math.random() is below 1, so the cast turns 20
            // times it into 0 to 19.
            int numS = (int)(20.0 * Math.random()) + 40;
            		
            Particle pSmoke = new Particle(_smoke, pX, pY, numS);
            // Gravity of -0.2 per tick works against drag of 0.96, so the smoke drifts up. Size
            // grows 4% per tick up to 1.5; a particle starting at size 0.2 reaches that cap after
            // about 52 ticks.
            pSmoke.velX = randomRange(-.5, .5);
            pSmoke.velY = 0.0;
            pSmoke.size = randomRange(.1, .2);
            pSmoke.maxSize = 1.5;
            // The first tick replaces this alpha by recomputing it from the step fraction.
            pSmoke.alpha = randomRange(0.2, 0.3);
            pSmoke.gravity = 0 - 0.2;
            pSmoke.drag = 0.96;
            pSmoke.shrink = 1 + 0.04;
            pSmoke.fade = .005;
            
            // iteration already holds this lock when it calls makeParticle; Java monitors are
            // reentrant, so the call does not block.
            synchronized (particles) {
                particles.add(pSmoke);
            }
        }
        
        private double randomRange(double min, double max) {
        	// A new Random is made on each call; the result is uniform in [min, max), for example
        	// 0.2 to 0.3 for the starting alpha.
        	Random r = new Random();

        	return min + ((max - min) * r.nextDouble());
        }
        
    	        
    }
    
}
