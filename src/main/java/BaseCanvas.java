/*
 * Serves as a game canvas base: keypad input queued as action masks, MIDI playback, record-store
 * saves, length-prefixed resource reading, and a menu (menuMode 1) or paged text (menuMode 2)
 * layer. keyPressed sets a bit in keysDown, advances the key sequences and queues every action
 * mask sharing a bit with the key. processInput reads those actions and turns them into menu or
 * text events sent to the subclass through onAction. Text is laid out once by wrapText into an int
 * command array, and renderText draws it page by page from a command index. time is never advanced
 * here, yet key blocking compares against it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas {
	/**
	 * Raw key codes matched by keyToBit; entry i maps to keyBits[i]. Entry 0 is 0, so code 0 and
	 * any unlisted code yield no bit. The negative entries are compared as given.
	 */
	private static final int[] keyCodes = {
		0,
		Canvas.KEY_NUM0,
		Canvas.KEY_NUM1,
		Canvas.KEY_NUM2,
		Canvas.KEY_NUM3,
		Canvas.KEY_NUM4,
		Canvas.KEY_NUM5,
		Canvas.KEY_NUM6,
		Canvas.KEY_NUM7,
		Canvas.KEY_NUM8,
		Canvas.KEY_NUM9,
		-1,
		-2,
		-3,
		-4,
		-6,
		-7,
		-5
	};

	/**
	 * One bit per entry of keyCodes: keys 0 to 9 get 0x1 to 0x200, then codes -1, -2, -3, -4, -6,
	 * -7, -5 get 0x400 to 0x10000 in that order.
	 */
	private static final int[] keyBits = {0, 0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800, 0x1000, 0x2000, 0x4000, 0x8000, 0x010000};

	/**
	 * Low bits name the key bits that trigger an action, and the high bit (0x080000 or 0x100000)
	 * keeps digit actions apart from the rest. A key queues every mask it shares a bit with, so
	 * key 2 (bit 0x4) queues both 0x100404 and 0x080004; processInput switches on the full masks.
	 */
	private static final int[] actionMasks = {
		0x080001,	// key 0
		0x080002,	// key 1
		0x080004,	// key 2
		0x080008,	// key 3
		0x080010, 	// key 4
		0x080020, 	// key 5
		0x080040, 	// key 6
		0x080080, 	// key 7
		0x080100, 	// key 8
		0x080200, 	// key 9
		0x100404,	// code -1 or key 2
		0x100900,	// code -2 or key 8
		0x101010,	// code -3 or key 4
		0x102040,	// code -4 or key 6
		0x110020,	// code -5 or key 5
		0x104000,	// code -6
		0x108000	// code -7
	};
	
	protected long time;

	// Menu data
	protected int menuMode = 0;
	protected int menuId;
	private BitmapFont menuFont;
	private boolean menuWrap;
	protected int menuSize;
	protected String[] menuItems;
	protected int menuMaxWidth;
	protected int menuHeight;
	protected int[] menuItemWidths;
	protected int menuLineHeight;
	protected int menuSelection;
	
	// Text data
	public int textId;
	private String text;
	private int[] textCommands;
	private BitmapFont textFont;
	private Sprite[] textSprites;
	private int pageIndex;
	/**
	 * Command index where each page starts; drawText writes entry pageIndex + 1 after drawing a
	 * page, and -1 there means the text ended on that page.
	 */
	private int[] pageStarts;
	
	// Input
	protected long keyBlockUntil;
	protected int keysDown;
	protected int queueHead;
	protected int queueTail;
	/**
	 * Ring buffer of action masks from queueHead to queueTail; equal indexes mean empty, so at
	 * most 19 actions are held and a full queue drops the oldest.
	 */
	protected int[] keyQueue = new int[20];
	protected int sequenceCount;
	protected int[][] sequences;
	protected int[] sequenceProgress;
	
	private static Random random = new Random();
	
	protected int volume = 255;
	protected boolean running = true;
	protected Display display;
	
	protected int soundCount;
	protected byte[][] soundData;
	protected Player[] players;
	protected Player currentPlayer;
	protected boolean soundDisabled;

	protected int bytesRead;
	protected int blockCount;

	/**
	 * Viewport and start command for renderText, set by setClip; clipX and clipY offset every
	 * command's coordinates.
	 */
	protected int clipX;
	protected int focusIndex;

	protected int clipWidth;

	protected int clipHeight;

	protected int clipY;
	
	// *************************************************************************
	// Initialization
	// *************************************************************************
	
	public BaseCanvas(MIDlet app) {
		display = Display.getDisplay(app);
		setFullScreenMode(true);
	}

	// *************************************************************************
	// Core canvas
	// *************************************************************************
	
	protected abstract void paint(Graphics g);

	protected void repaintNow() {
		// serviceRepaints blocks until the pending paint has run, so the frame is on screen when
		// this returns; yielding first lets other threads run beforehand.
		Thread.yield();
		repaint();
		serviceRepaints();
	}

	// *************************************************************************
	// Sounds
	// *************************************************************************
	
	public void loadSounds(DataInputStream in, int count) throws IOException {
		soundCount = count;
		players = new Player[count];
		soundData = new byte[count][];
		
		// Each sound is a length-prefixed block read in order. A player that cannot be created
		// leaves its slot null, but its bytes were already read, so the next block stays aligned.
		for (int i = 0; i < count; i++) {
			soundData[i] = readBlock(in);

			try {
				Player player = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/midi");
				player.realize();
				player.prefetch();
				players[i] = player;
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void playSound(int index, int repeat) {
		if (soundDisabled) {
			return;
		}
		
		if (volume == 0) {
			return;
		}
		
		if (players == null) {
			return;
		}
		
		if (index < 0 || index >= soundCount) {
			return;
		}

		stopSound();
		
		// A repeat of 0 becomes -1, which setLoopCount takes as looping without end; other values
		// pass on as the play count.
		if (repeat == 0) {
			repeat--;
		}
		
		currentPlayer = players[index];
		
		// A sound whose player could not be created stays silent.
		if (currentPlayer == null) {
			return;
		}
		
		try {
			currentPlayer.setLoopCount(repeat);
            currentPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
	}

	protected void stopSound() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (MediaException e) {
			}
			
			currentPlayer = null;
		}
	}
	
	// *************************************************************************
	// Input
	// *************************************************************************

	protected void blockKeys(int period) {
		// Presses are dropped until time passes time + period; releases are still handled, so bits
		// in keysDown can clear meanwhile.
		keyBlockUntil = time + period;
	}
	
	protected void keyPressed(int code) {
		if (keyBlockUntil > time) {
			return;
		}
		// Unknown codes map to 0 and are dropped. Sequences are checked, and may call onAction,
		// before the press is queued as actions.
		int bit = keyToBit(code);
		
		if (bit == 0) {
			return;
		}
		
		keysDown |= bit;
		checkSequences(bit);
		queueActions(bit);
	}
	
	protected void keyReleased(int code) {
		int bit = keyToBit(code);
		keysDown &= ~bit;
	}
	
	protected int keyToBit(int code) {
		for (int i = keyCodes.length; --i >= 0;) {
			if (code == keyCodes[i]) {
				return keyBits[i];
			}
		}
		
		return 0;
	}
	
	protected void queueActions(int keys) {
		// Masks are scanned from last to first, so for key 2 the 0x100404 action is queued ahead
		// of 0x080004.
		for (int i = actionMasks.length; --i >= 0;) {
			int mask = actionMasks[i];
			
			if ((mask & keys) > 0) {
				keyQueue[queueTail++] = mask;
				
				if (queueTail >= keyQueue.length) {
					queueTail = 0;
				}
				
				// Tail caught up with head: head advances to drop the oldest action, since equal
				// indexes would read as empty.
				if (queueTail == queueHead) {
					queueHead++;
					
					if (queueHead >= keyQueue.length) {
						queueHead = 0;
					}
				}
			}
		}
	}
	
	protected int pollAction() {
		if (queueHead == queueTail) {
			return 0;
		}
		
		int action = keyQueue[queueHead++];
		
		if (queueHead >= keyQueue.length) {
			queueHead = 0;
		}
		
		return action;
	}
	
	protected void clearKeys() {
		queueTail = queueHead;
		keysDown = 0;
	}
	
	protected void setSequences(int[][] sequences) {
		sequenceCount = sequences.length;
		this.sequences = sequences;
		sequenceProgress = new int[sequenceCount];
	}

	protected void checkSequences(int key) {
		for (int i = sequenceCount; --i >= 0;) {
			int[] sequence = sequences[i];
			int progress = sequenceProgress[i];
			
			// A key that breaks a sequence resets it without testing that key against the first
			// step: with the sequence {0x4, 0x4, 0x8}, presses 2, 2, 2, 3 reset at the third 2,
			// then 3 fails step 0, so nothing fires.
			if (key == sequence[progress]) {
				progress++;
				
				if (progress == sequence.length) {
					onAction(ACT_SEQUENCE, i, key);
					sequenceProgress[i] = 0;
				} else {
					sequenceProgress[i]++;
					continue;
				}
			} else {
				sequenceProgress[i] = 0;
			}
		}
	}

	// *************************************************************************
	// Hardware abstraction
	// *************************************************************************

	protected byte[] loadRecord(int id) {
		RecordStore store = null;
		byte[] data = null;
		
		try {
			// The store is created if missing. Record IDs start at 1, so slot id lives in record
			// id + 1, read only when the store holds that many records; any failure returns null.
			store = RecordStore.openRecordStore("RS", true);
			
			if (store.getNumRecords() > id) {
				data = store.getRecord(id + 1);
			}
		} catch (Exception e) {
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		
		System.gc();
		return data;
	}

	protected boolean saveRecord(int id, byte[] data) {
		boolean saved = false;
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore("RS", true);
			
			// A slot past the current count is appended after a free-space check, and addRecord
			// takes the next record ID, so slots match id + 1 only when first saved in order 0, 1,
			// 2. Existing slots are overwritten in place.
			if (store.getNumRecords() <= id) {
				if (store.getSizeAvailable() >= data.length) {
					store.addRecord(data, 0, data.length);
					saved = true;
					
				}
			} else {
				store.setRecord(id + 1, data, 0, data.length);
				saved = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		
		System.gc();
		return saved;
	}

	protected DataInputStream openResource(String path) {
		InputStream stream = path.getClass().getResourceAsStream(path);
		return new DataInputStream(stream);
	}
	
	protected Image readImage(DataInputStream in) throws IOException {
		byte[] data = readBlock(in);
		return Image.createImage(data, 0, data.length);
	}

	protected String[] readStrings(String path) throws IOException {
		DataInputStream in = openResource(path);
		
		try {
			int count = in.readInt();

			String[] output = new String[count];
			for (int i = 0; i < count; i++) {
				output[i] = in.readUTF();
			}
			
			return output;
		} finally {
			in.close();
		}
	}
	
	protected String readStringAt(String path, int index) {
		String output = null;
		DataInputStream in = openResource(path);
		
		try {
			// Skip the string count
			in.readInt();
			
			// Reads index + 1 strings and keeps the last: index 2 returns the third. If reading
			// fails partway, the last string read, or null, is returned.
			for (int i = index; i >= 0; i--) {
				output = in.readUTF();
			}
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		
		return output;
	}
	
	protected byte[] readBlock(DataInputStream in) throws IOException {
		int size = in.readInt();
		bytesRead += size + 4;
		blockCount++;
		byte[] buffer = new byte[size];
		readFully(in, buffer);
		return buffer;
	}
	
	protected void readFully(DataInputStream in, byte[] buffer, int offset, int len) throws IOException {
		// read may return fewer bytes than asked, so it loops; at end of stream it stops quietly
		// and the rest of the buffer is left untouched.
		while (len > 0) {
			int size = in.read(buffer, offset, len);
			
			if (size < 0) {
				break;
			}
			
			offset += size;
			len -= size;
		}
	}

	protected void readFully(DataInputStream in, byte[] buffer) throws IOException {
		readFully(in, buffer, 0, buffer.length);
	}

	// *************************************************************************
	// Menu and text
	// *************************************************************************
	
	protected static final int ACT_SEQUENCE = 3;

	protected static final int ACT_MENU_CHANGED = 0;
	protected static final int ACT_MENU_SELECTED = 1;
	protected static final int ACT_MENU_CANCELLED = 2;

	protected static final int ACT_TEXT_LEFT = 4;
	protected static final int ACT_TEXT_RIGHT = 5;
	protected static final int ACT_TEXT_OK = 6;

	protected void processInput(int elapsed) {
		soundDisabled = false;
		
		if (menuMode == 0) {
			return;
		}
		
		int head = queueHead;
		int tail = queueTail;
		boolean pageChange = true;
		
		while (head != tail) {
			if (head >= keyQueue.length) {
				head = 0;
				continue;
			}
			
			int action = keyQueue[head++];
			int event = -1;
			int param1 = 0;
			int param2 = 0;
			
			if (menuMode == 1) {
				// param1 carries menuId for every menu event.
				param1 = menuId;
				
				switch (action) {
				case 0x100404:
					event = ACT_MENU_CHANGED;
					menuSelection--;
					
					// Moving above the first item wraps to the last when menuWrap is set;
					// otherwise the selection stays at 0 and no event is sent. With 3 items,
					// selection 0 becomes 2 or stays 0.
					if (menuSelection < 0) {
						if (menuWrap) {
							menuSelection = menuSize - 1;
						} else {
							menuSelection = 0;
							event = -1;
						}
					}
					
					param2 = menuSelection;
					break;
				case 0x100900:
					event = ACT_MENU_CHANGED;
					menuSelection++;
					
					if (menuSelection >= menuSize) {
						if (menuWrap) {
							menuSelection = 0;
						} else {
							menuSelection = menuSize - 1;
							event = -1;
						}
					}
					
					param2 = menuSelection;
					break;
				case 0x104000:
				case 0x110020:
					event = ACT_MENU_SELECTED;
					param2 = menuSelection;
					break;
				case 0x108000:
					event = ACT_MENU_CANCELLED;
					break;
				}
			} else if (menuMode == 2) {
				param1 = textId;
				int flags = pageFlags();
				
				switch (action) {
				case 0x100404:
					if ((flags & 1) > 0) {
						pageIndex--;
						event = ACT_TEXT_LEFT;
					}
					break;
				case 0x100900:
				case 0x110020:
					// Only one forward step per call, since the next page's start is known only
					// after drawText has drawn the page just reached.
					if ((flags & 2) > 0 && pageChange) {
						pageIndex++;
						event = ACT_TEXT_RIGHT;
						pageChange = false;
					}
					break;
				case 0x108000:
					event = ACT_TEXT_OK;
					break;
				}
			}
			
			if (event >= 0) {
				onAction(event, param1, param2);
			}
		}
	}
	
	public void initMenu(int id, String[] items, BitmapFont font, int margin, boolean wrap) {
		menuId = id;
		menuItems = items;
		menuFont = font;
		menuWrap = wrap;
		menuSize = items.length;
		menuItemWidths = new int[menuSize];
		menuMaxWidth = 0;
		
		for (int i = menuSize; --i >= 0;) {
			int width = font.measure(items[i]);
			
			if (width > menuMaxWidth) {
				menuMaxWidth = width;
			}
			
			menuItemWidths[i] = width;
		}
		
		// Each line adds margin below the item, but the total drops the last margin: 3 items, font
		// height 10 and margin 4 give 14 per line and 38 overall.
		menuLineHeight = font.height + margin;
		menuHeight = menuLineHeight * menuSize - margin;
		menuSelection = 0;
		menuMode = 1;
	}
	
	public void closeMenu() {
		menuMode = 0;
	}

	public int[] getMenuItemBounds(int i) {
		int[] bounds = new int[4];
		// Shift binds looser than minus, so x is (menuMaxWidth - width) / 2, centring the item in
		// the widest one: 60 and 40 give 10. Coordinates are relative to the origin given to
		// drawMenu.
		bounds[0] = menuMaxWidth - menuItemWidths[i] >> 1;
		bounds[1] = menuLineHeight * i;
		bounds[2] = menuItemWidths[i];
		bounds[3] = menuFont.height;
		return bounds;
	}
	
	public void drawMenu(Graphics g, int x, int y) {
		x += menuMaxWidth >> 1;
		
		for (int i = 0; i < menuSize; i++, y += menuLineHeight) {
			menuFont.drawString(g, menuItems[i], x, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	protected void initText(int id, String text, int[] images, BitmapFont font, Sprite[] sprites, int width, int pageCount) {
		textId = id;
		this.text = text;
		// images is the output array for wrapText and becomes textCommands, so it must hold every
		// command.
		this.textCommands = wrapText(font, text, sprites, width, images);
		textFont = font;
		textSprites = sprites;
		pageIndex = 0;
		pageStarts = new int[pageCount];
		// Page 0 starts at index 1, since index 0 holds the total height. pageStarts needs one
		// entry more than the last page index, as drawText writes the entry after the current
		// page.
		pageStarts[0] = 1;
		menuMode = 2;
	}
	
	protected void drawText(Graphics g, int x, int y, int width, int height) {
		// Draws from the current page's start and records where the next page begins; renderText's
		// -1 at the end of the text makes pageFlags report no next page.
		setClip(x, y, width, height, pageStarts[pageIndex]);
		int index = renderText(g, textFont, text, textSprites, textCommands, 0);
		pageStarts[pageIndex + 1] = index;
	}
	
	protected int pageFlags() {
		int flags = 0;
		
		if (pageIndex > 0) {
			flags |= 1;
		}
		
		if (pageStarts[pageIndex + 1] > 0) {
			flags |= 2;
		}
		
		return flags;
	}
	
	// *************************************************************************
	// Text formatting
	// *************************************************************************
	
	public void setClip(int x, int y, int width, int height, int index) {
		// index is the command where renderText starts; a negative index draws from the first
		// command, passes over page breaks and stops below the clip.
		clipX = x; 
		clipY = y; 
		clipWidth = width; 
		clipHeight = height; 
		focusIndex = index;
	}
	
	public int renderText(Graphics g, BitmapFont font, String text, Sprite[] sprites, int[] commands, int yShift) {
		if (clipHeight <= 0) {
			clipHeight = commands[0];
		}
		
		int returnIndex = -1;
		int maxY = clipY + clipHeight;
		
		for (int i = focusIndex; i < commands.length;) {
			if (i <= 0) {
				i = 1;
			}
			
			int command = commands[i++];
			
			if (command < 0) {
				break;
			}
			
			// A page break ends a paged draw and returns the index just after it as the next page
			// start.
			if (command == 2) {
				if (focusIndex < 0) {
					continue;
				}

				if (i == focusIndex) {
					continue;
				}

				returnIndex = i;
				break;
			}
			
			int x = clipX + commands[i++];
			int y = clipY + commands[i++] + yShift;
			
			// The first command of a page is pulled up to clipY and every later one moves by the
			// same amount: a page starting at y 120 with clipY 20 gives yShift -120, so a
			// following line at 135 lands at 35.
			if (i == focusIndex + 3) {
				yShift = -(y - clipY);
				y += yShift;
			}
			
			if (focusIndex < 0 && y > maxY) {
				break;
			}
			
			switch (command) {
			case 0: // STRING
				int lineIndex = commands[i++];
				int lineLen = commands[i++];
				int height = y + font.height;
				
				if (height < clipY) {
					continue;
				}
				
				// In paged mode a line whose bottom passes the clip ends the page; i - 5 is the
				// start of this five-value command, so the next page begins with it.
				if (height > maxY && focusIndex >= 0) {
					returnIndex = i - 5;
					break;
				}
				
				font.drawSubstring(g, text, lineIndex, lineLen, x, y, Graphics.TOP | Graphics.LEFT);
				break;
			case 1: // SPRITE
				int spriteId = commands[i++];
				Sprite sprite = sprites[spriteId];
				height = y + sprite.height;
				
				if (height < clipY) {
					continue;
				}
				
				if (height >= maxY && focusIndex >= 0) {
					// A sprite command holds four values, so this points back to its start.
					returnIndex = i - 4;
					break;
				}
				
				sprite.drawAt(g, x, y);
				// drawAt narrows the clip to the sprite's cell, so the viewport clip is set back
				// for what follows.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				break;
			}
			
			if (returnIndex >= 0) {
				break;
			}
		}
		
		return returnIndex;
	}

	public String findAttribute(String text, String tag, int startIndex) {
		String value = null;
		// The tag counts only before the first '>' after startIndex. Its value runs from the next
		// '=' to the next ';': in "<spr=3;hal=2;>", tag "hal" gives "2". A value with no closing
		// ';' makes substring throw.
		int end = text.indexOf(">", startIndex);
		int index = text.indexOf(tag, startIndex);
		
		if (index >= 0 && index < end) {
			index = text.indexOf('=', index);
			value = text.substring(index + 1, text.indexOf(';', index));
		}
		
		return value;
	}
	
	public int findIntAttribute(String text, String tag, int startIndex) {
		int value = 0;
		String string = findAttribute(text, tag, startIndex);
		
		if (string != null) {
			value = Integer.parseInt(string);
		}
		
		return value;
	}
	
	// Lays the text out into output: [0] is the total height, followed by
	// {0, x, y, start, length} for text lines, {1, x, y, sprite} for sprites
	// and {2} for page breaks, terminated by -1.
	public int[] wrapText(BitmapFont font, String text, Sprite[] sprites, int pageWidth, int[] output) {
		int index = 1;
		char[] chars = text.toCharArray();
		boolean lineBroken = false;
		boolean breakFirst = false;
		boolean resetLine = false;
		// lineStart is the line's first character and runWidth its width so far; wordLen is the
		// last non-space character seen, and wordIndex and wordWidth record where and how wide the
		// line is if cut at the last finished word.
		int lineStart = 0;
		int nextLineStart = 0;
		int wordIndex = 0;
		int wordLen = 0;
		int wordWidth = 0;
		int paddingEnd = 0;
		int runWidth = 0;
		int lineLeft = 0;
		int lineTop = 0;
		int align = 0;
		boolean realignLeft = false;
		int wrapBottom = 0;
		int lineLimit = pageWidth;
		int commandCount = 0;
		// Commands built in one step are copied into output on the next pass, before the end
		// check, so the last line is written before the -1 terminator.
		int[] newCommands = new int[5];
		int i = 0;
		
		while (true) {
			if (lineBroken) {
				lineBroken = false;
				
				// Past the bottom of a wrapped sprite: restore the full line width
				if (realignLeft && lineTop + font.height > wrapBottom) {
					lineLeft = 0;
					lineLimit = pageWidth;
					realignLeft = false;
					lineTop = wrapBottom;
					resetLine = true;
					// At the end of the text the last line is laid out again at full width, unless
					// nothing is left of it.
					breakFirst &= lineStart >= chars.length;
					continue;
				}
				
				// No word finished on this line, so it is cut inside the word at the scan
				// position.
				if (wordIndex <= lineStart) {
					wordIndex = i - 1;
					nextLineStart = i;
				}
				
				int x;
				
				// Alignment uses the width up to the last fitted word: centred, lineLimit 100 and
				// wordWidth 60 put x at lineLeft + 20.
				switch (align) {
				case 1: // center
					x = lineLeft + (lineLimit - wordWidth >> 1);
					break;
				case 2: // right
					x = lineLeft + lineLimit - wordWidth;
					break;
				default:
					x = lineLeft;
					break;
				}
				
				commandCount = 5;
				newCommands[0] = 0; 
				newCommands[1] = x; 
				newCommands[2] = lineTop; 
				newCommands[3] = lineStart; 
				newCommands[4] = 1 + wordIndex - lineStart;
				lineStart = nextLineStart;
				int lineBottom = lineTop + font.height;
				
				if (lineBottom > paddingEnd) {
					paddingEnd = lineBottom;
				}
				
				lineTop += font.lineHeight;
				// resetLine rescans from the new lineStart, so characters measured after the cut
				// are measured again for the next line.
				resetLine = true;
				continue;
			}
			
			if (resetLine) {
				resetLine = false;
				i = lineStart;
				runWidth = 0;
				wordWidth = 0;
			}
			
			if (commandCount > 0) {
				for (int p = 0; p < commandCount; p++) {
					output[index++] = newCommands[p];
				}
				
				commandCount = 0;
			}

			if (breakFirst) {
				output[0] = paddingEnd;
				output[index] = -1;
				return output;
			}
			
			char current = chars[i];
			
			if (lineStart != i) {
				runWidth += font.spacing;
			}
			
			if (current == '<') {
				// Text before a tag is ended as its own line first; the rescan then starts at the
				// '<' on an empty line.
				if (lineStart < i) {
					lineBroken = true;
					nextLineStart = i;
					wordIndex = wordLen;
					wordWidth = runWidth;
					continue;
				}
				
				// The three characters after '<' name the tag, so each '<' needs at least three
				// more characters and a later '>'.
				String marker = new String(chars, i + 1, 3);
				
				// pag emits a page break, brk adds one line height, vsp adds its value, and hal
				// sets the alignment for later lines (1 centre, 2 right, else left).
				if (marker.equals("pag")) {
					commandCount = 1;
					newCommands[0] = 2;
				} else if (marker.equals("brk")) {
					lineTop += font.lineHeight;
				} else if (marker.equals("vsp")) {
					lineTop += findIntAttribute(text, "vsp", i);
				} else if (marker.equals("hal")) {
					align = findIntAttribute(text, "hal", i);
				} else if (marker.equals("spr")) {
					int spriteId = findIntAttribute(text, "spr", i);
					int halign = findIntAttribute(text, "hal", i);
					int padL = findIntAttribute(text, "hsp", i);
					int padU = findIntAttribute(text, "vsp", i);
					int topRegion = findIntAttribute(text, "wrp", i);
					Sprite sprite = sprites[spriteId];
					// hsp pads both sides and vsp above and below: a 20-wide sprite with hsp 2
					// takes 24.
					int spriteWidth = sprite.width + (padL << 1);
					int spriteHeight = sprite.height + (padU << 1);
					int x;
					
					switch (halign) {
					case 1: // center
						x = lineLeft + (lineLimit - spriteWidth >> 1);
						topRegion = 0;
						break;
					case 2: // right
						x = lineLeft + lineLimit - spriteWidth;
						break;
					default: // left
						x = lineLeft + padL;
						
						// With wrp 1 a left or right sprite lets text run beside it: the width
						// shrinks by spriteWidth, a left sprite also moves lineLeft past it, and
						// full width returns once a line would pass wrapBottom. A centred sprite
						// always takes the full width, pushing lineTop below it.
						if (topRegion == 1) {
							lineLeft = spriteWidth;
						}
						break;
					}
					
					int y = lineTop + padU;
					
					if (topRegion == 0) {
						lineTop += spriteHeight;
					} else {
						lineLimit = pageWidth - spriteWidth;
						realignLeft = true;
						wrapBottom = lineTop + spriteHeight;
					}
					
					int bottom = y + spriteHeight;
					
					if (bottom > paddingEnd) {
						paddingEnd = bottom;
					}
					
					commandCount = 4;
					newCommands[0] = 1;
					newCommands[1] = x;
					newCommands[2] = y;
					newCommands[3] = spriteId;
				}
				
				while (chars[i] != '>') {
					i++;
				}
				
				lineStart = i + 1;
			} else if (current == ' ') {
				// A space finishes the last word, so the line may be cut there at the width
				// measured before the space.
				if (wordIndex != wordLen) {
					wordIndex = wordLen;
					wordWidth = runWidth;
				}
				
				if (lineStart == i) {
					lineStart++;
				} else {
					runWidth += font.spaceWidth;
				}
			} else {
				wordLen = i;
				runWidth += font.charAdvance(current);
				
				if (runWidth > lineLimit) {
					lineBroken = true;
					resetLine = true;
					nextLineStart = wordIndex + 1;
				}
			}
			
			i++;
			
			// End of text forces out the final line with everything pending, and breakFirst then
			// ends the method.
			if (i >= chars.length) {
				lineBroken = true;
				breakFirst = true;
				wordIndex = wordLen;
				wordWidth = runWidth;
			}
		}
	}

	// *************************************************************************
	// Utilities
	// *************************************************************************

	public String replaceAllInt(String source, String needle, int number) {
		return replaceAll(source, needle, Integer.toString(number));
	}
	
	public String replaceAll(String source, String needle, String replacement) {
		do {
			// Each pass searches from the start again, so text a replacement produces is searched
			// too: replacing "aa" with "a" in "aaaa" takes three passes and leaves "a".
			int index = source.indexOf(needle);
			
			if (index >= 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(source.substring(0, index));
				buffer.append(replacement);
				buffer.append(source.substring(index + needle.length()));
				source = buffer.toString();
			} else {
				break;
			}
		} while (true);
		
		return source;
	}
	
	public abstract void onAction(int event, int param1, int param2);
	
	// Random int in [0; limit)
	public static int randomInt(int limit) {
		if (limit == 0) {
			return 0;
		}
		
		// Absolute value, then remainder: nextInt -7 with limit 5 gives 2.
		int value = random.nextInt();
		
		if (value < 0) {
			value = -value;
		}
		
		return value % limit;
	}

	public static int pickWeighted(int[] weights, int weightSum) {
		// Subtracts weights until r falls under one, so weightSum must equal the weights' total.
		// Weights {3, 1, 6}, sum 10, r 5: 5 passes 3 leaving 2, passes 1 leaving 1, and 1 < 6
		// picks index 2.
		int r = randomInt(weightSum);
		int i = 0;
		
		while (true) {
			int weight = weights[i];
			
			if (r < weight) {
				return i;
			}
			
			r -= weight;
			i++;
		}
	}
}
