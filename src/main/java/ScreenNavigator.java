/*
 * Acts as the app's main display: a header at the top, a centre panel holding one screen's view,
 * and the menu bar at the bottom. Screens sit on a stack that showScreen and goBack move through.
 * deactivate and activate swap the view, commands, key and event handlers and a page-visit stats
 * event. Overlays live in the shared AppCore.getListeners vector, whose last element is the top
 * one. While any overlay exists it takes pointer and key input ahead of the current screen and
 * owns the command bar.
 */
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public final class ScreenNavigator extends Display2 {
  private Panel centerPanel;
  private Component currentView;
  private BaseComponent currentScreen;
  public final StatusHeaderForm headerBar;
  /**
   * Page-visit event started when a named screen is activated, and logged under its name when it
   * is deactivated.
   */
  private TrackingKey handle;
  private final Stack screenStack;
  private Dispatcher stats;
  /**
   * Set when a press is passed to the display, so onKeyReleased forwards only releases whose press
   * got through.
   */
  private boolean keyPressed = false;

  public ScreenNavigator() {
    screenStack = new Stack();
    stats = AppCore.getInstance().network.getDispatcher();
    setLayout(new BorderLayout());
    getTitleBar().setVisible(false);
    setScrollable(false);

    /* header bar */
    headerBar = new StatusHeaderForm();    
    addComponent("North", headerBar);

    /* central panel holding the current screen's view */
    centerPanel = new Panel(new SizeLayout());
    addComponent("Center", centerPanel);
    addComponent("South", getMenuBar());
  }


  public final void showScreen(final BaseComponent screen, final boolean clear) {
    try {
      // The outgoing screen is deactivated before the stack changes. With clear it is also popped
      // and gets onHide with the rest; otherwise it stays beneath the new screen.
      if (currentScreen != null)
        deactivate(currentScreen);
      if (clear && !screenStack.isEmpty()) {
        while (!screenStack.isEmpty()) {
          ((BaseComponent) screenStack.pop()).onHide();
        }
      }
      screen.onShow();
      screenStack.push(screen);
      activate(screen, true);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Pops byLevel screens and reactivates the new top without scrolling to its focus. The stack
   * must hold more than byLevel screens and a screen must be current. For example, with A, B, C
   * stacked, goBack(1) hides C and shows B.
   */
  public final void goBack(int byLevel) {
    /* deactivate the current screen */
    deactivate(currentScreen);
    for (int i = 0; i < byLevel; i++) {
      ((BaseComponent) screenStack.pop()).onHide();
    }
    activate((BaseComponent) screenStack.peek(), false);
  }

  private void activate(BaseComponent screen, boolean fresh) {
    if (currentView != null)
      centerPanel.removeComponent(currentView);
    screen.attach();
    currentView = screen.getContainer();
    // The new view is inserted at index 0 of the centre panel.
    centerPanel.addComponent(0, currentView);

    setCommands(screen.getCommands());
    DeviceRegistry.getInstance().applyQueueSizes(screen);
    currentScreen = screen;
    setScrollable(screen.isSelectable());
    /* bind the screen's key handlers and event handler */
    addKeyHandler(2, screen);
    // These handler types must match the list removed in deactivate.
    addKeyHandler(5, screen);
    addKeyHandler(1, screen);
    addKeyHandler(6, screen);
    addKeyHandler(8, screen);
    addEventHandler(screen);
    addUpdater(screen);
    // Layout runs before the child layer is focused; only a freshly shown screen is also scrolled
    // to it.
    centerPanel.layoutContainer();
    final Component child = screen.getChildLayer();
    if (child!=null) {
      focusComponent(child,true);
      if (fresh) scrollToComponent(child);
    }
    // Only named screens are tracked; an unnamed one leaves the previous handle in place.
    if (screen.name != null) {
      handle = stats.startEvent(AppCore.PAGE_VISIT_STAT);
    }
    // An open overlay is shown again, so its commands replace the screen's commands set above.
    final Vector overlays = AppCore.getListeners();
    if (!overlays.isEmpty()) {
      final BaseScreen overlay = (BaseScreen) overlays.lastElement();
      showOverlay(overlay);
    }
  }

  private void deactivate(BaseComponent screen) {
    screen.detach();
    if (screen.name != null) {
      stats.logEvent(handle, screen.name);
    }
    removeKeyHandler(2, screen);
    removeKeyHandler(5, screen);
    removeKeyHandler(1, screen);
    removeKeyHandler(6, screen);
    removeKeyHandler(8, screen);
    removeEventHandler(screen);
    removeUpdater(screen);
  }

  private void setCommands(ActionItem[] commandList) {
    removeAllCommands();
    if (commandList != null) {
      for (int i = 0; i < commandList.length; i++) {
        addCommand(commandList[i], commandList[i].slot);
      }
    }
    commandBar.repaint();
  }

  public final void showPopup(final MenuScreen screen) {
    // Places the popup against the bottom of the centre panel: a 300 pixel panel and a 120 pixel
    // popup give y = 180.
    screen.setX(0);
    screen.setY((centerPanel.getHeight() - screen.getHeight()));
    showOverlay(screen);
  }
  
  public final void showOverlay(final BaseScreen overlay) {
    BaseScreen cur = null;
    final Vector overlays = AppCore.getListeners(); 
    // An overlay already in the vector is not added twice. Whichever overlay is last is the one
    // shown, which may not be the one passed in.
    if (!overlays.contains(overlay)) {
      overlays.addElement(overlay);
    }
    if (!overlays.isEmpty()) {
      cur = (BaseScreen) overlays.lastElement();
    } else {
      cur = overlay;
    }
    setCommands(cur.getVisibleCommands());
    try {
      centerPanel.showLayer(cur);
      cur.revalidate();
      cur.repaint();
    } catch (Exception ex) {
      // ignored
    }
  }

  public final void hideOverlay(BaseScreen overlay) {
    final Vector overlays = AppCore.getListeners();
    overlays.removeElement(overlay);
    // With no overlays left the current screen's commands come back; otherwise the new top overlay
    // is shown again.
    if (overlays.isEmpty()) {
      // main screen
      if (currentScreen != null) {
        setCommands(this.currentScreen.getCommands());
      }
    } else {
      // previous popup screen
      overlay = (BaseScreen) overlays.lastElement();
      showOverlay(overlay);
      setCommands(overlay.getVisibleCommands());
    }
  }

  public static void refreshOverlays() {
    for(Enumeration _enum = AppCore.getListeners().elements(); _enum.hasMoreElements();) {
      ((BaseScreen) _enum.nextElement()).close();
    }
  }

  protected final void onLayout(final int w, final int h) {
    super.onLayout(w, h);
  }

  public final BaseComponent getCurrentScreen() {
    return currentScreen;
  }

  /**
   * The panel that shows the current screen's view and the overlays.
   */
  public final Panel getContentArea() {
    return centerPanel;
  }


  public final void onPointerPressed(final int x, final int y) {
    Strings.setPointerMode(true);
    // The menu bar takes presses inside it first, then the top overlay, then the display.
    if (getMenuBar() != null && getMenuBar().contains(x, y)) {
      getMenuBar().onPointerPressed(x, y);
      return;
    }
    final Vector overlays = AppCore.getListeners();
    if (!overlays.isEmpty()) {
      final BaseScreen overlay = (BaseScreen) overlays.lastElement();
      overlay.onPointerPressed(x, y);
    } else {
      super.onPointerPressed(x, y);
    }
  }


  public final void onPointerDragged(final int x, final int y) {
    final Vector overlays = AppCore.getListeners();
    if (!overlays.isEmpty()) {
      final BaseScreen overlay = (BaseScreen) overlays.lastElement();
      overlay.onPointerDragged(x, y);
      return;
    }
    super.onPointerDragged(x, y);
  }


  public final void onPointerReleased(final int x, final int y) {
    final Vector overlays = AppCore.getListeners();
    // The menu bar takes the release only while a press on it is pending. A disabled overlay lets
    // the release fall through to the display.
    if (getMenuBar() != null && getMenuBar().contains(x, y) && !((MenuBarPanel)getMenuBar()).isReady()) {
      getMenuBar().onPointerReleased(x, y);
      return;
    }
    if (!overlays.isEmpty()) {
      final BaseScreen overlay = (BaseScreen) overlays.lastElement();
      if (overlay.isEnabled()) {
        overlay.onPointerReleased(x, y);
        return;
      }
    }
    super.onPointerReleased(x, y);
  }


  public final void onKeyPressed(int keyCode) {
    // 1086 and 1075 are rewritten to 35 and 42 before anything else, the same in all three key
    // handlers.
    if (keyCode==1086) keyCode = 35;
    if (keyCode==1075) keyCode = 42;
    Strings.setPointerMode(false);
    // On touch devices each press logs the raw code and the key map's name for it under one
    // user-action event.
    if (Platform.getInstance().isTouchDevice()) {
      final TrackingKey key = stats.startEvent(AppCore.USER_ACTION_STAT);
      stats.logEvent(key,"touchkeycode." + keyCode);
      stats.logEvent(key, "touchkey.".concat(Platform.getInstance().getKeyMap().getKeyName(keyCode)));
    }
    if (getMenuBar().isControlKey(keyCode)) {
      getMenuBar().keyPressed(keyCode);
      return;
    }
    // For example, 52 maps to -3, and resolveKeyCode turns that into the platform's game action.
    // The display itself gets the mapped code, not the action.
    final int mapped = mapKeyCode(keyCode);
    final int action = resolveKeyCode(mapped);
    final Vector overlays = AppCore.getListeners();
    // With an overlay open only the overlay gets the action; its result is not used and the key
    // goes no further.
    if (!overlays.isEmpty()) {
      final BaseScreen overlay = (BaseScreen) overlays.lastElement();
      overlay.isHandled(action);
    } else {
      if (currentScreen != null) {
        // A screen returning true from canEnter consumes the press.
        if (currentScreen.canEnter(action)) return;
      }
      // Codes accepted by isDialKey are dropped here, after the screen had its chance.
      if (isDialKey(mapped)) return;
      this.keyPressed = true;
      super.onKeyPressed(mapped);
    }
  }

  public final void onKeyReleased(int keyCode) {
    if (keyCode==1086) keyCode = 35;
    if (keyCode==1075) keyCode = 42;
    if (getMenuBar().isControlKey(keyCode)) {
      getMenuBar().keyReleased(keyCode);
      return;
    }
    final int mapped = mapKeyCode(keyCode);
    final int action = resolveKeyCode(mapped);
    final Vector overlays = AppCore.getListeners();
    if (!overlays.isEmpty()) {
      // A release while an overlay is open is swallowed and cancels any pending press, so that
      // release is never forwarded later.
      this.keyPressed=false;
      return;
    } else {
      if (currentScreen != null) {
        if (currentScreen.canGrab(action)) return;
      }
      if (isDialKey(mapped)) return;
      if ( keyPressed ) {
        keyPressed=false;
        super.onKeyReleased(mapped);
      }      
    }
  }

  /**
   * Repeats only reach the current screen's canExit; nothing is passed to the display in any case.
   */
  public final void onKeyRepeated(int keyCode) {
    if (keyCode==1086) keyCode = 35;
    if (keyCode==1075) keyCode = 42;
    keyCode = mapKeyCode(keyCode);
    keyCode = resolveKeyCode(keyCode);
    if (currentScreen != null) {
      if (currentScreen.canExit(keyCode))
        return;
    }
  }

  /**
   * Only these five codes change, each into a negative code that resolveKeyCode passes to
   * getGameAction.
   */
  private static int mapKeyCode(int keyCode) {
    switch (keyCode) {
      case 50:
        return -1;
      case 56:
        return -2;
      case 52:
        return -3;
      case 54:
        return -4;
      case 53:
        return -5;
    }
    return keyCode;
  }

  private static int resolveKeyCode(int keyCode) {
    if (keyCode < 0) {
      keyCode = Platform.getInstance().getGameAction(keyCode);
    }
    return keyCode;
  }

  private static boolean isDialKey(int keyCode) {
    switch (keyCode) {
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 42:
      case 35:
        return true;
      default:
        return false;
    }
  }

}
