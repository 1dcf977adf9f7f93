/*
 * Popular tab activity that reports sort ID 2 to its base class.
 */
package com.obderio.holidayhdwallpapers;

public class Popular extends HolidayHDWallpapers
{
	@Override
	public int getSortID()
	{
		return 2;
	}
}
