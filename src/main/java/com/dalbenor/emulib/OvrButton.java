/*
 * Cuts an on-screen controller skin image into eight button layers, then lets each button be
 * resized, moved and hit-tested. loadSkin decodes the skin and slices fixed regions, scaled to the
 * display density. It stacks them in one LayerDrawable with gravity and insets for each layer.
 * createButtons then wraps each layer id in an OvrButton, which reads back that layer's size and
 * position. Each button stores its position as an offset from the overlay's left/top edge, or from
 * its right/bottom edge when its gravity says so. layout turns that offset back into the layer's
 * bounds, measured against the overlay's bounds at the time of the call.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;

public class OvrButton {
	public LayerDrawable layers = null;
	
	public int layerId = 0;
	public String label = null;
	public int offsetX, offsetY, gravity;
	public int width, height;
	public int scalePercent;
	public int densityDpi;
	
	/**
	 * Reads the layer's intrinsic size and gravity and turns its current bounds into an offset.
	 * With right gravity the offset is the left edge minus the overlay's right edge: overlay right
	 * 800, layer right 800 and width 96 give offsetX -96. If anything throws, gravity 0 makes
	 * layout hide the button.
	 */
	private OvrButton(int id, String caption, LayerDrawable ovr, int dpi) {
		layerId = id;
		label = caption;
		layers = ovr;
		
		try {
			BitmapDrawable btn = (BitmapDrawable) layers.findDrawableByLayerId(layerId);
			Rect ovrRect = layers.getBounds();
			Rect btnRect = btn.getBounds();
			
			densityDpi = dpi;
			width = btn.getIntrinsicWidth();
			height = btn.getIntrinsicHeight();
			gravity = btn.getGravity();
			offsetX = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ?
					btnRect.right - width - ovrRect.right : btnRect.left;
			offsetY = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ?
					btnRect.bottom - height - ovrRect.bottom : btnRect.top;
			scalePercent = 100;
		} catch (Exception e) {
			gravity = 0;
			densityDpi = 0;
			width = height = 0;
			offsetX = offsetY = 0;
			scalePercent = 100;
		}
	}
	
	/**
	 * Decodes the skin scaled from 160 dpi to the display density, so each source rectangle is
	 * multiplied by s. At 320 dpi s is 2, and the 224,0,96,36 region becomes 448,0,192,72. Returns
	 * null when the file can't be decoded or a region falls outside the decoded image.
	 */
	public static LayerDrawable loadSkin(Activity parentActivity, String ovrPath) {
		// Coordinates of the 8 buttons in the original art
		int[] cx = new int[] {   0, 224,   0, 224, 112, 228, 228,   0 };
		int[] cy = new int[] {   0,   0, 240, 240, 240,  48, 144,  48 };
		int[] cw = new int[] {  96,  96,  96,  96,  96,  92,  92, 160 };
		int[] ch = new int[] {  36,  36,  36,  36,  36,  92,  92, 160 };
		
		// Get the device's own optimal bitmap density, and typical default
		DisplayMetrics dm = new DisplayMetrics();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		parentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		opts.inScaled = true;
		opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		opts.inTargetDensity = dm.densityDpi;
		float s = opts.inTargetDensity / (float) opts.inDensity;

		// Allocate button drawables from 8 regions of the source bitmap
		BitmapDrawable ovl[] = new BitmapDrawable[8];
		try {
			Bitmap ovrImg = BitmapFactory.decodeFile(ovrPath, opts);
			if (ovrImg == null)
				return null;
			Resources res = parentActivity.getResources();
			for (int n = 0; n < ovl.length; n++)
				ovl[n] = new BitmapDrawable(res, Bitmap.createBitmap(ovrImg,
						(int) (cx[n] * s), (int) (cy[n] * s), (int) (cw[n] * s), (int) (ch[n] * s) ));
			ovrImg.recycle();
		} catch (Exception e) {
			Log.e("emulib", "Error loading skin: " + e.toString());
			return null;
		}

		// Gravity pins each slice to a corner of its layer bounds; the insets below then move some
		// slices inward from that corner.
		ovl[0].setGravity(Gravity.TOP | Gravity.LEFT);
		ovl[1].setGravity(Gravity.TOP | Gravity.RIGHT);
		ovl[2].setGravity(Gravity.BOTTOM | Gravity.LEFT);
		ovl[3].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		ovl[4].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		ovl[5].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		ovl[6].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		ovl[7].setGravity(Gravity.BOTTOM | Gravity.LEFT);
		
		LayerDrawable ovr = new LayerDrawable(ovl);
		ovr.setId(0, R.id.BtnFIREL);
		ovr.setId(1, R.id.BtnFIRER);
		ovr.setId(2, R.id.BtnSELECT);
		ovr.setId(3, R.id.BtnSTART);
		ovr.setId(4, R.id.BtnFIREX);
		ovr.setId(5, R.id.BtnFIREA);
		ovr.setId(6, R.id.BtnFIREB);
		ovr.setId(7, R.id.BtnARROWS);
		
		// Insets are in source-art units times s, so the gaps keep their proportion at every
		// density; layer 4 sits 104 units in from the right edge.
		ovr.setLayerInset(4, 0, 0, (int) (104 * s), 0);
		ovr.setLayerInset(5, 0, 0, (int) (8 * s), (int) (160 * s));
		ovr.setLayerInset(6, 0, 0, (int) (8 * s), (int) (56 * s));
		ovr.setLayerInset(7, (int) (8 * s), 0, 0, (int) (56 * s));

		return ovr;
	}
	
	public static void layoutAll(OvrButton[] buttons) {
		// Layout all buttons
		for (int n = 0; n < buttons.length; n++)
			if (buttons[n] != null)
				buttons[n].layout();
	}
	
	public static OvrButton[] createButtons(Activity parentActivity, LayerDrawable ovr) {
		// ids and caps are paired by index and must keep the same length and order.
		final int[] ids = {
				R.id.BtnARROWS, R.id.BtnFIREA, R.id.BtnFIREB, R.id.BtnFIREL,
				R.id.BtnFIRER, R.id.BtnFIREX, R.id.BtnSELECT, R.id.BtnSTART
		};
		final String[] caps = {
				"arrows", "firea", "fireb", "firel", "firer", "firex",
				"select", "start"
		};
		
		OvrButton btn[] = new OvrButton[caps.length];
		
		// Get the device's own optimal bitmap density
		DisplayMetrics dm = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Create the buttons
		for (int n = 0; n < btn.length; n++) {
			btn[n] = new OvrButton(ids[n], caps[n], ovr, dm.densityDpi);
			// setScale(100) applies the display density and lays the button out.
			btn[n].setScale(100);
		}

		return btn;
	}
	
	private void layout() {
		// Configure density and visibility
		BitmapDrawable ovl = (BitmapDrawable) layers.findDrawableByLayerId(layerId);
		Rect ovrRect = layers.getBounds();
		ovl.setTargetDensity(scalePercent * densityDpi / 100);
		ovl.setAlpha(gravity != 0 ? 255 : 0);
		ovl.setGravity(gravity);
		
		// Calculate bounding rectangle for new size and position
		int x0 = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? 0 : offsetX;
		int y0 = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? 0 : offsetY;
		int x1 = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ?
				ovrRect.right + offsetX + width : ovrRect.right;
		int y1 = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ?
				ovrRect.bottom + offsetY + height : ovrRect.bottom;
		ovl.setBounds(new Rect(x0, y0, x1, y1));
	}
	
	public int getX() {
		// Turns a right-anchored offset back into an absolute x: 800 + (-96) = 704.
		return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ?
				layers.getBounds().right + offsetX : offsetX;
	}
	
	public int getY() {
		return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ?
				layers.getBounds().bottom + offsetY : offsetY;
	}
	
	public void setScale(int newScale) {
		// Adjust button size
		BitmapDrawable btn = (BitmapDrawable) layers.findDrawableByLayerId(layerId);
		btn.setTargetDensity(densityDpi * newScale / 100);
		int w = btn.getIntrinsicWidth();
		int h = btn.getIntrinsicHeight();

		// If invalid size, change density back and return
		if (w <= 0 || h <= 0) {
			btn.setTargetDensity(densityDpi * scalePercent / 100);
			return;
		}
		
		// Scale offset too
		offsetX = width > 0 ? offsetX * w / width : offsetX;
		offsetY = height > 0 ? offsetY * h / height : offsetY;
		
		// Update size
		width = w;
		height = h;
		scalePercent = newScale;
		
		// Layout buttons again
		layout();
	}
	
	public void setPosition(int x, int y) {
		// Clamps x,y so the whole button stays inside the overlay, then anchors it to the nearer
		// side. With XMAX 800, width 96 and x 500, the right gap of 204 is smaller, so gravity is
		// RIGHT and offsetX is 500 - 800 = -300.
		Rect ovrRect = layers.getBounds();
		final int XMAX = ovrRect.right - ovrRect.left;
		final int YMAX = ovrRect.bottom - ovrRect.top;
		int hGravity, vGravity;
		
		// Limit button coordinates
		x = x < 0 ? 0 : x+width > XMAX ? XMAX-width : x;
		y = y < 0 ? 0 : y+height > YMAX ? YMAX-height : y;
		
		// Update gravity and offset values
		hGravity = x < XMAX-x-width ? Gravity.LEFT : Gravity.RIGHT;
		vGravity = y < YMAX-y-height ? Gravity.TOP : Gravity.BOTTOM;
		gravity = (hGravity | vGravity);
		offsetX = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? x - ovrRect.right : x;
		offsetY = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? y - ovrRect.bottom : y;
		
		// Layout buttons again
		layout();
	}
	
	public boolean hitTest(int x, int y) {
		// Uses a half-open rectangle, so a point on the right or bottom edge misses.
		int x0 = getX();
		int y0 = getY();
		
		return x >= x0 && y >= y0 && x < x0+width && y < y0+height;
	}
	
	// Return caption and geometry in text format
	@Override
	public String toString() {
		return (label != null ? label : "???") + "[" + width + "x" + height + "] at " +
				getX() + "," + getY();
	}
}
