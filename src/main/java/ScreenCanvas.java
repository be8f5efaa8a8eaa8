/*
 * Hosts a full-screen canvas that paints an off-screen buffer and passes key and pointer input to
 * static CanvasScreen handlers, turning both when CanvasScreen reports a rotated layout. Callers
 * draw through getBufferGraphics, which creates the buffer on first use, and paint copies that
 * buffer to the screen. run keeps a thread waiting on the shared Lock monitor until
 * setStopped(true) wakes it, which commandAction does once the text box closes. sizeChanged
 * rebuilds the buffer and form size on a turn to portrait and recomputes the rotation flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenCanvas extends Canvas implements Runnable, CommandListener {
  private Image buffer;
  private boolean stopped;
  private final CanvasScreen game;

  /**
   * A canvas that starts wider than tall resets the rotation state and prepares the screen for
   * landscape before anything is drawn.
   */
  ScreenCanvas(CanvasScreen screen) {
    this.game = screen;
    setFullScreenMode(true);
    if (this.getWidth() > this.getHeight()) {
      CanvasScreen.resetRotation();
      CanvasScreen.prepareLandscape(screen);
    }
  }

  /**
   * Waits in 50 ms slices, so a change to stopped is seen within one slice even if the notify in
   * setStopped comes before the wait.
   */
  public final void run() {
    while (!stopped) {
      try {
        synchronized (Lock.getMonitor()) {
          Lock.getMonitor().wait(50);
        }
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final void setStopped(boolean val) {
    this.stopped = val;
    synchronized (Lock.getMonitor()) {
      Lock.getMonitor().notify();
    }
  }

  /**
   * Only the screen's text box is handled. Any command returns the display here, but only the
   * accept command passes the text on, and text shorter than minLength or longer than the box's
   * maximum size becomes a warning instead.
   */
  public final void commandAction(Command cmd, Displayable disp) {
    if (disp == game.textBox) {
      GameCanvas2.display.setCurrent(this);
      if (cmd == GameCanvas2.acceptCommand) {
        String input = game.textBox.getString();
        if (input.length() < game.minLength || input.length() > game.textBox.getMaxSize()) {
          Platform.showLengthWarning(game.target, input);
        }
        else {
          Platform.applyText(game.target, input);
        }
      }
      game.textBox = null;
      setStopped(true);
    }
  }

  /**
   * In fullscreen mode the buffer is always portrait-shaped: a 320x240 canvas gets a 240x320
   * buffer, which paint then turns.
   */
  public final Graphics getBufferGraphics() {
    if (buffer == null) {
      if (game.isFullscreen()) {
        buffer = Image.createImage(Math.min(this.getWidth(), this.getHeight()), Math.max(this.getWidth(), this.getHeight()));
      }
      else {
        buffer = Image.createImage(this.getWidth(), this.getHeight());
      }
    }

    return buffer.getGraphics();
  }

  public final void paint(Graphics g) {
    if (buffer != null) {
      // Transform 6 is Sprite.TRANS_ROT270, which turns the portrait buffer onto the landscape
      // canvas.
      if (CanvasScreen.isRotated()) {
        Sprite sprite = new Sprite(buffer);
        sprite.defineReferencePixel(buffer.getWidth() / 2, buffer.getWidth() / 2);
        sprite.setTransform(6);
        sprite.paint(g);
      }
      else if (buffer.getHeight() == this.getHeight()) {
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  protected final void keyPressed(int keyCode) {
    CanvasScreen.handleKeyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    CanvasScreen.handleKeyReleased(keyCode);
  }

  protected final void pointerDragged(int x, int y) {
    // Touches on a rotated screen are mapped back into buffer coordinates: with height 240, a
    // touch at (10, 200) becomes (40, 10).
    if (CanvasScreen.isRotated()) {
      CanvasScreen.drag(game, this.getHeight() - y, x);
    }
    else {
      CanvasScreen.drag(game, x, y);
    }
  }

  protected final void pointerPressed(int x, int y) {
    if (CanvasScreen.isRotated()) {
      CanvasScreen.press(game, this.getHeight() - y, x);
    }
    else {
      CanvasScreen.press(game, x, y);
    }
  }

  protected final void pointerReleased(int x, int y) {
    if (CanvasScreen.isRotated()) {
      CanvasScreen.release(game, this.getHeight() - y, x);
    }
    else {
      CanvasScreen.release(game, x, y);
    }
  }

  protected final void sizeChanged(int width, int height) {
    boolean isDesktop = CanvasScreen.getPlatformType() == CanvasScreen.getDesktopPlatformType();

    if (isDesktop) {
      return;
    }

    // Only a non-fullscreen form turned to portrait gets a new buffer and a size cut by its style
    // margins, with indices 2 and 3 oriented for right-to-left and 0 and 1 vertical. Later steps
    // then use the reduced width and height.
    Component form = game.getCurrentForm();
    if (game.getCurrentForm() != null && !game.isFullscreen() && width < height) {
      CanvasScreen.preparePortrait(game);
      buffer = Image.createImage(width, height);
      if (form != null) {
        Style style = form.getCurrentStyle();
        width -= style.getMarginOriented(form.isRightToLeft(), 2) + style.getMarginOriented(form.isRightToLeft(), 3);
        height -= style.getMarginOriented(false, 0) + style.getMarginOriented(false, 1);
        form.setSize(new Size(width, height));
      }
    }

    // Rotation is on only for a fullscreen form in landscape, and paint and the pointer methods
    // read this flag.
    CanvasScreen.setRotated(game.getCurrentForm() != null && game.isFullscreen() && width > height);
    CanvasScreen.setFirstMetric(CanvasScreen.getFirstMetric());
    CanvasScreen.setSecondMetric(CanvasScreen.getSecondMetric());
    if (form != null) {
      form.relayout();
    }

    CanvasScreen.handleSizeChanged(width, height);
  }
}
