package chen;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet as MicroEmulator starts it, headless, with the phone's root c/ in a new folder,
 * and uses it by its keys, the fields of its forms and their commands.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7, CLEAR = -8;

    /** The phone's root c/ on disk. */
    static File root;

    static void start() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "chen.FileManager"});
    }

    static File write(String path, byte[] data) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Presses each key on the canvas, each time waiting for the threads that it starts. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            FileManager.listCanvas.keyPressed(code);
            settle();
        }
    }

    /**
     * Waits for the threads that FileManager starts, unnamed ones (no other such thread lives here), and for
     * MicroEmulator's event-thread, which sets the current screen: until both have been idle three times running.
     */
    static void settle() throws Exception {
        int idle = 0;
        for (long end = System.currentTimeMillis() + 5000; idle < 3; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("FileManager's thread does not end");
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= t.isAlive() && (t.getName().matches("Thread-\\d+")
                        || t.getName().equals("event-thread") && t.getState() != Thread.State.WAITING);
            idle = busy ? 0 : idle + 1;
        }
    }

    static List<String> lines(HistoryScreen screen) {
        return Arrays.asList(screen.lines).subList(0, screen.lineTotal);
    }

    static List<String> lines() {
        return lines(FileManager.browser);
    }

    /** Back to the file list, then from the main menu: Файл, the root c/, and each folder chosen by its digit. */
    static void open(String... folders) throws Exception {
        for (int i = 0; i < 5 && MainCanvas.currentScreen != FileManager.browser; i++)
            keys(BACK);
        FileManager.instance.startApp();
        keys('1', '1');
        for (String folder : folders)
            keys('1' + lines().indexOf(folder));
    }

    /** Moves the cursor down the list to the line. */
    static void select(HistoryScreen screen, String line) throws Exception {
        for (int i = 0; i < screen.lineTotal && !line.equals(screen.lines[screen.selectedLine - 1]); i++)
            keys(DOWN);
        if (!line.equals(screen.lines[screen.selectedLine - 1]))
            throw new AssertionError(line + " is not in " + lines(screen));
    }

    static Displayable current() {
        return FileManager.display.getCurrent();
    }

    /** Types into the text field at the index in the current form, which tells its listener as the user's typing does. */
    static void type(int index, String text) throws Exception {
        TextField field = (TextField) ((Form) current()).get(index);
        field.setString(text);
        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", javax.microedition.lcdui.Item.class);
        fire.setAccessible(true);
        fire.invoke(current(), field);
    }

    static String text(int index) {
        return ((TextField) ((Form) current()).get(index)).getString();
    }

    /** Runs the command of the current screen that bears the label. */
    static void command(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d))
            if (((Command) c).getLabel().equals(label)) {
                listener(d).commandAction((Command) c, d);
                settle();
                return;
            }
        throw new AssertionError(label + " is not a command of " + d.getTitle());
    }

    private static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    /** The message on screen: its title and text. */
    static String message() throws Exception {
        if (!(MainCanvas.currentScreen instanceof MessageScreen))
            return null;
        java.lang.reflect.Field title = MessageScreen.class.getDeclaredField("title"),
                text = MessageScreen.class.getDeclaredField("text");
        title.setAccessible(true);
        text.setAccessible(true);
        return title.get(MainCanvas.currentScreen) + ": " + text.get(MainCanvas.currentScreen);
    }
}
