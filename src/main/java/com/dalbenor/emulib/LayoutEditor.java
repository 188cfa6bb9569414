/*
 * Lets the user drag and pinch-resize the on-screen control buttons, the emulated screen area and
 * an optional keyboard image, separately for portrait and landscape, and saves the result to
 * shared preferences. onCreate reads stored options and calls applyLayout to build default button
 * arrays and rectangles. It then overwrites them with saved values and adds a full-size TextView
 * whose draw, layout and touch callbacks forward to drawOverlay, updateBounds and handleTouch.
 * Touch handling and the ScaleGestureDetector callbacks share selectedIndex, the drag offsets and
 * scaleStartSize to know what is being moved or scaled. Rotation only swaps which of the paired
 * arrays and rectangles is current, and onBackPressed writes both orientations back.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LayoutEditor extends Activity implements ScaleGestureDetector.OnScaleGestureListener
{
	/**
	 * Both bitmaps stay null when no matching drawable resource is found; a null keyboardBitmap
	 * hides the keyboard rectangle and keeps it from being selected, scaled or saved.
	 */
	private Bitmap backdropBitmap, keyboardBitmap;
	private LayerDrawable overlayDrawable;
	private FrameLayout rootLayout;
	private TextView messageView;
	private ScaleGestureDetector scaleDetector;
	/**
	 * selectedIndex is -1 when nothing is held, 100 for the screen rectangle, 101 for the keyboard
	 * rectangle and otherwise an index into activeButtons. scaleStartSize is non-zero only between
	 * onScaleBegin and onScaleEnd and doubles as the pinch-in-progress flag. screenLong and
	 * screenShort are the display's longer and shorter sides, used to scale saved rectangles.
	 */
	private int selectedIndex, overlayAlpha, overlayShape, scaleStartSize, dragOffsetX, dragOffsetY, screenLong, screenShort;
	/**
	 * activeButtons always refers to one of the two orientation arrays, so edits made through it
	 * land in the array that onBackPressed saves.
	 */
	private OvrButton[] activeButtons, portraitButtons, landscapeButtons;
	private float scaleStartSpan;
	private boolean showDecorum, hideActionBar;
	/**
	 * The current rectangle refers to one of the two orientation rectangles. A Set flag becomes
	 * true once the user moves or resizes that rectangle or a saved one is loaded; only flagged
	 * rectangles are saved, and the keys of the others are removed.
	 */
	private Rect currentScreenRect, portraitScreenRect, landscapeScreenRect;
	private boolean portraitScreenSet, landscapeScreenSet;
	private Rect currentKeyboardRect, portraitKeyboardRect, landscapeKeyboardRect;
	private boolean portraitKeyboardSet, landscapeKeyboardSet;
	/**
	 * Stroke patterns: dashed for guide lines and the lower half of a placed screen, dotted and
	 * sparse-dotted for button outlines when the controls image is hidden.
	 */
	private final DashPathEffect dashedEffect = new DashPathEffect(new float[] { 6, 6 }, 0);
	private final DashPathEffect dottedEffect = new DashPathEffect(new float[] { 1, 2 }, 0);
	private final DashPathEffect sparseDottedEffect = new DashPathEffect(new float[] { 1, 4 }, 0);

	/**
	 * Rebuilds the controls image, both button arrays and the default screen and keyboard
	 * rectangles, discarding all edits and clearing every Set flag. The Reset menu item relies on
	 * this to restore defaults.
	 */
	private void applyLayout(final int shape)
	{
		// Shapes 0 to 3 pick a bundled controls image and 4 a user skin; 5, 6 and any other value
		// use the default image.
		int layoutResId =
			shape == 4 ? 0 :
			shape == 3 ? R.drawable.controls_contour :
			shape == 2 ? R.drawable.controls_round :
			shape == 1 ? R.drawable.controls_mirek :
			R.drawable.controls;

		// Shape 4 reads Controls.png from the emulator storage path; if that fails the default
		// image is used, so overlayDrawable is not null after this block.
		if (layoutResId == 0)
		{
			overlayDrawable = OvrButton.loadSkin(this, EMULib.getStoragePath(this) + "/Controls.png");

			if (overlayDrawable == null)
			{
				layoutResId = R.drawable.controls;
			}
		}

		if (layoutResId != 0)
		{
			// newDrawable gives an instance apart from the cached resource, and mutate below keeps
			// alpha changes from reaching other users of the same constant state.
			overlayDrawable = (LayerDrawable)getResources().getDrawable(layoutResId).getConstantState().newDrawable(getResources());
		}

		overlayDrawable.mutate();
		// Shapes 5 and 6 keep the image for button geometry but draw it fully transparent; opacity
		// is a percent mapped to 0..255.
		overlayDrawable.setAlpha((shape < 5)?(255*overlayAlpha/100):0);
		int screenWidth = rootLayout.getWidth();
		int screenHeight = rootLayout.getHeight();

		// Before the first layout pass, as when called from onCreate, the root view reports zero
		// size, so the display size is used instead.
		if (screenWidth <= 0)
		{
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		}

		if (screenHeight <= 0)
		{
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		}

		overlayDrawable.setBounds(new Rect(0,0,screenWidth,screenHeight));
		// Two arrays are built from the same image so portrait and landscape positions can be
		// edited and saved independently.
		landscapeButtons = OvrButton.createButtons(this, overlayDrawable);
		portraitButtons = OvrButton.createButtons(this, overlayDrawable);
		activeButtons = (screenWidth > screenHeight)?landscapeButtons:portraitButtons;
		selectedIndex = -1;

		// Calculate screen rectangle
		final int maxSize = (screenWidth >= screenHeight) ? screenWidth : screenHeight;
		final int minSize = (screenWidth >= screenHeight) ? screenHeight : screenWidth;
		portraitScreenSet = landscapeScreenSet = false;
		// Portrait screen spans the short side at 4:3 from the top; landscape is a 4:3 area
		// centred along the long side. On 1080x1920: portrait 0,0,1080,810; landscape width 1440,
		// so 240,0,1680,1080.
		portraitScreenRect = new Rect(0, 0, minSize, 3*minSize/4);
		final int landscapeScreenWidth = minSize*4/3;
		landscapeScreenRect = new Rect((maxSize - landscapeScreenWidth)/2, 0, (landscapeScreenWidth + maxSize)/2, minSize);

		// Calculate keyboard rectangle
		portraitKeyboardSet = landscapeKeyboardSet = false;

		if (keyboardBitmap == null)
		{
			portraitKeyboardRect = new Rect(0, 0, 0, 0);
			landscapeKeyboardRect = new Rect(0, 0, 0, 0);
		} else
		{
			// Portrait keyboard spans the short side at the bitmap's aspect, capped at a third of
			// the long side, and starts at mid-screen. For an 800x400 bitmap on 1080x1920: height
			// 540 (cap 640), width 1080, rect 0,960,1080,1500.
			int keyboardHeight = minSize*keyboardBitmap.getHeight()/keyboardBitmap.getWidth();
			final int keyboardHeightClip = maxSize/3;

			if (keyboardHeight > keyboardHeightClip)
			{
				keyboardHeight = keyboardHeightClip;
			}

			final int keyboardWidth = keyboardHeight*keyboardBitmap.getWidth()/keyboardBitmap.getHeight();
			final int keyboardLeft = (minSize - keyboardWidth)/2;
			final int keyboardTop = maxSize/2;
			portraitKeyboardRect = new Rect(keyboardLeft, keyboardTop, keyboardWidth + keyboardLeft, keyboardHeight + keyboardTop);
			// Landscape keyboard is half the short side tall, centred, and lifted 32 pixels off
			// the bottom: the same case gives 420,508,1500,1048.
			final int landscapeKeyboardHeight = minSize/2;
			final int landscapeKeyboardWidth = landscapeKeyboardHeight*keyboardBitmap.getWidth()/keyboardBitmap.getHeight();
			final int landscapeKeyboardLeft = (maxSize - landscapeKeyboardWidth)/2;
			landscapeKeyboardRect = new Rect(landscapeKeyboardLeft, landscapeKeyboardHeight - 32, landscapeKeyboardWidth + landscapeKeyboardLeft, minSize - 32);
		}

		// Select rectangles based on orientation
		currentScreenRect = (screenWidth >= screenHeight) ? landscapeScreenRect : portraitScreenRect;
		currentKeyboardRect = (screenWidth >= screenHeight) ? landscapeKeyboardRect : portraitKeyboardRect;
	}

	/**
	 * Paints, in order, the optional backdrop, the screen and keyboard rectangles, the controls
	 * image or button outlines, per-button anchor guides and labels, and corner brackets around a
	 * button being pinched. The TextView calls this before drawing its own text, so the text lies
	 * on top.
	 */
	private void drawOverlay(final Canvas canvas)
	{
		final Paint paint = new Paint();
		final Path path = new Path();
		final int screenWidth = canvas.getWidth();
		final int screenHeight = canvas.getHeight();

		// Draw backdrop
		if (showDecorum && backdropBitmap != null && screenHeight > screenWidth)
		{
			final int backdropWidth = screenWidth;
			final int backdropHeight = backdropBitmap.getHeight()*backdropWidth/backdropBitmap.getWidth();
			final int topY = 3*screenWidth/4;
			paint.setFilterBitmap(true);
			canvas.drawBitmap(backdropBitmap, null, new RectF(0, topY, backdropWidth, topY + backdropHeight), paint);
		}

		// Draw semi-transparent rectangle over screen if not defined
		if (currentScreenRect == landscapeScreenRect ? !landscapeScreenSet : !portraitScreenSet)
		{
			paint.setColor(0x1040bfbf);
			canvas.drawRect(currentScreenRect, paint);
		} else
		{
			final int screenMiddleY = currentScreenRect.centerY();
			paint.setColor(0x3080ffff);
			canvas.drawRect(currentScreenRect, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setColor(0xff80ffff);
			path.moveTo(currentScreenRect.left, screenMiddleY);
			path.lineTo(currentScreenRect.left, currentScreenRect.top);
			path.lineTo(currentScreenRect.right, currentScreenRect.top);
			path.lineTo(currentScreenRect.right, screenMiddleY);
			canvas.drawPath(path, paint);
			paint.setPathEffect(dashedEffect);
			path.reset();
			path.moveTo(currentScreenRect.left, screenMiddleY);
			path.lineTo(currentScreenRect.left, currentScreenRect.bottom);
			path.lineTo(currentScreenRect.right, currentScreenRect.bottom);
			path.lineTo(currentScreenRect.right, screenMiddleY);
			canvas.drawPath(path, paint);
			// Restores fill style, zero stroke and no dash so the label and later fills are not
			// outlined or dashed.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(0);
			paint.setPathEffect(null);
		}

		paint.setColor(0xffffffff);
		canvas.drawText("SCREEN", currentScreenRect.centerX(), currentScreenRect.centerY(), paint);

		// Draw keyboard rectangle if keyboard is defined
		if (keyboardBitmap != null)
		{
			if (currentKeyboardRect == landscapeKeyboardRect ? !landscapeKeyboardSet : !portraitKeyboardSet)
			{
				paint.setColor(0x10bfbf40);
				canvas.drawRect(currentKeyboardRect, paint);
			} else
			{
				paint.setColor(0x30ffff80);
				canvas.drawRect(currentKeyboardRect, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(5);
				paint.setColor(0xffffff80);
				canvas.drawRect(currentKeyboardRect, paint);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(0);
			}

			paint.setColor(0xffffffff);
			canvas.drawText("KEYBOARD", currentKeyboardRect.centerX(), currentKeyboardRect.centerY(), paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffffffff);
 
		// Alpha is reapplied here because updateBounds sets it to zero for shapes 5 and 6. Without
		// the image, each button's box is outlined instead, dotted for shape 5 and sparse-dotted
		// for 6.
		if (overlayShape < 5 && overlayDrawable != null)
		{
			overlayDrawable.setAlpha(255*overlayAlpha/100);
			overlayDrawable.draw(canvas);
		} else
		{
			paint.setPathEffect((overlayShape > 5)?sparseDottedEffect:dottedEffect);

			for (int i = 0; i < activeButtons.length; ++i)
			{
				if (activeButtons[i] != null)
				{
					final int x = activeButtons[i].getX();
					final int y = activeButtons[i].getY();
					canvas.drawRect(x, y, x + activeButtons[i].width, y + activeButtons[i].height, paint);
				}
			}
		}

		// For each button a dashed guide runs from 15 pixels off its centre to the screen edges
		// its gravity names, right or left and bottom or top, showing which edges it is anchored
		// to.
		for (int i = 0; i < activeButtons.length; ++i)
		{
			if (activeButtons[i] != null)
			{
				final int midX = activeButtons[i].getX() + activeButtons[i].width/2;
				final int midY = activeButtons[i].getY() + activeButtons[i].height/2;
				paint.setPathEffect(dashedEffect);
				path.reset();

				if ((activeButtons[i].gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
				{
					path.moveTo(midX - 15, midY);
					path.lineTo(screenWidth, midY);
				} else
				{
					path.moveTo(midX + 15, midY);
					path.lineTo(0, midY);
				}

				if ((activeButtons[i].gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
				{
					path.moveTo(midX, midY - 15);
					path.lineTo(midX, screenHeight);
				} else
				{
					path.moveTo(midX, midY + 15);
					path.lineTo(midX, 0);
				}

				canvas.drawPath(path, paint);

				if (activeButtons[i].label != null)
				{
					paint.setPathEffect(null);
					canvas.drawText(activeButtons[i].label.toUpperCase(), midX, midY - 5, paint);
				}
			}
		}

		paint.setPathEffect(null);

		// Corner brackets mark the selection only while a pinch is active. The length test keeps
		// the screen and keyboard values 100 and 101 from indexing activeButtons when it has fewer
		// entries.
		if (selectedIndex >= 0 && selectedIndex < activeButtons.length && scaleStartSize > 0)
		{
			final int x = activeButtons[selectedIndex].getX();
			final int y = activeButtons[selectedIndex].getY();
			final int w = activeButtons[selectedIndex].width;
			final int h = activeButtons[selectedIndex].height;
			path.reset();
			path.moveTo(x + 20, y);
			path.lineTo(x, y);
			path.lineTo(x, y + 20);
			path.moveTo(x + w - 20, y);
			path.lineTo(x + w, y);
			path.lineTo(x + w, y + 20);
			path.moveTo(x + 20, y + h);
			path.lineTo(x, y + h);
			path.lineTo(x, y + h - 20);
			path.moveTo(x + w - 20, y + h);
			path.lineTo(x + w, y + h);
			path.lineTo(x + w, y + h - 20);
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Every event goes to the scale detector first so pinches are tracked alongside drags. Returns
	 * true when the event concerns a held item, which lets the TextView skip its own handling;
	 * otherwise the event may toggle the action bar and is passed to Activity.onTouchEvent.
	 */
	private boolean handleTouch(final MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:

				// Hit-testing gives buttons priority over the keyboard and the keyboard over the
				// screen where they overlap. Each drag offset stores where inside the item the
				// finger landed, so the item moves with the finger instead of jumping its corner
				// to it.
				if (selectedIndex < 0)
				{
					selectedIndex = findButtonAt((int)event.getX(), (int)event.getY());

					if (selectedIndex >= 0)
					{
						dragOffsetX = (int)event.getX() - activeButtons[selectedIndex].getX();
						dragOffsetY = (int)event.getY() - activeButtons[selectedIndex].getY();
					}
				}

				if (selectedIndex < 0 && keyboardBitmap != null && currentKeyboardRect.contains((int)event.getX(), (int)event.getY()))
				{
					selectedIndex = 101;
					dragOffsetX = (int)event.getX() - currentKeyboardRect.left;
					dragOffsetY = (int)event.getY() - currentKeyboardRect.top;
				}

				if (selectedIndex < 0 && currentScreenRect.contains((int)event.getX(), (int)event.getY()))
				{
					selectedIndex = 100;
					dragOffsetX = (int)event.getX() - currentScreenRect.left;
					dragOffsetY = (int)event.getY() - currentScreenRect.top;
				}

				if (selectedIndex >= 0)
				{
					return true;
				}

				break;
			case MotionEvent.ACTION_UP:

				// Lifting the finger ends the drag; a pinch is tracked separately through
				// scaleStartSize.
				if (selectedIndex >= 0)
				{
					selectedIndex = -1;
					return true;
				}

				break;
			case MotionEvent.ACTION_MOVE:

				if (selectedIndex == 100)
				{
					// The screen is not dragged during a pinch, so moves do not fight the centred
					// resizing in onScale. Moving it marks the current orientation's rectangle as
					// placed so it gets saved.
					if (scaleStartSize <= 0)
					{
						if (currentScreenRect == landscapeScreenRect)
						{
							landscapeScreenSet = true;
						} else
						{
							portraitScreenSet = true;
						}

						currentScreenRect.offsetTo((int)event.getX() - dragOffsetX, (int)event.getY() - dragOffsetY);
						// Invalidating the TextView makes it call drawOverlay again with the new
						// position.
						messageView.invalidate();
					}
				} else if (selectedIndex == 101)
				{
					// Same rule as the screen: no drag while pinching, and moving marks the
					// keyboard rectangle as placed.
					if (scaleStartSize <= 0)
					{
						if (currentKeyboardRect == landscapeKeyboardRect)
						{
							landscapeKeyboardSet = true;
						} else
						{
							portraitKeyboardSet = true;
						}

						currentKeyboardRect.offsetTo((int)event.getX() - dragOffsetX, (int)event.getY() - dragOffsetY);
						messageView.invalidate();
					}
				} else if (selectedIndex >= 0)
				{
					// Buttons are repositioned even during a pinch; the position passed is the
					// finger point minus the grab offset.
					activeButtons[selectedIndex].setPosition((int)event.getX() - dragOffsetX, (int)event.getY() - dragOffsetY);
					messageView.invalidate();
				}

				if (selectedIndex >= 0)
				{
					return true;
				}
		}

		// Each event not consumed above, including a down, up or move on empty space, flips the
		// action bar between shown and hidden when auto-hide is on.
		if (this.hideActionBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			final ActionBar actionBar = this.getActionBar();

			if (actionBar.isShowing())
			{
				actionBar.hide();
			} else
			{
				actionBar.show();
			}
		}

        return super.onTouchEvent(event);
	}

	/**
	 * Fits the controls image to the given size, reapplies opacity (zero for shapes 5 and 6), has
	 * OvrButton lay out the active buttons again and redraws. Called on every layout pass of the
	 * TextView, on rotation, on regaining focus and after each handled menu item.
	 */
	private void updateBounds(final int width, final int height)
	{
		if (overlayDrawable == null)
		{
			return;
		}

		// setBounds only notifies the drawable when the bounds change, so setting a dummy size
		// first forces the layers to be positioned again even when the size matches the previous
		// one.
		overlayDrawable.setBounds (new Rect(0,0,10,10));
		overlayDrawable.setBounds (new Rect(0,0,width,height));
		overlayDrawable.setAlpha((overlayShape < 5)?(255*overlayAlpha/100):0);
		OvrButton.layoutAll(activeButtons);
		messageView.invalidate();
	}

	/**
	 * Returns the lowest index whose button reports a hit, or -1, so earlier buttons win where
	 * they overlap.
	 */
	int findButtonAt (final int x, final int y)
	{
		for (int i = 0; i < activeButtons.length; ++i)
		{
			if (activeButtons[i].hitTest(x, y))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Saves the whole layout before leaving: per-button offsets, size and scale for both
	 * orientations keyed by label, opacity, shape, and the placed screen and keyboard rectangles.
	 * commit writes synchronously, before the activity finishes.
	 */
	@Override
	public void onBackPressed()
	{
		final SharedPreferences.Editor editor = EMULib.getPrefs(this).edit();

		for (final OvrButton button : landscapeButtons)
		{
			editor.putInt("CfgLX_" + button.label, button.offsetX);
			editor.putInt("CfgLY_" + button.label, button.offsetY);
			editor.putInt("CfgLW_" + button.label, button.width);
			editor.putInt("CfgLH_" + button.label, button.height);
			editor.putInt("CfgLS_" + button.label, button.scalePercent);
		}

		for (final OvrButton button : portraitButtons)
		{
			editor.putInt("CfgPX_" + button.label, button.offsetX);
			editor.putInt("CfgPY_" + button.label, button.offsetY);
			editor.putInt("CfgPW_" + button.label, button.width);
			editor.putInt("CfgPH_" + button.label, button.height);
			editor.putInt("CfgPS_" + button.label, button.scalePercent);
		}

		editor.putString("CfgOVERLAY", Integer.toString(overlayAlpha));
		// Shapes 5 and 6 are stored as the words that onCreate parses back, other shapes as their
		// number.
		editor.putString("CfgOVRSHAPE", (overlayShape == 6) ? "invisible" : (overlayShape == 5) ? "cues" : Integer.toString(overlayShape));

		// Rectangles are stored as fractions of 4096 of the display sides so they carry over to
		// other resolutions; landscape x and width use the long side, portrait ones the short
		// side. Example: left 240 on a 1920 long side saves (240<<12)/1920 = 512, and loading
		// gives 512*1920>>12 = 240.
		if (landscapeScreenSet)
		{
			editor.putInt("CfgLX", (landscapeScreenRect.left << 12) / screenLong);
			editor.putInt("CfgLY", (landscapeScreenRect.top << 12) / screenShort);
			editor.putInt("CfgLW", (landscapeScreenRect.width() << 12) / screenLong);
			editor.putInt("CfgLH", (landscapeScreenRect.height() << 12) / screenShort);
		} else
		{
			editor.remove("CfgLX");
			editor.remove("CfgLY");
			editor.remove("CfgLW");
			editor.remove("CfgLH");
		}

		if (portraitScreenSet)
		{
			editor.putInt("CfgPX", (portraitScreenRect.left << 12) / screenShort);
			editor.putInt("CfgPY", (portraitScreenRect.top << 12) / screenLong);
			editor.putInt("CfgPW", (portraitScreenRect.width() << 12) / screenShort);
			editor.putInt("CfgPH", (portraitScreenRect.height() << 12) / screenLong);
		} else
		{
			editor.remove("CfgPX");
			editor.remove("CfgPY");
			editor.remove("CfgPW");
			editor.remove("CfgPH");
		}

		// Keyboard placement is only kept while a keyboard image exists; otherwise its keys are
		// removed.
		if (landscapeKeyboardSet && keyboardBitmap != null)
		{
			editor.putInt("CfgLKX", (landscapeKeyboardRect.left << 12) / screenLong);
			editor.putInt("CfgLKY", (landscapeKeyboardRect.top << 12) / screenShort);
			editor.putInt("CfgLKW", (landscapeKeyboardRect.width() << 12) / screenLong);
			editor.putInt("CfgLKH", (landscapeKeyboardRect.height() << 12) / screenShort);
		} else
		{
			editor.remove("CfgLKX");
			editor.remove("CfgLKY");
			editor.remove("CfgLKW");
			editor.remove("CfgLKH");
		}

		if (portraitKeyboardSet && keyboardBitmap != null)
		{
			editor.putInt("CfgPKX", (portraitKeyboardRect.left << 12) / screenShort);
			editor.putInt("CfgPKY", (portraitKeyboardRect.top << 12) / screenLong);
			editor.putInt("CfgPKW", (portraitKeyboardRect.width() << 12) / screenShort);
			editor.putInt("CfgPKH", (portraitKeyboardRect.height() << 12) / screenLong);
		} else
		{
			editor.remove("CfgPKX");
			editor.remove("CfgPKY");
			editor.remove("CfgPKW");
			editor.remove("CfgPKH");
		}

		editor.commit();
		super.onBackPressed();
	}

	/**
	 * Runs when the activity handles the change itself instead of being recreated, so all edits
	 * stay in the fields. Re-attaching the root and swapping the current arrays and rectangles is
	 * enough; any drag in progress is dropped.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setContentView(rootLayout);
		rootLayout.requestFocus();
		selectedIndex = -1;
		currentScreenRect = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? landscapeScreenRect : portraitScreenRect;
		currentKeyboardRect = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? landscapeKeyboardRect : portraitKeyboardRect;
		activeButtons = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? landscapeButtons : portraitButtons;
		updateBounds (rootLayout.getWidth(), rootLayout.getHeight());
	}

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final SharedPreferences Options = EMULib.getPrefs(this);
		showDecorum = Options.getBoolean("ShowDecorum", true);
		hideActionBar = Options.getBoolean("CfgHideBar", true);
		selectedIndex = -1;
		scaleStartSize = 0;
		backdropBitmap = null;
		keyboardBitmap = null;
		scaleDetector = new ScaleGestureDetector(this, this);
		// The layout's foreground drawable is taken off so the layout does not paint it; the
		// controls are drawn by drawOverlay instead.
		rootLayout = (FrameLayout)LayoutInflater.from(this).inflate(R.layout.main, null);
		overlayDrawable = (LayerDrawable)rootLayout.getForeground();
		rootLayout.setForeground(null);

		// With auto-hide on, the action bar overlays the content with a translucent background, so
		// toggling it does not resize the editing area. The feature request has to precede
		// setContentView, which comes at the end.
		if (this.hideActionBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			this.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (EMULib.checkTvMode(this))
		{
			EMULib.setFullscreen(this, Options.getBoolean("AddOverscan", true));
		}

		// Follows the sensor so the user can rotate and edit both orientations.
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Load resources

		try
		{
			// A failure to read metadata or resources leaves both bitmaps null, which disables the
			// keyboard rectangle and the backdrop. With no metadata, the backdrop comes from the extras.
			Bundle bundle = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String backdropName = (bundle == null) ? null : bundle.getString("backdrop");
			String keyboardName = (bundle == null) ? null : bundle.getString("keyboard");
			Bundle extras = this.getIntent().getExtras();

			if (backdropName == null && extras != null)
			{
				backdropName = extras.getString("Mode");
			}

			int backdropResourceId = (backdropName == null) ? 0 : this.getResources().getIdentifier ("back_"+backdropName, "drawable", this.getPackageName());

			if (backdropResourceId == 0)
			{
				backdropBitmap = null;
			} else
			{
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				// inScaled false keeps the bitmap at its pixel size instead of scaling it for
				// screen density, since the keyboard rectangles are derived from its dimensions.
				opts.inScaled = false;
				backdropBitmap = BitmapFactory.decodeResource (this.getResources(), backdropResourceId, opts);
			}

			int keyboardResourceId = (keyboardName == null) ? 0 : this.getResources().getIdentifier ("keyboard_"+keyboardName, "drawable", this.getPackageName());

			if (keyboardResourceId != 0)
			{
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				keyboardBitmap = BitmapFactory.decodeResource (this.getResources(), keyboardResourceId, opts);
			} else
			{
				keyboardBitmap = null;
			}

		} catch (final Exception ex)
		{
		}

		try
		{
			// Opacity is a percent; an unparsable stored value falls back to 60.
			overlayAlpha = Integer.parseInt (Options.getString("CfgOVERLAY", "60"));
		} catch (final Exception ex)
		{
			overlayAlpha = 60;
		}

		// The stored shape is a number or one of two words; any other unparsable value becomes
		// shape 0.
		final String ovlShape = Options.getString("CfgOVRSHAPE", "0");

		if (ovlShape.equals("invisible"))
		{
			overlayShape = 6;
		} else if (ovlShape.equals("cues"))
		{
			overlayShape = 5;
		} else
		{
			try
			{
				overlayShape = Integer.parseInt(ovlShape);
			} catch (final Exception ex)
			{
				overlayShape = 0;
			}
		}

		// applyLayout must run before the loops below because it creates the button arrays and
		// default rectangles that they read and overwrite.
		applyLayout(overlayShape);

		// Load buttons

		for (final OvrButton button : landscapeButtons)
		{
			// Each stored field falls back to the value applyLayout produced. Gravity is then
			// derived from the offset signs: a negative X anchors right, a negative Y bottom.
			button.offsetX = Options.getInt("CfgLX_" + button.label, button.offsetX);
			button.offsetY = Options.getInt("CfgLY_" + button.label, button.offsetY);
			button.width = Options.getInt("CfgLW_" + button.label, button.width);
			button.height = Options.getInt("CfgLH_" + button.label, button.height);
			button.gravity = ((button.offsetX < 0) ? Gravity.RIGHT : Gravity.LEFT) | ((button.offsetY < 0) ? Gravity.BOTTOM : Gravity.TOP);
			button.setScale(Options.getInt("CfgLS_" + button.label, button.scalePercent));
		}

		for (final OvrButton button : portraitButtons)
		{
			button.offsetX = Options.getInt("CfgPX_" + button.label, button.offsetX);
			button.offsetY = Options.getInt("CfgPY_" + button.label, button.offsetY);
			button.width = Options.getInt("CfgPW_" + button.label, button.width);
			button.height = Options.getInt("CfgPH_" + button.label, button.height);
			button.gravity = ((button.offsetX < 0) ? Gravity.RIGHT : Gravity.LEFT) | ((button.offsetY < 0) ? Gravity.BOTTOM : Gravity.TOP);
			button.setScale(Options.getInt("CfgPS_" + button.label, button.scalePercent));
		}

		// Load screen dimensions

		final int displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		final int displayHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		screenLong = (displayWidth > displayHeight) ? displayWidth : displayHeight;
		screenShort = (displayWidth >= displayHeight) ? displayHeight : displayWidth;

		// Stored values are scaled back from 4096ths; since * binds tighter than >>, the product
		// is shifted. A rectangle is only applied when width and height come out positive, and
		// onBackPressed always writes or removes its four keys together.
		final int screenLW = Options.getInt("CfgLW", 0) * screenLong >> 12;
		final int screenLH = Options.getInt("CfgLH", 0) * screenShort >> 12;

		if (screenLW > 0 && screenLH > 0)
		{
			final int x = Options.getInt("CfgLX", landscapeScreenRect.left) * screenLong >> 12;
			final int y = Options.getInt("CfgLY", landscapeScreenRect.top) * screenShort >> 12;
			landscapeScreenRect.set(x, y, x + screenLW, y + screenLH);
			landscapeScreenSet = true;
		}

		final int screenPW = Options.getInt("CfgPW", 0) * screenShort >> 12;
		final int screenPH = Options.getInt("CfgPH", 0) * screenLong >> 12;

		if (screenPW > 0 && screenPH > 0)
		{
			final int x = Options.getInt("CfgPX", portraitScreenRect.left) * screenShort >> 12;
			final int y = Options.getInt("CfgPY", portraitScreenRect.top) * screenLong >> 12;
			portraitScreenRect.set(x, y, x + screenPW, y + screenPH);
			portraitScreenSet = true;
		}

		// Load keyboard dimensions

		final int keyboardLW = Options.getInt("CfgLKW", 0) * screenLong >> 12;
		final int keyboardLH = Options.getInt("CfgLKH", 0) * screenShort >> 12;

		// A saved keyboard rectangle is ignored when there is no keyboard image.
		if (keyboardLW > 0 && keyboardLH > 0 && keyboardBitmap != null)
		{
			final int x = Options.getInt("CfgLKX", landscapeKeyboardRect.left) * screenLong >> 12;
			final int y = Options.getInt("CfgLKY", landscapeKeyboardRect.top) * screenShort >> 12;
			landscapeKeyboardRect.set(x, y, x + keyboardLW, y + keyboardLH);
			landscapeKeyboardSet = true;
		}

		final int keyboardPW = Options.getInt("CfgPKW", 0) * screenShort >> 12;
		final int keyboardPH = Options.getInt("CfgPKH", 0) * screenLong >> 12;

		if (keyboardPW > 0 && keyboardPH > 0 && keyboardBitmap != null)
		{
			final int x = Options.getInt("CfgPKX", portraitKeyboardRect.left) * screenShort >> 12;
			final int y = Options.getInt("CfgPKY", portraitKeyboardRect.top) * screenLong >> 12;
			portraitKeyboardRect.set(x, y, x + keyboardPW, y + keyboardPH);
			portraitKeyboardSet = true;
		}

		// Create contents

		messageView = new TextView(this)
		{
			@Override
			protected void onDraw(final Canvas canvas)
			{
				drawOverlay(canvas);
				super.onDraw(canvas);
			}

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom)
			{
				updateBounds(right - left, bottom - top);
				super.onLayout(changed, left, top, right, bottom);
			}

			@Override
			public boolean onTouchEvent(final MotionEvent event)
			{
				if (handleTouch(event))
                {
                    return true;
                }

				return super.onTouchEvent(event);
			}
		};

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
		(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		);

		this.messageView.setLayoutParams(layoutParams);
		this.messageView.setText(R.string.LayoutEditor_Msg);
		this.messageView.setGravity(Gravity.CENTER);
		this.messageView.setTextColor(Color.WHITE);
		this.messageView.setTextSize(11);
		this.rootLayout.addView(this.messageView);
		this.setContentView(this.rootLayout);
		this.rootLayout.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.layout_menu, menu);
		return true;
	}
 
	/**
	 * Home saves and leaves like Back. Scale items set every active-orientation button to a fixed
	 * percent, and opacity items only change the stored alpha. Shape items and Reset rebuild
	 * everything through applyLayout, losing loaded and unsaved placement; updateBounds then
	 * reapplies alpha and layout for every handled item.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && itemId == android.R.id.home)
		{
			this.onBackPressed();
			return true;
		}

		int newShape = -1, newScale = -1;

		if (itemId == R.id.Reset)
		{
			newShape = overlayShape;
		} else if (itemId == R.id.Scale200)
		{
			newScale = 200;
		} else if (itemId == R.id.Scale175)
		{
			newScale = 175;
		} else if (itemId == R.id.Scale150)
		{
			newScale = 150;
		} else if (itemId == R.id.Scale125)
		{
			newScale = 125;
		} else if (itemId == R.id.Scale100)
		{
			newScale = 100;
		} else if (itemId == R.id.Scale75)
		{
			newScale = 75;
		} else if (itemId == R.id.Scale50)
		{
			newScale = 50;
		} else if (itemId == R.id.Opacity100)
		{
			this.overlayAlpha = 100;
		} else if (itemId == R.id.Opacity80)
		{
			this.overlayAlpha = 80;
		} else if (itemId == R.id.Opacity60)
		{
			this.overlayAlpha = 60;
		} else if (itemId == R.id.Opacity40)
		{
			this.overlayAlpha = 40;
		} else if (itemId == R.id.Opacity20)
		{
			this.overlayAlpha = 20;
		} else if (itemId == R.id.Opacity10)
		{
			this.overlayAlpha = 10;
		} else if (itemId == R.id.Shape0)
		{
			newShape = 0;
		} else if (itemId == R.id.Shape1)
		{
			newShape = 1;
		} else if (itemId == R.id.Shape2)
		{
			newShape = 2;
		} else if (itemId == R.id.Shape3)
		{
			newShape = 3;
		} else if (itemId == R.id.Shape4)
		{
			newShape = 4;
		} else if (itemId == R.id.Shape5)
		{
			newShape = 5;
		} else if (itemId == R.id.Shape6)
		{
			newShape = 6;
		} else
		{
			return super.onOptionsItemSelected(item);
		}

		if (newShape >= 0)
		{
			overlayShape = newShape;
			applyLayout(overlayShape);
		}

		if (newScale >= 0)
		{
			for (final OvrButton button : activeButtons)

				if (button != null)
				{
					button.setScale(newScale);
				}
		}

		updateBounds(this.rootLayout.getWidth(), this.rootLayout.getHeight());
		return true;
	}

	/**
	 * Screen and keyboard rectangles grow by the change in finger span since the previous event,
	 * per axis, clamped to 256..2048 pixels and kept centred. Buttons scale relative to the
	 * gesture start instead: start 100%, start span 200, current span 300 gives 150, clamped to
	 * 30..300. Returning true while something is held marks the event handled, so each delta is
	 * measured from the last event.
	 */
	@Override
	public boolean onScale(final ScaleGestureDetector detector)
	{
		final int deltaX = (int)(detector.getCurrentSpanX() - detector.getPreviousSpanX());
		final int deltaY = (int)(detector.getCurrentSpanY() - detector.getPreviousSpanY());

		if (selectedIndex >= 0 && scaleStartSize > 0 && scaleStartSpan > 0)
		{
			if (selectedIndex == 100)
			{
				if (currentScreenRect == landscapeScreenRect)
				{
					landscapeScreenSet = true;
				} else
				{
					portraitScreenSet = true;
				}

				int screenWidth = currentScreenRect.width() + deltaX, screenHeight = currentScreenRect.height() + deltaY;
				if (screenWidth < 256) screenWidth = 256; else if (screenWidth > 2048) screenWidth = 2048;
				final int halfWidth = screenWidth/2;
				if (screenHeight < 256) screenHeight = 256; else if (screenHeight > 2048) screenHeight = 2048;
				final int halfHeight = screenHeight/2;
				currentScreenRect.set(currentScreenRect.centerX()-halfWidth, currentScreenRect.centerY()-halfHeight, currentScreenRect.centerX()+halfWidth, currentScreenRect.centerY()+halfHeight);
			} else if (selectedIndex == 101)
			{
				if (currentKeyboardRect == landscapeKeyboardRect)
				{
					landscapeKeyboardSet = true;
				} else
				{
					portraitKeyboardSet = true;
				}

				int keyboardWidth = currentKeyboardRect.width() + deltaX, keyboardHeight = currentKeyboardRect.height() + deltaY;
				if (keyboardWidth < 256) keyboardWidth = 256; else if (keyboardWidth > 2048) keyboardWidth = 2048;
				final int halfWidth = keyboardWidth/2;
				if (keyboardHeight < 256) keyboardHeight = 256; else if (keyboardHeight > 2048) keyboardHeight = 2048;
				final int halfHeight = keyboardHeight/2;
				currentKeyboardRect.set(currentKeyboardRect.centerX()-halfWidth, currentKeyboardRect.centerY()-halfHeight, currentKeyboardRect.centerX()+halfWidth, currentKeyboardRect.centerY()+halfHeight);
			} else
			{
				int newSize = (int)(scaleStartSize*detector.getCurrentSpan()/scaleStartSpan);
				if (newSize < 30) newSize = 30; else if (newSize > 300) newSize = 300;
				activeButtons[selectedIndex].setScale(newSize);
			}

			messageView.invalidate();
		}

		return selectedIndex >= 0;
	}

	/**
	 * A pinch starts only when a finger already holds an item. Records the starting span and size;
	 * the non-zero size then marks the pinch as active for handleTouch and drawOverlay. For
	 * rectangles the width serves only as that flag, since onScale uses per-event deltas.
	 */
	@Override
	public boolean onScaleBegin(final ScaleGestureDetector detector)
	{
		if (selectedIndex >= 0)
		{
			scaleStartSpan = detector.getCurrentSpan();
			scaleStartSize = (selectedIndex == 100) ? currentScreenRect.width() : (selectedIndex == 101) ? currentKeyboardRect.width() : activeButtons[selectedIndex].scalePercent;
			return true;
		}

		return false;
	}

	/**
	 * Clearing the start size ends the pinch state, hiding the brackets and allowing rectangle
	 * drags again.
	 */
	@Override
	public void onScaleEnd(final ScaleGestureDetector detector)
	{
		scaleStartSize = 0;
		messageView.invalidate();
	}

	/**
	 * Regaining window focus refits the overlay to the current view size.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			updateBounds(rootLayout.getWidth(), rootLayout.getHeight());
		}
	}
}
