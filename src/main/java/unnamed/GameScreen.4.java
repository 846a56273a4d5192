package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that owns the game thread: run() loads resources in stages, then loops reading input,
 * updating, painting and playing queued sounds until running is cleared.
 */
public final class GameScreen extends RegionScreen implements GameConstants, Runnable {
    private static int[] sharedPalette;
    MIDlet midlet;
    private Graphics graphics;
    boolean running;
    private boolean paused;
    PlayerData world;
    MenuScreen menu;
    GameData gameData;
    private boolean loaded;
    private boolean animating;
    boolean active;
    boolean busy;
    boolean showHelp;
    int state;
    int gameMode;
    int cameraX;
    int selectedItem;
    private int actionCount;
    int cursorX;
    private int dotCount;
    int currentFocus;
    int cursorX2;
    private int upgradeAccumulator;
    int counter;
    private boolean holdingKey;
    private int lastKey;
    private int keyRepeat;
    int pointerY;
    int bonus2;
    int advanceTimers;
    private String loadingText;
    private String statusText;
    private boolean demoMode;
    boolean enabled;
    long gameTime;
    private long lastFrameTime;
    private long nextDotTime;
    private long startTime;
    private long stopTime;
    private long buyDelay;
    int frameDelta;
    String[] strings;
    TextRenderer fontBig;
    TextRenderer font;
    TextRenderer fontInfo;
    TextRenderer bigFont;
    Spritesheet extraSprite;
    Spritesheet dialogSprite;
    private Spritesheet animation2;
    Animation2 effectAnimation;
    private int extraValue;
    private int extraLimit;
    private Image iconEarth;
    Image editorBackground;
    Actor player;
    private int playFrames;
    PartEditor animator;
    private Spritesheet softkeyIcons;
    Image imageArrow;
    Spritesheet bubbleSprite;
    Spritesheet hudBottom;
    Animation spikeAnim;
    private Animation2 bonesMenu;
    Animation2 boneShield;
    private Animation2 secondEffect;
    private Animation2 thirdEffect;
    long captionTime;
    int currentLevel;
    int bonus;
    String caption;
    private Animation foodPreview;
    private Animation spikePreview;
    Animation foodSpriteSelected;
    Animation guideSprite;
    Animation[] foodSprites;
    long idleTime;
    private BannerBox colorScheme;
    private int demoStage;
    private long timerStart;
    private int pendingCount;
    Vector notices;
    static int screenWidth;
    static int screenHeight;
    static int barHeight;
    int difficulty2;
    int flashCount;
    boolean isLoading;
    boolean isSaving;
    String[][] productTable;
    String languageCode;
    private String bgmName;
    SoundPlayer soundPlayer;
    long totalPlayTime;
    private int frameDelay;

    // starts the animated loading text
    final void resetState()
    {
        animating = true;
        loadingText = strings[2];
        dotCount = 0;
        nextDotTime = gameTime;
        idleTime = 0L;
    }

    // advances the loading animation while resources are being loaded
    final void tick()
    {
        demoMode = false;
        foodPreview.update(System.currentTimeMillis(), false);
        spikePreview.update(System.currentTimeMillis(), false);
        if(animating && System.currentTimeMillis() > nextDotTime)
        {
            if(++dotCount > 3)
            {
                loadingText = strings[2];
                dotCount = 0;
            } else
            {
                loadingText = new StringBuffer().append(loadingText).append(" .").toString();
            }
            // The loading text is painted and flushed at once with serviceRepaints, because the
            // game thread is busy loading and no frame of the main loop would show it.
            paintLayers(graphics, 2048);
            repaint();
            serviceRepaints();
            // New dots appear at most every 100 ms; after the third dot the text goes back to its
            // base string, so at most three " ." are shown.
            nextDotTime = System.currentTimeMillis() + 100L;
        }
    }

    // ends the loading animation
    final void pause()
    {
        animating = false;
        // Sound is resumed only if the loop was paused and sound is on in the player data.
        if(paused && soundPlayer != null)
        {
            if(world.soundOn)
                soundPlayer.resume();
        }
        // Clearing lastKey drops any touch recorded while loading was animated.
        lastKey = -1;
    }

	public final void run()
	{
		System.out.println("Enter RUN()");
		paused = false;
		do
		{
			if(!running)
				break;
			// loading is spread over several passes of the loop
			if(frameDelay < 6)
			{
				try
				{
					if(frameDelay == 0)
					{
						// barHeight is 20% of the width: 240 * 20 / 100 = 48.
						screenWidth = 240;
						screenHeight = 260;
						barHeight = (screenWidth * 20) / 100;
						// A stored override that is not a valid language code is dropped, so the
						// order below goes on to the next source.
						if(!isLanguageCode(world.languageOverride))
							world.languageOverride = null;
						languageCode = midlet.getAppProperty("language");
						if(languageCode == null && world.languageOverride == null)
						{
							bgmName = midlet.getAppProperty("Force-Locale");
							String forcedLocale = bgmName;
							if(bgmName != null && bgmName.startsWith("auto-"))
							{
								bgmName = System.getProperty("microedition.locale");
								if(bgmName != null)
									bgmName = bgmName.substring(0, 2);
								bgmName = null;
								if(!isLanguageCode(bgmName))
								{
									bgmName = forcedLocale;
									bgmName = bgmName.substring(5);
								}
							}
							if(!isLanguageCode(bgmName))
								bgmName = null;
							if(bgmName == null)
							{
								bgmName = System.getProperty("microedition.locale");
								if(bgmName != null)
									bgmName = bgmName.substring(0, 2);
								bgmName = null;
							} else
							if(bgmName.equals("menu"))
								bgmName = null;
							if(!isLanguageCode(bgmName))
								bgmName = null;
							if(bgmName != null)
								bgmName = bgmName.substring(0, 2);
						}
						// Language order: the stored override, then the locale worked out above,
						// then the "language" property, and "en" if none of them is valid.
						if(isLanguageCode(world.languageOverride))
							loadStrings(world.languageOverride);
						else
						if(isLanguageCode(bgmName))
							loadStrings(bgmName);
						else
						if(isLanguageCode(languageCode))
							loadStrings(languageCode);
						else
							loadStrings("en");
						isLoading = false;
						isSaving = false;
						flashCount = 0;
						// Only MG_Impl values "static", "wap" and "wapstatic" set the
						// isLoading/isSaving pair and read the product list. Any other value
						// breaks out and leaves no product table.
						productSetup:
						{
							String implName;
							if((implName = midlet.getAppProperty("MG_Impl")) != null)
							{
								if(implName.equals("static"))
								{
									isSaving = false;
									isLoading = true;
								} else
								if(implName.equals("wap"))
								{
									isSaving = true;
									isLoading = false;
								} else
								if(implName.equals("wapstatic"))
								{
									isSaving = true;
									isLoading = true;
								} else
									break productSetup;
								String products = midlet.getAppProperty("MG_PRODUCTS");
								Vector vector = new Vector();
								if(products != null)
								{
									char buffer[] = products.toCharArray();
									int start = 0;
									// Splits MG_PRODUCTS on commas. On the last character pos is
									// moved one past the end, so the final entry keeps its last
									// character. Entries are trimmed and kept only if isKnownKey
									// accepts them.
									for(int pos = 0; pos < buffer.length; pos++)
									{
										if(buffer[pos] == ',' || pos + 1 == buffer.length)
										{
											if(pos + 1 == buffer.length)
												pos++;
											String productKey = (new String(buffer, start, pos - start)).trim();
											start = pos + 1;
											if(isKnownKey(productKey))
											{
												vector.addElement(productKey);
												flashCount += 1;
											}
										}
									}

								}
								if(flashCount > 0)
								{
									// flashCount counts only the accepted keys, so the table has
									// exactly as many rows as the vector.
									productTable = new String[flashCount][];
									for(int k = 0; k < vector.size(); k++)
									{
										String productKey = (String)vector.elementAt(k);
										productTable[k] = new String[3];
										productTable[k][0] = midlet.getAppProperty("MG_BUYURI_" + productKey);
										productTable[k][1] = midlet.getAppProperty("MG_CATURI_" + productKey);
										productTable[k][2] = productKey;
										// A buy or catalogue URI that is empty or only spaces is
										// stored as null, so later code only has to check for
										// null.
										if(productTable[k][0] != null && productTable[k][0].trim().length() == 0)
											productTable[k][0] = null;
										if(productTable[k][1] != null && productTable[k][1].trim().length() == 0)
											productTable[k][1] = null;
									}

								}
							}
						}
						font = new TextRenderer("font_sm", "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]¹²_abcdefghijklmnopqrstuvwxyz¼½`¡°¿ÀÁÄÈÉÊÍÓÖÜßàáäçèéêìíîñòóôöùúûü{}©®™âï", loadPalette(69));
						foodSprites = new Animation[5];
						Image image = loadRecoloredImage("food", loadPalette(21));
						foodSprites[0] = new Animation(new Sprite(image), 17);
						// The food and spike previews are made first so that tick() can animate
						// them during the later loading stages.
						foodPreview = foodSprites[0].spawn();
						foodPreview.setSequence(0);
						foodPreview.speed = 100;
						spikeAnim = new Animation("spike", 112, 79);
						spikePreview = spikeAnim.spawn();
						spikePreview.setLoop(10, 2, 100);
					} else
					if(frameDelay == 1)
					{
						resetState();
						fontBig = new TextRenderer("font", 24, "ABCDEFGHIJKLMNOPQRSTUVWXYZ!ÀÁÄÈÉÍÓÖÜ", -1);
						fontInfo = new TextRenderer(font.glyphs, "font_sm", "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]¹²_abcdefghijklmnopqrstuvwxyz¼½`¡°¿ÀÁÄÈÉÊÍÓÖÜßàáäçèéêìíîñòóôöùúûü{}©®™âï", loadPalette(70));
						bigFont = new TextRenderer("creaturefont", 116, "acdeijklnrstuwé", 0);
						tick();
						imageArrow = Image.createImage("/hud_softkeys.png");
						softkeyIcons = new Spritesheet("menu_softkey_icons", 39);
						iconEarth = Image.createImage("/ea_logo.png");
						animation2 = new Spritesheet("ea_logo_eyes", 15);
						tick();
						menu = new MenuScreen(this);
						menu.init();
					} else
					if(frameDelay == 2)
					{
						tick();
						dialogSprite = new Spritesheet("fruit", 27);
						bubbleSprite = new Spritesheet("lock_arrows", 35);
						Image image = loadRecoloredImage("lock_arrows", loadPalette(63));
						hudBottom = new Spritesheet(image, 35);
						// Palettes 22 to 25 recolor copies 1 to 4 of the food animation, and
						// palette 26 gives the selected look. Each copy takes the shared frame
						// data from entry 0.
						for(int l = 1; l < foodSprites.length; l++)
						{
							tick();
							foodSprites[l] = foodSprites[0].copy();
							foodSprites[l].sprite.image = loadRecoloredImage("food", loadPalette(l + 21));
						}

						foodSpriteSelected = foodSprites[0].copy();
						foodSpriteSelected.sprite.image = loadRecoloredImage("food", loadPalette(26));
						foodSpriteSelected.setSequence(2);
						tick();
						loadCreatureStats();
					} else
					{
						if(frameDelay == 3)
						{
							tick();
							tick();
							bonesMenu = new Animation2(new Spritesheet("bones", 4), 4);
							tick();
						} else
						if(frameDelay == 5)
						{
							tick();
							editorBackground = Image.createImage("/editor_bg.png");
							Image.createImage("/background.png");

							tick();
							// The language menu comes first only when no locale was found and
							// there is no usable override.
							if(bgmName == null && (world.languageOverride == null || world.languageOverride.compareTo("") == 0))
								menu.setMenu(menu.languageChoice);
							else
								menu.setMenu(menu.introMenu);
							buyDelay = -1L;
							upgradeAccumulator = 7;
							initLayout();
							colorScheme = new BannerBox(30, 3169400, 3764628);
							selectedItem = -1;
							state = 0;
							gameMode = 0;
							cameraX = 0;
							pause();
							setGameState(state);
							cursorX2 = -1;
						}
					}
				}
				catch(Exception exception) { }
				frameDelay++;
				continue; 
			}
			if(paused)
			{
				try
				{
					Thread.sleep(40L);
					continue;
				}
				catch(Exception exception)
				{
					continue; 
				}
			}
			// frameDelta is the time from the last frame's start to the current game time. If it
			// is between 1 and 40 ms, the sleep stretches the frame to about 41 ms.
			frameDelta = (int)(lastFrameTime - gameTime);
			lastFrameTime = System.currentTimeMillis();
			if(frameDelta < 41 && frameDelta > 0)
			{
				try
				{
					Thread.sleep(41 - frameDelta);
				}
				catch(Exception exception) { }
			}
			gameTime += frameDelta;
			if(lastKey >= 0)
			{
				int x = keyRepeat;
				int y = pointerY;
				int action = lastKey;
				pointerHandling:
				{
					if(animating)
					{
						if(player != null)
						{
							player.waitingForTap = false;
							player.moveTarget = null;
							player.movePath = null;
						}
					} else
					{
						// touches on the soft key bar at the bottom of the screen
						if(imageArrow != null && y > screenHeight - imageArrow.getHeight() && advanceTimers > screenHeight - imageArrow.getHeight())
						{
							if(x < imageArrow.getWidth() && bonus2 < imageArrow.getWidth())
							{
								if(action == 2)
								{
									// A tap released on the left corner acts like the left soft
									// key (-6), and one on the right corner like the right soft
									// key (-7).
									keyPressed(-6);
									if(player != null)
										player.waitingForTap = false;
								}
							} else
							if(x > screenWidth - imageArrow.getWidth() && bonus2 > screenWidth - imageArrow.getWidth())
							{
								if(action == 2)
								{
									keyPressed(-7);
									if(player != null)
										player.waitingForTap = false;
								}
								break pointerHandling;
							}
							// A touch in the bar that hits neither corner is dropped, except in
							// state 3 with difficulty2 == 9.
							if(difficulty2 != 9 || state != 3)
								break pointerHandling;
						}
						switch(state)
						{
						case 1: // '\001'
							if(menu != null)
								if(menu.currentMenu.style == 4 && !world.spriteGroup && gameTime > menu.nextInputTime && action == 2)
								{
									keyPressed(getKeyCode(8));
									keyReleased(getKeyCode(8));
								} else
								{
									menu.pointerEvent(x, y, action);
								}
							break;

						case 2: // '\002'
							if(animator != null)
								if(animator.messageActive && action == 2)
								{
									keyPressed(getKeyCode(8));
									keyReleased(getKeyCode(8));
								} else
								{
									animator.handleTouch(x, y, action);
								}
							break;

						case 3: // '\003'
							if(demoMode && !showHelp && demoStage == 1)
							{
								if(action == 2)
									if(difficulty2 == 3)
									{
										keyPressed(-6);
										keyReleased(-6);
									} else
									{
										keyPressed(getKeyCode(8));
										keyReleased(getKeyCode(8));
									}
							} else
							if(player != null)
								player.onPointer(x, y, action);
							break;

						case 5: // '\005'
							// State 5 moves on only after a press (action 0) and then a release
							// (action 2), so a release left over from the previous screen is
							// ignored.
							if(action == 2 && holdingKey)
							{
								keyPressed(getKeyCode(8));
								keyReleased(getKeyCode(8));
								holdingKey = false;
							} else
							if(action == 0)
								holdingKey = true;
							break;
						default:
							break;
						}
					}
				}
				// Only the latest touch is handled each frame; resetting lastKey stops it from
				// being replayed.
				lastKey = -1;
			}
			update(cursorX, System.currentTimeMillis(), frameDelta);
			if(!running)
				break;
			// When the state changes, resources of the state being left are released before
			// setGameState sets up the new one. gameMode holds the previous state until it is
			// updated below.
			if(state != gameMode)
			{
				cameraX = gameMode;
				int previousState = gameMode;
				// cursorX2 > -1 marks a pending focus change. A negative target is clamped to 0,
				// and cursorX2 is set back to -1 so it runs only once.
				if(cursorX2 > -1)
				{
					handleAction(currentFocus);
					currentFocus = cursorX2;
					if(currentFocus < 0)
						currentFocus = 0;
					cursorX2 = -1;
				}
				// release what the state being left no longer needs
				switch(previousState)
				{
				case 0: // '\0'
					iconEarth = null;
					animation2 = null;
					break;

				case 2: // '\002'
					// Going from the editor to state 1 keeps the editor, so it can be returned to.
					// Any other target frees it and reloads the level's tile set.
					if(state != 1)
					{
						animator = null;
						System.gc();
						loadTileSet(LevelData.levelTable[currentLevel][0], null);
					}
					break;

				case 3: // '\003'
					if(!busy && gameMode != 5)
						player.animation.animator.reset();
					break;

				case 5: // '\005'
				{
					// bonus is a text index starting at 125, so bonus - 125 is the unlock slot;
					// 125 unlocks slot 0.
					world.unlockedLevels[bonus - 125] = true;
					int nextText = -1;
					if(guideSprite != null && guideSprite.mode == 0 && bonus == 125)
					{
						showTextAt(126, ((Creature) player).position.x >> 8, ((Creature) player).position.y >> 8, 0);
						cameraX = 3;
					}
					// Some texts lead straight into the next one (for example 136 to 137 to 138).
					// The chain ends where no next text is given, and progress is saved there if
					// it has not been saved yet.
					if(bonus == 136)
						nextText = 137;
					else
					if(bonus == 137)
						nextText = 138;
					else
					if(bonus == 138)
						nextText = 139;
					else
					if(bonus == 141)
						nextText = 142;
					else
					if(bonus == 145)
						nextText = 146;
					else
					if(bonus == 151)
						nextText = 152;
					else
					if(bonus == 149)
						nextText = 150;
					else
					{
						if(bonus == 142)
							totalPlayTime += gameTime - timerStart;
						else
						if(bonus == 127)
						{
							markUsed(GameConstants.shopTable[0][0], GameConstants.shopTable[0][1], currentLevel);
							boneShield.animator.restart();
							captionTime = gameTime + 2000L;
							caption = (new StringBuffer(String.valueOf(strings[GameConstants.shopTable[0][2]]))).append(": ").append(strings[GameConstants.shopTable[0][3]]).toString();
							showResourceCount(3, 168, (screenHeight * 3) / 4);
						}
						if(!world.saved)
							world.flush();
					}
					if(nextText >= 0)
					{
						showCenteredText(nextText, 0);
						cameraX = 3;
					}
					if(bonus == 127)
					{
						boneShield.animator.restart();
						captionTime = gameTime + 2000L;
					}
					if(bonus == 155)
					{
						player.cooldowns[0] = gameTime + 1500L;
						playSound(6, false);
					}
					break;
				}
				default:
					break;
				}
				setGameState(state);
			}
			gameMode = state;
			cursorX = 0;
			actionCount = 0;
			// The numbers passed to paintLayers are sets of layer flags for each state.
			switch(state)
			{
			case 0: // '\0'
				paintLayers(graphics, 54);
				break;

			case 1: // '\001'
				if(!loaded)
					paintLayers(graphics, 1152);
				else
				if(cameraX == 2 && !menu.currentMenu.equals(menu.logoMenu))
				{
					if(cameraX == 2)
						paintLayers(graphics, 1216);
				} else
				{
					paintLayers(graphics, 1174);
				}
				break;

			case 5: // '\005'
				paintLayers(graphics, 4246);
				break;

			case 2: // '\002'
				paintLayers(graphics, 1441984);
				break;

			case 6: // '\006'
				paintLayers(graphics, 16902);
				break;

			case 3: // '\003'
				paintLayers(graphics, 196766);
				break;

			case 7: // '\007'
				paintLayers(graphics, 32768);
				break;

			case 4: // '\004'
				paintLayers(graphics, 8192);
				break;
			}
			if(cursorX2 > -1)
			{
				handleAction(currentFocus);
				currentFocus = cursorX2;
				if(currentFocus < 0)
					currentFocus = 0;
				cursorX2 = -1;
			}
			// play the next queued sound once the player is free
			if(notices.size() > 0 && !soundPlayer.isPlaying())
			{
				Object aobj[] = (Object[])notices.elementAt(0);
				Boolean loop = (Boolean)aobj[1];
				playSound(((Integer)aobj[0]).intValue(), loop.booleanValue());
				notices.removeElementAt(0);
			}
			repaint();
			try
			{
				Thread.sleep(40L);
				Thread.yield();
			}
			catch(Exception exception) { }
			if(state == 3)
				playFrames++;
		} while(true);

		// The loop ends when running is cleared. The player data is saved and any pending platform
		// request is made before the sound is released and the MIDlet is destroyed.
		world.flush();

		try {
			if(menu.pendingName != null)
			{
				midlet.platformRequest(menu.pendingName);
			}
		} catch(Exception exception1){}
		soundPlayer.release();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics g)
	{
		// paint only saves the Graphics. All drawing happens on the game thread through
		// paintLayers.
		this.graphics = g;
	}

    protected final void keyPressed(int keyCode)
    {
        if(0L > System.currentTimeMillis())
        {
            return;
        }
        else
        {
            // Digit, star and pound keys each set their own bit in pressedKeys. Other codes are
            // mapped through getGameAction, and the soft keys (-6/6 and -7/7) set bits 0x20000 and
            // 0x40000.
            actionCount = keyCode;
            switch(keyCode)
            {
            case 48: // '0'
                pressedKeys |= 0x80;
                break;

            case 49: // '1'
                pressedKeys |= 0x100;
                break;

            case 50: // '2'
                pressedKeys |= 0x200;
                break;

            case 51: // '3'
                pressedKeys |= 0x400;
                break;

            case 52: // '4'
                pressedKeys |= 0x800;
                break;

            case 53: // '5'
                pressedKeys |= 0x1000;
                break;

            case 54: // '6'
                pressedKeys |= 0x2000;
                break;

            case 55: // '7'
                pressedKeys |= 0x4000;
                break;

            case 56: // '8'
                pressedKeys |= 0x8000;
                break;

            case 57: // '9'
                pressedKeys |= 0x10000;
                break;

            case 42: // '*'
                pressedKeys |= 0x80000;
                break;

            case 35: // '#'
                pressedKeys |= 0x100000;
                break;

            default:
                try
                {
                    switch(cursorX = getGameAction(keyCode))
                    {
                    case 6: // '\006'
                        pressedKeys |= 4;
                        break;

                    case 1: // '\001'
                        pressedKeys |= 2;
                        break;

                    case 5: // '\005'
                        pressedKeys |= 0x10;
                        break;

                    case 2: // '\002'
                        pressedKeys |= 8;
                        break;

                    case 8: // '\b'
                        pressedKeys |= 0x20;
                        break;

                    default:
                        break;
                    }
                }
                catch(Exception exception) { }
                break;

            case -6: // left soft key
            case 6: // '\006'
                pressedKeys |= 0x20000;
                break;

            case -7: // right soft key
            case 7: // '\007'
                pressedKeys |= 0x40000;
                break;
            }
            // cursorX keeps the game action, or the raw key code if no action is mapped. It is
            // passed to update and cleared each frame.
            if(cursorX == 0)
                cursorX = keyCode;
            return;
        }
    }
}
