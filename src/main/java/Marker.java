//遊戲實體封裝類
public final class Marker
{
  /**
   * Plain data holder. Fields are read and written directly, with no checks.
   * One record serves the plane, shots, missiles, enemies, boss parts, enemy shots, clouds and the
   * spawn plan; d to m are the further values that some of them keep.
   */
  public int x; //X軸
  public int y; //Y軸
  public int size; //大小
  public boolean active;//是否啟用
  public int d, e, f, g, h, i, j, k, l, m;
}
