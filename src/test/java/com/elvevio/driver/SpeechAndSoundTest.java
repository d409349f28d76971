/*
 * Robolectric tests of the app's spoken and sound cues. A SpeakTask run on a Timer thread should
 * speak its text through TextToSpeech once the test reports the engine ready. Storing a phone
 * number through the bridge's setCookie should set it as the push alias. The bridge's play methods
 * should each start a MediaPlayer on their own raw sound, and isGPSAvailable should answer "0" or
 * "1" and play the GPS prompt only when GPS is off.
 */
package com.elvevio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import com.elvevio.driver.adapter.SpeakTask;
import com.elvevio.driver.delegate.BaseWebviewDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SpeechAndSoundTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own bridge over the
     * application Robolectric set up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BaseWebviewDelegate bridge = new BaseWebviewDelegate(app);

    @Test
    public void speakTaskSpeaksItsTextOnceTheEngineIsReady() throws Exception {
        // Timer runs its tasks on its own background thread, so the test polls with Waiting.until
        // instead of expecting the speech at once.
        Timer timer = new Timer();
        // The empty-text task is scheduled first; the assertion below expects only the non-empty
        // text in the spoken list.
        timer.schedule(new SpeakTask(app, ""), 0);
        timer.schedule(new SpeakTask(app, "您有新的订单"), 100);
        // Waits up to 5 s for a TextToSpeech to be created; the shadow remembers only the most
        // recent instance.
        assertTrue(Waiting.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 5000));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric never calls onInit by itself, so the test reports SUCCESS here to stand for
        // the engine becoming ready.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("您有新的订单"), shadowOf(speech).getSpokenTextList());

        // A task run after init must reuse the same engine: the wait checks the spoken list of
        // that same instance reaching two entries.
        timer.schedule(new SpeakTask(app, "已到达"), 0);
        assertTrue(Waiting.until(() -> shadowOf(speech).getSpokenTextList().size() == 2, 5000));
        assertEquals("已到达", shadowOf(speech).getLastSpokenText());
        timer.cancel();
    }

    @Test
    public void storedPhoneNumberBecomesThePushAlias() {
        // ShadowLog keeps Log calls by tag, so the stub's "setAlias" line shows the sequence 1 and
        // the phone number that was passed.
        bridge.setCookie("phoneNumber", "13800000000");
        assertEquals("setAlias 1 13800000000", ShadowLog.getLogsForTag("JPushInterface").get(0).msg);
    }

    @Test
    public void eachCuePlaysItsOwnSound() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
        // The listener adds each created player's shadow in creation order, so the last entry is
        // the newest player. Players may be created off the test thread, which is why a concurrent
        // list is used.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        int[] sounds = {R.raw.game_init, R.raw.game_over, R.raw.tishi, R.raw.please_open_gps};
        for (int sound : sounds) {
            // ShadowMediaPlayer rejects a data source that has no registered MediaInfo; each sound
            // gets a 300 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source(sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // The cue order matches sounds[0..2], so index i pairs a cue with its sound; sounds[3] is
        // checked through isGPSAvailable below.
        List<Runnable> cues = Arrays.asList(bridge::playStartBid, bridge::playEndBid, bridge::playTishi);
        for (int i = 0; i < cues.size(); i++) {
            cues.get(i).run();
            assertPlaying(players, sounds[i]);
        }

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("0", bridge.isGPSAvailable());
        assertPlaying(players, R.raw.please_open_gps);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The count is taken before the check with GPS on, so an unchanged count shows that no
        // player was created.
        int played = players.size();
        assertEquals("1", bridge.isGPSAvailable());
        assertEquals(played, players.size());
    }

    private DataSource source(int sound) {
        // Both sides of the comparison are built from this package-name-plus-resource-id URI, so a
        // cue must play its sound through exactly this form.
        return DataSource.toDataSource(app, Uri.parse("android.resource://com.elvevio.driver/" + sound));
    }

    private void assertPlaying(List<ShadowMediaPlayer> players, int sound) {
        // Throws IndexOutOfBoundsException if no player has been created yet.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        assertEquals(source(sound), last.getDataSource());
        // STARTED means start() was called after the data source was set, not just prepared.
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
    }
}
