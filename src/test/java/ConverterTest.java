/*
 * Runs the converter MIDlet headlessly in MicroEmulator, routes its HTTP through a local
 * StandInServer acting as proxy, and checks its screens and commands. The server starts once per
 * class on a free port, while each test resets the recorded activation request, restores the proxy
 * port and starts a fresh MIDlet. Helpers poll converter.display or the result field, since screen
 * changes and conversions finish asynchronously. Tests then call commandAction directly, either
 * with the MIDlet's own commands or with new Command objects that carry the expected label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs converter in MicroEmulator, as the host starts it, against the stand-in server. */
public class ConverterTest {

    /**
     * Held as text because it is only ever used as the http.proxyPort system property.
     */
    static String proxyPort;
    converter midlet;

    @BeforeClass
    public static void startStandInServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the bound address.
        proxyPort = String.valueOf(StandInServer.start(0, "stubs/rates.txt").getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @Before
    public void startMidlet() {
        // Set before every start because the submit test points the proxy at port 1, and later
        // tests must reach the server again.
        System.setProperty("http.proxyPort", proxyPort);
        // Cleared so that a test reading it sees only the requests it caused itself.
        StandInServer.lastActivationRequest = null;
        Headless.main(new String[]{"--usesystemclassloader", "converter"});
        midlet = (converter) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Returns a new object on each call, so it is never the Command instance that the form added.
     */
    static Command command(String label) {
        return new Command(label, Command.SCREEN, 1);
    }

    /** The displayable shown once the host has shown one that passes the test. */
    static Displayable shown(Predicate<Displayable> test) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then returns whatever is current
        // even if the test never passed, so the caller's assertion reports the timeout.
        for (int i = 0; i < 100 && !test.test(converter.display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return converter.display.getCurrent();
    }

    static Displayable shown(Displayable expected) throws InterruptedException {
        return shown(d -> d == expected);
    }

    static Displayable shownOtherThan(Displayable previous) throws InterruptedException {
        // Null is excluded because the display may have no current screen between two screens.
        return shown(d -> d != null && d != previous);
    }

    List behindActivation() throws InterruptedException {
        // Skips the activation form by showing the menu directly and setting the flag that the
        // first test expects to be false at start.
        midlet.MainMenu();
        midlet.activation = true;
        return (List) shown(converter.main);
    }

    Displayable select(int index) throws InterruptedException {
        List menu = converter.main;
        menu.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
        return shownOtherThan(menu);
    }

    String convert(String amount, int from, int to) throws InterruptedException {
        midlet.amountField.setString(amount);
        midlet.from.setSelectedIndex(from, true);
        midlet.to.setSelectedIndex(to, true);
        // Cleared so the poll below cannot return the previous result; it waits for text that is
        // non-empty and not the "Converting Now..." placeholder.
        midlet.resultI.setText("");
        midlet.commandAction(midlet.convert, converter.display.getCurrent());
        for (int i = 0; i < 100; i++) {
            String text = midlet.resultI.getText();
            if (text.length() > 0 && !text.equals("Converting Now...")) {
                return text;
            }
            Thread.sleep(50);
        }
        return midlet.resultI.getText();
    }

    @Test
    public void startsOnTheActivationFormWithTheIconsLoaded() throws Exception {
        assertFalse(midlet.activation);
        assertSame(midlet.actForm, shown(midlet.actForm));
        assertSame(midlet.act.cf2, midlet.actForm.get(1));
        assertNotNull(midlet.credits);
        assertNotNull(midlet.off);
        assertNotNull(midlet.money);
    }

    @Test
    public void submitCodeIsRefusedWhateverTheServerOrFieldGives() throws Exception {
        shown(midlet.actForm);
        midlet.act.cf2.setString("1234");
        midlet.commandAction(command("Submit Code"), midlet.actForm);
        // The body lines are action, program name, random ID and code, so only the known start and
        // end are checked.
        assertTrue(StandInServer.lastActivationRequest.startsWith("submit\nQ-CurrencyConverter\n"));
        assertTrue(StandInServer.lastActivationRequest.endsWith("\n1234\n"));
        assertFalse(midlet.activation);
        assertFalse(midlet.act.needActivating());

        StandInServer.lastActivationRequest = null;
        midlet.act.cf2.setString("");
        midlet.commandAction(command("Submit Code"), midlet.actForm);
        // With an empty field, submitCode returns before it sends anything, so no request reaches
        // the server.
        assertNull(StandInServer.lastActivationRequest);
        assertFalse(midlet.activation);

        // Nothing listens on port 1, so the request fails, request() yields "" and the code is not
        // stored.
        System.setProperty("http.proxyPort", "1");
        midlet.act.cf2.setString("1234");
        midlet.commandAction(command("Submit Code"), midlet.actForm);
        assertFalse(midlet.activation);
        assertFalse(midlet.act.needActivating());
        // Gives any late screen change time to happen before checking that the activation form is
        // still shown.
        Thread.sleep(200);
        assertSame(midlet.actForm, converter.display.getCurrent());
    }

    @Test
    public void getCodeSendsTheRequestAndBackReturns() throws Exception {
        shown(midlet.actForm);
        midlet.commandAction(command("Get Code"), midlet.actForm);
        Displayable getCodeForm = shownOtherThan(midlet.actForm);
        assertEquals("Q-CurrencyConverter", getCodeForm.getTitle());
        midlet.commandAction(command("Get Code"), getCodeForm);
        assertTrue(StandInServer.lastActivationRequest.startsWith("getcode\nQ-CurrencyConverter\n"));
        assertSame(midlet.actForm, shown(midlet.actForm));

        midlet.commandAction(command("Get Code"), midlet.actForm);
        midlet.commandAction(command("Back"), shownOtherThan(midlet.actForm));
        assertSame(midlet.actForm, shown(midlet.actForm));
        midlet.commandAction(command("Get Code"), midlet.actForm);
        // After Back, Get Code must still open its form again.
        assertNotSame(midlet.actForm, shownOtherThan(midlet.actForm));
    }

    @Test
    public void exitOnTheActivationFormEndsTheMidlet() throws Exception {
        midlet.commandAction(command("Exit"), shown(midlet.actForm));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void mainMenuListsTheJobsWithIconsAndTicker() throws Exception {
        List menu = behindActivation();
        assertEquals("Q-CurrencyConverter", menu.getTitle());
        assertEquals(3, menu.size());
        String[] items = {"Currency Converter", "Credits", "Exit"};
        for (int i = 0; i < 3; i++) {
            assertEquals(items[i], menu.getString(i));
            assertNotNull(menu.getImage(i));
        }
        assertEquals("Q-CurrencyConverter", menu.getTicker().getString());
    }

    @Test
    public void convertMultipliesByTheQuotedRate() throws Exception {
        behindActivation();
        Displayable form = select(0);
        // The tolerances allow for the four-place rate in the quote and for the 12-bit rounding in
        // MathFP.
        assertEquals(100 * StandInServer.rate("USD", "EUR"), Double.parseDouble(convert("100", 0, 1)), 0.05);
        assertEquals(100 * StandInServer.rate("GBP", "JPY"), Double.parseDouble(convert("100", 2, 5)), 0.5);
        // A same-currency conversion must give back the amount, printed to three places: 12.5 is
        // 51200 in fixed point, and (51200*1000+2048)>>12 is 12500 thousandths, which prints as
        // "12.500".
        assertEquals("12.500", convert("12.5", 5, 5));
        midlet.commandAction(midlet.back, form);
        assertTrue(shownOtherThan(form) instanceof List);
    }

    @Test
    public void creditsShowsTheAuthorAndBackReturns() throws Exception {
        behindActivation();
        Form credits = (Form) select(1);
        assertTrue(((StringItem) credits.get(0)).getText().startsWith("Q-CurrencyConverter 2.0"));
        midlet.commandAction(midlet.back, credits);
        assertTrue(shownOtherThan(credits) instanceof List);
    }

    @Test
    public void exitInTheMenuEndsTheMidlet() throws Exception {
        behindActivation();
        converter.main.setSelectedIndex(2, true);
        midlet.commandAction(List.SELECT_COMMAND, converter.main);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
