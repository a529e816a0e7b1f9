/*
 * Runs a small grid game on a full-screen canvas: a thread started in the constructor calls
 * logicUpdate, repaint and serviceRepaints in an endless loop, then sleeps close to frameDelay.
 * The byte field state picks both the update branch in logicUpdate and the drawing branch in
 * paint, and setState clears every pending key whenever it changes. keyPressed only marks slots in
 * keyStates, and update code reads each slot once through consumeKey. Coins, item counts and
 * remaining plays live in fields and are written to SaveStore at shop exits, level ends and
 * quitting, while purchases report back from a worker thread through nextState.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * One flag per input slot 0 to 19 as produced by mapKeyCode; true means the key was pressed
	 * and not yet consumed by the game thread.
	 */
	private boolean[] keyStates = new boolean[20];

	/**
	 * Set once to 128 by 128 in the constructor; every layout computation uses these statics
	 * rather than the canvas size.
	 */
	public static int screenWidth;

	public static int screenHeight;

	public GameMidlet gameMidlet;

	public TileMap map;

	public SaveStore saveStore;

	/**
	 * One entry per spriteData row, in file order. The player movement loops stop at the first
	 * type 9 or 10 entry, so player-driven sprites must come before the patrollers in the level
	 * file.
	 */
	public SpriteAnimation[] sprites;

	/**
	 * Nineteen decoration sprites rebuilt per level by loadOtherSprites, where entry k shows
	 * sequence k, and handed to the map.
	 */
	public SpriteAnimation[] otherSprites;

	/**
	 * Indexed by sprite type 0 to 2 for both the image and the frame file; types 9 and 10 borrow
	 * entries 1 and 2.
	 */
	public String[] characterNames = { "girl1", "man", "mother" };

	public static Image[] dialogImages;

	public static final String[] windowImageNames = { "newwindow1",
			"newwindow2", "newwindow3" };

	/**
	 * For each dialog kind, the positions in dialogImages of the top, bottom and tiled middle
	 * pieces. Kind 0 maps top to newwindow1, bottom to newwindow3 and middle to newwindow2.
	 */
	public static final byte[][] windowImageIndex = { { 0, 2, 1 } };

	/**
	 * When not null, paint draws these lines in a dialog box on top of whatever state is showing,
	 * and the play and exit-confirm states wait for a key on it.
	 */
	public String[] messageLines;

	/**
	 * Menu entry codes in display order. updateMenu switches on the code at menuIndex, and
	 * drawMenu uses the same code as the row of the label strip.
	 */
	public int[] menuItems;

	public int menuIndex = 0;

	public String leftText = null;

	public String rightText = null;

	public boolean paused = false;

	public byte[][] spriteData;

	public Image[] spriteImages;

	public Image[] otherImages;

	public Image[] menuImages;

	public int stateTicks;

	/**
	 * Zero-based level index; the map and sprite resources are named from it, so level 3 loads
	 * newmap3 and newsprite3.
	 */
	public byte level = 0;

	public byte unlockedLevel = 1;

	/**
	 * With 27 levels the last index is 26, which is also the level at which a clear sets finalWin.
	 */
	public byte levelLimit = 27;

	/**
	 * Number of type 0 sprites in the current level, counted while loading the sprite file.
	 */
	public byte goalCount;

	/**
	 * Counts type 0 sprites that have finished, either on a goal cell or through checkLevelEnd;
	 * reaching goalCount ends the level.
	 */
	public byte collectedCount;

	/**
	 * Milliseconds slept per loop pass: 80 in menus and 40 while loading or playing.
	 */
	public long frameDelay = 80;

	public Image logoImage;

	public long elapsedTime = 0;

	/**
	 * Screen codes: 0 logo, 1 menu, 2 play-count screen, 3 shop, 4 help text, 9 level loading, 10
	 * play, 11 exit confirm, 12 retry screen, 13 sending, 15 credits, 16 recharge, 17 plain
	 * background, 19 purchase result.
	 */
	public byte state;

	public Font font;

	public byte charWidth = 0;

	public byte lineHeight = 0;

	/**
	 * Set by checkMoving on each play tick; while true, broadcastToSprites ignores direction keys
	 * so a walk finishes before a new one starts.
	 */
	public boolean hasMovingSprite = false;

	public boolean gameOver = false;

	public boolean levelClear = false;

	public String[] dialogLines;

	public int itemHeight;

	public int lineSpacing;

	public int textX;

	public int textWidth;

	public int textAreaHeight;

	/**
	 * Top y at which the first visible help line rests; scrollY moves up from it by scrollStep and
	 * jumps back here each time scrollIndex advances.
	 */
	public int scrollBase;

	public int scrollY;

	public int scrollTarget;

	public int scrollIndex = 0;

	public int visibleLines = -1;

	public int scrollStep = 1;

	public int scrollDirection = 1;

	public int scrollDelay = 0;

	public int scrollTick = 0;

	/**
	 * Ticks the help text waits before it starts scrolling, and the base for the end-of-text
	 * pause.
	 */
	public int scrollPause = 10;

	public int pauseTick = 0;

	public Graphics graphics = null;

	public int frameTicks = 0;

	public int levelTicks = 0;

	/**
	 * Grows by timeRate each play tick and ends the level at 30000; at the normal rate of 60 that
	 * is 500 ticks.
	 */
	public int timeElapsed = 0;

	public boolean timeExpired = false;

	/**
	 * Purchase outcome shared with the worker thread: -1 while a send is running, 1 on success, 13
	 * on failure, and 0 once updateResult has used it. Only values above 0 move the sending screen
	 * on.
	 */
	private byte nextState;

	public boolean offlineMode = true;

	/**
	 * Product passed to the midlet by sendPurchaseSms; updatePurchaseFlow sets both values just
	 * before each purchase.
	 */
	public static String productCode = "0001";

	public static int productQuantity = 1;

	/**
	 * Which purchase is in flight: 1 to 3 are the recharge tiers and 4 the plays bundle;
	 * updateResult grants coins and plays by this value.
	 */
	public int purchaseKind = 1;

	public int aboutPage = 0;

	private String[] menuTexts = null;

	/**
	 * Remaining plays, read from the TryTimes store at start; starting a level from the play-count
	 * screen or a retry spends one.
	 */
	public int playsLeft = 0;

	/**
	 * Starting value only; the constructor replaces it and the item counts with the values from
	 * readInventory.
	 */
	private int coins = 1000;

	private int timeItems = 0;

	private int alarmItems = 0;

	private int runItems = 0;

	private int freezeItems = 0;

	public int subIndex = 0;

	/**
	 * Shop help texts indexed by shop position, shopPage times 3 plus the cursor row.
	 */
	public String[] shopDescriptions = new String[] {
			"您可以充值购买金币来进行道具的购买",
			"每次游戏消耗一次游戏机会,花费1500金币可购买三次游戏机会.",
			"让时间停止,按数字键1使用.", "赶走所有色狼,按数字键3使用.",
			"可让你在行走时随时停下,按数字键9使用.", "让色狼不能移动,按数字键7使用." };

	public boolean purchasePending = false;

	public boolean purchaseOk = false;

	/**
	 * Prices by shop position; position 0 is the recharge entry, which opens the recharge screen
	 * instead of buying.
	 */
	public int[] itemPrices = new int[] { 0, 1500, 200, 300, 500, 500 };

	public int shopPage = 0;

	public String[] rechargeOptions = new String[] {
			"发送短信可获得1000个金币,消费1元", "发送短信可获得2200个金币,消费2元",
			"发送短信可获得3500个金币,消费3元" };

	/**
	 * Horizontal offset of the ticker in drawScrollingText and vertical offset in drawWrappedText;
	 * navigation and result screens reset it to 0.
	 */
	public static int textScrollOffset = 0;

	public static int rechargeIndex = 0;

	public boolean rechargePending = false;

	public Image itemImage = null;

	public int itemImageWidth = 0;

	public int itemImageHeight = 0;

	public String[] menuImageNames = new String[] { "titlebg", "menufont1",
			"leftside", "rightside" };

	public int animFrame = 0;

	public boolean smsSucceeded = false;

	public boolean resultShown = false;

	/**
	 * Ticks the purchase result has been shown; updateResult leaves the screen once it passes 20.
	 */
	public static int resultTicks = 0;

	/**
	 * Added to timeElapsed every play tick. Using a clock item sets it to 0, stopping the timer,
	 * and game over, level clear and pausing put it back to 60.
	 */
	public int timeRate = 60;

	public boolean coinFlash10;

	public boolean coinFlash5;

	public boolean coinFlash1;

	/**
	 * One counter shared by the three coin messages; each message stays for 11 paints after it is
	 * raised.
	 */
	public static int flashTicks = 0;

	/**
	 * Set by a run-shoe item. The next direction key goes through moveSpritesDirection and clears
	 * it, and while set the play tick skips movePlayerSprites.
	 */
	public boolean runActive = false;

	/**
	 * Set by a freeze item while a type 1 sprite exists; broadcastToSprites then stops at the
	 * first type 1 sprite. Cleared on game over or level clear.
	 */
	public boolean freezeActive = false;

	/**
	 * True when the shop was opened from play with the pound key, so leaving the shop returns to
	 * play instead of the menu.
	 */
	public boolean returnToShop = false;

	public boolean messageShown = false;

	public Image[] bubbleImages;

	public String[] bubbleImageNames = new String[] { "au", "ad" };

	/**
	 * Index of the first message line shown; it moves in steps of eight, one page of drawListPage.
	 */
	public int messageScroll;

	public String[] wrappedMessage;

	public String messageText;

	/**
	 * Cursor row 0 to 2 within the current three-row shop page.
	 */
	private static int menuCursorRow = 0;

	public int hintTicks = 0;

	public int hintIndex = 0;

	public String[] hintTexts = new String[] {
			"好玩吧,更多精彩在防狼协会中哦,按#键可进入哦",
			"感到时间紧张吗?按数字键1使用道具时钟,增加无限时间.",
			"小恶男真烦!让他见识下美女的智慧吧!按数字键3报警,让警察把小恶男全部抓走.",
			"小恶男跑来跑去真讨厌,看我美女的威力,按数字键7使用定身，让你小子变成木偶.",
			"赤脚跑步不但疼还不能拐弯!按数字键9使用跑鞋,可让你随时拐弯去捡那些金灿灿的金币." };

	public String[] resultTexts = new String[] { "购买成功!用户当前金币增加1000",
			"购买成功!用户当前金币增加2200", "购买成功!用户当前金币增加3500",
			"购买失败，按右键返回重新购买.",
			"购买成功，你当前的游戏机会增加了3次,同时获得1500金币,祝您游戏快乐." };

	/**
	 * Index into resultTexts; 3 is the failure text and stays the default when no success is
	 * recorded.
	 */
	public int resultIndex = 3;

	public int endTicks = 0;

	public boolean finalWin = false;

	private boolean showConfirm = false;

	public boolean retryPurchase = false;

	/**
	 * Pages of six lines on the play-count screen, computed as lines divided by 6 plus 1: two
	 * lines give 1 page, eleven lines give 2.
	 */
	public int pageCount = 0;

	/**
	 * Set when a purchase starts from the play-count screen; updateResult then starts a level on
	 * success or returns to the menu with progress reset on failure, instead of going back to the
	 * shop.
	 */
	public boolean pendingResult = false;

	/**
	 * Only when offlineMode is set, creates the score sender on the midlet and a Loader given the
	 * resource config, that sender and this canvas.
	 */
	private void startSession() {
		if (offlineMode) {
			GameMidlet.scoreSender = new ScoreSmsSender(gameMidlet);
			new Loader(GameMidlet.resourceConfig, GameMidlet.scoreSender, this);
		}
	}

	private void startServices() {
		ScoreSmsSender.getUpScore();
		Loader.load();
	}

	/**
	 * Returns 0 at once while offlineMode is set, which is its default. Otherwise it reads record
	 * 1 of the GameBean store, writing "0" there first on a fresh store, and any error also gives
	 * 0.
	 */
	private int loadCoins() {
		if (offlineMode) {
			return 0;
		}
		try {
			this.saveStore.openStore("GameBean");
			if (!this.saveStore.hasValue(1)) {
				this.saveStore.setValue(1, "0");
			}
			String str = this.saveStore.getValue(1);
			this.saveStore.closeStore();
			return Integer.parseInt(str);
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Runs on the worker thread from startPurchase: a normal return from the midlet call sets
	 * nextState to 1 and any exception sets 13, which the game thread then picks up in
	 * updatePurchaseFlow.
	 */
	public final void sendPurchaseSms() {
		try {
			this.gameMidlet.a(productCode, productQuantity);
			this.nextState = 1;
		} catch (Exception e) {
			this.nextState = 13;
		}
	}

	/**
	 * nextState is set to -1 before the thread starts, so updatePurchaseFlow, which acts only on
	 * values above 0, waits until the worker writes its result. Without offlineMode the calling
	 * thread just sleeps 100 ms and nextState stays -1.
	 */
	private void startPurchase() {
		this.nextState = -1;
		if (this.offlineMode) {
			// the fee SMS is sent off the game thread; the result lands in nextState
			new Thread() {
				@Override
				public final void run() {
					GameScreen.this.sendPurchaseSms();
				}

			}.start();
		} else {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The midlet goes into Resources before any resource is loaded, and the screen size is set
	 * before anything uses it for layout. charWidth is the width of one wide CJK glyph and serves
	 * as the width of every character in text layout. State 0 is set before the thread starts so
	 * the first pass draws the logo. Any exception is printed and leaves the canvas partly set up.
	 */
	public GameScreen(GameMidlet midlet) {
		try {
			this.gameMidlet = midlet;
			Resources.midlet = midlet;
			setScreenSize(128, 128);
			this.saveStore = new SaveStore();
			this.playsLeft = readTryTimes();
			loadCoins();
			int[] inventory = this.saveStore.readInventory();
			this.coins = inventory[0];
			this.timeItems = inventory[1];
			this.alarmItems = inventory[2];
			this.runItems = inventory[3];
			this.freezeItems = inventory[4];
			startSession();
			this.font = Resources.font;
			this.charWidth = (byte) this.font.stringWidth("我");
			this.lineHeight = (byte) this.font.getHeight();
			Resources.init();
			this.logoImage = Resources.loadImage("logo1.png");
			setState((byte) 0);
			new Thread(this).start();
		} catch (Exception ex) {
			System.out.println("GameCanvas init err:" + ex);
		}
	}

	/**
	 * start is read after painting, so elapsed covers only the gap between two clock reads and the
	 * thread sleeps close to the whole frameDelay after each update and paint. The loop never
	 * ends, and an interrupt is printed and the loop goes on.
	 */
	public final void run() {
		while (true) {
			logicUpdate();
			repaint();
			serviceRepaints();
			long start = System.currentTimeMillis();
			int elapsed = (int) (System.currentTimeMillis() - start);
			try {
				if (elapsed < this.frameDelay) {
					Thread.sleep(this.frameDelay - elapsed);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Loads the map resource for the level and then builds it; build must follow loadMap.
	 */
	private void loadLevelMap(int level) {
		this.map.loadMap("newmap" + level);
		this.map.build();
	}

	/**
	 * Order matters: loadSpriteImages reads the types in spriteData, and createSprites needs those
	 * images and an already loaded map for cell positions.
	 */
	private void loadLevelSprites(int level) {
		String resource = "newsprite" + level;
		loadSpriteData(resource);
		loadSpriteImages();
		createSprites();
	}

	/**
	 * Clearing keys here means the press that caused a state change is never seen again by the new
	 * state's update code.
	 */
	private void setState(byte state) {
		this.state = state;
		clearKeys();
	}

	private void clearKeys() {
		for (int i = 0; i < this.keyStates.length; i++) {
			this.keyStates[i] = false;
		}
	}

	/**
	 * Level sprite file: one byte for rows, one for columns, then rows × columns bytes. Each row
	 * is one sprite: [0] type, [1] grid row, [2] grid column, [3] start sequence, so columns must
	 * be at least 4. Any read error is swallowed and leaves spriteData partly filled.
	 */
	private void loadSpriteData(String name) {
		try {
			DataInputStream stream = Resources.openStream(name);
			byte rows = stream.readByte();
			byte columns = stream.readByte();
			this.spriteData = new byte[rows][columns];
			// Counters restart for each level; goalCount counts type 0 rows as they are read.
			this.goalCount = 0;
			this.collectedCount = 0;
			for (byte row = 0; row < rows; row = (byte) (row + 1)) {
				for (byte column = 0; column < columns; column = (byte) (column + 1)) {
					this.spriteData[row][column] = stream.readByte();
				}
				if (this.spriteData[row][0] == 0) {
					this.goalCount = (byte) (this.goalCount + 1);
				}
				// Start sequences 5 and 7 are rewritten to 1 and 3 before createSprites reads
				// them.
				if (this.spriteData[row][3] == 5) {
					this.spriteData[row][3] = 1;
				}
				if (this.spriteData[row][3] == 7) {
					this.spriteData[row][3] = 3;
				}
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills three image slots indexed by sprite type, so types must be 0, 1, 2, 9 or 10. Types 9
	 * and 10 load the images of characterNames 1 and 2 into slots 1 and 2, and each slot is loaded
	 * at most once per call however many rows share a type.
	 */
	private void loadSpriteImages() {
		if (this.spriteData == null) {
			return;
		}
		this.spriteImages = null;
		this.spriteImages = new Image[3];
		for (byte i = 0; i < this.spriteData.length; i = (byte) (i + 1)) {
			if ((this.spriteImages[1] == null) && (this.spriteData[i][0] == 9)) {
				this.spriteImages[1] = Resources
						.loadImage(this.characterNames[1] + ".png");
			} else if ((this.spriteImages[2] == null)
					&& (this.spriteData[i][0] == 10)) {
				this.spriteImages[2] = Resources
						.loadImage(this.characterNames[2] + ".png");
			} else if ((this.spriteData[i][0] != 9) && (this.spriteData[i][0] != 10)) {
				if (this.spriteImages[this.spriteData[i][0]] == null) {
					this.spriteImages[this.spriteData[i][0]] = Resources
							.loadImage(this.characterNames[this.spriteData[i][0]]
									+ ".png");
				}
			}
		}
	}

	/**
	 * Builds one sprite per spriteData row, placed at the pixel spot of its grid cell. Example:
	 * column 2 with 18 px cells gives posX = originX + 36 + padX. Patrollers (9, 10) start with the
	 * sequence from the file; all others start with -1 and wait for input.
	 */
	private void createSprites() {
		if (this.spriteData == null) {
			return;
		}
		this.sprites = null;
		this.sprites = new SpriteAnimation[this.spriteData.length];
		for (byte i = 0; i < this.spriteData.length; i = (byte) (i + 1)) {
			byte type = this.spriteData[i][0];
			if (type == 9) {
				this.sprites[i] = new SpriteAnimation(this.spriteImages, type,
						this.characterNames[1] + ".bin");
			} else if (type == 10) {
				this.sprites[i] = new SpriteAnimation(this.spriteImages, type,
						this.characterNames[2] + ".bin");
			} else {
				this.sprites[i] = new SpriteAnimation(this.spriteImages, type,
						this.characterNames[type] + ".bin");
			}
			// The grid cell comes from columns 1 and 2 of the row, and the pixel position below is
			// derived from it with the same formula the movers use as their target.
			this.sprites[i].setGridCell(this.spriteData[i][1],
					this.spriteData[i][2]);
			this.sprites[i].posX = this.map.originX + this.map.cellWidth
					* this.spriteData[i][2] + this.map.padX;
			this.sprites[i].posY = this.map.originY + this.map.cellHeight
					* this.spriteData[i][1] + this.map.padY;
			// currentSeq keeps the file's start sequence even for sprites whose active sequence is
			// set to -1 below.
			this.sprites[i].currentSeq = this.spriteData[i][3];
			if ((type == 9) || (type == 10)) {
				this.sprites[i].setSequence(this.spriteData[i][3]);
			} else {
				this.sprites[i].setSequence((byte) -1);
			}
			this.sprites[i].anchorMode = Graphics.HCENTER | Graphics.VCENTER;
			// The frame table is static and loaded once, from com.bin, by the first sprite ever
			// created; later sprites and levels reuse it.
			if (SpriteAnimation.defaultTable == null) {
				SpriteAnimation.defaultTable = this.sprites[i]
						.loadFrameTable("com.bin");
			}
			this.sprites[i].partInfo = SpriteAnimation.defaultTable;
		}
	}

	/**
	 * The two images are loaded only when otherImages is null, which resetLevel arranges before
	 * each new level. The shared frame table, like the one in createSprites, is loaded once and
	 * kept.
	 */
	private void loadOtherSprites() {
		if (this.otherImages == null) {
			this.otherImages = new Image[2];
			this.otherImages[0] = Resources.loadImage("other.png");
			this.otherImages[1] = Resources.loadImage("gold.png");
		}
		this.otherSprites = new SpriteAnimation[19];
		for (byte index = 0; index < this.otherSprites.length; index = (byte) (index + 1)) {
			this.otherSprites[index] = new SpriteAnimation(this.otherImages,
					(byte) -1, "other.bin");
			this.otherSprites[index].currentSeq = index;
			this.otherSprites[index].anchorMode = Graphics.HCENTER | Graphics.VCENTER;
			if (SpriteAnimation.sharedTable == null) {
				SpriteAnimation.sharedTable = this.otherSprites[index]
						.loadFrameTable("othercom.bin");
			}

			this.otherSprites[index].partInfo = SpriteAnimation.sharedTable;
		}
		this.map.attachSprites(this.otherSprites);
	}

	/**
	 * Clips to a spriteWidth by spriteHeight box centred on cx, cy and shifts the strip image up
	 * by row bands so only that band shows. Example: row 3 with 13 px bands draws the image 39 px
	 * higher. The clip is reset to the full screen afterwards.
	 */
	private void drawSpriteClip(Graphics g, int cx, int cy, int row,
			int spriteWidth, int spriteHeight) {
		int halfWidth = spriteWidth >> 1;
		int halfHeight = spriteHeight >> 1;

		g.setClip(cx - halfWidth, cy - halfHeight, spriteWidth, spriteHeight);
		g.drawImage(this.menuImages[1], cx - halfWidth, cy - row * spriteHeight
				- halfHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * elapsedTime grows by frameDelay before the check, so at 80 ms it reads 1120 on the 14th
	 * paint, the only paint that passes the window test; that paint moves to the menu and loads
	 * its images.
	 */
	private void drawLogo(Graphics g) {
		this.elapsedTime += getFrameDelay();
		if ((this.elapsedTime + getFrameDelay() >= 1200L)
				&& (this.elapsedTime < 1200L)) {
			setState((byte) 1);
			loadMenuResources();
		}
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws up to visibleLines lines from scrollIndex, line i at scrollY plus i times the line
	 * pitch, clipped to the text area. A null line draws nothing but still takes its row.
	 */
	private void drawDialogText(Graphics g) {
		g.setFont(this.font);
		g.setColor(255, 255, 255);
		g.setClip(this.textX, this.scrollBase - 1, this.textWidth,
				this.textAreaHeight - 5);
		int line = 0;
		while ((line < this.visibleLines)
				&& (line + this.scrollIndex < this.dialogLines.length)) {
			if (this.dialogLines[(line + this.scrollIndex)] != null) {
				g.drawString(
						this.dialogLines[(line + this.scrollIndex)],
						this.textX,
						this.scrollY + (this.itemHeight + this.lineSpacing)
								* line, Graphics.TOP | Graphics.LEFT);
			}
			line++;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Shows three pages of fixed text and also reads keys during paint: the right soft key returns
	 * to the menu and resets the page, and up and down cycle the pages with wrap-around.
	 */
	private void drawCredits(Graphics g) {
		g.setColor(255, 255, 255);
		g.setFont(this.font);
		// Centres six lines and lifts them 12 px; with a 12 px line height on 128 px that is (128
		// - 72) / 2 - 12 = 16.
		int y = (screenHeight - this.lineHeight * 6) / 2 - 12;
		if (this.aboutPage == 0) {
			g.drawString("游戏名称: ", 25, y, 0);
			y += this.lineHeight;
			g.drawString("逃命比基尼", 25, y, 0);
			y += this.lineHeight;
			g.drawString("发行商: ", 25, y, 0);
			y += this.lineHeight;
			g.drawString("示例互动", 25, y, 0);
			y += this.lineHeight;
			g.drawString("娱乐", 25, y, 0);
			y += this.lineHeight;
			g.drawString("工作室", 25, y, 0);
		} else if (this.aboutPage == 1) {
			g.drawString("提供商:", 25, y, 0);
			y += this.lineHeight;
			g.drawString("示例网络", 25, y, 0);
			y += this.lineHeight;
			g.drawString("客服电话: ", 25, y, 0);
			y += this.lineHeight;
			g.drawString("000-00000000", 25, y, 0);
			y += this.lineHeight;
			g.drawString("客服邮箱: ", 25, y, 0);
			y += this.lineHeight;
			g.drawString("service.demo", 25, y, 0);
		} else if (this.aboutPage == 2) {
			g.drawString("@mail.example", 25, y, 0);
			y += this.lineHeight;
			g.drawString("容量:", 25, y, 0);
			y += this.lineHeight;
			g.drawString("53KB", 25, y, 0);
			y += this.lineHeight;
			g.drawString("版本号:", 25, y, 0);
			y += this.lineHeight;
			g.drawString("1.0", 25, y, 0);
		}
		if (consumeKey(2)) {
			setState((byte) 1);
			this.aboutPage = 0;
		} else if (consumeKey(16)) {
			// Adding 3 before the modulo keeps the page non-negative, so up on page 0 gives page
			// 2.
			this.aboutPage = ((this.aboutPage - 1 + 3) % 3);
		} else if (consumeKey(15)) {
			this.aboutPage = ((this.aboutPage + 1) % 3);
		}
	}

	/**
	 * Draws a framed box and returns the y of its body. The body holds the lines plus two spare
	 * rows, each fontHeight + 1 high, so one line with a 12 px font gives 39 px. The middle image
	 * is tiled under a clip until it covers the body, the bottom piece overlaps the body's last 5
	 * px, and text starts one middle-image height into the body, 15 px right of the tile's left
	 * edge.
	 */
	private int drawDialogBox(Graphics g, int kind, String[] lines, String title) {
		if (dialogImages == null) {
			dialogImages = Resources.loadImages(windowImageNames);
		}
		g.setFont(this.font);
		byte fontHeight = (byte) this.font.getHeight();
		int height = (fontHeight + 1) * (lines.length + 2);
		// Subtraction binds tighter than the shift, so the whole difference is halved to centre
		// the top piece, body and bottom piece; y is then moved 5 px down.
		int y = screenHeight - dialogImages[windowImageIndex[kind][0]]
				.getHeight()
				- dialogImages[windowImageIndex[kind][1]].getHeight()
				- height >> 1;

		y += 5;
		int x = screenWidth - dialogImages[windowImageIndex[kind][0]]
				.getWidth() >> 1;
		g.drawImage(dialogImages[windowImageIndex[kind][0]], x, y,
				Graphics.TOP | Graphics.LEFT);
		if ((title != null) && (title.length() > 0)) {
			int titleX = screenWidth - this.font.stringWidth(title) >> 1;
			g.setColor(35, 84, 163);
			g.drawString(title, titleX, y
					+ (dialogImages[windowImageIndex[kind][0]].getHeight() - fontHeight)
					/ 2, Graphics.TOP | Graphics.LEFT);
		}
		y += dialogImages[windowImageIndex[kind][0]].getHeight();
		int barY = y;
		x = screenWidth - dialogImages[windowImageIndex[kind][2]].getWidth() >> 1;
		g.setClip(0, y, screenWidth, height);
		while (y - barY < height) {
			g.drawImage(dialogImages[windowImageIndex[kind][2]], x, y,
					Graphics.TOP | Graphics.LEFT);
			y += dialogImages[windowImageIndex[kind][2]].getHeight();
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(dialogImages[windowImageIndex[kind][1]], screenWidth >> 1,
				barY + height - 5, Graphics.HCENTER | Graphics.TOP);
		g.setColor(255, 0, 0);
		x += 15;
		y = barY + dialogImages[windowImageIndex[kind][2]].getHeight();
		for (int i = 0; (lines != null) && (i < lines.length); i++) {
			g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
			y += fontHeight + 1;
		}
		return barY;
	}

	/**
	 * Reads record 1 of the TryTimes store; a fresh store gets "1" first, so a new install starts
	 * with one play. Any error gives 0.
	 */
	private int readTryTimes() {
		try {
			this.saveStore.openStore("TryTimes");
			if (!this.saveStore.hasValue(1)) {
				this.saveStore.setValue(1, "1");
			}

			String str = this.saveStore.getValue(1);
			this.saveStore.closeStore();
			return Integer.parseInt(str);
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Writes the play count to record 1 of TryTimes; errors are ignored.
	 */
	private void saveTryTimes(int tries) {
		try {
			this.saveStore.openStore("TryTimes");
			this.saveStore.setValue(1, String.valueOf(tries));
			this.saveStore.closeStore();
		} catch (Exception e) {
		}
	}

	private void drawMenuLines(Graphics g, String[] lines) {
		if (this.state == 11) {
			if (lines == null) {
				return;
			}
			g.setFont(this.font);
			int y = screenHeight
					- (this.font.getHeight() + 1) * lines.length - 10 >> 1;
			g.setColor(0);
			for (int line = 0; line < lines.length; line++) {
				g.drawString(lines[line], screenWidth / 2, y,
						Graphics.HCENTER | Graphics.TOP);
				y += this.font.getHeight() + 1;
			}
		} else {
			if (lines == null) {
				return;
			}
			g.setFont(this.font);
			int y = 10;
			g.setColor(0);
			// six lines per page
			if (this.pageCount == 1) {
				for (int line = 0; line < lines.length; line++) {
					g.drawString(lines[(this.subIndex * 6 + line)],
							screenWidth / 2, y + 20, Graphics.HCENTER
									| Graphics.TOP);
					y += this.lineHeight;
				}
			} else if (this.pageCount > 1) {
				if (this.subIndex != this.pageCount - 1) {
					int line = 0;
					while (line < 6) {
						g.drawString(lines[(this.subIndex * 6 + line)],
								screenWidth / 2, y, Graphics.HCENTER
										| Graphics.TOP);
						y += this.lineHeight;
						line++;
					}
				} else if (this.subIndex == this.pageCount - 1) {
					for (int line = 0; line < lines.length - 6 * this.subIndex; line++) {
						g.drawString(lines[(this.subIndex * 6 + line)],
								screenWidth / 2, y, Graphics.HCENTER
										| Graphics.TOP);
						y += this.lineHeight;
					}
				}
			}
		}
	}

	/**
	 * Shop input. A pending result box is closed first by either soft key, and because consumeKey
	 * clears that slot, the same press cannot also buy or leave. Closing saves the inventory and
	 * play count and puts the cursor back on row 0.
	 */
	private void updateShop() {
		if (this.purchasePending
				&& (consumeKey(0) || consumeKey(2))) {
			this.purchasePending = false;
			this.saveStore.saveInventory(this.coins, this.timeItems,
					this.alarmItems, this.runItems, this.freezeItems);
			saveTryTimes(this.playsLeft);
			menuCursorRow = 0;
		}
		// two pages of three rows each
		if (consumeKey(16)) {
			textScrollOffset = 0;
			if (menuCursorRow == 0) {
				this.shopPage -= 1;
				this.shopPage = (this.shopPage < 0 ? 1 : this.shopPage);
			}
			menuCursorRow -= 1;
			menuCursorRow = (menuCursorRow < 0 ? 2 : menuCursorRow);
		} else if (consumeKey(15)) {
			textScrollOffset = 0;
			if (menuCursorRow == 2) {
				this.shopPage += 1;
				this.shopPage = (this.shopPage > 1 ? 0 : this.shopPage);
			}
			menuCursorRow += 1;
			menuCursorRow = (menuCursorRow > 2 ? 0 : menuCursorRow);
		} else if (consumeKey(2)) {
			// Leaving the shop saves coins, items and plays, then returns to play if the shop was
			// opened from there, otherwise to the menu.
			this.saveStore.saveInventory(this.coins, this.timeItems,
					this.alarmItems, this.runItems, this.freezeItems);
			saveTryTimes(this.playsLeft);
			if (this.returnToShop) {
				setState((byte) 10);
				this.returnToShop = false;
			} else {
				setState((byte) 1);
			}
			this.shopPage = 0;
			menuCursorRow = 0;
		} else if (consumeKey(0)) {
			// Position is page times 3 plus row, so page 1 row 0 is position 3, the alarm item.
			// Each buy shows the result box; coins are spent only when they cover itemPrices at
			// that position.
			int nPos = this.shopPage * 3 + menuCursorRow;

			switch (nPos) {
			case 0:
				setState((byte) 16);
				break;
			case 1:
				this.purchasePending = true;
				if (this.coins >= this.itemPrices[nPos]) {
					this.coins -= this.itemPrices[nPos];
					// The plays bundle adds three plays; it is written to storage when the result
					// box is closed or the shop is left.
					this.playsLeft += 3;
					this.purchaseOk = true;
				} else {
					this.purchaseOk = false;
				}
				break;
			case 2:
				this.purchasePending = true;
				if (this.coins >= this.itemPrices[nPos]) {
					this.coins -= this.itemPrices[nPos];
					this.timeItems += 1;
					this.purchaseOk = true;
					this.saveStore.saveInventory(this.coins, this.timeItems,
							this.alarmItems, this.runItems, this.freezeItems);
				} else {
					this.purchaseOk = false;
				}
				break;
			case 3:
				this.purchasePending = true;
				if (this.coins >= this.itemPrices[nPos]) {
					this.coins -= this.itemPrices[nPos];
					this.alarmItems += 1;
					this.purchaseOk = true;
					this.saveStore.saveInventory(this.coins, this.timeItems,
							this.alarmItems, this.runItems, this.freezeItems);
				} else {
					this.purchaseOk = false;
				}
				break;
			case 4:
				this.purchasePending = true;
				if (this.coins >= this.itemPrices[nPos]) {
					this.coins -= this.itemPrices[nPos];
					this.runItems += 1;
					this.purchaseOk = true;
					this.saveStore.saveInventory(this.coins, this.timeItems,
							this.alarmItems, this.runItems, this.freezeItems);
				} else {
					this.purchaseOk = false;
				}
				break;
			case 5:
				this.purchasePending = true;
				if (this.coins >= this.itemPrices[nPos]) {
					this.coins -= this.itemPrices[nPos];
					this.freezeItems += 1;
					this.purchaseOk = true;
					this.saveStore.saveInventory(this.coins, this.timeItems,
							this.alarmItems, this.runItems, this.freezeItems);
				} else {
					this.purchaseOk = false;
				}
			}
		}
	}

	/**
	 * Draws six lines growing from 1 to 11 px into a triangle whose tip is 12 px from x, y: 4
	 * points left, 8 right, 16 up and 32 down. Any other code only sets the colour.
	 */
	private static void drawArrow(Graphics g, int x, int y, int color,
			int direction) {
		g.setColor(color);
		for (int i = 0; i < 6; i++) {
			switch (direction) {
			case 4:
				g.drawLine(x - 12 + i, y - i, x - 12 + i, y + i);
				break;
			case 8:
				g.drawLine(x + 12 - i, y - i, x + 12 - i, y + i);
				break;
			case 16:
				g.drawLine(x - i, y - 12 + i, x + i, y - 12 + i);
				break;
			case 32:
				g.drawLine(x - i, y + 12 - i, x + i, y + 12 - i);
				break;
			default:
				break;
			}
		}
	}

	// draws one line of text scrolling to the left inside a strip
	private final void drawScrollingText(Graphics g, String text, int startX,
			int y) {
		g.setClip(30, y, screenWidth - 60, this.lineHeight);
		if (this.state != 10) {
			g.setColor(109, 207, 246);
			g.fillRect(30, y, screenWidth - 60, this.lineHeight);
		}
		textScrollOffset = (textScrollOffset += 5) > screenWidth * 3 ? 0
				: textScrollOffset;
		int x = startX - textScrollOffset;
		g.setColor(0);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// draws text broken into lines of width / charWidth characters inside a framed box
	private final void drawWrappedText(Graphics g, String text, int color,
			int width, int x, int y) {
		int perLine = width / this.charWidth;
		int fullLines = text.length() / perLine;
		int rest = text.length() % perLine;
		int extraLine = 0;
		if (rest != 0) {
			extraLine = 1;
		}
		g.setColor(109, 207, 246);
		g.fillRect(x - 10, y - 10, width + 20, this.lineHeight
				* (fullLines + extraLine) + 20);
		g.setColor(156, 30, 155);
		g.drawRect(x - 20, y - 20, 10, this.lineHeight
				* (fullLines + extraLine) + 40);
		g.drawRect(x + width + 10, y - 20, 10, this.lineHeight
				* (fullLines + extraLine) + 40);
		g.drawRect(x - 20, y - 20, width + 40, 10);
		g.drawRect(x - 20, y + this.lineHeight * (fullLines + extraLine) + 10,
				width + 40, 10);
		g.setColor(color);
		g.setFont(this.font);
		// Each pass draws perLine characters from index i on row i / perLine.
		for (int i = 0; i < fullLines * perLine; i += perLine) {
			g.drawSubstring(text, i, perLine, x, y - textScrollOffset + i
					/ perLine * this.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (rest != 0) {
			g.drawSubstring(text, fullLines * perLine, rest, x, y
					- textScrollOffset + fullLines * this.lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Up and down wrap over the three recharge options. The right soft key returns to the shop
	 * after saving; the left soft key marks the recharge as pending and moves to the sending
	 * state, where updatePurchaseFlow picks the product from rechargeIndex.
	 */
	private void updateRecharge() {
		if (consumeKey(16)) {
			rechargeIndex -= 1;
			rechargeIndex = (rechargeIndex < 0 ? 2 : rechargeIndex);
		} else if (consumeKey(15)) {
			rechargeIndex += 1;
			rechargeIndex = (rechargeIndex > 2 ? 0 : rechargeIndex);
		} else if (consumeKey(2)) {
			setState((byte) 3);
			this.saveStore.saveInventory(this.coins, this.timeItems,
					this.alarmItems, this.runItems, this.freezeItems);
			rechargeIndex = 0;
		} else if (consumeKey(0)) {
			this.rechargePending = true;
			setState((byte) 13);
		}
	}

	private static void drawBackground(Graphics g) {
		g.setColor(56, 45, 23);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The item image is loaded on first use and its counts are written to its right on rows a
	 * fifth of its height apart, in the order time, freeze, alarm, run and plays; a 50 px image
	 * puts them 10 px apart.
	 */
	private void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		try {
			int text_x = 0;

			int text_y = 0;
			if (this.itemImage == null) {
				this.itemImage = Resources.loadImage("daoju.png");
			}
			this.itemImageWidth = this.itemImage.getWidth();
			this.itemImageHeight = this.itemImage.getHeight();

			text_x = 5;
			text_y = 10;
			graphics.drawImage(this.itemImage, text_x, text_y, Graphics.TOP
					| Graphics.LEFT);
			graphics.setColor(255, 2, 145);
			graphics.drawString(String.valueOf(this.timeItems), text_x
					+ this.itemImageWidth + 5, text_y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(String.valueOf(this.freezeItems), text_x
					+ this.itemImageWidth + 5, text_y + this.itemImageHeight / 5,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString(String.valueOf(this.alarmItems), text_x
					+ this.itemImageWidth + 5, text_y + this.itemImageHeight / 5 * 2,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString(String.valueOf(this.runItems), text_x
					+ this.itemImageWidth + 5, text_y + this.itemImageHeight / 5 * 3,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString(String.valueOf(this.playsLeft), text_x
					+ this.itemImageWidth + 5, text_y + this.itemImageHeight / 5 * 4,
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Menu images are loaded once and kept until releaseImages. The codes 0, 9, 3, 5 and 6 lead,
	 * through updateMenu, to the play-count screen, shop, help, credits and exit confirm.
	 */
	private void loadMenuResources() {
		try {
			if (this.menuImages == null) {
				this.menuImages = Resources.loadImages(this.menuImageNames);
			}
			this.menuItems = new int[] { 0, 9, 3, 5, 6 };

			this.menuIndex = 0;
		} catch (Exception e) {
			System.out.println("initMenuResource err:" + e + ",sin = " + 1);
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the first Graphics it receives in this.graphics, which loadTextPage later gets for
	 * wrapping. The label for the current menu code is cut from the strip, and the side arrows sit
	 * 15 px out for three paints and 10 px out on every fourth.
	 */
	private void drawMenu(Graphics graphics) {
		try {
			if (this.graphics == null) {
				this.graphics = graphics;
			}
			if (this.menuImages == null) {
				loadMenuResources();
			}
			int text_x = screenWidth / 2;
			int text_y = screenHeight - 20;

			graphics.drawImage(this.menuImages[0], screenWidth / 2,
					screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			drawSpriteClip(graphics, text_x, text_y, this.menuItems[this.menuIndex], 52, 13);
			this.animFrame += 1;
			this.animFrame = (this.animFrame > 3 ? 0 : this.animFrame);
			if (this.animFrame == 3) {
				graphics.drawImage(this.menuImages[2], text_x - 2
						* this.charWidth - 10, text_y, Graphics.HCENTER
						| Graphics.VCENTER);
				graphics.drawImage(this.menuImages[3], text_x + 2
						* this.charWidth + 10, text_y, Graphics.HCENTER
						| Graphics.VCENTER);
			} else {
				graphics.drawImage(this.menuImages[2], text_x - 2
						* this.charWidth - 15, text_y, Graphics.HCENTER
						| Graphics.VCENTER);
				graphics.drawImage(this.menuImages[3], text_x + 2
						* this.charWidth + 15, text_y, Graphics.HCENTER
						| Graphics.VCENTER);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Once nextState is above 0, the outcome is turned into coins, plays and resultIndex, and
	 * nextState goes back to 0 so the grant happens once. After about 21 ticks on screen the
	 * result leads on: from the play-count screen a success starts a level and a failure resets
	 * progress to the menu, otherwise it returns to the shop.
	 */
	private void updateResult() {
		textScrollOffset = 0;
		if (this.nextState > 0) {
			if (this.nextState == 1) {
				if (this.purchaseKind == 1) {
					this.coins += 1000;
					this.resultIndex = 0;
				} else if (this.purchaseKind == 2) {
					this.coins += 2200;
					this.resultIndex = 1;
				} else if (this.purchaseKind == 3) {
					this.coins += 3500;
					this.resultIndex = 2;
				} else if (this.purchaseKind == 4) {
					this.coins += 1500;
					// The bundle adds three plays, and starting the level below spends one, so a
					// successful bundle leaves two more plays than before.
					this.playsLeft += 3;
					this.resultIndex = 4;
				}
				this.smsSucceeded = true;
			} else {
				this.smsSucceeded = false;
				this.resultIndex = 3;
			}
			this.resultShown = true;
			this.nextState = 0;
		}
		if (this.resultShown) {
			resultTicks += 1;
			if (resultTicks > 20) {
				if (this.pendingResult) {
					this.pendingResult = false;
					if (!this.smsSucceeded) {
						this.level = 0;
						this.unlockedLevel = 1;
						setState((byte) 1);
					} else {
						this.stateTicks = 0;
						setState((byte) 9);
						this.playsLeft -= 1;
						// unlockedLevel may rise by one toward level / 5 + 1; at level 10 the
						// ceiling is 3, so an unlocked level of 2 becomes 3.
						if ((this.unlockedLevel < this.level / 5 + 1)
								&& (this.level <= 30)) {
							this.unlockedLevel = (byte) (this.unlockedLevel + 1);
						}
					}
				} else {
					setState((byte) 3);
				}
				resultTicks = 0;
				this.resultShown = false;
			}
		}
	}

	/**
	 * Moves the type 9 and type 10 sprites 4 px per call toward the pixel spot of their current
	 * grid cell (gridRow, gridColumn). Within 3 px counts as arrived, and the next
	 * cell is chosen then. Example: 18 px cells take five calls, 4+4+4+4+2, with the last step
	 * clamped to the spot.
	 */
	private void movePatrollers() {
		if ((this.sprites == null) || (this.timeExpired) || (this.gameOver)
				|| (this.levelClear)) {
			return;
		}
		for (byte index = 0; index < this.sprites.length; index = (byte) (index + 1)) {
			if ((this.sprites[index].variant == 9)
					|| (this.sprites[index].variant == 10)) {
				// gridRow and gridColumn already point at the destination cell once a step begins,
				// so this target is where the current step ends.
				int targetX = this.map.originX + this.map.cellWidth
						* this.sprites[index].gridColumn + this.map.padX;
				int targetY = this.map.originY + this.map.cellHeight
						* this.sprites[index].gridRow + this.map.padY;

				if ((this.sprites[index].running)
						&& (this.sprites[index].requestedSeq >= 0))
					switch (this.sprites[index].requestedSeq) {
					case 0:
						this.sprites[index].posY += 4;
						if (this.sprites[index].posY > targetY) {
							this.sprites[index].posY = targetY;
						}
						break;
					case 1:
						this.sprites[index].posY -= 4;
						if (this.sprites[index].posY < targetY) {
							this.sprites[index].posY = targetY;
						}
						break;
					case 2:
						this.sprites[index].posX -= 4;
						if (this.sprites[index].posX < targetX) {
							this.sprites[index].posX = targetX;
						}
						break;
					case 3:
						this.sprites[index].posX += 4;
						if (this.sprites[index].posX > targetX) {
							this.sprites[index].posX = targetX;
						}
						break;
					}
				// Within 3 px of the target counts as arrival; the sprite then checks for
				// collisions and chooses its next cell.
				if (((this.sprites[index].running)
						&& (this.sprites[index].requestedSeq >= 0)
						&& (Math.abs(this.sprites[index].posX - targetX) <= 3) && (Math
						.abs(this.sprites[index].posY - targetY) <= 3))) {
					// Pairs that meet are type 0 with type 1 and type 0 with type 9. Each type 0
					// sprite in the pair is stopped and checkLevelEnd counts the meeting.
					for (byte col = 0; col < this.sprites.length; col = (byte) (col + 1)) {
						if ((this.sprites[col].running)
								&& (index != col)
								&& (((this.sprites[col].variant == 1) && (this.sprites[index].variant == 0))
										|| ((this.sprites[index].variant == 1) && (this.sprites[col].variant == 0))
										|| ((this.sprites[index].variant == 9) && (this.sprites[col].variant == 0))
										|| ((this.sprites[index].variant == 0) && (this.sprites[col].variant == 9)))
								&& (Math.abs(this.sprites[col].posX
										- this.sprites[index].posX) <= 3)
								&& (Math.abs(this.sprites[col].posY
										- this.sprites[index].posY) <= 3)) {
							if (this.sprites[index].variant == 0) {
								this.sprites[index].stop();
							}

							if (this.sprites[col].variant == 0) {
								this.sprites[col].stop();
							}

							checkLevelEnd();
						}
					}
					if ((this.sprites[index].running)
							&& (this.sprites[index].requestedSeq >= 0)) {
						// step onto the next cell, or turn back at a wall or blocker
						switch (this.sprites[index].requestedSeq) {
						case 0:
							// Wall codes in cellBlocks: 4 blocks leaving a cell downward, 2
							// upward, 1 to the left and 3 to the right, checked on both the
							// current and the next cell. A blocked patroller turns to the opposite
							// sequence (0 and 1, 2 and 3) and skips the step for this tick.
							if ((this.sprites[index].gridRow == this.map.rowCount - 1)
									|| (Math
											.abs(this.map.cellBlocks[this.sprites[index].gridRow][this.sprites[index].gridColumn]) == 4)
									|| (Math
											.abs(this.map.cellBlocks[(this.sprites[index].gridRow + 1)][this.sprites[index].gridColumn]) == 2)) {
								this.sprites[index].setSequence((byte) 1);
								// continue skips to the next sprite without moving the grid cell,
								// so the new direction is tried on the next tick.
								continue;
							}
							if (isBlocked(
									this.sprites,
									this.sprites[index].posX,
									this.sprites[index].posY
											+ this.map.cellHeight, index,
									this.sprites[index].gridRow + 1,
									this.sprites[index].gridColumn)) {
								this.sprites[index].setSequence((byte) 1);
								continue;
							}
							this.sprites[index].gridRow++;
							this.sprites[index].stepCount++;

							break;
						case 1:
							if ((this.sprites[index].gridRow == 0)
									|| (Math
											.abs(this.map.cellBlocks[this.sprites[index].gridRow][this.sprites[index].gridColumn]) == 2)
									|| (Math
											.abs(this.map.cellBlocks[(this.sprites[index].gridRow - 1)][this.sprites[index].gridColumn]) == 4)) {
								this.sprites[index].setSequence((byte) 0);
								continue;
							}
							if (isBlocked(
									this.sprites,
									this.sprites[index].posX,
									this.sprites[index].posY
											- this.map.cellHeight, index,
									this.sprites[index].gridRow - 1,
									this.sprites[index].gridColumn)) {
								this.sprites[index].setSequence((byte) 0);
								continue;
							}
							this.sprites[index].gridRow--;
							this.sprites[index].stepCount++;

							break;
						case 2:
							if ((this.sprites[index].gridColumn == 0)
									|| (Math
											.abs(this.map.cellBlocks[this.sprites[index].gridRow][this.sprites[index].gridColumn]) == 1)
									|| (Math
											.abs(this.map.cellBlocks[this.sprites[index].gridRow][(this.sprites[index].gridColumn - 1)]) == 3)) {
								this.sprites[index].setSequence((byte) 3);
								continue;
							}
							if (isBlocked(
									this.sprites,
									this.sprites[index].posX - this.map.cellWidth,
									this.sprites[index].posY, index,
									this.sprites[index].gridRow,
									this.sprites[index].gridColumn - 1)) {
								this.sprites[index].setSequence((byte) 3);
								continue;
							}
							this.sprites[index].gridColumn--;
							this.sprites[index].stepCount++;

							break;
						case 3:
							if ((this.sprites[index].gridColumn == this.map.colCount - 1)
									|| (Math
											.abs(this.map.cellBlocks[this.sprites[index].gridRow][this.sprites[index].gridColumn]) == 3)
									|| (Math
											.abs(this.map.cellBlocks[this.sprites[index].gridRow][(this.sprites[index].gridColumn + 1)]) == 1)) {
								this.sprites[index].setSequence((byte) 2);
								continue;
							}
							if (isBlocked(
									this.sprites,
									this.sprites[index].posX + this.map.cellWidth,
									this.sprites[index].posY, index,
									this.sprites[index].gridRow,
									this.sprites[index].gridColumn + 1)) {
								this.sprites[index].setSequence((byte) 2);
								continue;
							}
							this.sprites[index].gridColumn++;
							this.sprites[index].stepCount++;
						}
					}
				}
			}
		}
	}

	/**
	 * Used while runActive is set: the direction goes to running sprites even if others are
	 * still moving. Like the other loops, it stops at the first patroller.
	 */
	private void moveSpritesDirection(byte seq) {
		if ((this.sprites == null) || (this.timeExpired) || (this.gameOver)
				|| (this.levelClear) || (!this.runActive)) {
			return;
		}
		for (byte index = 0; index < this.sprites.length; index = (byte) (index + 1)) {
			if ((this.sprites[index].variant == 9)
					|| (this.sprites[index].variant == 10)) {
				return;
			}
			if (this.sprites[index].running) {
				this.sprites[index].setSequence(seq);
			}
		}
	}

	/**
	 * Puts every sprite, patrollers included, exactly on the spot of its grid cell. Since the cell
	 * is advanced when a step begins, this finishes any step in progress at once.
	 */
	private void snapSpritesToGrid() {
		for (int index = 0; index < this.sprites.length; index++) {
			int targetX = this.map.originX + this.map.cellWidth
					* this.sprites[index].gridColumn + this.map.padX;
			int targetY = this.map.originY + this.map.cellHeight
					* this.sprites[index].gridRow + this.map.padY;

			if ((this.sprites[index].posX < targetX)
					|| (this.sprites[index].posX > targetX)) {
				this.sprites[index].posX = targetX;
			}
			if ((this.sprites[index].posY < targetY)
					|| (this.sprites[index].posY > targetY)) {
				this.sprites[index].posY = targetY;
			}
		}
	}

	/**
	 * Drops menu and dialog images before a level loads. Both are loaded again when next needed,
	 * by loadMenuResources and drawDialogBox.
	 */
	private void releaseImages() {
		if (this.menuImages != null) {
			for (int i = 0; i < this.menuImages.length; i++) {
				this.menuImages[i] = null;
			}
			this.menuImages = null;
		}

		this.menuItems = null;
		if (dialogImages != null) {
			for (int i = 0; i < dialogImages.length; i++) {
				dialogImages[i] = null;
			}
			dialogImages = null;
		}
		System.gc();
	}

	/**
	 * nPageStart rounds the current index down to a page start, so index 8 with pages of 8 starts
	 * at 8. The up bubble shows when not on the first page and the down bubble when items follow
	 * the page. The background height covers all items, not only those on the page.
	 */
	private void drawListPage(Graphics g, String[] items, int nCurrentIndex,
			int nStartY, int nColor, int nPageSize) {
		if (this.bubbleImages == null) {
			this.bubbleImages = Resources.loadImages(this.bubbleImageNames);
		}

		if (items == null) {
			return;
		}
		int y = nStartY;
		int nPageStart = nCurrentIndex / nPageSize * nPageSize;

		g.setColor(8900095);
		g.fillRect(0, nStartY - 10, screenWidth, items.length * this.lineHeight
				+ 15);
		g.setColor(nColor);
		for (int i = 0; (i + nPageStart < items.length)
				&& (i < nPageSize); i++) {
			g.drawString(items[(i + nPageStart)], 15, y, Graphics.TOP
					| Graphics.LEFT);
			y += this.lineHeight;
		}

		if (nCurrentIndex >= nPageSize) {
			g.drawImage(this.bubbleImages[0], screenWidth >> 1, y,
					Graphics.HCENTER | Graphics.TOP);
		}
		if (nPageStart + nPageSize < items.length)
			g.drawImage(this.bubbleImages[1], screenWidth >> 1,
					screenHeight - 36, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Moves by nStep only when the result stays within the list; with 10 items and steps of 8, 0
	 * goes to 8 but 8 cannot go to 16. A down press is consumed only when the move is allowed, so
	 * a refused one stays in its slot.
	 */
	private void scrollMessage(String[] items, int nStep) {
		if (items != null) {
			if ((this.messageScroll + nStep < items.length)
					&& (consumeKey(15))) {
				this.messageScroll += nStep;
			} else if ((this.messageScroll - nStep >= 0) && (consumeKey(16)))
				this.messageScroll -= nStep;
		}
	}

	/**
	 * Row 0 of items is a title at the top; cursor row r highlights items[r + 1], with a bar as
	 * wide as that text times charWidth.
	 */
	private void drawSelection(Graphics g, String[] items, int nCurrentRow) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(this.font);
		g.setColor(16711680);
		g.fillRect(5, (1 + nCurrentRow) * this.lineHeight, items[(nCurrentRow + 1)]
				.length()
				* this.charWidth, this.lineHeight);
		g.setColor(0);
		for (int i = 0; i < items.length; i++)
			g.drawString(items[i], 5, i * this.lineHeight, Graphics.TOP
					| Graphics.LEFT);
	}

	// draws the title line and the three rows of the given page
	private void drawHighlight(Graphics g, String[] items, int nPage,
			int nCurrentRow) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(this.font);
		g.setColor(16711680);
		g.fillRect(5, (1 + nCurrentRow) * this.lineHeight, items[(nCurrentRow + 1)]
				.length()
				* this.charWidth, this.lineHeight);
		g.setColor(0);
		g.drawString(items[0], 5, 0, Graphics.TOP | Graphics.LEFT);
		// Row r of page p shows items[p * 3 + r + 1], so page 1 row 0 shows items[4].
		for (int i = 0; i < 3; i++) {
			g.drawString(items[(nPage * 3 + i + 1)], 5, (i + 1)
					* this.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the current state. Some branches also change state or read keys here: the logo
	 * timeout, the final-win return to the menu and the credits pages. Exceptions are printed, and
	 * a pending messageLines box is drawn after the switch, so it lies over every state.
	 */
	@Override
	public final void paint(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setFont(this.font);
			switch (this.state) {
			case 0:
				drawLogo(g);
				break;
			case 1:
				drawMenu(g);
				break;
			case 4:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString("\u8fd4\u56de", screenWidth - this.charWidth * 2, screenHeight
						- this.lineHeight, Graphics.TOP | Graphics.LEFT);
				drawDialogText(g);
				break;
			case 2:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString("\u786e\u5b9a", 0, screenHeight - this.lineHeight,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("\u8fd4\u56de", screenWidth - this.charWidth * 2,
						screenHeight - this.lineHeight, Graphics.TOP
								| Graphics.LEFT);
				drawMenuLines(g, this.menuTexts);
				if (this.pageCount > 1) {
					drawArrow(g, screenWidth >> 1, screenHeight - 15,
							16711680, 32);
					drawArrow(g, screenWidth >> 1, screenHeight - 3, 16711680,
							16);
				}
				break;
			case 3:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// Rebuilt on every paint so the counts are current; item 0 is the title row with
				// the coin count and items 1 to 6 are shop positions 0 to 5.
				this.menuTexts = new String[] {
						"豆币:" + String.valueOf(this.coins),
						"\u5145\u503c",
						"游戏机会" + String.valueOf(this.playsLeft)
								+ "(1500/3次)",
						"时钟:" + String.valueOf(this.timeItems) + "(200/1个)",
						"报警:" + String.valueOf(this.alarmItems) + "个(300/1个)",
						"跑鞋:" + String.valueOf(this.runItems) + "(500/1个)",
						"定身" + String.valueOf(this.freezeItems) + "(500/1个)" };
				drawHighlight(g, this.menuTexts, this.shopPage, menuCursorRow);
				g.setColor(16777215);
				g.drawString("\u786e\u5b9a", 0, screenHeight - this.lineHeight,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("\u8fd4\u56de", screenWidth - this.charWidth * 2,
						screenHeight - this.lineHeight, Graphics.TOP
								| Graphics.LEFT);
				drawScrollingText(
						g,
						this.shopDescriptions[(this.shopPage * 3 + menuCursorRow)],
						screenWidth, screenHeight - 16 - 2 * this.lineHeight);
				// Position 0 shows only the down arrow and position 5 only the up arrow, since the
				// cursor wraps at both ends.
				if (this.shopPage * 3 + menuCursorRow == 0) {
					drawArrow(g, screenWidth >> 1, screenHeight - 15,
							16711680, 32);
				} else if (this.shopPage * 3 + menuCursorRow == 5) {
					drawArrow(g, screenWidth >> 1, screenHeight - 3, 16711680,
							16);
				} else {
					drawArrow(g, screenWidth >> 1, screenHeight - 15,
							16711680, 32);
					drawArrow(g, screenWidth >> 1, screenHeight - 3, 16711680,
							16);
				}
				// The result box covers the shop until a soft key closes it in updateShop.
				if (this.purchasePending) {
					textScrollOffset = 0;
					if (this.purchaseOk) {
						drawWrappedText(g, "购买成功", 255, screenWidth - 40, 20,
								20);
					} else {
						drawWrappedText(
								g,
								"\u8d2d\u4e70\u5931\u8d25,\u60a8\u7684\u4f59\u989d\u4e0d\u8db3,\u4e3a\u4e86\u4e0d\u5f71\u54cd\u60a8\u7ee7\u7eed\u73a9\u672c\u6e38\u620f\u8bf7\u60a8\u53ca\u65f6\u5145\u503c.",
								255, screenWidth - 40, 20, 20);
					}
				}
				break;
			case 16:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				this.menuTexts = new String[] { "选项", "1000金币", "2200金币",
						"3500金币" };

				drawSelection(g, this.menuTexts, rechargeIndex);
				drawScrollingText(g, this.rechargeOptions[rechargeIndex],
						screenWidth, screenHeight - 16 - 2 * this.lineHeight);
				g.setColor(16777215);
				g.drawString("\u786e\u5b9a", 0, screenHeight - this.lineHeight,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("\u8fd4\u56de", screenWidth - this.charWidth * 2,
						screenHeight - this.lineHeight, Graphics.TOP
								| Graphics.LEFT);
				drawArrow(g, screenWidth >> 1, screenHeight - 15, 16711680, 32);
				drawArrow(g, screenWidth >> 1, screenHeight - 3, 16711680, 16);
				break;
			case 17:
				drawBackground(g);
				g.setColor(16777215);
				g.drawString("\u786e\u5b9a", 0, screenHeight - this.lineHeight,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("\u8fd4\u56de", screenWidth - this.charWidth * 2,
						screenHeight - this.lineHeight, Graphics.TOP
								| Graphics.LEFT);
				break;
			case 9:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString(
						"\u52a0\u8f7d\u5173\u5361 "
								+ String.valueOf(this.level + 1),
						screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.TOP);
				// The bar is two thirds of the screen wide starting at a sixth; on 128 px that is
				// 85 px from x 21, and at tick 5 the red fill is 42 px.
				int barWidth = (screenWidth << 1) / 3;
				int barX = screenWidth / 6;
				int barY = screenHeight - 30;
				g.setColor(230, 230, 230);
				g.drawRect(barX, barY, barWidth, 3);
				g.setColor(245, 255, 245);
				g.drawRect(barX - 1, barY + 1, barWidth + 2, 1);
				g.setColor(255, 0, 0);
				if (this.stateTicks > 30) {
					this.stateTicks = 30;
				}
				g.fillRect(barX, barY + 1, barWidth * this.stateTicks / 10, 2);
				break;
			case 10:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// After a clear of the last level, the message shows for 40 paints before the game
				// returns to the menu; return skips drawing the map that paint.
				if (this.finalWin) {
					this.endTicks += 1;
					g.drawString("恭喜您，通关拉！！", screenWidth >> 1,
							screenHeight >> 1, Graphics.HCENTER
									| Graphics.BOTTOM);

					if (this.endTicks > 40) {
						this.finalWin = false;
						this.endTicks = 0;
						resetLevel();
						this.menuIndex = 0;
						this.frameDelay = 80L;
						setState((byte) 1);
						this.level = 0;
						this.messageLines = null;
						this.paused = false;
						return;
					}
				}
				this.map.drawBase(g);
				this.map.drawOverlay(g);

				drawHud(g);
				if (!this.gameOver && !this.levelClear) {
					// A hint is picked on the first paint and again every 320 paints, since
					// hintTicks is reset to 0 when it is picked.
					if (this.hintTicks % 320 == 0) {
						this.hintIndex = Resources.randomIndex(4);
						this.hintTicks = 0;
					}
					this.hintTicks += 1;
					drawScrollingText(g, this.hintTexts[this.hintIndex],
							screenWidth - 10, 5);
				}
				byte i = 0;
				// Sprites advance one animation frame per paint here, separate from their movement
				// in logicUpdate.
				while ((this.sprites != null) && (i < this.sprites.length)) {
					if ((this.sprites[i] != null)
							&& (this.sprites[i].visible)) {
						this.sprites[i].nextFrame();
						this.sprites[i].drawFrame(g);
					}
					i = (byte) (i + 1);
				}
				// time bar below the map
				int timeBarY = this.map.originY + this.map.cellHeight
						* this.map.rowCount + 4;
				if (timeBarY + 13 >= screenHeight) {
					timeBarY = screenHeight - 13;
				}
				g.setColor(16777215);
				g.drawString("时间", 5, timeBarY, Graphics.TOP
						| Graphics.LEFT);
				int timeBarX = 35;
				int timeBarWidth = 78;
				timeBarY += 5;
				g.setColor(230, 230, 230);
				g.drawRect(timeBarX, timeBarY, timeBarWidth, 3);
				g.setColor(245, 255, 245);
				g.drawRect(timeBarX - 1, timeBarY + 1, timeBarWidth + 2,
						1);
				g.setColor(255, 0, 0);

				// The fill is 78 px times timeElapsed over 30000, so 15000 gives 39 px.
				g.fillRect(timeBarX, timeBarY + 1, timeBarWidth
						* this.timeElapsed / 30000, 2);
				if (this.timeElapsed > 30000) {
					this.timeElapsed = 30000;
					this.timeExpired = true;
					this.gameOver = true;
				}
				g.setColor(255, 2, 145);
				// The three coin messages share one spot and flashTicks, so a later coin restarts
				// nothing and the first message cleared resets the count for the others.
				if (this.coinFlash10) {
					g.drawString("获得10金币", screenWidth - 5, 15, Graphics.TOP
							| Graphics.RIGHT);
					flashTicks += 1;
					if (flashTicks > 10) {
						this.coinFlash10 = false;
						flashTicks = 0;
					}
				}
				if (this.coinFlash5) {
					g.drawString("获得5金币", screenWidth - 5, 15, Graphics.TOP
							| Graphics.RIGHT);
					flashTicks += 1;
					if (flashTicks > 10) {
						this.coinFlash5 = false;
						flashTicks = 0;
					}
				}
				if (this.coinFlash1) {
					g.drawString("获得1金币", screenWidth - 5, 15, Graphics.TOP
							| Graphics.RIGHT);
					flashTicks += 1;
					if (flashTicks > 10) {
						this.coinFlash1 = false;
						flashTicks = 0;
					}
				}
				if (this.messageShown) {
					drawListPage(g, this.wrappedMessage, this.messageScroll, 25,
							0, 8);
				}
				if ((this.gameOver) || (this.levelClear)) {
					g.setColor(255, 255, 255);
					if (this.levelClear) {
						// Levels below 26 show a next-level message; the last level shows the
						// completion message.
						if (this.level < 26) {
							g.drawString("进入下一关", screenWidth >> 1,
									screenHeight >> 1, Graphics.HCENTER
											| Graphics.BOTTOM);
						} else {
							g.drawString("恭喜您，通关拉！！", screenWidth >> 1,
									screenHeight >> 1, Graphics.HCENTER
											| Graphics.BOTTOM);
						}
					} else if (this.gameOver) {
						g.drawString("游戏结束", screenWidth >> 1,
								screenHeight >> 1, Graphics.HCENTER
										| Graphics.BOTTOM);
					}
				}

				if ((this.leftText != null) || (this.rightText != null)) {
					g.setColor(255, 255, 255);
					g.fillRect(0, screenHeight - this.lineHeight - 1,
							screenWidth, this.lineHeight + 1);
					g.setColor(0);
					if (this.leftText != null) {
						g.drawString(this.leftText, 0, screenHeight
								- this.lineHeight, Graphics.TOP | Graphics.LEFT);
					}
					if (this.rightText != null) {
						g.drawString(this.rightText, screenWidth, screenHeight
								- this.lineHeight, Graphics.TOP
								| Graphics.RIGHT);
					}
				}

				if (this.paused) {
					g.setColor(0, 0, 255);
					g.fillRect(0,
							screenHeight - this.lineHeight - 2 >> 1,
							screenWidth, this.lineHeight + 1);
					g.setColor(255, 255, 255);
					g.drawString("暂停", screenWidth >> 1,
							screenHeight - this.lineHeight >> 1, Graphics.HCENTER
									| Graphics.TOP);
				}

				break;
			case 11:
				if (this.showConfirm) {
					setSoftKeyText("确定", 0);
					setSoftKeyText("取消", 1);
				}
				if ((this.leftText != null) || (this.rightText != null)) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(255, 255, 255);
					g.fillRect(0, screenHeight - this.lineHeight - 1,
							screenWidth, this.lineHeight + 1);
					g.setColor(0);
					if (this.leftText != null) {
						g.drawString(this.leftText, 0, screenHeight
								- this.lineHeight, Graphics.TOP | Graphics.LEFT);
					}
					if (this.rightText != null) {
						g.drawString(this.rightText, screenWidth, screenHeight
								- this.lineHeight, Graphics.TOP
								| Graphics.RIGHT);
					}
				}
				break;
			case 15:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString("\u8fd4\u56de", screenWidth - this.charWidth * 2, screenHeight
						- this.lineHeight, Graphics.TOP | Graphics.LEFT);
				drawCredits(g);
				if (this.aboutPage == 0) {
					drawArrow(g, screenWidth >> 1, screenHeight - 15,
							16711680, 32);
				} else if (this.aboutPage == 2) {
					drawArrow(g, screenWidth >> 1, screenHeight - 3, 16711680,
							16);
				} else {
					drawArrow(g, screenWidth >> 1, screenHeight - 15,
							16711680, 32);
					drawArrow(g, screenWidth >> 1, screenHeight - 3, 16711680,
							16);
				}
				break;
			case 12:
				setSoftKeyText("返回菜单", 1);
				setSoftKeyText("继续", 0);

				if ((this.leftText != null) || (this.rightText != null)) {
					g.setColor(255, 255, 255);
					g.fillRect(0, screenHeight - this.lineHeight - 1,
							screenWidth, this.lineHeight + 1);
					g.setColor(0);
					if (this.leftText != null) {
						g.drawString(this.leftText, 0, screenHeight
								- this.lineHeight, Graphics.TOP | Graphics.LEFT);
					}
					if (this.rightText != null) {
						g.drawString(this.rightText, screenWidth, screenHeight
								- this.lineHeight, Graphics.TOP
								| Graphics.RIGHT);
					}
				}
				break;
			case 13:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(255, 255, 255);
				g.drawString("正在发送.....", screenWidth / 2 - 2 * this.charWidth,
						screenHeight / 2 - this.lineHeight / 2, Graphics.TOP
								| Graphics.LEFT);
				break;
			case 19:
				g.setColor(109, 207, 246);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setClip(0, 0, screenWidth, screenHeight);
				if (this.resultShown) {
					drawWrappedText(g, this.resultTexts[this.resultIndex],
							16777215, screenWidth - 40, 20, 10);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("paint err:" + e + ",nState = " + this.state);
		}
		// Drawn after the state switch and outside its try block, so the dialog covers every
		// screen.
		if (this.messageLines != null) {
			drawDialogBox(g, 0, this.messageLines, null);
		}
	}

	/**
	 * Choice 0 sets the left soft label and 1 the right; null hides a label.
	 */
	private void setSoftKeyText(String s, int choice) {
		if (choice == 0) {
			this.leftText = s;
		} else if (choice == 1) {
			this.rightText = s;
		}
	}

	/**
	 * Runs once per loop pass and handles the input and timing of the current state; exceptions
	 * are printed and the loop goes on with the next pass.
	 */
	private void logicUpdate() {
		try {
			switch (this.state) {
			case 1:
				updateMenu();
				break;
			case 9:
				// level loading is spread over several frames
				this.stateTicks += 1;
				// Loading steps are spaced over ticks 1, 3, 5, 7, 10 and 11 so paint can show the
				// progress bar between them. Tick 1 drops menu images and makes an empty map with
				// 18 by 18 cells, the map loads before the sprites that need its origin, flags
				// reset at tick 10 and play starts at tick 11.
				if (this.stateTicks == 1) {
					releaseImages();
					this.frameDelay = 40L;
					this.map = null;
					this.map = new TileMap(screenWidth, screenHeight);
					this.map.setCellSize(18, 18);
				}
				if (this.stateTicks == 3) {
					loadLevelMap(this.level);
				}
				if (this.stateTicks == 5) {
					loadOtherSprites();
				}
				if (this.stateTicks == 7) {
					loadLevelSprites(this.level);
				}
				if (this.stateTicks == 10) {
					this.frameTicks = 0;
					this.levelTicks = 0;
					this.timeElapsed = 0;
					this.timeExpired = false;
					this.gameOver = false;
					this.levelClear = false;
					this.hasMovingSprite = false;
				}
				if (this.stateTicks >= 11) {
					setState((byte) 10);
					this.frameDelay = 40L;
					this.timeElapsed = 0;
				}
				break;
			case 10:
				// A message, shown after the first small coin on level 0, blocks play: the pound
				// key opens the shop and clears it, and any other tick returns early.
				if (this.messageShown) {
					scrollMessage(this.wrappedMessage, 8);
					if (consumeKey(13)) {
						this.returnToShop = true;
						setState((byte) 3);
						this.messageShown = false;
						this.messageText = null;
						this.messageScroll = 0;
						this.wrappedMessage = null;
						this.bubbleImages = null;
					}
					if (this.messageShown) {
						return;
					}
				}
				// While paused the right soft key quits to the menu, dropping the level and
				// resetting progress when no plays are left; the left soft key resumes.
				if (this.paused) {
					if (consumeKey(2)) {
						resetLevel();
						this.menuIndex = 0;
						this.frameDelay = 80L;
						if (this.playsLeft <= 0) {
							this.level = 0;
							this.unlockedLevel = 1;
						}
						setState((byte) 1);
						this.messageLines = null;
						this.paused = false;
						return;
					}

					if (consumeKey(0)) {
						this.paused = false;
						setSoftKeyText(null, 0);
						setSoftKeyText(null, 1);
					}
					if (this.paused) {
						return;
					}
				}
				if (this.messageLines != null) {
					// Either fire key closes the dialog and reloads the current level.
					if (consumeFire()) {
						this.messageLines = null;
						this.stateTicks = 0;
						setState((byte) 9);
					}

					return;
				}
				// The timer stops as soon as the level has ended for any reason.
				if ((!this.timeExpired) && (!this.levelClear)
						&& (!this.gameOver)) {
					this.timeElapsed += this.timeRate;
				}
				if (this.timeElapsed >= 30000) {
					this.timeElapsed = 30000;
					this.timeExpired = true;
					this.gameOver = true;
				}

				checkMoving();
				if (consumeKey(13)) {
					this.returnToShop = true;
					setState((byte) 3);
				}

				// Slots 15, 16, 18 and 17 are the down, up, left and right keys, sent as sequences
				// 0 to 3. While runActive is set, one direction is given regardless of moving
				// sprites and the flag is cleared.
				if (consumeKey(15)) {
					if (this.runActive) {
						moveSpritesDirection((byte) 0);
						this.runActive = false;
					} else {
						broadcastToSprites((byte) 0);
					}
				} else if (consumeKey(16)) {
					if (this.runActive) {
						moveSpritesDirection((byte) 1);
						this.runActive = false;
					} else {
						broadcastToSprites((byte) 1);
					}
				} else if (consumeKey(18)) {
					if (this.runActive) {
						moveSpritesDirection((byte) 2);
						this.runActive = false;
					} else {
						broadcastToSprites((byte) 2);
					}
				} else if (consumeKey(17)) {
					if (this.runActive) {
						moveSpritesDirection((byte) 3);
						this.runActive = false;
					} else {
						broadcastToSprites((byte) 3);
					}
				} else if (consumeKey(4)) {
					// Number keys 1, 3, 7 and 9 use the clock, alarm, freeze and run-shoe items.
					// The clock stops the timer until the level ends; the alarm stops every type 1
					// and type 9 sprite.
					if (this.timeItems > 0) {
						this.timeRate = 0;
						this.timeItems -= 1;
					}
				} else if (consumeKey(6)) {
					if (this.alarmItems > 0) {
						for (byte i = 0; i < this.sprites.length; i = (byte) (i + 1)) {
							if ((this.sprites[i].variant == 1)
									|| (this.sprites[i].variant == 9)) {
								this.sprites[i].stop();
							}
						}
						this.alarmItems -= 1;
					}
				} else if (consumeKey(10)) {
					// Freeze finishes all steps in progress, marks freezeActive while a type 1
					// sprite exists and gives every type 9 sprite sequence -1. snapSpritesToGrid
					// may run several times here, which changes nothing after the first call.
					if (this.freezeItems > 0) {
						for (byte i = 0; i < this.sprites.length; i = (byte) (i + 1)) {
							if (this.sprites[i].variant == 1) {
								snapSpritesToGrid();
								this.freezeActive = true;
							}
							if (this.sprites[i].variant == 9) {
								snapSpritesToGrid();
								this.sprites[i].setSequence((byte) -1);
							}
						}
						this.freezeItems -= 1;
					}
				} else if (consumeKey(12)) {
					// Run shoes finish all steps and give sequence -1 to every sprite except type
					// 9, so the next direction key starts a fresh walk.
					if (this.runItems > 0) {
						this.runActive = true;
						this.runItems -= 1;
						for (int i = 0; i < this.sprites.length; i++) {
							if (this.sprites[i].variant != 9) {
								snapSpritesToGrid();
								this.sprites[i].setSequence((byte) -1);
							}
						}
					}

				}

				// movePatrollers and movePlayerSprites each walk every sprite, so each is called once
				// per tick when a matching sprite is there, and every sprite steps 4 px a tick.
				boolean patrollersMoved = false;
				boolean playerSpritesMoved = false;
				for (byte i = 0; (this.sprites != null)
						&& (i < this.sprites.length); i = (byte) (i + 1)) {
					if (this.sprites[i] != null) {
						if ((this.sprites[i].variant == 9)
								|| (this.sprites[i].variant == 10)) {
							if (!patrollersMoved) {
								movePatrollers();
								patrollersMoved = true;
							}
						} else if ((!this.runActive) && (!playerSpritesMoved)) {
							movePlayerSprites();
							playerSpritesMoved = true;
						}
					}
				}

				if (this.finalWin) {
					return;
				}
				// On game over the left soft key retries, spending one play or going to the
				// play-count screen when none are left; the right soft key saves and returns to
				// the menu.
				if (this.gameOver) {
					this.freezeActive = false;
					setSoftKeyText("返回菜单", 1);
					setSoftKeyText("继续", 0);
					if (consumeKey(0)) {
						resetLevel();
						if (this.playsLeft <= 0) {
							setState((byte) 2);
						} else {
							this.stateTicks = 0;
							setState((byte) 9);
							this.playsLeft -= 1;
						}
					} else if (consumeKey(2)) {
						this.menuIndex = 0;
						this.frameDelay = 80L;
						resetLevel();
						this.saveStore.saveInventory(this.coins, this.timeItems,
								this.alarmItems, this.runItems, this.freezeItems);
						setState((byte) 1);
						if (this.playsLeft <= 0) {
							this.level = 0;
							this.unlockedLevel = 1;
						}
					}
					this.timeRate = 60;
					return;
				}
				// After 19 ticks of the clear state the next level loads, for example level 5 goes
				// to 6.
				if (this.levelClear) {
					this.freezeActive = false;
					this.levelTicks += 1;
					this.frameTicks = (++this.frameTicks % 1);
					if (this.levelTicks > 18) {
						if (this.level < this.levelLimit - 1) {
							this.level = (byte) (this.level + 1);
							this.levelClear = false;
							this.levelTicks = 0;
							this.stateTicks = 0;
							setState((byte) 9);
							this.stateTicks = 0;
							this.timeElapsed = 0;
						} else {
							this.frameDelay = 80L;
							if (this.playsLeft <= 0) {
								this.level = 0;
								this.unlockedLevel = 1;
							}
						}
					}
					this.timeRate = 60;
					return;
				}
				// The right soft key pauses and shows the resume and menu labels.
				if (consumeKey(2)) {
					this.paused = true;
					setSoftKeyText("返回菜单", 1);
					setSoftKeyText("继续", 0);
					if (this.playsLeft <= 0) {
						this.level = 0;
					}
					this.timeRate = 60;
					return;
				}
				if ((this.gameOver) || (this.paused))
					return;
				// Labels are cleared on every normal play tick so they show only while paused or
				// after the level ends.
				setSoftKeyText(null, 1);
				setSoftKeyText(null, 0);

				break;
			case 16:
				updateRecharge();
				break;
			case 2:
				updateBuyMenu();
				break;
			case 3:
				updateShop();
				break;
			case 11:
				// On the exit dialog either fire key saves and releases the game; the right soft
				// key cancels back to the menu.
				if (this.messageLines != null) {
					if (consumeFire()) {

						this.saveStore.saveInventory(this.coins, this.timeItems,
								this.alarmItems, this.runItems,
								this.freezeItems);
						saveTryTimes(this.playsLeft);
						releaseGame();
					} else if (consumeKey(2)) {
						this.messageLines = null;
						this.saveStore.saveInventory(this.coins, this.timeItems,
								this.alarmItems, this.runItems,
								this.freezeItems);
						this.showConfirm = false;
						setState((byte) 1);
					}

				}
				break;
			case 4:
				updateHelp();
				break;
			case 12:
				updateFailure();
				break;
			case 13:
				updatePurchaseFlow();
				break;
			case 19:
				updateResult();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			System.out.println("logicProcess err: " + ex + ",nState = "
					+ this.state);
		}
	}

	/**
	 * Drops the level's map, sprites and images so the next level or the menu loads fresh, then
	 * asks for garbage collection.
	 */
	private void resetLevel() {
		this.map = null;
		this.sprites = null;
		this.spriteImages = null;
		this.otherSprites = null;
		this.otherImages = null;

		if (this.map != null) {
			if (this.map.tileImages != null) {
				this.map.tileImages = null;
			}
			if (this.map.spriteCache != null) {
				this.map.spriteCache = null;
			}
		}
		this.otherImages = null;
		this.itemImage = null;
		System.gc();
	}

	/**
	 * Drops all game objects and calls GameMidlet.releaseAll; without a midlet it stops after
	 * dropping them.
	 */
	private void releaseGame() {
		try {
			this.menuImages = null;
			this.spriteImages = null;
			this.otherImages = null;
			this.map = null;
			this.sprites = null;
			this.otherSprites = null;
			if (this.gameMidlet == null) {
				return;
			}
			GameMidlet.releaseAll();
		} catch (Exception e) {
		}
	}

	/**
	 * Left and right wrap through menuItems. Adding the length first keeps the index from going
	 * negative.
	 */
	private void updateMenu() {
		// The logo image is no longer needed once the menu runs.
		this.logoImage = null;
		if (this.menuImages == null) {
			loadMenuResources();
		}
		if (consumeKey(17)) {
			this.menuIndex += 1;
			this.menuIndex %= this.menuItems.length;
		} else if (consumeKey(18)) {
			this.menuIndex -= 1;
			this.menuIndex = ((this.menuIndex + this.menuItems.length) % this.menuItems.length);
		} else if (consumeFire())
			switch (this.menuItems[this.menuIndex]) {
			case 0:
				setState((byte) 2);
				break;
			case 9:
				setState((byte) 3);
				break;
			case 1:
				if (this.offlineMode) {
					startServices();
				}
				break;
			case 3:
				// Help text is wrapped to 123 px using the Graphics that drawMenu stored.
				loadTextPage("help1", this.font, 123, this.graphics);
				setState((byte) 4);
				break;
			case 5:
				setState((byte) 15);
				break;
			case 6:
				this.messageLines = null;
				this.messageLines = new String[] { "你要退出游戏吗?" };
				this.showConfirm = true;
				setState((byte) 11);
				break;
			case 7:
				setState((byte) 10);
				break;
			case 8:
				this.stateTicks = 0;
				this.timeElapsed = 0;
				this.menuImages = null;
				this.stateTicks = 0;
				setState((byte) 9);
			}
	}

	/**
	 * Either soft key raises unlockedLevel by one; the left one starts loading a level, the right
	 * one returns to the menu.
	 */
	private void updateFailure() {
		if (consumeKey(2)) {
			this.unlockedLevel = (byte) (this.unlockedLevel + 1);
			setState((byte) 1);
			this.messageLines = null;
		} else if (consumeKey(0)) {
			this.unlockedLevel = (byte) (this.unlockedLevel + 1);
			this.stateTicks = 0;
			setState((byte) 9);
			this.messageLines = null;
		}
	}

	/**
	 * Runs in the sending state. On its first tick it picks the product from rechargeIndex or the
	 * bundle flag and starts the worker; on every tick it moves to the result screen once
	 * nextState is above 0. purchaseKind is read only on that later screen, so setting it after
	 * startPurchase is in time.
	 */
	private void updatePurchaseFlow() {
		if (this.rechargePending) {
			if (rechargeIndex == 0) {
				productCode = "0001";
				productQuantity = 1;
				this.purchaseKind = 1;
				startPurchase();
			}

			if (rechargeIndex == 1) {
				productCode = "0002";
				productQuantity = 2;
				startPurchase();
				this.purchaseKind = 2;
			}

			if (rechargeIndex == 2) {
				productCode = "0003";
				productQuantity = 3;
				startPurchase();
				this.purchaseKind = 3;
			}

			this.rechargePending = false;
		}
		if (this.retryPurchase) {
			this.resultIndex = 4;
			this.retryPurchase = false;
			productCode = "0004";
			productQuantity = 2;
			startPurchase();
			this.purchaseKind = 4;
		}

		if (this.nextState > 0) {
			if (this.nextState == 1) {
			}
			setState((byte) 19);
		}
	}

	/**
	 * Builds the text for the current play count on every tick, then handles keys. With plays
	 * left, the left soft key spends one, saves and loads a level; with none it starts the bundle
	 * purchase through the sending state. The right soft key returns to the menu and resets
	 * unlockedLevel to 1.
	 */
	private void updateBuyMenu() {
		if (this.playsLeft > 0) {
			this.menuTexts = new String[] {
					"您的剩余游",
					"戏次数为"
							+ String.valueOf(this.playsLeft) };

		} else if (this.playsLeft <= 0) {
			this.menuTexts = new String[] { "您已没有剩",
					"余游戏机会", ",您只需花费",
					"一根冰棍的","费用即可获",
					"得3次游戏","机会和1500",
					"金币！本次","消费2元,不","会产生其他","费用." };

		}

		this.pageCount = (this.menuTexts.length / 6 + 1);

		if (consumeKey(16)) {
			if (this.pageCount > 1) {
				this.subIndex -= 1;
				this.subIndex = ((this.subIndex + this.pageCount) % this.pageCount);
			}
		} else if (consumeKey(15)) {
			if (this.pageCount > 1) {
				this.subIndex += 1;
				this.subIndex %= this.pageCount;
			}
		} else if (consumeKey(0)) {
			if (this.playsLeft <= 0) {
				this.retryPurchase = true;
				setState((byte) 13);
				this.pendingResult = true;
			} else {
				this.stateTicks = 0;
				setState((byte) 9);
				this.playsLeft -= 1;
				if (this.playsLeft < 0) {
					this.playsLeft = 0;
				}
				saveTryTimes(this.playsLeft);
			}

			this.subIndex = 0;
		} else if (consumeKey(2)) {
			setState((byte) 1);
			this.subIndex = 0;
			this.unlockedLevel = 1;
		}
	}

	/**
	 * Auto-scrolls the help text upward when it is taller than the text area plus one line.
	 * scrollY rises by scrollStep per tick and, once more than itemHeight above scrollBase, jumps
	 * back while scrollIndex advances; with 12 px lines and a step of 1 that is 13 ticks per line.
	 * Up reverses the direction, and the right soft key leaves.
	 */
	private void updateHelp() {
		if (this.dialogLines == null) {
			return;
		}
		this.pauseTick += 1;
		if (consumeKey(15)) {
			if (this.pauseTick < this.scrollPause) {
				return;
			}
			this.scrollDirection = 1;
		} else if (consumeKey(16)) {
			if (this.pauseTick < this.scrollPause) {
				return;
			}
			this.scrollTarget = this.scrollY;
			this.scrollDirection = -1;
		} else if (consumeKey(2)) {
			this.dialogLines = null;
			setState((byte) 1);
			return;
		}

		this.scrollTick += 1;
		if ((this.scrollDirection == 1)
				&& (this.scrollTick > this.scrollDelay)
				&& ((this.itemHeight + this.lineSpacing) * this.dialogLines.length > this.textAreaHeight
						+ this.itemHeight)) {
			// At the very top the text waits until pauseTick reaches scrollPause, 10 ticks, before
			// moving.
			if ((this.scrollIndex == 0) && (this.scrollY == this.scrollBase)
					&& (this.pauseTick < this.scrollPause)) {
				return;
			}
			if (this.scrollIndex < this.dialogLines.length - 1) {
				this.scrollY -= this.scrollStep;
				if (this.scrollBase - this.scrollY > this.itemHeight) {
					this.scrollY += this.scrollBase - this.scrollY;
					this.scrollIndex += 1;
					this.scrollTick = 0;
				}
			}
			if (this.scrollIndex < this.dialogLines.length - 1) {
				// Holding pauseTick at twice scrollPause during the scroll means the last line
				// waits only 10 more ticks, from 20 to 30, before the text restarts from the top.
				this.pauseTick = (this.scrollPause * 2);
			}
			if (this.scrollIndex == this.dialogLines.length - 1) {
				if (this.pauseTick < this.scrollPause * 3) {
					return;
				}
				if (this.scrollTick > this.scrollDelay + 1) {
					this.scrollTick = 0;
					this.scrollIndex = 0;
					this.scrollY = this.scrollBase;
				}
			}
		} else if ((this.scrollDirection == -1)
				&& (this.scrollTick > this.scrollDelay)
				&& ((this.itemHeight + this.lineSpacing) * this.dialogLines.length > this.textAreaHeight
						+ this.itemHeight)) {
			// Scrolling back moves the text down toward scrollTarget one step per tick and steps
			// scrollIndex back a line at a time; at the top it resets to downward auto-scroll with
			// the start pause restarted.
			if (this.scrollIndex > 0) {
				if ((this.scrollBase - this.scrollTarget < this.itemHeight)
						&& (this.scrollIndex > 0)
						&& (this.scrollTarget == this.scrollY)) {
					this.scrollIndex -= 1;
					this.scrollTarget -= this.itemHeight + this.lineSpacing;

					this.scrollY -= this.itemHeight + this.lineSpacing;
				}
				this.scrollY += this.scrollStep;
				if (this.scrollY - this.scrollTarget > this.itemHeight) {
					if (this.scrollY - this.scrollTarget > this.itemHeight) {
						this.scrollY = this.scrollTarget;
					}
					this.scrollIndex -= 1;
					this.scrollTick = 0;
				}
			}
			if ((this.scrollIndex == 0)
					&& (this.scrollBase - this.scrollY > this.scrollStep)) {
				this.scrollY += this.scrollStep;
				return;
			}
			if ((this.scrollIndex == 0)
					&& (this.scrollBase - this.scrollY <= this.scrollStep)) {
				this.scrollY = this.scrollBase;
				this.scrollIndex = 0;
				this.scrollTick = 0;
				this.pauseTick = 0;
				this.scrollDirection = 1;
				return;
			}
		}
	}

	/**
	 * Reads the whole help page as one UTF string and wraps it to width, passing "#" to wrapText.
	 * With 128 px the text area is 98 px high and starts at y 15; lineSpacing equals scrollStep,
	 * and visibleLines adds 3 rows to cover lines partly scrolled in, so 12 px lines give 98 / 13
	 * + 3 = 10. textX is 128 - 123 - 2 = 3.
	 */
	private void loadTextPage(String pageName, Font charFont, int width,
			Graphics graphics) {
		try {
			String fullName = "/" + pageName;
			String content = readUtfFile(fullName);
			char[] chars = content.toCharArray();
			this.dialogLines = Resources.wrapText(chars, charFont, width,
					graphics, "#");
			this.scrollIndex = 0;
			this.pauseTick = 0;
			this.lineSpacing = this.scrollStep;
			this.itemHeight = this.lineHeight;
			this.textAreaHeight = (screenHeight - 30);
			this.visibleLines = (this.textAreaHeight / (this.itemHeight + this.lineSpacing) + 3);
			this.textWidth = width;
			this.scrollY = screenHeight - this.textAreaHeight >> 1;
			this.scrollBase = this.scrollY;
			this.textX = screenWidth - width - 2;
			this.scrollDirection = 1;
		} catch (Exception e) {
		}
	}

	/**
	 * readUTF reads a two-byte length and then that many bytes of modified UTF-8; any failure
	 * returns an empty string.
	 */
	private static String readUtfFile(String path) {
		try {
			String result = "";
			DataInputStream input = Resources.openStream(path);
			result = input.readUTF();
			input.close();
			return result;
		} catch (Exception e) {
		}

		return "";
	}

	/**
	 * Sends a direction to every running sprite listed before the first patroller. It does nothing
	 * while a sprite is still walking (hasMovingSprite), and it stops at the first type 1 sprite
	 * while freezeActive is set.
	 */
	private void broadcastToSprites(byte direction) {
		if ((this.sprites == null) || (this.timeExpired) || (this.gameOver)
				|| (this.levelClear) || (this.hasMovingSprite)) {
			return;
		}
		for (byte i = 0; i < this.sprites.length; i = (byte) (i + 1)) {
			if ((this.sprites[i].variant == 9)
					|| (this.sprites[i].variant == 10))
				return;
			if ((this.freezeActive) && (this.sprites[i].variant == 1)) {
				return;
			}
			if (this.sprites[i].running)
				this.sprites[i].setSequence(direction);
		}
	}

	/**
	 * hasMovingSprite becomes true when any sprite before the first patroller has a non-negative
	 * requestedSeq. It is reset first so a finished walk frees input again.
	 */
	private void checkMoving() {
		if ((this.sprites == null) || (this.timeExpired) || (this.gameOver)
				|| (this.levelClear)) {
			this.hasMovingSprite = false;
		}
		this.hasMovingSprite = false;
		for (byte i = 0; (i < this.sprites.length)
				&& (!this.hasMovingSprite); i = (byte) (i + 1)) {
			if ((this.sprites[i].variant == 9)
					|| (this.sprites[i].variant == 10)) {
				return;
			}
			if (this.sprites[i].requestedSeq >= 0)
				this.hasMovingSprite = true;
		}
	}

	/**
	 * Moves the player-driven sprites. It stops at the first type 9 or type 10 entry, so only
	 * sprites listed before the patrollers in the level file are moved. Nothing moves until
	 * checkMoving has seen a non-negative requestedSeq.
	 */
	private void movePlayerSprites() {
		if ((this.sprites == null) || (this.timeExpired) || (this.gameOver)
				|| (this.levelClear) || (!this.hasMovingSprite))
			return;
		for (byte index = 0; index < this.sprites.length; index = (byte) (index + 1)) {
			if ((this.sprites[index].variant == 9)
					|| (this.sprites[index].variant == 10)) {
				return;
			}

			int targetX = this.map.originX + this.map.cellWidth
					* this.sprites[index].gridColumn + this.map.padX;
			int targetY = this.map.originY + this.map.cellHeight
					* this.sprites[index].gridRow + this.map.padY;
			if ((this.sprites[index].running)
					&& (this.sprites[index].requestedSeq >= 0)) {
				// Player sprites advance an extra animation frame for each movement step, on top
				// of the one paint gives them.
				this.sprites[index].nextFrame();
				switch (this.sprites[index].requestedSeq) {
				case 0:
					this.sprites[index].posY += 4;
					if (this.sprites[index].posY > targetY) {
						this.sprites[index].posY = targetY;
					}
					break;
				case 1:
					this.sprites[index].posY -= 4;
					if (this.sprites[index].posY < targetY) {
						this.sprites[index].posY = targetY;
					}
					break;
				case 2:
					this.sprites[index].posX -= 4;
					if (this.sprites[index].posX < targetX) {
						this.sprites[index].posX = targetX;
					}
					break;
				case 3:
					this.sprites[index].posX += 4;
					if (this.sprites[index].posX > targetX) {
						this.sprites[index].posX = targetX;
					}
					break;
				}

			}
			// On arrival the sprite reacts to the cell type: 1 is a goal for type 0, 2 ends a walk
			// that has already taken a step, 3 clears the cell and stops the sprite, 4 stops it,
			// and 5, 6 and 7 give type 0 sprites 1, 5 and 10 coins.
			if ((this.sprites[index].running)
					&& (this.sprites[index].requestedSeq >= 0)
					&& (Math.abs(this.sprites[index].posX - targetX) <= 3)
					&& (Math.abs(this.sprites[index].posY - targetY) <= 3)) {
				// react to what lies on the reached cell
				switch (this.map.cellTypes[this.sprites[index].gridRow][this.sprites[index].gridColumn]) {
				case 1:
					if (this.sprites[index].variant == 0) {
						this.collectedCount = (byte) (this.collectedCount + 1);
						// Reaching the goal count clears the level and saves the inventory; on
						// level 26 or above it also sets finalWin.
						if (this.collectedCount >= this.goalCount) {
							this.levelClear = true;
							if (this.level >= 26) {
								this.finalWin = true;
							}
							this.saveStore.saveInventory(this.coins, this.timeItems,
									this.alarmItems, this.runItems,
									this.freezeItems);
						}

						this.sprites[index].stop();
						return;
					}
					break;
				case 2:
					if (this.sprites[index].stepCount > 0) {
						this.sprites[index].setSequence((byte) -13);
					}

					break;
				case 3:
					this.map.clearCell(this.sprites[index].gridRow,
							this.sprites[index].gridColumn);
					this.sprites[index].stop();
					if (this.sprites[index].variant == 0) {
						checkLevelEnd();
					}

					break;
				case 4:
					this.sprites[index].stop();
					if (this.sprites[index].variant == 0) {
						checkLevelEnd();
					}

					break;
				case 5:
					if (this.sprites[index].variant == 0) {
						if (this.level == 0) {
							this.messageText = "金币可以购买游戏机会和有趣的道具，请按＃号键进入道具商店看看吧！";
							this.wrappedMessage = Resources.wrapText(
									this.messageText, screenWidth - 30, "#");
							this.messageShown = true;
						}

						this.map.takeSmallCoin(this.sprites[index].gridRow,
								this.sprites[index].gridColumn);
						this.coins += 1;
						this.coinFlash1 = true;
					}
					break;
				case 6:
					if (this.sprites[index].variant == 0) {
						this.map.takeMediumCoin(this.sprites[index].gridRow,
								this.sprites[index].gridColumn);
						this.coins += 5;
						this.coinFlash5 = true;
					}
					break;
				case 7:
					if (this.sprites[index].variant == 0) {
						this.map.takeLargeCoin(this.sprites[index].gridRow,
								this.sprites[index].gridColumn);
						this.coins += 10;
						this.coinFlash10 = true;
					}

				}

				// After the cell reaction, meetings between type 0 and type 1 or type 9 sprites
				// stop the type 0 sprite and are counted by checkLevelEnd.
				for (byte col = 0; col < this.sprites.length; col = (byte) (col + 1)) {
					if ((this.sprites[col].running)
							&& (index != col)
							&& (((this.sprites[col].variant == 1) && (this.sprites[index].variant == 0))
									|| ((this.sprites[index].variant == 1) && (this.sprites[col].variant == 0))
									|| ((this.sprites[index].variant == 9) && (this.sprites[col].variant == 0))
									|| ((this.sprites[index].variant == 0) && (this.sprites[col].variant == 9)))
							&& (Math.abs(this.sprites[col].posX
									- this.sprites[index].posX) <= 3)
							&& (Math.abs(this.sprites[col].posY
									- this.sprites[index].posY) <= 3)) {
						if (this.sprites[index].variant == 0) {
							this.sprites[index].stop();
						}

						if (this.sprites[col].variant == 0) {
							this.sprites[col].stop();
						}

						checkLevelEnd();
					}
				}
				// Picks the next cell with the same wall codes and blocking test as the
				// patrollers, but a blocked player sprite gets a negative sequence code for that
				// case instead of turning around.
				if ((this.sprites[index].running)
						&& (this.sprites[index].requestedSeq >= 0))
					switch (this.sprites[index].requestedSeq) {
					case 0:
						if ((this.sprites[index].gridRow != this.map.rowCount - 1)
								&& (Math
										.abs(this.map.cellBlocks[this.sprites[index].gridRow][this.sprites[index].gridColumn]) != 4)
								&& (Math
										.abs(this.map.cellBlocks[(this.sprites[index].gridRow + 1)][this.sprites[index].gridColumn]) != 2)) {
							if (isBlocked(
									this.sprites,
									this.sprites[index].posX,
									this.sprites[index].posY
											+ this.map.cellHeight, index,
									this.sprites[index].gridRow + 1,
									this.sprites[index].gridColumn)) {
								this.sprites[index].setSequence((byte) -29);
							} else {
								this.sprites[index].gridRow++;
								this.sprites[index].stepCount++;
							}

						} else {
							this.sprites[index].setSequence((byte) -26);
						}
						break;
					case 1:
						if ((this.sprites[index].gridRow != 0)
								&& (Math
										.abs(this.map.cellBlocks[this.sprites[index].gridRow][this.sprites[index].gridColumn]) != 2)
								&& (Math
										.abs(this.map.cellBlocks[(this.sprites[index].gridRow - 1)][this.sprites[index].gridColumn]) != 4)) {
							if (isBlocked(
									this.sprites,
									this.sprites[index].posX,
									this.sprites[index].posY
											- this.map.cellHeight, index,
									this.sprites[index].gridRow - 1,
									this.sprites[index].gridColumn)) {
								this.sprites[index].setSequence((byte) -24);
							} else {
								this.sprites[index].gridRow--;
								this.sprites[index].stepCount++;
							}

						} else {
							this.sprites[index].setSequence((byte) -25);
						}
						break;
					case 2:
						if ((this.sprites[index].gridColumn != 0)
								&& (Math
										.abs(this.map.cellBlocks[this.sprites[index].gridRow][this.sprites[index].gridColumn]) != 1)
								&& (Math
										.abs(this.map.cellBlocks[this.sprites[index].gridRow][(this.sprites[index].gridColumn - 1)]) != 3)) {
							if (isBlocked(
									this.sprites,
									this.sprites[index].posX - this.map.cellWidth,
									this.sprites[index].posY, index,
									this.sprites[index].gridRow,
									this.sprites[index].gridColumn - 1)) {
								this.sprites[index].setSequence((byte) -22);
							} else {
								this.sprites[index].gridColumn--;
								this.sprites[index].stepCount++;
							}

						} else {
							this.sprites[index].setSequence((byte) -3);
						}
						break;
					case 3:
						if ((this.sprites[index].gridColumn != this.map.colCount - 1)
								&& (Math
										.abs(this.map.cellBlocks[this.sprites[index].gridRow][this.sprites[index].gridColumn]) != 3)
								&& (Math
										.abs(this.map.cellBlocks[this.sprites[index].gridRow][(this.sprites[index].gridColumn + 1)]) != 1)) {
							if (isBlocked(
									this.sprites,
									this.sprites[index].posX + this.map.cellWidth,
									this.sprites[index].posY, index,
									this.sprites[index].gridRow,
									this.sprites[index].gridColumn + 1)) {
								this.sprites[index].setSequence((byte) -23);
							} else {
								this.sprites[index].gridColumn++;
								this.sprites[index].stepCount++;
							}

						} else {
							this.sprites[index].setSequence((byte) -4);
						}
					}
			}
		}
	}

	/**
	 * Counts one more finished type 0 sprite; when all are counted the level ends as game over.
	 */
	private void checkLevelEnd() {
		this.collectedCount = (byte) (this.collectedCount + 1);
		if (this.collectedCount >= this.goalCount)
			this.gameOver = true;
	}

	// returns true when the target cell is blocked, following chains of sprites moving ahead
	private boolean isBlocked(SpriteAnimation[] group, int px, int py,
			byte currentIndex, int row, int col) {
		if (group == null) {
			return false;
		}
		boolean blocked = false;
		int code = 0;
		for (byte otherIndex = 0; otherIndex < group.length; otherIndex = (byte) (otherIndex + 1)) {
			// A type 9 and a type 0 sprite on the target cell, within 3 px across and at the same
			// y, stop the type 0 sprite and count it.
			if ((group[otherIndex].running)
					&& (otherIndex != currentIndex)
					&& (group[otherIndex].gridRow == row)
					&& (group[otherIndex].gridColumn == col)
					&& (Math.abs(group[otherIndex].posX - px) < 3)
					&& (group[otherIndex].posY == py)
					&& (((group[otherIndex].variant == 9) && (group[currentIndex].variant == 0)) || ((group[otherIndex].variant == 0) && (group[currentIndex].variant == 9)))) {
				if (group[otherIndex].variant == 0) {
					group[otherIndex].stop();
				}

				if (group[currentIndex].variant == 0) {
					group[currentIndex].stop();
				}

				checkLevelEnd();
			}
			// Another running sprite on the target cell or exactly at the target pixel decides the
			// answer. Type 0 meeting type 1 is open when the mover's currentSeq is 0 to 2;
			// patroller pairs with type 2 or type 0 with type 10 block; a stopped non-patroller or
			// a wall ahead of the mover blocks.
			if ((group[otherIndex].running)
					&& (otherIndex != currentIndex)
					&& (((group[otherIndex].gridRow == row) && (group[otherIndex].gridColumn == col)) || ((group[otherIndex].posX == px) && (group[otherIndex].posY == py)))) {
				if (((group[otherIndex].variant == 0) && (group[currentIndex].variant == 1))
						|| ((group[otherIndex].variant == 1) && (group[currentIndex].variant == 0))) {
					if ((group[currentIndex].currentSeq == 2)
							|| (group[currentIndex].currentSeq == 1)
							|| (group[currentIndex].currentSeq == 0)) {
						return false;
					}
					blocked = false;
				} else if (((group[otherIndex].variant == 2) && (group[currentIndex].variant == 9))
						|| ((group[otherIndex].variant == 9) && (group[currentIndex].variant == 2))
						|| ((group[otherIndex].variant == 10) && (group[currentIndex].variant == 0))
						|| ((group[otherIndex].variant == 0) && (group[currentIndex].variant == 10))) {
					blocked = true;
				} else if (((group[currentIndex].variant != 9)
						&& (group[otherIndex].variant != 9)
						&& (group[otherIndex].requestedSeq < 0))
						|| ((code = checkCell(group[currentIndex], row, col)) < 0)) {
					// -91 from checkCell marks a type 2 cell; a sprite that has not yet stepped
					// (stepCount 0) may still enter it.
					if ((code == -91) && (group[currentIndex].stepCount == 0)) {
						blocked = false;
					} else {
						blocked = true;
					}
				}

				if (blocked) {
					return blocked;
				}
				// If the sprite in the way is not blocking, its own next cell is tested with it as
				// the mover, so a chain of sprites moving the same way opens only when the front
				// one can move. Example: A right of nothing follows B moving right into an empty
				// cell.
				switch (this.sprites[otherIndex].requestedSeq) {
				case 0:
					if (row < this.map.rowCount - 1) {
						blocked = isBlocked(group, px, py + this.map.cellHeight,
								otherIndex, row + 1, col);
					}
					break;
				case 1:
					if (row > 0) {
						blocked = isBlocked(group, px, py - this.map.cellHeight,
								otherIndex, row - 1, col);
					}
					break;
				case 2:
					if (col > 0) {
						blocked = isBlocked(group, px - this.map.cellWidth, py,
								otherIndex, row, col - 1);
					}
					break;
				case 3:
					if (col < this.map.colCount - 1) {
						blocked = isBlocked(group, px + this.map.cellWidth, py,
								otherIndex, row, col + 1);
					}
					break;
				}
			}
		}
		return blocked;
	}

	// negative codes mark a wall in the moving direction, -91 a cell of type 2
	private int checkCell(SpriteAnimation entity, int row, int col) {
		switch (entity.requestedSeq) {
		case 0:
			if ((row != this.map.rowCount - 1)
					&& (Math
							.abs(this.map.cellBlocks[row][col]) != 4)
					&& (Math
							.abs(this.map.cellBlocks[(row + 1)][col]) != 2)) {
				break;
			}
			return -61;
		case 1:
			if ((row != 0)
					&& (Math
							.abs(this.map.cellBlocks[row][col]) != 2)
					&& (Math
							.abs(this.map.cellBlocks[(row - 1)][col]) != 4))
				break;
			return -51;
		case 2:
			if ((col != 0)
					&& (Math
							.abs(this.map.cellBlocks[row][col]) != 1)
					&& (Math
							.abs(this.map.cellBlocks[row][(col - 1)]) != 3))
				break;
			return -31;
		case 3:
			if ((col != this.map.colCount - 1)
					&& (Math
							.abs(this.map.cellBlocks[row][col]) != 3)
					&& (Math
							.abs(this.map.cellBlocks[row][(col + 1)]) != 1))
				break;
			return -41;
		}

		if (this.map.cellTypes[row][col] == 2) {
			return -91;
		}

		return entity.requestedSeq;
	}

	private int getFrameDelay() {
		return (int) this.frameDelay;
	}

	/**
	 * Unmapped keys arrive as -1 and are ignored.
	 */
	private static void setKey(boolean[] buffer, byte index, boolean value) {
		if (index < 0) {
			return;
		}
		buffer[index] = value;
	}

	/**
	 * Reads and clears the slot, so each press is handled at most once and several presses of one
	 * key between ticks count as one.
	 */
	private boolean consumeKey(int index) {
		if (index < 0) {
			return false;
		}
		boolean active = this.keyStates[index];
		this.keyStates[index] = false;
		return active;
	}

	/**
	 * Left soft key or select key. If slot 0 is set, slot 1 is not read or cleared by this call.
	 */
	private boolean consumeFire() {
		if ((consumeKey(0)) || (consumeKey(1))) {
			return true;
		}
		return false;
	}

	// maps device key codes to slots in keyStates
	private static byte mapKeyCode(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0:
			return 3;
		case KEY_NUM1:
			return 4;
		case KEY_NUM2:
			return 5;
		case KEY_NUM3:
			return 6;
		case KEY_NUM4:
			return 7;
		case KEY_NUM5:
			return 8;
		case KEY_NUM6:
			return 9;
		case KEY_NUM7:
			return 10;
		case KEY_NUM8:
			return 11;
		case KEY_NUM9:
			return 12;
		case KEY_STAR:
			return 14;
		case KEY_POUND:
			return 13;
		// -6 and -7 are the left and right soft keys in FullCanvas, -5 the select key, and -1 to
		// -4 the up, down, left and right arrows.
		case -6:
			return 0;
		case -7:
			return 2;
		case -5:
			return 1;
		case -1:
			return 16;
		case -2:
			return 15;
		case -3:
			return 18;
		case -4:
			return 17;
		case -8:
			return 19;
		}

		return -1;
	}

	/**
	 * Runs on the event thread and only marks the slot; the game thread clears it when consumed.
	 */
	public final void keyPressed(int keyCode) {
		setKey(this.keyStates, mapKeyCode(keyCode), true);
	}

	/**
	 * Releases are ignored, so holding a key down registers a single press.
	 */
	public final void keyReleased(int keyCode) {
	}
}
