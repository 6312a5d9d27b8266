/*
 * Finds a packaged drawable for an emoji string by building its resource name and asking the
 * resources for it, returning null when no drawable with that name exists.
 */
package util.parser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class Emoji {
	
	public static Drawable GetDrawable(Context context, String emoji){
		
		return GetDrawable(context.getResources(),context.getPackageName(), emoji);
		
	}

	public static Drawable GetDrawable(Resources res, String packageName, String emoji) {
		StringBuffer buffer = new StringBuffer();
		buffer.append('e');
		for ( int i =0; i<emoji.length(); i++){
			char c = emoji.charAt(i);
			// Each UTF-16 char gives four lowercase hex digits, highest nibble first, so "A"
			// (0x0041) maps to the name "e0041".
			for ( int j = 0; j<4;j++) {
				char t = (char) ((c>>12)&0xF);
				if ( t > 9 ){
					t = (char)(t-10+'a');
				}
				else
					t = (char)(t+'0');
				buffer.append(t);
				c<<=4;
			}
		}
		int id = res.getIdentifier(buffer.toString(), "drawable", packageName);
		
		if ( id  == 0 )
			return null;
		else
			return res.getDrawable(id);
		
	}

}
