package ObreNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages an off-screen back buffer for single-buffered J2ME devices.
 * <p>
 * On devices that are not natively double-buffered, this class allocates an
 * off-screen {@link Image} and exposes its {@link Graphics} context so all
 * rendering can be done off screen. When the scene is complete,
 * {@link #flush()} draws the entire buffer to the real display in one call.
 * <p>
 * On hardware that already supplies double-buffering (indicated by
 * {@code canvas.isDoubleBuffered()}), the class skips buffer creation and
 * {@link #setTargetGraphics(Graphics)} sets {@link #activeGraphics} to the
 * canvas's own graphics context.
 * <p>
 * The off-screen image is rounded up to the nearest multiple of 8 pixels in
 * each dimension.
 */
class DoubleBuffer
{
	// ---- Message & constants ----

	/** Message text for settings that could not be saved. */
	public static String SETTINGS_ERROR_TEXT = "Settings not saved.";

	/** Graphics.TOP | Graphics.LEFT anchor — draws content from the top-left corner. */
	private static final int ANCHOR_TOP_LEFT = 20;

	// ---- Instance fields ----

	/** True if the hardware canvas already provides double-buffering. */
	private boolean doubleBuffered;

	/** The off-screen image allocated for single-buffer rendering. */
	private Image offscreenImage;

	/** Graphics context of {@link #offscreenImage}. */
	private Graphics offscreenGraphics;

	/** Reference to the real display graphics context for the final blit. */
	private Graphics targetGraphics;

	/**
	 * The graphics context all rendering code should use.
	 * Points to {@link #offscreenGraphics} when single-buffering, or to the
	 * canvas's own context when on double-buffered hardware.
	 */
	public Graphics activeGraphics;

	// =========================================================================
	// Construction
	// =========================================================================

	/**
	 * Constructs the buffer manager and allocates the off-screen buffer if needed.
	 *
	 * @param canvas The canvas whose dimensions determine the buffer size.
	 */
	public DoubleBuffer(Canvas canvas)
	{
		int iWidth = canvas.getWidth();
		int iHeight = canvas.getHeight();

		doubleBuffered = canvas.isDoubleBuffered();

		// If createImage or getGraphics throws, doubleBuffered is forced to true. Drawing then
		// goes straight to the canvas context and flush does nothing.
		try {
			if (!doubleBuffered) {
				// Round both dimensions up to the nearest multiple of 8
				int iOff_w = iWidth;
				int iOff_h = iHeight;

				// Only dimensions not already a multiple of 8 are padded; for example, width 130
				// becomes 136 and width 176 stays. Since flush draws at 0, 0, the padding lies to
				// the right of and below the canvas area.
				if (iOff_w % 8 != 0)
					iOff_w = iWidth + (8 - (iWidth % 8));
				if (iOff_h % 8 != 0)
					iOff_h = iHeight + (8 - (iHeight % 8));

				offscreenImage = Image.createImage(iOff_w, iOff_h);
				// On double-buffered devices, activeGraphics stays null here and is set only by
				// setTargetGraphics.
				activeGraphics = offscreenGraphics = offscreenImage.getGraphics();
			}
		} catch (Throwable e) {
			// If off-screen allocation fails, fall back to
			// treating the device as double-buffered
			doubleBuffered = true;
		}
	}

	// =========================================================================
	// Disposal
	// =========================================================================

	/**
	 * Releases all buffer references to allow garbage collection.
	 */
	public final void releaseBuffers()
	{
		// Nothing re-creates the image, so after this the instance has no off-screen image left to
		// draw or flush.
		offscreenGraphics = null;
		targetGraphics = null;
		activeGraphics = null;
		offscreenImage = null;
	}

	/** @return {@code true} if the device provides hardware double-buffering. */
	public boolean isDoubleBuffered() { return doubleBuffered; }

	// =========================================================================
	// Rendering pipeline
	// =========================================================================

	/**
	 * Stores a reference to the real canvas graphics so the final blit knows
	 * where to draw.  When the device is double-buffered, it also makes the
	 * canvas graphics the active context immediately.
	 *
	 * @param aScreenGc The {@link Graphics} obtained from {@code Canvas.paint()}.
	 */
	public final void setTargetGraphics(Graphics aScreenGc)
	{
		// In single-buffered mode, activeGraphics keeps pointing at the off-screen context; only
		// the blit target changes.
		this.targetGraphics = aScreenGc;
		if (doubleBuffered)
			activeGraphics = aScreenGc;
	}

	/**
	 * Draws the off-screen buffer to the real display.
	 * <p>
	 * Does nothing if the device is double-buffered (drawing already went
	 * directly to the screen).
	 */
	public final void flush()
	{
		// On single-buffered devices, setTargetGraphics must run before this on each paint,
		// otherwise targetGraphics is null.
		if (!doubleBuffered) {
			// Draw the off-screen image to the real screen in one call
			targetGraphics.drawImage(offscreenImage, 0, 0, ANCHOR_TOP_LEFT);
		}
	}

	/**
	 * Requests a repaint and yields the current thread to give the paint
	 * callback a chance to execute.
	 *
	 * @param aCanvas The canvas to repaint.
	 * @param dummy   Unused.
	 */
	public final void repaintCanvas(Canvas aCanvas, boolean dummy)
	{
		// repaint() only queues a paint request. yield gives the paint thread a chance to run but
		// does not wait for the paint to finish.
		aCanvas.repaint();
		Thread.yield();
	}

	// =========================================================================
	// Static getters
	// =========================================================================

	/**
	 * Returns the inter-frame delay.
	 *
	 * @return The delay value, 10.
	 */
	public final static int getFrameDelay()
	{
		return 10;
	}

	/**
	 * Returns a name for this device/profile.
	 *
	 * @return Platform name string.
	 */
	public final static String getDefaultName()
	{
		return "Generic";
	}
}
