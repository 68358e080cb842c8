import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Loads the board data and the text resources and deals the cards for a new
 * game.
 */
public class BoardLoader extends Random {

	/**
	 * Sized 9 like descriptions, one entry per room. Rooms no player holds get the placeholder
	 * text.
	 */
	String[] names; //what a search finds in each room
	String[] holderNames;
	String[] weaponNames;
	String[] alibiNames;
	String[] clearRoomNames;
	String[] descriptions;
	String[] holderDescriptions;
	String[] weaponDescriptions;
	String[] alibiDescriptions;
	String[] clearRoomDescriptions;
	int[] alibiPartners; // linked player for each seat, -1 where there is none
	int[] clearRooms; //indices of the 6 rooms drawn from 9
	int randomBit; //random bit
	int[][] assignments; //room [0] and weapon [1] index for each of the 6 players
	GameScreen game;
	
	Image paperImage;
	Image tokenImage;
	Image background;
	Image diceImage;
	Image iconImage;
	Image solvedImage;
	
	int[][] roomRects;
	int[][] playerRects;
	int[][] tileRects;
	int[][] markerRects;
	int[] bagRect;
	InputStream input;
	DataInputStream dataIn;
	public static byte[][][] routes;
	public static short[][][] pathPositions;
	public static final int[][] cursorPositions = new int[][] {
		{179,20},{182, 87}, {178,141}, {173,199}, {101,35}, {100,186}, {20, 22}, {27, 105}, {24, 189}
	};
	public static short[][] cellPositions;
	
	public BoardLoader(GameScreen game) {
		roomRects = new int[][] {
		{163, 1, 54, 54}, {163, 73, 54, 45}, {154, 127, 63, 45}, {154, 190, 63, 37}, 
		{73, 1, 72, 72}, {82, 163, 54, 63}, {1, 1, 54, 64}, {1, 82, 71, 63}, 
		{1, 172, 63, 56}
	};
		playerRects = new int[][] {
		{0, 45, 31, 39}, {31, 45, 31, 39}, {62, 45, 31, 39}, {93, 45, 31, 39}, 
		{124, 45, 31, 39}, {155, 45, 31, 39}
	};
		tileRects = new int[][] {
		{0, 0, 31, 45}, {31, 0, 31, 45}, {62, 0, 31, 45}, {93, 0, 31, 45}, {124, 0, 31, 45}, {155, 0, 31, 45}
	};
		markerRects = new int[][] {
		{54, 0, 9, 9}, {63, 0, 9, 9}
	};
		bagRect = new int[] {
		18, 0, 18, 18
	};
		input = null;
		dataIn = null;
		this.game = game;
		
		names = new String[9];
		holderNames = new String[6];
		weaponNames = new String[6];
		alibiNames = new String[6];
		clearRoomNames = new String[6];
		descriptions = new String[9];
		holderDescriptions = new String[6];
		weaponDescriptions = new String[6];
		alibiDescriptions = new String[6];
		clearRoomDescriptions = new String[6];
		alibiPartners = new int[6];
		clearRooms = new int[6];
		assignments = new int[6][];
		for (int i = 0; i < 6; i++) {
			assignments[i] = new int[2];
			for (int j = 0; j < 2; j++) {
				assignments[i][j] = -1;
			}
		}
		
		game.midlet.loadingForm.setProgress(4);
		// Each table holds 124 points. The read stops quietly at the first failure, so any entry
		// not read stays zero.
		cellPositions = new short[124][2];
		routes = new byte[124][9][2];
		pathPositions = new short[6][16][2];
		try {
//			cell coords
			input = getClass().getResourceAsStream("coords");
			dataIn = new DataInputStream(input);
			// Filled from the last index down, so the first int in the stream lands in
			// cellPositions[123].
			int i = cellPositions.length;
    		int temp;
    		while (--i >= 0) {
    			temp = dataIn.readInt();
    			// The high 16 bits go to [0] and the low 16 bits to [1]. For example, 0x00B40014
    			// gives {180, 20]. A low half of 0x8000 or more turns negative in the short cast.
    			cellPositions[i][0] = (short) (temp >> 16);
				cellPositions[i][1] = (short) (temp - ((temp >> 16) << 16));
			}
			game.midlet.loadingForm.setProgress(5);
//pause and replace image
			game.midlet.loadingForm.pause(1000);
			game.midlet.loadingForm.set(0, new ImageItem(null, game.midlet.loadingForm.frames[2], ImageItem.LAYOUT_DEFAULT, null));
//			token path coords
			i = pathPositions.length;
    		while (--i >= 0) {
    			for (int j = pathPositions[i].length; --j >= 0;) {
	    			temp = dataIn.readInt();
	    			pathPositions[i][j][0] = (short) (temp >> 16);
					pathPositions[i][j][1] = (short) (temp - ( (temp >> 16) << 16));
				}
    		}
    		game.midlet.loadingForm.setProgress(6);
			dataIn.close();
		} catch (Exception e) {
		}
		finally {
				input = null;
				dataIn = null;
		}
	}

//	load the 9 "cb" route resources
	public void loadRoutes() {
		try {
    		int i = 9;
    		while(--i >= 0) {
		    	// Resources cb8 down to cb0, one per destination room, each holding one short per
		    	// coords entry. A missing or short file ends the whole loop, so that room and all
		    	// lower-numbered rooms stay zero.
		    	input = getClass().getResourceAsStream("cb" + i);
		    	dataIn = new DataInputStream(input);
		    	for (int j = routes.length; --j >= 0;) {
			    	short temp = dataIn.readShort();
			    	// The high byte goes to [0] and the low byte to [1]. For example, 0x1234 gives
			    	// {0x12, 0x34}. A low byte of 0x80 or more becomes negative.
			    	routes[j][i][0] = (byte) (temp >> 8);
					routes[j][i][1] = (byte) (temp - ( (temp >> 8) << 8));
				}
				dataIn.close();
    		}
    	} catch (Exception e) {
    	} finally {
    			input = null;
    			dataIn = null;
		}
		System.gc();
	}
	
	/**
	 * Step order matters here. The case room must exist before pickClearRooms, randomBit before
	 * loadWeapons, and player and suspect before assignAlibiPartners, whose result loadAlibis
	 * reads.
	 */
	public void startGame(int playerIndex) {
		boolean[] usedRooms = new boolean[9]; //used room ids
		boolean[] usedWeapons = new boolean[6]; //used weapon ids
		int temp, temp2;
		
		//give each of the 6 players a distinct room and weapon
		//limit room amount by 9 limit weapon amount by 6
		for (int i = 0; i < 6; i++) {
			do {
				// randomBits(4) yields 0..15, and 9 or more is retried. Six distinct rooms out
				// of nine always exist, so the loop ends.
				temp = randomBits(4);
			} while (temp >= 9 || usedRooms[temp]); //room not used yet
			assignments[i][0] = temp;
			usedRooms[temp] = true;
			do {
				// randomBits(3) yields 0..7. With six players and six weapons, the weapons end up
				// a permutation of 0..5.
				temp2 = randomBits(3);
			} while (temp2 >= 6 || usedWeapons[temp2]); //weapon not used yet
			assignments[i][1] = temp2;
			usedWeapons[temp2] = true;
		}

		game.midlet.loadingForm.setProgress(4);
		game.playerIndex = (byte) playerIndex;
		game.placePlayer();
//		randomly choose the suspect, other than the player
		game.midlet.loadingForm.setProgress(5);
		do {
			// Any seat 0..5 except the player's. Its room and weapon form the case.
			temp = randomBits(3);
		} while (temp >= 6 || playerIndex == temp);
		game.suspectId = (byte) temp;
		game.roomId = (byte) assignments[temp][0]; //get current case room
		game.weaponId = (byte) assignments[temp][1]; //get current case weapon

//		get room finds, weapon holders
		loadRoomFinds();
		game.midlet.loadingForm.setProgress(6);
		loadHolders();
		game.midlet.loadingForm.setProgress(7);
		// 0 or 1. It sets where loadWeapons starts its rotation.
		randomBit = randomBits(1);
//		get weapons names, description
		loadWeapons();
		game.midlet.loadingForm.setProgress(8);

		pickClearRooms();
//		get clear room names and descriptions
		loadClearRooms();
		game.midlet.loadingForm.setProgress(9);
//		choose alibi partners
		assignAlibiPartners();
		loadAlibis();
		game.midlet.loadingForm.setProgress(10);
		input = null;
		dataIn = null;
		System.gc();
	}

//	reads the chosen entry of each of the 9 rooms from /ro (6 entries per room)
	public void loadRoomFinds() {
		// Maps each room to the weapon of the player holding it. The three rooms nobody holds
		// stay -1.
		int[] newAssignments = new int[9];

		for (int i = 0; i < 9; i++) {
			newAssignments[i] = -1;
		}
		
		for (int i = 0; i < 6; i++) {
			newAssignments[assignments[i][0]] = assignments[i][1];
		}

		try {
			input = getClass().getResourceAsStream("/ro");
			dataIn = new DataInputStream(input);
			int i = 0, j = 0;
			// Room j's entry for weapon w is pair j*6 + w, so room 2 with weapon 3 is pair 15. An
			// unheld room consumes one pair. This never passes the next room's pair, which lies at
			// (j+1)*6 or later.
			while (i < 54 && j < 9) {
				String tempName = dataIn.readUTF();
				String tempDescription = dataIn.readUTF();
				if (newAssignments[j] == -1) {
					names[j] = CluedoMIDlet.strings[113];
					descriptions[j] = CluedoMIDlet.strings[113];
					j++;
				} else if (j * 6 + newAssignments[j] == i) {
					names[j] = tempName;
					descriptions[j] = tempDescription;
					j++;
				}
				i++;
			}
			dataIn.close();
			input.close();
		} catch (Exception e) {
    	}
	}

//	reads the chosen entry of each of the 6 weapons from /ru (6 entries per weapon)
	public void loadHolders() {
		int[] newAssignments = new int[6];
		int i, j, temp;

		// Inverse of the deal: newAssignments[weapon] = player holding it. This is complete
		// because weapons are a permutation.
		for (i = 0; i < 6; i++) newAssignments[assignments[i][1]] = i;
		boolean isFirstReady = false;
		String tempName;
		String tempDescription;
		try {
			input = getClass().getResourceAsStream("/ru");
			dataIn = new DataInputStream(input);
			i = 0;
			j = 0;
			while (i < 36 && j < 6) {
				tempName = dataIn.readUTF();
				tempDescription = dataIn.readUTF();
				// Weapon j's entry for player p is pair j*6 + p.
				if ((j * 6 + newAssignments[j]) == i) {
					if (j == newAssignments[j]) { //entry would stay in its own slot: swap with the previous one
						// Slot 0 has no previous slot. It is swapped with slot 5 after the loop,
						// once slot 5 is filled.
						if (j == 0) {
							isFirstReady = true;
							holderNames[j] = tempName;
							holderDescriptions[j] = tempDescription;
							j++;
						}
						else {
							holderNames[j] = holderNames[j-1];
							holderNames[j-1] = tempName;
							holderDescriptions[j] = holderDescriptions[j-1];
							holderDescriptions[j-1] = tempDescription;
							j++;
						}
					} 
					else {
						holderNames[j] = tempName;
						holderDescriptions[j] = tempDescription;
						j++;
					}
				}
				i++;
			}
			if (isFirstReady) {
				tempName = holderNames[0];
				holderNames[0] = holderNames[5];
				holderNames[5] = tempName;
				tempDescription = holderDescriptions[0];
				holderDescriptions[0] = holderDescriptions[5];
				holderDescriptions[5] = tempDescription;
			}
			dataIn.close();
			input.close();
		} catch (Exception e) {
    	} 
	}
	
//	picks one of two entries per slot from /au and stores them rotated by randomBit + 1
	public void loadWeapons() {
		String[] readNames = new String[6];
		String[] readDescriptions = new String[6];
		
		// Rotation start, 1 or 2.
		int j = randomBit + 1;
		int i = 0;
		int k = 0;
		try {
			input = getClass().getResourceAsStream("/au");
			dataIn = new DataInputStream(input);
			while (i < 12 && k < 6) {
				String tempName = dataIn.readUTF();
				String tempDescription = dataIn.readUTF();
				int l;
				// Weapons are distinct, so only k == game.weaponId takes its first entry. All other
				// slots take the second.
				if (assignments[k][1] == assignments[game.weaponId][1]) l = 0; else l = 1;
				if ((k * 2 + l) == i) {
					readNames[k] = tempName;
					readDescriptions[k++] = tempDescription;
				}
				i++;
			}
			// Rotates into place. With j starting at 2, readNames[0] goes to slot 2 and readNames[4]
			// wraps to slot 0.
			for (int m = 0; m < 6; j++, m++) {
				if(j == readNames.length) j = 0;
				weaponNames[j] = readNames[m];
				weaponDescriptions[j] = readDescriptions[m];
			}
			dataIn.close();
			input.close();
		} catch (Exception e) {
    	} 
	}
	
	private void pickClearRooms() {
		boolean[] usedRooms = new boolean[9];
		// The case room is excluded. Six draws from the remaining eight always succeed.
		usedRooms[game.roomId] = true;
//		draw 6 distinct rooms other than the case room
		for (int i = 0; i < 6; i++) {
			int temp;
			do {
				temp = randomBits(4);
			} while (temp >= 9 || usedRooms[temp]);
			usedRooms[temp] = true;
			clearRooms[i] = temp;
		}
	}

	public void loadClearRooms() {
		String[] entries = new String[18];
		int i;
		try {
			input = getClass().getResourceAsStream("/lo");
			dataIn = new DataInputStream(input);
			// /lo holds 9 name/description pairs. Names go to 0..8 and descriptions to 9..17.
			for (i = 0; i < 9; i++) {
				entries[i] = dataIn.readUTF();
				entries[i + 9] = dataIn.readUTF();
			}
			dataIn.close();
			input.close();
		} catch (Exception e) {
    	} 
		// If the read failed, the entries not read are null.
		for (i = 0; i < 6; i++) {
			clearRoomNames[i] = entries[clearRooms[i]];
			clearRoomDescriptions[i] = entries[clearRooms[i] + 9];
		}
		entries = null;
	}

	/**
	 * Links seats in pairs. Two random other seats are linked to each other, and the last two to
	 * each other. The suspect then points one-way at one of those four. The player stays -1, and
	 * -2 marks a seat not yet linked.
	 */
	private void assignAlibiPartners() {
		alibiPartners = new int[6];
		int i =6, temp, temp2, k, l;
		while (--i >= 0) {
			alibiPartners[i] = -2;
		}
		alibiPartners[game.playerIndex] = -1;
		alibiPartners[game.suspectId] = -1;
		k = -2;
		l = -2;  //-2 is default value when ordering

		do {
			temp = randomBits(3);
		} while (temp >= 6 || temp == game.suspectId || temp == game.playerIndex);

		do {
			temp2 = randomBits(3);
		} while (temp2 >= 6 || temp2 == game.suspectId || temp2 == game.playerIndex	|| temp2 == temp);
		alibiPartners[temp] = temp2;
		alibiPartners[temp2] = temp;

		// link the two remaining players to each other
		for (i = 6; --i >= 0;) {
			// Scans from seat 5 down. k gets the first free seat and l the second. Exactly two
			// remain, so both are always set.
			if (alibiPartners[i] != -2) continue;
			if (k != -2) {
				l = i;
				break;
			}
			k = i;
		}
		
		alibiPartners[k] = l;
		alibiPartners[l] = k;

		do	{
			temp = randomBits(3);
		} while (temp >= 6 || temp == game.suspectId || temp == game.playerIndex);
		alibiPartners[game.suspectId] = temp;
	}

//	reads the chosen entry of each of the 6 players from /al (5 entries per player)
	public void loadAlibis() {
		try {
			input = getClass().getResourceAsStream("/al");
			dataIn = new DataInputStream(input);
			int i =0, j =0, k =0;

			while (j < 30 && k < 6) {
				String tempName = dataIn.readUTF();
				String tempDescription = dataIn.readUTF();
				// A seat without a link, such as the player's, gets the placeholder and consumes
				// one pair.
				if (alibiPartners[k] == -1) {
					alibiNames[k] = CluedoMIDlet.strings[114];
					alibiDescriptions[k] = CluedoMIDlet.strings[114];
					k++;
				}
				else {
					// Seat k's five entries cover the other seats, skipping k itself. A partner p
					// below k uses entry p, and one above k uses entry p-1. For example, seat 2
					// linked to 4 reads pair 2*5 + 3 = 13.
					if(k > alibiPartners[k]) i = alibiPartners[k]; else i = alibiPartners[k] - 1;
					if (k * 5 + i == j) {
						alibiNames[k] = tempName;
						alibiDescriptions[k++] = tempDescription;
					}
				}
				j++;
			}
			dataIn.close();
			input.close();
		} catch (Exception e) {

		} 
	}

	public void loadImages() {
		try { 
			background = Image.createImage("/b.png");
			System.gc();
			paperImage = Image.createImage("/c.png");
			tokenImage = Image.createImage("/g.png");
			game.midlet.loadingForm.setProgress(7);
			diceImage = Image.createImage("/e.png");
			game.midlet.loadingForm.setProgress(8);
			System.gc();
		}catch(Exception e) {
    	} 
	}
	
	/**
	 * Random.next gives 0..2^bits-1, e.g. 0..15 for 4. Callers retry values out of range.
	 */
	public synchronized int randomBits(int bits) {
		return next(bits);
	}
}
