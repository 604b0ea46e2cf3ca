package com.brimelio.vendetta;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * Presentation shown on the digital pen's offscreen display.
 */
public class OffScreenPresentation extends Presentation
{
	public OffScreenPresentation(Context outerContext, Display display)
	{
		super(outerContext, display);
	}
}
