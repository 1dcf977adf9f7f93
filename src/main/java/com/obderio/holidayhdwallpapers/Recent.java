/*
 * Recent tab activity that reports sort ID 1 to its base class.
 */
package com.obderio.holidayhdwallpapers;

public class Recent extends HolidayHDWallpapers 
{
	@Override
	public int getSortID()
	{
		return 1;
	}
}
