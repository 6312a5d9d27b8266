/*
 * Holds the emoticon name lists and looks up emoticon drawables by number. The static block runs
 * on first use of the class and needs MyApplication.getInstance() to return a context by then.
 */
package msg.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.ArrayList;

import me.app.MyApplication;
import me.weiwei.R;

import util.misc.PlistReader;

public final class SmileArray {
	private static ArrayList<String> mEmotions = null;
	private static ArrayList<String> mEmojis = null;

	public static Drawable getSmileDrawable(final Context context, final int id) {
		final Resources res = context.getResources();
		final int res_size = res.getDimensionPixelSize(R.dimen.emoji_size);
		// Id 12 looks up a drawable named smile_12 in the app package. A result of 0 means there
		// is no such resource, and null is returned.
		final int resId = context.getResources().getIdentifier(String.format("smile_%d", id), "drawable", context.getPackageName());
		if (resId == 0) {
			return null;
		}
		Drawable drawable = context.getResources().getDrawable(resId);
		if (drawable != null) {
			// Bounds are set to a square of the emoji_size dimension, since a drawable needs
			// bounds before it can draw.
			drawable.setBounds(0, 0, res_size, res_size);
		}

		return drawable;
	}

	static {
		final Context context = MyApplication.getInstance();
		mEmotions = new ArrayList<String>();
		try {
			final InputStream stream = context.getAssets().open("emoji.plist");
			// If the asset cannot be opened or parsed, the exception is printed and getEmoji
			// returns null.
			mEmojis = (ArrayList<String>) PlistReader.parse(stream);
			stream.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<String> getSmiles() {
		return mEmotions;
	}

	public static ArrayList<String> getEmoji() {
		return mEmojis;
	}
}
