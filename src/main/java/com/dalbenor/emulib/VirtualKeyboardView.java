/*
 * Draws a machine keyboard image over the screen and turns touches, or d-pad moves plus a select
 * button, on it into key events sent to the activity; in portrait it can also draw a second
 * overlay image. The keyboard resource name picks one of five key-zone layouts, stored in unscaled
 * bitmap pixels. onDraw records where the bitmap was scaled to, and onTouchEvent needs that to map
 * touches back, so touches do nothing before a frame is drawn. pressedKeys is shared by the touch
 * and select paths and holds keys whose DOWN is out; a key leaving it gets its UP.
 */
package com.dalbenor.emulib;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

// --------------------------------------------------------------------------------------------------------------------
//  Virtual keyboard overlay.
// --------------------------------------------------------------------------------------------------------------------
class VirtualKeyboardView extends View
{
// --------------------------------------------------------------------------------------------------------------------
//  Private data.
// --------------------------------------------------------------------------------------------------------------------
    private MainActivity activity;                      // parent activity
    /**
     * Created in the constructor, and again in onAttachedToWindow after onDetachedFromWindow has
     * released it. Each click rewinds to the start before playing, so rapid presses restart the
     * sound.
     */
    private MediaPlayer clickSound;                     // click sound
    /**
     * Recycled and replaced whenever the keyboard resource id changes. While it is null, nothing
     * is drawn for the keyboard, and onKeyDown, onKeyUp and onTouchEvent all do nothing.
     */
    private Bitmap keyboardBitmap;                      // keyboard bitmap
    /**
     * Drawn only in portrait, scaled to the view width at overlayOffset. It can come from a
     * resource or from a file, and either setter recycles the previous bitmap first.
     */
    private Bitmap overlayBitmap;                       // overlay bitmap
    /**
     * bitmapWidth and bitmapHeight are the decoded size and are zero when no keyboard bitmap is
     * loaded. They define the coordinate space of every KeyZone and the edges used by cursor
     * wrap-around.
     */
    private int bitmapWidth;                            // keyboard bitmap width
    private int bitmapHeight;                           // keyboard bitmap height
    /**
     * drawX, drawY, drawWidth and drawHeight are written only by onDraw, as the view rectangle the
     * keyboard was last scaled into, and are read by onTouchEvent. They start at zero, so
     * onTouchEvent ignores touches until a frame has been drawn with the keyboard showing.
     */
    private int drawWidth;                              // keyboard draw width
    private int drawHeight;                             // keyboard draw height
    private int drawX;                                  // keyboard draw x offset
    private int drawY;                                  // keyboard draw y offset
    /**
     * Starts at Integer.MAX_VALUE. That keeps the overlay hidden, because onDraw draws it only
     * when the offset is below the view height.
     */
    private int overlayOffset;                          // overlay bitmap y offset
    /**
     * Keys whose DOWN event has been sent and whose UP has not. KeyZone does not override equals
     * or hashCode, so membership is by object identity. Two zones with the same code, such as the
     * two Enter zones of the Spectrum+ layout, therefore count as separate keys.
     */
    private HashSet<KeyZone> pressedKeys;               // currently pressed keys
    /**
     * Scratch set rebuilt by each touch event. When the touched keys differ from the pressed ones,
     * it is swapped with pressedKeys, so the two objects trade roles instead of being copied.
     */
    private HashSet<KeyZone> touchedKeys;               // currently touched keys
    /**
     * Gates the drawn cursor and the d-pad and select handling in onKeyDown and onKeyUp;
     * onTouchEvent does not read it. It starts true only on devices that report a touchscreen.
     */
    private boolean touchEnabled;                       // true if touch enabled
    private boolean soundEnabled;                       // true if sound enabled
    /**
     * This class's own enabled flag, read by isEnabled and set by setEnabled. When false, the
     * keyboard is not drawn, and touches and keys are not consumed.
     */
    private boolean enabled;                            // true if enabled
    /**
     * Keyboard draw alpha, picked from the resource name in setKeyboardResource. At zero the
     * keyboard is neither drawn nor touchable.
     */
    private int alpha;                                  // alpha setting (0-255)

    /**
     * Zones hit-tested by onTouchEvent and searched by the d-pad cursor. It is replaced with the
     * array matching the resource name whenever a keyboard bitmap loads. Array order matters: on
     * equal distance the cursor moves to the earlier zone.
     */
    private KeyZone[] layout;                               // keyboard layout for this type of keyboard
    /**
     * Null until the first keyboard bitmap loads, then reset to the layout's first zone on each
     * load. The arrow keys move it, and so does the last zone a touch landed on.
     */
    private KeyZone selectedKey;                            // cursor key location

    /**
     * Both ids start at zero in the constructor, so the change checks in the setters pass for any
     * non-zero id on first use.
     */
    private int keyboardResId;                          // keyboard image resource ID
    private int overlayResId;                           // overlay image resource ID

    /**
     * When null, onDraw computes a default placement. Otherwise the keyboard is stretched to
     * exactly this rectangle in view pixels, whatever the bitmap's aspect ratio.
     */
    private Rect landscapeRect;                        // landscape rect for keyboard drawing.
    private Rect portraitRect;                         // portrait rect for keyboard drawing.

// --------------------------------------------------------------------------------------------------------------------
//  Key zone for a single keyboard key.
// --------------------------------------------------------------------------------------------------------------------
    private class KeyZone
    {
        /**
         * Android key code to send. It may have the top bit 0x80000000 set as a marker, meaning
         * the masked code is sent wrapped in a left SHIFT down and up.
         */
        public int code;                                // event code for this key
        /**
         * x, y, width and height are in the keyboard bitmap's own pixels, before any scaling. A
         * zone covers x up to but not including x + width, and the same holds for y.
         */
        public int x;                                   // key x bitmap position in pixels
        public int y;                                   // key y bitmap position in pixels
        public int width;                               // key width in pixels
        public int height;                              // key height in pixels

        /**
         * Also used with width and height of 1 to build a one-pixel probe on a bitmap edge for
         * cursor wrap-around; probes are never added to a layout.
         */
        public KeyZone(int code, int x, int y, int width, int height)
        {
            this.code = code;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns the squared gap, not a centre distance, so adjacent or overlapping zones give
         * zero and comparisons stay in integers. For example, Spectrum keys 1 (x 8 to 45, y 19 to
         * 46) and Q (x 33 to 70, y 68 to 95) overlap horizontally. So deltaX is 0, deltaY is 68 -
         * 46 = 22, and the result is 484. The result is the same whichever of the two keys it is
         * called on.
         */
        int distanceTo(KeyZone key)
        {
            /*
            Determine the gaps between the two keys along each axis and use pythagoras to calculate
            the distance between them.

            x = width of slot between k1 and k2, can be zero if keys are directly above or below each other
            y = height of slot between k1 and k2, can be zero if keys are directly next to each other

            This method will return the number of pixels squared, for simplification.
            ie. Distance^2 = x^2 + y^2
            */

            // deltaX = 0 if k1 and k2 overlap horizontally.
            // deltaX <> 0 if k1 is to the right or left of k2 such that there's a gap between the keys.
            // deltaX = gap size in pixels along the x axis.
            int deltaX = (key.x + key.width <= x) ? x - (key.x + key.width) : ((x + width <= key.x) ? key.x - (x + width) : 0);
            // deltaY = 0 if k1 and k2 overlap vertically
            // deltaY <> 0 if k1 is to the above or below k2 such that there's a gap between the keys.
            // deltaY = gap size in pixels along the y axis.
            int deltaY = (key.y + key.height <= y) ? y - (key.y + key.height) : ((y + height <= key.y) ? key.y - (y + height) : 0);
            // return square of pixels
            return deltaX * deltaX + deltaY * deltaY;
        }
    }

    /*
     * ZX Spectrum layout coordinates.
     */
    private final KeyZone layoutSpeccy[] =
    {
        new KeyZone(KeyEvent.KEYCODE_1,8,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_2,58,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_3,108,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_4,158,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_5,208,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_6,258,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_7,308,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_8,358,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_9,408,19,37,27),
        new KeyZone(KeyEvent.KEYCODE_0,458,19,37,27),

        new KeyZone(KeyEvent.KEYCODE_Q,33,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_W,83,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_E,133,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_R,183,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_T,233,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_Y,283,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_U,333,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_I,383,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_O,433,68,37,27),
        new KeyZone(KeyEvent.KEYCODE_P,483,68,37,27),

        new KeyZone(KeyEvent.KEYCODE_A,45,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_S,95,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_D,145,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_F,195,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_G,245,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_H,295,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_J,345,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_K,395,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_L,445,117,37,27),
        new KeyZone(KeyEvent.KEYCODE_ENTER,495,117,37,27),

        new KeyZone(KeyEvent.KEYCODE_SHIFT_LEFT,8,166,49,27),
        new KeyZone(KeyEvent.KEYCODE_Z,70,166,37,27),
        new KeyZone(KeyEvent.KEYCODE_X,120,166,37,27),
        new KeyZone(KeyEvent.KEYCODE_C,170,166,37,27),
        new KeyZone(KeyEvent.KEYCODE_V,220,166,37,27),
        new KeyZone(KeyEvent.KEYCODE_B,270,166,37,27),
        new KeyZone(KeyEvent.KEYCODE_N,320,166,37,27),
        new KeyZone(KeyEvent.KEYCODE_M,370,166,37,27),
        new KeyZone(KeyEvent.KEYCODE_CTRL_LEFT,420,166,37,27),
        new KeyZone(KeyEvent.KEYCODE_SPACE,470,166,62,27)
    };

    /*
     * ZX Spectrum+ layout coordinates. Codes with the high bit set are sent together with SHIFT.
     */
    private final KeyZone layoutSpeccyPlus[] =
    {
        new KeyZone(KeyEvent.KEYCODE_LEFT_BRACKET,0,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_RIGHT_BRACKET,64,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_1,128,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_2,192,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_3,256,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_4,320,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_5,384,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_6,448,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_7,512,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_8,576,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_9,640,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_0,704,0,64,64),
        new KeyZone(KeyEvent.KEYCODE_BREAK,768,0,96,64),

        new KeyZone(KeyEvent.KEYCODE_DEL,0,64,94,64),
        new KeyZone(KeyEvent.KEYCODE_TAB,94,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_Q,158,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_W,222,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_E,286,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_R,350,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_T,414,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_Y,478,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_U,542,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_I,606,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_O,670,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_P,734,64,64,64),
        new KeyZone(KeyEvent.KEYCODE_ENTER,798,66,64,128),

        new KeyZone(KeyEvent.KEYCODE_MOVE_HOME,0,128,96,64),
        new KeyZone(KeyEvent.KEYCODE_GRAVE,96,128,80,64),
        new KeyZone(KeyEvent.KEYCODE_A,176,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_S,240,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_D,304,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_F,368,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_G,432,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_H,496,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_J,560,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_K,624,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_L,688,128,64,64),
        new KeyZone(KeyEvent.KEYCODE_ENTER,752,128,46,64),

        new KeyZone(KeyEvent.KEYCODE_SHIFT_LEFT,0,192,144,64),
        new KeyZone(KeyEvent.KEYCODE_CAPS_LOCK,144,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_Z,208,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_X,272,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_C,336,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_V,400,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_B,464,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_N,528,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_M,592,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_PERIOD,656,192,64,64),
        new KeyZone(KeyEvent.KEYCODE_SHIFT_RIGHT,720,192,144,64),

        new KeyZone(KeyEvent.KEYCODE_CTRL_LEFT,0,256,64,64),
        new KeyZone(KeyEvent.KEYCODE_SEMICOLON,64,256,64,64),
        new KeyZone(KeyEvent.KEYCODE_APOSTROPHE,128,256,64,64),
        new KeyZone(0x80000000 | KeyEvent.KEYCODE_DPAD_LEFT,192,256,64,64),
        new KeyZone(0x80000000 | KeyEvent.KEYCODE_DPAD_RIGHT,256,256,64,64),
        new KeyZone(KeyEvent.KEYCODE_SPACE,320,256,288,64),
        new KeyZone(0x80000000 | KeyEvent.KEYCODE_DPAD_UP,608,256,64,64),
        new KeyZone(0x80000000 | KeyEvent.KEYCODE_DPAD_DOWN,672,256,64,64),
        new KeyZone(KeyEvent.KEYCODE_COMMA,736,256,64,64),
        new KeyZone(KeyEvent.KEYCODE_CTRL_RIGHT,800,256,64,64)
    };

    /*
     * ColecoVision layout coordinates.
     */
    private final KeyZone layoutColem[] =
    {
        new KeyZone(KeyEvent.KEYCODE_1,5,5,50,50),
        new KeyZone(KeyEvent.KEYCODE_2,65,5,50,50),
        new KeyZone(KeyEvent.KEYCODE_3,125,5,50,50),
        new KeyZone(KeyEvent.KEYCODE_4,5,65,50,50),
        new KeyZone(KeyEvent.KEYCODE_5,65,65,50,50),
        new KeyZone(KeyEvent.KEYCODE_6,125,65,50,50),
        new KeyZone(KeyEvent.KEYCODE_7,5,125,50,50),
        new KeyZone(KeyEvent.KEYCODE_8,65,125,50,50),
        new KeyZone(KeyEvent.KEYCODE_9,125,125,50,50),
        new KeyZone(KeyEvent.KEYCODE_STAR,5,185,50,50),
        new KeyZone(KeyEvent.KEYCODE_0,65,185,50,50),
        new KeyZone(KeyEvent.KEYCODE_POUND,125,185,50,50),

        new KeyZone(KeyEvent.KEYCODE_NUMPAD_1,205,5,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_2,265,5,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_3,325,5,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_4,205,65,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_5,265,65,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_6,325,65,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_7,205,125,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_8,265,125,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_9,325,125,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_MULTIPLY,205,185,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_0,265,185,50,50),
        new KeyZone(KeyEvent.KEYCODE_NUMPAD_DIVIDE,325,185,50,50)
    };

    /*
     * ColecoVision Adam key layout.
     */
    private final KeyZone layoutColemAdam[] =
    {
        new KeyZone(KeyEvent.KEYCODE_ESCAPE,22,106,30,33),
        new KeyZone(KeyEvent.KEYCODE_CAPTIONS,59,106,30,33),
        new KeyZone(KeyEvent.KEYCODE_F1,133,106,49,33),
        new KeyZone(KeyEvent.KEYCODE_F2,189,106,49,33),
        new KeyZone(KeyEvent.KEYCODE_F3,245,106,49,33),
        new KeyZone(KeyEvent.KEYCODE_F4,301,106,49,33),
        new KeyZone(KeyEvent.KEYCODE_F5,357,106,49,33),
        new KeyZone(KeyEvent.KEYCODE_F6,413,106,49,33),
        new KeyZone(KeyEvent.KEYCODE_BREAK,490,106,30,33),
        new KeyZone(KeyEvent.KEYCODE_DEL,527,106,30,33),

        new KeyZone(KeyEvent.KEYCODE_BACKSLASH,22,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_1,59,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_2,96,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_3,133,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_4,170,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_5,207,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_6,244,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_7,281,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_8,318,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_9,355,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_0,392,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_MINUS,429,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_EQUALS,466,143,30,33),
        new KeyZone(KeyEvent.KEYCODE_GRAVE,503,143,30,33),

        new KeyZone(KeyEvent.KEYCODE_TAB,22,180,49,33),
        new KeyZone(KeyEvent.KEYCODE_Q,78,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_W,115,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_E,152,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_R,189,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_T,226,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_Y,263,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_U,300,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_I,337,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_O,374,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_P,411,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_LEFT_BRACKET,448,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_RIGHT_BRACKET,485,180,30,33),
        new KeyZone(KeyEvent.KEYCODE_ENTER,522,180,35,70),

        new KeyZone(KeyEvent.KEYCODE_CTRL_LEFT,22,217,60,33),
        new KeyZone(KeyEvent.KEYCODE_A,89,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_S,126,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_D,163,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_F,200,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_G,237,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_H,274,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_J,311,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_K,348,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_L,385,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_SEMICOLON,422,217,30,33),
        new KeyZone(KeyEvent.KEYCODE_APOSTROPHE,459,217,30,33),

        new KeyZone(KeyEvent.KEYCODE_SHIFT_LEFT,22,254,79,33),
        new KeyZone(KeyEvent.KEYCODE_Z,108,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_X,145,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_C,182,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_V,219,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_B,256,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_N,293,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_M,330,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_COMMA,367,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_PERIOD,404,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_SLASH,441,254,30,33),
        new KeyZone(KeyEvent.KEYCODE_SHIFT_RIGHT,478,254,79,33),

        new KeyZone(KeyEvent.KEYCODE_CAPS_LOCK,45,291,30,33),
        new KeyZone(KeyEvent.KEYCODE_SPACE,145,291,289,33),

        new KeyZone(KeyEvent.KEYCODE_DPAD_LEFT,284,13,30,70),
        new KeyZone(KeyEvent.KEYCODE_DPAD_RIGHT,358,13,30,70),

        new KeyZone(KeyEvent.KEYCODE_DPAD_UP,321,13,30,33),
        new KeyZone(KeyEvent.KEYCODE_DPAD_DOWN,321,50,30,33),

        new KeyZone(KeyEvent.KEYCODE_MOVE_HOME,416,13,30,33),
        new KeyZone(KeyEvent.KEYCODE_PAGE_UP,453,13,30,33),
        new KeyZone(KeyEvent.KEYCODE_PAGE_DOWN,490,13,30,33),
        new KeyZone(KeyEvent.KEYCODE_CLEAR,527,13,30,33),

        new KeyZone(KeyEvent.KEYCODE_INSERT,453,50,30,33),
        new KeyZone(KeyEvent.KEYCODE_SYSRQ,490,50,30,33),
        new KeyZone(KeyEvent.KEYCODE_FORWARD_DEL,527,50,30,33)
    };

    /*
     * Default key layout.
     */
    private final KeyZone layoutDefault[] =
    {
        new KeyZone(KeyEvent.KEYCODE_ESCAPE,22,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_1,59,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_2,96,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_3,133,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_4,170,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_5,207,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_6,244,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_7,281,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_8,318,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_9,355,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_0,392,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_MINUS,429,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_EQUALS,466,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_BACKSLASH,503,103,30,33),
        new KeyZone(KeyEvent.KEYCODE_DEL,540,103,54,33),

        new KeyZone(KeyEvent.KEYCODE_TAB,22,140,49,33),
        new KeyZone(KeyEvent.KEYCODE_Q,78,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_W,115,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_E,152,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_R,189,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_T,226,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_Y,263,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_U,300,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_I,337,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_O,374,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_P,411,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_LEFT_BRACKET,448,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_RIGHT_BRACKET,485,140,30,33),
        new KeyZone(KeyEvent.KEYCODE_ENTER,543,140,41,70),

        new KeyZone(KeyEvent.KEYCODE_CTRL_LEFT,22,177,60,33),
        new KeyZone(KeyEvent.KEYCODE_A,89,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_S,126,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_D,163,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_F,200,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_G,237,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_H,274,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_J,311,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_K,348,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_L,385,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_SEMICOLON,422,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_APOSTROPHE,459,177,30,33),
        new KeyZone(KeyEvent.KEYCODE_POUND,496,177,30,33),

        new KeyZone(KeyEvent.KEYCODE_SHIFT_LEFT,22,214,79,33),
        new KeyZone(KeyEvent.KEYCODE_Z,108,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_X,145,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_C,182,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_V,219,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_B,256,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_N,293,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_M,330,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_COMMA,367,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_PERIOD,404,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_SLASH,441,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_DPAD_CENTER,478,214,30,33),
        new KeyZone(KeyEvent.KEYCODE_SHIFT_RIGHT,515,214,79,33),

        new KeyZone(KeyEvent.KEYCODE_CAPS_LOCK,90,251,30,33),
        new KeyZone(KeyEvent.KEYCODE_ALT_LEFT,127,251,30,33),
        new KeyZone(KeyEvent.KEYCODE_SPACE,164,251,289,33),
        new KeyZone(KeyEvent.KEYCODE_PAGE_DOWN,460,251,30,33),
        new KeyZone(KeyEvent.KEYCODE_DPAD_LEFT,490,10,30,70),
        new KeyZone(KeyEvent.KEYCODE_DPAD_RIGHT,564,10,30,70),
        new KeyZone(KeyEvent.KEYCODE_DPAD_UP,527,10,30,33),
        new KeyZone(KeyEvent.KEYCODE_DPAD_DOWN,527,47,30,33),

        new KeyZone(KeyEvent.KEYCODE_MOVE_END,339,10,30,33),
        new KeyZone(KeyEvent.KEYCODE_MOVE_HOME,339,47,30,33),
        new KeyZone(KeyEvent.KEYCODE_INSERT,376,47,30,33),
        new KeyZone(KeyEvent.KEYCODE_FORWARD_DEL,413,47,30,33),
        new KeyZone(KeyEvent.KEYCODE_BREAK,376,10,67,33),

        new KeyZone(KeyEvent.KEYCODE_F1,22,47,49,33),
        new KeyZone(KeyEvent.KEYCODE_F2,78,47,49,33),
        new KeyZone(KeyEvent.KEYCODE_F3,134,47,49,33),
        new KeyZone(KeyEvent.KEYCODE_F4,190,47,49,33),
        new KeyZone(KeyEvent.KEYCODE_F5,246,47,49,33)
    };

// --------------------------------------------------------------------------------------------------------------------
//  Constants.
// --------------------------------------------------------------------------------------------------------------------
    private static final int keyRadius = 5;
    /**
     * keyAlpha is the alpha of the white highlight fill over pressed and selected keys. keyRadius
     * serves two purposes: it is the padding added around each highlighted zone, in bitmap pixels
     * before scaling, and the corner radius of the rounded highlight, in view pixels.
     */
    private static final int keyAlpha = 192;
// --------------------------------------------------------------------------------------------------------------------
//  Constructor / initialize class.
// --------------------------------------------------------------------------------------------------------------------
    public VirtualKeyboardView(MainActivity activity, int keyboardResId, int overlayResId)
    {
        super(activity);

        // The view fills its parent in both directions, and onDraw places the keyboard within
        // getWidth and getHeight.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.activity = activity;

        // The click player is made here. onAttachedToWindow and onDetachedFromWindow manage it
        // after that.
        clickSound = MediaPlayer.create(activity, R.raw.click);

        keyboardBitmap = null;
        overlayBitmap = null;
        bitmapWidth = 0;
        bitmapHeight = 0;
        drawWidth = 0;
        drawHeight = 0;
        drawX = 0;
        drawY = 0;
        // MAX_VALUE hides the overlay until setOverlayOffset is called with an offset below the
        // view height.
        overlayOffset = Integer.MAX_VALUE;

        pressedKeys = new HashSet<KeyZone>();
        touchedKeys = new HashSet<KeyZone>();

        // Cursor drawing and d-pad navigation start on only for devices with a touchscreen;
        // setTouchEnabled can change this later.
        touchEnabled = this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

        soundEnabled = true;
        enabled = true;
        alpha = 255;
        // Default layout and a null cursor until a keyboard bitmap loads and setKeyboardResource
        // picks the real layout.
        layout = layoutDefault;
        selectedKey = null;

        // Zeroed before the setters run, so each setter's change check treats any non-zero id
        // passed in as new and loads it. An id of 0 leaves that bitmap absent.
        this.keyboardResId = 0;
        this.overlayResId = 0;

        landscapeRect = null;
        portraitRect = null;

        // The overlay loads before the keyboard. Both setters post a redraw rather than drawing at
        // once.
        setOverlayResource(overlayResId);
        setKeyboardResource(keyboardResId);

        // The view does not take focus itself, so focus-based key routing will not deliver keys to
        // it. onKeyDown and onKeyUp depend on being called with events from outside.
        setFocusable(false);
        setFocusableInTouchMode(false);

    }
// --------------------------------------------------------------------------------------------------------------------
//  Set virtual keyboard overlay resource.
// --------------------------------------------------------------------------------------------------------------------
    public void setOverlayResource(int overlayResId)
    {
        // Reloads only when the id differs from the current one, so repeated calls with the same
        // id keep the decoded bitmap.
        if (overlayResId != this.overlayResId)
        {
            this.overlayResId = overlayResId;

            // The old bitmap is recycled to free its pixel memory, then set to null so onDraw
            // never draws a recycled bitmap.
            if (overlayBitmap != null)
            {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }

            // An id of 0 just clears the overlay.
            if (overlayResId != 0)
            {
                BitmapFactory.Options ops = new BitmapFactory.Options();

                // inScaled false decodes the image at its stored pixel size, with no density
                // scaling.
                ops.inScaled = false;
                overlayBitmap = BitmapFactory.decodeResource(activity.getResources(), overlayResId, ops);
            }

            // postInvalidate, unlike invalidate, may be called off the UI thread.
            postInvalidate();
        }
    }
// --------------------------------------------------------------------------------------------------------------------
//  Set the keyboard draw rects for landscape and portrait mode (null for the default placement).
// --------------------------------------------------------------------------------------------------------------------
    public void setDrawRects(Rect landscapeRect, Rect portraitRect)
    {
        // The rects are stored as given and read on each draw. A rect with right <= left or bottom
        // <= top makes onDraw draw nothing for that orientation and leaves the touch area empty.
        this.landscapeRect = landscapeRect;
        this.portraitRect = portraitRect;
        postInvalidate();
    }
// --------------------------------------------------------------------------------------------------------------------
//  Set an overlay from a custom overlay file.
// --------------------------------------------------------------------------------------------------------------------
    public void setOverlayFile(String fileName)
    {
        // Clearing the resource id means a later setOverlayResource call with the previous id
        // counts as a change and reloads it, rather than being skipped while a file image is
        // shown.
        overlayResId = 0;

        if (overlayBitmap != null)
        {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        // A null name removes the overlay. If decoding the file fails, decodeFile returns null and
        // no overlay is drawn.
        if (fileName != null)
        {
            BitmapFactory.Options ops = new BitmapFactory.Options();

            ops.inScaled = false;
            overlayBitmap = BitmapFactory.decodeFile(fileName, ops);
        }

        postInvalidate();
    }
// --------------------------------------------------------------------------------------------------------------------
//  Set virtual keyboard click sound enable state.
// --------------------------------------------------------------------------------------------------------------------
    public void setSoundEnabled(boolean soundEnabled)
    {
        // Affects only later clicks; a click already playing is not stopped.
        this.soundEnabled = soundEnabled;
    }
// --------------------------------------------------------------------------------------------------------------------
//  Set virtual keyboard resource.
// --------------------------------------------------------------------------------------------------------------------
    public void setKeyboardResource(int keyboardResId)
    {
        // Skipped when the id is unchanged, so the layout, alpha and cursor position are kept
        // across repeated calls with the same id.
        if (keyboardResId != this.keyboardResId)
        {
            this.keyboardResId = keyboardResId;

            if (keyboardBitmap != null)
            {
                keyboardBitmap.recycle();
                keyboardBitmap = null;
            }

            // inScaled is turned off below so the bitmap keeps its stored pixel size. The KeyZone
            // coordinates are in those pixels, and density scaling would misalign every zone.
            if (keyboardResId != 0)
            {
                BitmapFactory.Options ops = new BitmapFactory.Options();

                ops.inScaled = false;
                keyboardBitmap = BitmapFactory.decodeResource(activity.getResources(), keyboardResId, ops);
            }

            // A zero id or a failed decode leaves the size at zero. The previous layout, alpha and
            // cursor are kept but go unused, because the handlers require a bitmap.
            if (keyboardBitmap == null)
            {
                bitmapWidth = 0;
                bitmapHeight = 0;
            }
            else
            {
                // The layout and alpha are chosen from the resource entry name rather than from
                // the numeric id.
                String name = activity.getResources().getResourceEntryName(keyboardResId);

                bitmapWidth = keyboardBitmap.getWidth();
                bitmapHeight = keyboardBitmap.getHeight();

                // The longer names are tested first, because a name containing colem_adam also
                // contains colem, and one containing speccy_plus also contains speccy. Swapping
                // the order would give those keyboards the shorter name's alpha and layout. For
                // example, a name containing speccy_plus gets alpha 160, and a name matching none
                // of the four gets 200.
                alpha = name.contains("colem_adam") ? 200 :
                        (name.contains("colem")) ? 100 :
                        (name.contains("speccy_plus")) ? 160 :
                        name.contains("speccy") ? 255 : 200;
                // Uses the same test order as the alpha choice, with layoutDefault for any other
                // name.
                layout = name.contains("colem_adam") ? layoutColemAdam :
                         name.contains("colem") ? layoutColem :
                         name.contains("speccy_plus") ? layoutSpeccyPlus :
                         name.contains("speccy") ? layoutSpeccy :
                         layoutDefault;
                // The cursor restarts at the layout's first zone, since the previous selection may
                // belong to a different layout.
                selectedKey = layout[0];
            }

            postInvalidate();
        }
    }
// --------------------------------------------------------------------------------------------------------------------
//  Set touch enabled flag (draw selected key).
// --------------------------------------------------------------------------------------------------------------------
    public void setTouchEnabled(boolean enabled)
    {
        // Only the cursor drawing in onDraw and the handling in onKeyDown and onKeyUp read this
        // flag.
        touchEnabled = enabled;
        postInvalidate();
    }
// --------------------------------------------------------------------------------------------------------------------
//  Return enabled state.
// --------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isEnabled()
    {
        // Returns this class's own flag. setEnabled below sets that flag without calling the View
        // superclass, so the View's built-in enabled state is not what is reported here.
        return enabled;
    }
// --------------------------------------------------------------------------------------------------------------------
//  Set overlay bitmap y offset.
// --------------------------------------------------------------------------------------------------------------------
    public void setOverlayOffset(int offset)
    {
        // Offsets at or beyond the view height hide the overlay. There is no lower bound, so a
        // negative offset draws the overlay starting above the view's top.
        overlayOffset = offset;
        postInvalidate();
    }
// --------------------------------------------------------------------------------------------------------------------
//  Handle draw request.
// --------------------------------------------------------------------------------------------------------------------
    @Override protected void onDraw(Canvas canvas)
    {
        Paint paint;
        Rect rect;
        RectF rectf;

        int width;
        int height;

        // Nothing is drawn when neither bitmap is loaded.
        if (overlayBitmap != null || keyboardBitmap != null)
        {
            canvas.drawARGB(0, 0, 0, 0);

            paint = new Paint();

            // width and height are the view's size. Width less than height counts as portrait for
            // the overlay, while the keyboard also uses portrait placement for a square view.
            width = getWidth();
            height = getHeight();

            // Filtering smooths the bitmaps when they are scaled up or down.
            paint.setFilterBitmap(true);

            if (width < height) // portrait mode
            {
                if (overlayBitmap != null && overlayOffset < height)
                {
                    // The overlay is scaled to the full view width with its aspect ratio kept. For
                    // example, a 540 by 960 overlay on a view 1080 wide gets oh = 960 * 1080 / 540
                    // = 1920, drawn from overlayOffset downward.
                    int oh = overlayBitmap.getHeight() * width / overlayBitmap.getWidth();
                    rectf = new RectF(0, overlayOffset, width, overlayOffset + oh);
                    canvas.drawBitmap(overlayBitmap, null, rectf, paint);
                }
            }

            if (width <= height) // portrait (or square) keyboard placement
            {
                // bitmapWidth and bitmapHeight are set from the bitmap whenever keyboardBitmap is
                // non-null, and the divisions below rely on that.
                if (alpha > 0 && enabled && keyboardBitmap != null)
                {
                    if (portraitRect == null)
                    {
                        // Default portrait placement uses the full width with the aspect ratio
                        // kept, capped at a third of the height, centred horizontally and starting
                        // at the vertical middle. For a 1080 by 1920 view and a 400 by 300 bitmap,
                        // drawHeight is 1080 * 300 / 400 = 810. That is above 1920 / 3 = 640, so
                        // it becomes 640, and drawWidth becomes 640 * 400 / 300 = 853. This gives
                        // drawX (1080 - 853) >> 1 = 113 and drawY 960.
                        drawWidth = width;
                        drawHeight = drawWidth * bitmapHeight / bitmapWidth;
                        if (drawHeight > height / 3)
                        {
                            drawHeight = height / 3;
                            drawWidth = drawHeight * bitmapWidth / bitmapHeight;
                        }
                        drawX = (width - drawWidth) >> 1;
                        drawY = height >> 1;
                    }
                    else
                    {
                        // A custom rect is used as is, so its aspect may differ from the bitmap's.
                        // The stored size is what onTouchEvent maps touches with.
                        drawX = portraitRect.left;
                        drawY = portraitRect.top;
                        drawWidth = portraitRect.right - drawX;
                        drawHeight = portraitRect.bottom - drawY;
                    }

                    // An empty or inverted rectangle draws nothing. Because the values stay
                    // stored, it also makes onTouchEvent ignore touches.
                    if (drawWidth > 0 && drawHeight > 0)
                    {
                        // The whole bitmap is the source, and the placement rectangle is the
                        // destination.
                        rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                        rectf = new RectF(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
                        paint.setAlpha(enabled ? alpha : 0);
                        canvas.drawBitmap(keyboardBitmap, rect, rectf, paint);

                        // draw translucent key selected
                        if (pressedKeys.size() > 0 || touchEnabled)
                        {
                            // White fill at keyAlpha, drawn over the keyboard for each pressed key
                            // and for the cursor.
                            paint.setStyle(Paint.Style.FILL);
                            paint.setARGB(keyAlpha, 255, 255, 255);

                            // Scale factors from bitmap pixels to view pixels, used to place the
                            // highlight over each zone.
                            float scaleX = (float)drawWidth / (float)bitmapWidth;
                            float scaleY = (float)drawHeight / (float)bitmapHeight;

                            for (KeyZone key : pressedKeys)
                            {
                                // Each highlight is the zone grown by keyRadius bitmap pixels on
                                // every side, then scaled. With scaleX 2 and a zone at x 59 of
                                // width 30, the left edge is drawX + (59 - 5) * 2 = drawX + 108.
                                // The right edge is drawX + 94 * 2 = drawX + 188.
                                rectf.set(drawX + (key.x - keyRadius) * scaleX,
                                          drawY + (key.y - keyRadius) * scaleY,
                                          drawX + (key.x + key.width  + keyRadius) * scaleX,
                                          drawY + (key.y + key.height + keyRadius) * scaleY);
                                canvas.drawRoundRect(rectf, keyRadius, keyRadius, paint);
                            }

                            // The cursor is drawn only while touchEnabled is set; pressed keys are
                            // highlighted either way.
                            if (touchEnabled && selectedKey != null)
                            {
                                rectf.set(drawX + (selectedKey.x - keyRadius) * scaleX,
                                          drawY + (selectedKey.y - keyRadius) * scaleY,
                                          drawX + (selectedKey.x + selectedKey.width  + keyRadius) * scaleX,
                                          drawY + (selectedKey.y + selectedKey.height + keyRadius) * scaleY);
                                canvas.drawRoundRect(rectf, keyRadius, keyRadius, paint);
                            }
                        }
                    }
                }
            }
            else
            {
                // landscape mode
                if (alpha > 0 && enabled && keyboardBitmap != null)
                {
                    // Default landscape placement uses half the view height with the bitmap's
                    // aspect ratio kept, centred horizontally, with its bottom 32 pixels above the
                    // view's bottom. For a 1920 by 1080 view and a 600 by 300 bitmap, drawHeight
                    // is 540 and drawWidth is 540 * 600 / 300 = 1080. That gives drawX (1920 -
                    // 1080) >> 1 = 420 and drawY 1080 - 540 - 32 = 508.
                    if (landscapeRect == null)
                    {
                        drawHeight = height >> 1;
                        drawWidth = drawHeight * bitmapWidth / bitmapHeight;
                        drawX = (width - drawWidth) >> 1;
                        drawY = height - drawHeight - 32;
                    }
                    else
                    {
                        // As in portrait, a custom rect is taken as is and its size is what
                        // touches are mapped with.
                        drawX = landscapeRect.left;
                        drawY = landscapeRect.top;
                        drawWidth = landscapeRect.right - drawX;
                        drawHeight = landscapeRect.bottom - drawY;
                    }

                    if (drawWidth > 0 && drawHeight > 0)
                    {
                        rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                        rectf = new RectF(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
                        paint.setAlpha(enabled ? alpha : 0);
                        canvas.drawBitmap(keyboardBitmap, rect, rectf, paint);

                        // draw translucent key selected
                        if (pressedKeys.size() > 0 || touchEnabled)
                        {
                            // Highlight drawing here matches the portrait branch: each pressed key
                            // and then the cursor, grown by keyRadius and scaled.
                            paint.setStyle(Paint.Style.FILL);
                            paint.setARGB(keyAlpha, 255, 255, 255);

                            float scaleX = (float)drawWidth / (float)bitmapWidth;
                            float scaleY = (float)drawHeight / (float)bitmapHeight;

                            for (KeyZone key : pressedKeys)
                            {
                                rectf.set(drawX + (key.x - keyRadius) * scaleX,
                                          drawY + (key.y - keyRadius) * scaleY,
                                          drawX + (key.x + key.width  + keyRadius) * scaleX,
                                          drawY + (key.y + key.height + keyRadius) * scaleY);
                                canvas.drawRoundRect(rectf, keyRadius, keyRadius, paint);
                            }

                            if (touchEnabled && selectedKey != null)
                            {
                                rectf.set(drawX + (selectedKey.x - keyRadius) * scaleX,
                                          drawY + (selectedKey.y - keyRadius) * scaleY,
                                          drawX + (selectedKey.x + selectedKey.width  + keyRadius) * scaleX,
                                          drawY + (selectedKey.y + selectedKey.height + keyRadius) * scaleY);
                                canvas.drawRoundRect(rectf, keyRadius, keyRadius, paint);
                            }
                        }
                    }
                }
            }
        }
    }
// --------------------------------------------------------------------------------------------------------------------
//  Key down intercept to allow navigating around virtual keyboard overlay with cursor control buttons
//  and pressing the selected key.
// --------------------------------------------------------------------------------------------------------------------
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns true only for the select and arrow codes, and only while cursor mode is on with
        // a keyboard loaded. Every other key is left to the caller.
        boolean handled = false;
        KeyZone nearest;
        KeyZone probe;
        int distance;

        if (touchEnabled && enabled && keyboardBitmap != null)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                {
                    // Auto-repeats of the select button are consumed but do not press again, so
                    // holding it sends one DOWN.
                    if (event.getRepeatCount() == 0)
                    {
                        if (soundEnabled)
                        {
                            // Rewinding before start replays the click from the beginning, even if
                            // the previous click is still playing.
                            clickSound.seekTo(0);
                            clickSound.start();
                        }
                        // Any keys still held are released before the new press, so only one key
                        // is down through this path. A high-bit code goes out masked, with SHIFT
                        // around it, as on the touch path.
                        for (KeyZone key : pressedKeys)
                        {
                            activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code & 0X7FFFFFFF), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                            if ((key.code & 0x80000000) != 0)
                                activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                        }

                        // selectedKey is set whenever a keyboard bitmap loads, and this path runs
                        // only with one loaded. SHIFT goes down before the key so the receiver
                        // sees the key as shifted.
                        if ((selectedKey.code & 0x80000000) != 0)
                            activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, selectedKey.code & 0X7FFFFFFF), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                        // pressedKeys now holds just this zone; onKeyUp or a later touch event
                        // releases it.
                        pressedKeys.clear(); pressedKeys.add(selectedKey);
                        invalidate();
                    }
                    handled = true;
                }
                break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                {
                    nearest = null;
                    distance = Integer.MAX_VALUE;

                    for (KeyZone candidate : layout)
                    {
                        // A candidate counts as left only if its right edge is at or before the
                        // cursor's left edge, so zones overlapping the cursor horizontally are
                        // skipped.
                        if (candidate.x + candidate.width <= selectedKey.x)
                        {
                            // Strict less-than keeps the earlier zone in layout order on a tie.
                            if (selectedKey.distanceTo(candidate) < distance)
                            {
                                nearest = candidate;
                                distance = selectedKey.distanceTo(candidate);
                            }
                        }
                    }

                    // Nothing to the left: wrap around to the right edge
                    if (nearest == null)
                    {
                        // The wrap-around probe is a 1 by 1 zone on the bitmap's right edge at the
                        // cursor's vertical centre, so the zone nearest that point wins. Take the
                        // Spectrum layout, a 540-pixel-wide bitmap and the cursor on Q (y 68,
                        // height 27): the probe sits at (540, 81). P, at x 483 to 520 in the same
                        // row, scores 20 squared = 400. That beats Enter, at x 495 to 532 and y
                        // 117, which scores 8 squared plus 35 squared = 1289.
                        probe = new KeyZone(0, bitmapWidth, selectedKey.y + (selectedKey.height >> 1), 1, 1);

                        for (KeyZone candidate : layout)
                        {
                            if (probe.distanceTo(candidate) < distance)
                            {
                                nearest = candidate;
                                distance = probe.distanceTo(candidate);
                            }
                        }
                    }

                    if (nearest != null)
                    {
                        selectedKey = nearest;
                        invalidate();
                    }

                    // handled is true even if the cursor did not move, so arrow presses are not
                    // passed on while cursor mode is on.
                    handled = true;
                }
                break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    nearest = null;
                    distance = Integer.MAX_VALUE;

                    for (KeyZone candidate : layout)
                    {
                        // Mirror of the left search: a candidate must start at or after the
                        // cursor's right edge.
                        if (candidate.x >= selectedKey.x + selectedKey.width)
                        {
                            if (selectedKey.distanceTo(candidate) < distance)
                            {
                                nearest = candidate;
                                distance = selectedKey.distanceTo(candidate);
                            }
                        }
                    }

                    // Nothing to the right: wrap around to the left edge
                    if (nearest == null)
                    {
                        // Probe on the bitmap's left edge, x 0, at the cursor's vertical centre,
                        // selecting the zone nearest the left side in that row.
                        probe = new KeyZone(0, 0, selectedKey.y + (selectedKey.height >> 1), 1, 1);

                        for (KeyZone candidate : layout)
                        {
                            if (probe.distanceTo(candidate) < distance)
                            {
                                nearest = candidate;
                                distance = probe.distanceTo(candidate);
                            }
                        }
                    }

                    if (nearest != null)
                    {
                        selectedKey = nearest;
                        invalidate();
                    }

                    handled = true;
                }
                break;

                case KeyEvent.KEYCODE_DPAD_UP:
                {
                    nearest = null;
                    distance = Integer.MAX_VALUE;

                    for (KeyZone candidate : layout)
                    {
                        // A candidate is above only if its bottom edge is at or above the cursor's
                        // top edge.
                        if (candidate.y + candidate.height <= selectedKey.y)
                        {
                            if (selectedKey.distanceTo(candidate) < distance)
                            {
                                nearest = candidate;
                                distance = selectedKey.distanceTo(candidate);
                            }
                        }
                    }

                    // Nothing above: wrap around to the bottom edge
                    if (nearest == null)
                    {
                        // Probe on the bitmap's bottom edge at the cursor's horizontal centre. For
                        // example, from Spectrum key 1 (x 8, width 37) the probe is at x 26, which
                        // lies within SHIFT (x 8 to 57). So, for a bitmap at least 193 pixels
                        // tall, SHIFT in the bottom row is chosen with deltaX 0.
                        probe = new KeyZone(0, selectedKey.x + (selectedKey.width >> 1), bitmapHeight, 1, 1);

                        for (KeyZone candidate : layout)
                        {
                            if (probe.distanceTo(candidate) < distance)
                            {
                                nearest = candidate;
                                distance = probe.distanceTo(candidate);
                            }
                        }
                    }
                    if (nearest != null)
                    {
                        selectedKey = nearest;
                        invalidate();
                    }

                    handled = true;
                }
                break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                {
                    nearest = null;
                    distance = Integer.MAX_VALUE;

                    for (KeyZone candidate : layout)
                    {
                        // A candidate is below only if it starts at or after the cursor's bottom
                        // edge. In the default layout from F1 (x 22 to 71, bottom 80), ESC (x 22,
                        // y 103) and key 1 (x 59, y 103) both overlap it horizontally and score 23
                        // squared = 529. ESC wins the tie as the earlier zone.
                        if (candidate.y >= selectedKey.y + selectedKey.height)
                        {
                            if (selectedKey.distanceTo(candidate) < distance)
                            {
                                nearest = candidate;
                                distance = selectedKey.distanceTo(candidate);
                            }
                        }
                    }

                    // Nothing below: wrap around to the top edge
                    if (nearest == null)
                    {
                        // Probe on the bitmap's top edge, y 0, at the cursor's horizontal centre.
                        probe = new KeyZone(0, selectedKey.x + (selectedKey.width >> 1), 0, 1, 1);

                        for (KeyZone candidate : layout)
                        {
                            if (probe.distanceTo(candidate) < distance)
                            {
                                nearest = candidate;
                                distance = probe.distanceTo(candidate);
                            }
                        }
                    }

                    if (nearest != null)
                    {
                        selectedKey = nearest;
                        invalidate();
                    }

                    handled = true;
                }
                break;

                default: break;
            }
        }

        return handled;
    }
// --------------------------------------------------------------------------------------------------------------------
//  Key up intercept to release the keys pressed with the select buttons.
// --------------------------------------------------------------------------------------------------------------------
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Either select button going up releases every pressed key, including keys pressed by
        // touch. Each masked key UP is followed by its SHIFT UP, the reverse of the press order.
        boolean handled = false;

        if (touchEnabled && enabled && keyboardBitmap != null)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                {
                    for (KeyZone key : pressedKeys)
                    {
                        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code & 0X7FFFFFFF), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                        if ((key.code & 0x80000000) != 0)
                            activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                    }
                    // The set is cleared after the loop rather than inside it, so it is not
                    // modified while being iterated.
                    pressedKeys.clear();
                    invalidate();
                    // Other codes, including the arrow keys, return false here.
                    handled = true;
                }
                break;
            }
        }

        return handled;
    }
// --------------------------------------------------------------------------------------------------------------------
//  Invoked when touch is performed on the screen. Return true if handled by virtual keyboard overlay, such that the
//  driving view should not handle it.
// --------------------------------------------------------------------------------------------------------------------
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        // touched records that at least one new key went down, which triggers click and vibration.
        // changed records any press or release, which triggers the set swap and a redraw.
        boolean   touched  = false;
        boolean   changed  = false;
        int       index;
        int       action   = 0;
        boolean   handled  = false;
        int       x        = 0;
        int       y        = 0;

        // Requires a keyboard that onDraw has placed with a positive size. Alpha 0 or the disabled
        // flag makes the keyboard neither visible nor touchable, and the method then returns
        // false.
        if (keyboardBitmap != null && enabled && drawWidth > 0 && drawHeight > 0 && alpha > 0)
        {
            // getActionMasked drops the pointer index bits, so pointer down and up actions compare
            // equal to their constants.
            action = event.getActionMasked();
            // Rebuilt for every event, so it reflects only the pointers down right now.
            touchedKeys.clear();
            // ACTION_UP, ACTION_CANCEL and any other action leave touchedKeys empty, so the loops
            // below release every pressed key.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_MOVE)
            {
                // the pointer going up is left out
                index = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
                // Every remaining pointer is mapped and hit-tested, so several fingers can hold
                // several keys at once.
                for (int i = 0, n = event.getPointerCount(); i < n; i++)
                {
                    if (index != i)
                    {
                        // Maps the screen position back to bitmap pixel space, the space in which
                        // KeyZone coordinates are stored. For example, with bitmapWidth 540, drawX
                        // 100, drawWidth 1080 and a touch at x 640, the result is 540*540/1080 =
                        // 270. A touch left of or above the keyboard gives a negative value (the
                        // division rounds down), and the layout loop below rejects it.
                        x = (int)Math.floor(bitmapWidth * Math.floor(event.getX(i) - drawX) / drawWidth);
                        y = (int)Math.floor(bitmapHeight * Math.floor(event.getY(i) - drawY) / drawHeight);
                        // A point inside several zones adds all of them, and selectedKey ends on
                        // the last match in layout order. This moves the d-pad cursor to where the
                        // user last touched.
                        for (KeyZone key : layout)
                        {
                            if (x >= key.x && y >= key.y && x < key.x + key.width && y < key.y + key.height)
                            {
                                selectedKey = key;
                                touchedKeys.add(key);
                            }
                        }
                    }
                }

            }
            // Releases run before presses, so a finger sliding from one key to the next sends the
            // old key's UP before the new key's DOWN. For a high-bit key, the masked UP goes first
            // and SHIFT UP after it.
            for (KeyZone key : pressedKeys)
            {
                if (!touchedKeys.contains(key))
                {
                    activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code & 0X7FFFFFFF), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                    if ((key.code & 0x80000000) != 0)
                        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                    changed = true;
                }
            }
            // A key already in pressedKeys is not pressed again, so a move within the same key
            // sends nothing.
            for (KeyZone key : touchedKeys)
            {
                if (!pressedKeys.contains(key))
                {
                    if ((key.code & 0x80000000) != 0)
                        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                    activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, key.code & 0X7FFFFFFF), KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                    changed = true;
                    touched = true;
                }
            }
            if (changed)
            {
                // After the swap, pressedKeys holds exactly the keys touched now. The old set
                // becomes the scratch set, cleared at the next event.
                HashSet<KeyZone> temp = pressedKeys;
                pressedKeys = touchedKeys;
                touchedKeys = temp;
                invalidate();
            }
            // The click and the activity's vibration come only with a new press, not with a
            // release or a move inside the same key.
            if (touched)
            {
                if (soundEnabled)
                {
                    clickSound.seekTo(0);
                    clickSound.start();
                }
                activity.vibrateDefault();
            }
            // Consumes the event only when the pointer at the action index lies inside the
            // keyboard's view rectangle, so touches elsewhere go back to the caller. For
            // ACTION_MOVE the action index is 0, the first pointer. Up events return false even
            // after keys were released.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP)
            {
                index = event.getActionIndex();
                x = (int)event.getX(index);
                y = (int)event.getY(index);
                handled = (x >= drawX && y >= drawY && x < drawX + drawWidth && y < drawY + drawHeight);
            }
        }

        return handled;
    }

// --------------------------------------------------------------------------------------------------------------------
//  Set enable state for virtual keyboard overlay.
// --------------------------------------------------------------------------------------------------------------------
    @Override
    public void setEnabled(boolean enabled)
    {
        // Only this class's flag changes, and pressedKeys is left as it is. The redraw hides or
        // shows the keyboard.
        this.enabled = enabled;
        postInvalidate();
    }
// --------------------------------------------------------------------------------------------------------------------
//  The click sound's native player is released when the view leaves its window, and made again if it comes back.
// --------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A player released by onDetachedFromWindow is null here and is made again, so a view that
        // is removed and re-added still clicks. On the first attach, the constructor's player is
        // kept.
        if (clickSound == null)
            clickSound = MediaPlayer.create(activity, R.raw.click);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Releasing frees the player's native resources. The field is then set to null so it is
        // not used after release, and so onAttachedToWindow knows to make a new one.
        if (clickSound != null)
            clickSound.release();
        clickSound = null;
        super.onDetachedFromWindow();
    }

}
