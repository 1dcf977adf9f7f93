/*
 * Base activity for a wallpaper browser. onCreate loads a server gallery page into a WebView,
 * using the sort id that a subclass returns from getSortID, and starts a background update check
 * whose result comes back to the UI thread through mHandler. Page scripts call
 * JavaScriptInterface, which either sets imglink or calls startDownload. startDownload stores the
 * action code in pdType and the file name in imgname, and DownloadFileAsync reads both to save,
 * set or share the image. The fields pstatus and ecount, and the shared spinner pd, link
 * navigation, loadURL and the back key.
 */
package com.obderio.holidayhdwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CacheManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public abstract class HolidayHDWallpapers extends Activity{
	
	private WebView webView;
	private String imgname;
	private String imglink;
	/**
	 * Action code for the next download: 0 saves, 1 sets as wallpaper, 2 shares. startDownload
	 * writes it, and each DownloadFileAsync copies it when the task is constructed.
	 */
	private int pdType;
	/**
	 * Created in onCreate before checkUpdate starts, so the thread has a handler to post
	 * showUpdate to the UI thread.
	 */
	private Handler mHandler;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private String appname  = "Holiday HD Wallpapers";
	private String appid    = "holidayhdwallpapers";
	private String appversion = "1.0";
	/**
	 * URL prefix of links that stay inside the WebView; any other link the page follows is handed
	 * to an external viewer.
	 */
	private String downlink = "http://content.example/wallpapers/";
	/**
	 * Links with this prefix also make the parent activity hide its tabs.
	 */
	private String viewlink = "http://content.example/wallpapers/view";
	private final String PATH = "/HolidayHDWallpapers/";
	private static final String TAG = "obderioAPP"; 
	public Bitmap bmImg;
	/**
	 * Raw response body of the update check; showUpdate compares it with appversion, and
	 * showdialog puts it in the dialog title.
	 */
	private String newversion;
	private String ref = "direct";
	/**
	 * Back presses counted while the WebView has no history. It resets to 0 whenever back can
	 * navigate, and the activity finishes when it reaches 2.
	 */
	private int ecount = 0;
	/**
	 * Page-load spinner. A new one replaces it on each in-app link, and onPageFinished,
	 * showErrorMsg, the back key and checkProgressDialog dismiss it.
	 */
	private ProgressDialog pd;
	/**
	 * Set to 1 when the user follows any link in the WebView; loadURL reloads the gallery only
	 * while it is 1 and always resets it to 0.
	 */
	private int pstatus = 0;
	
	// Asks the server for the latest version and offers the update if it differs
	private Thread checkUpdate = new Thread() {
	    public void run() {
	    	try {
	    		SharedPreferences prefs = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
	        	// The flag defaults to false, so the first run, and any run after the preferences
	        	// are cleared, takes the branch that creates a new id.
	        	boolean FirstTimeStartup = prefs.getBoolean("FirstTimeStartup", false);
	        	SharedPreferences.Editor editor = prefs.edit();
	        	String installid;
	        	if (!FirstTimeStartup) {
	        		// Create an install id once, on first start
	            	String randid = "" + Math.random() + System.currentTimeMillis();
	            	MessageDigest md = MessageDigest.getInstance("MD5");
	            	md.update(randid.getBytes());
	            	// BigInteger(1, digest) reads the 16 digest bytes as a positive number, and
	            	// toString(16) drops leading zero hex digits.
	            	installid = new BigInteger(1, md.digest()).toString(16);
	            	// Pads an odd-length result with one leading zero; for example, a 31-digit
	            	// string becomes 32 digits.
	            	if (installid.length()%2 != 0){
	            		installid = "0" + installid;
	                }
	            	editor.putString("installid", installid);
	            	editor.putBoolean("FirstTimeStartup", true);
	            	editor.commit();
	        	}else {
	        		installid = prefs.getString("installid", "0");
	        	}
	        	
	            
	        	// Only spaces are escaped before the URL is built; the package name, ref and
	        	// install id go into the query as they are.
	        	String checkurl = "http://apps.example/checkupdate.php" + "?appversion=" + appversion + "&app=" + getPackageName() + "&ref=" + ref + "&sid=" + installid;
        		checkurl = checkurl.replaceAll(" ", "%20");
	            URL updateURL = new URL(checkurl);
	            URLConnection conn = updateURL.openConnection();
	            InputStream is = conn.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is);
	            // The buffer starts at 50 bytes and grows as the body is read one byte at a time.
	            ByteArrayBuffer baf = new ByteArrayBuffer(50);
	            int current = 0;
	            while((current = bis.read()) != -1){
	            	baf.append((byte)current);
	            }
	            bis.close();
	            // Decoded with the platform default charset and kept whole; showUpdate compares it
	            // exactly, so the server must return the bare version string.
	            newversion = new String(baf.toByteArray());
	            // The dialog must be built on the UI thread, so showUpdate is posted through
	            // mHandler instead of running here.
	            mHandler.post(showUpdate);  
	        } catch (Exception e) {}
	    }
	};
	
	/**
	 * Sends the stored rating and install id to the rating endpoint and ignores the response body.
	 * The rating dialog runs it on its own thread.
	 */
	private Runnable sendRating = new Runnable(){
    	public void run(){
    		try {
	    		SharedPreferences prefs = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
	            String installid = prefs.getString("installid", "0");
	        	// The rating dialog saves this value just before starting the thread, so the value
	        	// sent is the one the user confirmed.
	        	float user_rating = prefs.getFloat("user_rating", 0);
	        	String url = "http://apps.example/rateapp.php?app=" + getPackageName()+ "&rating=" + user_rating + "&sid=" + installid;
	        	URL getURL = new URL(url);
    	        URLConnection conn = getURL.openConnection();
    	        InputStream is = conn.getInputStream();
    	        is.close();
    		} catch (Exception e) {}
    	}
    };
	
	private Runnable showUpdate = new Runnable(){
    	public void run(){
    		// Any response text not exactly equal to appversion opens the update dialog.
    		if (!appversion.equals(newversion)) {
    			showdialog();
    		}
    	}
    };
	
	/**
	 * Stores the link that the context menu actions will download; page scripts set it before the
	 * menu opens.
	 */
	public void setImglink(String link){
    	this.imglink = link;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs);
        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Spinner for the first page load; onPageFinished dismisses it.
        pd = ProgressDialog.show(this, "", "Loading. Please wait...", true);
        webView.setWebViewClient(new WebViewClient() {
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Records that the user navigated, which lets the next loadURL call reload the
        		// gallery.
        		pstatus = 1;
        		// Disable the WebView cache through the hidden CacheManager method
        		try {
        		     Method m = CacheManager.class.getDeclaredMethod("setCacheDisabled", Boolean.TYPE);
        		     m.setAccessible(true);
        		     m.invoke(null, true);
        		} catch (Throwable t) {
        		     Log.i(TAG, "Reflection failed", t);
        		}
        		// Viewer links hide the parent's tabs. getParent must return a Main, or the cast
        		// throws ClassCastException.
        		if(url.startsWith(viewlink)){
        			Main mainParent = (Main) getParent();
                    mainParent.hideAllTabs();
        		}
        		// Links outside downlink open in another app and the WebView keeps its page; links
        		// inside it load here behind a fresh spinner.
        		if(!url.startsWith(downlink)){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }else{
                	Log.i(TAG, "webView1" + url);
                	pd = ProgressDialog.show(HolidayHDWallpapers.this, "", "Loading. Please wait...", true);
            		view.loadUrl(url);
                }
                // Returning true tells the WebView the URL has been handled, so it does not start
                // its own load of it.
                return true;
            }
        	
        	@Override
            public void onPageFinished(WebView view, String url) {
        		if (pd.isShowing()) {
        			pd.dismiss();
        		}
        	}
        	
        	// On a load failure, replaces the page with the no-connection message.
        	public void onReceivedError(WebView view, int errorCode,
        			  String description, String failingUrl) {
        			
        			Log.i(TAG,"Error loading page! " + description);
        			showErrorMsg();
        }
        });
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Exposes JavaScriptInterface to page scripts under the name AndroidApp; through it, the
        // page starts downloads and opens the context menu.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "AndroidApp");
        // The first gallery URL carries appid and the subclass's sort id; for example, Categories
        // gives sort=3.
        webView.loadUrl("http://content.example/wallpapers/holidaywallpapers.php?a=1&app=" + appid + "&sort="+getSortID());
        // Must be assigned before checkUpdate starts, because the thread posts showUpdate through
        // it.
        mHandler = new Handler();
        checkUpdate.start();
    }
 
    /**
     * Reloads the gallery with the given sort only if the user has followed a link since the last
     * call; otherwise the current page stays. In both cases pstatus returns to 0.
     */
    public void loadURL(int sortid){
    	if(pstatus == 1){
    		webView.loadUrl("http://content.example/wallpapers/holidaywallpapers.php?a=1&app=" + appid + "&sort="+sortid);
    	}
    	pstatus = 0;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	menu.setHeaderTitle("Options");
    	// All three items share the view id, so onContextItemSelected tells them apart by title.
    	menu.add(0, v.getId(), 0, "Save Wallpaper");
    	menu.add(0, v.getId(), 0, "Set as Wallpaper");
    	menu.add(0, v.getId(), 0, "Share Wallpaper");

    }
    
    /**
     * Maps each item title to a startDownload action code for imglink: 0 save, 1 set, 2 share. Any
     * other item returns false, so normal menu handling continues.
     */
    public boolean onContextItemSelected(MenuItem item) {  
    	if(item.getTitle()=="Save Wallpaper"){
    		startDownload(imglink, 0);
    	}
        else if(item.getTitle()=="Set as Wallpaper"){
        	startDownload(imglink, 1);
    	}else if(item.getTitle()=="Share Wallpaper"){
    		startDownload(imglink, 2);
    	}else{
    		return false;
    	}
        return true;   
    }
    
    /**
     * Reads the whole response into memory in 1 KB chunks, then decodes it with BitmapFactory,
     * which returns null if the bytes are not an image.
     */
    public Bitmap getBitmap(String url){
		ByteArrayOutputStream out = null;
		try {
		    URL imageUrl = new URL(url);
		    InputStream in = (InputStream)imageUrl.getContent();
		    BufferedInputStream bis = new BufferedInputStream(in, 8192);
		    out = new ByteArrayOutputStream();
		    int len=0;
		    byte[] buffer = new byte[1024];
		    while ((len = bis.read(buffer)) != -1) {
		        out.write(buffer, 0, len);
		    }
		    out.close();
		    bis.close();
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}

		byte[] data = out.toByteArray();
		Bitmap bitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap;
	}
    
    /**
     * Shares a text recommendation of the app through the system chooser.
     */
    public void share() {
    	Intent intent=new Intent(android.content.Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "A great android "+ appname +" app");
    	intent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey, I just found a great android application "+ appname +" it's worth your while! Just visit: http://apps.example/id=" + appid);
    	startActivity(Intent.createChooser(intent, "Select an action for sharing"));
    }
    
    public abstract int getSortID();
    
    /**
     * Sends the JPEG saved under PATH with the name in imgname through the system chooser; imgname
     * must still hold the name that startDownload set for this download.
     */
    public void shareImage(String imagePath) {
    	Intent intent=new Intent(android.content.Intent.ACTION_SEND);
    	intent.setType("image/jpeg");
    	File sdImageMainDirectory = new File(Environment.getExternalStorageDirectory(), PATH);
        Uri uri = Uri.fromFile(new File(sdImageMainDirectory + "/" + imgname));
    	intent.putExtra(Intent.EXTRA_STREAM, uri);
    	startActivity(Intent.createChooser(intent, "Select an action for sharing"));
    	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    	sharingIntent.setType("image/jpeg");
    }
    
    /**
     * Registering only while openContextMenu runs lets a page script open the menu on the WebView
     * without a long press opening it at other times.
     */
    public void openMyContextMenu() {
    	registerForContextMenu(webView);
    	openContextMenu(webView);
    	unregisterForContextMenu(webView);
    }
    
    public void feedback() {
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@apps.example" });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback "+ appname +" v" + appversion);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        ResolveInfo best = null;
        // Prefer a Gmail activity when one is installed
        for(ResolveInfo info : matches){
        	// A package ending in .gm or an activity name containing gmail counts as a match. The
        	// last match wins, and with no match the system picks the handler.
        	if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")){
        		best = info;
        	}
        }
        if (best != null){
        	intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }
        startActivity(intent);
    }
    
    /**
     * Hides the WebView, shows the no-connection text in its place, and dismisses the spinner so
     * it does not cover the message.
     */
    public void showErrorMsg() {
    	webView.setVisibility(View.INVISIBLE);
		TextView tv = (TextView) findViewById (R.id.tvnointernet);
    	tv.setVisibility(1);
    	tv.setGravity(Gravity.CENTER);
    	String text = "Connection to the server is not possible. Please try again later.";
    	tv.setTextColor(getResources().getColor(R.color.white));
    	tv.setTypeface(null, Typeface.BOLD);
    	tv.setText(text);
    	if (pd.isShowing()) {
			pd.dismiss();
		}
    }
    
    /**
     * Offers the version string returned by checkUpdate. Yes opens the app's store page, No closes
     * the dialog, and back cannot dismiss it because it is not cancelable.
     */
    public void showdialog() {
    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("Do you want download new version ?").setCancelable(
			false).setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/id=com.obderio."+appid));
					startActivity(browserIntent);
					}
			}).setNegativeButton("No",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				}
			});
		AlertDialog alert = alt_bld.create();
    	alert.setTitle("New version " + newversion + " available");
    	alert.show();
    }
    
    public void showRateDialog() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		LayoutInflater inflater = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View view = inflater.inflate(R.layout.ratingdialog, null);
		alt_bld.setView(view);
		final RatingBar rB=(RatingBar)view.findViewById(R.id.ratingbarstars);
    	final TextView ratingdefinition=(TextView) view.findViewById(R.id.ratingdefinition);
		SharedPreferences prefs = getSharedPreferences("MyAppPreferences", MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
    	// A stored 0 means the user has not rated yet, so the bar keeps its default.
    	final float user_rating = prefs.getFloat("user_rating", 0);
    	if (user_rating != 0){
    		rB.setRating(user_rating);
    	}
    	rB.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()   {
            public void onRatingChanged(RatingBar ratingBar, float rating,
                boolean fromUser) {
            		// The rating is truncated to whole stars; for example, 3.5 becomes 3 and shows
            		// Average, while 0 leaves the label unchanged.
            		int numStars=(int) rating;   
                    Log.v("number of stars"," "+numStars);
                    switch (numStars) {  
                    case 1: ratingdefinition.setText("Poor");break;  
                    case 2: ratingdefinition.setText("Below average");break;  
                    case 3: ratingdefinition.setText("Average");break;  
                    case 4: ratingdefinition.setText("Above average");break;  
                    case 5: ratingdefinition.setText("Excellent!");break;  
                    default:break;  
                    }  
            }  
        });  
		alt_bld.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Toast msg = Toast.makeText(HolidayHDWallpapers.this, "Thank you for your rating.", Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER,msg.getXOffset() / 2, msg.getYOffset() / 2);
				msg.show();
				// The rating is saved even when it is 0, but only a non-zero rating is sent. It is
				// sent on a new thread so the network call stays off the UI thread.
				editor.putFloat("user_rating", rB.getRating());
				editor.commit();
				if (rB.getRating() != 0){
					new Thread(sendRating).start();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			// Cancel leaves the stored rating as it was.
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Rate " + appname + " app");
		alert.show();
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Main mainParent = (Main) getParent();
        // With history, back navigates inside the WebView, closes the spinner and resets ecount.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            if(pd.isShowing()) {
    			pd.dismiss();
    		}
            Log.i(TAG,"Back1");
            ecount = 0;
            mainParent.showAllTabs();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK){
        	// A second back press without history quits
        	ecount = ecount + 1;
        	pd.dismiss();
        	Log.i(TAG,"Back2");
        	// Two back presses in a row with no history finish the activity: the first sets ecount
        	// to 1 and the second reaches 2.
        	if (ecount == 2){
        		Log.i(TAG, "terminated!!");
                super.onDestroy();
                this.finish();
        	}
        	mainParent.showAllTabs();
        	// Back is consumed in both branches, so the default back handling never runs for this
        	// activity.
        	return true;
        }
        // Other keys fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * After the normal teardown, ends the whole process, so none of the app keeps running once
     * this activity is destroyed.
     */
    public void onDestroy(){
    	super.onDestroy();
        System.runFinalizersOnExit(true);
        System.exit(0);
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater(); 
        inflater.inflate(R.layout.menu, menu);
        // Also installs the inflater factory that recolours the menu item views.
        setMenuBackground();
        return true;
     }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ic_menu_share:
            	share();
                break;
            case R.id.ic_menu_rate:
            	showRateDialog();
            	break;
            case R.id.ic_menu_more:
            	Intent im = new Intent(Intent.ACTION_VIEW);
                im.setData(Uri.parse("http://apps.example/moreapps-" + appid));
                startActivity(im);
            	break;
            case R.id.ic_menu_feedback:
            	feedback();
            	break;
            case R.id.ic_menu_about:
            	MyDialog myDialog = new MyDialog(HolidayHDWallpapers.this,"about");
    			myDialog.show();
    			break;
            case R.id.ic_menu_exit:
                Log.i(TAG,"terminated!!");
                super.onDestroy();
                this.finish();
            default:
                break;
        }
        // Every item, whether recognised or not, is reported as handled.
        return true;
    }
    /**
     * Carries out one download for the action chosen in startDownload. Action 0 saves the file
     * behind a percentage dialog, 1 sets the wallpaper and also saves the file, and 2 saves the
     * file and then opens the share chooser.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
    	/**
    	 * Copied from pdType when the task is constructed, so a later startDownload cannot change
    	 * the action of a task already created.
    	 */
    	public Integer idType = pdType;
    	public String imageURL;
    	public String imagePath;
    	/**
    	 * Both dialogs are created for every task, but onPreExecute shows only one, chosen by
    	 * idType.
    	 */
    	private final ProgressDialog wProgressDialog = new ProgressDialog(HolidayHDWallpapers.this);
    	private final ProgressDialog dProgressDialog = new ProgressDialog(HolidayHDWallpapers.this);
    	
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(idType == 0){
            	dProgressDialog.setMessage("Downloading...");
                dProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dProgressDialog.setCancelable(false);
                dProgressDialog.show();
            }else{
            	wProgressDialog.setMessage("Please wait..");
                wProgressDialog.show();
            }
    	}
       
        @Override
        protected String doInBackground(String... aurl) {
        	int count;
            // Only the first argument is used.
            imageURL = aurl[0];
            try {
            	// For action 1 the image is fetched once into a Bitmap for setWallpaper, then
            	// fetched again below to be saved.
            	if(idType == 1){
            		Log.v(TAG, "Set wallpaper"); 
            		Bitmap bm = getBitmap(imageURL);
                	getApplicationContext().setWallpaper(bm);
            	}
            	URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // Is -1 when the server sends no length; progress is then never published.
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                File sdImageMainDirectory = new File(Environment.getExternalStorageDirectory(), PATH);
                // Creates PATH under external storage if it does not exist yet.
                sdImageMainDirectory.mkdirs();
                InputStream input = new BufferedInputStream(url.openStream());
                imagePath = sdImageMainDirectory + "/" + imgname;
                OutputStream output = new FileOutputStream(imagePath);
                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    if(idType == 0 && lenghtOfFile > 0){
                    	// Percentage of bytes read; for example, 51200 of 204800 bytes gives 25.
                    	// The long total keeps total*100 from overflowing an int.
                    	publishProgress(""+(int)((total*100)/lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                new MediaScannerNotifier(getParent(), imagePath, "jpg");
            } catch (Exception e) {
            	// Any failure returns its text, which onPostExecute treats as an error; a null
            	// result means success.
            	return e.toString();
            }
            return null;
        }
            
        /**
         * Runs on the UI thread with each published percentage.
         */
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC",progress[0]);
        	if(idType == 0){
            	dProgressDialog.setProgress(Integer.parseInt(progress[0]));
        	}
        }

        @Override
        protected void onPostExecute(String error) {
        	// The wait spinner closes for actions 1 and 2 whether or not the task failed.
        	if(idType != 0 ){
        		if (wProgressDialog.isShowing()) {
        			wProgressDialog.dismiss();
        		}
        	}
        	
        	if(error != null){
        		// dProgressDialog is dismissed for every action here; for actions 1 and 2 it was
        		// never shown.
        		dProgressDialog.dismiss();
        		Toast msg = Toast.makeText(HolidayHDWallpapers.this, "Wallpaper download failed. Please try again later.", Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER,msg.getXOffset() / 2, msg.getYOffset() / 2);
                msg.show();
                return;
        	}
        	
        	if(idType == 0){
        		dProgressDialog.dismiss();
        		Toast msg = Toast.makeText(HolidayHDWallpapers.this, "Wallpaper saved success in " + imagePath, Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER,msg.getXOffset() / 2, msg.getYOffset() / 2);
                msg.show();
            }else if(idType == 1){
            	Toast msg = Toast.makeText(HolidayHDWallpapers.this, "The wallpaper has been set success!", Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER,msg.getXOffset() / 2, msg.getYOffset() / 2);
                msg.show();
            }else if(idType == 2){
            	// Sharing starts only after the file has been fully written and closed.
            	shareImage(imagePath);
            }
        }
    }
    
    /**
     * Dismisses the page-load spinner, and does nothing if it is not showing.
     */
    public void checkProgressDialog(){
    	if (pd.isShowing()) {
			pd.dismiss();
		}
    }
    
    public void startDownload(String url, int idType) {
    	// pdType must be set before the task is created, because the task copies it in its field
    	// initializer.
    	pdType = idType;
    	String imgName[] = url.split("/");
    	// split takes a regular expression, so the last path segment is cut at the first character
    	// followed by jpg. For example, snow.jpg?x=1 gives snow, and the name becomes snow.jpg.
    	String newName[] = imgName[imgName.length-1].split(".jpg");
    	imgname = newName[0]+".jpg";
    	Log.i(TAG, imgname);
    	Log.i(TAG, url);
    	// imgname is shared by the activity, so starting another download before this one finishes
    	// changes the name that the running task and shareImage read.
    	new DownloadFileAsync().execute(url);
    }
    
    /**
     * Installs an inflater factory that intercepts only the menu item view class. It creates that
     * view normally and sets a black background in a posted Runnable, so the change runs after
     * this inflation returns. Every other name returns null, so the inflater builds those views
     * itself.
     */
    protected void setMenuBackground(){
        Log.d(TAG, "Enterting setMenuBackGround"); 
        getLayoutInflater().setFactory( new LayoutInflater.Factory(){
            public View onCreateView(String name,Context context, AttributeSet attrs)
            {
                if ( name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")){
                     try {
                             LayoutInflater li   = getLayoutInflater();
                             final View view     = li.createView(name, null, attrs);
                             new Handler().post( new Runnable() {
                                     public void run(){
                                                view.setBackgroundResource(R.color.black);
                                     }
                             } );
                             return view;
                     } catch ( InflateException e ){
                     } catch ( ClassNotFoundException e ){}
                }
                return null;
            }
    });
    }	
}
