/*
 * Wraps encoded image bytes, optionally passes them through ByteScrambler steps that each return
 * this for chaining, and decodes the result with toImage.
 */
import javax.microedition.lcdui.Image;

//加密的圖片類
public final class ScrambledImage
{
  private byte[] data;
  private boolean enabled;

  public ScrambledImage(byte[] rawData, boolean isQuertyDevice)
  { 
    data = rawData; 
    enabled = isQuertyDevice;   //為false時以下變換都不進行
  }

  public final Image toImage()
  {
    return Image.createImage(data, 0, data.length);
  }

  public final ScrambledImage unscramble()
  {
    if (!enabled){return this;}
    ByteScrambler.unscramble(data);   //就地變換資料
    return this;
  }

  public final ScrambledImage applyMask(int mask)
  {
    if (!enabled)
    { 
       return this; 
    } 

    // Unlike unscramble, which edits the array in place, the mask and shift steps replace data
    // with the array ByteScrambler returns.
    data = ByteScrambler.applyMask(data, mask);
    return this;
  }

  public final ScrambledImage applyShift(int shift)
  {
    if (!enabled)
    { 
       return this; 
    }

    data = ByteScrambler.applyShift(data, shift);
    return this;
  }

}
