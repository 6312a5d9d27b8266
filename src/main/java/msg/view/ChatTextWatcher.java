/*
 * Wraps a caller's TextWatcher and forwards all three callbacks to it. After each change it
 * enables the send button only when the text has non-blank content.
 */
package msg.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

final class ChatTextWatcher implements TextWatcher {
    private ChatBottom chatBottom = null;
    private TextWatcher textWatcher = null;

    ChatTextWatcher(ChatBottom chatBottom, TextWatcher textWatcher) {
        this.chatBottom = chatBottom;
        this.textWatcher = textWatcher;
        // Send stays disabled until a change leaves non-blank text.
        ChatBottom.getSendBtn(chatBottom).setEnabled(false);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        textWatcher.afterTextChanged(s);
        // The caller's watcher runs first. Trimming makes "   " count as empty; 0x80ffffff dims
        // the label to half-transparent white, while 0xffffffff is opaque.
        if (TextUtils.isEmpty(s.toString().trim())) {
            ChatBottom.getSendBtn(chatBottom).setEnabled(false);
            {
                ChatBottom.getSendBtn(chatBottom).setTextColor(0x80ffffff);
            }
        } else {
            ChatBottom.getSendBtn(chatBottom).setEnabled(true);
            {
                ChatBottom.getSendBtn(chatBottom).setTextColor(0xffffffff);
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        textWatcher.beforeTextChanged(s, start, count, after);
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        textWatcher.onTextChanged(s, start, before, count);
    }
}
