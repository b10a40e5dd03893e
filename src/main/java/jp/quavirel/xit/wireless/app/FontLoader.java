/*
 * Loads the typeface named by the font_path string resource from assets once and returns that same
 * Typeface on later calls. If loading throws, it falls back to Typeface.DEFAULT, which is cached
 * too, so a failure is not retried.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import jp.quavirel.lucastation.wireless.app.R;

public class FontLoader
{
	static FontLoader instance;
	private Typeface typeface = null;
	
	private static FontLoader getInstance() 
	{ 
		if( instance== null ) 
		{ 
			synchronized( FontLoader.class ) 
			{ 
				if( instance== null ) 
					instance= new FontLoader(); 
			} 
		} 
		return instance; 
	}
	
	private Typeface loadTypeface(Context context, AssetManager assets)
	{
		if( typeface!=null )
			return typeface;
		
		try
		{
			typeface = Typeface.createFromAsset(assets, (String)context.getText(R.string.font_path));
		}
		catch( Exception e )
		{
			typeface = Typeface.DEFAULT;
		}
			
		return typeface;
	}
	
	public static Typeface getTypeface(Context context, AssetManager assets)
	{
		return FontLoader.getInstance().loadTypeface( context, assets );
	}
}
