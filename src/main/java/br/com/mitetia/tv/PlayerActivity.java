package br.com.mitetia.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class PlayerActivity extends Activity {
    private static final int BG = 0xff080e1b, WHITE = 0xfff4f8ff, MUTED = 0xff9cb1ce;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        Intent it = getIntent();
        String url = it.getStringExtra("server") + "/" + it.getStringExtra("type") + "/" + it.getStringExtra("username") + "/"
            + it.getStringExtra("password") + "/" + it.getStringExtra("id") + "." + it.getStringExtra("ext");

        int pad = (int) (14 * getResources().getDisplayMetrics().density + 0.5f);
        LinearLayout screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL); screen.setBackgroundColor(BG);
        TextView title = new TextView(this); title.setText(it.getStringExtra("title")); title.setTextSize(18); title.setTextColor(WHITE);
        title.setTypeface(null, Typeface.BOLD); title.setPadding(pad, pad, pad, pad); screen.addView(title);
        TextView status = new TextView(this); status.setText("Carregando…"); status.setTextSize(12); status.setTextColor(MUTED);
        status.setPadding(pad, 0, pad, pad); screen.addView(status);
        VideoView video = new VideoView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f); lp.gravity = Gravity.CENTER;
        screen.addView(video, lp); setContentView(screen);

        MediaController controls = new MediaController(this); controls.setAnchorView(video); video.setMediaController(controls);
        video.setOnPreparedListener(mp -> status.setText("Reproduzindo"));
        video.setOnErrorListener((mp, what, extra) -> { status.setText("Não foi possível reproduzir este conteúdo."); return true; });
        video.setVideoURI(Uri.parse(url));
        video.start();
    }
}
