/**
 * Holds fixed game data as interface constants: a 25-entry item name list, screen coordinates for
 * each item in each layout variant, three groups of hint lines with their counts, and a sine
 * lookup table. The position rows follow the order of the names. Each row has three x, y pairs,
 * except the hourglass row, which has four. The sine table is filled once, at interface
 * initialisation, by buildSineTable. It stores whole-degree values scaled by 10000 so callers can
 * stay in integer arithmetic.
 */
public interface GameData {
	/**
	 * Indexed by whole degrees 0 to 90 only, and any other index throws
	 * ArrayIndexOutOfBoundsException; a value v means v / 10000, so 8660 at index 60 is 0.866.
	 */
	static final short[] sineTable = buildSineTable();

	/**
	 * Indices into this array line up with the rows of objectPositions, so Hourglass is index 24,
	 * the row with four variants.
	 */
	static final String[] itemNames = { 
			"Bag", "Calculator", "Calendar", "Certificate", "Clock", "Divider",
			"Gift", "Glasses", "Globe", "Key", "Magnifier", "Map", "Microscope",
			"Newspaper", "Notebook", "Pen", "Pencil Box", "Glue", "Protractor",
			"Ruler", "Scissors", "Stamp", "Stapler", "Watercolors", "Hourglass" };

	// item x, y coordinates for each variant
	static final short[][][] objectPositions = {
		{ { 589, 147 }, { 104, 141 }, { 581, 233 } }, // bag
		{ { 135, 180 }, { 413, 249 }, { 239, 296 } }, // calculator
		{ { 94, 140 }, { 617, 144 }, { 669, 208 } }, // calendar
		{ { 421, 154 }, { 271, 68 }, { 576, 119 } }, // certificate
		{ { 673, 83 }, { 44, 136 }, { 616, 31 } }, // clock
		{ { 276, 308 }, { 674, 236 }, { 405, 252 } }, // divider
		{ { 56, 176 }, { 319, 238 }, { 648, 91 } }, // gift
		{ { 392, 228 }, { 7, 252 }, { 684, 263 } }, // glasses
		{ { 333, 204 }, { 683, 90 }, { 246, 229 } }, // globe
		{ { 682, 281 }, { 576, 260 }, { 89, 274 } }, // key
		{ { 20, 206 }, { 584, 76 }, { 684, 133 } }, // magnifier
		{ { 661, 23 }, { 1, 180 }, { 43, 130 } }, // map
		{ { 439, 67 }, { 621, 34 }, { 105, 61 } }, // microscope
		{ { 82, 243 }, { 391, 274 }, { 33, 171 } }, // newspaper
		{ { 271, 264 }, { 100, 217 }, { 48, 228 } }, // notebook
		{ { 684, 234 }, { 395, 242 }, { 15, 209 } }, // pen
		{ { 36, 271 }, { 83, 246 }, { 639, 274 } }, // pencil box
		{ { 628, 39 }, { 384, 42 }, { 74, 101 } }, // glue
		{ { 377, 157 }, { 360, 262 }, { 276, 158 } }, // protractor
		{ { 350, 268 }, { 271, 170 }, { 396, 308 } }, // ruler
		{ { 672, 130 }, { 51, 308 }, { 116, 162 } }, // scissors
		{ { 103, 71 }, { 423, 78 }, { 372, 46 } }, // stamp
		{ { 350, 281 }, { 276, 260 }, { 420, 193 } }, // stapler
		{ { 396, 244 }, { 51, 180 }, { 610, 161 } }, // watercolors
		{ { 225, 153 }, { 501, 106 }, { 602, 156 }, { 703, 119 } } // hourglass
	};

	/**
	 * Three rows of hint lines, holding 4, 4 and 2 lines; the rows describe the object search, the
	 * pattern match and the race in that order.
	 */
	static final String[][] hintTexts = {
		{ "Find all the mentioned objects within time!",
		  "Move the magnifying glass using the 2/UP, 4/LEFT, 6/RIGHT & 8/DOWN keys.",
		  "Press 5/OK to select an object.",
		  "Finding the hidden hourglass will give you an additional 10 seconds." },
		{ "Your objective is to match the displayed patterns as quickly as possible.",
		  "Match the pattern in the correct sequence by pressing 5/OK when the correct image is in the middle slot.",
		  "A wrong selection will reset the displayed pattern.",
		  "Three wrong selections and you will lose this challenge." },
		{ "Win the Race!",
		  "Quickly press the keys in the displayed sequence to speed up." } };

	/**
	 * Each count equals the length of the matching hintTexts row; nothing derives one from the
	 * other, so change both together.
	 */
	static final byte[] hintCounts = { 4, 4, 2 };

	// precalculated sine table: sin(0) .. sin(90), integer values with 4 decimal precision (i.e. 0.1234)
	private static short[] buildSineTable() {
		// The 91 slots cover 0 to 90 degrees; t[0] is never assigned and keeps Java's default 0,
		// which is sin(0).
		short[] t = new short[91];
		t[ 1] = (short)175;
		t[ 2] = (short)349;
		t[ 3] = (short)523;
		t[ 4] = (short)698;
		t[ 5] = (short)872;
		t[ 6] = (short)1045;
		t[ 7] = (short)1219;
		t[ 8] = (short)1392;
		t[ 9] = (short)1564;
		t[10] = (short)1736;
		t[11] = (short)1908;
		t[12] = (short)2079;
		t[13] = (short)2250;
		t[14] = (short)2419;
		t[15] = (short)2588;
		t[16] = (short)2756;
		t[17] = (short)2924;
		t[18] = (short)3090;
		t[19] = (short)3256;
		t[20] = (short)3420;
		t[21] = (short)3584;
		t[22] = (short)3746;
		t[23] = (short)3907;
		t[24] = (short)4067;
		t[25] = (short)4226;
		t[26] = (short)4384;
		t[27] = (short)4540;
		t[28] = (short)4695;
		t[29] = (short)4848;
		// 5000 is 0.5000, the sine of 30 degrees.
		t[30] = (short)5000;
		t[31] = (short)5150;
		t[32] = (short)5299;
		t[33] = (short)5446;
		t[34] = (short)5592;
		t[35] = (short)5736;
		t[36] = (short)5878;
		t[37] = (short)6018;
		t[38] = (short)6157;
		t[39] = (short)6293;
		t[40] = (short)6428;
		t[41] = (short)6561;
		t[42] = (short)6691;
		t[43] = (short)6820;
		t[44] = (short)6947;
		t[45] = (short)7071;
		t[46] = (short)7193;
		t[47] = (short)7314;
		t[48] = (short)7431;
		t[49] = (short)7547;
		t[50] = (short)7660;
		t[51] = (short)7771;
		t[52] = (short)7880;
		t[53] = (short)7986;
		t[54] = (short)8090;
		t[55] = (short)8192;
		t[56] = (short)8290;
		t[57] = (short)8387;
		t[58] = (short)8480;
		t[59] = (short)8572;
		t[60] = (short)8660;
		t[61] = (short)8746;
		t[62] = (short)8829;
		t[63] = (short)8910;
		t[64] = (short)8988;
		t[65] = (short)9063;
		t[66] = (short)9135;
		t[67] = (short)9205;
		t[68] = (short)9272;
		t[69] = (short)9336;
		t[70] = (short)9397;
		t[71] = (short)9455;
		t[72] = (short)9511;
		t[73] = (short)9563;
		t[74] = (short)9613;
		t[75] = (short)9659;
		t[76] = (short)9703;
		t[77] = (short)9744;
		t[78] = (short)9781;
		t[79] = (short)9816;
		t[80] = (short)9848;
		t[81] = (short)9877;
		t[82] = (short)9903;
		t[83] = (short)9925;
		t[84] = (short)9945;
		t[85] = (short)9962;
		t[86] = (short)9976;
		t[87] = (short)9986;
		t[88] = (short)9994;
		t[89] = (short)9998;
		// 10000 stands for 1.0 and is the largest entry; it fits easily in a short, whose maximum
		// is 32767.
		t[90] = (short)10000;
		return t;
	}
}
