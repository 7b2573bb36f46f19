/*
 * Shadows AudioTrack so that its playback head moves with SystemClock at the track's sample rate
 * from the last play, never passing the frames written. The head freezes on pause, and flush
 * resets it. install() adds an MP3 decoder to Robolectric's codec list that turns every input into
 * silence. The nested Bands fixes the equalizer's band-level reads. install must run in each test
 * before audio is played.
 */
package ru.bririra.radiokrishna_help;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Test stand-in for the device's audio, which Robolectric leaves out: an MP3 decoder (the stub
 * server's MPEG audio frames are silent, so each decodes to 1152 silent 16-bit stereo samples),
 * a speaker that plays what it is given at its sample rate on the app's clock, as a device does,
 * instead of taking it all at once, and an equalizer whose bands start flat. Registered for all
 * tests in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class AudioDevice extends ShadowAudioTrack {

    @RealObject
    AudioTrack track;
    /** Frames played by the last start, pause or starving of the speaker, and the time of it. */
    private int played;
    private long since;

    /** Adds the decoder; Robolectric forgets codecs after each test. */
    static void install() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2)).build())
                .build());
        // Each call consumes the whole input and writes 1152 frames of 4 bytes each (two channels
        // of 16 bits), whatever the input held.
        ShadowMediaCodec.addDecoder("device.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 1152 * 4, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[1152 * 4]);
        }));
    }

    @Implementation
    protected void play() {
        super.play();
        // Timing restarts from now and counts on from the frames already played.
        since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        // Freezes the head at its current position, then calls the framework's pause directly
        // instead of ShadowAudioTrack's.
        played = getPlaybackHeadPosition();
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    protected void flush() {
        super.flush();
        // After a flush nothing has been played, so the head starts again at 0.
        played = 0;
    }

    @Implementation
    protected int getPlaybackHeadPosition() {
        // The parent's value is treated as the frames written, which is the highest the head may
        // reach.
        int written = super.getPlaybackHeadPosition();
        // While paused or stopped, the head stays at the frames played but never goes past what
        // was written.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            return Math.min(written, played);
        long now = SystemClock.uptimeMillis();
        // Adds the frames for the time since the last mark; for example, 500 ms at 44100 Hz adds
        // 22050 frames.
        long head = played + (now - since) * track.getSampleRate() / 1000;
        // Once the speaker runs out of data, the head stops at the written count and the clock
        // restarts from now. Frames written later then play from that moment rather than all at
        // once.
        if (head > written) {
            played = written;
            since = now;
            head = written;
        }
        return (int) head;
    }

    /**
     * Robolectric's equalizer (five bands, no presets, a zero range) with its bands at 0 mB until
     * they are set; Robolectric's own answers a band's level with four bytes where two are read.
     */
    @Implements(Equalizer.class)
    public static class Bands extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // Reads the parameter id from the request's first int in native byte order. Only a
            // band-level read is answered here, with two zero bytes, which is 0 mB.
            if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_BAND_LEVEL)
                return Optional.of(ByteBuffer.allocate(2));
            return super.getDefaultParameter(parameter);
        }
    }
}
