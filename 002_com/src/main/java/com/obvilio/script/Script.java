package com.obvilio.script;

import com.obvilio.game.ScriptRunner;
import com.obvilio.util.ResourceReader;

import java.io.InputStream;
import java.util.Vector;

/**
 * One level script: entry [entry] of a script archive ("/res/scN.bin"), read as ResourceReader
 * reads it (little-endian). The entry is a short action count and the actions. Each action is a
 * type byte and its arguments; numbers are shorts and texts are a short byte length and UTF-16LE
 * characters:
 * 0 setActorState(actor, x, y), 1 killActor(actor, frame code), 2 updateMatching(on, type),
 * 3 focusCamera(mode, x, y), 4 flushScene, 5 refreshAll(actor, n), 6 showMessage(n, title, text),
 * 7 setLightLevel(n, level, a, b, c), 8 handleCommand(code, a, b, c, d), 9 stopSound(n),
 * 10 restartSound, 11 showTitle(n, m, text), 12 enableFlag(flag), 13 enterActor(actor),
 * 14 a group: a count byte and that many actions, run together, 15 the end of a group's turn.
 */
public final class Script {
    public Vector actions;
    private String file;
    private int entry;
    private ScriptRunner runner;

    public Script(String file, int entry, ScriptRunner runner) {
        this.file = file;
        this.entry = entry;
        this.runner = runner;
    }

    /** Reads the actions; on a read error the ones read so far are kept. */
    public final void parse() {
        this.actions = new Vector();
        try {
            InputStream in = ResourceReader.openEntry(this.file, this.entry);
            int count = ResourceReader.readShort(in);
            for (int i = 0; i < count; i++) {
                this.actions.addElement(readAction(in));
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static ScriptAction readAction(InputStream in) throws java.io.IOException {
        int type = ResourceReader.readByte(in);
        switch (type) {
            case 14: {
                MathUtil group = new MathUtil();
                int count = ResourceReader.readByte(in);
                for (int i = 0; i < count; i++) {
                    group.subActions.addElement(readAction(in));
                }
                return group;
            }
            case 6:
                return new ScriptAction(type, readNumbers(in, 1),
                        new String[] { ResourceReader.readString(in), ResourceReader.readString(in) });
            case 11:
                return new ScriptAction(type, readNumbers(in, 2), new String[] { ResourceReader.readString(in) });
            default:
                return new ScriptAction(type, readNumbers(in, ScriptAction.numberCount(type)), null);
        }
    }

    private static int[] readNumbers(InputStream in, int count) throws java.io.IOException {
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = ResourceReader.readShort(in);
        }
        return numbers;
    }
}
