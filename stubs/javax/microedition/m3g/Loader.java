// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads an uncompressed M3G file as far as the game looks into it: the World and Group tree, the
 * animation tracks of its objects and the durations of their keyframe sequences. Every other
 * object type (meshes, textures, ...) is skipped by its length and read as a null reference.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private final byte[] data;
    private int pos;
    /** Objects by index; index 0 is the null reference and 1 the header. */
    private final Vector objects = new Vector();
    /** The objects no other object refers to, in file order. */
    private final Vector roots = new Vector();

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    /** Returns the root-level objects of the file that starts at offset. */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        Loader loader = new Loader(data, offset);
        loader.readFile();
        Object3D[] result = new Object3D[loader.roots.size()];
        loader.roots.copyInto(result);
        return result;
    }

    private void readFile() throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[pos++] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        objects.addElement(null);
        while (pos < data.length) {
            // JSR-184 inflates zlib-compressed sections; this stub rejects them.
            if (data[pos] != 0) {
                throw new IOException("compressed M3G section");
            }
            // Unlike JSR-184, the section checksum is skipped and never verified.
            int sectionEnd = pos + readInt(pos + 1);
            // the objects end before the section's 4-byte checksum
            for (pos += 9; pos < sectionEnd - 4; ) {
                int type = data[pos] & 0xFF;
                int objectEnd = pos + 5 + readInt(pos + 1);
                pos += 5;
                Object3D object = readObject(type);
                objects.addElement(object);
                if (object != null) {
                    roots.addElement(object);
                }
                pos = objectEnd;
            }
            pos = sectionEnd;
        }
    }

    private Object3D readObject(int type) throws IOException {
        switch (type) {
        case 2:
            AnimationTrack track = new AnimationTrack();
            readObject3D(track);
            track.sequence = (KeyframeSequence) readReference();
            return track;
        case 9:
        case 22:
            // a World is a Group followed by its camera and background, which are not read
            Group group = type == 9 ? new Group() : new World();
            readNode(group);
            for (int count = readInt(), i = 0; i < count; i++) {
                Object3D child = readReference();
                if (child != null) {
                    group.children.addElement(child);
                }
            }
            return group;
        case 19:
            KeyframeSequence sequence = new KeyframeSequence();
            readObject3D(sequence);
            // interpolation, repeat mode and encoding come before the duration
            pos += 3;
            sequence.duration = readInt();
            return sequence;
        default:
            // Unlike JSR-184, every other type loads as null, so it never becomes a root.
            return null;
        }
    }

    private void readObject3D(Object3D object) throws IOException {
        object.userID = readInt();
        for (int count = readInt(), i = 0; i < count; i++) {
            object.tracks.addElement(readReference());
        }
        // user parameters: an id and a length-prefixed value each
        for (int count = readInt(), i = 0; i < count; i++) {
            pos += 4;
            pos += readInt();
        }
    }

    /** Skips the Transformable and Node fields, which the stand-in does not keep. */
    private void readNode(Node node) throws IOException {
        readObject3D(node);
        if (data[pos++] != 0) {
            // translation, scale, orientation angle and axis: ten floats
            pos += 40;
        }
        if (data[pos++] != 0) {
            pos += 64;
        }
        // rendering and picking flags, alpha factor, scope
        pos += 7;
        if (data[pos++] != 0) {
            pos += 10;
        }
    }

    /** A reference is to an object read before; the referred object is no longer a root. */
    private Object3D readReference() throws IOException {
        int index = readInt();
        if (index >= objects.size()) {
            throw new IOException("M3G reference to an object not read yet: " + index);
        }
        Object3D object = (Object3D) objects.elementAt(index);
        roots.removeElement(object);
        return object;
    }

    private int readInt() {
        int value = readInt(pos);
        pos += 4;
        return value;
    }

    private int readInt(int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }
}
