import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources/app/game: Data.dat (texts, sprite table,
 * kart tables and tracks), "a" (the image table with one plain placeholder sheet) and the silent
 * placeholder sounds S0..S4. Run from the project folder: java tools/MakeData.java
 */
public class MakeData {
    /**
     * The folder must exist already, because write() does not create it.
     */
    static final String DIR = "src/main/resources/app/game/";

    // The 73 texts of one language block; "@" breaks a line, "&N" inserts textArgs[N - 1]
    static final String[] TEXTS = {
        "Cup", "Continue", "Options", "High scores", "Exit",
        "Cup 1", "Cup 2", "Cup 3",
        "Red kart", "Blue kart", "Green kart", "Yellow kart",
        "Volume &1", "Music &2", "Vibration &3",
        "off", "low", "medium", "high", "on",
        "Meadow", "Canyon", "Harbour", "Dunes", "Forest", "Glacier",
        "Lagoon", "Ridge", "Quarry", "Marsh", "Summit", "Coast",
        "Continue", "Quit",
        "Results@&1", "Standings@&1", "&1", "Enter your name", "---", "Lap", "Pos", "Go!", "Time",
    };

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int language = 0; language < 5; language++) {
            // Exactly 73 zero-terminated ISO-8859-1 texts per block. TEXTS fills 0 to 42, and 43
            // to 60 stay empty.
            for (int i = 0; i < 73; i++) {
                String text = i < TEXTS.length ? TEXTS[i] : "";
                // 61 is the name alphabet, and 62 to 72 are the keypad cycles for keys 0 to 9. Key
                // 2's "ABC2" gives 'C' on the third tap and '2' on the fourth.
                if (i == 61) {
                    text = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.";
                } else if (i > 61) {
                    text = new String[] {" 0", ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9",
                            ""}[i - 62];
                }
                data.write(text.getBytes("ISO-8859-1"));
                data.write(0);
            }
        }
        for (int language = 0; language < 5; language++) {
            // The five language names follow the five blocks.
            data.write("English".getBytes("ISO-8859-1"));
            data.write(0);
        }
        // The sprite count must sit at byte 5935. If the texts ever grow past that, nothing pads
        // and every later offset shifts.
        while (data.size() < 5931 + 4) {
            data.write(0);
        }
        // Sprite table: every sprite is the region at (0, 0) of the sheet, anchored bottom centre
        int count = 169;
        // The table holds 169 entries of six int16s: 4 + 169 * 12 = 2032 bytes, ending at 7967,
        // below 8320.
        int32(data, count);
        for (int n = 0; n < count; n++) {
            int w = 8;
            int h = 8;
            int size = 0;
            // The ranges don't overlap, so the order of the branches doesn't matter. Unlisted
            // sprites stay 8x8.
            if (n >= 23 && n <= 33) {
                w = 28; h = 16; size = n < 28 ? 0 : n - 27;
            } else if (n >= 74 && n <= 101) {
                w = (n - 74) / 7 < 2 ? 20 : 40; h = (n - 74) / 7 == 1 ? 16 : 36; size = (n - 74) % 7;
            } else if (n >= 102 && n <= 104) {
                w = 176; h = 12;
            } else if (n >= 16 && n <= 22) {
                w = 28; h = 4; size = n - 16;
            } else if (n >= 127 && n <= 155) {
                w = 12; h = 12; size = (n - 127) % 7;
            } else if (n <= 15 || n >= 161) {
                w = 10; h = 6; size = n <= 15 ? (n + 6) % 7 : 0;
            }
            // Size 0 to 7 shrinks by eighths: 28x16 at size 3 becomes 17x10.
            w = w * (8 - size) / 8;
            h = h * (8 - size) / 8;
            // Fields: 0x8000, 0, width, height, then the anchor at half width and full height.
            int16(data, 0x8000);
            int16(data, 0);
            int16(data, w);
            int16(data, h);
            int16(data, w / 2);
            int16(data, h);
        }
        // The kart tables must start at byte 8320.
        while (data.size() < 8320) {
            data.write(0);
        }
        // Per kart type: steering step, largest sideways speed
        int[] steering = {256, 1280, 224, 1152, 288, 1408, 240, 1216};
        // Two int16s per kart type, four types.
        for (int i = 0; i < 8; i++) {
            int16(data, steering[i]);
        }
        // Speed increments by speed >> 6; the first 0 ends acceleration (top speed = index x 64)
        int[] tops = {44, 42, 46, 43};
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < 65; i++) {
                // Top 44 gives entries from 64 down to 21, then 0 at index 44, so the top speed is
                // 44 * 64 = 2816.
                data.write(i < tops[k] ? Math.max(8, 64 - i) : 0);
            }
        }
        // Nine tracks: layout, width, spare, then per tile "curvature flags markers..."
        // markers: J pos offset param length (jump), B pos offset width length (boost pad), I pos offset (item box)
        String[] tracks = {
            "0 140 0|0 0|0 0 I 128 -20|2 0|2 0 B 64 -30 60 48|0 0|-2 0|-2 0 I 96 10|0 0|0 0|3 0|3 0|0 0 J 64 0 0 64|0 0|-3 0|-3 0|0 0",
            "1 120 0|0 66|0 66|2 66 I 100 0|2 66|0 1|0 1 J 80 0 1 64|-2 32|-2 32|0 0|1 0 B 128 -20 40 40|1 0|-1 0|-1 0|0 0",
            "2 130 0|0 2|0 2|3 2 I 64 -30|3 2|0 4|-3 4|-3 4 B 32 0 40 64|0 5|2 5|2 5 J 128 0 0 48|0 3|0 3",
            "0 110 0|0 0|1 0|1 0 I 128 0|-1 0|-1 1|0 33|0 0 J 100 0 0 56|2 0|2 0|0 0|-2 0|-2 0|0 0",
            "1 140 0|0 2|2 2|2 2 B 100 -40 80 64|0 34|-2 34|-2 34 I 128 20|0 2|0 2|3 2|0 2",
            "2 120 0|0 24|0 24|1 24 J 64 0 1 72|1 24|-1 24 I 128 0|-1 24|0 24|0 24",
            "0 125 0|0 0|-2 0|-2 1 I 64 0|0 1|2 1|2 0 J 160 0 0 64|0 0|3 0|0 0 B 64 -20 40 48|0 0",
            "1 135 0|0 5|0 5|-3 5|-3 5 I 128 -10|0 5|3 5|3 5 J 32 0 1 64|0 5|0 2|0 2",
            "2 115 0|0 3|2 3 I 64 0|2 3|0 1|-2 1 B 96 0 50 64|-2 33|0 0 J 128 0 0 60|1 0|-1 0|0 0",
        };
        for (String track : tracks) {
            String[] tiles = track.split("\\|");
            String[] head = tiles[0].split(" ");
            // Header bytes: layout, road width, spare.
            data.write(Integer.parseInt(head[0]));
            data.write(Integer.parseInt(head[1]));
            data.write(Integer.parseInt(head[2]));
            for (int t = 1; t < tiles.length; t++) {
                String[] f = tiles[t].split(" ");
                // Only the first tile's flags are written, not its curvature.
                if (t > 1) {
                    data.write(Integer.parseInt(f[0]));
                }
                data.write(Integer.parseInt(f[1]));
                // Item boxes take two numbers after their letter, jumps and pads four.
                for (int i = 2; i < f.length; i += f[i].equals("I") ? 3 : 5) {
                    // write keeps only the low byte, so an offset of -20 is stored as 236.
                    data.write(f[i].equals("J") ? 60 : f[i].equals("B") ? 61 : 62);
                    for (int j = i + 1; j < i + (f[i].equals("I") ? 3 : 5); j++) {
                        data.write(Integer.parseInt(f[j]));
                    }
                }
            }
            // 127 ends each track.
            data.write(127);
        }
        write("Data.dat", data.toByteArray());
        // Image table: entry 0 unused, entry 1 the sheet
        BufferedImage sheet = new BufferedImage(176, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 176; x++) {
                sheet.setRGB(x, y, 0x707890);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        // The first int is the file's full size: itself, four more ints, then the PNG.
        int32(a, 4 + 16 + png.size());
        int32(a, 0);
        int32(a, 0);
        // Entry 0 is (0, 0), and entry 1 is (16, PNG size).
        int32(a, 16);
        int32(a, png.size());
        a.write(png.toByteArray());
        write("a", a.toByteArray());
        // A standard MIDI file with no notes: one track holding only its end, two seconds in, so
        // that a looping player does not restart Java's sequencer without pause
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
        // The delta 0x83 0x00 is 384 ticks. At 96 ticks per quarter that is four quarters, two
        // seconds at MIDI's default 120 bpm.
        for (int i = 0; i < 5; i++) {
            write("S" + i, midi);
        }
    }

    static void int16(ByteArrayOutputStream out, int value) {
        // Low byte first.
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }

    static void int32(ByteArrayOutputStream out, int value) {
        // Low half first, so -2 gives FE FF FF FF.
        int16(out, value);
        int16(out, value >> 16);
    }

    static void write(String name, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(DIR + name);
        out.write(bytes);
        out.close();
    }
}
