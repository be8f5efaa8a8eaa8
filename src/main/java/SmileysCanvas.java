/*
 * Shows a full-screen grid of smileys over a text editor and inserts the chosen one at the
 * editor's caret. Smiley pixels, sizes and the ratings vector are static and filled by loadSmiles
 * on first use. The grid shows a first row of the top ratings entries followed by every smiley, so
 * selected indexes that combined list. Each reset starts a thread whose run loop repaints every 15
 * ms and repeats a held key. Key and pointer input reach handleAction, which moves the selection
 * or, on fire, inserts the text, raises that smiley's count, re-sorts and returns to the parent
 * screen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmileysCanvas extends Canvas implements Runnable {
  private int width;
  private int height;
  private Displayable parent;
  private final TextEditorBox target;
  /**
   * Parallel arrays indexed by smiley number. Each ratings element is an int[] of smiley number
   * and use count, reordered by sortByRating.
   */
  private static int[] smileWidths; private static int[] smileHeights; private static int[][] smileRgb; private static String[] smileNames; private static Vector ratings;
  /**
   * Column width basis and row height, shared by every instance and grown from 1 by loadSmiles.
   */
  private static int smileWidth = 1;
  private static int rowHeight = 1;
  private static boolean loaded;
  private int selected;
  private int columns;
  // the first row lists the most used smileys
  private static int recentCount;
  /**
   * Set when the chosen smiley would not fit in the target, so closeCanvas schedules run to show
   * the alert.
   */
  private boolean limitReached;
  private static Image footerIcon;
  private static Image edgeImage;
  /**
   * Offset of an unfinished drag, added to every cell position; pointerReleased moves it into
   * scroll.
   */
  private int dragOffset;
  private int scroll;
  private final Dispatcher dispatcher;
  private final TrackingKey trackingKey;
  private boolean firstShow;
  private int barY;
  private int headerHeight;
  private int pressY;
  private boolean dragging;
  private boolean running;
  private Thread thread;
  /**
   * Largest allowed scroll, learned by paint once the last smiley row ends above the button bar.
   */
  private int maxScroll = Integer.MAX_VALUE;
  private long keyPressTime;
  /**
   * Integer.MIN_VALUE means no key is held; run repeats any other value.
   */
  private int pressedKey = Integer.MIN_VALUE;
  private long lastRepeatTime;
  private boolean repeated;
  /**
   * Time run started; handleAction ignores the closing keys for 500 ms after it.
   */
  private long shownAt;
  /**
   * Stops a repeating fire key from inserting a second time.
   */
  private boolean chosen;
  // pixel masks for the rounded corner of the button
  private static final boolean[][] CORNER_LIGHT = ConfigValues.prepareMask(new boolean[][]{{false, false, false, false, false}, {false, false, false, false, false}, {true, true, false, false, false}, {false, true, true, false, false}, {false, false, true, false, false}, {false, false, true, true, false}});
  private static final boolean[][] CORNER_DARK = ConfigValues.prepareMask(new boolean[][]{{true, false, false, false, false}, {true, true, true, false, false}, {false, false, true, true, false}, {false, false, false, true, false}, {false, false, false, true, true}, {false, false, false, false, true}});

  /**
   * Loads the shared smiley data only if no earlier instance did, then starts the run thread
   * through reset.
   */
  public SmileysCanvas(Displayable parent, TextEditorBox target) {
    dispatcher = AppCore.getInstance().network.getDispatcher();
    this.parent = parent;
    this.target = target;
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    scroll = 0;
    dragOffset = 0;
    trackingKey = dispatcher.createKey(AppCore.PAGE_VISIT_STAT);
    firstShow = true;
    if (!loaded) {
      loadSmiles();
    }
    reset();
  }

  /**
   * Clears selection, scroll and key state and starts a new run thread; an earlier loop stops only
   * when closeCanvas clears running.
   */
  public final void reset() {
    selected = 0;
    scroll = 0;
    dragOffset = 0;
    pressedKey = Integer.MIN_VALUE;
    chosen = false;
    running = true;
    limitReached = false;
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Fills the static cache from DeviceRegistry. Every count starts at 0 and is replaced by a
   * stored preference value under "rating." and the index when one exists.
   */
  public static void loadSmiles() {
    smileNames = DeviceRegistry.getInstance().getSmileNames();
    smileRgb = new int[smileNames.length][];
    smileWidths = new int[smileNames.length];
    smileHeights = new int[smileNames.length];
    ratings = new Vector(smileNames.length);
    for (int idx = 0; idx < smileNames.length; idx++) {
      ratings.addElement(new int[]{idx, 0});
    }

    for (int idx = 0; idx < smileNames.length; idx++) {
      Image2 smile = DeviceRegistry.getInstance().getSmile(smileNames[idx]);
      int sw = smile.getWidth();
      // Row height is 23 by default, at least 30 on high-resolution class-20 screens and at least
      // 50 on class 30, raised to the image height in those classes. rowHeight keeps the largest
      // value over all smileys.
      int sh = 23;
      switch (Platform.getInstance().getScreenClass()) {
        case 20:
          sh = Math.max(smile.getHeight(), Platform.getInstance().isHighResolution() ? 30 : 23);
          break;
        case 30:
          sh = Math.max(smile.getHeight(), 50);
          break;
      }

      if (idx == 0) {
        smileWidth = sw;
      }
      else {
        // High-resolution screens take the widest smiley. Others keep a running pairwise average,
        // so widths 20, 24 and 30 give 20, 22, then 26.
        if (Platform.getInstance().isHighResolution()) {
          smileWidth = Math.max(smileWidth, sw);
        }
        else {
          smileWidth = (smileWidth + sw) / 2;
        }
      }

      smileWidths[idx] = smile.getWidth();
      if (sh > rowHeight) {
        rowHeight = sh;
      }

      smileHeights[idx] = smile.getHeight();
      smileRgb[idx] = smile.getRGBData();
      String stored = Preferences.getInstance().getValue("rating.", String.valueOf(idx));
      if (stored != null) {
        ratings.setElementAt(new int[]{idx, Integer.parseInt(stored)}, idx);
      }
    }

    // ratings is sorted before paint reads its first row.
    sortByRating();
    edgeImage = ((LazyImage) Icons.getIcon(38)).resolve().getImage();
    footerIcon = ((LazyImage) Icons.getIcon(6)).resolve().getImage();
    loaded = true;
  }

  protected final void sizeChanged(int w, int h) {
    width = w;
    height = h;
  }

  /**
   * Recomputes the whole layout on every pass, so a size change only needs to update width and
   * height.
   */
  public final void paint(Graphics g) {
    if (firstShow) {
      dispatcher.track(trackingKey, "smiles-canvas." + "first-show");
      firstShow = false;
    }

    switch (width) {
      default:
        // Columns come from smileWidth less 2, e.g. 240 / (22 - 2) = 12; a 176-pixel-wide screen
        // is fixed at 7.
        columns = width / (smileWidth - 2);
    }

    if (width == 176) {
      columns = 7;
    }

    // The recents row is one full row. When no column fits, recentCount stays 0 and a single
    // column is used.
    recentCount = columns;
    if (columns == 0) {
      columns = 1;
    }

    Size buttonSize;
    switch (Platform.getInstance().getScreenClass()) {
      case 0:
        buttonSize = new Size(38, 11);
        break;
      case 10:
        buttonSize = new Size(50, 12);
        break;
      case 20:
        buttonSize = Platform.getInstance().isHighResolution() ? new Size(50, 28) : new Size(50, 13);
        break;
      default:
        buttonSize = new Size(114, 50);
    }

    Font font = Font.getFont(0, 0, 8);
    g.setFont(font);
    headerHeight = font.getHeight() + edgeImage.getHeight() + 2;
    // Class 10 takes at least 14 and falls through to the class-20 floor of 15, but the floor of
    // 27 after that is higher than both.
    switch (Platform.getInstance().getScreenClass()) {
      case 10:
        headerHeight = Math.max(headerHeight, 14);
        // falls through
      case 20:
        headerHeight = Math.max(headerHeight, 15);
    }

    headerHeight = Math.max(headerHeight, 27);
    String buttonText = AppCore.getInstance().getString(7);
    int buttonWidth = Math.max(buttonSize.getWidth(), font.stringWidth(buttonText) + 12);
    int buttonHeight = Math.max(font.getHeight(), buttonSize.getHeight());
    // The button sits at the bottom right, and barY is its top edge, 2 pixels below the top of the
    // footer bar.
    int buttonX = width - buttonWidth;
    barY = height - buttonHeight + 2;
    int textX = buttonX + (buttonWidth - font.stringWidth(buttonText)) / 2;
    Lock lock = Platform.getInstance().getLock();
    g.setColor(0xFFFFFF);
    g.fillRect(0, headerHeight, width, height - buttonHeight - headerHeight);
    boolean selectedOnCurrentRow = false;
    int highlightX = 0;
    int highlightIndex = 0;
    int highlightY = 0;
    int totalSmiles = smileNames.length + recentCount;
    for (int idx = 0; idx < totalSmiles; idx++) {
      // Grid position: the row is idx / columns. With rowHeight 23, headerHeight 27, 12 columns
      // and no scroll, idx 13 is in row 1 at y 24 + 28 = 52.
      int cellY = (rowHeight + 1) * (idx / columns) + headerHeight + 1 - scroll + dragOffset;
      int cellWidth = width / columns;
      int cellX = cellWidth * (idx % columns) + 1;
      int cellHeight = rowHeight + 1;
      // Shades the recents row once, behind its first cell that reaches below the header.
      if (idx < recentCount && !selectedOnCurrentRow && cellY + cellHeight > headerHeight) {
        g.setColor(0xDBDBDB);
        g.fillRect(0, cellY, width, cellHeight + 1);
        selectedOnCurrentRow = true;
      }

      // Recents cells map through the sorted ratings; the others map straight to smiley idx -
      // recentCount.
      int smileIdx = idx < recentCount ? ((int[]) ratings.elementAt(idx))[0] : idx - recentCount;
      if (selected == idx) {
        // When the selected cell is outside the visible area, scroll moves one row and painting
        // starts over, repeating until the cell shows.
        if (cellY < headerHeight && scroll > 0) {
          scroll -= rowHeight;
          repaintNow();
          return;
        }

        if (cellY + cellHeight > height - buttonHeight) {
          scroll += rowHeight;
          repaintNow();
          return;
        }

        highlightIndex = smileIdx;
        highlightX = cellX;
        highlightY = cellY;
      }

      // Only rows that overlap the space between header and button bar are drawn. The selected
      // smiley is skipped here and drawn on the highlight.
      if (cellY >= headerHeight - cellHeight && cellY <= barY) {
        int[] smileData;
        if (selected != idx && (smileData = smileRgb[smileIdx]) != null) {
          int imgWidth = smileWidths[smileIdx];
          int imgHeight = smileHeights[smileIdx];
          int drawX = cellX + (cellWidth - imgWidth) / 2;
          int drawY = cellY + (cellHeight - imgHeight) / 2 + 1;
          g.drawRGB(smileData, 0, imgWidth, drawX, drawY, imgWidth, imgHeight, true);
        }

        // When the last smiley's row ends above the bar, the current scroll becomes the upper
        // limit for drags.
        if (idx == smileNames.length + recentCount - 1 && cellY + rowHeight < barY) {
          maxScroll = Math.min(maxScroll, scroll - dragOffset);
        }
      }
    }

    // The highlight is centred in the selected cell. It is pinned to the right edge if the smiley
    // plus 4 pixels would pass it, and to 0 when the centred left edge is not positive.
    int selectionWidth = Platform.getInstance().isHighResolution() ? smileWidth : smileWidths[highlightIndex] + 4;
    int highlightWidth = width / columns;
    int highlightHeight = rowHeight + 1;
    int rectX, rectDrawX;
    if (highlightX + (highlightWidth - selectionWidth) / 2 > 0) {
      int adjustedX = highlightX + (highlightWidth - selectionWidth) / 2;
      if (adjustedX + smileWidths[highlightIndex] + 4 < width) {
        rectX = adjustedX;
        rectDrawX = highlightX + (highlightWidth - smileWidths[highlightIndex]) / 2;
      }
      else {
        rectX = width - smileWidths[highlightIndex] - 4;
        rectDrawX = width - smileWidths[highlightIndex] - 2;
      }
    }
    else {
      rectX = 0;
      rectDrawX = 2;
    }

    lock.fillGradient(g, 0xFFC58E, 0xFF830E, rectX, highlightY + 1, selectionWidth, highlightHeight - 1, false);
    g.setColor(0xFFC58E);
    g.drawLine(rectX + 1, highlightY, rectX + selectionWidth - 2, highlightY);
    g.setColor(0xFF830E);
    g.drawLine(rectX + 1, highlightY + highlightHeight, rectX + selectionWidth - 2, highlightY + highlightHeight);
    int[] selectedSmileData;
    if ((selectedSmileData = smileRgb[highlightIndex]) != null) {
      int selWidth = smileWidths[highlightIndex];
      int selHeight = smileHeights[highlightIndex];
      int selDrawY = highlightY + (highlightHeight - selHeight) / 2 + 1;
      g.drawRGB(selectedSmileData, 0, selWidth, rectDrawX, selDrawY, selWidth, selHeight, true);
    }

    // Header and footer gradients are painted after the grid, so they cover rows scrolled under
    // them.
    lock.fillGradient(g, Strings.gradientStart.intValue(), Strings.gradientEnd.intValue(), 0, 0, width, headerHeight, false);
    lock.fillGradient(g, Strings.gradientStart.intValue(), Strings.gradientEnd.intValue(), 0, height - buttonHeight, width, buttonHeight, false);
    if (buttonHeight >= footerIcon.getHeight()) {
      int iconHeight = (footerIcon.getHeight());
      int bgY = height - edgeImage.getHeight() - (buttonHeight + iconHeight) / 2;
      g.drawImage(footerIcon, (width - footerIcon.getWidth()) / 2, bgY, 0);
    }

    g.drawImage(edgeImage, (width - edgeImage.getWidth()) / 2, height - edgeImage.getHeight(), 0);
    g.setColor(0x4A9C6C);
    g.drawLine(0, 0, width, 0);
    g.drawImage(edgeImage, (width - edgeImage.getWidth()) / 2, 0, 0);
    String titleText = AppCore.getInstance().getString(363);
    g.setColor(0xffffff);
    g.drawString(titleText, (width - font.stringWidth(titleText)) / 2, (headerHeight - font.getHeight()) / 2, 0);
    int shadowColor = 0x479968;
    int mainColor = 0x2F6545;
    // Draws the button face, then its top-left corner with the two masks, in the dark shade first
    // and then the light one.
    lock.fillGradient(g, shadowColor, 0x26643D, buttonX + 2, barY + 2, width - 4, buttonHeight, false);
    g.setColor(mainColor);
    g.drawLine(buttonX + 5, barY, buttonX + buttonWidth, barY);
    drawMask(g, buttonX, barY, CORNER_DARK);
    g.drawLine(buttonX, barY + 6, buttonX, barY + buttonHeight);
    g.setColor(shadowColor);
    g.drawLine(buttonX + 5, barY + 1, buttonX + buttonWidth, barY + 1);
    drawMask(g, buttonX, barY, CORNER_LIGHT);
    g.drawLine(buttonX + 1, barY + 6, buttonX + 1, barY + buttonHeight);
    g.setColor(0xffffff);
    g.drawString(buttonText, textX, height - (buttonHeight + font.getHeight()) / 2 + 1, 0);
  }

  /**
   * Sets each pixel whose mask entry is true, with rows as y and columns as x offsets from (x, y).
   */
  private static void drawMask(Graphics g, int x, int y, boolean[][] pattern) {
    int row = 0;
    while (row < pattern.length) {
      for (int col = 0; col < pattern[row].length; col++) {
        if (pattern[row][col]) {
          g.fillRect(x + col, y + row, 1, 1);
        }
      }
      row++;
    }
  }

  /**
   * Only records the key. The action runs on release or, once the key has been held for 200 ms,
   * from run as repeats.
   */
  public final void keyPressed(int keyCode) {
    keyPressTime = System.currentTimeMillis();
    pressedKey = keyCode;
    repeated = false;
  }

  /**
   * A key that has already repeated does not act again on release.
   */
  public final void keyReleased(int keyCode) {
    if (!repeated) {
      handleAction(keyCode);
    }

    pressedKey = Integer.MIN_VALUE;
  }

  private void handleAction(int keyCode) {
    try {
      int gameAction = getGameAction(keyCode);
      int totalItems = smileNames.length + recentCount;
      // The cases are Canvas game actions: 5 RIGHT, 1 UP, 2 LEFT, 6 DOWN and 8 FIRE.
      switch (gameAction) {
        case 5:
          if (selected < totalItems - 1) {
            selected++;
          }
          else {
            // Right past the last item wraps to the start of the last row. With 40 items and 12
            // columns, 39 goes to 36; with 36 items the row start 36 is past the end, so 24.
            selected = totalItems / columns * columns;
            if (selected > totalItems - 1) {
              selected -= columns;
            }
          }
          break;
        case 1:
          selected -= columns;
          if (selected < 0) {
            // Up from the first row wraps to the same column of the last row. With 40 items and 12
            // columns, 3 gives 39, and 5 gives 41, which is pulled back to 29.
            selected = totalItems / columns * columns + (selected + columns) % columns;
          }
          if (selected > totalItems - 1) {
            selected -= columns;
          }
          break;
        case 2:
          if (selected > 0) {
            selected--;
          }
          else {
            // Left from the first item jumps to the end of the first row.
            selected = columns - 1;
          }
          break;
        case 6:
          // Down from the last row returns to the same column of the first row. With 40 items and
          // 12 columns, 37 goes to 1, and 30 goes to 42, which is past the end and becomes 6.
          if (selected > totalItems / columns * columns - 1) {
            selected = selected % columns;
          }
          else {
            selected += columns;
            if (selected > totalItems - 1) {
              selected = selected % columns;
            }
          }
          break;
        case 8:
          if (chosen) {
            return;
          }

          chosen = true;
          int smileIdx = selected < recentCount ? ((int[]) ratings.elementAt(selected))[0] : selected - recentCount;
          String smile = smileNames[smileIdx] + " ";
          // Inserts the smiley text and a space only if the result stays below the maximum size;
          // otherwise it sets the flag for the alert.
          if (target.size() + smile.length() >= target.getMaxSize()) {
            limitReached = true;
          }
          else {
            target.insert(smile, target.getCaretPosition());
            limitReached = false;
          }

          // Replaces this smiley's entry with its count plus one, then re-sorts so the recents row
          // follows use.
          int idx = 0;
          Enumeration elements = ratings.elements();
          while (elements.hasMoreElements()) {
            int[] rating;
            if ((rating = (int[]) elements.nextElement())[0] == smileIdx) {
              int newRating = rating[1];
              newRating++;
              ratings.setElementAt(new int[]{smileIdx, newRating}, idx);
              break;
            }
            idx++;
          }

          sortByRating();
          closeCanvas();
          dispatcher.track(trackingKey, "smiles-canvas." + "select");
          break;
      }

      // The MenuPanel down and left keys close the picker, but only once 500 ms have passed since
      // run started.
      int keyDown = MenuPanel.keyDown;
      int keyLeft = MenuPanel.keyLeft;
      if ((keyCode == keyDown || keyCode == keyLeft) && System.currentTimeMillis() - shownAt > 500L) {
        closeCanvas();
        dispatcher.track(trackingKey, "smiles-canvas." + "close");
      }
    }
    catch (Exception e) {
      // Any failed action is reported to the dispatcher and printed.
      dispatcher.trackError(trackingKey, "smiles-canvas." + "select");
      e.printStackTrace();
    }
  }

  private static void sortByRating() {
    ConfigValues.sort(ratings, new RatingComparator((byte) 5));
  }

  /**
   * Walks the recents row from its last entry back and rewrites each positive count as 3, 4, 5 and
   * so on, storing each value in Preferences; counts 7, 2, 0 become 4, 3, 0.
   */
  public static void assignRatings() {
    int rating = 3;
    for (int index = recentCount - 1; index >= 0; index--) {
      int[] current;
      if ((current = (int[]) ratings.elementAt(index))[1] > 0) {
        ratings.setElementAt(new int[]{current[0], rating}, index);
        Preferences.getInstance().setValue("rating.", String.valueOf(current[0]), String.valueOf(rating));
        rating++;
      }
    }
  }

  /**
   * Hit-tests with the same geometry as paint, using strict bounds, so a touch on a cell border
   * selects nothing. A touch in the header resets scrolling.
   */
  public final void pointerPressed(int x, int y) {
    pressY = y;
    dragging = false;
    if (y > headerHeight && y < barY) {
      int itemCount = smileNames.length + recentCount;
      int idx = 0;
      while (idx < itemCount) {
        int cellY = (rowHeight + 1) * (idx / columns) + headerHeight + 1 - scroll + dragOffset;
        int cellWidth = width / columns;
        int cellX = cellWidth * (idx % columns) + 1;
        int cellHeight = rowHeight + 1;
        if (x > cellX && x < cellX + cellWidth && y > cellY && y < cellY + cellHeight) {
          selected = idx;
          return;
        }

        idx++;
      }
    }

    if (y < headerHeight) {
      scroll = dragOffset = 0;
    }
  }

  public final void pointerDragged(int x, int y) {
    // Moves of 20 pixels or less from the press are not drags, so a tap keeps its selection.
    if (y - pressY > 20) {
      dragging = true;
      dragOffset = y - pressY;
    }

    if (y - pressY < -20) {
      dragging = true;
      dragOffset = y - pressY;
    }

    // Keeps scroll - dragOffset between 0 and maxScroll: with scroll 0, a drag 50 pixels down
    // leaves dragOffset at 0.
    if (scroll - dragOffset < 0) {
      dragOffset = scroll;
    }
    else if (scroll - dragOffset > maxScroll) {
      dragOffset = scroll - maxScroll;
    }
  }

  public final void pointerReleased(int x, int y) {
    // A drag moves its offset into scroll, clamped the same way.
    if (dragging) {
      scroll -= dragOffset;
      if (scroll < 0) {
        scroll = 0;
      }
      else if (scroll > maxScroll) {
        scroll = maxScroll;
      }

      dragOffset = 0;
    }
    else if (y > barY) {
      // A tap is a press and a release, so the run loop does not repeat the key.
      if (x < width / 2) {
        keyPressed(MenuPanel.keyUp);
        keyReleased(MenuPanel.keyUp);
      }
      else {
        keyPressed(MenuPanel.keyDown);
        keyReleased(MenuPanel.keyDown);
      }
    }
    else if (y > headerHeight) {
      int itemCount = smileNames.length + recentCount;
      int idx = 0;
      while (idx < itemCount) {
        int cellY = (rowHeight + 1) * (idx / columns) + headerHeight + 1 - scroll + dragOffset;
        int cellWidth = width / columns;
        int cellX = cellWidth * (idx % columns) + 1;
        int cellHeight = rowHeight + 1;
        if (x > cellX && x < cellX + cellWidth && y > cellY && y < cellY + cellHeight) {
          // Tapping the cell that is already selected presses fire without a release. run then
          // fires it after 200 ms, and closeCanvas clears the held key. A tap on any other cell
          // keeps the selection set by pointerPressed.
          if (idx == selected) {
            keyPressed(getKeyCode(8));
          }
          return;
        }

        idx++;
      }
    }
  }

  private void repaintNow() {
    repaint();
    serviceRepaints();
  }

  /**
   * Ends the run loop and returns to the parent screen. If the insert was refused, run is
   * scheduled again after 100 ms to show the alert.
   */
  private void closeCanvas() {
    running = false;
    thread = null;
    pressedKey = Integer.MIN_VALUE;
    Display.getDisplay(AppCore.getInstance().midlet).setCurrent(parent);
    if (limitReached) {
      AppCore.schedule(this, 100L);
    }
  }

  public final void run() {
    // On the call scheduled after closing, this shows the alert and then returns to the target;
    // running is false, so the loop does not start.
    if (limitReached) {
      Alert alert = new Alert("", AppCore.getInstance().getString(370), null, AlertType.INFO);
      dispatcher.track(trackingKey, "smiles-canvas." + "limit");
      Display.getDisplay(AppCore.getInstance().midlet).setCurrent(alert, target);
    }

    shownAt = System.currentTimeMillis();
    for (; running;) {
      // Any Throwable in a pass, including one from handleAction, is ignored and the loop goes on.
      try {
        if (pressedKey != Integer.MIN_VALUE) {
          long currentTime;
          // Held keys repeat after 200 ms, at most once every 30 ms.
          if ((currentTime = System.currentTimeMillis()) - keyPressTime > 200L && currentTime - lastRepeatTime > 30L) {
            lastRepeatTime = currentTime;
            repeated = true;
            handleAction(pressedKey);
          }
        }

        repaintNow();
        Thread.sleep(15L);
      }
      catch (Throwable throwable) {
      }
    }
  }
}
