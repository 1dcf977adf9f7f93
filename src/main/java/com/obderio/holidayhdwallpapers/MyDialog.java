/*
 * A dialog whose onCreate, for the name "about", shows the about layout and dismisses itself from
 * its OK button. Any other name leaves it with no content view, and a null name makes onCreate
 * throw.
 */
package com.obderio.holidayhdwallpapers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class MyDialog extends Dialog
{
	private String name;

	public MyDialog(Context context, String name)
	{
		super(context);
		this.name = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (name.equals("about"))
		{
			setContentView(R.layout.about);
			findViewById(R.id.OkButton).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dismiss();
				}
			});
		}
	}
}
