package com.dalbenor.emulib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a test: does the host's part in starting a screen, prints what the screen shows and draws it
 * to target/screen.png. Run by the Maven profile "start":
 *   mvn -B -q test -Pstart -Dactivity=CLASS [-Daction=ACTION] [-Ddata=PATH|URI] [-Dpref.KEY=VALUE ...]
 *     [-Dextra.KEY=VALUE ...] [-Dstorage=DIR (its files go to the app's storage folder)]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner
{
  @Test
  public void start() throws Exception
  {
    // Settings first: "true"/"false" as booleans, anything else as a string
    SharedPreferences.Editor prefs = EMULib.getPrefs(RuntimeEnvironment.getApplication()).edit();
    for(String name : System.getProperties().stringPropertyNames())
      if(name.startsWith("pref."))
      {
        String value = System.getProperty(name);
        if(value.equals("true") || value.equals("false"))
          prefs.putBoolean(name.substring(5),Boolean.parseBoolean(value));
        else
          prefs.putString(name.substring(5),value);
      }
    prefs.commit();

    // Files for the app's storage folder (a names.dat, a cheat database...) from -Dstorage=DIR
    if(System.getProperty("storage")!=null)
    {
      File storage = new File(EMULib.resolveStorageDir(RuntimeEnvironment.getApplication(),true));
      for(File file : new File(System.getProperty("storage")).listFiles())
        copy(file,new File(storage,file.getName()));
    }

    String name = System.getProperty("activity");
    if(name==null) throw new IllegalArgumentException("Give the screen: -Dactivity=CLASS");
    Intent intent = new Intent();
    String action = System.getProperty("action");
    String data   = System.getProperty("data");
    if(action!=null) intent.setAction(action);
    if(data!=null)
      intent.setData(Uri.parse(data).getScheme()!=null? Uri.parse(data):Uri.fromFile(new File(data)));
    // String extras, as a screen that hosts this one passes them (Preferences' "Page" and "Mode")
    for(String extra : System.getProperties().stringPropertyNames())
      if(extra.startsWith("extra.")) intent.putExtra(extra.substring(6),System.getProperty(extra));

    Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),intent).setup().get();
    // Two seconds for the screen's background work (listings, downloads) to post its results
    for(int i=0;i<20;++i) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }

    System.out.println("Title:     "+activity.getTitle());
    System.out.println("Finishing: "+activity.isFinishing());
    View decor = activity.getWindow().getDecorView();
    for(String line : lines(decor,new ArrayList<>())) System.out.println(line);

    // Robolectric shows no options menu by itself: the activity fills one as Android would
    Menu menu = (Menu)Class.forName("com.android.internal.view.menu.MenuBuilder")
      .getConstructor(Context.class).newInstance(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    printMenu(menu,"");

    Intent next = shadowOf(activity).getNextStartedActivity();
    if(next!=null)
      System.out.println("Started:   "+next+(next.getExtras()!=null? " "+next.getExtras():""));
    if(ShadowToast.getTextOfLatestToast()!=null)
      System.out.println("Toast:     "+ShadowToast.getTextOfLatestToast());

    Dialog dialog = ShadowDialog.getLatestDialog();
    if(dialog!=null && dialog.isShowing())
    {
      System.out.println("Dialog:    "+dialog.getClass().getSimpleName());
      for(String line : lines(dialog.getWindow().getDecorView(),new ArrayList<>())) System.out.println(line);
    }

    // Screenshot of the decor view, laid out at the display size if it has none yet
    if(decor.getWidth()==0 || decor.getHeight()==0)
    {
      DisplayMetrics dm = activity.getResources().getDisplayMetrics();
      decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels,View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(dm.heightPixels,View.MeasureSpec.EXACTLY));
      decor.layout(0,0,dm.widthPixels,dm.heightPixels);
    }
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(),decor.getHeight(),Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try(FileOutputStream out = new FileOutputStream("target/screen.png"))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
    }
    System.out.println("Screen:    target/screen.png ("+bitmap.getWidth()+"x"+bitmap.getHeight()+")");
  }

  private static void copy(File from,File to) throws Exception
  {
    if(from.isDirectory())
    {
      to.mkdirs();
      for(File file : from.listFiles()) copy(file,new File(to,file.getName()));
    }
    else java.nio.file.Files.copy(from.toPath(),to.toPath());
  }

  private static void printMenu(Menu menu,String indent)
  {
    for(int i=0;i<menu.size();++i)
    {
      MenuItem item = menu.getItem(i);
      System.out.println("Menu:      "+indent+item.getTitle()+(item.isCheckable()? (item.isChecked()? " [x]":" [ ]"):"")
        +(item.isVisible()? "":" (hidden)"));
      if(item.hasSubMenu()) printMenu(item.getSubMenu(),indent+"  ");
    }
  }

  /** Labelled lines for the shown TextViews under view and for the rows of its lists. */
  private static List<String> lines(View view,List<String> out)
  {
    if(!view.isShown()) return(out);
    if(view instanceof TextView && ((TextView)view).getText().length()>0)
      out.add("Text:      "+((TextView)view).getText());
    if(view instanceof AbsListView && ((AbsListView)view).getAdapter()!=null)
    {
      Adapter adapter = ((AbsListView)view).getAdapter();
      for(int i=0;i<adapter.getCount();++i)
      {
        List<String> row = texts(adapter.getView(i,null,(ViewGroup)view),new ArrayList<>());
        out.add("Row:       "+(row.isEmpty()? adapter.getItem(i):String.join(" | ",row)));
      }
    }
    else if(view instanceof ViewGroup)
      for(int i=0;i<((ViewGroup)view).getChildCount();++i)
        lines(((ViewGroup)view).getChildAt(i),out);
    return(out);
  }

  /** Texts of the visible TextViews in a row view, which is in no window. */
  private static List<String> texts(View view,List<String> out)
  {
    if(view.getVisibility()!=View.VISIBLE) return(out);
    if(view instanceof TextView && ((TextView)view).getText().length()>0)
      out.add(((TextView)view).getText().toString());
    if(view instanceof ViewGroup)
      for(int i=0;i<((ViewGroup)view).getChildCount();++i)
        texts(((ViewGroup)view).getChildAt(i),out);
    return(out);
  }
}
