/*
 * Builds its screen in code as one button over the player held by the application object, and
 * takes its title from that player.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.MediaPlayerManager;
import com.entertainment.news247.R;

/** One play/pause button over the app's shared audio player. */
public class MediaPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MediaPlayerManager player = ((ApplicationContext) getApplicationContext()).mediaPlayer;
        setTitle(player.title);
        final Button button = new Button(this);
        button.setText(player.isPlaying() ? R.string.pause : R.string.play);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the state the player reports, then sets the label from the state
                // read back afterward, so the label follows the player rather than the click.
                player.setPlaying(!player.isPlaying());
                button.setText(player.isPlaying() ? R.string.pause : R.string.play);
            }
        });
        setContentView(button);
    }
}
