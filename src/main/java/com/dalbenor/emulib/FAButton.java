/*
 * Draws a round button: a filled circle with a drop shadow and a bitmap icon centered on it. While
 * touched, the circle uses a darker copy of the fill color and has no shadow. The pressed paint is
 * copied from the fill paint before the shadow is added, and setShadow() changes only the fill
 * paint.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FAButton extends View
{
    private Bitmap icon;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pressed = false;

    public FAButton(Context context)
    {
        this(context, null);
    }

    public FAButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FAButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        fillPaint.setStyle(Paint.Style.FILL);

        // The copy is made before setShadow() runs, so the pressed circle is drawn without a
        // shadow.
        pressedPaint.set(fillPaint);

        setIcon(context.getResources().getDrawable(R.drawable.ic_games_white_24dp));
        setColor(context.getResources().getColor(R.color.apptheme_primary));

        setShadow(10f, 0f, 8f, Color.argb(100, 0, 0, 0));     // Dark shadow will give a nice button-high effect

        setWillNotDraw(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Shadow layers on shapes are not drawn by hardware-accelerated rendering on many
            // Android versions, so this view uses a software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setShadow(float shadowRadius, float shadowDx, float shadowDy, int shadowColor)
    {
        fillPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth();
        int h = getHeight();
        // The radius depends only on the width. For w=130 the center x is 65 and the radius is 50,
        // which leaves 15 px on each side for the shadow.
        canvas.drawCircle(w >> 1, h >> 1, w / 2.6f, pressed ? pressedPaint : fillPaint);
        if(icon != null)
        {
            // Integer division centers the icon using its size scaled to the canvas density.
            canvas.drawBitmap(icon, (w-icon.getScaledWidth(canvas))/2, (h-icon.getScaledHeight(canvas))/2, iconPaint );
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                break;
            // MOVE keeps the button pressed even after the finger leaves it; only UP or CANCEL
            // releases it. Passing the event to super keeps normal click handling.
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Example: a color with value 1.0 gets a pressed color with value 0.8, and hue and
        // saturation stay the same.
        hsv[2] *= 0.8f; // value component
        int pressedColor = Color.HSVToColor(hsv);
        pressedPaint.setColor(pressedColor);
        fillPaint.setColor(color);
        invalidate();
    }

    public void setIcon(Drawable d)
    {
        // Only a BitmapDrawable is accepted; any other Drawable type throws ClassCastException.
        // Null removes the icon.
        icon = (d != null) ? ((BitmapDrawable)d).getBitmap() : null;
        invalidate();
    }
}
