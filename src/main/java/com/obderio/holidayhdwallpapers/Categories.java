/*
 * Wallpaper gallery activity that requests the server page with sort id 3.
 */
package com.obderio.holidayhdwallpapers;

public class Categories extends HolidayHDWallpapers {
    public int getSortID(){
    	return 3;
    }
}
