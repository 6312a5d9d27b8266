/*
 * Plays audio files through one shared MediaPlayer and measures a file's length with a separate,
 * short-lived player. play reuses the shared player for each request and remembers the last
 * completion listener, so a new request can tell the previous listener that its playback ended.
 * stop halts the shared player without releasing it, so the next play resets and reuses it.
 */
package msg;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioUtils {

    /** app 文件储存目录 */
    public static final String APP_MAIN_DIR = ".weiwei";
    /** 应用缓存音频目录 */
    public static final String APP_AUDIO_DIR = ".cache_audio";
    /** 网络音频文件访问地址 */
    public static final String APP_AUDIO_API = "http://teststorage.example/storage/audio/";

    /**
     * 获取声音文件目录
     */
    public static String getAudioDir() {
        // Built on the external storage root, for example <root>/.weiwei/.cache_audio; the
        // directory is not created here.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_MAIN_DIR + File.separator + APP_AUDIO_DIR;
    }

    static MediaPlayer mediaPlayer = null;
    private static OnCompletionListener onCompletionLsitener = null;

    /**
     * 播放音频文件
     */
    public static void play(String path, OnCompletionListener l) {
        try {
            // 初始化
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // 通知上一个监听者其播放已被打断
            if (onCompletionLsitener != null && onCompletionLsitener != l) {
                if(mediaPlayer.isPlaying()){
                    onCompletionLsitener.onCompletion(mediaPlayer);
                }
            }
            // reset returns the player to the idle state, so setDataSource can be called again
            // after an earlier playback.
            mediaPlayer.reset();
            onCompletionLsitener = l;
            // 设置音频流类型
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(l);
            // prepare blocks until the source is ready; a failure here or earlier is caught below,
            // and playback does not start.
            mediaPlayer.prepare();
            // 播放文件
            mediaPlayer.start();
            mediaPlayer.setVolume(0.5f, 0.5f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭播放
     */
    public static void stop(){
        if(mediaPlayer != null){
            mediaPlayer.stop();
        }
    }

        /**
         * 获取语音文件播放时长
         *
         * @param path
         * @return
         */
        public static int getAudioLength(String path) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(path);
                player.prepare();
                // Durations under one second give 0 through integer division and return 0; longer
                // ones are rounded up, so 2300 ms gives 3.
                int lenSeconds = player.getDuration() / 1000;
                if(0 == lenSeconds){
                    player.release();
                    return 0;
                }
                int lenSecond = (int) Math.ceil(player.getDuration() / 1000.0);
                player.release();
                return lenSecond;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after any caught exception, reporting a length of 0.
            return 0;
        }
    }
