/*
 * Checks the RMSBackup MIDlet by driving its form and commands as a user would, then inspecting
 * record stores and archive files. The round trip writes an archive by hand. A truncated copy of
 * it must fail to restore, the full archive must then restore through the repair command, and the
 * backup command must write it out again so that it decodes to the same stores and entries as the
 * input. The other tests cover an unreachable path, the About alert and quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RMSBackupTest {
    /**
     * These are the paths as typed into the MIDlet's text field; the round trip creates the same
     * files under Host.fileSystem() in c:/other.
     */
    private static final String ARCHIVE = "/c:/other/in.rms";
    private static final String BACKUP = "/c:/other/out.rms";

    /** Runs one of RMSBackup's commands with the archive path typed into its form. */
    private static MIDlet run(String command, String path) throws Exception {
        // Starting the MIDlet leaves its form current, with the path field as item 0. The command
        // is read from the MIDlet field named by command, since only the MIDlet holds it.
        MIDlet midlet = Host.start("RMSBackup");
        Form form = (Form) Display.getDisplay(midlet).getCurrent();
        ((TextField) form.get(0)).setString(path);
        ((CommandListener) midlet).commandAction((Command) Host.field(midlet, command), form);
        return midlet;
    }

    /** Store name -> its entries in archive order ("id+bytes" or "id-"). */
    private static Map<String, String> read(File file) throws Exception {
        // A TreeMap orders stores by name, so two archives written in different store orders still
        // compare equal. Entries within a store keep file order.
        Map<String, String> stores = new TreeMap<String, String>();
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // The file must begin with the archive's header value, or the assertion fails before any
        // store is read.
        assertEquals(0x524D5300, in.readInt());
        for (int n = in.readInt(); n > 0; n--) {
            String name = in.readUTF();
            StringBuilder entries = new StringBuilder();
            // Each store gives the next record id, and one fewer entries follow: Deep_0 below
            // gives 4 and reads back as 1-;2+abc;3-;. Each entry's id comes from the stream, not
            // from j.
            for (int j = 1, next = in.readInt(); j < next; j++) {
                entries.append(in.readInt()).append(in.readChar());
                // Only a '+' entry carries a length and bytes, while a '-' entry has none.
                // ISO-8859-1 maps each byte to one char, so any bytes compare unchanged.
                if (entries.charAt(entries.length() - 1) == '+') {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    entries.append(new String(data, "ISO-8859-1"));
                }
                entries.append(';');
            }
            stores.put(name, entries.toString());
        }
        in.close();
        return stores;
    }

    @Test
    public void restoresAnArchiveAndBacksItUpAgain() throws Exception {
        File dir = new File(Host.fileSystem(), "c:/other");
        dir.mkdirs();
        File archive = new File(dir, "in.rms");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(archive));
        // The archive holds two stores: Deep_Options with one 7-byte record, and Deep_0 whose ids
        // 1 and 3 are empty and whose id 2 holds abc.
        out.writeInt(0x524D5300);
        out.writeInt(2);
        out.writeUTF("Deep_Options");
        out.writeInt(2);
        out.writeInt(1);
        out.writeChar('+');
        out.writeInt(7);
        out.write(new byte[] {1, 0, 1, 0, 0, 0, 100});
        out.writeUTF("Deep_0");
        out.writeInt(4);
        out.writeInt(1);
        out.writeChar('-');
        out.writeInt(2);
        out.writeChar('+');
        out.writeInt(3);
        out.write("abc".getBytes("ISO-8859-1"));
        out.writeInt(3);
        out.writeChar('-');
        out.close();

        Host.start("RMSBackup");
        // Stores other tests left (an autosave, options) would go into the backup too.
        String[] left = RecordStore.listRecordStores();
        for (int i = 0; left != null && i < left.length; i++) {
            RecordStore.deleteRecordStore(left[i]);
        }
        // This stale Deep_0 record must be replaced by the restore, not kept beside it; the record
        // count later checks this.
        RecordStore stale = RecordStore.openRecordStore("Deep_0", true);
        stale.addRecord(new byte[] {9}, 0, 1);
        stale.closeRecordStore();

        // An archive cut inside Deep_0 stops with an alert and leaves no store open to the next try.
        FileOutputStream cut = new FileOutputStream(new File(dir, "cut.rms"));
        // Dropping the last 4 bytes cuts into Deep_0's final entry, removing its 2-byte '-' marker
        // and the second half of its id.
        cut.write(java.nio.file.Files.readAllBytes(archive.toPath()), 0, (int) archive.length() - 4);
        cut.close();
        MIDlet midlet = run("commandRepair", "/c:/other/cut.rms");
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof Alert);
        // An alert is now current, so the form is taken from the MIDlet's field instead of the
        // display.
        Form form = (Form) Host.field(midlet, "form");
        ((TextField) form.get(0)).setString(ARCHIVE);
        ((CommandListener) midlet).commandAction((Command) Host.field(midlet, "commandRepair"), form);
        RecordStore restored = RecordStore.openRecordStore("Deep_0", false);
        // Record 2 is the only record, so neither the stale record nor the empty ids 1 and 3 left
        // a record behind.
        assertEquals("abc", new String(restored.getRecord(2), "ISO-8859-1"));
        assertEquals(1, restored.getNumRecords());
        restored.closeRecordStore();

        MIDlet backup = run("commandBackup", BACKUP);
        // A successful backup ends the MIDlet, so it is no longer the current one.
        assertNotSame("the MIDlet ends after a backup", backup, org.microemu.MIDletBridge.getCurrentMIDlet());
        // After the cleanup, the only stores left are the two restored ones, so the backup must
        // decode exactly like the input archive.
        assertEquals(read(archive), read(new File(dir, "out.rms")));
    }

    @Test
    public void showsAnAlertWhenTheArchiveCannotBeOpened() throws Exception {
        MIDlet midlet = run("commandBackup", "/c:/no/such/folder/x.rms");
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof Alert);
        // An unopenable path only shows an alert, and the MIDlet stays current.
        assertSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aboutShowsTheUtilitysInformation() throws Exception {
        MIDlet midlet = run("commandAbout", ARCHIVE);
        Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
        assertTrue(alert.getString().startsWith("RMSBackuper"));
        assertSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void quitEndsTheMIDlet() throws Exception {
        MIDlet midlet = run("commandExit", ARCHIVE);
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
