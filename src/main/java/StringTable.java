import java.io.DataInputStream;
import java.io.IOException;

//自做的國際化字串類
public final class StringTable
{

    public static String[] languageFiles = {
			"/lang/English_utf.txt",
			"/lang/French_utf.txt",
			"/lang/Italian_utf.txt",
			"/lang/Spanish_utf.txt",
			"/lang/German_utf.txt",
			"/lang/Czech_utf.txt"}; //用於儲存不同語種的字串文件路徑
    /**
     * Each language file must hold 238 records, because loadStrings fills exactly this many slots.
     */
    public static String[] strings = new String[238]; //用於儲存遊戲文字內容的字串陣列
    
    //根據語言代碼讀取語言文字件
    public final void loadStrings(int code)
    {
       // code indexes languageFiles, so valid values are 0 to 5.
       DataInputStream is = new DataInputStream(getClass().getResourceAsStream(languageFiles[code]));
       int count = 0;
       int ch;
       int c2;
       int c3;
       StringBuffer buf = new StringBuffer();
       int stringLen;
       try
       {
          while (count < 238)
          {
             // each record will be as follows
             // number of bytes as a 16-bit uint
             // the number of characters is encoded as UTF-8
             stringLen = is.readShort();
             for (int i = 0; i < stringLen; i++)
             {
                ch = is.readByte() & 0xff; //按無符號處理
               // try to read as single byte UTF8 first
                switch (ch >> 4)
                {
                   case 0: case 1: case 2: case 3:
                   case 4: case 5: case 6: case 7:
                      buf.append((char)ch); //單位元組字元直接追加
                      break;
                      // if 110xxxxx
                   case 12: case 13:
                      //try and read the second byte
                      c2 = is.readByte();
                      // Counting the continuation byte keeps the loop bounded by the byte length.
                      i++;
                      // A malformed pair is dropped, but both of its bytes are still consumed.
                      if ( (c2 & 0xc0) == 0x80 ) // if 10xxxxxx
                      {
                         // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                         buf.append((char)((ch & 0x1f) << 6 | (c2 & 0x3f)));
                      }
                      break;
                   case 14:
                      //try and read both second and third bytes
                      c2 = is.readByte();
                      c3 = is.readByte();
                      i += 2;
                      if ( ((c2 & 0xc0) == 0x80) && ((c3 & 0xc0) == 0x80) )
                      {
                         buf.append((char)((ch & 0x0f) << 12 | (c2 & 0x3f) << 6 | (c3 & 0x3f)));
                      }
                      break;
                   // Stray continuation bytes and leads of 0xF0 and above are skipped. Four-byte
                   // sequences cannot fit in one char.
                   default:
                      break;
                 }
              }
              // now append the new string to the array
              strings[count++] = new String(buf);
              buf = new StringBuffer();
           }
           is.close();
       }
       catch (IOException ioEx)
       {
          // catch the exception if reached eof before reading 238 strings                
          try 
          { 
            // If the file ends early, the remaining slots keep their earlier values, or stay null.
            is.close(); 
          } 
          catch (IOException closeEx) {}
       }
          Runtime.getRuntime().gc();
       }
       
       //取指定索引的字串
    	public static String getString(int inIndex)
		{
			return strings[inIndex];			
		}
}
