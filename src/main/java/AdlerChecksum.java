/**
 * 用于Adler32效验码生成
 */
  public final class AdlerChecksum {
    private int adler = 1;

	/**
	 * 更新效验码
	 * @param buf 消息字节数组
	 * @param off 消息起始位置
	 * @param len 以Byte为单位的消息长度
	 */
    public final void update(byte buf[], int off, int len)
    {
      final int BASE = 65521; //注意:效验码Adler32从1开始计算
      // 5552 is the largest run length that keeps s2 within 32 bits before the modulo.
      final int NMAX = 5552;  //注意:避免32位溢出
      int s1 = adler & 0xFFFF;
      // The mask removes sign extension, since s2 << 16 can set the top bit of adler.
      int s2 = adler >> 16 & 0xFFFF;
      while (len > 0)
      {
         int k = len < NMAX ? len : NMAX;
         len -= k;
         while (k-- > 0)
         {
            s1 += buf[off++] & 0xFF;
            s2 += s1;
         }
         s1 %= BASE;
         s2 %= BASE;
      }

      adler = s2 << 16 | s1;   //组合两个效验码片断
    }
    
	/**
	 * 重置效验码
	 * (Resets the checksum to the initial value).
	 */
    public final void reset()
    {
      adler = 1;
    }
    public final long getValue()
    {
      return 0xFFFFFFFFL & adler;  //注意:效验码为Long型
    }
  }
