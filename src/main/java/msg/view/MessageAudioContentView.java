/*
 * Message content view for audio: it supplies a MessageAudioView as its content view and fills it
 * from the message content, reading audio_id with an empty default and length with a default of 0
 * through JsonUtils.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import util.misc.JsonUtils;

public class MessageAudioContentView extends MessageContentView {

    public MessageAudioContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MessageAudioContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageAudioContentView(Context context) {
        super(context);
    }

    @Override
    public View loadContentView() {
        return new MessageAudioView(getContext());
    }

    @Override
    protected void setContentIntoView(int type, Object content, View view) {
        MessageAudioView mav = (MessageAudioView) view;
        mav.setDataSource(JsonUtils.getString(content, "audio_id", ""));
        mav.setAudioLength(JsonUtils.getInteger(content, "length", 0));
        // Each call replaces the click listener set by an earlier call on the same view.
        mav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mav.play();
            }
        });
    }
}
