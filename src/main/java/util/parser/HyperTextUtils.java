/*
 * Turns a sequence of JSON items, each with a category under "C", data under "D" and sometimes a
 * payload under "P", into a SpannableStringBuilder, and turns plain strings back into such items
 * or into spans directly. UpdateJson reads each item's category and calls the matching builder
 * method, which appends to mBuilder. Begin items push the current builder length onto clickStack
 * or mStyles, and end items pop it and span the range appended since. Icon and Emoji read the
 * static resources and package name that the constructor sets, so an instance must exist before
 * they run. The static parse methods and getText use SmileArray's smile and emoji lists without
 * any instance.
 */
package util.parser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import me.app.MyApplication;
import me.weiwei.R;

import msg.view.SmileArray;

import util.misc.JsonUtils;
import util.misc.utils;

public class HyperTextUtils{
	private SpannableStringBuilder mBuilder;
	/**
	 * Height in pixels given to icon and emoji images; icon width is scaled from it.
	 */
	private int mTextSize;
	/**
	 * Style codes are read by StyleEnd and click codes by ClickEnd; any other code still pushes
	 * and pops but applies no span.
	 */
	private final static int HYPER_STYLE_BIG = 1;
	private final static int HYPER_STYLE_NORMAL = 2;
	private final static int HYPER_CLICKABLE_HYPER_LINK = 1;
	private final static int HYPER_CLICKABLE_BIND = 2;
	private final static int HYPER_CLICKABLE_PERSON = 64;
	
	
	/**
	 * JSON keys of one item: the category under C selects the case in UpdateJson, D holds its
	 * data, and P holds the click payload for a click begin.
	 */
	public final static String HYPER_TEXT_CATEGORY = "C";
	public final static String HYPER_TEXT_DATA = "D";
	public final static String HYPER_TEXT_PREDICT = "P";
	
	/**
	 * Category values that UpdateJson and getText dispatch on; parse(String) emits only STRING,
	 * EMOTION and EMOJI items.
	 */
	public final static int HYPER_TEXT_CLICK_BEGIN 	= 1;
	public final static int HYPER_TEXT_CLICK_END 	= 2;
	public final static int HYPER_TEXT_STYLE_BEGIN	= 3;
	public final static int HYPER_TEXT_STYLE_END 	= 4;
	public final static int HYPER_TEXT_STRING = 5;
	public final static int HYPER_TEXT_ICON = 6;
	public final static int HYPER_TEXT_EMOTION = 7;
	public final static int HYPER_TEXT_EMOJI = 8;
	
	/**
	 * Static, so each new instance overwrites them with the application's values; Icon and Emoji
	 * depend on them being set.
	 */
	private static Resources mResources = null;
	private static String mPackageString = null;
	
	public HyperTextUtils(int TextSize){
		mTextSize = TextSize;
		mBuilder = new SpannableStringBuilder();
		mResources = MyApplication.mInstance.getResources();
		mPackageString = MyApplication.mInstance.getPackageName();
	}
	
	/**
	 * Records the click type, the payload and the current builder length as the start of the
	 * range; nothing is drawn until the matching ClickEnd.
	 */
	public void ClickBegin(int type,Object data){
		click cl = new click();
		cl.mType = type;
		cl.mData = data;
		cl.mPosition = mBuilder.length();
		clickStack.addElement(cl);
	}
	
	/**
	 * Pops the latest ClickBegin, and an end with an empty stack is ignored. A span is applied
	 * only when the popped entry was the outermost one (stack size 1) and text was appended since
	 * it began, so inner pairs and empty ranges just pop. Example: a begin at length 4 followed by
	 * appending "Tom" and an end gives a span over 4..7.
	 */
	public void ClickEnd(){
		if ( clickStack.size() > 0 ){
			if ( clickStack.size() == 1 ){
				click cl = clickStack.lastElement();
				int position = mBuilder.length();
				if ( cl.mPosition < position ){
					
					if ( cl.mType == HYPER_CLICKABLE_PERSON ){
						personSpan span = new personSpan();
						// The P payload is converted to a long id through utils.parseLong.
						span.person_id = utils.parseLong(cl.mData);
						mBuilder.setSpan(span, cl.mPosition, position,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else 	if (  cl.mType == HYPER_CLICKABLE_HYPER_LINK ){
						mBuilder.setSpan(new URLSpan(cl.mData.toString()), cl.mPosition, position,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);					
					}
					else if (  cl.mType == HYPER_CLICKABLE_BIND){
						BindSpan bind = new BindSpan();
						bind.setURL(String.valueOf(cl.mData));
						mBuilder.setSpan(bind, cl.mPosition, position,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			clickStack.remove(clickStack.size() - 1);
		}
	}
	
	public void Text(String text ){
		// Null text appends nothing, so a STRING item without D is skipped.
		if ( text == null )
			return ;
		mBuilder.append(text);
	}
	
	public void Icon(String Icon){
		if ( Icon == null )
			return ;
		int extentionPoint =  Icon.indexOf('.');
		String valideateResName = (extentionPoint == -1 ? Icon : Icon.substring(0, extentionPoint)).replace("@2x", "");
		int resId = mResources.getIdentifier(valideateResName,
				"drawable", mPackageString);
		if (resId <= 0)
			return;
		Bitmap bitmap = BitmapFactory.decodeResource(
				mResources, resId);
		if (bitmap == null)
			return;
		Drawable iconDrawable = new BitmapDrawable(bitmap);
		// Height is the text size plus one and width keeps the bitmap's aspect: text size 30 with
		// a 60x40 bitmap gives 30*60/40+1 = 46 by 31.
		iconDrawable.setBounds(0, 0, mTextSize * bitmap.getWidth()
				/ bitmap.getHeight() + 1, mTextSize + 1);
		ImageSpan imgSpan = new ImageSpan(iconDrawable,
				ImageSpan.ALIGN_BOTTOM);
		int start = mBuilder.length();
		// A one-character placeholder carries the image span, so the icon takes up one position of
		// the text.
		mBuilder.append("M");
		int end = start + 1;
		mBuilder.setSpan(imgSpan, start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	public void Emotion(String emotion){
		
	}
	
	public void Emoji(String emoji){
		if ( emoji == null )
			return ;
		// Unlike Icon, this appends the emoji characters themselves under the image span, so the
		// text still contains them; an emoji with no drawable appends nothing at all.
		Drawable emoji_draw = Emoji.GetDrawable(mResources, mPackageString, emoji);
		if ( emoji_draw != null ){
			emoji_draw.setBounds(0, 0, mTextSize,
					mTextSize);
			ImageSpan span = new ImageSpan(emoji_draw,
					ImageSpan.ALIGN_BOTTOM);
			int start = mBuilder.length();
			mBuilder.append(emoji);
			int end = start + emoji.length();
			mBuilder.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Items are handled in order, so begin and end items must bracket the content items they apply
	 * to. A missing category reads as -1 and unknown categories are skipped. A click begin without
	 * D gets type 0, which ClickEnd never spans, and a style begin without D defaults to 1, the
	 * big style.
	 */
	public void UpdateJson(Object hextext){
		int count = JsonUtils.length(hextext);
		for ( int i=0 ;i <count ; i++){
			Object item = JsonUtils.getObject(hextext, i);
			int type = JsonUtils.getInteger(item, HYPER_TEXT_CATEGORY, -1);
			switch ( type ){
			case HYPER_TEXT_CLICK_BEGIN: 
				ClickBegin(JsonUtils.getInteger(item, HyperTextUtils.HYPER_TEXT_DATA, 0), 
						JsonUtils.getObject(item,HyperTextUtils.HYPER_TEXT_PREDICT));
				break;
			case HYPER_TEXT_CLICK_END: 
				ClickEnd();
				break;
			case HYPER_TEXT_STYLE_BEGIN: 
				StyleBegin(JsonUtils.getInteger(item, HYPER_TEXT_DATA,1));
				break;
			case HYPER_TEXT_STYLE_END: StyleEnd();break;
			case HYPER_TEXT_STRING: Text(JsonUtils.getString(item, HYPER_TEXT_DATA, null));break;
			case HYPER_TEXT_ICON: Icon(JsonUtils.getString(item, HYPER_TEXT_DATA, null));break;
			case HYPER_TEXT_EMOTION: Emotion(JsonUtils.getString(item, HYPER_TEXT_DATA, null));break;
			case HYPER_TEXT_EMOJI: Emoji(JsonUtils.getString(item, HYPER_TEXT_DATA, null));break;
			}
		}
	}
	
	public SpannableStringBuilder GetBuilder(){
		return mBuilder;
	}
	
   public static void SetTextViewJson(TextView tv,Object hextext){
		if (tv != null && hextext != null) {
			// Text size comes from the view so that images match its font; null data clears the
			// view's text, and a null view does nothing.
			int TextSize = (int) tv.getTextSize();
			HyperTextUtils hTextUtils =  new HyperTextUtils(TextSize);
			hTextUtils.UpdateJson(hextext);
			tv.setText(hTextUtils.GetBuilder());
		}
		else if(tv != null){
			tv.setText(null);
		}
	}
   
   public static CharSequence generalText(int TextSize, Object hextext){
	   SpannableStringBuilder str = null;
	   // Does the same build as SetTextViewJson without a view; returns null when the data is
	   // null.
	   if ( hextext != null ){
		   HyperTextUtils hTextUtils =  new HyperTextUtils(TextSize);
		   hTextUtils.UpdateJson(hextext);
		   str = hTextUtils.GetBuilder();
	   }
	   return str;
   }
   
   //获取纯文本
   public static String getText(Object hextext){
	   // Flattens items back to plain text: string and emoji data appear as stored, emotion names
	   // are wrapped in the brackets that parse looks for, and click, style and icon items
	   // contribute nothing.
	   StringBuffer buffer = new StringBuffer();
	   int count = JsonUtils.length(hextext);
		for ( int i=0 ;i <count ; i++){
			Object item = JsonUtils.getObject(hextext, i);
			int type = JsonUtils.getInteger(item, HYPER_TEXT_CATEGORY, -1);
			switch ( type ){
				case HYPER_TEXT_EMOJI:
				case HYPER_TEXT_STRING: buffer.append(JsonUtils.getString(item, HYPER_TEXT_DATA, ""));break;
				case HYPER_TEXT_EMOTION: buffer.append('[').append(JsonUtils.getString(item, HYPER_TEXT_DATA, "")).append(']');break;
			}
		}
	   return buffer.toString();
   }
   
   public static void SetTextViewString(TextView tv,String hextext){
		if (tv != null ) {
			int TextSize = (int) tv.getTextSize();
			boolean is_edittext = tv instanceof EditText;
			// EditText views get bottom-aligned images and other TextViews get baseline-aligned
			// ones.
			SpannableString str = parse(hextext, tv.getContext(), TextSize, is_edittext?ImageSpan.ALIGN_BOTTOM:ImageSpan.ALIGN_BASELINE );
			tv.setText(str);
		}
	}
    
    public static  SpannableString parse(String str,Context context, int TextSize, int ALIGN) {
		// Scans the string once and adds image spans in place without changing its characters. A
		// '[' followed by a smile name and ']' is spanned together with both brackets; otherwise
		// an emoji from the emoji list that starts at this character is spanned. The first
		// matching list entry wins. Example: with "ab" in the smile list, "[ab]x" gets one span
		// over 0..4 and scanning resumes at 4.
		SpannableString spanStr = new SpannableString(str);

		ArrayList<String> sList = SmileArray.getSmiles();
		ArrayList<String> eList = SmileArray.getEmoji();
		int smile_count = sList.size();
		int emoji_count = eList.size();
		for (int index = 0, len = spanStr.length(); index < len; index++) {
			char ch = str.charAt(index);

			int emotion_type = 0; // 0 - no emotion 1 - text 2 - emoji
			int end_index = 0;
			// Needs a character after '['; the index moves past the bracket before names are
			// compared.
			if (ch == '[' && index < len - 1) {
				index++;
				for (int i = 0; i < smile_count; i++) {
					String spString = sList.get(i);
					// The length check keeps the charAt for the closing bracket in range.
					if (str.startsWith(spString, index)
							&& len > spString.length() + index
							&& str.charAt(spString.length() + index) == ']') {
						Drawable drawable = SmileArray.getSmileDrawable(context,i);
						if (drawable != null) {
							drawable.setBounds(0, 0, TextSize, TextSize);
							ImageSpan span = new ImageSpan(drawable, ALIGN);
							spanStr.setSpan(span, index - 1, spString.length() + index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							emotion_type = 1;
							end_index = spString.length() + index + 1;
						}
						// A matching name without a drawable leaves emotion_type at 0, so that
						// text stays plain and scanning continues.
						break;
					}
				
				}
			} else {
				for (int i = 0; i < emoji_count; i++) {
					String spString = eList.get(i);
					// Comparing the first character before startsWith cheaply filters the list.
					char t = spString.charAt(0);
					if (t == ch && str.startsWith(spString, index)) {
						Drawable drawable = Emoji.GetDrawable(context,spString);
						if (drawable != null) {
							drawable.setBounds(0, 0, TextSize,TextSize);
							ImageSpan span = new ImageSpan(drawable, ALIGN);
							spanStr.setSpan(span, index, spString.length() + index,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							emotion_type = 2;
							end_index = index + spString.length();
						}
						break;
					}

				}
			}
			if (emotion_type != 0) {
				// continue scanning right at end_index after the loop increment
				index = end_index - 1;
			}
		}
		return spanStr;
	}

    public static Object parse(String str) {
		// Splits a plain string into STRING, EMOTION and EMOJI items with the same matching rules
		// as the span parse, so passing the result to UpdateJson renders it. Example: with "ab" as
		// a smile, "hi[ab]" yields STRING "hi" and then EMOTION "ab". The match covers 2..6, which
		// ends the string, so no trailing item is added.
		final ArrayList<String> sList = SmileArray.getSmiles();
		final ArrayList<String> eList = SmileArray.getEmoji();
		Object ret = JsonUtils.New(true);
		int smile_count = sList.size();
		int emoji_count = eList.size();
		int len = str.length();
		int last_end_index = 0;
		for (int index = 0; index < len; index++) {
			char ch = str.charAt(index);
			int emotion_type = 0; // 0 - no emotion 1 - text 2 - emoji
			int begin_index = 0, end_index = 0;
			if (ch == '[' && index < len - 1) {
				index++;
				for (int i = 0; i < smile_count; i++) {
					String spString = sList.get(i);
					if (str.startsWith(spString, index)
							&& len > spString.length() + index
							&& str.charAt(spString.length() + index) == ']') {
						emotion_type = 1;
						begin_index = index - 1;
						end_index = spString.length() + index + 1;
					}
				}
			} else {
				for (int i = 0; i < emoji_count; i++) {
					String spString = eList.get(i);
					char t = spString.charAt(0);
					if (t == ch && str.startsWith(spString, index)) {
						emotion_type = 2;
						begin_index = index;
						end_index = index + spString.length();
						break;
					}
				}
			}
			if (emotion_type != 0) {
				// Plain text between the previous match and this one becomes its own STRING item;
				// adjacent matches add none.
				if (last_end_index != begin_index){
					Object item =   JsonUtils.New(false);
					JsonUtils.setInteger(item, HYPER_TEXT_CATEGORY, HYPER_TEXT_STRING);
					JsonUtils.setString(item, HYPER_TEXT_DATA, str.substring(last_end_index, begin_index));
					JsonUtils.add(item, ret);
				}
				
				if (emotion_type == 1){
					Object item =   JsonUtils.New(false);
					JsonUtils.setInteger(item, HYPER_TEXT_CATEGORY, HYPER_TEXT_EMOTION);
					// Emotion data drops the surrounding brackets, which getText restores.
					JsonUtils.setString(item, HYPER_TEXT_DATA, str.substring(begin_index+1, end_index-1));
					JsonUtils.add(item, ret);
				}
				else{
					Object item =   JsonUtils.New(false);
					JsonUtils.setInteger(item, HYPER_TEXT_CATEGORY, HYPER_TEXT_EMOJI);
					JsonUtils.setString(item, HYPER_TEXT_DATA, str.substring(begin_index, end_index));
					JsonUtils.add(item, ret);
				}
				last_end_index = end_index;
				// continue scanning right at end_index after the loop increment
				index = end_index - 1;
			}
		}
		
		// Text after the last match, or the whole string when nothing matched, becomes a final
		// STRING item; an empty string yields an empty collection.
		if ( last_end_index < len) {
			Object item =   JsonUtils.New(false);
			JsonUtils.setInteger(item, HYPER_TEXT_CATEGORY, HYPER_TEXT_STRING);
			JsonUtils.setString(item, HYPER_TEXT_DATA, str.substring(last_end_index, len));
			JsonUtils.add(item, ret);
		}
		return ret;
	}
    
    /**
     * Pending click range: the type code, the payload and the builder length at begin.
     */
    private final class click{
    	int mType;
    	Object mData;
    	int mPosition;
    }
    
    private final class style{
    	int position;
    	int style;
    }
    
    /**
     * Colors person links with the person_text_color resource and removes the underline.
     */
    private final class personSpan extends ClickableSpan{
    	long person_id;
    	@Override
    	public void onClick(View widget) {
    		if ( person_id > 0 ){
    		}
    	}
    	
    	@Override
    	public void updateDrawState(TextPaint ds) {
    		ds.setColor(MyApplication.mInstance.getResources().getColor(R.color.person_text_color));
    		ds.setUnderlineText(false);
    	}
    	
    }
    
    
   
    /**
     * Holds the bind URL and draws its range without an underline and without changing the text
     * color.
     */
    private final class BindSpan extends ClickableSpan{
    	private String mUrl;
    	public void setURL(String url){
    		mUrl = url;
    	}
    	@Override
    	public void onClick(View widget) {
    	}
    	
    	@Override
    	public void updateDrawState(TextPaint ds) {
    		ds.setUnderlineText(false);
    	}
    }
    
    
    /**
     * Like ClickBegin, records where a style range starts; StyleEnd applies it.
     */
    void StyleBegin(int style){
    	style st = new style();
    	st.position = mBuilder.length();
    	st.style = style;
    	mStyles.addElement(st);
    }
    
    void StyleEnd(){
    	// Only the outermost style range with content gets a color: the big style uses gray99 and
    	// the normal style gray33, while other style codes and nested pairs just pop.
    	if ( mStyles.size() > 0){
    		if ( mStyles.size() == 1 ){
    			style st = mStyles.lastElement();
    			int position = mBuilder.length();
    			if ( st.position < position ){
    				if ( st.style == HYPER_STYLE_BIG ){
    					ForegroundColorSpan span = new ForegroundColorSpan(MyApplication.mInstance.getResources().getColor(R.color.gray99));
    					mBuilder.setSpan(span, st.position, position,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				}
    				else if ( st.style == HYPER_STYLE_NORMAL){
    					ForegroundColorSpan span = new ForegroundColorSpan(MyApplication.mInstance.getResources().getColor(R.color.gray33));
    					mBuilder.setSpan(span, st.position, position,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);    					
    				}
    			}
    		}
    		mStyles.remove(mStyles.size() - 1);
    	}
    }
    
    /**
     * Field initializers run before the constructor body, so both stacks exist even though they
     * are declared at the end.
     */
    private Vector<click> clickStack= new Vector<HyperTextUtils.click>();
    Vector<style> mStyles = new Vector<style>();
    
    public static Spannable transTextForMaiquan(Context context, String text,int drawableId){
    	// Puts an image span from drawableId over each occurrence of searchString. The next search
    	// starts after the previous match, so matches never overlap, and text without the token
    	// comes back unspanned.
    	SpannableString spanStr = new SpannableString(text);
    	final String searchString = "{麦圈}";
    	int start = text.indexOf(searchString);
    	for ( ;start>=0; start = text.indexOf(searchString, start+searchString.length())){
    	    ImageSpan span = new ImageSpan(context, drawableId);
    	    spanStr.setSpan(span , start, start+ searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	return spanStr;
    }
    
}
