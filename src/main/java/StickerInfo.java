/**
 * Holds an icon looked up from Icons by id at construction, a label, and column and row counts,
 * all final. The five-argument constructor ignores its byte.
 */
public final class StickerInfo {
   StickerInfo(int iconId, int cols, int rows, String label, byte unused) {
      this(iconId, cols, rows, label);
   }

   StickerInfo(int iconId, int cols, int rows, String label) {
      this.icon = Icons.getIcon(iconId);
      this.cols = cols;
      this.rows = rows;
      this.label = label;
   }

   public final Image2 icon;
   public final String label;
   public final int cols;
   public final int rows;
}
