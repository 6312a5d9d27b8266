/*
 * Shows one voice message as a length label, a play icon and a frame animation, backed by a local
 * .amr file that is downloaded from a URL built on the account's login URL. setDataSource maps a
 * clip id to both that URL and a file under the audio directory. If the file already exists it
 * marks the view prepared; otherwise a new thread downloads the file and sets prepared once the
 * bytes are written. play hands the path to AudioUtils only when prepared, and the completion
 * listener built in initView stops the animation.
 */
package msg.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.data.Common;
import me.weiwei.R;

import msg.AudioUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MessageAudioView extends RelativeLayout {
    ImageView imgAnim,imgPlay;
    TextView tvLength;
    AnimationDrawable anim;
    String mPath;
    boolean prepared = false;
    public MessageAudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public MessageAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MessageAudioView(Context context) {
        super(context);
        initView();
    }

    void initView(){
        // The inflated layout is the only child this view adds. img_anim's background has to be an
        // AnimationDrawable or the cast fails.
        View audioView = LayoutInflater.from(getContext()).inflate(R.layout.layout_audio_msg,null);
        imgAnim = (ImageView)audioView.findViewById(R.id.img_anim);
        imgPlay = (ImageView)audioView.findViewById(R.id.img_play);
        tvLength = (TextView)audioView.findViewById(R.id.tv_length);
        anim = (AnimationDrawable) imgAnim.getBackground();

        // This placeholder text stays until setAudioLength is called.
        tvLength.setText("收取中...");
        addView(audioView);

        onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Post moves the reset onto this view's UI thread, whichever thread the player
                // reports completion on; selectDrawable(0) returns the icon to its first frame.
                post(new Runnable() {
                    @Override
                    public void run() {
                        anim.stop();
                        anim.selectDrawable(0);
                    }
                });
            }
        };
    }

    public void setAudioLength(int length){
        // The length is shown followed by a double quote, so 5 becomes 5".
        tvLength.setText(length+"\"");
    }

    MediaPlayer.OnCompletionListener onCompletionListener ;
    public void setDataSource(String url){
        // Clip id "abc" gives the login URL plus /storage/audio/abc remotely, and the audio
        // directory plus /abc.amr locally.
        final String finalUrl = Common.GetSingletonsInstance().getAccount().getLoginUrl()+"/storage/audio/"+url;
        mPath = AudioUtils.getAudioDir() + File.separator + url+".amr";
        final File file = new File(mPath);
        // An id whose resolved path leaves the audio directory, such as one holding "..", is
        // refused and leaves the view unprepared.
        if(!isInsideDir(new File(AudioUtils.getAudioDir()), file)){
            prepared = false;
            Log.d("audio", "invalid audio id");
            return;
        }
        // A file already on disk counts as cached, whatever its size; a view bound before to
        // another clip is not prepared until this one is downloaded.
        if(file.exists()){
            prepared = true;
        }else {
            prepared = false;

            Runnable DownloadAudio = new Runnable() {
                @Override
                public void run() {
                    try {
                        /* 建立HTTPGet对象 */
                        HttpGet httpRequest = new HttpGet(finalUrl);
                        /* 取得HttpClient对象 */
                        HttpClient httpclient = new DefaultHttpClient();
                        /* 请求HTTP */
                        HttpResponse httpResponse = httpclient.execute(httpRequest);
                        /* 若状态码为200 ok */
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            /* 取出响应内容 */
                            byte[] arrayByteAudio = EntityUtils.toByteArray(httpResponse.getEntity());
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(arrayByteAudio);
                            fos.close();
                            // prepared turns true only after a 200 response has been written in
                            // full; any other status or an exception leaves it false, so play does
                            // nothing.
                            prepared = true;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d("audio", "exception=" + e.getMessage());
                    }
                }
            };
            new Thread(DownloadAudio).start();
        }
    }
    /**
     * Compares canonical paths, which resolve ".." and links. The trailing separator keeps a
     * sibling such as audio2 from matching a directory named audio, and any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void play(){
        // A play before the download ends is ignored, so the caller has to call again later.
        if(prepared){
            AudioUtils.play(mPath,onCompletionListener);
            anim.start();
        }
    }

}
