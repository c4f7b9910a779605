/*
 * Runs the game's front-end screens: the music question, the animated main menu, the scrolling
 * intro and splash text, the help and about panels, the volume menu and the exit promo.
 * keyPressed, tick and paint each switch on GameScreen.gameState, so one state value decides which
 * handler, updater and painter run together. Static fields such as wrappedLines, linesScroll,
 * returnState and musicSelection carry wrapped text and return targets between the static and
 * instance methods. Each text screen sets wrappedLines to null on entry so that its first paint
 * wraps the new text. The main menu needs initResources to have run before state 21 is painted or
 * handled, because those paths read the loaded images and animations.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainMenuScreen implements Screen {
	/**
	 * Canvas used for sizes, text loading, screen switching, platform requests and exit.
	 */
	GameCanvas game;
	  /**
	   * Text loaded by openIntro, minus its first character. paintIntroText clears it when the
	   * scroll ends.
	   */
	  String introText = null;
	
		int menuItemHeight = 14;
			int pendingState;
			
		/**
		 * Parallel arrays filled by loadExitUrls: the same index in all three describes one promo
		 * entry. They stay null until loaded, and choosing Exit reads imagePaths.length.
		 */
		static String[] imagePaths = null;
		static String[] urls = null;
		static String[] introTexts = null;

		/**
		 * Promo picked by openExitPromo. promoScrollY is the y of the first wrapped line in
		 * promoLines.
		 */
		Image promoImage = null;
		String promoUrl = "";
		int promoScrollY = 0;
		String[] promoLines = null;
		/**
		 * Singleton made by getInstance. release clears it so the next call builds a fresh screen.
		 */
		static MainMenuScreen instance = null;
		int pulseTick = 0;
		
		
		int blinkCounter = 0;
		
			int selectedCount = 0;
	/**
	 * Advanced once per tick and reset to 0 after 1000. Animation frames and arrow bobbing are
	 * derived from it by division.
	 */
	static int frameTick = 0;
	/**
	 * Phase of the main menu while gameState is 21: 0 is the animated scene, 1 random flicker, 9 a
	 * short random flash that returns to 0, 100 to 400 idle, and 101 to 401 timed transitions.
	 */
	int subState = 0;
	/**
	 * Highlighted menu row. It also picks which 32-pixel strip of textImage is drawn.
	 */
	int selectedIndex = 0;
	/**
	 * Text already wrapped to the screen width, shared by the splash, intro and help painters.
	 * Null means the next paint must wrap it again.
	 */
	static String[] wrappedLines = null;
	/**
	 * Index of the first wrapped line drawn. Help scrolls it; the splash and intro keep it at 0.
	 */
	static int linesScroll;
	/**
	 * Countdown for the splash bar animation. Each entry method sets it to 10 and paintSplash
	 * counts it down.
	 */
	int splashTicks;
	/**
	 * Y of the first wrapped line. handleIntroKey sets -9999, which fails the textY > -900 draw
	 * test and passes the end test on the following paint.
	 */
	int textY;
	/**
	 * Row in the music menu: 0 is the volume control and 1 returns.
	 */
	static int musicSelection;
	
	static void loadExitUrls(GameCanvas gameCanvas) {
		String exiturl = gameCanvas.loadText("/exiturl.txt");
		int index = exiturl.indexOf("@count", 0);
		int j = exiturl.indexOf("=", index);
		int l = exiturl.indexOf("\r\n", j);
		// The count is the text between the first "=" after "@count" and the next CRLF, e.g.
		// "@count=3\r\n" gives 3.
		int n = Integer.parseInt(exiturl.substring(j + 1, l));
		imagePaths = new String[n];
		urls = new String[n];
		introTexts = new String[n];
		for (int o = 0; o < n; o++)
		{
			int imgTag = exiturl.indexOf("@img=", l);
			int imgEquals = exiturl.indexOf("=", imgTag);
			int imgEnd =  exiturl.indexOf("\r\n", imgEquals);
			String entryImage = exiturl.substring(imgEquals + 1, imgEnd);
			int urlTag =   exiturl.indexOf("@url=", imgEquals);
			int urlEquals = exiturl.indexOf("=", urlTag);
			int urlEnd = exiturl.indexOf("\r\n", urlEquals);
			String entryUrl = exiturl.substring(urlEquals + 1, urlEnd);
			int introTag =   exiturl.indexOf("@intro=", urlEquals);
			int introEquals =   exiturl.indexOf("=", introTag);
			int introEnd = exiturl.indexOf("\r\n", introEquals);
			String entryIntro = exiturl.substring(introEquals + 1, introEnd);
			imagePaths[o] = entryImage;
			urls[o] = entryUrl;
			introTexts[o] = entryIntro;
			// The next entry's search resumes after this intro value, so the entries are read in
			// file order.
			l = introEnd;
		}
	}

		
		
		/**
		 * With moreGamesEnabled the menu gets a seventh row, index 6, which opens
		 * GameCanvas.moreGamesUrl.
		 */
		public MainMenuScreen(GameCanvas gameCanvas) {
			this.game = gameCanvas;
			if (GameCanvas.moreGamesEnabled)
				itemCount = 7;
		}
		
		
		
		
		/**
		 * Lazily creates the one instance. The gameCanvas argument is used only on the call that
		 * creates it.
		 */
		public static MainMenuScreen getInstance(GameCanvas gameCanvas){
			if (instance == null) {
				instance = new MainMenuScreen(gameCanvas);
			}
			return instance;
		}
		
	
		int tickCount = 0;
		public void onEnter() {
			
		}

		
	
		public void onLeave() {
			
		}
		
		
		/**
		 * Number of menu rows. selectedIndex wraps within 0 to itemCount-1.
		 */
		int itemCount = 6;
		
		
/**
 * Resets every stage flag and position of the menu animation, then loads its images and
 * animations. Each load is followed by one GameScreen.addProgress step, and the last step passes
 * true. It ends by playing track 1 or stopping the player according to musicEnabled.
 */
void initResources() {
    // === Initialize state defaults ===
    selectedIndex = 0;
    subState = 0;
    bgOffsetX = 0;
    textReveal = 0;
    titleReveal = 0;
    yanziFrameCounter = 0;
    xianheFrameCounter = 0;
    xianheLoopCounter = 0;
    flowersVisible = false;
    textVisible = false;
    titleVisible = false;
    xianheDone = false;

    // === Load images and animations (update progress after each) ===
    GameScreen.addProgress(1, false);
    bgImage = Gfx.loadImageIfMissing(bgImage, "/mainmenu/fm.png");

    GameScreen.addProgress(1, false);
    flower1Image = Gfx.loadImageIfMissing(flower1Image, "/mainmenu/j1.png");

    GameScreen.addProgress(1, false);
    flower2Image = Gfx.loadImageIfMissing(flower2Image, "/mainmenu/j2.png");

    GameScreen.addProgress(1, false);
    flower3Image = Gfx.loadImageIfMissing(flower3Image, "/mainmenu/j3.png");

    GameScreen.addProgress(1, false);
    textImage = Gfx.loadImageIfMissing(textImage, "/mainmenu/text.png");

    GameScreen.addProgress(1, false);
    textBgImage = Gfx.loadImageIfMissing(textBgImage, "/mainmenu/textbg.png");

    GameScreen.addProgress(1, false);
    titleImage = Gfx.loadImageIfMissing(titleImage, "/mainmenu/title.png");

    GameScreen.addProgress(1, false);
    xianheAnim = new Animation("/mainmenu/xianhe.ani");

    GameScreen.addProgress(1, false);
    yanziAnim = new Animation("/mainmenu/yanzi.ani");

    // === Compute layout ===
    GameScreen.addProgress(1, false);
    // How far the background scrolls left before its right edge meets the canvas edge, e.g. a
    // 480-wide image on a 240-wide canvas gives 240.
    bgScrollMax = bgImage.getWidth() - GameScreen.canvas.getWidth();

    // Yanzi appears from right side (off-screen)
    GameScreen.addProgress(1, false);
    yanziX = bgImage.getWidth();
    yanziY = 220;

    // Crane enters from the left
    GameScreen.addProgress(1, false);
    // Starts the crane one full frame width left of x 0, so it enters fully hidden.
    xianheX = 0 - Animation.frameSize(xianheAnim, 0, 0)[0];
    xianheY = 150;

    GameScreen.addProgress(1, false);
    flower1X = 140; // will be adjusted per frame
    flower1Y = 0;   // starts above screen, moves down to Y=300

    flower2X = -10 - flower2Image.getWidth(); // starts left
    flower2Y = 120;

    flower3X = -10 - flower3Image.getWidth(); // starts left
    flower3Y = 190;

    GameScreen.addProgress(1, false);

    // === Final step: start or stop the music ===
    GameScreen.addProgress(1, true);

    // musicEnabled comes from the music choice made on the disclaimer screen.
    if (GameScreen.musicEnabled) {
        GameScreen.sound.playTrack(1);
    } else {
        GameScreen.sound.stopPlayer();
    }
}
		static void scrollLinesKey(int key) {
			switch (key) {
			case -5:
			case -6:
			case -7:
			case 53:
				GameScreen.currentText = null;
				wrappedLines = null;
				GameScreen.gameState = returnState;
				break;
			case -1:
			case 50:
				// wrappedLines stays null until the panel's first paint wraps the text, so a key
				// before then changes nothing.
				if (wrappedLines != null) {
					linesScroll--;
					if (linesScroll < 0)
						linesScroll = wrappedLines.length -1;
				}
				break;
			case -2:
			case 56:
				if (wrappedLines != null) {
					linesScroll++;
					if (linesScroll > wrappedLines.length -1)
						linesScroll = 0;
				}
				break;
			}
		}
		
		
	
		/**
		 * Keys go to the handler for the current gameState. States not listed here ignore keys.
		 */
		public void keyPressed(int key) {
				switch(GameScreen.gameState) {
				case 80: handleMusicMenuKey(key); break;
				case 77:
				case 81:
				case 82: handleIntroKey(key); break;
				case 21: handleMainMenuKey(key); break;
			case 0:
				handleDisclaimerKey(key); break;
			
			case 78:
			case 79: scrollLinesKey(key); break;
			case 93: handleExitPromoKey(key); break;
				} 
		}

		
		
	
		/**
		 * Any confirm or soft key skips the intro or splash scroll by moving the text far above
		 * the screen.
		 */
		void handleIntroKey(int key) {

			switch (key) {
			case -7:
			case -6:
			case -5:
			case 53:
				textY = -9999;
				break;
			}
			
			
		}
		
		
		/**
		 * Switches to screen 10 and resumes play. The cast expects the new currentScreen to be a
		 * GameScreen.
		 */
		void openStartGame() {
			game.nextScreen = 10;
			game.switchScreen();
			((GameScreen)game.currentScreen).resumeGame();
		}
		
		
		
		/**
		 * While the title is still being revealed, any key skips ahead: the background jumps to
		 * its end and the flowers start. Menu keys act only once titleReveal reaches the title
		 * height. Left/up and right/down move the selection with wrap-around; confirm acts on
		 * selectedIndex.
		 */
		void handleMainMenuKey(int key) {
			if (titleReveal < titleImage.getHeight()) {
				bgOffsetX = -bgScrollMax;
				flowersVisible = true;
				return;
			} 
			
			switch (key) {
			case -3:
			case -1:
			case 50:
			case 52: selectedIndex--; if (selectedIndex < 0) selectedIndex = itemCount-1; break;
			case -4:
			case -2:
			case 54:
			case 56: selectedIndex++; if (selectedIndex >= itemCount) selectedIndex = 0; break;
			case -7: break;
			case -6:
			case -5:
			case 53: {
				switch (selectedIndex) {
				// Continue works only when the save store holds a record; otherwise the key does
				// nothing.
				case 1: if (hasSaveRecord()) openStartGame(); break;
				case 0: {
					hasSaveRecord();

					GameScreen.difficulty = 0;
					openIntro(game);
					break;
				}
				
				case 3: openHelp(game); break;
				case 4: openAbout(game); break;
				case 2: openMusicMenu(GameScreen.gameState); break;
				case 5: {
					// With promo entries loaded, one is shown before quitting; with none, the game
					// exits at once.
					if (imagePaths.length > 0) openExitPromo(); else
					game.exit();
							break;
				}
				case 6: {
					try {
						// A failed platform request is ignored and the menu stays open.
						game.midlet.platformRequest(GameCanvas.moreGamesUrl);
					} catch (ConnectionNotFoundException e) {
					}
					break;
				}
				
				}
				} break;
			}
		}
		
		
		/**
		 * Opens the store named GameCanvas.saveSlot plus "Game", creating it if it does not exist. It reports
		 * true only if the store holds records. Any exception reports false.
		 */
		boolean hasSaveRecord() {
			RecordStore recordStore = null;
			try {
				// With saveSlot 2 the store opened is "2Game". Opening with create set to true
				// makes a missing store appear empty, so it reports false.
				recordStore = RecordStore.openRecordStore(String.valueOf(GameCanvas.saveSlot).concat("Game"), true);
				if (recordStore.getNumRecords() > 0) {
					recordStore.closeRecordStore();
					recordStore = null;
					return true;
				}
				recordStore.closeRecordStore();
				recordStore = null;
				return false;
			} catch (Exception ignored) {
				return false;
			}
		}
		
		
	
		public void keyReleased(int key) {
			
		}
		
		
	
		/**
		 * Drops the menu images, releases both animations and clears the shared wrapped text and
		 * the singleton. Any later use must go through getInstance and initResources again.
		 */
		public void release() {
            bgImage = null;
                flower1Image = null;
                flower2Image = null;
                flower3Image = null;
                textImage = null;
                textBgImage = null;
                titleImage = null;
                if (xianheAnim != null) { Animation.release(xianheAnim); xianheAnim = null; }
                if (yanziAnim != null) { Animation.release(yanziAnim); yanziAnim = null; }
                System.gc();
	wrappedLines = null;
	instance = null;
	System.gc();
 }
		
		
	
		public void onPause() {
			
		}
		
	
		/**
		 * Per-frame update. State 80 only advances GameScreen.animTick for the cursor bob, 93
		 * scrolls the promo, 21 runs the menu, and 7 and 8 update dialogs.
		 */
		public void tick() {
			frameTick++;
			if (frameTick > 1000)
				frameTick = 0;
		switch(GameScreen.gameState) {
		case 80: GameScreen.animTick++; if (GameScreen.animTick > 1000) { GameScreen.animTick = 0; } break;
		case 93: updateExitPromoScroll(); break;
		case 21: updateTick(); break;
		case 7: GameScreen.updateDialog(); break;
		case 8: GameScreen.updateConfirmDialog(); break;
		}		
		}
		
		
		
		
		void updateSplash() {
		}
		
		/**
		 * One step of the menu intro. The background scrolls 1 px per tick until the offset
		 * reaches -bgScrollMax. Then the crane, flowers, menu text and title follow in turn, each
		 * stage setting the flag that starts the next.
		 */
		void updateMainScene() {
			// Scroll background
			if (Math.abs(bgOffsetX) < bgScrollMax) {
				bgOffsetX--;
				if (Math.abs(bgOffsetX) > bgScrollMax)
					bgOffsetX = -bgScrollMax;
			}
			
			
			// Move Yanzi
			if (yanziX > 0 - Animation.frameSize(yanziAnim, 0, 0)[0]) {
				// The swallow moves 2 px per tick while the background scrolls and 1 px once it
				// has stopped. It rises 1 px every third tick.
				if (bgOffsetX == -bgScrollMax)
					yanziX--;
				else
					yanziX -= 2;
				
				++yanziFrameCounter;
				if (yanziFrameCounter == 3) {
					yanziY--;
					yanziFrameCounter = 0;
				}
			} else {
				
				// Once fully off the left edge the swallow restarts at the right at y 220, so it
				// loops for as long as the menu is shown.
				yanziX = bgImage.getWidth();
				yanziY = 220;
			}
			
			// Move crane
			if (!xianheDone && yanziX < bgImage.getWidth() / 2) {
				xianheX += 3;
				// The first time the crane is half a frame past the right edge, the flowers start
				// and the crane switches to the looping path below.
				if (xianheX > GameScreen.canvas.getWidth() + Animation.frameSize(xianheAnim, 0, 0)[0] / 2 && !flowersVisible) {
					flowersVisible = true;
					xianheDone = true;
				}
				xianheFrameCounter++;
				if (xianheFrameCounter == 3) {
					xianheY -= 2;
					xianheFrameCounter = 0;
				}
			}
			
			// Loop crane animation
			if (xianheDone) {
				// Looping crane: it flies until one frame width past the right edge, then restarts
				// hidden on the left at y 150.
				if (xianheX <= GameScreen.canvas.getWidth() + Animation.frameSize(xianheAnim, 0, 0)[0]) {
					xianheX += 3;
					xianheLoopCounter++;
					if (xianheLoopCounter == 3) {
						xianheY -= 2;
						xianheLoopCounter = 0;
					}
				} else {
					xianheX = 0 - Animation.frameSize(xianheAnim, 0, 0)[0];
					xianheY = 150;
					xianheLoopCounter = 0;
				}
			}
			
			// Flowers appear and move
			if (flowersVisible) {
				// Flower 1 falls 40 px per tick from y 0 and stops at 300, moving 14 px left on
				// each tick it is still falling. After 7 moves it sits at y 280, x 42, and the 8th
				// tick clamps y to 300 without moving x.
				flower1Y += 40;
				if (flower1Y >= 300)
					flower1Y = 300;
				if (flower1Y < 300) {
					int dx = (140) / 10;
					if (dx != 0)
						flower1X -= dx;
				}
				
				// Flower 2 starts only after flower 1 lands. From y 120 it reaches 300 after 6
				// steps of 30 px, moving (10+width)/6 right each time. That brings its left edge
				// from -10-width to about 0, and the 7th step clamps y to 310.
				if (flower1Y == 300) {
					flower2Y += 30;
					if (flower2Y >= 310)
						flower2Y = 310;
					if (flower2Y < 310) {
						int dx = (10 + flower2Image.getWidth()) / 6;
						if (dx != 0)
							flower2X += dx;
					}
				}
				
				// Flower 3 follows from y 190: four 30 px steps, each moving width/4 right, then y
				// clamps to 315 and the menu text starts.
				if (flower2Y >= 300) {
					flower3Y += 30;
					if (flower3Y >= 315) {
						flower3Y = 315;
						textVisible = true;
					}
					if (flower3Y < 315) {
						int dx = flower3Image.getWidth() / 4;
						if (dx != 0)
							flower3X += dx;
					}
				}
			}
			
			// Reveal menu text
			if (textVisible) {
				// The text background is uncovered 8 px per tick. Reaching its full width starts
				// the title, which is uncovered 10 px per tick downward.
				textReveal += 8;
				if (textReveal >= textBgImage.getWidth()) {
					textReveal = textBgImage.getWidth();
					if (textReveal == textBgImage.getWidth())
						titleVisible = true;
				}
			}
			
			// Reveal title
			if (titleVisible) {
				titleReveal += 10;
				if (titleReveal >= titleImage.getHeight())
					titleReveal = titleImage.getHeight();
			}
		}
		
		int subTimer = 0;

/**
 * Advances the menu's own tick counter, reset after 1000, then runs the step for the current
 * subState.
 */
void updateTick() {
	tickCount++;
	if (tickCount > 1000)
		tickCount = 0;
	switch (subState) {
	case 1: updateSplash(); break;
	case 0: updateMainScene(); break;
	case 9: subTimer++; if (subTimer > 10)
		subState = 0; break;
	case 100:
	case 200:
	case 300:
	case 400: updateEmpty(); break;
	case 101:
	case 201:
	case 301:
	case 401: updateTransition(); break;
	}
}

/**
 * Grows subTimer by 15 per tick until it reaches two thirds of the height, e.g. 212 on a 320-high
 * canvas, which takes 15 ticks. Then 101 goes to 200, 201 to 300 and 301 to 400, each adding 20
 * progress and setting state 21. 401 goes to 500, which becomes the flash state 9 with the timer
 * reset.
 */
void updateTransition() {
	subTimer += 15;
	if (subTimer >= game.getHeight() / 3 * 2) {
		subState = (subState / 100 + 1) * 100;
		if (subState == 500) {
			subState = 9;
			subTimer = 0;
		} else {
				GameScreen.addProgress(5, false);
				GameScreen.addProgress(5, false);
				GameScreen.addProgress(5, false);
				GameScreen.addProgress(5, true);
				
				GameScreen.gameState = 21;
		}
	}
}
void updateEmpty() {
}
void paintBlank(Graphics g) {
}
/**
 * Clears to black, paints the current subState and restores the caller's colour. Idle and
 * transition sub-states show only the black fill.
 */
void paintByState(Graphics g) {
	int color = g.getColor();
	g.setColor(0, 0, 0);
	g.fillRect(0, 0, game.getWidth(), game.getHeight());
    switch (subState) {
	case 1: paintFlicker(g); break;
	case 0: paintMainScreen(g); break;
	// State 9 fills the screen with black or white at random each frame, giving a flash until
	// updateTick returns to subState 0.
	case 9: if (Gfx.randomInt(GameScreen.random, 2) == 0) g.setColor(0, 0, 0);
	 	else g.setColor(255, 255, 255);  g.fillRect(0, 0, game.getWidth(), game.getHeight()); break;
	case 2: paintBlank(g); break;
	}
	g.setColor(color);
  }
/**
 * Picks one of three outcomes at random: white fill, black fill, or nothing, which leaves the
 * black already painted by paintByState.
 */
void paintFlicker(Graphics g) {
	int color = g.getColor();
	int i = Gfx.randomInt(GameScreen.random, 3);
	if (i == 0) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
	} else if (i == 1) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
	}
}



  
/**
 * Paints back to front: background, swallow, crane, flowers, menu text, then title. The crane is
 * drawn under the same condition that makes updateMainScene move it. Flowers use bottom-left
 * anchors, so their y values are bottom edges.
 */
public void paintMainScreen(Graphics g) {
    g.drawImage(bgImage, bgOffsetX, 0, 0);

    // yanzi
    Animation.drawFrame(yanziAnim, g, 0 + yanziX, yanziY, 0,
            frameTick / 4 % Animation.frameCount(yanziAnim, 0), false);

    // crane (xianhe)
    if (!xianheDone && yanziX < bgImage.getWidth() / 2 || xianheDone) {
        Animation.drawFrame(xianheAnim, g, xianheX, xianheY, 0,
                frameTick / 3 % Animation.frameCount(xianheAnim, 0), false);
    }

    // flowers
    if (flowersVisible) {
        g.drawImage(flower1Image, flower1X, flower1Y, Graphics.LEFT | Graphics.BOTTOM);

        if (flower1Y == 300) {
            g.drawImage(flower2Image, flower2X, flower2Y, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (flower2Y >= 300) {
            g.drawImage(flower3Image, flower3X, flower3Y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    // UI text + text bg
    if (textVisible) {
        // The clip is textReveal wide, so the text bar is uncovered from left to right as
        // textReveal grows.
        g.setClip((GameScreen.canvas.getWidth() - textBgImage.getWidth()) / 2 + 10,
                (GameScreen.canvas.getHeight() - textBgImage.getHeight()) - 25 - 5,
                textReveal, textBgImage.getHeight() + 10);

        g.drawImage(textBgImage, (GameScreen.canvas.getWidth() - textBgImage.getWidth()) / 2 + 10,
                GameScreen.canvas.getHeight() - textBgImage.getHeight() - 25, 0);

        // textImage holds one 32-pixel row per menu item stacked vertically. Row selectedIndex is
        // drawn, e.g. index 3 starts at source y 96, centred on the canvas and on the bar.
        Gfx.drawRegion(g, textImage, 0, selectedIndex * 32, textImage.getWidth(), 32, 0,
                GameScreen.canvas.getWidth() - textImage.getWidth() >> 1,
                ((GameScreen.canvas.getHeight() - textBgImage.getHeight()) - 25)
                        + (textBgImage.getHeight() - 32) / 2 + 3,
                0);
    }

    Gfx.resetClip(g);

    // logo/title
    if (titleVisible) {
        // A clip titleReveal pixels tall uncovers the title from its top edge at y 15 downward.
        g.setClip((GameScreen.canvas.getWidth() - titleImage.getWidth()) / 2, 15,
                titleImage.getWidth(), titleReveal);

        g.drawImage(titleImage, (GameScreen.canvas.getWidth() - titleImage.getWidth()) / 2, 15, 0);
    }

    Gfx.resetClip(g);
}

/**
 * Draws the opening music question centred, with one label at the bottom left, one at the bottom
 * right and one bottom centre.
 */
void paintDisclaimer(Graphics g) {
	g.setColor(0, 0, 0);
	g.fillRect(0, 0, game.getWidth(), game.getHeight());
	g.setColor(255, 255, 255);
	int h = GameCanvas.font.getHeight();
	String question = "Có\u00a0mở\u00a0âm\u00a0nhạc\u00a0không？";
	g.drawString(question, game.getWidth() 
			- GameCanvas.font.stringWidth(question) >> 1, 
			game.getHeight() - h >> 1, 0);
	
	g.drawString("Có", 0, game.getHeight() - h, 0);
	String noLabel = "Không";
	g.drawString(noLabel, game.getWidth() - GameCanvas.font.stringWidth(noLabel), 
			game.getHeight() - h, 0);
	
	String defaultLabel = "Mặc\u00a0định\u00a0không";
	g.drawString(defaultLabel, game.getWidth() 
			- GameCanvas.font.stringWidth(defaultLabel) >> 1, 
			game.getHeight() - h, 0);
}

/**
 * Key -6 turns music on at volume level 2; -7, -5 and 5 turn it off with level 0. Either way
 * enterMainMenu loads the menu, which starts or stops track 1 to match.
 */
void handleDisclaimerKey(int key) {
	switch (key) {
	case -7: case -5: case 53:
		GameScreen.musicEnabled = false;
		MusicPlayer.volumeLevel = 0;
		enterMainMenu();
		break;
	case -6: 
		GameScreen.musicEnabled = true;
		MusicPlayer.volumeLevel = 2; 
		enterMainMenu();
		break;
	}
}
/**
 * Enters splash state 82 and resets the text, the scroll start and the bar countdown, so
 * paintSplash starts from the top.
 */
void enterSplash() {
	GameScreen.gameState = 82;
	wrappedLines = null;
	textY = 0;
	splashTicks = 10;
}
void startTitle() {
	GameScreen.gameState = 1;
	wrappedLines = null;
	textY = 0;
	splashTicks = 10;
}

/**
 * Loads resources before setting state 21, so the first menu paint and key already have the images
 * they read.
 */
void enterMainMenu() {
	initResources();
	GameScreen.gameState = 21;
}

void resetToMain() {
	enterMainMenu();
	subState = 0;
}

void goToLogo() {
	GameScreen.gameState = 0;
}
Image introImage = null;
/**
 * Loads /intro, drops its first character and enters state 77. Clearing wrappedLines makes
 * paintIntroText wrap the new text on its first paint.
 */
void openIntro(GameCanvas gameCanvas) {
	introText = gameCanvas.loadText("/intro");
    introImage = Gfx.loadImageIfMissing(introImage, "/mainmenu/fm.png");
	introText = introText.substring(1, introText.length());
	GameScreen.gameState = 77;
	wrappedLines = null;
	textY = 0;
	splashTicks = 10;
}

/**
 * Centred 140-wide panel with two rows: volume and return. Four bars grow 2 px taller each from
 * left to right, and bar b is filled when volumeLevel-1 >= b, so level 2 fills bars 0 and 1 and
 * level 0 fills none.
 */
static void paintMusicMenu(Graphics g) {
	int color = g.getColor();
	int width = 140;		
	int height = GameCanvas.font.getHeight() * 2 + 10;
	
	int x = GameScreen.canvas.getWidth() - width >> 1;
	int y = GameScreen.canvas.getHeight() - height >> 1;
	GameScreen.drawPanel(g, x, y - 5, width, height + 10, false);
	int dX = 20;
	
	Gfx.resetClip(g);
	GameScreen.drawOutlinedString(g, "Âm\u00a0nhạc", x + dX, y + 5, 0xffffff, 0);
	dX += 40;
	g.setColor(0xffffff);
	GameScreen.drawOutlinedString(g, "Nhỏ", x + dX, y + 5, 0xeaff00, 0);
	dX +=(GameCanvas.font.stringWidth("Nhỏ") + 5);
	GameScreen.drawOutlinedString(g, "Lớn", x + dX + 30, y + 5, 0xff0000, 0);
	g.setColor(0);
	for (byte bar = 0; bar < 4; bar++) {
		if (MusicPlayer.volumeLevel - 1 >= bar) {
			g.fillRect(x + dX + bar * 7, 
					y + GameCanvas.font.getHeight() - 2 * (bar + 1), 5, 2 * (bar + 1) + 1);
		} else {
			g.drawRect(x + dX + bar * 7, 
					y + GameCanvas.font.getHeight() - 2 * (bar + 1), 5, 2 * (bar + 1));
		}
	}
	dX += 10;
	g.setColor(0xffffff);
	GameScreen.drawOutlinedString(g, "Quay\u00a0lại", x + 20, y + 5 + GameCanvas.font.getHeight(), 0xffffff, 0);
	
	// The cursor sits on row musicSelection and shifts 1 pixel every 5 animation ticks.
	g.drawImage(GameScreen.cursorImage,  x + 3 + GameScreen.animTick / 5 % 2, 
			y + 5 + (GameCanvas.font.getHeight() - GameScreen.cursorImage.getHeight() >> 1) 
			+ musicSelection * GameCanvas.font.getHeight(), 0);
	GameScreen.drawButtons(g, true, true);
	g.setColor(color);
}

/**
 * Remembers the state to return to and opens the volume menu on its first row.
 */
static void openMusicMenu(int state) {
	GameScreen.previousState = state;
	musicSelection = 0;
	GameScreen.gameState = 80;
}
/**
 * For the first 11 paints, while splashTicks counts down from 10 to 0, it draws at every 10-pixel
 * column a rect splashTicks wide and 5 high, then returns. Afterwards it wraps
 * GameScreen.currentText once and scrolls it up 2 px per paint from the bottom edge, one font
 * height per line.
 */
void paintSplash(Graphics g) {
	int color = g.getColor();
	g.setColor(0, 0, 0);
	g.fillRect(0, 0, game.getWidth(), game.getHeight());
	int h = GameCanvas.font.getHeight();
	int width = game.getWidth() - 10;
	// Column count rounds up, e.g. a 176-wide canvas gives 18 columns.
	int columnCount = game.getWidth() / 10;
	if (game.getWidth() % 10 != 0)
		columnCount++;
	int offsetY = 5;
	if (splashTicks >= 0) {
		for (int col = 0; col < columnCount; col++)
			g.fillRect(col * 10, 0, splashTicks, offsetY);
		splashTicks--;
		return;
	}
	// The text to show is wrapped once, after the countdown, and scrolls up from the bottom.
	if (wrappedLines == null) {
		wrappedLines = Gfx.wrapText(GameScreen.currentText, width, GameScreen.canvas);
		linesScroll = 0;
		textY = game.getHeight();
	}
	int height = game.getHeight() - offsetY;
	int spareHeight = height - 3 - (height - 3) / h * h;
	int left = game.getWidth() - width >> 1;
	if (textY > -900) {
		g.setClip(0, offsetY, game.getWidth(), height);
		g.setColor(0xffffff);
		for (int i = 0; i < wrappedLines.length; i++) {
			// Lines wholly outside the clipped area are skipped rather than drawn.
			if (textY + i * h <= offsetY - h || textY + i * h >= game.getHeight() + h)
				continue;
			g.drawString(wrappedLines[linesScroll + i], left, textY + 
					i * h,  0);
		}
		g.setClip(0, 0, game.getWidth(), game.getHeight());
	}
	textY -= 2;
	// The scroll ends once the last line has moved above the 5-pixel top margin.
	if (textY < offsetY - wrappedLines.length * h) {
		wrappedLines = null;
		// The splash is shown on screen 1 itself: screen 0 makes the two differ, as the logos
		// do, so the menu is entered again.
		game.nextScreen = 1;
		game.screen = 0;
		game.nextGameState = 21;
	}
	GameScreen.drawButtons(g, true, true);
	g.setColor(color);
}
/**
 * Like the splash but with 10 extra pixels between lines and outlined text over the background
 * image, anchored to the top-right corner. When the last line leaves, it frees the text and image
 * and sets nextScreen to 0.
 */
void paintIntroText(Graphics g) {
	int color = g.getColor();
	g.drawImage(introImage,  GameScreen.canvas.getWidth(), 0,
			Graphics.TOP | Graphics.RIGHT); 
	int h = GameCanvas.font.getHeight();
			
	int width = game.getWidth() - 10;
	int offsetY = 5;
	int height = game.getHeight() - offsetY;
	if (wrappedLines == null) {
		wrappedLines = Gfx.wrapText(introText, width, GameScreen.canvas);
		linesScroll = 0;
		textY = game.getHeight();
	}
	
	int spareHeight = height - 3 - (height - 3) / h * h;
	int left = game.getWidth() - width >> 1;
	if (textY > -900) {
		g.setClip(0, offsetY, game.getWidth(), height);
			g.setColor(0x92548);
		for (int i = 0; i < wrappedLines.length; i++) {
			if (textY + i * (h + 10) <= offsetY - h 
					|| textY + i * (h + 10) >= game.getHeight() + h)
				continue;
			GameScreen.drawOutlinedString(g, wrappedLines[linesScroll + i], left, 
					textY + i * (h + 10), 0x41270c, 0xd0daff);
			
		}
		
		g.setClip(0, 0, game.getWidth(), game.getHeight());
	}
	textY -= 2;
	if (textY < offsetY - wrappedLines.length * (h + 10)) {
		wrappedLines = null;
		introText = null;
		introImage = null;
		game.nextScreen = 0;
	}
	GameScreen.drawButtons(g, true, true);
	g.setColor(color);
}
/**
 * State restored by scrollLinesKey when a help or about panel closes.
 */
static int returnState;

/**
 * Saves the current state for return, loads the help text minus its first character and starts the
 * panel growing from step 1.
 */
static void openHelp(GameCanvas gameCanvas) {
	returnState = GameScreen.gameState;
	String helpText = gameCanvas.loadText("help");
	GameScreen.currentText = helpText.substring(1, helpText.length());
	helpText = null;
	GameScreen.gameState = 78;
	wrappedLines = null;
	GameScreen.panelGrowStep = 1;
}
void openAbout(GameCanvas gameCanvas) {
	returnState = GameScreen.gameState;
	String aboutText = gameCanvas.loadText("/tt");
	int n = aboutText.indexOf("@about=", 0);
	int l = aboutText.indexOf("\r\n", n);
	GameScreen.currentText = aboutText.substring(n + 7, l);
	aboutText = null;
	GameScreen.gameState = 79;
	wrappedLines = null;
	GameScreen.panelGrowStep = 1;
}
/**
 * Draws the help or about dialog, grown by panelGrowStep fifths and centred. Step 1 draws it at a
 * fifth of full size, and each paint adds a step until 5. Only at full size are the text lines and
 * buttons drawn.
 */
static void paintHelpPanel(Graphics g) {
	int height = GameScreen.canvas.getHeight() - 10;
	int width = GameScreen.canvas.getWidth() - 10;
	int x = GameScreen.canvas.getWidth() - width >> 1;
	int y = GameScreen.canvas.getHeight() - height >> 1;
	int fontHeight = GameCanvas.font.getHeight();
	if (GameScreen.gameState == 78) {
		// panelGrowStep grows from 1 to 5, one step per paint. The dialog grows from a fifth of
		// its size to full size, centred.
		GameScreen.drawDialog(g, GameScreen.canvas.getWidth() - width * GameScreen.panelGrowStep / 5 >> 1, 
				GameScreen.canvas.getHeight() - height * GameScreen.panelGrowStep / 5 >> 1, 
				width * GameScreen.panelGrowStep / 5,
				height * GameScreen.panelGrowStep / 5, true, false);
		
	} else {
		GameScreen.drawDialog(g, GameScreen.canvas.getWidth() - width * GameScreen.panelGrowStep / 5 >> 1, 
				GameScreen.canvas.getHeight() - height * GameScreen.panelGrowStep / 5 >> 1, 
				width * GameScreen.panelGrowStep / 5,
				height * GameScreen.panelGrowStep / 5, true, false);
	}
	
	
	// Lines are wrapped 24 px narrower than the panel to leave room for the side margins.
	if (wrappedLines == null) {
		wrappedLines = Gfx.wrapText(GameScreen.currentText, width - 24, GameScreen.canvas);
		linesScroll = 0;
	}
	// Up and down arrows show only when there is text above or below linesScroll. They bob 1 px,
	// switching every 6 ticks.
	if (linesScroll > 0) {
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage, x + (
				width - 14 >> 1), y + frameTick / 6 % 2, 14, 8, 0);
	}
	if (linesScroll < wrappedLines.length - 1) {
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage, x + (
				width - 14 >> 1), y + height - 8 - frameTick / 6 
				% 2, 14, 8, 1);
	}
	// Lines that fit inside 16 px of vertical margin, with the leftover split above and below. A
	// 310-high panel with a 16-px font fits 18 lines, and 6 px spare puts 3 at the top.
	int visibleLines = (height - 16) / fontHeight;
	int offsetY = height - 16 - visibleLines * fontHeight;
	g.setColor(0x92548);
	if (GameScreen.panelGrowStep >= 5)
	for (int i = 0; i < visibleLines; i++)
		if (linesScroll + i < wrappedLines.length)
			Gfx.drawColoredText(GameScreen.canvas, g, wrappedLines[linesScroll + i], x + 14, y + 
					8 + i * fontHeight + offsetY / 2, 0);
	if (GameScreen.panelGrowStep >= 5)
	GameScreen.drawButtons(g, true, true);
	if (GameScreen.panelGrowStep < 5)
		GameScreen.panelGrowStep++;
}
/**
 * Flower positions are bottom-left anchor points used by paintMainScreen.
 */
int flower1X, flower1Y;
int flower2X, flower2Y;
int flower3X, flower3Y;
/**
 * Width of the uncovered text bar and height of the uncovered title, both clamped to the image
 * size.
 */
int textReveal;
int titleReveal;
int yanziX, yanziY;
int xianheX, xianheY;
/**
 * Runs from 0 down to -bgScrollMax as the background scrolls left.
 */
int bgOffsetX;
int bgScrollMax;

/**
 * Count ticks so the swallow and crane step upward only every third tick.
 */
int yanziFrameCounter;
int xianheFrameCounter;
int xianheLoopCounter;
/**
 * Stage flags set in order: crane loop and flowers, then text, then title.
 */
boolean xianheDone;
boolean flowersVisible;
boolean textVisible;
boolean titleVisible;
Image tmpImage;
Image bgImage, flower1Image, flower2Image, flower3Image;
Image textImage, textBgImage, titleImage;
Animation xianheAnim, yanziAnim;


/**
 * Paints the view for the current gameState. States not listed draw nothing here.
 */
public void paint(Graphics g) {
	switch(GameScreen.gameState) {
	case 80: paintMusicMenu(g);break;
	case 77: paintIntroText(g); break;
	case 82:
	case 81: paintSplash(g); break;
	case 7: GameScreen.paintMessageBox(g); break;
	case 8: GameScreen.paintMessageBox(g); break;
	case 0: paintDisclaimer(g); break;
	case 21: paintByState(g); break;
	case 15: GameScreen.drawLoading(g); break;
	case 79:
	case 78: paintHelpPanel(g); break;
	case 93: paintExitPromo(g); break;
	case 83: Events.paint(g); break;
	}
}


/**
 * Volume menu keys. -7 returns at once; up/down switch between the two rows. On the volume row,
 * confirm and right raise the level with 4 wrapping to 0, and left lowers it with 0 wrapping to 4.
 * Confirm on row 1 returns to previousState.
 */
static void handleMusicMenuKey(int key) {
	switch (key) {
	case -7: GameScreen.gameState = GameScreen.previousState;  break;
	case -5: case -6: case 53: 
		switch (musicSelection) {
		case 1: GameScreen.gameState = GameScreen.previousState; break;
		case 0: {
			// Volume cycles through 0 to 4 and wraps. Level 0 stops the player and clears musicEnabled.
			// A non-zero level restarts play if it was off.
			if (MusicPlayer.volumeLevel < 4) {
				MusicPlayer.volumeLevel++;
			} else {
				MusicPlayer.volumeLevel = 0;
			}
			// Level 0 stops the player and clears musicEnabled. Any other level restarts playback
			// if music was off, then sets the player volume.
			if (MusicPlayer.volumeLevel == 0) {
				GameScreen.musicEnabled = false;
				if (GameScreen.musicEnabled) {
					GameScreen.sound.playTrack(-1);
				} else {
					GameScreen.sound.stopPlayer();
				}
			} else {
				if (!GameScreen.musicEnabled) {
					GameScreen.musicEnabled = true;
					if (GameScreen.musicEnabled) {
					GameScreen.sound.playTrack(-1);
					} else {
						GameScreen.sound.stopPlayer();
					}
				}
				// Maps levels 1 to 4 onto 25, 50, 75 and 100.
				MusicPlayer.volume.setLevel(MusicPlayer.volumeLevel * 25);
			}
			break;
		}
		} break;
	case -3: case 52: 
		switch (musicSelection) {
		case 0: {
			if (MusicPlayer.volumeLevel > 0) {
				MusicPlayer.volumeLevel--;
			} else {
				MusicPlayer.volumeLevel = 4;
			}
			if (MusicPlayer.volumeLevel == 0) {
				GameScreen.musicEnabled = false;
				if (GameScreen.musicEnabled) {
					GameScreen.sound.playTrack(-1);
				} else {
					GameScreen.sound.stopPlayer();
				}
			} else {
				if (!GameScreen.musicEnabled) {
					GameScreen.musicEnabled = true;
					if (GameScreen.musicEnabled) {
					GameScreen.sound.playTrack(-1);
					} else {
						GameScreen.sound.stopPlayer();
					}
				}
				MusicPlayer.volume.setLevel(MusicPlayer.volumeLevel * 25);
			}
			break;
		}
		} break;
	case -4: case 54:
		switch (musicSelection) {
		case 0: {
			if (MusicPlayer.volumeLevel < 4) {
				MusicPlayer.volumeLevel++;
			} else {
				MusicPlayer.volumeLevel = 0;
			}
			if (MusicPlayer.volumeLevel == 0) {
				GameScreen.musicEnabled = false;
				if (GameScreen.musicEnabled) {
					GameScreen.sound.playTrack(-1);
				} else {
					GameScreen.sound.stopPlayer();
				}
			} else {
				if (!GameScreen.musicEnabled) {
					GameScreen.musicEnabled = true;
					if (GameScreen.musicEnabled) {
					GameScreen.sound.playTrack(-1);
					} else {
						GameScreen.sound.stopPlayer();
					}
				}
				MusicPlayer.volume.setLevel(MusicPlayer.volumeLevel * 25);
			}
			break;
		}
		} break;
	case -2: case 56: musicSelection++; if (musicSelection > 1) musicSelection = 0; break;
	case -1: case 50: musicSelection--; if (musicSelection < 0) musicSelection =  1; break;
	}
}


	// Picks a random entry loaded from /exiturl.txt and shows it before exiting
	void openExitPromo() {
		// Picks a random entry, starts its text at the bottom edge and wraps it once here, since
		// paintExitPromo draws promoLines directly.
		int index = Gfx.randomInt(GameScreen.random, imagePaths.length);
		promoScrollY = game.getHeight();
		promoImage = Gfx.loadImageIfMissing(promoImage, imagePaths[index]);
		promoUrl = urls[index];
		promoLines = Gfx.wrapText(introTexts[index], game.getWidth() - 10, GameScreen.canvas);
		GameScreen.gameState = 93;
	}

	void paintExitPromo(Graphics g) {
		int color = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, game.getWidth(), game.getHeight());
		g.setColor(255, 255, 255);
		int h = GameCanvas.font.getHeight();
		// The text is drawn first; the black band over the top 60 px and the label bar then cover
		// it, so lines show only between them. The promo image sits centred in the top band.
		for (int i = 0; i < promoLines.length; i++)
		g.drawString(promoLines[i], 5, promoScrollY + i * h, 0);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, game.getWidth(), 60);
		if (promoImage != null)
		g.drawImage(promoImage, (game.getWidth() - promoImage.getWidth()) / 2, 0, 0);
		g.fillRect(0, game.getHeight() - h, game.getWidth(), h);
		g.setColor(255, 255, 255);
		g.drawString("Đến\u00a0xem\u00a0thử", 0, game.getHeight() - h, 0);
		g.drawString("Thoát", game.getWidth() 
				- GameCanvas.font.stringWidth("Thoát"), game.getHeight() - h, 0);
		g.setColor(color);
	}

	/**
	 * Scrolls up 1 px per tick. When the last line has passed above the 60-px band, e.g. below -20
	 * with 5 lines of 16 px, the text restarts at the bottom.
	 */
	void updateExitPromoScroll() {
		promoScrollY--;
		int h = GameCanvas.font.getHeight();
		if (promoScrollY < 60 - promoLines.length * h) {
			promoScrollY = game.getHeight();
		}
	}
	
	void handleExitPromoKey(int key) {
		switch (key) {
		// The -7 key exits without opening the promo URL.
		case -7:
			try {game.exit();} catch (Exception e) {}
			break;
		case -5: case -6: case 53:
			// Confirm requests the promo URL and then exits. Failures from either call are ignored.
			try {game.midlet.platformRequest(this.promoUrl);} 
			catch (ConnectionNotFoundException e) {}
			try {game.exit();} catch (Exception e) {}
			break;
		}
}
}
