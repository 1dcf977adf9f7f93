/*
 * Bridge object passed to the WebView as AndroidApp, through which page scripts drive the hosting
 * activity. Each method casts the stored context to HolidayHDWallpapers and forwards the call,
 * mapping save, set and share to startDownload action codes 0, 1 and 2.
 */
package com.obderio.holidayhdwallpapers;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class JavaScriptInterface {
	Context mContext;
	
	JavaScriptInterface(Context c) {
        mContext = c;
    }
	
	public void saveWallpaper(String link) {
		((HolidayHDWallpapers)mContext).startDownload(link, 0);
    }
	
	public void setWallpaper(String link) {
		((HolidayHDWallpapers)mContext).startDownload(link, 1);
    }
	
	public void shareWallpaper(String link) {
		((HolidayHDWallpapers)mContext).startDownload(link, 2);
    }
	
	public void setImageLink(String link) {
		((HolidayHDWallpapers)mContext).setImglink(link);
	}
	
    /**
     * Sets the link first, because the menu actions download whatever imglink holds.
     */
    public void showWallpaperMenu(String link) {
    	((HolidayHDWallpapers)mContext).setImglink(link);
    	((HolidayHDWallpapers)mContext).openMyContextMenu();
    }
    
    /**
     * Any duration other than exactly long shows a short toast.
     */
    public void showToast(String toast, String duration) {
    	if (duration.equals("long")){
    		Toast msg = Toast.makeText(mContext, toast, Toast.LENGTH_LONG);
    		msg.setGravity(Gravity.CENTER,msg.getXOffset() / 2, msg.getYOffset() / 2);
            msg.show();
    	}else{
	    	Toast msg = Toast.makeText(mContext, toast, Toast.LENGTH_SHORT);
			msg.setGravity(Gravity.CENTER,msg.getXOffset() / 2, msg.getYOffset() / 2);
	        msg.show();
    	}
    }
}
