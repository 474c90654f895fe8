import java.io.DataInputStream;
import java.io.InputStream;

/**
* A select number of stuff we want to be able to
* translate to other languages
*/
public final class LanguageStrings{

  public static String languageFiles[] =
  {
     "lang/English_utf.txt",
     "lang/French_utf.txt",
     "lang/Italian_utf.txt",
     "lang/Spanish_utf.txt",
     "lang/German_utf.txt",
     "lang/Czech_utf.txt"

  };

  // Store each string value at its index
  public static String strings[] = new String[240];

  /**
  * Populates the translatable strings
  * @param languageId index into languageFiles; values past the end fall back to 0
  */
  public final void loadLanguage(int languageId)
  {
    InputStream stream = null;
    DataInputStream data = null;

    if (languageId >= languageFiles.length)
      languageId = 0;

    String filename = languageFiles[languageId];

    try
    {
      stream = getClass().getResourceAsStream(filename);
      data = new DataInputStream(stream);
      // Exactly 240 readUTF entries are read in order. If the file ends early or fails, the
      // remaining entries keep their earlier values.
      for (int i=0; i < 240; i++)
      {
        strings[i] = data.readUTF();
      }
      System.gc();

      stream.close();
      System.gc();
    }
    catch(Exception e)
    {
      try { stream.close(); } catch(Exception closeEx) {}
    }
  }


  /**
   * Will translate a constant to the appropriate language
   */
  public static final String getString(int stringId)
  {
    String val = null;
    try
    {
      // An index outside 0..239 throws here and null is returned, while an unloaded slot gives
      // "----".
      val = strings[stringId];

      if (val == null)
      {
        val = "----";
      }
    }
    catch(Exception e)
    {
    }
      return (val);
  }

} // class LanguageStrings
