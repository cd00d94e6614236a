// Stand-in for ExoPlayer's StyledPlayerView (a media renderer that is not rebuilt here): a black view
// in the player's place. It shows no picture and has no built-in controls; like the library's view it
// registers its own listener on the player it is given.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class StyledPlayerView extends FrameLayout {
    public StyledPlayerView(Context context) { super(context); setBackgroundColor(Color.BLACK); }

    public void setPlayer(Player player) {
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(Exception error) {}
            @Override public void onRenderedFirstFrame() {}
        });
    }
    public void setUseController(boolean useController) {}
    public void setShowSubtitleButton(boolean showSubtitleButton) {}
}
