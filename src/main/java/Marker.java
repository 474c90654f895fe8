//遊戲實體封裝類
public final class Marker
{
  /**
   * Plain data holder. Fields are read and written directly, with no checks.
   */
  public int x; //X軸
  public int y; //Y軸
  public int size; //大小
  public boolean active;//是否啟用
}
