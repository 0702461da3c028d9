import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that holds the game state in static fields and runs the camera, the screen changes and
 * the stage loader, which works in small steps so the loading screen can redraw between them.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static int status;
	public static DataInputStream inputStream;
	public static String[] stageFiles;
	public static int phase;
	public static final short[] removedMenuItems;
	public static final short[] retryFrames;
	public static final short[] winFrames;
	public static final short[] idleFrames;
	public static final short[] constShorts;
	public static final short[] indexTable;
	public static final short[] ingameMenuItems;
	public static final short[] fallFrames;
	public static final short[] pauseFrames;
	public static int currentScreen;
	public static int nextScreen2;
	public static int lastScreen;
	public static int frameTimer;
	public static boolean needsRedraw;
	public static byte[][] fgLayers;
	public static byte[][] collisionLayers;
	public static Graphics graphics;
	public static Font[] actors;
	public static Font font2;
	public static Actor cameraObject;
	public static Font backdrop;
	public static int mapCols;
	public static int mapHeight;
	public static Font[] fontPages;
	public static byte[][] maskData;
	public static byte[] levelData;
	public static byte[][] paletteData2;
	public static int[] colorArray;
	public static int[] tileHeights;
	public static int[] itemOffsets;
	public static int stageVersion;
	public static byte[] mapPalette;
	public static byte[] paletteData;
	public static boolean gameOver;
	public static int cameraX;
	public static int cameraY;
	public static int lastDeltaX;
	public static int lastDeltaY;
	public static int offsetX2;
	public static int offsetY;
	public static int deltaX;
	public static int deltaY;
	public static int maxCameraX;
	public static int maxCameraY;
	public static int maxX;
	public static int maxY;
	public static int[] clipBounds;
	public static int[] scrollBounds;
	public static Actor activeActor;
	public static int cameraMode;
	public static long lastTimeNanos;
	public static int entityCount;
	public static int hudY;
	public static int drawQueueCount;
	public static int effectCount;
	public static int level;
	public static int bonusCount;
	public static int ammo;
	public static int bestTime;
	public static int difficulty;
	public static boolean hardMode;
	public static short[] animTable;
	public static int menuIndex;
	public static int continues;
	public static int optionIndex;
	public static short[] frameSetB;
	public static int exitDelay;
	public static int dirtyFlags;
	private static final Random random;
	public static int avgX;
	public static int avgY;
	public static int bulletCount;
	public static final String[] loadingTexts;
	public static byte[] extraData;
	public static int instrCount;
	public static int camX;
	public static int camY;
	public static int idleTicks;
	public static boolean bonusUnlocked;
	public static boolean menuDirty;
	public static int iconX;
	public static int hintTimer;
	public static int elapsedSeconds;
	public static int deathCount;
	public static int levelScore;
	public static long elapsedMillis;
	public static int scoreTick;
	public static boolean newHighScore;
	public static int bannerY;
	private static String levelText;
	private static int scrollOffset;
	public static int finishTimer;
	public static String[] creditLines;
	public static int countdown;
	public static int[] highScores;
	private static boolean resetPending;
	public static int baseY;
	
	/**
	 * camX and camY carry 8 fractional bits, so shifting right by 8 gives whole pixels.
	 */
	private static void snapCamera()
	{
		cameraX = camX >> 8;
		cameraY = camY >> 8;
	}
	
	/**
	 * Returns the per-frame camera step for a distance, keeping its sign. Above 32 the step is 16,
	 * from 16 to 32 it is 8, from 4 to 15 it is 4 + 40% (10 gives 8, -10 gives -8), and below 4
	 * the distance itself is used, so the camera closes small gaps in one frame.
	 */
	private static int scaleStep( int i )
	{
		int i2 = i > 0 ? 1 : i == 0 ? 0 : -1;
		i *= i2;
		if ( i > 32 ) {
			i = 16;
		} else if ( i >= 16 ) {
			i = 8;
		} else if ( i >= 4 ) {
			i = 4 + (i * 40) / 100;
		} else if ( i > 4 ) {
			i = 4;
		}
		return i * i2;
	}
	
	/**
	 * Picks a target camera position around the player and moves toward it. Positions are 8.8
	 * fixed point, and the view is 220 by 157 pixels.
	 */
	private static void updateCamera()
	{
		// determine the direction of the camera (left-right)
		if ( isFinalStage() )
		{
			if ( Actor.player.motion[ 8 ] != 15 && Actor.player.motion[ 8 ] != 1 && Actor.player.motion[ 8 ] != 0 ) {
				if ( Actor.player.motion[ 8 ] >= 7 && Actor.player.motion[ 8 ] <= 9 ) {
					offsetX2 = ( Actor.player.posX >> 8 ) - 169;
				} else {
					offsetX2 = ( Actor.player.posX >> 8 ) - 110;
				}
			} else {
				offsetX2 = ( Actor.player.posX >> 8 ) - 55;
			}
		}
		// average aiming point in front of the player
		else
		{
			// With no bullets the average is the player's own centre, so the blend below only
			// places the player by facing.
			if ( bulletCount == 0 ) {
				avgX = ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2;
				avgY = Actor.player.bounds[ 3 ];
				if ( ( Actor.player.flags & 1 ) == 0 ) {
					// The target blends 65% of the player centre with 35% of the average, then
					// offsets it by facing. For a centre of 100 px and an average of 200 px:
					// (25600*65/100 + 51200*35/100) >> 8 = 135, minus 85 gives 50.
					offsetX2 = ( ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2 * 65 / 100 + avgX * 35 / 100 >> 8 ) - 85;
				} else {
					offsetX2 = ( ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2 * 65 / 100 + avgX * 35 / 100 >> 8 ) - 134;
				}
			} else {
				// Here avgX and avgY hold sums over bulletCount entries, and they become averages
				// in place. The zero case is handled above, so this never divides by zero.
				avgX /= bulletCount;
				avgY /= bulletCount;
				if ( ( Actor.player.flags & 1 ) == 0 ) {
					offsetX2 = ( ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2 * 65 / 100 + avgX * 35 / 100 >> 8 ) - 85;
				} else {
					offsetX2 = ( ( Actor.player.posX + Actor.player.bounds[ 2 ] ) / 2 * 65 / 100 + avgX * 35 / 100 >> 8 ) - 134;
				}
			}
			if ( Actor.player.isMounted() ) {
				if ( ( ( ( Actor ) Actor.player ).mount.flags & 1 ) == 0 ) {
					// When mounted, the player sits at one fifth (44 px) or four fifths (176 px)
					// of the view width, depending on the mount's facing.
					offsetX2 = ( Actor.player.posX >> 8 ) - ( 220 / 5 );
				} else {
					offsetX2 = ( Actor.player.posX >> 8 ) - ( 220 * 4 / 5 );
				}
			}
		}
		
		// determine the direction of the camera (up-down)
		if ( isFinalStage() )
		{
			if ( Actor.player.motion[ 8 ] >= 3 && Actor.player.motion[ 8 ] <= 5 ) {
				offsetY = ( Actor.player.posY >> 8 ) - ( 157 * 77 / 100 );
			} else if ( Actor.player.motion[ 8 ] >= 11 && Actor.player.motion[ 8 ] <= 13 ) {
				offsetY = ( Actor.player.posY >> 8 ) - ( 156 * 25 / 100 );
			} else {
				offsetY = ( Actor.player.posY >> 8 ) - ( 157 * 50 / 100 );
			}
		} else {
			if ( Actor.player.isGrounded() ) {
				offsetY = ( Actor.player.posY >> 8 ) - ( 157 * 50 / 100 );
			} else {
				offsetY = ( Actor.player.bounds[ 3 ] * 65 / 100 + avgY * 35 / 100 >> 8 ) - ( 157 * 60 / 100 ) - ( 15 + 3 );
			}
		}
		
		offsetX2 = clamp( offsetX2, maxX, maxCameraX );
		offsetY = clamp( offsetY, maxY, maxCameraY );
		final int dx = offsetX2 - cameraX;
		final int dy = offsetY - cameraY;
		int stepX = scaleStep( dx );
		int stepY = scaleStep( dy );
		
		// On the final stage the camera moves toward the target by at most |delta| + 4 pixels per
		// axis and snaps once it is within that distance.
		if ( isFinalStage() )
		{
			deltaX = ( ( Actor.player.motion[ 14 ] * 100 ) >> 8 ) >> 8;
			deltaY = ( ( Actor.player.motion[ 15 ] * 100 ) >> 8 ) >> 8;
			if ( ( ( cameraX - offsetX2 ) > 0 ? cameraX - offsetX2 : -( cameraX - offsetX2 ) ) > ( ( deltaX ) > 0 ? ( deltaX ) : -( deltaX ) ) + 4 ) {
				if ( cameraX < offsetX2 ) {
					cameraX += ( ( deltaX ) > 0 ? ( deltaX ) : -( deltaX ) ) + 4;
				} else {
					cameraX -= ( ( deltaX ) > 0 ? ( deltaX ) : -( deltaX ) ) + 4;
				}
			} else {
				cameraX = offsetX2;
			}
			if ( ( ( cameraY - offsetY ) > 0 ? cameraY - offsetY : -( cameraY - offsetY ) ) > ( ( deltaY ) > 0 ? ( deltaY ) : -( deltaY ) ) + 4 ) {
				if ( cameraY < offsetY ) {
					cameraY += ( ( deltaY ) > 0 ? ( deltaY ) : -( deltaY ) ) + 4;
				} else {
					cameraY -= ( ( deltaY ) > 0 ? ( deltaY ) : -( deltaY ) ) + 4;
				}
			} else {
				cameraY = offsetY;
			}
			return;
		}
		
		if ( Actor.player.kind != 19 && Actor.player.kind != 4 ) {
			// The delta moves 16 toward the step's sign and is then held within plus or minus
			// |step|. A step of 0 clamps it to 0.
			deltaX += ( stepX > 0 ? 16 : -16 );
			deltaX = clamp( deltaX, -( ( stepX > 0 ? stepX : -stepX ) ), ( stepX > 0 ? stepX : -stepX ) );
			deltaY += ( stepY > 0 ? 16 : -16 );
			deltaY = clamp( deltaY, -( ( stepY > 0 ? stepY : -stepY ) ), ( stepY > 0 ? stepY : -stepY ) );
		} else {
			deltaX = stepX;
			deltaY = stepY;
		}
		
		// The smaller axis is scaled by |minor| / |major| so the camera travels straight toward
		// the target. For dx 40 and dy 10, deltaY becomes deltaY*10/40. When both are 0, nothing
		// is scaled.
		if ( ( ( ( dx ) > 0 ) ? ( dx ) : -( dx ) ) > ( ( ( dy ) > 0 ) ? ( dy ) : -( dy ) ) ) {
			deltaY = deltaY * ( ( ( dy ) > 0 ) ? ( dy ) : -( dy ) ) / ( ( ( dx ) > 0 ) ? ( dx ) : -( dx ) );
		} else if ( dy != 0 ) {
			deltaX = deltaX * ( ( ( dx ) > 0 ) ? ( dx ) : -( dx ) ) / ( ( ( dy ) > 0 ) ? ( dy ) : -( dy ) );
		}
		
		if ( Actor.player.isOnGround() || bulletCount != 0 ) {
			lastDeltaX = deltaX;
		} else {
			// While the condition is false, the last delta decays to 3/4 each frame with integer
			// truncation, for example 8, 6, 4, 3, 2, 1, 0.
			lastDeltaX = lastDeltaX * 3 / 4;
			deltaX = lastDeltaX;
		}
		
		if ( Actor.player.isOnWall() ) {
			lastDeltaY = deltaY;
		} else {
			lastDeltaY = lastDeltaY * 3 / 4;
			deltaY = lastDeltaY;
		}
		
		// The camera only moves when both targets are non-negative.
		if ( offsetX2 >= 0 && offsetY >= 0 ) {
			cameraX += deltaX;
			cameraY += deltaY;
		}
	}
	
	/**
	 * Does nothing when the game is over, so the bounds keep their previous values. A dead active
	 * actor is released and its kind cleared before the reference is dropped.
	 */
	private static void clampCamera()
	{
		if ( gameOver ) {
			return;
		}
		
		updateShake();
		if ( activeActor != null ) {
			if ( !activeActor.isAlive() ) {
				activeActor.release();
				activeActor.kind = 0;
				activeActor = null;
			}
		}
		
		switch ( cameraMode )
		{
			case 1:
				snapCamera();
				break;
			case 0:
				updateCamera();
				break;
		}
		
		// Limits the view to the map in pixels, with tiles 16 px wide, minus the 220 by 157 view.
		cameraX = clamp( cameraX, 0, mapCols * 16 - 220 );
		cameraY = clamp( cameraY, 0, mapHeight * 16 - 157 );
		
		clipBounds[ 0 ] = cameraX << 8;
		clipBounds[ 1 ] = cameraY << 8;
		clipBounds[ 2 ] = ( cameraX + 220 ) << 8;
		clipBounds[ 3 ] = ( cameraY + 157 ) << 8;
		
		// scrollBounds is the view grown by 154 px on every side, in the same 8.8 format as
		// clipBounds.
		scrollBounds[ 0 ] = ( cameraX - 154 ) << 8;
		scrollBounds[ 1 ] = ( cameraY - 154 ) << 8;
		scrollBounds[ 2 ] = ( cameraX + 220 + 154 ) << 8;
		scrollBounds[ 3 ] = ( cameraY + 157 + 154 ) << 8;
	}
	
	/**
	 * Change the current global screen
	 * @param i screen id
	 */
	private static void changeScreen( int i )
	{
		resetKeys();
		
		// Saved before the switch because case 16 reads lastScreen to decide which menu items to
		// keep.
		lastScreen = currentScreen;
		
		menuDirty = true;
		iconX = 25;
		switch ( i )
		{
			case 1:
				resetPending = true;
				stopSound();
				playSound( -1 );
				setCurrentAnim( -1, -1 );
				break;
			
			case 2:
				iconX = 60;
				loadState( false );
				setCurrentAnim( 1035, -1 );
				break;
			case 3:
				setCurrentAnim( -1, -1 );
				break;
			case 5:
				resetKeys();
				stopSound();
				resumeSound();
				setCurrentAnim( 1019, -1 );
				break;
			case 6:
				menuIndex = continues;
				elapsedMillis = 0L;
				// resetPending is set by screens 1, 24 and 98 and cleared here, so playSound(0)
				// runs once per reset.
				if ( resetPending ) {
					playSound( 0 );
					resetPending = false;
				}
				resetGame( true );
				releaseAssets();
				prepareSpecial();
				if ( Dialog.isVisible() && Dialog.isDone() ) {
					bonusUnlocked = true;
					animTable = idleFrames;
				} else if ( Dialog.isVisible() ) {
					animTable = constShorts;
				} else {
					animTable = indexTable;
				}
				if ( !hasProgress() )
				{
					animTable = removeItem( animTable, 1037 );
				}
				setCurrentAnim( 1035, -1 );
				break;
			
			case 7:
			case 8:
				if ( i == 8 ) {
					playSound( 1 );
					Actor.player.timer = 0;
				} else if ( i == 7 ) {
					playSound( 2 );
				}
				setCurrentAnim( 1037, -1 );
				dirtyFlags = 0;
				break;
			
			case 9:
				resetKeys();
				resumeSound();
				prepareIntro();
				break;
			
			case 18:
			case 11:
				stopSound();
				setCurrentAnim( 1035, 1013 );
				if ( i == 11 ) {
					frameSetB = retryFrames;
				} else {
					frameSetB = winFrames;
				}
				menuIndex = 0;
				break;
			
			case 20:
				setCurrentAnim( -1, 1013 );
				countdown = 21;
				break;
			
			case 21:
				continues = 0;
				animTable = pauseFrames;
				if ( !hardMode )
				{
					animTable = removeItem( animTable, 1064 );
				}
				menuIndex = difficulty;
				setCurrentAnim( 1035, 1013 );
				break;
			
			case 22:
				setCurrentAnim( -1, 1013 );
				break;
			
			case 23:
				setCurrentAnim( 1037, -1 );
				break;
			
			case 24:
				Font.clearFonts();
				Font.loadFonts();
				resetPending = true;
				setCurrentAnim( -1, -1 );
				break;
			
			case 25:
				Font.clearFonts();
				Font.loadFonts();
				setCurrentAnim( 1037, -1 );
				break;
			
			case 12:
				iconX = 10;
				animTable = removedMenuItems;
				menuIndex = 0;
				setCurrentAnim( 1035, 1013 );
				break;
			
			case 13:
				finishTimer = 4;
				loadVersionText();
				setCurrentAnim( -1, 1013 );
				break;
			
			case 14:
				setCurrentAnim( 1035, 1013 );
				optionIndex = 1;
				break;
			
			case 15:
				scoreTick = 0;
				// Score = stats[45]*200 + stats[44]*100 - deaths*500 - seconds, floored at 0, then
				// halved on difficulty 0 and doubled on difficulty 2. For example, 3*200 + 5*100 -
				// 500 - 120 = 480 gives 240 or 960.
				elapsedSeconds = ( ( int ) elapsedMillis ) / 1000;
				levelScore = ( ( Actor ) Actor.player ).stats[ 45 ] * 200 +
						( ( Actor ) Actor.player ).stats[ 44 ] * 100 -
						deathCount * 500 -
						elapsedSeconds;
				if ( levelScore < 0 ) {
					levelScore = 0;
				}
				
				if ( difficulty == 0 ) {
					levelScore = levelScore >> 1;
				} else if ( difficulty == 2 ) {
					levelScore = levelScore << 1;
				}
				
				// The state is saved only when the level's best score is beaten.
				if ( highScores[ level - ( 0 ) ] < levelScore ) {
					highScores[ level - ( 0 ) ] = levelScore;
					newHighScore = true;
					saveState();
				} else {
					newHighScore = false;
				}
				setCurrentAnim( -1, -1 );
				break;
			
			case 16:
				animTable = ingameMenuItems;
				if ( lastScreen != 6 && lastScreen != 19 && lastScreen != 14 ) {
					animTable = removeItem( animTable, 1065 );
					animTable = removeItem( animTable, 1077 );
				}
				menuIndex = 0;
				setCurrentAnim( 1035, 1013 );
				break;
			
			case 17:
				animTable = fallFrames;
				menuIndex = 0;
				setCurrentAnim( 1035, 1013 );
				break;
			
			case 19:
				setCurrentAnim( -1, 1013 );
				break;
			
			case 98:
				resetPending = true;
				setCurrentAnim( -1, -1 );
				break;
			
			case 26:
			case 27:
				frameTimer = 0;
				break;
			
			case 97:
	        	try {
	        		openResource( "/lv8" );
	        		fgLayers	= readByteArrays( inputStream );
	            	closeResource();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
	        	
	        	final String first = getText( 0 );
	        	final String second = getText( 1 );
	        	final String third = getText( 2 );
	        	
	        	levelText = new StringBuffer().append( first ).append( '\n' ).append( second ).append( '\n' ).append( third ).append( '\n' ).toString();
	        	// Wraps the three texts to 220 px. Font.lineEnds gives each line's end index. A
	        	// line starts one past the previous end, and a '-' at the break stays on its line.
	        	final int lines = font2.wrapLines( levelText, 220 );
	        	creditLines = new String[ lines ];
	        	final int length = levelText.length();
				for ( int idx = 0; idx < lines; idx++ ) {
					final int begin = ( idx > 0 ) ? Font.lineEnds[ idx - 1 ] + 1 : 0;
					final int end = ( Font.lineEnds[ idx ] < length && levelText.charAt( Font.lineEnds[ idx ] ) == '-' ) ? Font.lineEnds[ idx ] + 1 : Font.lineEnds[ idx ];
					creditLines[ idx ] = levelText.substring( begin, end );
				}
				levelText = null;
				Font.highlightStart = -1;
				Font.highlightEnd = -1;
				// The credit scroll starts 176 px (157 + 19) above baseY.
				scrollOffset = baseY - ( 157 + 19 );
				setCurrentAnim( -1, -1 );
				break;
		}
		currentScreen = i;
		needsRedraw = true;
	}
	
	private static void openResource( String s ) throws Exception
	{
		// Only one resource stream is open at a time, and opening one closes the previous stream.
		closeResource();
		inputStream = new DataInputStream( s.getClass().getResourceAsStream( s ) );
	}
	
	private static void closeResource() throws Exception
	{
		if ( inputStream != null ) {
			
			inputStream.close();
			inputStream = null;
		}
	}
	
	/**
	 * Setup a global screen
	 */
	private static void startScreen( int i )
	{
		nextScreen2 = i;
		changeScreen( 1 );
		frameTimer = 0;
	}
	
	/**
	 * Load and set up required elements for the screen <code>nextScreen2</code>.
	 * Animate loading bar and delay for a bit after the bar is at 100%.
	 */
	private void tick()
	{
		switch ( nextScreen2 )
		{
			case 5:
				loadStageStep();
				break;
			case 9:
				try {
					loadStage();
				} catch( Exception exception ) { }
				break;
		}
		// For screen 5, each loader call adds 2 to frameTimer (1 in the sprite range). After step
		// 100 it reaches 102, which triggers the switch.
		if ( frameTimer > 100 && nextScreen2 == 5 ) {
			changeScreen( nextScreen2 );
			exitDelay = 8;
			return;
		}
		// Screen 9 switches once frameTimer passes 3. This matches the bar in drawHud, which is
		// full width (3*220/3) at 3.
		if ( nextScreen2 == 9 && frameTimer > 3 ) {
			changeScreen( nextScreen2 );
			Font.startTransition( 4, 160 );
		}
	}
	
	/**
	 * Draw Loading bar during intro screen.
	 */
	private static void drawHud()
	{
		int i = frameTimer;
		// Progress is clamped to 0..100 before the bar width 198*i/100 is computed, so 50 gives 99
		// px.
		if ( i > 100 ) {
			i = 100;
		} else if ( i < 0 ) {
			i = 0;
		}
		graphics.setClip( 0, 0, 220, 176 );
		
		// A full clear happens only on redraw. Otherwise only the bottom strip (y 135, 41 px high)
		// is repainted, so the stage name drawn once stays on screen.
		if ( needsRedraw ) {
			fillColorRect( 0, 0, 0, 220, 176 );
		} else {
			fillColorRect( 0, 0, 135, 220, 41 );
		}
		
		if ( nextScreen2 == 5 && i > 2 && i < 100 )
		{
			if ( needsRedraw )
			{
				font2.drawText( graphics, getText( 1045 + level + 1 - ( 0 ) ), 110, 68, 200, 3 );
				needsRedraw = false;
			}
			font2.drawText( graphics, new StringBuffer().append( getText( 1029 ) ).append( loadingTexts[ i % 3 ] ).toString(), 5, 134, 216, 20 );
			graphics.setColor( 16737792 );
			graphics.fillRect( 11, 147, 198 * i / 100, 4 + 1 );
			graphics.setColor( 16777215 );
			graphics.drawRect( 10, 146, 198, 4 + 1 + 1 );
			return;
		}
		
		if ( nextScreen2 == 9 )
		{
			graphics.setColor( 0xffffff );
			fillColorRect( 1613039, 0, 135 - 5, 216 + 4, 1 );
			fillColorRect( 1613039, 0, 135 + 0, 216 + 4, 1 );
			fillColorRect( 16776960, 0, 135 - 3, i * 220 / 3, 2 );
			font2.drawText( graphics, getText( 1029 ), 110, 120, 3 );
		}
	}
	
	private static void drawLoadingBar()
	{
	    setCurrentAnim( -1, -1 );
	    
	    graphics.setColor( 0 );
	    graphics.fillRect( 0, 0, 220, 176 );
	    font2.drawText( graphics, new StringBuffer().append( getText( 1029 ) ).append( loadingTexts[ frameTimer % 3 ] ).toString(), 5, 134, 216, 20 );
	    
	    graphics.setColor( 16737792 );
	    graphics.fillRect( 11, 147, 198 * frameTimer / 100, 4 + 1 );
	    graphics.setColor( 16777215 );
	    graphics.drawRect( 10, 146, 198, 4 + 1 + 1 );
	}
	
	private void loadStageStep()
	{
		// Each even frameTimer value performs one loading step. An exception is printed and the
		// timer still advances, so a failed step is not retried.
		Object pending;
		pending = null;
		try
		{
			switch ( frameTimer )
			{
				case 2:
					clearSpecialSprite();
					resetGame( true );
					createOffscreenBuffer();
					Actor.z = (isFinalStage()) ? 0 : 8;
					if ( level <= 3 ) {
						Backdrop.current = Backdrop.nearList;
					} else if ( level <= 6 ) {
						Backdrop.current = Backdrop.midList;
					} else {
						Backdrop.current = Backdrop.farList;
					}
					break;
				case 4:
					loadState( true );
					saveState();
					if ( bonusCount < level ) {
						bonusCount = level;
					}
					paletteData2 = new byte[ 3 ][];
					maskData = new byte[ 3 ][];
					openResource( new StringBuffer().append( "/lv" ).append( level + 1 - ( 0 ) ).toString() );
					fgLayers = readByteArrays( inputStream );
					stageVersion = inputStream.readUnsignedByte();
					DataInputStream stream = inputStream;
					// A version of 99 redirects to a named resource. Opening it closes the level
					// file, and the real version is read from the new stream.
					if ( stageVersion == 99 )
					{
						String path;
						openResource( path = inputStream.readUTF() );
						stream = inputStream;
						stageVersion = inputStream.readUnsignedByte();
					}
					
					stageFiles = new String[ 3 ];
					colorArray = new int[ 3 ];
					tileHeights = new int[ 3 ];
					itemOffsets = new int[ 3 ];
					
					mapCols = colorArray[ 0 ] = readShort( stream );
					mapHeight = tileHeights[ 0 ] = readShort( stream );
					itemOffsets[ 0 ] = mapCols * mapHeight;
					int index = stream.readInt();
					paletteData2[ 0 ] = readBytes( stream, index );
					maskData[ 0 ] = readBytes( stream, stream.readInt() );
					stageFiles[ 0 ] = stream.readUTF();
					
					// The middle layer is read only outside the final stage, so its entries stay
					// null and 0 there. The last layer has no mask and no file.
					if ( !isFinalStage() )
					{
						colorArray[ 1 ] = readShort( stream );
						tileHeights[ 1 ] = readShort( stream );
						itemOffsets[ 1 ] = colorArray[ 1 ] * tileHeights[ 1 ];
						int size = stream.readInt();
						paletteData2[ 1 ] = readBytes( stream, size );
						maskData[ 1 ] = readBytes( stream, stream.readInt() );
						stageFiles[ 1 ] = stream.readUTF();
					}
					
					colorArray[ 2 ] = readShort( stream );
					tileHeights[ 2 ] = readShort( stream );
					itemOffsets[ 2 ] = colorArray[ 2 ] * tileHeights[ 2 ];
					index = stream.readInt();
					paletteData2[ 2 ] = readBytes( stream, index );
					break;
				case 6:
					// Reads from whichever stream is current, which is the redirected file when
					// the version was 99.
					paletteData = new byte[ inputStream.readInt() ];
					inputStream.read( paletteData );
					loadScript( paletteData );
					sortEntitiesFrom( 0 );
					break;
				case 8:
					index = inputStream.readInt();
					extraData = readBytes( inputStream, index );
					break;
				case 10:
					closeResource();
					break;
				case 12:
					fontPages = new Font[ 3 ];
					for ( int idx = 0; idx < stageFiles.length; ++idx ) {
						if ( stageFiles[ idx ] != null ) {
							fontPages[ idx ] = new Font();
							fontPages[ idx ].loadPage( new DataInputStream( (( Object )this).getClass().getResourceAsStream( stageFiles[ idx ] ) ) );
						}
					}
					// Pages are created only for non-null names. The names are dropped afterwards.
					stageFiles = null;
					break;
				case 14:
					break;
				case 16:
					openResource( "/phy" );
					stream = inputStream;
					levelData = readBytes( stream, stream.readInt() );
					break;
				case 18:
					buildPalette();
					break;
				case 20:
					// The final stage no longer needs these once the palette is built at step 18.
					if ( isFinalStage() ) {
						levelData = null;
						paletteData2[ 2 ] = null;
					}
					break;
				
				case 22:
					closeResource();
					break;
				
				case 24:
					break;
				
				case 26:
					// Opens "/spr" once and ORs in the bit set of sprite ids to load. With no
					// break, control falls through, so the first record is read in this same step.
					if ( inputStream == null ) {
						openResource( "/spr" );
						if ( isFinalStage() ) {
							lastTimeNanos |= 0x200004000000L;
						} else {
							lastTimeNanos |= 0x14004040L;
						}
					}
				default:
					if ( frameTimer >= 26 && frameTimer < 92 )
					{
						// one sprite record per step: id and size; -1 ends the file, -n opens "/spr" + n
						if ( inputStream != null )
						{
							byte spriteId;
							if ( ( spriteId = inputStream.readByte() ) >= 0 )
							{
								int size;
								if ( ( size = inputStream.readInt() ) > 0 )
								{
									// A sprite is loaded only when its bit is set and its slot is
									// not loaded yet. An id whose bit is clear has its slot freed
									// and set to null, and its data is skipped.
									if ( ( lastTimeNanos & 1L << spriteId ) != 0L && spriteId < actors.length )
									{
										if ( actors[ spriteId ].loaded == 0 )
										{
											( actors[ spriteId ] ).load( inputStream );
											actors[ spriteId ].setMode( 3 );
											
											// The mask 769 has bits 0, 8 and 9 set, so only ids 0,
											// 8 and 9 are bound.
											if ( ( ( 768 | 1 ) & 1L << spriteId ) != 0L )
											{
												bindActor( spriteId, actors[ spriteId ] );
											}
										}
										else
										{
											inputStream.skipBytes( size );
										}
									}
									else
									{
										if ( spriteId < actors.length )
										{
											if ( actors[ spriteId ] != null )
											{
												actors[ spriteId ].clear();
												actors[ spriteId ].free();
											}
											actors[ spriteId ] = null;
										}
										inputStream.skipBytes( size );
									}
								}
							}
							else if ( spriteId <= -2 )
							{
								openResource( new StringBuffer().append( "/spr" ).append( -spriteId ).toString() );
								System.gc();
							}
							else if ( spriteId == -1 )
							{
								closeResource();
							}
						}
						// The sprite range advances by 1 and returns before the gc call and the +2
						// step, which allows up to 66 records.
						frameTimer++;
						return;
					}
					else if ( frameTimer == 92 )
					{
						Font.startTransition( 3, 160 );
					}
					else if ( frameTimer == 94 )
					{
						refreshViewport();
					}
					else if ( frameTimer == 96 )
					{
						clearSnapshotState();
						releaseAll();
						restoreLevelState();
					}
					else if ( frameTimer >= 100 )
					{
						closeResource();
					}
					break;
			}
			System.gc();
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}
		frameTimer += 1 * 2;
	}
	
	private static void advanceLevel()
	{
		// Levels wrap from 6 to 0 and load files "/lv1" to "/lv7".
		++level;
		level %= 7;
		startScreen( 5 );
	}
	
	private static void resetGame( boolean onlyLevel )
	{
		colorArray = null;
		tileHeights = null;
		itemOffsets = null;
		fontPages = null;
		paletteData2 = null;
		maskData = null;
		mapPalette = null;
		levelData = null;
		paletteData = null;
		stopTask();
		beginMusic();
		releaseOffscreenBuffer();
		fgLayers = null;
		// Every slot receives a fresh Font, so load steps can test loaded == 0.
		for ( int i = 0; i < actors.length; ++i ) {
			actors[ i ] = null;
			actors[ i ] = new Font();
		}
		if ( onlyLevel ) {
			resetLevelState();
		}
		extraData = null;
		// Clears the sprite load and bind mask before step 26 sets it again.
		lastTimeNanos = 0L;
		clearSnapshotState();
		System.gc();
	}
	
	private static void loadSpecialSprite()
	{
		// Loads only once. clearSpecialSprite forces a reload on the next call.
		if ( backdrop != null ) {
			return;
		}
		try
		{
			openResource( "/sp" );
			// The leading int is read and ignored.
			inputStream.readInt();
			int idx = 0;
			backdrop = new Font();
			backdrop.load( inputStream );
			backdrop.setMode( 2 );
			Font.startTransition( 2, ( 0 ^ 20 ) );
			closeResource();
		}
		catch ( Exception e )
		{
		}
	}
	
	private static void prepareSpecial()
	{
		loadSpecialSprite();
	}
	
	private static void clearSpecialSprite()
	{
		backdrop = null;
	}
	
	private static void buildPalette()
	{
		mapPalette = new byte[ paletteData2[ 2 ].length ];
		for ( int count = 0; count < mapPalette.length; ++count ) {
			// Negative entries stay 0. Other entries look up levelData, so both arrays must be
			// loaded first.
			if ( paletteData2[ 2 ][ count ] >= 0 ) {
				mapPalette[ count ] = levelData[ paletteData2[ 2 ][ count ] & 255 ];
			}
		}
	}
	
	private static void bindActor( int index, Actor actor )
	{
		// Indexes beyond the actor table are ignored and set no bit.
		if ( index < actors.length ) {
			actor.sprite = actors[ index ];
			lastTimeNanos |= 1L << index;
		}
	}
	
}
