/**
 * Provides fixed-point sine and cosine from a 256-entry table built on the first sin call, plus a
 * shared linear congruential random generator. A full turn spans 65536 angle units, and table
 * entry 64 holds 0x8000.
 */
public class FixedMath {

    private static int[] sineTable;
    private static void initSineTable() {
	sineTable = new int[256];
	int s = 0;
	int c = 0x8000;
	int pi_ov_512 = 0x324;
	int i;
	for (i = 0; i < 64; i++) {
	    sineTable[i] = s;
	    c -= (s * pi_ov_512) >> 15;
	    s += (c * pi_ov_512) >> 15;
	}
	sineTable[i++] = 0x8000;
	for (; i <= 128; i++)
	    sineTable[i] = sineTable[64 - (i - 64)];
	for (; i < 256; i++)
	    sineTable[i] = -sineTable[i - 128];
    }

    public final static int sin(int theta) {
	if (sineTable == null)
	    initSineTable();
	int subStep = theta & 0xff;
	int step = theta >> 8;
	// Interpolates linearly between entries step and step+1 by subStep/256; theta 0x4000 gives
	// step 64 and returns 0x8000.
	return (sineTable[(step + 1) & 0xff] * subStep
		+ sineTable[step & 0xff] * (0x100 - subStep)) >> 8;
    }

    public final static int cos(int theta) {
	return sin(theta + 0x4000);
    }

    /**
     * Linear congruential random number generator.
     */
    private static int M_INV = 0x41c64e6d;

    private static int M_INVB = 0x3039;

    private final static int MAX_M_INVB_SHIFT = 15;

    private static int randomSeed;

    public final static int nextRandom() {
	return randomSeed = M_INV * randomSeed + M_INVB;
    }

    public final static int nextBounded(final int bound) {
	return (nextRandom() >>> MAX_M_INVB_SHIFT) * bound >>> (MAX_M_INVB_SHIFT + 2);
    }

}
