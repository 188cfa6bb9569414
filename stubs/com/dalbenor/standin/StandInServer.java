// Stand-in for the maker's servers (state exchange, box art, version list): an HTTP server on 127.0.0.1.
package com.dalbenor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/*
 * Answers what StateExchange, BoxArtManager and EMULib.checkForUpdate send to the paths of their URLs
 * (the app's ServerURL setting points them here):
 * - /exchange/: POST action=list&id=ROMID&name=TEXT lists the ROM's uploads, newest first, one a
 *   line as <key>N</key><name>TEXT</name><date>UNIXSECONDS</date>; with state and screen (Base64)
 *   it first stores them as a new upload. GET ?action=screen&key=N and ?action=state&key=N give an
 *   upload's screenshot and state.
 * - /boxart/?id=ROMID&name=WORDS: the URL of the image file in the data folder whose name shares the
 *   most words with WORDS (fewest other words on a tie), on one line; empty when none shares one.
 *   /images/FILE serves those files.
 * - /versions.txt: the data folder's versions.txt ("package: versionCode" lines).
 * Uploads are kept in the data folder under exchange/rom-ROMID/ as N.sta, N.png and N.txt (date,
 * then the description); keys count up across all ROMs. One thread handles the requests in turn.
 */
public class StandInServer
{
  private static final Pattern IMAGE = Pattern.compile("(?i).+\\.(png|jpe?g|gif|webp|bmp)");
  private static final Pattern ENTRY = Pattern.compile("(\\d+)\\.txt");

  private final HttpServer server;
  private final File folder;

  private interface Handler { void handle(HttpExchange ex) throws IOException; }

  private StandInServer(HttpServer server,File folder)
  {
    this.server = server;
    this.folder = folder;
  }

  /** Serves folder on 127.0.0.1 at port (0 picks a free one) until stop(). */
  public static StandInServer start(int port,File folder) throws IOException
  {
    StandInServer s = new StandInServer(
      HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),port),0),folder
    );
    s.route("/exchange/",s::exchange);
    s.route("/boxart/",s::boxArt);
    s.route("/images/",s::image);
    s.route("/versions.txt",s::versions);
    s.server.start();
    return(s);
  }

  public int getPort() { return(server.getAddress().getPort()); }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws IOException
  {
    if(args.length != 2)
    {
      System.err.println("Usage: java -cp target/classes com.dalbenor.standin.StandInServer PORT FOLDER");
      System.exit(2);
    }
    StandInServer s = start(Integer.parseInt(args[0]),new File(args[1]));
    System.out.println("Serving "+args[1]+" at http://127.0.0.1:"+s.getPort());
  }

  // Bad parameters (a key that is no number, bad Base64) answer 400, other faults 500
  private void route(String path,Handler handler)
  {
    server.createContext(path,ex ->
    {
      try { handler.handle(ex); }
      catch(IllegalArgumentException e) { send(ex,400,e.toString()); }
      catch(Exception e) { send(ex,500,e.toString()); }
      finally { ex.close(); }
    });
  }

  private void exchange(HttpExchange ex) throws IOException
  {
    Map<String,String> p = params(ex.getRequestURI().getRawQuery());
    if(ex.getRequestMethod().equals("POST"))
      p.putAll(params(new String(ex.getRequestBody().readAllBytes(),UTF_8)));
    String action = p.getOrDefault("action","");

    if(action.equals("list") && p.containsKey("id"))
      send(ex,200,"text/plain; charset=utf-8",list(p).getBytes(UTF_8));
    else if(action.equals("screen") || action.equals("state"))
    {
      String key = Integer.parseInt(p.get("key"))+(action.equals("screen")? ".png" : ".sta");
      for(File dir : files(new File(folder,"exchange")))
        if(new File(dir,key).isFile())
        {
          byte[] data = Files.readAllBytes(new File(dir,key).toPath());
          send(ex,200,action.equals("screen")? "image/png" : "application/octet-stream",data);
          return;
        }
      send(ex,404,"No upload "+key);
    }
    else send(ex,400,"Unknown action");
  }

  // Stores an upload (both state and screen given) under the ROM id, then lists the ROM's uploads
  private String list(Map<String,String> p) throws IOException
  {
    File dir = new File(new File(folder,"exchange"),folderName(p.get("id")));

    if(p.containsKey("state") && p.containsKey("screen"))
    {
      byte[] state  = Base64.getMimeDecoder().decode(p.get("state"));
      byte[] screen = Base64.getMimeDecoder().decode(p.get("screen"));
      // The answer has one entry a line
      String name = p.getOrDefault("name","").replaceAll("[\r\n]+"," ");
      int key = 0;
      for(File d : files(new File(folder,"exchange")))
        for(int k : keys(d)) key = Math.max(key,k);
      key++;
      dir.mkdirs();
      Files.write(new File(dir,key+".sta").toPath(),state);
      Files.write(new File(dir,key+".png").toPath(),screen);
      Files.write(new File(dir,key+".txt").toPath(),(System.currentTimeMillis()/1000+"\n"+name).getBytes(UTF_8));
    }

    StringBuilder out = new StringBuilder();
    List<Integer> keys = keys(dir);
    Collections.sort(keys,Collections.reverseOrder());
    for(int key : keys)
    {
      String[] info = new String(Files.readAllBytes(new File(dir,key+".txt").toPath()),UTF_8).split("\n",2);
      out.append("<key>"+key+"</key><name>"+(info.length > 1? info[1] : "")+"</name><date>"+info[0]+"</date>\n");
    }
    return(out.toString());
  }

  private void boxArt(HttpExchange ex) throws IOException
  {
    Set<String> wanted = words(params(ex.getRequestURI().getRawQuery()).getOrDefault("name",""));
    String best = null;
    int bestShared = 0, bestOther = 0;

    for(File f : files(folder))
      if(f.isFile() && IMAGE.matcher(f.getName()).matches())
      {
        Set<String> own = words(f.getName().replaceAll("\\.[^.]*$",""));
        int shared = 0;
        for(String w : own) if(wanted.contains(w)) shared++;
        int other = own.size()-shared;
        if((shared > bestShared) || ((shared > 0) && (shared == bestShared) && (other < bestOther)))
          { best = f.getName(); bestShared = shared; bestOther = other; }
      }

    // The URL names this server as the caller reached it
    String host = ex.getRequestHeaders().getFirst("Host");
    if(host == null) host = "127.0.0.1:"+getPort();
    String url = best == null? "" : "http://"+host+"/images/"+URLEncoder.encode(best,UTF_8).replace("+","%20")+"\n";
    send(ex,200,"text/plain; charset=utf-8",url.getBytes(UTF_8));
  }

  private void image(HttpExchange ex) throws IOException
  {
    String name = ex.getRequestURI().getPath().substring("/images/".length());
    File file = new File(folder,name);
    if(name.contains("/") || !IMAGE.matcher(name).matches() || !file.isFile())
      { send(ex,404,"No image "+name); return; }
    String type = URLConnection.guessContentTypeFromName(name);
    send(ex,200,type != null? type : "application/octet-stream",Files.readAllBytes(file.toPath()));
  }

  private void versions(HttpExchange ex) throws IOException
  {
    File file = new File(folder,"versions.txt");
    if(!ex.getRequestURI().getPath().equals("/versions.txt") || !file.isFile())
      send(ex,404,"No versions.txt");
    else
      send(ex,200,"text/plain; charset=utf-8",Files.readAllBytes(file.toPath()));
  }

  private static void send(HttpExchange ex,int code,String message) throws IOException
  {
    send(ex,code,"text/plain; charset=utf-8",message.getBytes(UTF_8));
  }

  // An empty body is sent with length -1, as 0 would mean a chunked body
  private static void send(HttpExchange ex,int code,String type,byte[] body) throws IOException
  {
    ex.getResponseHeaders().set("Content-Type",type);
    ex.sendResponseHeaders(code,body.length > 0? body.length : -1);
    if(body.length > 0) ex.getResponseBody().write(body);
  }

  // Form or query parameters, percent-decoded
  private static Map<String,String> params(String query)
  {
    Map<String,String> map = new HashMap<String,String>();
    if(query != null)
      for(String pair : query.split("&"))
      {
        int i = pair.indexOf('=');
        if(i > 0) map.put(URLDecoder.decode(pair.substring(0,i),UTF_8),URLDecoder.decode(pair.substring(i+1),UTF_8));
      }
    return(map);
  }

  private static Set<String> words(String text)
  {
    Set<String> set = new HashSet<String>(Arrays.asList(text.toLowerCase().split("[^a-z0-9]+")));
    set.remove("");
    return(set);
  }

  // Sorted, so that a tie goes to the same file each time
  private static List<File> files(File dir)
  {
    File[] list = dir.listFiles();
    List<File> files = new ArrayList<File>(list != null? Arrays.asList(list) : Collections.<File>emptyList());
    Collections.sort(files);
    return(files);
  }

  private static List<Integer> keys(File dir)
  {
    List<Integer> keys = new ArrayList<Integer>();
    for(File f : files(dir))
    {
      Matcher m = ENTRY.matcher(f.getName());
      if(m.matches()) keys.add(Integer.parseInt(m.group(1)));
    }
    return(keys);
  }

  // A ROM id may hold any printable character: each one but letters, digits and '-' becomes _XX
  private static String folderName(String id)
  {
    StringBuilder name = new StringBuilder("rom-");
    for(byte b : id.getBytes(UTF_8))
      if(Character.isLetterOrDigit(b) || (b == '-')) name.append((char)b);
      else name.append(String.format("_%02X",b & 255));
    return(name.toString());
  }
}
