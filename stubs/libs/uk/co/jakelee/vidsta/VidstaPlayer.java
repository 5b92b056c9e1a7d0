// Stand-in for uk.co.jakelee:vidsta, which no registry serves: a VideoView that plays a video
// or audio address with the platform player, with a play mark over it; a tap plays or pauses.
package uk.co.jakelee.vidsta;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

public class VidstaPlayer extends FrameLayout {

    private final VideoView videoView;
    private final ImageView playMark;

    public VidstaPlayer(Context context) {
        this(context, null);
    }

    public VidstaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        playMark = new ImageView(context);
        playMark.setImageResource(android.R.drawable.ic_media_play);
        addView(playMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playMark.setVisibility(VISIBLE);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playMark.setVisibility(VISIBLE);
                } else {
                    videoView.start();
                    playMark.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Sets the address to play on the next tap; the player stops any earlier one.
     */
    public void setVideoSource(String path) {
        videoView.stopPlayback();
        videoView.setVideoURI(Uri.parse(path));
        playMark.setVisibility(VISIBLE);
    }
}
