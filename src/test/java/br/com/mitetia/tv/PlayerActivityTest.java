package br.com.mitetia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class PlayerActivityTest extends Harness {
    @Test public void playsTheChosenChannelsStream() {
        MainActivity a = signIn();
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, CatalogTest.tap(a, "Jornal 24h")).setup().get();
        assertNotNull(shown(p, "Jornal 24h"));
        ShadowVideoView video = shadowOf(first(p, VideoView.class));
        assertEquals(address() + "/live/demo/1234/101.m3u8", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnErrorListener().onError(null, 1, 0);
        assertNotNull(shown(p, "Não foi possível reproduzir"));
    }
}
