import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes every resource the game opens into the directory args[0] (the class output, so they end
 * up at the root of the jar). Byte orders follow the readers in GameCanvas: its readShort is
 * little-endian, while DataInputStream.readInt/readUnsignedShort/readUTF are big-endian.
 * The art is placeholder boxes built with SpriteMaker.
 */
public final class ResourceMaker {
    private ResourceMaker() {
    }

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        Files.createDirectories(out);
        write(out, "cm", common());
        write(out, "sound", sounds());
        write(out, "sp", sized(titleArt()));
        write(out, "minigame", new Bytes().raw(sized(Sprites.minigame())).raw(textBank(Texts.minigame))
                .toByteArray());
        write(out, "lv8", textBank(Texts.ending));
        write(out, "phy", new Bytes().be32(Stage.attributes.length).raw(Stage.attributes).toByteArray());
        write(out, "spr", Sprites.banks());
        write(out, Stage.frontPage, SpriteMaker.tilePage(Stage.frontColours));
        for (int i = 0; i < Stage.all.length; i++) {
            Stage stage = Stage.all[i];
            write(out, "lv" + (i + 1), stage.bytes());
            write(out, stage.backPage, SpriteMaker.tilePage(stage.backColours));
        }
    }

    private static void write(Path dir, String name, byte[] data) throws IOException {
        Files.write(dir.resolve(name.startsWith("/") ? name.substring(1) : name), data);
    }

    /**
     * /cm: the logo, the text font, the HUD sprite (each after an int GameCanvas skips), then the
     * common texts.
     */
    private static byte[] common() {
        return new Bytes().raw(sized(Sprites.logo())).raw(sized(SpriteMaker.textFont()))
                .raw(sized(Sprites.hud())).raw(textBank(Texts.common)).toByteArray();
    }

    /** /sp: the title art; anim 0 the title, 1 the dimmed menu background, 2 the stats panel. */
    private static byte[] titleArt() {
        SpriteMaker s = new SpriteMaker();
        s.anim(1, s.frame(s.module(220, 176, 0x1E3A78), -110, -88));
        s.anim(1, s.frame(s.module(220, 176, 0x202838), -110, -88));
        s.anim(1, s.frame(s.module(220, 176, 0x1C3A28), -110, -88));
        return s.toBytes();
    }

    /**
     * /sound: a count byte, then each clip as a big-endian int length and its bytes. playSound
     * plays ids 0-2 as MIDI (0 menu music, 1 defeat, 2 level complete) and ids 3 and up as AMR
     * (3 cursor move, 9 confirm; the others are effects the actors and scripts play).
     */
    private static byte[] sounds() {
        Bytes b = new Bytes().u8(10);
        int[] notes = {60, 48, 72};
        for (int note : notes) {
            byte[] clip = midi(note);
            b.be32(clip.length).raw(clip);
        }
        for (int id = 3; id < 10; id++) {
            byte[] clip = amr(2 + id);
            b.be32(clip.length).raw(clip);
        }
        return b.toByteArray();
    }

    /** A format-0 MIDI file with one quarter note at the default tempo. */
    private static byte[] midi(int note) {
        Bytes track = new Bytes()
                .u8(0).u8(0x90).u8(note).u8(100)   // note on
                .u8(0x60).u8(0x80).u8(note).u8(0)  // 96 ticks later, note off
                .u8(0).u8(0xFF).u8(0x2F).u8(0);    // end of track
        byte[] events = track.toByteArray();
        return new Bytes().ascii("MThd").be32(6).be16(0).be16(1).be16(96)
                .ascii("MTrk").be32(events.length).raw(events).toByteArray();
    }

    /** An AMR-NB file of silent frames: the magic, then 1-byte NO_DATA frames of 20 ms each. */
    private static byte[] amr(int frames) {
        Bytes b = new Bytes().ascii("#!AMR\n");
        for (int i = 0; i < frames; i++) {
            b.u8(0x7C);
        }
        return b.toByteArray();
    }

    /** A sprite block after the int that GameCanvas reads and ignores (the block's length). */
    static byte[] sized(byte[] block) {
        return new Bytes().be32(block.length).raw(block).toByteArray();
    }

    /**
     * A text bank as readByteArrays reads it: a little-endian short count, then per text a
     * big-endian short length and the UTF-8 bytes.
     */
    static byte[] textBank(String[] texts) {
        Bytes b = new Bytes().le16(texts.length);
        for (String text : texts) {
            byte[] utf = text.getBytes(StandardCharsets.UTF_8);
            b.be16(utf.length).raw(utf);
        }
        return b.toByteArray();
    }

    /** A byte buffer with the writers the formats need. */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Bytes raw(byte[] data) {
            write(data, 0, data.length);
            return this;
        }

        Bytes ascii(String s) {
            return raw(s.getBytes(StandardCharsets.US_ASCII));
        }

        /** As DataOutputStream.writeUTF for ASCII text: a big-endian length, then the bytes. */
        Bytes utf(String s) {
            return be16(s.length()).ascii(s);
        }
    }
}
