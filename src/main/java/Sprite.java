/*
 * Draws one cell of a sprite-sheet image and animates it with a frame sequence and a separate
 * offset sequence, both stepped by elapsed time. init fixes the cell size and how many low bits of
 * a cell number give its column; setFrames and setSequence then install and restart the two
 * animations. update steps both timers and reports whether anything changed; draw places the
 * current cell at the position, or at the trail's current position while trailing, plus the
 * sequence offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public int layer;
	private Image image;
	public int width;
	public int height;
	private int columnBits;
	private int columnMask;
	public int posX;
	public int posY;
	public boolean visible;

	private byte[] frameMap;
	private int frameDelay;
	protected int frameTimer;
	protected int repeatCount;
	protected int frame;
	protected int offsetX;
	protected int offsetY;
	protected boolean done;

	private byte[] xSequence;
	private byte[] ySequence;
	private int sequenceDelay;
	protected int sequenceTimer;
	protected int sequenceRepeat;
	private int sequenceIndex;
	protected int sequenceDx;
	protected int sequenceDy;
	protected boolean sequenceDone;
	
	private Tween trail = new Tween();
	private boolean trailing;

	public void init(int layer, Image image, int frameWidth, int frameHeight, int columnBits) {
		this.layer = layer;
		this.image = image;
		width = frameWidth;
		height = frameHeight;
		this.columnBits = columnBits;

		// With columnBits 2 the mask is 3, so the low two bits of a cell number pick its column.
		columnMask = 0;
		for (int i = columnBits; --i >= 0;) {
			columnMask |= 1 << i;
		}

		visible = true;
		frameMap = null;
		done = true;
		setFrame(0);
		ySequence = null;
		xSequence = null;
		sequenceDone = true;
		setSequenceIndex(0);
		trailing = false;
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void setFrames(byte[] frameMap, int frameDelay) {
		this.frameMap = frameMap;
		this.frameDelay = frameDelay;
		restart(0);
	}
	
	public void setFrames(int[] frameMap, int frameDelay) {
		byte[] bytes = new byte[frameMap.length];
		
		for (int i = frameMap.length; --i >= 0;) {
			bytes[i] = (byte)frameMap[i];
		}
		
		setFrames(bytes, frameDelay);
	}

	public void restart(int repeatCount) {
		setFrame(0);
		frameTimer = 0;
		this.repeatCount = repeatCount;
		done = false;
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
		
		if (frameMap != null) {
			// The field keeps the index into frameMap; only the local value becomes the cell
			// number. Cell 6 with columnBits 2 is column 2, row 1, giving offsets of 2 × width and
			// 1 × height.
			frame = frameMap[frame];
		}
		
		int c = frame & columnMask;
		int r = frame >> columnBits;
		
		offsetX = c * width;
		offsetY = r * height;
	}
	
	public void setSequence(byte[] xSequence, byte[] ySequence, int sequenceDelay) {
		this.xSequence = xSequence;
		this.ySequence = ySequence;
		this.sequenceDelay = sequenceDelay;
		startSequence(0);
	}

	public void startSequence(int sequenceRepeat) {
		setSequenceIndex(0);
		sequenceTimer = 0;
		this.sequenceRepeat = sequenceRepeat;
		sequenceDone = false;
	}

	public void setSequenceIndex(int i) {
		sequenceIndex = i;
		
		if (xSequence == null) {
			sequenceDx = 0;
		} else {
			sequenceDx = xSequence[i];
		}
		
		if (ySequence == null) {
			sequenceDy = 0;
		} else {
			sequenceDy = ySequence[i];
		}
	}

	public boolean update(int elapsed) {
		boolean dirty = false;
		
		// A positive repeatCount counts plays and stops on the last frame: with 2, the first wrap
		// restarts and the second sets done; 0 loops for ever. Adding frameDelay to frameTimer
		// keeps the overshoot.
		if ((frameTimer -= elapsed) <= 0 && !done) {
			if (++frame >= frameMap.length) {
				if (repeatCount > 0) {
					if (--repeatCount == 0) {
						frame--;
						done = true;
					} else {
						frame = 0;
						dirty = true;
					}
				} else {
					frame = 0;
				}
			}

			frameTimer += frameDelay;
			setFrame(frame);
			dirty = true;
		}
		
		if ((sequenceTimer -= elapsed) <= 0 && !sequenceDone) {
			sequenceIndex++;
			
			int len = 0;
			if (xSequence != null) {
				len = xSequence.length;
			}
			// When both sequences are set, the y sequence's length bounds the index.
			if (ySequence != null) {
				len = ySequence.length;
			}
			
			if (sequenceIndex >= len) {
				if (sequenceRepeat > 0) {
					if (--sequenceRepeat == 0) {
						sequenceIndex--;
						sequenceDone = true;
					} else {
						sequenceIndex = 0;
						dirty = true;
					}
				} else {
					sequenceIndex = 0;
				}
			}

			sequenceTimer += sequenceDelay;
			setSequenceIndex(sequenceIndex);
			dirty = true;
		}
		
		if (trailing) {
			trail.update(elapsed);
			dirty = true;
		}
		
		return dirty;
	}
	
	public void draw(Graphics g) {
		int x = posX;
		int y = posY;
		
		if (trailing) {
			x = trail.currentX;
			y = trail.currentY;
		}
		
		drawAt(g, x + sequenceDx, y + sequenceDy);
	}
	
	public void drawAt(Graphics g, int x, int y) {
		if (!visible) {
			return;
		}
		
		// The clip limits drawing to one cell while the whole sheet is drawn shifted by the cell's
		// offset; the clip stays set for the caller.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
