package com.welnovan.starFray;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.garvibex.miniengine.graphics2d.MonoImage;
import com.garvibex.miniengine.graphics2d.StarField;
import com.garvibex.miniengine.graphics2d.TextPager;
import com.garvibex.miniengine.main.BaseMidlet;

public final class IntroScreen {
	
	/**
	 * Variables
	 */	
	private int state;
	protected StarField backdrop;
	private int screenWidth;
	private int screenHeight;
	private int imageWidth;
	private int imageHeight;
	private String topLine;
	private String bottomLine;
	private int menuIndex;
	private long stateStartTime;
	private int menuBlockHeight;
	private int menuTop;
	private TextPager briefingText;
	private TextPager creditsText;
	private int flashColor;
	/**
	 * Read when the object is built, so StarFray.progress must already be loaded; the level select
	 * then opens on the highest level reached.
	 */
	private int selectedLevel = StarFray.progress.maxLevel;
	
	/**
	 * Methods
	 */
	
	//get Selected Level
	public final int getLevel() {
		return selectedLevel;
	}
	
	//set Selected Level
	public final void setLevel(int i) {
		selectedLevel = i;
	}
	
	//CONSTRUCTOR
	public IntroScreen(int gameWidth, int gameHeight) 
	{
		String objectivesText = "";
		objectivesText += "%6STAR FRAY " + StarFray.version + "*";
		
		//If demo mode then make it obvious
		if(StarFray.demoMode)
		{
			objectivesText += "%1Demo Version (1 level)*";

			objectivesText += "%7Buy the full game at:*";
			objectivesText += "%6www.studio.example*";

			objectivesText += "%7Game key: " + StarFray.license.getLicenseKey() + "*";
		}
		
		objectivesText += "*";
		objectivesText += "%3OBJECTIVE*";
		objectivesText += "*";
		objectivesText += "%7You have been tasked with flying your space fighter deep into the bowels";
		objectivesText += " of an alien planet.  Your mission is to destroy the reactor once you reach";
		objectivesText += " the deepest level and then swiftly make your exit before the planet destroys itself!*";
		objectivesText += "*";
		objectivesText += "Make your way to the bottom of each level, defeating challenges along the way.*";
		objectivesText += "*";
		objectivesText += "%3CONTROLS*";
		objectivesText += "*";
		objectivesText += "%6Left/4: Rotate-*";
		objectivesText += "%6Right/6: Rotate+*";
		objectivesText += "%6Up/2: Thrust*";
		objectivesText += "%6Down/8: Plasma Brakes*";
		objectivesText += "%6Fire/5: Fire*";
		objectivesText += "%7*";
		objectivesText += "%3HINTS*";
		objectivesText += "*";
		objectivesText += "%7At first, be gentle, go slow.  As you gain more experience, you'll learn to fly faster and faster!*";
		objectivesText += "*";
		objectivesText += "%3CREDITS*";
		objectivesText += "*";
		objectivesText += "%7For full credits, please visit www.studio.example and click on 'Star Fray'.*";
		objectivesText += "*";
		objectivesText += "%3COPYRIGHT*";
		objectivesText += "*";
		objectivesText += "%7(C)Copyright 2005*Sample Studio Ltd*";
		
		//setup our briefing textPager
		briefingText = new TextPager(StarFray.font,objectivesText,"left for menu","up/dn to scroll",StarFray.screenWidth,StarFray.screenHeight);
		
		//setup our demo mode credits text
		
		String demoModeCredits = "";
		demoModeCredits += "%7Congratulations, you have completed our demo - you show potential!*";
		demoModeCredits += "*";
		demoModeCredits += "%7But have you got what it takes to beat the real thing?*";
		demoModeCredits += "*";
		demoModeCredits += "The full version contains 20 challenging levels, gravity, reverse gravity and more.  Visit our website for more info:*";
		demoModeCredits += "*";
		demoModeCredits += "%6www.studio.example*";
		
		//setup the textPager
		creditsText = new TextPager(StarFray.font,demoModeCredits,"left for menu","up/dn to scroll",StarFray.screenWidth,StarFray.screenHeight);
		
		backdrop = new StarField(gameWidth,gameHeight);
		
		screenWidth = gameWidth;
		screenHeight = gameHeight;
		stateStartTime = System.currentTimeMillis();
		menuIndex = 0;
		// -1 so that the first increment in state 50 selects message 0.
		deathMessageIndex = -1;
	}
	
	public final int getState() {
		return state;
	}
	//ERROR
	private String errorMessage = "";
	
	//get error message
	public final String getErrorMessage() {
		return errorMessage;
	}
	
	private MonoImage logoLoader = new MonoImage();
	private Image logoImage;
	private MonoImage artworkLoader = new MonoImage();
	private Image artworkImage;
	private MonoImage miniLogoLoader = new MonoImage();
	private Image miniLogoImage;
	
	/**
	 * Update Loop
	 */
	public final void update()
	{
		// A single | evaluates both sides but gives the same result as ||. The credits (95) and
		// the win screen (80) fall below 500, so the backdrop moves under them too.
		if(
			//intro and menu states
			state < 500
			
			|
			
			//briefing text
			state == 2000
		)
		
		{
			//update our star for background movement
			backdrop.update();

			//move text if need be
			if(state == 2000)
				briefingText.update();

			// Credits scroll only through this branch, because 95 passes the state < 500 test
			// above.
			if(state == 95)
				creditsText.update();
		}
		
		//fireworks on the win screen
		if(state == 80)
			StarFray.explosion.update();
				
		//level select
		if(state == 3000)
		{
			// The level select is outside the range above, so its backdrop is advanced here
			// instead.
			backdrop.update();
		}
	}
	
	/**
	 * Get Key Pressed
	 */
	public final void onKeyPressed(int keyCode)
	{
		/**
		 * Level select
		 */
		if(state == 3000)
		{
			//ignore NULL keyCodes
			if(keyCode == 0)
				return;
			// No return after this block. LEFT sets state 40, and the menu block then sees the
			// same key, but its switch has no LEFT case, so nothing more happens.
			switch(BaseMidlet.canvas.getGameAction(keyCode)) 
			{
				case Canvas.UP:
					// Kept within 1..maxLevel, the same bounds that paint uses to pick the arrow
					// hints.
					if(selectedLevel < StarFray.progress.maxLevel)
						selectedLevel++;
					
					break;
				case Canvas.LEFT:
					//back to the menu
					state = 40;
					break;		
				case Canvas.DOWN:
					if(selectedLevel > 1)
						selectedLevel--;
					
					break;
				case Canvas.FIRE:
					//start the game
					state = 500;
					break;
			}
		}
		
		
		/**
		 * Briefing
		 */
		if(state == 2000)
		{
			//ignore NULL keyCodes
			if(keyCode == 0)
				return;
			
			switch(BaseMidlet.canvas.getGameAction(keyCode)) 
			{
				case Canvas.UP:
					//set the pager into up mode
					briefingText.setMode(2);
					break;
				case Canvas.LEFT:
				case Canvas.FIRE:
					//menu screen back
					state = 40;	
					break;
				case Canvas.DOWN:
					//set the pager into down mode
					briefingText.setMode(1);
					break;
			}
			// Return so that a FIRE or LEFT that just set state 40 is not handled again by the
			// menu block below in the same key press.
			return;
		}
		
		/**
		 * Menu
		 */
		if(state == 40)
		{
			//ignore NULL keyCodes
			if(keyCode == 0)
				return;
			
			switch(BaseMidlet.canvas.getGameAction(keyCode)) 
			{
				case Canvas.UP:
					//menu screen
					menuIndex--;
					if(menuIndex < 0)
						menuIndex = 0;
					break;
				case Canvas.RIGHT:
				case Canvas.FIRE:
					/*
					 * Depending on where we are in the form - selected various menu items
					 */
					if(menuIndex == 0)
					{
						//reset text
						briefingText.reset();
						// Reset before entry so the briefing always opens at its first page.
						state = 2000;
					}
					
					// 2900 is resolved in paint, which chooses the level select or a direct start.
					if(menuIndex == 1)
						state = 2900;
					
					//exit
					if(menuIndex == 2)
						state = 1000;
					
					break;
				case Canvas.DOWN:
					//menu screen
					menuIndex++;
					if(menuIndex > 2)
						menuIndex = 2;
					break;		
			}
			// Return so that selecting HELP (state 2000) does not fall into the briefing or
			// credits handling with the same key.
			return;
		}
		
		/**
		 * Credits
		 */
		if(state == 95)
		{
			//ignore NULL keyCodes
			if(keyCode == 0)
				return;

			switch(BaseMidlet.canvas.getGameAction(keyCode)) 
			{
				case Canvas.UP:
					//set the pager into up mode
					creditsText.setMode(2);
					break;
				case Canvas.LEFT:
				case Canvas.FIRE:
					//menu screen back
					state = 40;	
					return;
				case Canvas.DOWN:
					//set the pager into down mode
					creditsText.setMode(1);
					return;
			}			
		}
	}

	/**
	 * ON KEY RELEASED
	 */
	public final void onKeyReleased(int keyCode)
	{
		if(state == 2000)
		{
			//ignore NULL keyCodes
			if(keyCode == 0)
				return;
			
			switch(BaseMidlet.canvas.getGameAction(keyCode)) 
			{
				case Canvas.UP:
					//set the pager into normal mode
					briefingText.setMode(0);
					break;
				case Canvas.DOWN:
					//set the pager into normal mode
					briefingText.setMode(0);
					break;
			}
			return;
		}
		
		if(state == 95)
		{
			//ignore NULL keyCodes
			if(keyCode == 0)
				return;

			switch(BaseMidlet.canvas.getGameAction(keyCode)) 
			{
				case Canvas.UP:
					//set the pager into normal mode
					creditsText.setMode(0);
					break;
				case Canvas.DOWN:
					//set the pager into normal mode
					creditsText.setMode(0);
					return;
			}
		}
	}
	
	//SET STATE
	public final void setState(int s)
	{
		state = s;
	}

	/**
	 * Paint
	 */
	
	//level select arrows
	boolean canRaiseLevel;
	boolean canLowerLevel;
	
	//die message
	int deathMessageIndex;
	
	/**
	 * The state blocks below run top to bottom in one call, so a block that sets a later state
	 * also has that state drawn in the same frame (30 runs into 35, which runs into 40). Keep new
	 * states in ascending order, or the jump takes effect only on the next paint.
	 */
	public final void paint(Graphics g)
	{
		/*
		 * Load the logo images to begin with
		 */
		if(state == 0)
		{
			//Logo
			try
			{
				logoImage = Image.createImage("/welnovan.png");
			}
			catch(Exception e)
			{
				errorMessage = "loading logo";
				state = 666;
			}
			// The result is checked right after each load. A failure replaces errorMessage and
			// sets state 666, and a later failure overwrites an earlier message.
			logoLoader.load("/welnovan.ibm", 1024);
			if (logoLoader.isFailed())
			{
				errorMessage = logoLoader.getErrorMessage();
				state = 666;
			}
			
			//Artwork
			try
			{
				artworkImage = Image.createImage("/logo.png");
			}
			catch(Exception e)
			{
				errorMessage = "loading artwork";
				state = 666;
			}
			artworkLoader.load("/logo.ibm", 1024);
			if (artworkLoader.isFailed())
			{
				errorMessage = artworkLoader.getErrorMessage();
				state = 666;
			}
			
			//Mini Artwork
			if(screenHeight < 200)
			{
				try
				{
					miniLogoImage = Image.createImage("/minilogo.png");
				}
				catch(Exception e)
				{
					errorMessage = "loading mini logo";
					state = 666;
				}
				miniLogoLoader.load("/minilogo.ibm", 1024);
				if (miniLogoLoader.isFailed())
				{
					errorMessage = miniLogoLoader.getErrorMessage();
					state = 666;
				}
			}
			
			// A failed load keeps the error state for StarFray to show.
			if(state == 666)
				return;
			
			// When licenseChecked is set, the beta warning (5) is shown first; it then joins the
			// same logo-or-menu choice that is made below.
			if(StarFray.licenseChecked == true)
			{
				stateStartTime = System.currentTimeMillis();
				state = 5;
			}
			else if(StarFray.ready != true)
			{
				//logo sequence
				state = 10;
				stateStartTime = System.currentTimeMillis();
			}
			else
			{
				//skip straight to the menu setup
				state = 30;
			}
		}
		
		/*
			Give them a warning if we're in beta
		 */
		if(state == 5)
		{
			//render our star field in the background
			backdrop.render(g);
			
			topLine = "beta version";
			bottomLine = "do not distribute";
			g.setColor(0xA0A0A0);
			// Centres the text horizontally. For example, on a screen 176 wide with text 60 wide:
			// (176-60)/2 = 58. The top line sits one font height plus 3 pixels above the middle.
			g.drawString(bottomLine,(screenWidth - StarFray.font.stringWidth(bottomLine)) / 2,screenHeight / 2,Graphics.LEFT | Graphics.TOP);
			g.drawString(topLine,(screenWidth - StarFray.font.stringWidth(topLine)) / 2,(screenHeight / 2) - (StarFray.font.getHeight() + 3),Graphics.LEFT | Graphics.TOP);

			
			//correct time slot - move on
			if(System.currentTimeMillis() - stateStartTime > 2500L)
			{
				if(StarFray.ready != true)
				{
					state = 10;
					stateStartTime = System.currentTimeMillis();
				}
				else
				{
					state = 30;
				}
			}
		}
		
		/*
		 * Star field before the logo
		 */
		if(state == 10)
		{
			//render the star-field
			backdrop.render(g);
			
			if(System.currentTimeMillis() - stateStartTime > 2000L)
			{
				state = 15;
				
				//variables describing image load
				imageWidth = 120;
				imageHeight = 64;
				
				//Set the logo loader into the star field
				backdrop.setMask(logoLoader,(StarFray.screenWidth - imageWidth) / 2,(StarFray.screenHeight - imageHeight) / 2);
				
				stateStartTime = System.currentTimeMillis();
			}
		}
		
		/*
		 * Actual Logo
		 */
		if(state == 15)
		{
			//draw the logo image
			g.drawImage(logoImage,(StarFray.screenWidth - imageWidth) / 2,(StarFray.screenHeight - imageHeight) / 2,Graphics.TOP | Graphics.LEFT);
				
			if(System.currentTimeMillis() - stateStartTime > 4000L)
			{
				//free mem
				logoLoader.clear();
				
				//these aren't important anymore
				logoLoader = null;
				logoImage = null;

				state = 17;
					
				// Stopped here, then rendered after the logo so that it lies on top of the image.
				backdrop.stop();

				stateStartTime = System.currentTimeMillis();
			}
			
			backdrop.render(g);
		}
		
		/*
		 * Star field before the artwork
		 */
		if(state == 17)
		{
			//render the starfield
			backdrop.render(g);
			
			if(System.currentTimeMillis() - stateStartTime > 2000L)
			{
				//this is the next state
				state = 20;
				
				//variables describing image load
				imageWidth = 120;
				imageHeight = 52;
				
				//Set the artwork loader into the star field
				backdrop.setMask(artworkLoader,(StarFray.screenWidth - imageWidth) / 2,(StarFray.screenHeight - imageHeight) / 2 - 3);

				stateStartTime = System.currentTimeMillis();
			}
		}
		
		/*
		 * Actual Artwork
		 */
		if(state == 20)
		{
			//draw the artwork image
			g.drawImage(artworkImage,(StarFray.screenWidth - imageWidth) / 2,(StarFray.screenHeight - imageHeight) / 2 - 2,Graphics.TOP | Graphics.LEFT);
			
			//render the starfield last (onscreen)
			backdrop.render(g);
			
			g.setColor(0x505050);
			g.drawString("(C) 2005",(screenWidth - StarFray.font.stringWidth("(C) 2005")) / 2,screenHeight - 1 - StarFray.font.getHeight() - 3,Graphics.LEFT | Graphics.BOTTOM);

			g.setColor(0x505050);
			g.drawString("sample studio ltd",(screenWidth - StarFray.font.stringWidth("sample studio ltd")) / 2,screenHeight - 1,Graphics.LEFT | Graphics.BOTTOM);
				
			//timer dependent movement for logo
			if(System.currentTimeMillis() - stateStartTime > 4000L)
			{
				state = 21;
			}
		}
		
		/*
		 * State change - depending on StarFray.demoMode
		 */
		if(state == 21)
		{
			// Demo builds skip the licensee screen and go straight to the pause before the menu.
			if(!StarFray.demoMode)
			{
				stateStartTime = System.currentTimeMillis();
				state = 25;
			}
			else
			{
				stateStartTime = System.currentTimeMillis();
				state = 29;
			}
		}
		
		/*
		 * Star field before the license text
		 */
		if(state == 25)
		{
			backdrop.render(g);
			
			if(System.currentTimeMillis() - stateStartTime > 1000L)
			{
				state = 26;
				stateStartTime = System.currentTimeMillis();
			}
		}
		
		/*
		 * License text
		 */
		if(state == 26)
		{
			//render our star field in the background
			backdrop.render(g);
			
			//top and bottom lines of text
			topLine = "Staring";
			bottomLine = StarFray.license.getOwner();
			
			g.setColor(0xFFFFFF);
			g.drawString(bottomLine,(screenWidth - StarFray.font.stringWidth(bottomLine)) / 2,screenHeight / 2,Graphics.LEFT | Graphics.TOP);
			g.setColor(0xB0B0B0);
			g.drawString(topLine,(screenWidth - StarFray.font.stringWidth(topLine)) / 2,(screenHeight / 2) - (StarFray.font.getHeight() + 3),Graphics.LEFT | Graphics.TOP);
			
			if(System.currentTimeMillis() - stateStartTime > 3000L)
			{
				stateStartTime = System.currentTimeMillis();
				state = 29;
			}		
		}
		
		/*
		 * Star field before the menu
		 */
		if(state == 29)
		{
			//only render the background
			backdrop.render(g);
			
			//ran out of time - move to next state
			if(System.currentTimeMillis() - stateStartTime > 1000L)
			{
				state = 30;
			}		
		}
		
		/*
		 * Pick the menu artwork by screen height and free the other one
		 */
		if(state == 30)
		{
			// Only one of the two menu images is kept; the other is cleared and set to null. The
			// same < 129 test picks the image again in state 40, so both tests must stay
			// identical.
			if(screenHeight < 129)
			{
				artworkLoader.clear();
				artworkLoader = null;
				artworkImage = null;
				imageWidth = 64;
				imageHeight = 28;
				backdrop.setMask(miniLogoLoader,(StarFray.screenWidth - imageWidth) / 2,0);
			}
			else
			{
				miniLogoLoader.clear();
				miniLogoLoader = null;
				miniLogoImage = null;
				imageWidth = 120;
				imageHeight = 52;
				backdrop.setMask(artworkLoader,(StarFray.screenWidth - imageWidth) / 2,0);
			}
			state = 35;
		}
		
		/*
		 * MENU SCREEN - layout setup
		 */
		if(state == 35)
		{
			//0 - help
			//1 - play
			//2 - exit
			menuIndex = 0;
			
			// For example, a font height of 10 gives 3*10 + 4 = 34.
			menuBlockHeight = (StarFray.font.getHeight() * 3) + 4;
			
			//positioning variables
			menuTop = ((screenHeight - StarFray.font.getHeight() - 1 - imageHeight - menuBlockHeight) / 2);

			//jump to the paint section
			state = 40;
		}
		
		if(state == 40)
		{
			//render the image first (on bottom of the pile)
			if(screenHeight < 129)
				g.drawImage(miniLogoImage,(StarFray.screenWidth - imageWidth) / 2,0,Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(artworkImage,(StarFray.screenWidth - imageWidth) / 2,0,Graphics.TOP | Graphics.LEFT);

			backdrop.render(g);

			//paint words
			topLine = "HELP";
			if(menuIndex == 0)
			{
				g.setColor(0xFFFF00);
				topLine = "- " + topLine + " -";
			}
			else
				g.setColor(0xA0A0A0);
			g.drawString(topLine,(screenWidth - StarFray.font.stringWidth(topLine)) / 2,imageHeight + menuTop,Graphics.LEFT | Graphics.TOP);

			topLine = "PLAY";
			if(menuIndex == 1)
			{
				g.setColor(0xFFFF00);
				topLine = "- " + topLine + " -";
			}
			else
				g.setColor(0xA0A0A0);
			g.drawString(topLine,(screenWidth - StarFray.font.stringWidth(topLine)) / 2,imageHeight + menuTop + (StarFray.font.getHeight() + 2),Graphics.LEFT | Graphics.TOP);
			
			topLine = "EXIT";
			if(menuIndex == 2)
			{
				g.setColor(0xDDDD00);
				topLine = "- " + topLine + " -";
			}
			else
				g.setColor(0xA0A0A0);
			
			g.drawString(topLine,(screenWidth - StarFray.font.stringWidth(topLine)) / 2,imageHeight + menuTop + ((StarFray.font.getHeight() + 2) * 2),Graphics.LEFT | Graphics.TOP);
			
			g.setColor(0xA0A0A0);
			topLine = "hi: " + StarFray.progress.highScore;
			g.drawString(topLine,(screenWidth - StarFray.font.stringWidth(topLine)) / 2,screenHeight - 1,Graphics.LEFT | Graphics.BOTTOM);
		}

		//death/gameover message
		if(state == 50)
		{
			// This setup runs once, then moves to 60 so the timer is not reset on every frame.
			stateStartTime = System.currentTimeMillis();
			backdrop.resetTimer();
			// Starts at -1, so the first death shows case 0. The value cycles from 0 to 9, and 9
			// falls through to the default "GAME OVER" text.
			deathMessageIndex++;
			if(deathMessageIndex > 9)
				deathMessageIndex = 0;
			state = 60;
			
			// Progress is saved on both death (here) and the win screen (70).
			StarFray.progress.save();
		}
		if(state == 60)
		{
			backdrop.render(g);
			
			//text based on message
			switch(deathMessageIndex)
			{
			case 0:
				topLine = "OUT OF";
				bottomLine = "SHIPS";
				break;
			case 1:
				topLine = "BETTER LUCK";
				bottomLine = "NEXT TIME";
				break;
			case 2:
				topLine = "ANOTHER ONE";
				bottomLine = "BITES THE DUST";
				break;
			case 3:
				topLine = "MISSION";
				bottomLine = "FAILED";
				break;
			case 4:
				topLine = "DOH!";
				bottomLine = "ANOTHER TRY?";
				break;
			case 5:
				topLine = "ALAS POOR";
				bottomLine = "YORRICK";
				break;
			case 6:
				topLine = "BAD LUCK";
				bottomLine = "COMMANDER";
				break;
			case 7:
				topLine = "PRACTICE";
				bottomLine = "MAKES PERFECT";
				break;
			case 8:
				topLine = "CUP OF";
				bottomLine = "TEA?";
				break;
			default:
				topLine = "GAME";
				bottomLine = "OVER";
				break;
			}
			
			g.setColor(0xFFFF00);
			g.drawString(bottomLine,(screenWidth - StarFray.font.stringWidth(bottomLine)) / 2,(screenHeight / 2),Graphics.LEFT | Graphics.TOP);
			g.drawString(topLine,(screenWidth - StarFray.font.stringWidth(topLine)) / 2,(screenHeight / 2) - (StarFray.font.getHeight() + 3),Graphics.LEFT | Graphics.TOP);
			
			//ran out of time - back to the menu
			if(System.currentTimeMillis() - stateStartTime > 2500L)
			{
				state = 40;
			}
		}		
		
		//we're at the end!
		if(state == 70)
		{
			//flag the time we first reached here
			stateStartTime = System.currentTimeMillis();
			backdrop.resetTimer();
			
			StarFray.progress.save();
			
			//set off fireworks (from middle)
			StarFray.explosion.setPosition(screenWidth / 2,screenHeight / 2,true);
			StarFray.explosion.restart();
			flashColor = 0xFF0000;
			StarFray.explosion.setColor(flashColor);
			
			state = 80;
		}
		
		//finished - show fireworks with text
		if(state == 80)
		{
			backdrop.render(g);
			
			StarFray.explosion.paint(g,0,0);
			
			//explosion finished - emit new particles
			if(StarFray.explosion.activeParticles == 0)
			{
				//new explosion from the middle
				StarFray.explosion.setPosition(screenWidth / 2,screenHeight / 2,true);
				StarFray.explosion.restart();

				//cycle explosion color
				switch(flashColor)
				{
				case 0x00FFFF:
					flashColor = 0xFF00FF;
					break;
				case 0xFF0000:
					flashColor = 0xFFFF00;
					break;
				case 0xFF00FF:
					flashColor = 0xFF5090;
					break;
				case 0xFF5090:
					flashColor = 0xFF0000;
					break;
				case 0xFFFF00:
					flashColor = 0x00FFFF;
					break;
				}
			}
			// Set on every frame, so the current colour also applies to the burst just started
			// above.
			StarFray.explosion.setColor(flashColor);
			
			g.setColor(0x00FF00);
			topLine = "WELL DONE";
			bottomLine = "YOU DID IT!";
			g.drawString(bottomLine,(screenWidth - StarFray.font.stringWidth(bottomLine)) / 2,(screenHeight / 2),Graphics.LEFT | Graphics.TOP);
			g.drawString(topLine,(screenWidth - StarFray.font.stringWidth(topLine)) / 2,(screenHeight / 2) - (StarFray.font.getHeight() + 3),Graphics.LEFT | Graphics.TOP);
			
			//ran out of time - back to the menu
			if(System.currentTimeMillis() - stateStartTime > 10000L)
			{
				state = 40;
			}
		}		
		
		//demo credits setup
		if(state == 90)
		{
			// Setup for the credits runs once, then moves to 95, where the text is drawn and
			// scrolled.
			backdrop.resetTimer();
			
			creditsText.reset();
			
			state = 95;
		}
		
		//paint the demo credits
		if(state == 95)
		{
			//star field
			backdrop.render(g);

			//paint the current page
			creditsText.draw(g,screenWidth,screenHeight,StarFray.font);
		}
		
		//paint the briefing pages
		if(state == 2000)
		{
			briefingText.draw(g,screenWidth,screenHeight,StarFray.font);
		}
		
		//play chosen from the menu
		if(state == 2900)
		{	
			//only offer level select when more than one level is available and not in demo mode
			if(StarFray.progress.maxLevel != 1 && StarFray.demoMode == false)
				state = 3000;
			else
				state = 500;
		}
		
		//LEVEL SELECT
		if(state == 3000)
		{
			//render our star field in the background
			backdrop.render(g);
			
			topLine = "starting level?";
			
			// The arrow hints follow the same bounds as the UP/DOWN handling in onKeyPressed.
			if(selectedLevel > 1) canLowerLevel = true; else canLowerLevel = false;
			if(selectedLevel < StarFray.progress.maxLevel) canRaiseLevel = true; else canRaiseLevel = false;
			
			if(canLowerLevel && canRaiseLevel)
				bottomLine = "dn/up";
			if(canLowerLevel && !canRaiseLevel)
				bottomLine = "dn/--";
			if(!canLowerLevel && canRaiseLevel)
				bottomLine = "--/up";
			if(!canLowerLevel && !canRaiseLevel)
				bottomLine = "--/--";
			
			//gray header
			g.setColor(0x505050);
			g.fillRect(0,0,screenWidth,StarFray.font.getHeight() + 1);
			g.setColor(0xD0D0D0);
			g.drawString(topLine,screenWidth / 2,0,Graphics.TOP | Graphics.HCENTER);
			
			//gray footer
			g.setColor(0x505050);
			g.fillRect(0,screenHeight - (StarFray.font.getHeight() + 1),screenWidth,screenHeight);
			g.setColor(0xD0D0D0);
			g.drawString(bottomLine,screenWidth / 2,screenHeight,Graphics.HCENTER | Graphics.BOTTOM);
			
			//if we're maxxed out on levels then paint in green
			if(selectedLevel == StarFray.progress.maxLevel)
				g.setColor(0x00FF00);
			else
				g.setColor(0xFFFF00); 			
			
			// Shifted up by half a font height so the level number sits roughly in the vertical
			// centre.
			g.drawString("Level " + selectedLevel,screenWidth / 2,(screenHeight / 2) - (StarFray.font.getHeight() / 2),Graphics.TOP | Graphics.HCENTER);
		}
	}
	
}
