/*
 * Pulls the input in 4096-byte chunks into a JOrbis SyncState, splits it into pages, feeds pages
 * of the first stream into a StreamState and takes packets from it. The first three packets fill
 * Info and Comment. After that a DspState and Block are created, and every following packet is
 * synthesised to floats, which are written as interleaved little-endian 16-bit samples. The whole
 * result is held in memory, so memory use grows with the length of the file.
 */
package de.dranetor.client.core;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Dekodiert eine Ogg-Vorbis-Datei vollständig zu 16-Bit-PCM (vorzeichenbehaftet, Little Endian,
 * Kanäle verschränkt). Die Vorbis-Dekodierung übernimmt JOrbis.
 */
public final class OggDecoder {
    private OggDecoder() {
    }

    /** Abtastrate, Kanalzahl und die dekodierten Samples. */
    public static final class Result {
        public final int rate;
        public final int channels;
        /**
         * Holds channels × 2 bytes per sample frame, channels interleaved.
         */
        public final byte[] pcm;

        Result(int rate, int channels, byte[] pcm) {
            this.rate = rate;
            this.channels = channels;
            this.pcm = pcm;
        }
    }

    /** Liest den Strom bis zum Ende; nur der erste logische Vorbis-Strom wird dekodiert. */
    public static Result decode(InputStream in) throws IOException {
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = null;
        Block block = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        info.init();
        comment.init();
        int headers = 0;
        boolean started = false, eof = false;
        // JOrbis fills pcm[0] with one float array per channel, and index receives the start
        // offset in each array.
        float[][][] pcm = new float[1][][];
        while (!eof) {
            // buffer() reserves room for 4096 more bytes and returns where they go in sync.data.
            int offset = sync.buffer(4096);
            int read = in.read(sync.data, offset, 4096);
            // The page loop still runs once after the end of input, so pages that are already
            // buffered are decoded.
            if (read <= 0) eof = true;
            else sync.wrote(read);
            while (true) {
                int result = sync.pageout(page);
                // 0 means more data is needed, so control returns to the outer loop to read the
                // next chunk.
                if (result == 0) break;
                if (result < 0) continue; // a gap in the data: skip to the next page
                if (!started) {
                    // The serial number of the first page fixes which logical stream is decoded,
                    // and pagein rejects pages with another serial.
                    stream.init(page.serialno());
                    started = true;
                }
                // Pages of other logical streams (chained files) are not decoded.
                if (stream.pagein(page) < 0) continue;
                while (true) {
                    int p = stream.packetout(packet);
                    if (p == 0) break;
                    // A negative result marks a missing packet; it is skipped and the next one is
                    // tried.
                    if (p < 0) continue;
                    // The first three packets are the identification, comment and setup headers.
                    if (headers < 3) {
                        // A packet that is not a valid Vorbis header ends decoding with an
                        // exception.
                        if (info.synthesis_headerin(comment, packet) < 0) throw new IOException("Kein Ogg-Vorbis-Strom");
                        if (++headers == 3) {
                            dsp = new DspState();
                            dsp.synthesis_init(info);
                            block = new Block(dsp);
                        }
                        continue;
                    }
                    // block is set once the third header arrives, so every packet that reaches
                    // this line has a decoder.
                    if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
                    int[] index = new int[info.channels];
                    int samples;
                    // Each pass returns the samples ready per channel, and synthesis_read marks
                    // them consumed so the next call returns new ones or 0.
                    while ((samples = dsp.synthesis_pcmout(pcm, index)) > 0) {
                        for (int i = 0; i < samples; i++) {
                            for (int c = 0; c < info.channels; c++) {
                                // Clamped to 16 bits; floats run from -1 to 1.
                                int v = (int) (pcm[0][c][index[c] + i] * 32767f);
                                v = Math.max(-32768, Math.min(32767, v));
                                // The low byte is written first, then the high byte, so -2
                                // (0xFFFE) becomes FE FF.
                                out.write(v & 0xff);
                                out.write((v >> 8) & 0xff);
                            }
                        }
                        dsp.synthesis_read(samples);
                    }
                }
            }
        }
        sync.clear();
        // Input that ends before all three headers, including an empty stream, raises an exception
        // instead of returning an empty result.
        if (headers < 3) throw new IOException("Unvollständige Ogg-Vorbis-Kopfdaten");
        return new Result(info.rate, info.channels, out.toByteArray());
    }
}
