/**
 * Builds the start-up screen: a splash image in the centre region and, at the bottom, a stack of a
 * loading image, a progress bar and a domain image, with the bar moved by setProgress. The
 * constructor spaces the bottom stack from preferred heights. showOnce shows the form only while
 * needsRefresh is set; the constructor and onFinished set it, and each showing clears it. onDetach
 * uses the dispatcher and key created in onAttach, then drops the images.
 */
public final class SplashForm extends Display2 {
  private Dispatcher navigator;
  private TrackingKey trackingKey;
  private ProgressWidget progressArea;
  private LazyImage splashImage = null;
  private LazyImage domainImage = null;
  private LazyImage loadingImage = null;
  private boolean needsRefresh;

  /**
   * If an image fails to load, the error is printed and that LazyImage field stays null, so the
   * form is still built.
   */
  public SplashForm(int progressValue) {
    try {
      splashImage = LazyImage.loadResource("/splash.png");
      domainImage = LazyImage.loadResource("/domain.png");
      loadingImage = LazyImage.loadResource("/loading.png");
    }
    catch (Throwable t) {
      t.printStackTrace();
    }

    setScrollable(false);
    setLayout(new BorderLayout());
    getStyle().setBackgroundColor(0xF1FFD9);
    ScrollingLabel splashLabel = new ScrollingLabel();
    splashLabel.disableScroll();
    splashLabel.getStyle().setAlignment(4);
    splashLabel.getStyle().setBgTransparency((byte) 0);
    splashLabel.getStyle().setPadding(1, 5);
    splashLabel.setIcon(splashImage);
    Panel upperRegion = new Panel(new BorderLayout());
    upperRegion.addComponent("South", splashLabel);
    addComponent("Center", upperRegion);
    Panel lowerRegion = new Panel(new BoxLayout(2));
    lowerRegion.setFocusable(false);
    ScrollingLabel loadingLabel = new ScrollingLabel();
    loadingLabel.disableScroll();
    loadingLabel.getStyle().setBgTransparency((byte) 0);
    loadingLabel.getStyle().setAlignment(4);
    loadingLabel.getStyle().setPadding(1, 5);
    loadingLabel.setIcon(loadingImage);
    lowerRegion.addComponent(loadingLabel);
    progressArea = new ProgressWidget(0);
    progressArea.setFocusable(false);
    progressArea.getStyle().setBgTransparency((byte) 0);
    progressArea.getStyle().setPadding(0, 0, 0, 0);
    int horizontalInset = Platform.getInstance().getScreenWidth();
    // The bar gets a third of the screen width on each of its last two margin sides, 80 pixels
    // each on a 240-pixel screen.
    progressArea.getStyle().setMargin(0, 5, horizontalInset / 3, horizontalInset / 3);
    lowerRegion.addComponent(progressArea);
    ScrollingLabel domainLabel = new ScrollingLabel();
    domainLabel.disableScroll();
    domainLabel.getStyle().setBgTransparency((byte) 0);
    domainLabel.getStyle().setAlignment(4);
    domainLabel.setIcon(domainImage);
    lowerRegion.addComponent(domainLabel);
    int upperPrefHeight = splashLabel.getPreferredHeight();
    int loadingPrefHeight = loadingLabel.getPreferredHeight();
    int progressHeight = progressArea.getPreferredHeight();
    int domainLabelPrefHeight = domainLabel.getPreferredHeight();
    int availableHeight = Platform.getInstance().getScreenHeight();
    // Half the height left below the splash label is shared out, and whatever the bottom stack
    // does not use becomes the domain label's margin. With height 320, splash 200 and a stack of
    // 20 + 10 + 15, that is 60 - 45 = 15; a negative remainder leaves the margin unset.
    int totalGapSpace = (availableHeight - upperPrefHeight) / 2;
    int remainingSpace = totalGapSpace - (loadingPrefHeight + progressHeight + domainLabelPrefHeight);
    if (remainingSpace >= 0) {
      domainLabel.getStyle().setMargin(0, remainingSpace);
    }

    addComponent("South", lowerRegion);
    setFocusable(false);
    needsRefresh = true;
  }

  public final void showOnce(Display2 parentForm) {
    if (needsRefresh) {
      needsRefresh = false;
      super.showOnce(parentForm);
    }
  }

  /**
   * Sets the bar's value and asks Platform to show the bar.
   */
  public final void setProgress(int value) {
    progressArea.setProgress(value);
    Platform.getInstance().show(progressArea);
  }

  public final void onAttach() {
    super.onAttach();
    navigator = AppCore.getInstance().network.getDispatcher();
    trackingKey = navigator.createKey(AppCore.PAGE_VISIT_STAT);
  }

  public final void onDetach() {
    navigator.track(trackingKey, "splash");
    splashImage = null;
    domainImage = null;
    loadingImage = null;
    System.gc();
  }

  public final void handleKey(int keyCode) {
    super.handleKey(keyCode);
  }

  public final void handlePointer(int x, int y) {
    super.handlePointer(x, y);
  }

  /**
   * Sets needsRefresh again so showOnce can show the form after this result.
   */
  protected final void onFinished(int resultCode, int requestId) {
    showMenu();
    needsRefresh = true;
  }
}
