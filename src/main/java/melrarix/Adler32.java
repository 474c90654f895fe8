/*
 * Running Adler-32 checksum; update folds bytes into two sums packed in adler.
 */
package melrarix;

final class Adler32 {
    private int adler;
    
    public Adler32()
    { adler = 1; }

	final void update(byte[] b, int start, int end) {

		int s1 = adler & 0xffff;
		int s2 = (adler >> 16) & 0xffff;
		// end is a byte count, not an index: this reads b[start] through b[start+end-1].
		int len = end;

		while(len > 0) {
			int k = len < 5552 ? len : 5552;
			len -= k;
			for(int i = k; i > 0; --i) {
				s1 += b[start++] & 0xff;
				s2 += s1;
			}
			s1 %= 65521;
			s2 %= 65521;
		}

		adler = (s2 << 16) | s1;
	}

	final void reset() {adler = 1;}

	final long getValue() {return (long)adler & 0xffffffffL;}
}
