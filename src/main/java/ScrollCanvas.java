import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows a vertically scrollable list of text and image entries.
 * Painting and key handling are driven by a background thread, and the
 * content is drawn into a double buffer.
 */
class ScrollCanvas extends Canvas implements Runnable
{
	/**
	 * Run state: initializing
	 */
	private static final int STATE_INI = -1;
	/**
	 * Run state: running
	 */
	private static final int STATE_RUN = 0;
	/**
	 * Run state: paused
	 */
	private static final int STATE_PAUSE = 2;
	/**
	 * Run state: shutdown
	 */
	private static final int STATE_EXIT = 3;
	/**
	 * Canvas height
	 */
	private final int h;
	/**
	 * Canvas width
	 */
	private final int w;
	/**
	 * Canvas update thread
	 */
	private Thread thread = null;
	/**
	 * Fonts selected by the font index of each text entry
	 */
	private Font font[];
	/**
	 * Double buffer for anti-flicker animation
	 */
	public Image buffer;
	/**
	 * Optional background image
	 */
	private Image bgdImage;
	/**
	 * Optional background color
	 */
	private int bgdColor;
	/**
	 * Run state
	 */
	private int state = STATE_INI;
	/**
	 * State before paused (used for resuming)
	 */
	private int stateOnPause = state;
	/**
	 * Current scroll offset
	 */
	private int ypos;
	/**
	 * Total height of all entries
	 */
	private int height;
	/**
	 * Scroller delta value
	 */
	private int delta;
	/**
	 * Optional background image pos
	 */
	private int bgdx, bgdy;
	/**
	 * Key code currently held down, 0 if none
	 */
	private int heldKey = 0;
	/**
	 * Array of text strings to be drawn
	 */
	String text[];
	/**
	 * Number of text array entries
	 */
	private int n_text;
	/**
	 * Array of image objects to be drawn
	 */
	Image image[]; // array of refs to actual image objects
	/**
	 * Image entry specifications: x, width, height, alignment
	 */
	private int[][] imageRect;
	/**
	 * Number of image array entries
	 */
	private int n_image;
	/**
	 * Array of TextEntry parameter specifications
	 */
	private int ent[][];
	/**
	 * Source rectangles (x, y, width, height) of the images, or null for the whole image
	 */
	int iEnt[][];
	/**
	 * Entry type of each item in draw order: 0 text, 1 image
	 */
	private int pos[];
	/**
	 * Flag telling whether the canvas has ever been painted or not.
	 */
	private boolean painted;

	private CluedoMIDlet midlet;

	/**
	 * Capacity is fixed at textCount texts and imageCount images. Width and height come from the
	 * buffer image.
	 */
	ScrollCanvas(CluedoMIDlet midlet, int textCount, int imageCount, int delta, Font[] font, Image bgdImage,
			int bgdColor, Image imagebuffer) {
		this.midlet = midlet;
		this.font = new Font[3];
		// Proportional face in small plain, medium plain and large bold, for font ids 0, 1 and 2.
		this.font[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.font[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.font[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		ypos = 0; // start it all up
		height = 0; // we don't know this yet either
		this.delta = delta;
		this.ent = new int[textCount][6];
		text = new String[textCount];
		iEnt = new int[imageCount][];
		n_text = textCount;
		imageRect = new int[imageCount][6];
		image = new Image[imageCount];
		n_image = imageCount;
		pos = new int[text.length + image.length];

		this.w = imagebuffer.getWidth();
		this.h = imagebuffer.getHeight();
		buffer = imagebuffer;
		this.bgdImage = bgdImage;
		this.bgdColor = bgdColor;

	}
	
	/**
	 * Empties the list for reuse and returns to initializing, so resume() starts the display
	 * again.
	 */
	public final void clear()
	{
		state = STATE_INI;
		int i;
		if (text != null)
			for (i = 0; i < text.length; i++)
				text[i] = null;
		if (image != null)
			for (i = 0; i < image.length; i++)
				image[i] = null;
		n_text = n_image = 0;
		
		ypos = height = 0;		
		
	}

	/**
	 * xoff is in 1/128ths of the width. align 2 centres the entry on xoff, 4 ends it at xoff, and
	 * any other value starts it there. Lines split at '\n'.
	 */
	public final void addText(String s, int xoff, int align, int fontId, int color)
	{
		int i;
		i = 0;
		char[] j = s.toCharArray();
		text[n_text] = s;
		ent[n_text][0] = fixedMul(xoff, w); // text entity x-offset in px
		ent[n_text][3] = align;            // text alignment
		ent[n_text][5] = color;            // 32-bit colour
		ent[n_text][4] = fontId;  // font index
		// compute string boundaries
		ent[n_text][1] = 0;
		int n = font[ent[n_text][4]].getHeight();
		ent[n_text][2] = 0;
		int m;
		m = text[n_text].indexOf('\n', i);
		while (m != -1) {
			int k = font[ent[n_text][4]].charsWidth(j, i, m - i);
			if (k > ent[n_text][1])
				ent[n_text][1] = k;   // entry width is the widest line
			// Height is one font height per line plus 2 px between lines. For example, three lines
			// of a 12 px font give 12*3 + 2*2 = 40.
			if (ent[n_text][2] != 0)
				ent[n_text][2] += 2;
			ent[n_text][2] += n;  // add up line height
			i = m + 1;  // next line starts after the newline
			// A trailing newline adds no empty line.
			if (i >= text[n_text].length())
				m = -1; // no more lines
			else
				m = text[n_text].indexOf('\n', i);
		}
		// This covers the text after the last newline, or the whole string if there is none. An
		// empty string gives zero height.
		if (i < text[n_text].length()) {
			int k = font[ent[n_text][4]].charsWidth(j, i, j.length - i);
			if (k > ent[n_text][1]) {
				ent[n_text][1] = k;
			}
			if (ent[n_text][2] != 0)
				ent[n_text][2] += 2;
			ent[n_text][2] += n;
		}
		// Every entry adds a 2 px gap. paint advances by the same amount, so the two must stay in
		// step.
		height += ent[n_text][2] + 2; // add entry to scroll height
		pos[n_text + n_image] = 0;
		++n_text;
	}

	/**
	 * rect is {x, y, width, height} of the part to draw. Null or any other length draws the whole
	 * image.
	 */
	public final void addImage(Image img, int xoff, int align, int[] rect) {
		image[n_image] = img;
		iEnt[n_image] = rect;
		imageRect[n_image][0] = fixedMul(xoff, w); // explicit image offset in
												// pixels
		// draw only a part of the image when a source rectangle is given
		if ((rect != null) && (rect.length == 4)) {
			imageRect[n_image][1] = rect[2]; // w
			imageRect[n_image][2] = rect[3]; // h
			imageRect[n_image][3] = align;
			height += imageRect[n_image][2] + 2;
		} else {
			iEnt[n_image] = null;
			imageRect[n_image][1] = image[n_image].getWidth(); // w
			imageRect[n_image][2] = image[n_image].getHeight(); // h
			imageRect[n_image][3] = align;
			height += imageRect[n_image][2] + 2; // update scroll height
		}
		pos[n_text + n_image] = 1;
		++n_image;
	}

	public void paint(Graphics g)
	{
		int i; // x
		int k; // entry width
		int l, n = 0; // item index, item position
		int o, p;
		int q = 0, t = 0; // text and image counters
		int[] j;  // x,w,h,alignment,...
		// Nothing is drawn unless running. painted then stays false, so run keeps asking for
		// repaints.
		if (!isShown() || state != STATE_RUN)
			return;
		Graphics gO = g;
		if (buffer != null)
			g = buffer.getGraphics();
		g.setColor(bgdColor);
		g.fillRect(0, 0, w, h + 1);
		if (bgdImage != null) {
			g.drawImage(bgdImage, bgdx, bgdy, Graphics.TOP | Graphics.LEFT);
		}
		for (l = 0; l < n_text + n_image; l++) {
			switch (pos[l]) {
			case 0:
				j = ent[q];
				break;
			case 1:
				j = imageRect[t];
				break;
			default:
				j = null;
				break;
			}
			i = j[0];
			k = j[1];
			if (j[3] == 2)
				i -= (k >> 1);
			else if (j[3] == 4)
				i -= k;
			// draw only items that are at least partly visible
			if (n + ypos < h && n + j[2] + ypos >= 0) {
				switch (pos[l]) {
				case 0:
					if ((text[q] != null) && (text[q].length() > 0)) {
						int position , position2;
						position2 = 0;
						o = 0;
						p = n;
						g.setColor(j[5]);
						g.setFont(font[j[4]]);
						char[] ss = text[q].toCharArray();
						position = text[q].indexOf('\n', position2);
						while (position != -1) {
							// Each line is aligned within the entry width k.
							if (j[3] == 2)
								o = (k - font[j[4]].charsWidth(ss, position2, position - position2)) >> 1;
							else if (j[3] == 4)
								o = k - font[j[4]].charsWidth(ss, position2, position - position2);
							g.drawChars(ss, position2, position - position2, i + o, p + ypos,
									Graphics.TOP | Graphics.LEFT);
							position2 = position + 1;
							if (position2 >= ss.length)
								position = -1;
							else {
								position = text[q].indexOf('\n', position2);
								p += font[j[4]].getHeight() + 2;
							}
						}
						if (position2 < ss.length) {
							if (j[3] == 2)
								o = (k - font[j[4]].charsWidth(ss, position2, ss.length - position2)) >> 1;
							else if (j[3] == 4)
								o = k - font[j[4]].charsWidth(ss, position2, ss.length - position2);
							g.drawChars(ss, position2, ss.length - position2, i + o, p + ypos,
									Graphics.TOP | Graphics.LEFT);
						}
					}
					break;
				case 1:
					if (image[t] != null) {
						if (iEnt[t] == null) {
							g.drawImage(image[t], i, n + ypos, Graphics.TOP | Graphics.LEFT);
						} else {
							// clip to the source rectangle, kept within the canvas
							int r, s;
							// Clips to the source rectangle at its screen place, cut at the left
							// and top edges and at the canvas bottom.
							if (i > 0) {
								r = i;
								s = iEnt[t][2];
							} else {
								r = 0;
								s = i + iEnt[t][2];
							}
							int u;
							int v;
							if (n + ypos > 0) {
								u = n + ypos;
								v = (u + iEnt[t][3] < h) ? iEnt[t][3] : (h - u);
							} else {
								u = 0;
								v = n + ypos + iEnt[t][3];
							}
							g.setClip(r, u, s, v);
							// Shifting by the source origin puts the chosen region at (i, n +
							// ypos).
							g.drawImage(image[t], i - iEnt[t][0], n + ypos - iEnt[t][1],
									Graphics.TOP | Graphics.LEFT);
							// Reset, or later items and the arrows would be clipped too.
							g.setClip(0, 0, w, h);
						}
					}
					break;
				default:
					break;
				}
			}
			n += j[2] + 2;
			switch (pos[l]) {
			case 0:
				++q;
				break;
			case 1:
				++t;
				break;
			default:
				break;
			}
		}
		// scroll arrows
		if (height > h) {
			// Down arrow unless already at the end. Up arrow whenever scrolled down from the top.
			if (ypos != h - height) {
				g.translate(w >> 1, h - 6);
				g.setColor(0xFFFFFF);
				g.drawLine(-4, 0, 4, 0);
				g.drawLine(-4, 1, 4, 1);
				g.drawLine(-3, 2, 3, 2);
				g.drawLine(-2, 3, 2, 3);
				g.drawLine(-1, 4, 1, 4);
				g.drawLine(0, 5, 0, 5);
				g.setColor(0x000000);
				g.drawLine(-3, 1, 3, 1);
				g.drawLine(-2, 2, 2, 2);
				g.drawLine(-1, 3, 1, 3);
				g.drawLine(0, 4, 0, 4);
				// Undoes whatever translation is in effect.
				g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
			}
			if (ypos < 0) {
				g.setColor(0x000000);
				g.translate(w >> 1, 6);
				g.setColor(0xFFFFFF);
				g.drawLine(-4, 0, 4, 0);
				g.drawLine(-4, -1, 4, -1);
				g.drawLine(-3, -2, 3, -2);
				g.drawLine(-2, -3, 2, -3);
				g.drawLine(-1, -4, 1, -4);
				g.drawLine(0, -5, 0, -5);
				g.setColor(0x000000);
				g.drawLine(-3, -1, 3, -1);
				g.drawLine(-2, -2, 2, -2);
				g.drawLine(-1, -3, 1, -3);
				g.drawLine(0, -4, 0, -4);
				g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
			}
		}
		if (g != gO)
			gO.drawImage(buffer, 0, 0, 0);
		if (!painted)
			painted = true;
	}

	public void run() {
		// Loops only while initializing or running. pause() ends the thread, and start() or
		// resume() makes a new one.
		while (state < STATE_PAUSE) {
			if (state == STATE_RUN) {
				if (heldKey != 0) {
					// Tries the raw key code (number keys) first, then its game action (arrows).
					// Repaints only when the offset moved. A held key scrolls on every pass.
					if (!scroll(heldKey)) {
						if (scroll(getGameAction(heldKey))) {
							repaint();
							serviceRepaints();
						}
					} else {
						repaint();
						serviceRepaints();
					}
				}
			}
			// If the canvas has not been painted yet, force a repaint.
			if (!painted) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Returns x * y / 128, rounded down, computed as 16xy shifted right by 11. For example, x = 64
	 * and w = 176 give 88. The int cast comes before the last shift, so 16xy must fit in an int.
	 */
	private final int fixedMul(long x, long y) {
		return (int) ((((16L * (x << 11)) >> 11) * (y << 11)) >> 11) >> 11;
	}

	public final void start() {
		boolean firstRun = false;
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			thread.setPriority(Thread.NORM_PRIORITY);
			firstRun = true;
		}
		// The state is set before the thread starts, because run exits at once when the state is
		// paused or later.
		if (state == STATE_PAUSE) {
			state = stateOnPause;
		} else {
			state = STATE_RUN;
		}
		if (firstRun)
			thread.start();
	}

	public final void pause() {
		if (state != STATE_EXIT && state != STATE_PAUSE) {
			// Saved only on the first pause, so a repeated call cannot store the paused state.
			stateOnPause = state;
			state = STATE_PAUSE;
		}
	}

	public final void resume() {
		// Acts only after construction or clear(). painted is reset so run repaints until paint
		// succeeds.
		if (state == STATE_INI) {
			state = STATE_RUN;
			if (thread == null || !thread.isAlive()) {
				thread = new Thread(this);
				thread.setPriority(Thread.NORM_PRIORITY);
				thread.start();
			}
			painted = false;
			repaint();
			serviceRepaints();
		}
	}

	protected final void keyPressed(int keyCode) {
		// Only the last pressed key is kept. Releasing any key stops scrolling.
		heldKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		heldKey = 0;
	}

	protected final boolean scroll(int keyCode) {
		boolean request = true;
		int oldypos = ypos;
		if (state != STATE_RUN)
			return request;
		// No scrolling when everything fits. ypos is kept between h - height and 0.
		if (height > h) {
			switch (keyCode) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				ypos += delta;
				if (ypos > 0)
					ypos = 0;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				ypos -= delta;
				if (height + ypos < h)
					ypos = h - height;
				break;
			default:
				request = false;
				break;
			}
			if (request) {
				// Already at the limit, so no repaint is needed.
				if (oldypos == ypos)
					request = false;
			}
		}
		return request;
	}

	/**
	 * Hides caused by this MIDlet's own screens are ignored. Any other hide pauses the game and
	 * menu, saves the current screen and turns the loading form into a paused notice with a resume
	 * command.
	 */
	protected void hideNotify() {
		if (midlet.paused || midlet.menuScreen.isShown() || midlet.game.isShown()
				|| midlet.loadingForm.isShown() || isShown()){
			return;
		}
		if (midlet.game.nameForm != null && midlet.game.nameForm.isShown() 
				|| midlet.timeoutAlert != null && midlet.timeoutAlert.isShown()) {
			return;
		}
		midlet.game.running = false;
		midlet.menuScreen.pause();
		this.pause();
		midlet.paused = true;
		midlet.game.pausedAt = System.currentTimeMillis();
		midlet.savedDisplayable = this;
		midlet.loadingForm.reset();
		midlet.loadingForm.delete(0);
		midlet.loadingForm.append(CluedoMIDlet.strings[130]);
		midlet.loadingForm.addCommand(midlet.resumeCommand);
	}

	protected void showNotify() {
		// While paused, a return to this canvas shows the paused form instead.
		if (midlet.paused) {
			midlet.display.setCurrent(midlet.loadingForm);
		}
	}
}
