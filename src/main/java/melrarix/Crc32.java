/*
 * Running standard CRC-32 using a 256-entry table built from the reflected polynomial 0xedb88320;
 * crc starts at all ones and getValue inverts it.
 */
package melrarix;

final class Crc32 {

	private static final int crcTable[] = new int[256]; 

	static {
		for (short n = 0; n < 256; ++n) {
			int c = n;
			for (byte k = 1; k < 9; ++k) {
				if ((c & 1) == 1) c = 0xedb88320 ^ (c >>> 1);
				else c >>>= 1; 
			}
			crcTable[n] = c;
		}
	}

	private int crc;

	Crc32()
	{
		crc = -1;
	}
	 
	final void reset() { crc = -1; }

	final void update(byte[] b, int start, int end) {
		// end is a count: bytes start through start+end-1 are folded in.
		for(int n = start; n < (end + start); ++n) {
			crc = (crc >>> 8) & 0x00ffffff ^
			crcTable[(crc ^ b[n]) & 0xff];
		}
	}

	final int getValue() { return ~crc; }

}
