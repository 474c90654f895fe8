/**
 * 用于CRC效验码生成(32位)
 */
  public final class  CrcChecksum {
    private static final int[] crcTable  = new int[256];  //CRC码（CRC_32_POLYNOMIAL=0xEDB88320）表
    private int crc = 0xFFFFFFFF; //CRC初始校验码

    static
    {
      final int CRC_32_POLYNOMIAL = 0xEDB88320;
      int i, j, c;
      for (i = 0; i < 256; i++)
      {
        c = i;
        for (j = 1; j < 9; j++)
        { 
           // This builds the reflected CRC-32 table with eight shift steps per entry. For example,
           // crcTable[1] is 0x77073096.
           c = ((c & 1) == 1) ? (CRC_32_POLYNOMIAL ^ (c >>> 1)) : (c >>> 1);
        }
        crcTable[i] = c;  
      } 
    }

	/**
	 * 重置效验码
	 * (Resets the checksum to the initial value).
	 */
    public final void reset()
    {
      crc = 0xFFFFFFFF;
    }
    
	/**
	 * 更新效验码
	 * @param buf 消息字节数组
	 * @param off 消息起始位置
	 * @param len 以Byte为单位的消息长度
	 */
    public final void update(byte buf[], int off, int len)
    {
      for (int i = off; i < off + len; i++) 
      { 
         // & binds before ^, so the table entry is XORed with the shifted crc. Sign extension of
         // buf[i] is removed by & 0xFF.
         crc = crc>>>8 & 0xFFFFFF ^ crcTable[(crc ^ buf[i]) & 0xFF]; 
      }
    }

    //得到CRC码
	public final int getValue() 
    {
      // The final complement matches standard CRC-32: "123456789" yields 0xCBF43926.
      return ~crc;
    }
  }
