/*
 * Edit text that keeps its input connection for callers that send key events. Inserted and pasted
 * text is routed through HyperTextUtils.SetTextViewString.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import util.parser.HyperTextUtils;

public class MyEditText extends EditText {

	public MyEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null until the framework calls onCreateInputConnection.
	 */
	private InputConnection inputConnection = null;

	public final InputConnection getInputConnection() {
		return inputConnection;
	}

	/**
	 * 在焦点处添加字符
	 * 
	 * @param key
	 */
	public final void addChar(final String key) {
		final int startPos = this.getSelectionStart();
		final int endPos = this.getSelectionEnd();
		final StringBuffer sb = new StringBuffer(this.getText());
		// The selection is replaced by key. For example, text "abcd" selected from 1 to 3 with key
		// "[x]" becomes "a[x]d", and the cursor lands at 4.
		final String nRet = sb.substring(0,startPos) + key + sb.substring(endPos, sb.length());
		HyperTextUtils.SetTextViewString(this, nRet);
		this.setSelection(startPos + key.length());
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		inputConnection = super.onCreateInputConnection(outAttrs);
		return inputConnection;
	}
	public boolean onTextContextMenuItem (int id){
		boolean nRet = super.onTextContextMenuItem(id);
		// After the normal paste, the whole text is set again through HyperTextUtils and the
		// cursor is put back where the paste left it.
		if (id == android.R.id.paste)
		{
			int startPos = this.getSelectionStart();
			final String text = this.getText().toString();
			HyperTextUtils.SetTextViewString(this, text);
			this.setSelection(startPos);
		}
		return nRet;
	}
}
