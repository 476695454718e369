/*
 * Runs a pseudo-3D racing game on a full-screen canvas: intro and menu screens, track choice, a
 * countdown, the race itself, and persistent best-time tables. runRace is a fixed-rate loop that
 * advances the tick counter animTmr, runs the logic for the current state, then forces a repaint.
 * paint reads the same fields, draws into an off-screen buffer and copies it to the screen, offset
 * by the shake values. keyPressed changes the state and the control flags that the loop reads on
 * its next tick. initGame must run before runRace, since it creates the buffer, loads sprites, the
 * player name and the records, which ResourceLoader stores as byte records.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every piece of game, menu and race state lives in fields of this one instance, shared by the
 * loop, paint and key callbacks.
 */
class RaceCanvas extends FullCanvas 
{


	/**
	 * The drawing and record code looks these strings up by fixed index, so any new entries must
	 * go at the end; index 23 is used for the tournament total on the results frame.
	 */
	private final static String menuLabels[] = 
	{
		"Start"			,	//0
		"Instructions"	,	//1
		"Ok"				,	//2
		"Change name"		,	//3
		"Player name:"	,	//4
		"Select name"		,	//5
		"Player"			,	//6
		"Name:"			,	//7
		"Tournament"		,	//8
		"Time trial"		,	//9
		"Select track"			,		//10
		"Loading track..."		,		//11
		"TRACK"						,	//12
		"You won!"					,	//13
		"You lost!"					,	//14
		"Best time:"				,	//15
		"Game over!"				,	//16
		"Total time: "				,	//17
		"You made it!"				,	//18
		"Superb driving!"			,	//19
		"Great race!"				,	//20
		"Fantastic!"				,	//21
		"Congratulations!!!"		,	//22
		"Total:"	
	};

	
	/**
	 * Name of the single record that holds every score table as one serialized blob.
	 */
	private static final String recordStoreName = "RacerHS";

	
	/**
	 * Name of the separate record that holds only the player name.
	 */
	private static final String playerNameKey = "PN";
	private static final int maxSlots = 4;

	//game
	public boolean running = true;
	private static final int pixelMargin	= 20;	
	/**
	 * Converts ticks to time: t ticks are shown as (t<<16)/timeScale*1000>>8 ms, about 115 ms per
	 * tick, and the loop sleeps to the same tick length.
	 */
	private static final int timeScale = 2227;

	/**
	 * Row 0 of the score arrays is the tournament table; rows 1 to 3 are the time-trial tables for
	 * tracks 1 to 3, which is why only roadno below this count has a table.
	 */
	private static final int recordTableCount	= 4;
	private int screenWidth;
	private int screenHeight;
	private int centerX;
	private int centerY;
	private Image bufferImage = null; //off-screen buffer
	private Graphics g; //graphics of the off-screen buffer
	/**
	 * Filled from spriteNames by index; index 3 is loaded only while a track is set up, and
	 * indices 4 and 5 are dropped then and reloaded afterwards, so the two sets never stay in
	 * memory together.
	 */
	private Image sprites[];
	private String spriteNames[] = 
		{"","bg","curve","c","intro","menu","puu","gm","booty","num"};
	/**
	 * roadno is 1-based, so the name of the current track is trackNames[roadno-1].
	 */
	private final static String trackNames[] = 
	{
		"Finland",
		"Japan",
		"Spain",
		"Canada",
		"Germany",
		"USA",
	};
	private GameMidlet midlet;

	//records
	private String recordNames[][] = new String[recordTableCount][10];
	/**
	 * Time-trial rows hold a time in ticks; tournament row 0 holds races finished times 100000
	 * plus the summed ticks, and every comparison and format splits on 100000.
	 */
	private int recordScores[][] = new int[recordTableCount][10];
	/**
	 * Pre-rendered table images; prepareRecordTable clears all slots and fills only one.
	 */
	private Image recordTables[] = new Image[recordTableCount];

	private static final boolean debug = false;

	//player
	public static Random random = new Random(System.currentTimeMillis());						
	/**
	 * The unsigned shift clears the sign bit, so the result lies in 0..a-1; a must be positive or
	 * the modulo throws. Example: randomRange(3) gives 0, 1 or 2.
	 */
	public static final int randomRange(int a) {return (random.nextInt()>>>1)%a;}
	/**
	 * Default name until initGame loads the stored one.
	 */
	private String playerName = menuLabels[6];

	/**
	 * Each finished race adds its ticks plus 100000, so races counted sit above 100000 and time
	 * below. Example: races of 1200 and 1300 ticks give 202500.
	 */
	private int totalTime = 0;
	private int bestTime = 0; //best time in last track
	/**
	 * 1 plus the number of rivals counted ahead by countAhead.
	 */
	private int rankpos = 0; //pos for current player in rank
	private boolean arcade; //tournament mode
	/**
	 * Rider objects kept sorted by distance, leader first, by sortghosts.
	 */
	private Vector rivals;

	//menus
	private int introSelect = 0;
	private int nameSelect = 0;
	private int modeSelect = 0;
	private int roadselect = 0;
	/**
	 * Offset used when copying the buffer to the screen; the slide transitions move shake_y to
	 * push the frozen buffer off and back on.
	 */
	private int shake_x = 0;
	private int shake_y = 0;

	//game states
	private int state = stateNone;
	/**
	 * paint, runRace and keyPressed each branch on these values; the numbers only need to be
	 * distinct.
	 */
	private static final int stateNone			= 0,
							stateReady			= 1,
							stateLogoFall		= 2,
							stateTitleSlide		= 3,
							stateIntro			= 4,
							stateIntroSlideOut	= 5,
							stateNameFrame		= 10,
							stateNameSlideIn	= 11,
							stateName			= 12,
							stateNameSlideOut	= 13,
							stateMode			= 15,
							stateModeSlideIn	= 16,
							stateTrackSelect	= 20,
							stateNameInput		= 50,
							stateTrackLoading	= 60,
							stateTrackView		= 61,
							stateCountdown		= 29,
							stateRace			= 30,
							stateFinish			= 40,
							stateTournamentWon	= 90;

	/**
	 * Eight scales picked by distance; each y offset is the sum of earlier heights, since the
	 * frames sit stacked in one column of sprites[3] starting at x 34.
	 */
	private final static int rivalSizes[][] = //width,height,y offset for rival sprites
	{{7,5,0},
	{11,8,5},
	{16,12,13},
	{20,15,25},
	{24,18,40},
	{28,21,58},
	{32,24,79},
	{36,27,103}};

	/**
	 * Five scales stacked the same way in sprites[6]; assigned in the static block below.
	 */
	private final static int objectSizes[][]; //width,height,y offset for trackside sprites

	//counters, positions, flags
	private int animTmr;
	private boolean paused = false;
	/**
	 * Set before the game hides the canvas on purpose, so hideNotify does not open the menu on its
	 * own.
	 */
	private boolean hideRequested = false;
	/**
	 * When true the race timer shows one decimal with formatScore, otherwise two with
	 * formatTimeDiff.
	 */
	private boolean digital;
	private Track track; //Track
	/**
	 * 1-based track number; endGame sets 9999 so paint stops drawing once running is also false.
	 */
	private int roadno = 0; //current road no
	/**
	 * Range 0..9 with 4 upright; the car row drawn is tiltFrame>>1.
	 */
	private int tiltFrame = 4; //car tilt frame
	private int slope; //track slope at the car position
	private int movement = 0; //abstraction for movement, 296 pixel means full speed
	private int sidePosition = 0; //sideways position of the car
	private int elevation = 0; //track height at the car position
	/**
	 * Kept in 1/256 track units; code shifts it right by 8 to compare with track positions.
	 */
	private int carpos = 0; //position along the track
	/**
	 * Depth of the first road band drawSky could draw; objects at or beyond it are cut off at the
	 * horizon.
	 */
	private int maplimit = 0;
	private int backgroundScroll = 0; //background scroll offset
	/**
	 * Screen y where the first visible road band starts, set again by drawSky each frame.
	 */
	private int horizon = 0;

	/**
	 * Held controls: keyPressed sets them and keyReleased clears all four at once.
	 */
	private boolean left = false, 
				right = false, 
				accel = false, 
				brake = false;
	private String playerNameDummy;
	private int crashTimer = 0; //crash shake counter
	/**
	 * Slot returned by insertRecord after a time-trial finish; -1 means the time did not make the
	 * table.
	 */
	private int rank = -1;
	/**
	 * Set by any key in the finish state and consumed by the loop only once the car has stopped.
	 */
	private boolean finishKeyPressed = false;
	private boolean finishSoundPlayed = false;

	//UI
	private long stateStartTm;
	/**
	 * Equal to stateStartTm while racing; set to the finish time when the line is crossed, so
	 * inequality means finished and the finish block runs only once.
	 */
	private long lastStartTm;
	/**
	 * -1 until the car has come to rest after the finish, then that time; the results cycle counts
	 * from it.
	 */
	private long finpause; //timer for UI effects after race
	/**
	 * animTmr when the race started; finTm is animTmr at the finish, so finTm-startTm is the race
	 * time in ticks.
	 */
	private int startTm;
	private int finTm;
	/**
	 * How many countdown beeps have already played.
	 */
	private int startTmk;
	/**
	 * Set by braking and cleared after the next car draw, so the light shows only on frames that
	 * braked.
	 */
	private boolean brakeLight = false;
	

	/**
	 * x,y pairs per car row; index (tiltFrame>>1<<1) picks the pair for rows 0 to 4.
	 */
	private final static int brakeLightOffsets[] = 
	{7,13,10,12,15,10,20,12,23,13};
	/**
	 * Column in sprites[6] for each track set, picked by (roadno-1)%3.
	 */
	private final static int objectSpriteX[] = {0,12,22};

	/**
	 * Ground colour per palette and depth band; only indices 1 to 9 are written, matching the
	 * bands drawSky uses.
	 */
	private static int pixelColors[][] = new int[3][10];

	/**
	 * Fills the ground palettes so nearer bands get brighter: for palette 0 depth 100 gives red
	 * 15, green 127, blue 127, and depth 20 gives 3, 229, 26.
	 */
	static
	{
		// x,y where y refers to perceived depth
		for(int i=0; i<3; i++)
			for(int k=100; k>11; k-=10)
				switch(i)
				{
					case 0:
						pixelColors[0][k/10-1] = 0xff000000 +
						(15-15*(100-k)/100<<16)+
						((127+128*(100-k)/100)<<8)+
						((127-127*(100-k)/100));
						break;
					case 1:
						pixelColors[1][k/10-1] = 0xff000000 +
						(15-15*(100-k)/100<<16)+
						((127+128*(100-k)/100)<<8)+
						((127-127*(100-k)/100));
						break;
					// Palette 2 goes from 191,63,0 at depth 100 to 242,191,50 at depth 20.
					case 2:
						pixelColors[2][k/10-1] = 0xff000000 +
						((191+64*(100-k)/100)<<16)+
						((63+160*(100-k)/100)<<8)+
						63*(100-k)/100;
						break;
				}
		objectSizes = new int[][]{{4,4,0},{6,6,4},{8,8,10},{10,10,18},{12,12,28}};
	}

	private final static Font smallFont	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final static Font boldFont	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public RaceCanvas(GameMidlet mMain) 
	{
		midlet = mMain;
	}
	
	public Image[] getSprites() {
		return recordTables;
	}
	
	/**
	 * A hide the game did not request opens the midlet menu; either way the loop pauses until
	 * showNotify.
	 */
	public void hideNotify() {
		if (!hideRequested) {
			midlet.openMenu(this);
		}
		paused = true;
		System.gc();
	}

	public void showNotify() {
		paused = false;
		hideRequested = false;
		System.gc();
	}
	
	/**
	 * Keeps the loaded track and rivals, clears car state and returns to the track preview.
	 */
	public void retryRace ()
	{
		state = stateTrackView;
		resetRaceVars();
	}
	
	/**
	 * Default tables, best first. Tournament slot k has 6-(k>>1) races: slot 0 is 606840 and slot
	 * 9 is 202712. Row 3 runs 1032 to 1896 ticks, rows 1 and 2 run 838 to 1288. The defaults are
	 * then saved.
	 */
	public void resetRecords() {
		for (int i=0; i<recordNames.length; i++)
			for (int k=0; k<recordNames[i].length; k++)
			{
				recordNames[i][k]="Ace";
				if (i==0)
				{
					recordScores[i][k]=(6-(k>>1))*100000+(1140+k*24)*(6-(k>>1));
				}
				else if (i==3)
				{
					recordScores[i][k]=2088-(11-k)*96;
				}
				else
					recordScores[i][k]=2088-(25-k)*50;
			}
		saveRecords();
	}

	/**
	 * Only when a track is loaded, it frees the race resources and reloads the menu sprites it
	 * displaced.
	 */
	public void enterNameScreen() 
	{
		state = stateName;
		if (track != null)
		{
			if (arcade) rivals = null;
			track = null;
			sprites[3] = null;
			sprites[4] = ResourceLoader.loadImage(spriteNames[4]);
			sprites[5] = ResourceLoader.loadImage(spriteNames[5]);
		}
	}

	public void restartRace() 
	{
		state = stateTrackView;
		resetRaceVars();
	}
	
	/**
	 * Stops the loop after the current tick; with roadno at 9999, paint then draws nothing.
	 */
	public void endGame ()
	{
		running = false;
		roadno = 9999;
	}

	public void initGame() 
	{
		// The steps below are buffer, name, one per sprite, records and font check, which equals
		// spriteNames.length+4.
		midlet.setLoadingSteps(spriteNames.length+4);

		
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();

		centerX = screenWidth>>1;
		centerY = screenHeight>>1;
		bufferImage = Image.createImage(screenWidth, screenHeight);
		g = bufferImage.getGraphics();
		midlet.loadingStep();

		playerName = loadString(playerNameKey);
		midlet.loadingStep();

		sprites = new Image[spriteNames.length];
		for(int i = 0; i < spriteNames.length; i++)
		{
			// The car and rival sheet is left for setupTrack to load.
			if(i!=3) sprites[i] = ResourceLoader.loadImage(spriteNames[i]);
			midlet.loadingStep();
		}
		loadRecords();
		midlet.loadingStep();

		midlet.loadingStep();
		digital = isWideFont();
			
		System.gc();
		state=stateReady;

		running=true;
	}

	/**
	 * p is the 0-based track index. The score images and menu sprites are freed before the track
	 * and car sheet load, keeping the two sets out of memory together. nghosts builds the
	 * tournament rivals.
	 */
	private void setupTrack(int p, boolean nghosts) 
	{
		track = null;
		for (int i=0; i<recordTableCount; i++)
			recordTables[i] = null;
		System.gc();
		if (sprites[3]==null)
		{ 
			sprites[4] = null;
			sprites[5] = null;
			System.gc();
			sprites[3] = ResourceLoader.loadImage(spriteNames[3]);
		}

		track = new Track(p);
		slope = 0;

		animTmr = 0;
		carpos = 0; //current track map pointer (not graphics y)
		backgroundScroll = 0; //background scroll offset
		sidePosition = 0; //track position (x)
		elevation = 0;
		movement = 0;
		rank = -1;
		if (nghosts)
		{
			rivals = new Vector();
			// Four riders, their first argument alternating -2000 and 2000, the second
			// (20+i*10)<<8, and skill p or p+1.
			for (int i=0; i<4; i++)
				rivals.addElement(new Rider((i%2==0) ? -2000:2000,(20+i*10)<<8,p+randomRange(2)));

			int p1=randomRange(4); //pick one riding with driving skills 
			((Rider)rivals.elementAt(p1)).skill=p-2; 

			// Offset by 0 to 2 from p1, so it can land on the same rider, whose skill is then p+2.
			int p2=(p1+randomRange(3))%rivals.size(); //pick one unskilled
			((Rider)rivals.elementAt(p2)).skill=p+2; 

			sortghosts();
		}

		System.gc();
	}

	/**
	 * Also rewinds the shared Track.cursor; rivals and totalTime are left as they are.
	 */
	private void resetRaceVars () {
		slope = 0;
		backgroundScroll = 0;
		carpos = 0;
		elevation = 0;
		sidePosition = 0;
		movement = 0;
		animTmr = 0;
		rank = -1;
		Track.cursor = 0;
	}

	/**
	 * Counts paints to scroll the background wave.
	 */
	private int pcounter = 0;
	protected synchronized void paint(Graphics p1) {
		// The name-entry state shows a midlet prompt, and after endGame nothing more is painted.
		if (state!=stateNameInput && (roadno!=9999 || running)) {
			// Slide states reuse the buffer exactly as last painted, and race states draw their
			// own scene, so the striped background is only drawn for the rest.
			if (debug || state != stateIntroSlideOut && state != stateNameSlideIn &&
					state != stateNameSlideOut && state != stateModeSlideIn &&
					state != stateRace && state != stateCountdown &&
					state != stateFinish) 
			{
				//-------------------------------------draw some background
				pcounter++;
				g.setClip(0,0,screenWidth,screenHeight);
				for(int i=0;i<32;i++)
				{
					// A 0..255 wave with period 512, moving 8 per paint and offset 16 per stripe;
					// values below 64 are raised to 64.
					int BGcolor = triangleWave(8*pcounter+16*i);
					if (BGcolor<64) BGcolor=64;
					// About 1.5 times brightness minus 128, floored at 64; example 200 gives green
					// 172.
					int green = BGcolor-128+(BGcolor>>1);
					if (green<64) green=64;
					g.setColor(0xff000000+(green<<8)+BGcolor);
					g.fillRect(0, i*(screenHeight/32), screenWidth, (screenHeight/32)+1);
				}
			}

			if (state==stateTournamentWon)
			{
				//show new game splash
				for (int i=-5; i<screenWidth; i+=13+(i*i)%5) 
					drawClippedImage(sprites[8],14*(((animTmr+i)/3+i)%2),0,14,30,g,i,screenHeight-30-4);
				
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0x000000);
				g.setFont(boldFont);
				String text = menuLabels[22]; 
				drawShadowText(g,text,centerX,2,Graphics.HCENTER|Graphics.TOP);
				g.setFont(smallFont);
				// %100000 removes the race count, leaving only summed ticks.
				text = menuLabels[17] + formatTimeDiff(totalTime % 100000,0); 
				drawShadowText(g,text,centerX,12,Graphics.HCENTER|Graphics.TOP);
				// Prompt blinks: 8 ticks shown, 8 hidden.
				if ((animTmr)%16<8) 
					g.drawImage(midlet.promptImage,centerX-(midlet.promptImage.getWidth()>>1),screenHeight-midlet.promptImage.getHeight()-1,Graphics.LEFT|Graphics.TOP);
				
			}
			else if (state!=stateReady) 
			{
				if (state!=stateLogoFall && state!=stateTitleSlide &&
					state!=stateIntro && state!=stateIntroSlideOut)
				{
					if (state==stateNameFrame || state==stateNameSlideIn ||
						state==stateName || state==stateNameSlideOut) 
					{
						// first time rename
						if (state == stateNameFrame || state == stateName) 
						{
							g.setColor(0x000000);
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setFont(boldFont);
							drawShadowText(g,menuLabels[4],centerX,2,Graphics.HCENTER|
								Graphics.TOP);
							g.setFont(smallFont);
							drawShadowText(g,playerName,centerX,2+boldFont.getHeight()+2,
								Graphics.HCENTER|Graphics.TOP);
							drawMenu(
									g,
									new String[]{menuLabels[2],menuLabels[3]},
									smallFont, screenHeight - 28, nameSelect);
						}
					} 
					else if (state==stateMode || state==stateModeSlideIn)
					{
						if (state!= stateModeSlideIn) 
						{
							//tournament / time trial menu
							g.drawImage(sprites[7],centerX-35,4,
								Graphics.LEFT|Graphics.TOP);
							drawMenu(
									g,
									new String[]{menuLabels[8],menuLabels[9]},
									smallFont, screenHeight - 28, modeSelect);
						}
					} 
					else if (state==stateTrackSelect)
					{
						g.setColor(0x000000);
						g.setFont(boldFont);
						g.setClip(0,0,screenWidth,screenHeight);
						SceneRenderer.setStyle(roadselect);
						SceneRenderer.setOffset(centerX+8, 18);
						SceneRenderer.paint(g); 
						drawMenu(
								g,
								new String[]{trackNames[0], trackNames[1], trackNames[2]},
								smallFont, screenHeight - 40, roadselect);

					} 
					else if (state==stateTrackLoading || state==stateTrackView)
					{
						g.setColor(0x000000);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setFont(boldFont);
						
						String text = menuLabels[arcade?8:9]; 
						drawShadowText(g,text,centerX,1,Graphics.HCENTER|Graphics.TOP);
						text = roadno+". "+trackNames[roadno-1]; 
						drawShadowText(g,text,centerX,2+boldFont.getHeight(),Graphics.HCENTER|Graphics.TOP);

						SceneRenderer.setStyle(roadno-1);
						SceneRenderer.setOffset(centerX+8, 38);
						SceneRenderer.paint(g); 

						// Only tracks with a time-trial table show their best time.
						if (roadno < recordTableCount)
						{
							g.setFont(smallFont);
							text = menuLabels[15]+" "+formatTimeDiff(recordScores[roadno][0],0); 
							drawShadowText(g,text,centerX,screenHeight-2*smallFont.getHeight()-1,Graphics.HCENTER|Graphics.TOP);
						}

						if (state==stateTrackLoading)
						{				
							g.setFont(smallFont);
							drawShadowText(g,menuLabels[11],centerX,screenHeight-1-smallFont.getHeight(),
								Graphics.HCENTER|Graphics.TOP);
						} 					
						else if ((animTmr)%16<8) 
							g.drawImage(midlet.promptImage,centerX-(midlet.promptImage.getWidth()>>1),screenHeight-midlet.promptImage.getHeight()-1,Graphics.LEFT|Graphics.TOP);
					} 					
					else 
					{
						//draw road
						drawSky(g);
			
						//draw horizon
						drawHorizon(g);

						//draw trackside objects
						drawTrackSideObjects(g);
						
						//draw ghosts
						if (arcade) drawRivals(g);

						//draw turn indicator
						drawCurveArrow(g);
	 
						//draw players little sprite
						int i = 0;
						int qt = 0;
						int ofs = 0;
						if (crashTimer>0) //crash
						{
							// While crashing the car jumps randomly by -1..1 px in x and y and may
							// shift one row, kept within rows 0 to 4.
							qt+=qt-1 +randomRange(3);
							ofs+=ofs-1+randomRange(3);
							i=randomRange(3)-1;
							if (i+(tiltFrame>>1)<0) 
								i=0;
							else if (i+(tiltFrame>>1)>4 && i>0) 
								i=0;
						}
						// The car sheet holds 34x26 frames stacked by tilt row.
						drawClippedImage(sprites[3],0,(i+(tiltFrame>>1))*26,34,26,	g,	centerX-17+qt, screenHeight-26 + ofs-1);
						if (brakeLight)
						{
							drawClippedImage(sprites[3],64,0,			4,4,	g,	centerX-17+qt + brakeLightOffsets[tiltFrame>>1<<1], screenHeight-26 + ofs-1 + brakeLightOffsets[(tiltFrame>>1<<1)+1]);
							brakeLight=false;
						}

						//---- bottom line of UI
						g.setClip(0, 0, screenWidth, screenHeight);

						//speedometer background
						ResourceLoader.drawImageClipped(sprites[9], 66, 11, 19, 19, g, screenWidth-19, screenHeight-19);
						//speedometer needle
						ofs=TrigTables.cosineTable[((movement<<8)/296*90>>12)%360]*15>>16;
						qt=TrigTables.sineTable[((movement<<8)/296*90>>12)%360]*15>>16;
						g.setColor(0xffffff);
						g.drawLine(screenWidth-4, screenHeight-3, screenWidth-1-ofs, screenHeight-1-qt);
						g.drawLine(screenWidth-3, screenHeight-3, screenWidth-1-ofs, screenHeight-1-qt);
						g.drawLine(screenWidth-3, screenHeight-4, screenWidth-1-ofs, screenHeight-1-qt);
						//speedometer limits
						g.setColor(0xffffff);
						for (i=0; i<3; i++)
						if (Math.abs((movement>>4)-((i+1)*100-10))<6) // speed "green" or "on-limit"
						{
							ResourceLoader.drawImageClipped(sprites[9], 0+i*25, 30, 25, 7, g, screenWidth-25, screenHeight-11);
						}

						int aft=0; //timer value to show on screen
						if (state==stateCountdown)
						{
							//countdown: 3..2..1
							long ly=System.currentTimeMillis()-stateStartTm;
							// Seconds elapsed 0, 1 and 2 select frame columns 2, 1 and 0.
							drawClippedImage(sprites[9],17*(2-(int)(ly/1000)),0,17,11,
									g,centerX-9,centerY-10);
							g.setFont(smallFont);

						}
						else if (state!= stateFinish || movement!=0) //race (30), race finished but moving (40)
						{					
							//draw DIGITAL TIMER display if we are on the tracks
							aft = (lastStartTm!=stateStartTm) ? (finTm-startTm) : (animTmr-startTm);
							//show flashing GO sign
							if (aft<14) ResourceLoader.drawImageClipped(sprites[9], 0, 18, 33, 11,	g, centerX-16, centerY-10);
							g.setClip(0, 0, screenWidth, screenHeight);
							//show timer digits
							if (digital)
							{
								g.drawString(formatScore(aft), 0, screenHeight-smallFont.getHeight(),Graphics.LEFT|Graphics.TOP);
							}
							else
							{
								String timerstr = formatTimeDiff(aft, 0);
								g.drawString(timerstr, 0, screenHeight-smallFont.getHeight(),Graphics.LEFT|Graphics.TOP);
							}
						}

					
						//---- far left status lights
						if ((carpos>>8)>=track.totalLength-500 && (animTmr%2!=0 || state==stateFinish))
						{	//blink when approaching finish line
							if (state==stateRace)
							{
								g.setColor(0x000000);
								g.fillRect(0,0,3,screenHeight-13);
							}
						}
						else
						{
							g.setColor(0xff1f6fbf); //progress bar blue
							g.fillRect(1,1,2,screenHeight-14);
							
							//position indicator
							g.setColor(0x000000); //border
							g.drawRect(0,0,3,screenHeight-13);
							// carpos/totalLength is progress times 256, so scaling by the bar
							// height and shifting 8 gives the marker; halfway puts it at
							// (screenHeight-16)/2 above the bar bottom.
							int y = screenHeight-14-(carpos/track.totalLength*(screenHeight-16)>>8);
							g.setColor(0xffffff);
							g.fillRect(1,y-1,2,2); 
						}
						if (arcade)
						{
							//distance to rival : represent with colored dots
							if ((state!= stateFinish || debug))
							{
								Rider gh;
								g.setColor(0xffff00);
								for (i=0; i<rivals.size(); i++)
								{
									gh = (Rider)rivals.elementAt(i);
									int y = screenHeight-14-(gh.distance/track.totalLength*(screenHeight-16)>>8);
									g.fillRect(4,y-1,2,2); 
								}
							}
							// show position digit on far right side
							i=rankpos-1;
							drawClippedImage(sprites[9],i*17,0,17,11,g,screenWidth-32,1);
							if (i==4)i=3;
							drawClippedImage(sprites[9],i*17,11,17,7,g,screenWidth-17,1);
						}

						//--------------------- LAST FRAME (finished race,bonus)
						if (state== stateFinish && movement==0) 
						{
							//pointing and winking eyes
							i=1;
							drawClippedImage(sprites[8],14*((animTmr/3)%2),0,14,30,g,centerX-34,centerY-6);
							drawClippedImage(sprites[8],14*((animTmr+i)/3%2),0,14,30,g,centerX+20,centerY-6);
							//framed display of results
							//-- background
							i=centerY-30;
							int xp = 44;
							g.setClip(0, 0, screenWidth, screenHeight);
							
							DirectGraphics dg = DirectUtils.getDirectGraphics(g);
							
							int xx[] = new int[4]; xx[0]=centerX-xp; xx[1] = centerX+xp; xx[2] = centerX+xp; xx[3] = centerX-xp;
							int yy[] = new int[4]; yy[0]=i; yy[1] = i; 	        yy[2] = i+25; 	yy[3] = i+25;
							// Filled through DirectGraphics so the colour keeps its alpha and the
							// panel is translucent.
							dg.fillPolygon(xx, 0, yy, 0, 4, 0xaaaaffff);
							g.setColor(0x000000);
							g.drawRect(centerX-xp,i,2*xp,25);

							//-- first line
							String sx = formatTimeDiff(finTm-startTm, 0);
							g.setFont(smallFont);
							g.drawString(sx, centerX-(smallFont.stringWidth(sx)>>1),i+3,Graphics.LEFT|Graphics.TOP);
	              				
							//-- second line
							int ff = (int)((System.currentTimeMillis()-finpause)%6000);
							int mcol = -1;
							sx = null;
							if (arcade)
							{
								if (ff >4000) 
								{
									if (rankpos==1) 
										mcol = 19+(int)(finpause%3);
									else
										mcol = 16;
								}  
								else if (ff>2000) 
								{
									if (rankpos==1) 
										mcol = 13; 
									else 
										mcol = 14;
								}
							} else
							{
								//time trial : show distance to last best time
								if (ff > 2000) 
								{
									int lp=0;
									// Shown as the gap to the score being compared: the old best
									// for a new best, the tenth entry when unranked, otherwise the
									// entry just above.
									if (rank==0) //improve best - score completely
										lp = bestTime;
									else if (rank==-1) //not on ranks
										lp = recordScores[roadno][9];
									else
										lp = recordScores[roadno][rank-1];
									sx=formatTimeDiff(lp, finTm-startTm);
									// A new best pushed the old best to second, hence "to 2.".
									sx = (rank==-1) ? sx+" to 10." : ((rank==0) ? sx+" to 2." : sx + " to "+(rank)+".");
								}
							}

							// Plays once as the second line first appears, picking the lose sound
							// for a lost tournament or an unranked time.
							if (ff >2000 && finishSoundPlayed==false)
								{ finishSoundPlayed=true; if (mcol==16 || rank==-1) SoundPlayer.playSound(2, 1); else SoundPlayer.playSound(1, 1);}
							
							// In a tournament, with no message due, the second line shows the
							// running total instead.
							if (mcol!=-1 && sx==null) sx = menuLabels[mcol]; 
							else if (arcade)
							{
								sx = menuLabels[23]+" "+formatTimeDiff(totalTime%100000,0);
							}

							if (sx!=null) g.drawString(sx, centerX-(smallFont.stringWidth(sx)>>1),i+13,Graphics.LEFT|Graphics.TOP);

							if ((animTmr)%16<8) 
								g.drawImage(midlet.promptImage,centerX-(midlet.promptImage.getWidth()>>1),screenHeight-midlet.promptImage.getHeight()-1,Graphics.LEFT|Graphics.TOP);
						}
					} 
				}
				else if (state == stateLogoFall) 
				{
					//splash image falling down
					Image splash = midlet.logo;
					// triangular(n) is 0+1+..+(n-1), so the splash falls with growing speed.
					// Example: triangular(10)=45 px.
					int y = centerY-(splash.getHeight()>>1)+triangular(animTmr);
					if (y>screenHeight)
					{
						state = stateTitleSlide;
						// The negated counter lets triangular(|animTmr|) shrink again so the title
						// slides up to y=0.
						animTmr = -animTmr-2;
					}
					g.drawImage(splash,centerX-(splash.getWidth()>>1),y,Graphics.LEFT|Graphics.TOP);
				}
				else if (state == stateTitleSlide) 
				{
					//title image sliding into place
					int y = triangular(Math.abs(animTmr));
					// animTmr rises from a negative value, so its absolute value shrinks and the
					// title slides up until y reaches 0.
					if (y<=0)
					{
						y = 0;
						state = stateIntro;
						animTmr = 0;
					}
					g.drawImage(sprites[4],centerX-(sprites[4].getWidth()>>1),y,Graphics.LEFT|Graphics.TOP);
				}
				else if (state == stateIntro) 
				{
					g.drawImage(sprites[4],centerX-(sprites[4].getWidth()>>1),0,Graphics.LEFT|Graphics.TOP);
					drawMenu(
							g,
							new String[]{menuLabels[0],menuLabels[1]},
							smallFont, screenHeight - 28, introSelect);
				}
			}

			// Black fill so the strip the shifted buffer no longer covers is not left over from
			// the previous frame.
			if ((shake_x!=0) || (shake_y!=0))
			{
				p1.setColor(0x000000);
				p1.fillRect(0, 0, screenWidth, screenHeight);
			}
			p1.drawImage(bufferImage, shake_x, shake_y, Graphics.LEFT|Graphics.TOP);
	
		}
	}

	/**
	 * Frame pieces come from a 92-wide sheet: a 3-px top edge, 12-px rows at y 3 for the selected
	 * row and y 15 otherwise, a bottom edge at y 27, and an 11-px right cap. The parameter hides
	 * the field of the same name.
	 */
	private void drawMenu ( Graphics g, String menuLabels[], Font f, int ypos, int menuselector) 
	{
		int o = 3;
		ypos -= o;
		g.setColor(0x000000);
		g.setFont(f);

		for (int i=0; i<menuLabels.length;i++){
			//draw menu frame
			if (i==0) drawClippedImage(sprites[5],0,0,92,3,g,centerX-46,ypos);
			else if (i==menuLabels.length-1) drawClippedImage(sprites[5],0,27,92,3,g,centerX-46,ypos+o+i*12+12);
			if (i==menuselector) drawClippedImage(sprites[5],0,o,92,12,g,centerX-46,ypos+o+i*12);
			else drawClippedImage(sprites[5],0,o+12,92,12,g,centerX-46,ypos+o+i*12);
			if (i==0) drawClippedImage(sprites[5],92,0,11,14,g,centerX+46-11,ypos+1);
			else if (i==menuLabels.length-1) drawClippedImage(sprites[5],92,14,11,12,g,centerX+46-11,ypos+2+i*12+2);
			//draw menu text
			g.setClip(0,0,screenWidth,screenHeight);
			g.drawString(menuLabels[i], centerX-(f.stringWidth(menuLabels[i])>>1), ypos+2+i*12+o,Graphics.LEFT|Graphics.TOP);
		}
	}
	
	/**
	 * Zig-zag over 0..255 for non-negative input: 0 gives 255, 255 gives 0, 384 gives 129.
	 */
	private int triangleWave(int a) {
		return Math.abs(255-a%512)%256;
	}
	/**
	 * Ranges 128..255 with period 256: 0 gives 255, 127 gives 128.
	 */
	private int bandWave(int a) {
		return 128+Math.abs(127-a%256)%128;
	}
	
	/**
	 * Tiles 48x42 strips from sprites[1], choosing the row by track set, along the horizon;
	 * starting at -1 covers the gap left when the scroll offset is positive.
	 */
	private void drawHorizon(Graphics gr1) {
		for (int a = -1; a<screenWidth/sprites[1].getWidth()+1; a += 1)
			drawClippedImage(sprites[1],0,(roadno-1)%3*42,48,42,
				gr1,(-(backgroundScroll>>8))%48+a*48,horizon - 42);
	}

	/**
	 * Draws the ground and the road as depth bands from 100 down to 20, each projected by dividing
	 * by its depth, nearer bands lower and wider. The first band that is not hidden sets horizon
	 * and maplimit for the object and rival drawing.
	 */
	private void drawSky(Graphics gr) 
	{

		gr.setColor(0x000000);
		// Sentinel meaning no band has set the horizon yet this frame.
		horizon = -3141592;
		DirectGraphics dg = DirectUtils.getDirectGraphics(gr);
		int yy5=(carpos>>8)%10;
		for (int i=100; i>11; i-=10) 
		{
			gr.setClip(0, 0, screenWidth, screenHeight); // reset the clipping region
			// Depth bands from 100 down to 20, shifted by yy5 so bands scroll with the car; each
			// row projects sidePosition and elevation by dividing by depth.
			int y1 = ((sidePosition>>2)/(i-yy5)), y2 = ((sidePosition>>2)/(i-10-yy5)), 
			x1 = ((elevation>>2)/(i-yy5)), x2 = ((elevation>>2)/(i-10-yy5)), 
			k3 = ((1000)/(i-yy5)), k4 = ((1000/(i-10-yy5))), 
			h1 = (((500))/(i-yy5))+10, 
			h2 = (((500)/(i-10-yy5))+10), 
			k1 = (5*slope/h1)+y1, k2 = (5*slope/h2)+y2; 
			int ly=5*(elevation>>2)/k3; ly+=x1;
			int ly2=5*(elevation>>2)/k4; ly2+=x2;
			int top = h1+ly, bottom = h2+ly2;
			// A band whose top falls below its bottom lies behind a hill and is skipped.
			if (top > bottom) continue; 
			if (horizon == -3141592) {
				horizon = 1 + top;
				maplimit = i+yy5;
			}
			
			// The nearest band is stretched to the screen bottom so no gap is left under the road.
			if (i==20 && bottom<screenHeight) bottom=screenHeight;
			
			// hk and hk2 are the road edges at the band top; gk and gk2 are at its bottom. Flat
			// and centred with yy5 0, the depth-30 band spans 66 px at y 26 and 100 px at y 35.
			int hk=centerX-k3+k1; //nears left
			int gk=centerX-k4+k2; //fars left
			int hk2=centerX+k3+k1; //nears right
			int gk2=centerX+k4+k2; //fars right
 

			int ccol = 0x000000,ccol2 = 0x000000;
			if (roadno%3 != 0)
			{
				// Brightness 80..144 from the band's track position modulo 512, so the road shades
				// change as the car moves; a value of 0 gives 144 and 256 gives 80.
				int mix = 80+(Math.abs((((carpos>>8)+i-yy5)&0x1ff)-256)>>2);
				ccol = 0xff000000+(mix<<16)+(mix<<8)+mix;
				ccol2 = pixelColors[0][i/10-1];
			}	
			else if (roadno%3 == 2)
			{
				int mix = 80+(Math.abs((((carpos>>8)+i-yy5)&0x1ff)-256)>>2);
				ccol = 0xff000000+(mix<<16)+(mix<<8)+mix;
				ccol2 = pixelColors[1][i/10-1];
			} else
			{
				int mix = 100+(Math.abs((((carpos>>8)+i-yy5)&0x1ff)-256)>>2);
				ccol = 0xff000000+((mix<<16)+24)+((mix<<8)-24)+(mix-40);
				ccol2 = pixelColors[2][i/10-1];
			}

			gr.setColor(ccol2);
			gr.fillRect(0, top, screenWidth, bottom-top);

			dg.fillTriangle(hk,top,gk2,bottom,hk2,top,ccol);
			dg.fillTriangle(hk,top,gk,bottom,gk2,bottom,ccol);

			// Line grey rises as depth falls: 87 at depth 100, 247 at depth 20.
			int cc = 0xff000000+(255-(i<<1)+32<<16)+(255-(i<<1)+32<<8)+255-(i<<1)+32;
			gr.setColor(cc); 

			if (roadno%3 != 0) //grid lines
			{
				gr.drawLine(hk, top, gk, bottom);
				gr.drawLine(hk2, top, gk2, bottom);
			}
			//elevation lines
			
			if ((i%20<10) && (carpos>>8)%20<10){
				gr.drawLine(centerX+k1, top, centerX+k2, h2+ly2);	
			}
			else if ((i%20>=10) && (carpos>>8)%20>=10){
				gr.drawLine(centerX+k1, top, centerX+k2, h2+ly2);	
			}

		}
	}

	/**
	 * Projects each object within 100 units ahead the same way drawSky projects bands and draws it
	 * from the last entry to the first. Any exception only prints a message, so a bad frame skips
	 * the objects instead of stopping the loop.
	 */
	private void drawTrackSideObjects (Graphics g) 
	{
		try
		{
			Vector v = track.objectsInRange((carpos>>8), 100);
			for (int i = v.size()-1; i>=0; i--){
				TrackObject o = (TrackObject)v.elementAt(i);
				int dist = o.posY-(carpos>>8);
				if (dist <=0 || dist>100) continue;
				int dx=(sidePosition<<8)/4/dist>>8;
				int dy=(elevation<<8)/4/dist>>8;
				int ofx=o.posX/dist;
				// 128000/dist>>8 is about 500/dist, the same vertical scale drawSky uses; at dist
				// 50 it gives y 20.
				int q= (128000/dist>>8)+10; //y
				int k = centerX+ofx+dx+//converge
						(5*slope/(500/dist+10));
				int p = q + //margin
						dy+//converge
						((5*(elevation>>2)<<8)/(1000/dist)>>8);
				int maxz = 4;
				if (dist > 70) maxz = 0 ; else
				if (dist > 60) maxz = 1 ; else 
				if (dist > 40) maxz = 2 ; else 
				if (dist > 20) maxz = 3 ;
				// Objects are centred vertically on the projected point.
				p -= (objectSizes[maxz][1]>>1)+1;
				int k2 = objectSizes[maxz][1];
				// Beyond the first visible band the sprite is cut so it does not draw past the
				// horizon, and it is skipped when nothing is left.
				if (dist >=maplimit && p+k2>horizon) 
					k2-=p+k2-horizon; //needs clipping
				if (k2<0) continue;
				
				dx = 0;
				// Two track sets draw their objects 1 or 2 px narrower.
				if ((roadno-1)%3==1) dx=2;
				else if ((roadno-1)%3==2) dx=1;
				drawClippedImage(sprites[6],objectSpriteX[(roadno-1)%3],objectSizes[maxz][2],objectSizes[maxz][0]-dx,k2,	g,		k-(objectSizes[maxz][0]>>1),	p);
			}
		}
		catch (Exception hh)
		{
			System.out.println("drawtracksideobjects()");
		}
	}
	
	/**
	 * Same projection as trackside objects, but rivals stand on the projected point, use the rival
	 * scales and the sideways value tilt, and are not skipped when clipped to nothing.
	 */
	private void drawRivals (Graphics gg) 
	{
		gg.setClip(0,0,screenWidth,screenHeight);
		gg.setColor(0x000000);
		for (int i=0; i<rivals.size(); i++)
		{
			Rider t2 = (Rider)rivals.elementAt(i);
			// Only rivals 1 to 100 units ahead are drawn.
			int dist = (t2.distance-carpos)>>8;
			if (dist <=0 || dist>100) continue;
			int dx=(sidePosition<<8)/4/dist>>8;
			int dy=(elevation<<8)/4/dist>>8;
			int ofx=t2.tilt/4/dist;
			int q= (128000/dist>>8)+10; //y
			int k = centerX+ofx + dx+//converge
					(5*slope/(500/dist+10));
			int p = q + //margin
					dy+//converge
					((5*(elevation>>2)<<8)/(1000/dist)>>8);
			int maxz = 7;
			if (dist > 70) maxz = 0 ; else
			if (dist > 48) maxz = 1 ; else 
			if (dist > 32) maxz = 2 ; else 
			if (dist > 23) maxz = 3 ; else
			if (dist > 17) maxz = 4 ; else 
			if (dist > 12) maxz = 5 ; else 
			if (dist > 8) maxz = 6 ;
			p -= (rivalSizes[maxz][1]);
			int k2 = rivalSizes[maxz][1];
			if (dist >=maplimit && p+k2>horizon) 
				k2-=p+k2-horizon; //needs clipping
			
			drawClippedImage(sprites[3],34,rivalSizes[maxz][2],rivalSizes[maxz][0],k2,	g,		k-(rivalSizes[maxz][0]>>1),	p);
		}
	}

	private void drawCurveArrow(Graphics gr1) {
		// Looks movement>>3 units ahead, so faster cars are warned earlier; example movement 4000
		// looks 500 units ahead.
		int curve = track.slopeAt((carpos>>8)+(movement>>3)), frameY = 0;

		if (curve<0)	frameY += 18;

		curve=Math.abs(curve);

		int frameX = -1;
		// |slope| 51..99, 100..149 and 150 up pick the three arrow sizes; negative slopes use the
		// second row, and gentler curves show none.
		if (curve>50 && curve<100) frameX = 0; else
		if (curve>=100 && curve<150) frameX = 18; else
		if (curve>=150) frameX = 18*2;

		if (frameX!=-1)
			ResourceLoader.drawImageClipped(sprites[2],frameX,frameY,18,18,	gr1,		5, 1);
	}
	

	/**
	 * Runs until running is cleared, one tick about every 115 ms, and each state does its own
	 * step. Afterwards it frees the race resources, reloads the menu sprites, and returns the
	 * time-trial track number when it has a table, else 0.
	 */
	public int runRace() {
		state = stateLogoFall; // ini
		animTmr = 0;

		while (animTmr>-2147483647 && running)
		{
			long tickStart = System.currentTimeMillis();

			// Paused ticks do not advance animTmr, so the race timer stands still while paused.
			while (paused) 
				try { Thread.sleep(500); } catch (Exception ex){}

			if (state == stateIntroSlideOut) 
			{
				// animTmr rises by one per tick, so the slide speeds up: after n ticks it has
				// moved 0+1+..+(n-1) px.
				shake_y += animTmr;
				if (shake_y>screenHeight) 
				{
					// Paints one frame in stateNameFrame, then switches to stateNameSlideIn, which
					// paint skips, so the old off-screen image stays while it shakes back. animTmr
					// is negated so shake_y now falls with the same speed it rose.
					state = stateNameFrame;
					this.repaint();
					this.serviceRepaints();//force redraw before dying
					state = stateNameSlideIn;
					animTmr = -animTmr -1;
				}
			} else if (state == stateNameSlideIn) 
			{
				shake_y += animTmr;
				if (shake_y<=0) 
				{
					shake_y = 0;
					state = stateName;
					animTmr=0;
				}
			} 
			else if (state == stateNameSlideOut) 
			{	
				shake_y += animTmr;
				if (shake_y>screenHeight) 
				{
					state = stateMode;
					this.repaint();
					this.serviceRepaints();
					state = stateModeSlideIn;
					animTmr = -animTmr -1;
				}
			} 
			else if (state == stateModeSlideIn) 
			{	
				shake_y += animTmr;
				if (shake_y<=0) 
				{
					shake_y = 0;
					state = stateMode;
					animTmr = 0;
					totalTime = 0;
				}
			} 
			else if (state==stateRace || state==stateFinish) 
			{
				updatePhysics();

				// Happens once, on the first tick past the track end.
				if (carpos>>8>track.totalLength && lastStartTm == stateStartTm)
				{
					lastStartTm= System.currentTimeMillis();
					finTm = animTmr;
					state = stateFinish;
					if (arcade) rankpos = countAhead();
					if (roadno<recordTableCount)
					{
						bestTime=recordScores[roadno][0];
						rank = insertRecord(playerName,finTm-startTm, roadno);
					} 
					// The 100000 counts this race in the tournament total.
					totalTime += finTm - startTm + 100000;
				}
				if (state == stateFinish)
				{
					if (arcade)
					{	// let the ghosts roll out
						for (int f=0; f<rivals.size(); f++)
						{
							Rider gho = (Rider)rivals.elementAt(f);
							gho.brake();
							gho.distance+=gho.speed;
						}
					}

					// A key pressed while the car rolls out is kept and acted on once it stops.
					if (finpause !=-1 && finishKeyPressed)
					{
						finishKeyPressed = false;
						
						if (rank!=-1)
						{	
							saveRecords();
							prepareRecordTable(roadno);							
						}
						// Clears held controls so nothing carries into the next track or menu.
						keyReleased(0);
						//up to you, player - play more:
						if (arcade && roadno<6 && rankpos==1) 
						{
							state = stateTrackLoading;
							roadno++;
							this.repaint();
							this.serviceRepaints();
							// setupTrack takes a 0-based index while roadno is 1-based. The
							// stateTrackLoading frame is painted first so the loading text is shown
							// while the track loads.
							setupTrack(roadno-1,arcade);
							state = stateTrackView;

						} 
						else if (arcade) 
						{
							// A tournament ends here on a loss or after track 6, and the total
							// goes into row 0.
							if (insertRecord(playerName,totalTime, 0)!=-1) //record total 
								saveRecords();

							if (roadno==6 && rankpos==1)
							{
								state = stateTournamentWon;
							}
							else
							{
								running = false;
							}
						}
						else 
						{
							running = false;
						}
					}

				}
				else
				{	
					if (arcade)
					{
						for (int i=0; i<rivals.size(); i++)
							((Rider)rivals.elementAt(i)).update(track);

						for (int i=0; i<rivals.size(); i++)
						{
							Rider gho = (Rider)rivals.elementAt(i);
							// FAST COLLISION DETECTION
							int fx1=-sidePosition+4000;
							int fx2=gho.tilt+4000;
							// Positions are in 1/256 units. The player is near a rival when about
							// 9.5 to 10.5 units behind it, or when distance and prevDistance lie on
							// opposite sides of carpos, meaning it was passed this frame. fx1 and
							// fx2 put sidePosition and tilt in the same frame (sidePosition has the
							// opposite sign) and must be within 350 sideways.
							if (
								((carpos - gho.distance < -2432 && carpos - gho.distance > -2688) ||
								(((carpos - gho.prevDistance > 0 && carpos - gho.distance < 0) ||
									(carpos - gho.prevDistance < 0 && carpos - gho.distance > 0) ))) && 
								(fx1 > fx2 - 350 && fx1 < fx2 + 350)
							) //close together
							{
								// The player is behind, so the player slows to three quarters of
								// the rival speed; otherwise the rival drops to three quarters of
								// the player's.
								if (carpos - gho.distance <0) // player hits ghost
								{
									movement = gho.speed - (gho.speed>>2); //slow down player
									crashTimer = 10;
									ResourceLoader.vibrate(200);
									SoundPlayer.playSound(3, 1);
								} else
									gho.speed = movement - (movement>>2); //slow down ghost
							}

							// Each pair of rivals is checked once, from the later index down.
							for (int i2=rivals.size()-1; i2>i; i2--) gho.collide((Rider)rivals.elementAt(i2)); 
						}

						sortghosts();
						rankpos = countAhead();
					}
				}
			}
			else if (state==stateNameInput)		//show name input
			{
				// The prompt covers the canvas, so hideNotify must not open the menu.
				hideRequested=true;
				playerName = midlet.promptText(menuLabels[5], menuLabels[7]);
				saveString(playerName, playerNameKey);
				state = stateName;
			}
			else if (state==stateCountdown) //show 3,2,1 countdown
			{
				long bb=System.currentTimeMillis()-stateStartTm;
				// Plays one tick as each of 3, 2 and 1 shows and a higher tone at 3 s; startTmk makes
				// each tick, and the break the start, fire only once.
				for (int i=3; i>=0; i--)
				{
					if (bb>i*1000)
					{
						if (bb>=3000)
						{
							state=stateRace;
							stateStartTm=System.currentTimeMillis();
							lastStartTm= stateStartTm;
							startTm=animTmr;
							// Race start: the higher tone follows the three countdown ticks.
							ResourceLoader.playSound(2000, 300);
							break;
						}
						else if (bb>startTmk*1000)
						{
							ResourceLoader.playSound(1000, 150);
							startTmk++;
						}
					}
				}
			}

			this.repaint();
			this.serviceRepaints();
			// A tick lasts as long as the timer counts it: 256000/timeScale ms, about 115 ms.
			long wait = tickStart + 256000/timeScale - System.currentTimeMillis();
			if (wait > 0) try { Thread.sleep(wait); } catch (Exception ex){}
			if (crashTimer>0) crashTimer--;
			animTmr++;
		}

		// Reset so the next runRace call can loop, and so paint works again.
		running = true;
		hideRequested=true;

		if (arcade) rivals = null;
		track = null;
		sprites[3] = null;

		System.gc();
		sprites[4] = ResourceLoader.loadImage(spriteNames[4]);
		sprites[5] = ResourceLoader.loadImage(spriteNames[5]);

		// Time trials return their track so the caller can show its table.
		return (roadno<recordTableCount && !arcade) ? roadno : 0;
	}

	private void updatePhysics() 
	{
		int steerStep;
		if (state==stateFinish) 
		{
			// After the finish the car brakes by itself; finpause records when it has stopped,
			// once.
			braking();
			if (movement<=0 && finpause == -1)
			{//finished
				finpause = System.currentTimeMillis();
			}
		} 
		else if (accel) 
		{
			accelerate();
		} 
		else if (brake) 
		{
			braking();
		}

		//sound clock
		if (GameMidlet.soundEnabled && (animTmr%2)==0)
			ResourceLoader.playSound(320+movement/3,250);

		carpos += movement;
		slope=track.slopeAt(carpos>>8); //track slope at the car position
		// Curves push the car sideways by slope*(movement>>2)>>8; slope 100 at movement 4000 moves
		// it 390.
		sidePosition+= slope*((movement>>2))>>8; //curves push the car sideways
		elevation = track.altSlopeAt(carpos>>8);

		if (movement > 0)
			backgroundScroll+=slope*((movement>>4)+1)/32; //background scroll

		steerStep = 256;
		// Below movement 1408 the car steers faster, 320 per tick instead of 256.
		if (movement>>4<88) steerStep=320;

		//controls
		if (left && state!=stateFinish) 
		{
			// Left lowers the tilt, by 2 on a curve or when above 3, else it eases up toward 3 on
			// the straight; the car moves until the 5600 limit, then the tilt is eased back.
			if ((tiltFrame>0 && Math.abs(slope)>10) || tiltFrame>3) tiltFrame-=2; 
			else if (Math.abs(slope) <10 && tiltFrame<3) tiltFrame++;
				if (sidePosition<5600) 
					sidePosition+=steerStep; 
				else if (tiltFrame<4) 
					tiltFrame+=1;
		}
		else if (right && state!=stateFinish) 
		{
			if ((tiltFrame<9 && Math.abs(slope)>10) || tiltFrame<6) tiltFrame+=2; 
			else if (Math.abs(slope) <10 && tiltFrame>6) tiltFrame--;
				if (sidePosition>-5600) sidePosition-=steerStep; 
				else if (tiltFrame>4) tiltFrame-=1;
		} 
		else
		if (tiltFrame>4) tiltFrame--; 
		else if (tiltFrame<4) tiltFrame++;

		if (tiltFrame < 0) tiltFrame =0;
		else if (tiltFrame > 9) tiltFrame=9;

		//collision with trackside objects 
		if ((slope<0 && (sidePosition < -3700 || sidePosition > 3700+4*Math.abs(slope)))||
			(slope>0 && (sidePosition > 3700 || sidePosition < -3700-4*Math.abs(slope)))||
			(slope==0 && (sidePosition < -3800 || sidePosition > 3800))) 
		{
			if (movement>0) {
				//scrape trackside objects - make a pause and slow
				animTmr++;
				crashTimer=3;
				ResourceLoader.vibrate(100);
			}
			braking();
		}

		if (sidePosition < -5600) sidePosition=-5600; else if (sidePosition > 5600) sidePosition= 5600; 
	}

	/**
	 * Gain shrinks with speed: 56 at rest, 18 at 3200, and none from 4736, which is the top speed.
	 */
	private void accelerate() 
	{
		if (crashTimer<=0)
			movement += (150-(movement>>5))*6 >>4;
	}

	private void braking()
	{
		// Loses 128 per tick and never goes below 0.
		brakeLight = true;
		movement -= 128;
		if (movement < 0) movement=0;
	}

	private void sortghosts ()
	{
		Rider t1,t2;
		// Bubble sort by distance, descending, so rivals.elementAt(0) is always the leader.
		for (int i=1; i<rivals.size(); i++)
		for (int i2=0; i2<rivals.size()-i; i2++)
		{
			t1 = (Rider)rivals.elementAt(i2);
			t2 = (Rider)rivals.elementAt(i2+1);
			if (t2.distance>t1.distance)
			{
				rivals.setElementAt(t2,i2);
				rivals.setElementAt(t1,i2+1);
			}
		}
	}

	/**
	 * A rival counts as ahead only when it leads by more than 2560, which is 10 track units, so a
	 * near tie keeps the player's place.
	 */
	private int countAhead ()
	{
		int n=1;
		for (int i=0; i<rivals.size(); i++)
			if (((Rider)rivals.elementAt(i)).distance > carpos+(640<<2))
				n++;
		return n;
	}


	protected void keyPressed(int keyCode) 
	{
		// The menu key is handled first in every state.
		if (ResourceLoader.isMenuKey(keyCode))
		{
			hideRequested = true;
			midlet.openMenu(this);
		}
		else

		if (state==stateTournamentWon)
		{
			running = false;
			keyReleased(0);
		}
		else if (state==stateFinish)
		{
			finishKeyPressed = true;
		} 
		else if (state==stateIntro) 
		{
			if (isSelectKey(keyCode)) 
			{
				GameMidlet.playAlert();
				introSelect = 1 - introSelect;
			}
			else if (isActionKey(keyCode)) 
			{
				GameMidlet.playTick();
				if (introSelect==0) //play
				{
					state = stateIntroSlideOut; 
					animTmr = 0;
				}
				else //instructions
				{
					hideRequested = true;
					midlet.showInstructions(this);
				}
			}
		} 
		else if (state==stateName) 
		{
			if (isSelectKey(keyCode))
			{
				GameMidlet.playAlert();
				nameSelect = 1 - nameSelect;
			}
			else if (isActionKey(keyCode))
			{
				GameMidlet.playTick();
				if (nameSelect== 0)//ok
				{
					state = stateNameSlideOut; 
					animTmr = 0;
				}
				else //change name
				{
					state=stateNameInput;
				}
			}

		} 
		else 
		if (state==stateMode)
		{ 
			if (isSelectKey(keyCode)) 
			{
				GameMidlet.playAlert();
				modeSelect = 1 - modeSelect;
			}
			else if (isActionKey(keyCode)) 
			{
				GameMidlet.playTick();
				if (modeSelect==0) //tournament -> race immed
				{
					arcade = true;
					roadno=1;
					state = stateTrackLoading;
					// Painted before the slow track load so the loading text shows.
					this.repaint();
					this.serviceRepaints();
					setupTrack(roadno-1, arcade);
					state = stateTrackView;
				}
				else state = stateTrackSelect; //track select
			}
		} 
		else if (state==stateTrackSelect)  //track select
		{
			// 4, left or up go back; 6, right or down go forward; both wrap over the three
			// time-trial tracks.
			if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT || getGameAction(keyCode) == UP) 
			{
				roadselect--;
				if (roadselect < 0 ) roadselect=2; 
				GameMidlet.playAlert();
			} 
			else if (keyCode == KEY_NUM6||getGameAction(keyCode) == RIGHT || 
					 getGameAction(keyCode) == DOWN ) 
			{
				roadselect++;
				if (roadselect > 2 ) roadselect=0; 
				GameMidlet.playAlert();
			}
			else if (isActionKey(keyCode)) 
			{
				GameMidlet.playTick();
				arcade = false;
				roadno=roadselect+1;
				state = stateTrackLoading; 
				this.repaint();
				this.serviceRepaints();
				setupTrack(roadselect, arcade);
				state = stateTrackView;
			}
		}		
		else if (state==stateTrackView) //track view, start the countdown
		{
			midlet.useGameMenu();
			if (!arcade) midlet.addRestartItem();
			state = stateCountdown;
			stateStartTm = System.currentTimeMillis();
			finpause = -1;
			finishSoundPlayed = false;
			startTmk = 0;
		}
		 else
		switch (keyCode) 
		{
			case KEY_NUM1: {
				accel = true;
				left = true;
				right = false;
			}
				break;
			case KEY_NUM3: {
				accel = true;
				right = true;
				left = false;
			}
				break;
			case KEY_NUM7: {
				brake = true;
				left = true;
				right = false;
			}
				break;
			case KEY_NUM9: {
				brake = true;
				right = true;
				left = false;
			}
				break;
			default:
				switch (getGameAction(keyCode)) {
					case UP: {
						accel = true;
						right = false;
						left = false;
					}
						break;
					case LEFT: {
						left = true;
						right = false;
					}
						break;
					case RIGHT: {
						right = true;
						left = false;
					}
						break;
					case DOWN: {
						brake = true;
						right = false;
						left = false;
					}
						break;
					default:
						break;
				}
				break;
		}
	}
	private boolean isSelectKey(int keyCode)
	{
		if (keyCode == KEY_NUM2||keyCode == KEY_NUM8|| getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN) 
		{
			return true;
		} 
		else
			return false;
	}
	private boolean isActionKey(int keyCode)
	{
		if (keyCode == KEY_NUM5|| getGameAction(keyCode) == FIRE ||keyCode==-6) 
		{
			return true;
		} 
		else
			return false;
	}

	/**
	 * Any key release clears every control, whatever key was held.
	 */
	protected void keyReleased(int i) {
		brake = false;
		accel = false;
		right = false;
		left = false;
	}

	// ************************************************************************
	// *** save / load records
	// ************************************************************************

	private void loadRecords() 
	{
		try 
		{
			byte[] d = ResourceLoader.readRecord(recordStoreName);
			ByteArrayInputStream bais = new ByteArrayInputStream(d);
			DataInputStream dis = new DataInputStream(bais);
			// Reads in the same order saveRecords writes: for each of the recordTableCount rows, ten
			// pairs of UTF name and int score. Any failure, including a missing or short store,
			// resets every row to defaults and saves them.
			for (int i = 0; i < recordNames.length; i++)  
				for (int k = 0; k < recordNames[i].length; k++)  
				{
					recordNames[i][k] = dis.readUTF();
					recordScores[i][k] = dis.readInt();
				}
		} catch (Exception ex) {
			resetRecords();
		}
	}

	/**
	 * More races rank first, then the lower time; time-trial values are under 100000, so only time
	 * counts. Lower entries move down and the tenth is dropped. Equal scores do not win, so a tie
	 * goes below. Example: 800 in a default row 1 takes slot 0.
	 */
	private int insertRecord (String name, int t, int mode) 
	{
		for (int i=0; i<10; i++)
			if (t/100000>recordScores[mode][i]/100000 || t/100000==recordScores[mode][i]/100000 && t%100000<recordScores[mode][i]%100000) //new record
			{
				for (int k=9; k>i; k--)
				{
					recordNames[mode][k]=recordNames[mode][k-1];
					recordScores[mode][k]=recordScores[mode][k-1];
				}
				recordNames[mode][i]=name;
				recordScores[mode][i]=t;
				return i;
			}
		return -1;
	}

	/**
	 * Writes all tables in the order loadRecords reads them; a failed write is ignored and the
	 * tables stay only in memory.
	 */
	private void saveRecords() {
		try {
			ByteArrayOutputStream bouts = new ByteArrayOutputStream();
			DataOutputStream douts = new DataOutputStream(bouts);
			for (int i = 0; i < recordNames.length; i++)
			for (int k = 0; k < recordNames[i].length; k++) 
			{
				douts.writeUTF(recordNames[i][k]);
				douts.writeInt(recordScores[i][k]);
			}

			ResourceLoader.writeRecord(recordStoreName, bouts.toByteArray());
		} catch (Exception ex) {
		}
	}

	// ************************************************************************
	// *** record table creation and draw
	// ************************************************************************
	public void prepareRecordTable(int road)
	{
		for (int i=0; i<recordTableCount; i++)
			recordTables[i] = null;
		System.gc();
		// Height fits the 22-px title area plus ten small-font lines.
		recordTables[road] = Image.createImage(screenWidth, 22+smallFont.getHeight()*10-1);
		String text = menuLabels[12]+" "+road;
		if (road == 0) text=menuLabels[8];
		drawRecordTable(recordTables[road],text,road);
	}

	private void drawRecordTable(Image gt_image, String text, int road)
	{
		Graphics gg = gt_image.getGraphics(); //use external (off screen)
		gg.setFont(boldFont);
		int rec_r=170,rec_g=119,rec_b=255;
		gg.setColor(0x000000);
		gg.fillRect(0, 0, gt_image.getWidth(), gt_image.getHeight());
		gg.setColor(0xffffff);
		gg.drawString(text, (gt_image.getWidth()>>1)-(boldFont.stringWidth(text)>>1), 1,Graphics.LEFT|Graphics.TOP);

		gg.setFont(smallFont);
		if (road !=0){
			text = trackNames[road-1];
			gg.drawString(text, (gt_image.getWidth()>>1)-(smallFont.stringWidth(text)>>1), 10,Graphics.LEFT|Graphics.TOP);
		}

		gg.setColor(packRgb(rec_r,rec_g,rec_b));
		// Width of the widest rank label "10." plus 2 px, used to right-align ranks and start
		// names.
		int strt = smallFont.stringWidth("10.") + 2;
		int width = gt_image.getWidth()-1;
		int yy3 = 2+18+smallFont.getBaselinePosition()-1;
		for (int i=0; i < 10; i++)
		{
			if (road==0)
			{
				gg.drawString(recordNames[road][i],				1,			yy3,			Graphics.BASELINE|Graphics.LEFT);
			}
			else
			{
				gg.drawString(recordNames[road][i],				strt+1,			yy3,			Graphics.BASELINE|Graphics.LEFT);
			}
			if (road!=0)
			{
				text = Integer.toString(i+1)+".";
				gg.drawString(text,									strt,	yy3, Graphics.BASELINE | Graphics.RIGHT);
			}

			if (road==0)
			{
				int isc = recordScores[road][i];
				isc /= 100000;				
				// Red and alpha full, green falling 15 per row from 255, so the colour goes from
				// yellow toward orange.
				gg.setColor(0xffff0000+((255-i*15)<<8));
				gg.drawString((isc)+".",				width-smallFont.stringWidth("22.22.2"), yy3, Graphics.BASELINE|Graphics.RIGHT);
				gg.setColor(packRgb(rec_r,rec_g,rec_b));
				gg.drawString(formatScore(recordScores[road][i]),					width,			yy3,			Graphics.BASELINE|Graphics.RIGHT);
				yy3 +=smallFont.getHeight(); 
				rec_r-=10;	rec_g-=10;
			}
			else
			{
				gg.setColor(0xffff0000+((255-i*15)<<8));
				gg.drawString(formatScore(recordScores[road][i]),			width,			yy3,			Graphics.BASELINE|Graphics.RIGHT);
				int cln = width-smallFont.stringWidth(formatScore(recordScores[road][i]))-2;
				gg.setColor(packRgb(rec_r,rec_g,rec_b));
				// Rounded down to a multiple of 5 so the dots line up across rows.
				int ol = (strt+7+smallFont.stringWidth(recordNames[road][i]))/5*5;
				if (ol<cln)
					for (int k=ol; k < cln; k+=5)
						gg.drawLine(k,yy3,k,yy3);
				yy3 += smallFont.getHeight();
				rec_r-=13;	rec_g-=13;
			}
		}
		System.gc();
	}

	/**
	 * Turns two tick counts into the signed difference m:ss.hh; race counts above 100000 are
	 * dropped first. Example: 100 ticks with reference 0 gives 11492 ms, shown as 0:11.49.
	 */
	private String formatTimeDiff(int ms, int referenceTime) 
	{
		String r;
		ms = ms%100000;
		referenceTime = referenceTime%100000;
		// Each value is converted separately and then subtracted, so a difference rounds the same
		// as the two times shown alone.
		long as = (ms<<16)/timeScale*1000 - (referenceTime<<16)/timeScale*1000>>8;
		r = "";
		if (as<0) r = "-";
		as = Math.abs(as);
		int mi = (int)(as/60000);
		String pd = "";
		int s = (int)((as%60000)/1000);
		if (s<10) pd="0";
		pd+=(s);
		String pq = "";
		int mt = (int)(as/10)%100;
		if (mt<10) pq="0";
		pq+=(mt);

		return r+String.valueOf(mi)+":"+pd+"."+pq;
	}

	/**
	 * Same conversion as formatTimeDiff but with one decimal and no sign; 100 ticks gives 0:11.4.
	 */
	private String formatScore(int t)
	{
		String r;
		t = t%100000;
		long as = (t<<16)/timeScale*1000 >>8;
		r = "";
		as = Math.abs(as);
		int mi = (int)(as/60000);
		String pd = "";
		int s = (int)((as%60000)/1000);
		if (s<10) pd="0";
		pd+=(s);
		int mt = (int)(as/100)%10;

		return r+String.valueOf(mi)+":"+pd+"."+mt;
	}

	// ************************************************************************
	// *** other functions
	// ************************************************************************

	private void saveString(String v, String n) {
		try {
			ByteArrayOutputStream bouts = new ByteArrayOutputStream();
			DataOutputStream douts = new DataOutputStream(bouts);
			douts.writeUTF(v);

			ResourceLoader.writeRecord(n, bouts.toByteArray());
		} catch (Exception ex) {
		}

	}

	/**
	 * Any read failure, such as a missing record, saves and returns the default name.
	 */
	private String loadString(String n) {
		try {
			byte[] d = ResourceLoader.readRecord(n);
			ByteArrayInputStream bais = new ByteArrayInputStream(d);
			DataInputStream dis = new DataInputStream(bais);

			return dis.readUTF();
		} catch (Exception ex) {
		}
		saveString(menuLabels[6], playerNameKey);
		return menuLabels[6];//no stored name yet
	}


	/**
	 * Sum 0..a-1, built in a loop; 0 or negative a gives 0, and 10 gives 45.
	 */
	private int triangular(int a)
	{
		int aa=0;
		for (int i=0; i<a; i++)
		{
			aa+=i;
		}
		return aa;
	}

	/**
	 * Black copy one pixel down-right, then white on top; the colour is left white.
	 */
	private void drawShadowText (Graphics g1, String st, int x, int y, int flags2) {
		g1.setColor(0x000000);
		g1.drawString(st, x+1, y+1, flags2);
		g1.setColor(0xffffff);
		g1.drawString(st, x, y, flags2);
	}

	/**
	 * Always opaque; 170, 119, 255 gives 0xffaa77ff.
	 */
	private int packRgb (int r, int g, int b)
	{
		return 0xff000000 + (r<<16)+(g<<8)+b;
	}

	/**
	 * True when eight "a" take at least 48 px, that is 6 px or more per character.
	 */
	private boolean isWideFont()
	{
		if (smallFont.stringWidth("aaaaaaaa")>=48)//width of an 8 character string in the default font
			return true;
		else return false;
	}

	/**
	 * Trims the source rectangle to the screen before drawing: off the top or bottom it returns;
	 * left overhang shifts the source and narrows the width, e.g. x2 -5 and w 14 give x1+5, w 9,
	 * x2 0; right overhang narrows it, returning when nothing is left.
	 */
	private void	drawClippedImage(Image s,int x1,int y1,int w,int h, Graphics g, int x2, int y2)
	{
		if (y2<0 && y2+h<=0 || y2>=screenHeight) return;

		if (x2<0) {x1 -= x2; w += x2; x2 = 0;}else
		if (x2>screenWidth) return;
		else
		if (x2+w>screenWidth) {w -= (x2+w)-screenWidth; if (w <=0)return;}
		if (y2<0) 
		{
			y1 -= y2; h += y2; y2 = 0;
		}
		else if (h>screenHeight) h = screenHeight;

		ResourceLoader.drawImageClipped(s, x1,y1,w,h, g, x2,y2);
	}

}
