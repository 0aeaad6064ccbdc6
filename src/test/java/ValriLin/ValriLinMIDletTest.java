/*
 * Drives each user job end to end: MicroEmulator's headless host starts the real MIDlet with
 * file-backed record stores under a scratch home. The tests fire the MIDlet's own commands and
 * item events, then read back fields, labels and the current screen. Static helpers share the one
 * midlet reference, which start sets and every helper reads. Each test begins on deleted stores.
 * restart exits and starts again without deleting anything, which is how the tests check what is
 * kept.
 */
package ValriLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job as the user sees it: the MIDlet is started by MicroEmulator's headless host with the
 * suite descriptor and file record stores, and driven as the host drives it.
 */
public class ValriLinMIDletTest {

    // MicroEmulator keeps its record stores under user.home, read once per JVM.
    static final File HOME = new File("target/home").getAbsoluteFile();

    static {
        // These properties must be set before any emulator class reads them. That is why they are
        // set in a static block rather than in setUp.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getPath());
    }

    /**
     * Set by start and replaced on every restart. Helpers must not keep an older instance across a
     * restart.
     */
    static ValriLinMIDlet midlet;

    @Before
    public void setUp() throws Exception {
        startOnEmptyStores();
    }

    @After
    public void tearDown() {
        exit();
    }

    static void startOnEmptyStores() throws Exception {
        // The whole home tree is removed first, so nothing from an earlier test or run reaches
        // this start.
        delete(HOME);
        start();
    }

    /** The host starts the MIDlet, with the record stores of the last start. */
    private static void start() throws Exception {
        // The arguments ask for record stores kept as files and the system class loader. The suite
        // properties come from the descriptor. The MIDlet is then fetched from the bridge, and
        // start only returns once its main form is on screen.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "ValriLin.ValriLinMIDlet", "--propertiesjad", "ValriLin.jad"});
        midlet = (ValriLinMIDlet) MIDletBridge.getCurrentMIDlet();
        shown(midlet.getMainForm());
    }

    static void exit() {
        // Exits through the MIDlet's own Exit command. That is the path that saves the last
        // conversion, which the tests check after a restart.
        midlet.commandAction(midlet.getExitCommand(), midlet.getMainForm());
    }

    private static void restart() throws Exception {
        // The home directory is left in place, so the next start reads the stores the previous run
        // wrote.
        exit();
        start();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // Children are removed before their directory, because a non-empty directory cannot be
        // deleted. For a plain or missing file, listFiles gives null and the loop does nothing.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Waits, boundedly, for the host to show the screen. */
    private static Displayable shown(Displayable expected) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        // Polls 250 times at 20 ms, about five seconds in all, then asserts. A screen that never
        // shows up makes the test fail instead of hang.
        for (int i = 0; i < 250 && display.getCurrent() != expected; i++) {
            Thread.sleep(20);
        }
        assertSame(expected, display.getCurrent());
        return expected;
    }

    private static TextField field(int i) {
        return (TextField) midlet.getMainForm().get(i);
    }

    private static String labels() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < midlet.getMainForm().size(); i++) {
            // Joins the labels with ", ", with no separator before the first.
            b.append(i == 0 ? "" : ", ").append(field(i).getLabel());
        }
        return b.toString();
    }

    private static void type(int i, String text) {
        field(i).setString(text);
        // setString alone notifies no listener. The state-change call is made by hand, as the host
        // would after a user's edit.
        midlet.itemStateChanged(field(i));
    }

    private static List openConversions() throws InterruptedException {
        midlet.commandAction(midlet.getSelectConversionCommand(), midlet.getMainForm());
        return (List) shown(midlet.getConversionSelectorForm());
    }

    /** Picks an entry of the list, as the host does, and waits for the main form. */
    private static void pick(List list, int i) throws InterruptedException {
        // The entry is selected first, because SELECT_COMMAND acts on the list's current
        // selection.
        list.setSelectedIndex(i, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        shown(midlet.getMainForm());
    }

    private static void selectConversion(String name) throws InterruptedException {
        List list = openConversions();
        int i = 0;
        while (!list.getString(i).equals(name)) {
            i++;
        }
        pick(list, i);
    }

    private static List openUnits(int field) throws InterruptedException {
        // The field itself is passed as the command source, which tells the MIDlet which field's
        // unit to list.
        midlet.commandAction(midlet.getUnitSelectCommand(), field(field));
        return (List) shown(midlet.getUnitSelectorForm());
    }

    private static Form openEditor(int field) throws InterruptedException {
        midlet.commandAction(midlet.getUnitEditCommand(), field(field));
        return (Form) shown(midlet.getUnitEditorForm());
    }

    private static void editUnit(int field, String name, String factor, String offset) throws InterruptedException {
        openEditor(field);
        midlet.getFieldUnitName().setString(name);
        midlet.getFieldFactor().setString(factor);
        midlet.getFieldOffset().setString(offset);
        // Does not wait for a result. Callers wait for the main form on success or for the error
        // alert.
        midlet.commandAction(midlet.getOkCommand(), midlet.getUnitEditorForm());
    }

    @Test
    public void startOpensTheFirstConversion() {
        assertEquals("ValriLin - Acceleration", midlet.getMainForm().getTitle());
        // Six fields: the conversion's three built-in units fill the first three, and the last
        // three hold the custom unit.
        assertEquals("m/s\u00B2, cm/s\u00B2, g (acceleration due to gravity), custom, custom, custom", labels());
    }

    @Test
    public void typingConvertsThroughTheBaseUnit() throws Exception {
        selectConversion("Temperature");
        // 100 °C becomes 373.15 K in field 0 and 80.0 in the Réaumur field. The typed field keeps
        // the text as entered ("100", not "100.0").
        type(1, "100");
        assertEquals("100", field(1).getString());
        assertEquals("373.15", field(0).getString());
        assertEquals("80.0", field(4).getString());

        selectConversion("Mass (ordinary)");
        type(5, "1");
        assertEquals("6.479891E-5", field(0).getString());

        // Text that is not a number is kept in its own field. The parse error's message is written
        // into every other field instead of a value.
        type(1, "abc");
        assertEquals("abc", field(1).getString());
        assertEquals("For input string: \"abc\"", field(0).getString());
        assertEquals("For input string: \"abc\"", field(5).getString());
    }

    @Test
    public void emptyingAFieldEmptiesAllSix() {
        type(0, "25");
        // 25 m/s² is 2500.0 cm/s². Clearing the typed field then clears all six, including itself.
        assertEquals("2500.0", field(1).getString());
        type(0, "");
        for (int i = 0; i < 6; i++) {
            assertEquals("", field(i).getString());
        }
    }

    @Test
    public void selectConversionRetitlesAndRelabels() throws Exception {
        selectConversion("Temperature");
        assertEquals("ValriLin - Temperature", midlet.getMainForm().getTitle());
        assertEquals("K (kelvin), \u00B0C (Celcius), \u00B0F (Fahrenheit), R (Rankine), "
            + "\u00B0R\u00E9 (R\u00E9aumur), Planck temperature", labels());

        List list = openConversions();
        // The selector opens on the current conversion. Cancel ignores the selection changed just
        // before it.
        assertEquals("Temperature", list.getString(list.getSelectedIndex()));
        list.setSelectedIndex(0, true);
        midlet.commandAction(midlet.getCancelCommand(), list);
        shown(midlet.getMainForm());
        assertEquals("ValriLin - Temperature", midlet.getMainForm().getTitle());
    }

    @Test
    public void selectUnitRelabelsTheFieldAndIsKept() throws Exception {
        // The unit list opens on the field's current unit, here index 2 for field 2.
        assertEquals(2, openUnits(2).getSelectedIndex());
        midlet.commandAction(midlet.getCancelCommand(), midlet.getUnitSelectorForm());
        shown(midlet.getMainForm());

        pick(openUnits(0), 1);
        assertEquals("cm/s\u00B2", field(0).getLabel());
        // The unit picked for field 0 must survive an exit and a fresh start.
        restart();
        assertEquals("cm/s\u00B2, cm/s\u00B2, g (acceleration due to gravity), custom, custom, custom", labels());
    }

    @Test
    public void editUnitRelabelsConvertsAndIsKept() throws Exception {
        openEditor(2);
        assertEquals("g (acceleration due to gravity)", midlet.getFieldUnitName().getString());
        assertEquals("9.80665", midlet.getFieldFactor().getString());
        assertEquals("0.0", midlet.getFieldOffset().getString());
        midlet.commandAction(midlet.getCancelCommand(), midlet.getUnitEditorForm());
        shown(midlet.getMainForm());

        // Editing the unit at field 3 relabels fields 3 to 5 together, as the assertion below
        // shows.
        editUnit(3, "ft/s\u00B2", "0.3048", "0");
        shown(midlet.getMainForm());
        assertEquals("m/s\u00B2, cm/s\u00B2, g (acceleration due to gravity), ft/s\u00B2, ft/s\u00B2, ft/s\u00B2", labels());
        type(3, "10");
        // 10 ft/s² times factor 0.3048 gives 3.048 m/s² in field 0. After the restart, typing
        // 3.048 converts back to 10.0.
        assertEquals("3.048", field(0).getString());

        restart();
        assertEquals("ft/s\u00B2", field(5).getLabel());
        type(0, "3.048");
        assertEquals("10.0", field(3).getString());
    }

    @Test
    public void editUnitRejectsBadInputAndHelps() throws Exception {
        // The three cases are a blank name, a factor that is not a number and an empty offset.
        // Each one must raise the error alert and leave the label unchanged.
        String[][] bad = {{" ", "2", "0"}, {"x", "two", "0"}, {"x", "2", ""}};
        for (int i = 0; i < bad.length; i++) {
            editUnit(3, bad[i][0], bad[i][1], bad[i][2]);
            Alert alert = (Alert) shown(midlet.getErrorForm());
            assertEquals("Error", alert.getTitle());
            assertEquals("custom", field(3).getLabel());
        }
        restart();
        // After a restart the editor still shows custom with factor 1.0, so none of the rejected
        // edits was stored.
        openEditor(3);
        assertEquals("custom", midlet.getFieldUnitName().getString());
        assertEquals("1.0", midlet.getFieldFactor().getString());

        midlet.commandAction(midlet.getHelpCommand(), midlet.getUnitEditorForm());
        Alert help = (Alert) shown(midlet.getInfoForm());
        assertTrue(help.getString().startsWith("The factor indicates"));
    }

    @Test
    public void resetUnitBringsBackTheBuiltInUnitAfterARestart() throws Exception {
        editUnit(2, "g0", "10", "0");
        editUnit(3, "ft/s\u00B2", "0.3048", "0");
        // Reset applies to field 3 only. The edited g at field 2 is kept.
        midlet.commandAction(midlet.getUnitResetCommand(), field(3));
        Alert alert = (Alert) shown(midlet.getInfoForm());
        assertTrue(alert.getString().indexOf("after you restart") > 0);

        restart();
        // After the restart field 2 reads g0 and field 3 is custom again. So 1 g0 is 10 m/s², and
        // with factor 1.0 the custom field also reads 10.0.
        assertEquals("m/s\u00B2, cm/s\u00B2, g0, custom, custom, custom", labels());
        type(2, "1");
        assertEquals("10.0", field(0).getString());
        assertEquals("10.0", field(3).getString());
    }

    @Test
    public void aboutShowsVersionAndIcon() throws Exception {
        midlet.commandAction(midlet.getAboutCommand(), midlet.getMainForm());
        Alert about = (Alert) shown(midlet.getInfoForm());
        // The version must be followed by a line break and must not open the text, because indexOf
        // has to be above 0.
        assertTrue(about.getString(), about.getString().indexOf("v1.0\n") > 0);
        assertNotNull(about.getImage());
    }

    @Test
    public void helpTellsHowTheMainFormIsUsed() throws Exception {
        midlet.commandAction(midlet.getHelpCommand(), midlet.getMainForm());
        Alert help = (Alert) shown(midlet.getInfoForm());
        assertEquals("Help", help.getTitle());
        assertTrue(help.getString().startsWith("Type a value into any field"));
    }

    @Test
    public void exitKeepsTheLastConversion() throws Exception {
        // Viscosity has two built-in units, so four custom labels follow them.
        selectConversion("Viscosity");
        restart();
        assertEquals("ValriLin - Viscosity", midlet.getMainForm().getTitle());
        assertEquals("Pa\u00B7s, P (poise), custom, custom, custom, custom", labels());
    }

    @Test
    public void pauseThenStartBuildsNothingTwice() throws Exception {
        // Pausing and starting again through the host's access must not add fields a second time.
        // The form keeps six items and stays on screen.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals(6, midlet.getMainForm().size());
        assertSame(midlet.getMainForm(), Display.getDisplay(midlet).getCurrent());
    }
}
