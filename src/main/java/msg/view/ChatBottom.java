/*
 * Builds the chat input bar by inflating the input_pad layout into itself. It wires up a text
 * field, a send button, a second send button, an emoji panel and a voice-record area, and toggles
 * between typing and recording. Two separate states live here: mode decides whether the text field
 * or the record area is shown, while currentType picks keyboard behaviour in initUI.
 * Package-private static getters let ChatTextWatcher and the smiley click listener reach the
 * private views. Every child view exists only after setView, so listeners must be attached after
 * construction.
 */
package msg.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.app.AppUtil;
import me.weiwei.R;

public class ChatBottom extends LinearLayout {
    private InputMethodManager ims = null;
    /**
     * Read by initUI: 0 hides the panel and keyboard, 1 opens the keyboard, and any other value
     * only shows the bar.
     */
    private int currentType = 0;
    private View chatting_footer = null;
    private MyEditText etChattingContent = null;
    private Button btnSend = null;
    private Button btnSendOtherMsg = null;
    /** 表情 */
    private EmotionPanel smileyPanel = null;
    private Activity activity = null;
    private View layoutRecord;
    
    private ImageButton btnSwitchKS;
    private Button btnAudio;
    private ImageView btnRecord;
    private TextView tvRecordStatus;
    private int mode = MODE_TEXT;
    
    public static final int MODE_TEXT = 1;
    public static final int MODE_AUDIO =2;
    
    
    public static final int RECORD_STATUS_PRESSED = 1;
    public static final int RECORD_STATUS_RELEASE = 2;
    /**
     * Starts released, so the first switchRecordStatus shows the pressed state.
     */
    private int recordStatus = RECORD_STATUS_RELEASE;//默认情况下是松开的
    public ChatBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the context is not an Activity, so the activity and every child
        // view stay null there.
        if (!isInEditMode()) {
            activity = (Activity) context;
        }
        setView(findViewById(R.id.input_view));
    }

    static Button getSendBtn(ChatBottom chatBottom) {
        return chatBottom.btnSend;
    }

    static Button getSendOtherBtn(ChatBottom chatBottom) {
        return chatBottom.btnSendOtherMsg;
    }

    static EmotionPanel getSmileyPanel(ChatBottom chatBottom) {
        return chatBottom.smileyPanel;
    }

    static int getType(ChatBottom chatBottom) {
        return chatBottom.currentType;
    }

    static Activity getActivity(ChatBottom chatBottom) {
        return chatBottom.activity;
    }

    static MyEditText getEditText(ChatBottom chatBottom) {
        return chatBottom.etChattingContent;
    }

    static int setType2Emoji(ChatBottom chatBottom) {
        chatBottom.currentType = 1;
        return 1;
    }
    
    public final void addTextChangedListener(TextWatcher textWatcher) {
        // The wrapper also drives the send button's enabled state from the text, and it needs the
        // field created by setView.
        etChattingContent.addTextChangedListener(new ChatTextWatcher(this, textWatcher));
    }

    public final void setInputFocusListener(OnFocusChangeListener onFocusChangeListener) {
        etChattingContent.setOnFocusChangeListener(onFocusChangeListener);
    }

    public final void setView(View v) {
        // Layout previews skip inflation and listeners, since those need the Activity's input
        // service.
        if(isInEditMode()) {
            return;
        }
        ims = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        chatting_footer = inflate(activity, R.layout.input_pad, this);
        etChattingContent = (MyEditText) chatting_footer.findViewById(R.id.input_bg);
        btnSend = (Button) chatting_footer.findViewById(R.id.input_send);
        btnSendOtherMsg = (Button) chatting_footer.findViewById(R.id.input_pad_other);
        btnRecord = (ImageView)chatting_footer.findViewById(R.id.btn_record);
        btnAudio = (Button)chatting_footer.findViewById(R.id.btn_audio);
        tvRecordStatus = (TextView)chatting_footer.findViewById(R.id.tv_record_status);
        layoutRecord = chatting_footer.findViewById(R.id.layout_record);

        // The keyboard's send action clicks the send button, so the listener set through
        // setOnClickSendButtonListener handles both. Other actions are returned as unhandled.
        etChattingContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    btnSend.performClick();
                    return true;
                }
                return false;
            }
        });
        etChattingContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field closes the emoji panel. Returning false lets the field still
                // take focus and place the cursor.
                smileyPanel.setVisibility(View.GONE);
                return false;
            }
        });

        smileyPanel = (EmotionPanel) findViewById(R.id.input_emotion_panel);
        smileyPanel.setOnclickSmileListener(new OnClickSmileListener(this));
        btnSwitchKS = (ImageButton)chatting_footer.findViewById(R.id.input_pad_msg);
        btnSwitchKS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always returns to text mode first. It then toggles between the emoji panel with
                // the keyboard hidden and the keyboard with the panel hidden; the icon shows what
                // the next tap opens.
                mode = MODE_TEXT;
                etChattingContent.setVisibility(View.VISIBLE);
                layoutRecord.setVisibility(View.GONE);
                btnAudio.setBackgroundResource(R.drawable.audio_icon);
                if (smileyPanel.getVisibility() != View.VISIBLE) {
                    etChattingContent.requestFocus();
                    AppUtil.hideInputMethod(activity);
                    smileyPanel.setVisibility(View.VISIBLE);
                    btnSwitchKS.setImageResource(R.drawable.button_input_keyboard);
                } else {
                    smileyPanel.setVisibility(View.GONE);
                    etChattingContent.requestFocus();
                    AppUtil.showInputMethod(activity, etChattingContent);
                    etChattingContent.requestFocus();
                    btnSwitchKS.setImageResource(R.drawable.button_face);
                }
            }
        });
        
        // setOnAudioMessageListener replaces this listener, after which switchMode runs only if
        // the new listener calls it.
        btnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMode();
            }
        });
        
        // MODE_TEXT equals 1, so this takes initUI's keyboard branch and opens the soft keyboard
        // right after setup.
        initUI(MODE_TEXT);
    }
    
    public void setOnClickSendButtonListener(View.OnClickListener listener) {
        btnSend.setOnClickListener(listener);
    }
    
    public void setOnClickSendOtherButtonListener(View.OnClickListener listener) {
        btnSendOtherMsg.setOnClickListener(listener);
    }

    public final String getEditViewContent() {
        // Returns an empty string before setView has found the field, as in edit mode.
        String content = "";
        if (etChattingContent != null) {
            content = etChattingContent.getText().toString();
        }
        return content;
    }


    public final void initUI(int mode) {
        currentType = mode;
        // The cases match MODE_TEXT and MODE_AUDIO only by value: 1 opens the keyboard, and 2
        // falls to the default branch.
        switch (currentType) {
        case 0:
            smileyPanel.setVisibility(GONE);
            ims.hideSoftInputFromWindow(etChattingContent.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            break;
        case 1:
            etChattingContent.requestFocus();
            etChattingContent.requestFocus();
            smileyPanel.setVisibility(GONE);
            ims.showSoftInput(etChattingContent, 0);
            break;
        default:
            setVisibility(View.VISIBLE);
        }
    }

    public final int getType() {
        return currentType;
    }

    public final void hideSmilePanel() {
        smileyPanel.setVisibility(GONE);
    }

    public final boolean isEmotionPanelShown() {
        return smileyPanel.getVisibility() == VISIBLE;
    }

    public final void initChatEditText(int maxLength) {
        // Replaces any filters already on the field with this single length limit.
        InputFilter[] inputFilters= { new InputFilter.LengthFilter(maxLength) };
        etChattingContent.setFilters(inputFilters);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (smileyPanel != null)
            smileyPanel.onConfigurationChanged(newConfig);
    }

    public final void clear() {
        // Drops the input method's composing span before emptying the text. setText then triggers
        // ChatTextWatcher, if one is attached, which disables send again.
        etChattingContent.clearComposingText();
        etChattingContent.setText("");
    }
    
    /**
     * 返回录音按钮
     */
    public ImageView getRecordButton() {
        return btnRecord;
    }
    
    public void switchMode() {
        hideSmilePanel();
        // Hides the emoji panel in either direction. Audio mode shows the record area and the
        // pressed audio icon; text mode shows the field and the normal icon.
        if (mode == MODE_TEXT) {
            mode = MODE_AUDIO;
            etChattingContent.setVisibility(View.GONE);
            layoutRecord.setVisibility(View.VISIBLE);
            btnAudio.setBackgroundResource(R.drawable.audio_icon_down);
        }else {
            mode = MODE_TEXT;
            etChattingContent.setVisibility(View.VISIBLE);
            layoutRecord.setVisibility(View.GONE);
            btnAudio.setBackgroundResource(R.drawable.audio_icon);
        }
    }
    
    public void setOnAudioMessageListener(View.OnClickListener l) {
        btnAudio.setOnClickListener(l);
    }
    
    public void switchRecordStatus() {
        // Only flips the record image and hint text; recording itself is left to whoever uses
        // getRecordButton.
        if (recordStatus == RECORD_STATUS_RELEASE) {
            recordStatus = RECORD_STATUS_PRESSED;
            btnRecord.setImageResource(R.drawable.record_down);
            tvRecordStatus.setText(R.string.release_to_end);
        }else {
            recordStatus = RECORD_STATUS_RELEASE;
            btnRecord.setImageResource(R.drawable.record_up);
            tvRecordStatus.setText(R.string.press_to_record);
        }
    }
}
