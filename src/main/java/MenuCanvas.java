import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuCanvas extends Canvas implements Runnable {

	// Item types
	static final int ITEM_TITLE=-2;
	static final int ITEM_HEADER=-1;
	/**
	 * Only items of this type can be selected.
	 */
	static final int ITEM_ENABLED=0;

	private CluedoMIDlet midlet;

	private Thread thread = null;

	private Font normalFont;
	private int normalFontHeight;
	private Font boldFont;
	private int boldFontHeight;
	private int textColor, selectedColor, headerColor, titleColor;

	// The backbuffer
	Image backBuffer;

	// Screen width and height
	private final int width, height;

	// The state of the thread:
	// -1 for just started, 0 for main, 2 for paused, 3 for destroyed
	private int state=-1, savedState=state;

	// Is the menu bigger than the screen
	private boolean scrolling;

	// The offset of the scrolling text
	private int scrollOffset;

	// Position of the lines
	private int itemCount;
	private int contentHeight;

	// The currently selected item
	private int selectedIndex;

	// The currently shown menu
	private int menuId;

	// The positions etc. for the lines
	// 0: item x
	// 1: item y
	// 2: item width
	// 3: item height
	// 4: item type
	// 5: item alignment
	// 6: item subtext alignment
	// 7: item image alignment
	private int[][] itemLayout;
	private String[] itemTexts;
	private String[] itemSubtexts;

	private Image[] itemImages;
	private int[][] itemImageClips;

	// The pointer
	private Image pointerImage;

	// The background image and color
	private Image backgroundImage;
	private int backgroundColor;
	private int backgroundX, backgroundY;

	// The size and position of a clip
	int clipRect[] = new int[4];

	// Has the screen been painted
	boolean painted;

	
	// Create an empty menu with all the parameters
	MenuCanvas(CluedoMIDlet midlet,
			int numTexts,
			int textColor, int selectedColor, int headerColor, int titleColor,
			Image backgroundImage, int backgroundColor,
			Image pointerImage) {
		this.midlet=midlet;

		itemLayout=new int[numTexts][8];
		itemTexts=new String[numTexts];
		itemSubtexts=new String[numTexts];
		itemImages=new Image[numTexts];
		itemImageClips=new int[numTexts][];
		itemCount=numTexts;

		normalFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		normalFontHeight=normalFont.getHeight();
		boldFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		boldFontHeight=boldFont.getHeight();

		this.textColor=textColor;
		this.selectedColor=selectedColor;
		this.headerColor=headerColor;
		this.titleColor=titleColor;

		// The size is read once; the back buffer and all clipping use these values.
		width=getWidth();
		height=getHeight();
		backBuffer=Image.createImage(width, height);

		this.backgroundImage=backgroundImage;
		this.backgroundColor=backgroundColor;
		this.pointerImage=pointerImage;
	} // End of MenuCanvas()


	// Clear all the items in the menu
	public final void clearItems() {
		int i;

		// Change state to not running
		state=-1;

		for (i=0; i<itemTexts.length; i++) {
			itemTexts[i]=null;
			itemSubtexts[i]=null;
			itemImages[i]=null;
			itemImageClips[i]=null;
		} // End of for
		itemCount=0;
		contentHeight=0;
		selectedIndex=0;
		scrolling=false;
	} // End of clearItems()


	// Set the current menu
	public final void setMenu(int newId, boolean centered) {
		if (contentHeight>height) {
			scrolling=true;
			// Center the selected item on the screen
			if (centered) {
				// Puts the selected item's top half a text line above the screen middle: height
				// 208 and font height 16 give 96 minus the item's y. This reads selectedIndex and
				// contentHeight, so the items and the selection must be set before this call.
				scrollOffset=(height-normalFontHeight)>>1;
				scrollOffset-=itemLayout[selectedIndex][1];
			} else {
				scrollOffset=0;
			} // End of if
		} else {
			if (centered) {
				scrollOffset=(height-contentHeight)>>1;
			} else {
				scrollOffset=0;
			} // End of if
		} // End of if
		menuId=newId;
		painted=false;
	} // End of setMenu();


	// Add an item to the menu
	public final void addItem(String text, int relativeX, int alignment, int itemType, String subText, int subTextAlignment, Image image, int imageAlignment, int[] imageClip) {
		// More calls than numTexts since the last clearItems() throw
		// ArrayIndexOutOfBoundsException.
		itemTexts[itemCount]=text;

		// Alignment codes used by paint are 1 left, 2 center and 4 right, not the Graphics anchor
		// constants.
		itemLayout[itemCount][5]=alignment;
		itemLayout[itemCount][0]=fixedMul(relativeX, width);

		itemLayout[itemCount][4]=itemType;

		itemSubtexts[itemCount]=subText;
		itemLayout[itemCount][6]=subTextAlignment;

		itemImages[itemCount]=image;
		itemLayout[itemCount][7]=imageAlignment;

		// A clip is {x, y, width, height} inside the image. Arrays of any other length mean the
		// whole image is drawn.
		if (imageClip!=null && imageClip.length==4) {
			itemImageClips[itemCount]=imageClip;
		} else {
			itemImageClips[itemCount]=null;
		} // End of if


		// Set this item's y
		if (itemCount>0) {
			// Items are stacked with a 2-pixel gap, and the first starts at y 0.
			itemLayout[itemCount][1]=contentHeight+2;
		} else {
			itemLayout[itemCount][1]=0;
		} // End of if

		// Set this item's width
		if (itemTexts[itemCount]==null) {
			itemLayout[itemCount][2]=0;
		} else if (itemLayout[itemCount][4]==ITEM_TITLE) {
			itemLayout[itemCount][2]=boldFont.stringWidth(itemTexts[itemCount]);
		} else {
			itemLayout[itemCount][2]=normalFont.stringWidth(itemTexts[itemCount]);
		}

		// Set this item's height
		if (itemImageClips[itemCount]!=null) {
			itemLayout[itemCount][3]=itemImageClips[itemCount][3];
		} else if (itemImages[itemCount]!=null) {
			itemLayout[itemCount][3]=itemImages[itemCount].getHeight();
		} else {
			itemLayout[itemCount][3]=0;
		} // End of if
		// An item with text or subtext is at least one font line tall, bold for titles, even when
		// its image is shorter or absent.
		if (itemTexts[itemCount]!=null || itemSubtexts[itemCount]!=null) {
			// Set the item height to the largest between the text height and the item height
			if (itemLayout[itemCount][4]==ITEM_TITLE && itemLayout[itemCount][3]<boldFontHeight) {
				itemLayout[itemCount][3]=boldFontHeight;
			} else if (itemLayout[itemCount][3]<normalFontHeight) {
				itemLayout[itemCount][3]=normalFontHeight;
			}
		} // End of if

		// Set this item's bottom y
		contentHeight=itemLayout[itemCount][1]+itemLayout[itemCount][3];

		// Increase the count
		itemCount++;
	} // End of addItem()


	// Draw the screen
	public void paint(Graphics g) {
		int i;
		int x, y, cx, ch, k;

		if (isShown() && state==0) {
			Graphics originalG=g;

			if (backBuffer!=null) {
				g=backBuffer.getGraphics();
			} // End of if

			// Set the background
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height+1);
			if (backgroundImage!=null) {
				g.drawImage(backgroundImage, backgroundX, backgroundY, Graphics.TOP|Graphics.LEFT);
			} // End of if

			// For each item
			for (i=0; i<itemCount; i++) {
				// Check if the item is visible
				if (itemLayout[i][1]+scrollOffset>=height || itemLayout[i][1]+itemLayout[i][3]+scrollOffset<0) {
					continue;
				} // End of if

				// Set the color
				Font currentFont=normalFont;
				if (itemLayout[i][4]==ITEM_HEADER) {
					g.setColor(headerColor);
				} else if (itemLayout[i][4]==ITEM_TITLE) {
					g.setColor(titleColor);
					currentFont=boldFont;
				} else if (i==selectedIndex && state==0) {
					g.setColor(selectedColor);
				} else {
					g.setColor(textColor);
				} // End of if
				g.setFont(currentFont);

				// Get the positions
				x=itemLayout[i][0];
				y=itemLayout[i][1];
				k=itemLayout[i][2];
				ch=itemLayout[i][3];

				// Do some prework on the positions
				if (itemSubtexts[i]!=null) {
					k+=currentFont.stringWidth(itemSubtexts[i])+1;
				}
				if (itemImages[i]!=null) {
					if (itemImageClips[i]==null) {
						k+=itemImages[i].getWidth()+1;
					} else {
						k+=itemImageClips[i][2]+1;
					}
				}
				// Alignment: 2 is center, 4 is right
				if (itemLayout[i][5]==2) {
					x-=(k)>>1;
				} else if (itemLayout[i][5]==4) {
					x-=k;
				} // End of if

				// Draw the item
				cx=x;

				// Draw the image if its alignment is left
				if (itemImages[i]!=null && itemLayout[i][7]==1) {
					if (itemImageClips[i]==null) {
						g.drawImage(itemImages[i], cx, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
						cx+=itemImages[i].getWidth()+1;
					} else {
						setClipRect(cx, y+scrollOffset, itemImageClips[i][2], itemImageClips[i][3]);
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
						g.drawImage(itemImages[i], cx-itemImageClips[i][0], y+scrollOffset-itemImageClips[i][1], Graphics.TOP|Graphics.LEFT);
						g.setClip(0, 0, width, height);
						cx+=itemImageClips[i][2]+1;
					}
				} // End of if

				// Draw the subtext if its alignment is left
				if (itemSubtexts[i]!=null && itemLayout[i][6]==1) {
					char[] text=itemSubtexts[i].toCharArray();
					if (i==selectedIndex) {
						g.setColor(textColor);
						k=cx;
						for (int l=0; l<text.length; l++) {
							if (text[l]=='\n') {
								continue;
							}
							k+=currentFont.charWidth(text[l]);
						}
						g.setColor(selectedColor);
					}
					k=cx;
					for (int l=0; l<text.length; l++) {
						if (text[l]=='\n') {
							continue;
						}
						g.drawChar(text[l], k, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
						k+=currentFont.charWidth(text[l]);
					}
					cx=k+1;
				} // End of if

				// Draw the subtext if its alignment is center
				if (itemSubtexts[i]!=null && itemLayout[i][6]==2) {
					char[] text=itemSubtexts[i].toCharArray();
					if (i==selectedIndex) {
						g.setColor(textColor);
						k=cx;
						for (int l=0; l<text.length; l++) {
							if (text[l]=='\n') {
								continue;
							}
							g.drawChar(text[l], k-1, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
							g.drawChar(text[l], k+1, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
							g.drawChar(text[l], k, y+scrollOffset-1, Graphics.TOP|Graphics.LEFT);
							g.drawChar(text[l], k, y+scrollOffset+1, Graphics.TOP|Graphics.LEFT);
							k+=currentFont.charWidth(text[l]);
						}
						g.setColor(selectedColor);
					}
					k=cx;
					for (int l=0; l<text.length; l++) {
						if (text[l]=='\n') {
							continue;
						}
						g.drawChar(text[l], k, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
						k+=currentFont.charWidth(text[l]);
					}
				} // End of if

				// Draw the image if its alignment is center
				if (itemImages[i]!=null && itemLayout[i][7]==2) {
					if (itemImageClips[i]==null) {
						g.drawImage(itemImages[i], cx, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
					} else {
						setClipRect(cx, y+scrollOffset, itemImageClips[i][2], itemImageClips[i][3]);
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
						g.drawImage(itemImages[i], cx-itemImageClips[i][0], y+scrollOffset-itemImageClips[i][1], Graphics.TOP|Graphics.LEFT);
						g.setClip(0, 0, width, height);
					} // End of if
				} // End of if

				// Draw the the text
				if (itemTexts[i]!=null) {
					char[] text=itemTexts[i].toCharArray();
					if (i==selectedIndex) {
						g.setColor(textColor);
						k=cx;
						for (int l=0; l<text.length; l++) {
							if (text[l]=='\n') {
								continue;
							}
							k+=currentFont.charWidth(text[l]);
						}
						g.setColor(selectedColor);
					}
					k=cx;
					for (int l=0; l<text.length; l++) {
						if (text[l]=='\n') {
							continue;
						}
						g.drawChar(text[l], k, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
						k+=currentFont.charWidth(text[l]);
					}
					cx=k+1;
				} // End of if

				// Draw the subtext if its alignment is right
				if (itemSubtexts[i]!=null && itemLayout[i][6]==4) {
					char[] text=itemSubtexts[i].toCharArray();
					if (i==selectedIndex) {
						g.setColor(textColor);
						k=cx;
						for (int l=0; l<text.length; l++) {
							if (text[l]=='\n') {
								continue;
							}
							k+=currentFont.charWidth(text[l]);
						}
						g.setColor(selectedColor);
					}
					k=cx;
					for (int l=0; l<text.length; l++) {
						if (text[l]=='\n') {
							continue;
						}
						g.drawChar(text[l], k, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
						k+=currentFont.charWidth(text[l]);
					}
					cx=k+1;
				} // End of if

				// Draw the image if its alignment is right
				if (itemImages[i]!=null && itemLayout[i][7]==4) {
					if (itemImageClips[i]==null) {
						g.drawImage(itemImages[i], cx, y+scrollOffset, Graphics.TOP|Graphics.LEFT);
					} else {
						setClipRect(cx, y+scrollOffset, itemImageClips[i][2], itemImageClips[i][3]);
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
						g.drawImage(itemImages[i], cx-itemImageClips[i][0], y+scrollOffset-itemImageClips[i][1], Graphics.TOP|Graphics.LEFT);
						g.setClip(0, 0, width, height);
					} // End of if
				} // End of if

				// Draw the pointer
				if (i==selectedIndex) {
					g.setColor(textColor);
					if (pointerImage!=null) {
						// The pointer is an 18x18 cell placed 4 pixels left of the item's anchor
						// and centred on one normal text line. The clip hides any part of the
						// image outside that cell.
						setClipRect(x-4-18, y+scrollOffset+(normalFontHeight>>1)-9, 18, 18);
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
						g.drawImage(pointerImage, x-4-18, y+scrollOffset+(normalFontHeight>>1)-9, Graphics.TOP|Graphics.LEFT);
						g.setClip(0, 0, width, height);
					} // End of if
				} // End of if
			} // End of for

			// Show the backbuffer
			if (g!=originalG) {
				originalG.drawImage(backBuffer, 0, 0, 0);
			} // End of if

			// Once this is set, the loop in run() stops repainting until painted is cleared again.
			if (!painted) {
				painted=true;
			} // End of if
		} // End of if
	} // End of paint()


	// Set the size and position of a clip
	void setClipRect(int x, int y, int w, int h) {
		// Trims the clip at the left, top and bottom screen edges. x=-5 with w=18 gives x 0 and
		// width 13; y=200 with h=18 on a 208-pixel screen gives height 8. The right edge is not
		// trimmed.
		if (x>0) {
			clipRect[0]=x;
			clipRect[2]=w;
		} else {
			clipRect[0]=0;
			clipRect[2]=x+w;
		} // End of if

		if (y>0) {
			clipRect[1]=y;
			if (clipRect[1]+h<height) {
				clipRect[3]=h;
			} else {
				clipRect[3]=height-clipRect[1];
			} // End of if
		} else {
			clipRect[1]=0;
			clipRect[3]=y+h;
		} // End of if
	} // End of setClipRect()


	// Event thread
	public void run() {
		// Runs while state is -1 or 0. Pause (2) or destroy (3) ends the loop, and resume() starts
		// a new thread. It repaints only after setMenu or moveSelection has cleared painted.
		while (state<2) {
			// Repaint the screen
			if (!painted) {
				repaint();
				serviceRepaints();
			} // End of if

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		} // End of while
	} // End of run()


	// Fixed point multiplication
	private final int fixedMul(long a, long b) {
		// Works out to a*b/128, so relativeX is a fraction of the width in 128ths: 64 on a
		// 176-pixel screen gives 88. The product 16*a*b is narrowed to int before the last shift,
		// so it must fit in an int.
		return (int)((((16l*(a<<11))>>11)*(b<<11))>>11)>>11;
	} // End of fixedMul()


	// Open the menu
	public final void open() {
		// Acts only from state -1, that is after construction or clearItems(). Otherwise it only
		// flushes pending repaints.
		if (state==-1) {
			state=0;
			if (thread==null || !thread.isAlive()) {
				thread=new Thread(this);
				thread.setPriority(Thread.NORM_PRIORITY);
				thread.start();
			} // End of if
			// Repaint the screen
			repaint();
		} // End of if

		// Repaint the screen
		serviceRepaints();
	} // End of open()


	// Resume the thread
	public final void resume() {
		boolean startThread=false;
		if (thread==null || !thread.isAlive()) {
			thread=new Thread(this);
			thread.setPriority(Thread.NORM_PRIORITY);
			startThread=true;
		} // End of if

		// Start the event thread
		if (state==2) {
			state=savedState;
		} else {
			state=0;
		} // End of if

		// Start the thread
		if (startThread) {
			thread.start();
		} // End of if
	} // End of resume()


	// Pause the thread
	public final void pause() {
		// Skipping when already paused keeps savedState from being overwritten with 2, so resume()
		// returns to the state from before the first pause.
		if (state!=3 && state!=2) {
			savedState=state;
			state=2;
		} // End of if
	} // End of pause()


	// Handle key pressed
	protected final void keyPressed(int keyCode) {
		// Raw key codes such as the number keys are tried first, and game actions only when
		// nothing matched. handleKey returns true while the menu is not running, so the key is
		// then swallowed without the second try.
		if (!handleKey(keyCode)) {
			handleKey(getGameAction(keyCode));
		}
	} // End of keyPressed()


	// Handle key repeated
	protected final void keyRepeated(int keyCode) {
		if (!handleKey(keyCode)) {
			handleKey(getGameAction(keyCode));
		}
	} // End of keyRepeated()


	// Set the image of an item
	public final void setItemImage(int index, Image image, int[] imageClip) {
		itemImages[index]=image;
		if (imageClip!=null && imageClip.length==4) {
			itemImageClips[index]=imageClip;
		} else {
			itemImageClips[index]=null;
		} // End of if
		repaint();
		serviceRepaints();
	} // End of setItemImage()


	// Call MIDlet
	public final void activateSelected() {
		midlet.onMenuItem(menuId, selectedIndex, itemTexts[selectedIndex], itemSubtexts[selectedIndex], itemImages[selectedIndex]);
	} // End of activateSelected()
	
	
	// Move the current selection
	public final boolean moveSelection(int direction) {
		int oldIndex=selectedIndex;
		int newIndex=selectedIndex+direction;
		
		// Tries each index at most once, wrapping at both ends and skipping headers and titles. If
		// no other item is enabled, the selection stays and false is returned.
		for (int i=0; i<itemCount; i++) {
			if (newIndex<0) {
				newIndex=itemCount-1;
			} // End of if
			if (newIndex>=itemCount) {
				newIndex=0;
			} // End of if
			
			// Check if the new item can be selected
			if (itemLayout[newIndex][4]==ITEM_ENABLED) {
				selectedIndex=newIndex;
				break;
			} // End of if
			newIndex=newIndex+direction;
		} // End for
		
		if (selectedIndex!=oldIndex) {
			// Scroll the menu by the distance between the items
			if ((selectedIndex<oldIndex && direction<0) || (selectedIndex>oldIndex && direction>0)) {
				if (scrolling) {
					scrollOffset+=itemLayout[oldIndex][1]-itemLayout[selectedIndex][1];
				} // End of if
			} else {
				if (scrolling) {
					scrollOffset-=itemLayout[selectedIndex][1]-itemLayout[oldIndex][1];
				} // End of if
			} // End of if
			painted=false;
			repaint();
			serviceRepaints();
			return true;
		} else {
			return false;
		} // End of if
	} // End of moveSelection()
	
	
	
	// Handle a key
	protected final boolean handleKey(int keyCode) {
		// Call logic for this key
		if (state!=0) {
			return true;
		} // End of if

		boolean ok;

		ok=true;
		switch (keyCode) {
		case KEY_NUM2:
		case UP:
			moveSelection(-1);
			break;

		case KEY_NUM8:
		case DOWN:
			moveSelection(1);
			break;

		case KEY_NUM5:
		case FIRE:
			activateSelected();
			break;

		default:
			ok=false;
			break;
		} // End of switch

		return ok;
	} // End of handleKey()


	// Select the first item in the menu
	public final void selectFirst() {
		selectedIndex=0;
		// The search starts at index 1 and reaches index 0 last, so index 0 is picked only if no
		// later item is enabled.
		moveSelection(1);
	} // End of selectFirst()
	

	// Get the current menu id
	public final int getMenuId() {
		return menuId;
	} // End of getMenuId()
	
	
	// The MIDlet is paused
	protected void hideNotify() {
		// Returns when the hide is a switch to one of the app's own screens, or when the menu is
		// still shown. Only other hides are treated as the app going to the background.
		if (midlet.paused || midlet.textForm.isShown() || midlet.game.isShown() || midlet.loadingForm.isShown() || isShown()) {
			return;
		} // End of if
		if (midlet.game.nameForm!=null && midlet.game.nameForm.isShown()) {
			return;
		} // End of if
		if (midlet.timeoutAlert!=null && midlet.timeoutAlert.isShown()) {
			return;
		} // End of if

		// Pause the game
		midlet.game.running=false;
		pause();
		
		midlet.textForm.pause();
		midlet.paused=true;
		midlet.game.pausedAt=System.currentTimeMillis();
		
		// Kept so the screen that was current can be restored on resume.
		midlet.savedDisplayable=this;

		// Clear the loading screen and add the paused text
		midlet.loadingForm.reset();
		// Form.delete(0) throws on an empty form, so the loading form must hold an item when this
		// runs.
		midlet.loadingForm.delete(0);
		midlet.loadingForm.append(CluedoMIDlet.strings[130]);
		midlet.loadingForm.addCommand(midlet.resumeCommand);
	} // End of hideNotify()


	// The MIDlet was resumed
	protected void showNotify() {
		// Resume from pause
		if (midlet.paused) {
			// While paused, showing the menu switches straight to the paused screen instead.
			midlet.display.setCurrent(midlet.loadingForm);
		} // End of if
	} // End of showNotify()

} // End of class MenuCanvas
