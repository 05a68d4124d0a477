/*
 * Runs a MIDP currency converter: startApp shows either an activation form from the Activation
 * helper or the main menu, and commandAction routes each command by its label between activation,
 * the menu, the conversion form and the credits screen. The conversion form lets the user pick two
 * currencies from countryArray and type an amount. Convert starts a background thread that builds
 * a currency-pair query from the two three-letter codes, downloads the quote over HTTP and
 * multiplies the amount by the returned rate in MathFP fixed-point arithmetic. The form widgets
 * are fields that convertUi recreates and the worker thread reads, so a conversion uses the
 * widgets of the form built last.
 */
import QMobileEngine.Activation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.jscience.math.kvm.MathFP;

/**
 * Acts as the listener for every screen it builds, so commandAction tells screens apart by command
 * label or by which Displayable sent the command.
 */
public class converter extends MIDlet implements CommandListener {

    
    String appName = "Q-CurrencyConverter";
    /**
     * Set once in the constructor; every screen switch in this class goes through it.
     */
    static Display display;
    Form mainForm;
    Form actForm;
    Activation act;
    /**
     * Decides whether Back returns to the activation form or to the main menu, and is set to true
     * after a successful code submission.
     */
    boolean activation = false;
    List menu;
    Command back, ok, exit, convert;
    RecordStore rs;
    static List main;
    TextField amountField;
    TextField cf2;
    Ticker ticker;
    int highScore = 0;
    int activationStatus = 0;
    boolean high = false;
    /**
     * Order matters because ChoiceGroup indexes map straight back into this array, and each entry
     * must end in ", (XXX)" so startConvert can cut out the code.
     */
    String countryArray[] = null;
    Image imageArray[] = null;
    ChoiceGroup from, to;
    String converted;
    StringItem resultI;
    Image credits, off, money;
    Random rnd;

    public converter() {
        try {
			countryArray = new String[]{"U.S. Dollar, (USD)", 
                "Euro, (EUR)",
                "British Pound, (GBP)",
                "Canadian Dollar, (CAD)",
                "Australian Dollar, (AUD)",
                "Japanese Yen, (JPY)",
                "Indian Rupee, (INR)",
                "New Zealand Dollar, (NZD)",
                "Swiss Franc, (CHF)",
                "South African Rand, (ZAR)",                
				"Albanian Lek, (ALL)", 
                "Algerian Dinar, (DZD)", 
                "Aluminium Ounces, (XAL)", 
                "Argentine Peso, (ARS)", 
                "Aruba Florin, (AWG)", 
                "Bahamian Dollar, (BSD)", 
                "Bahraini Dinar, (BHD)", 
                "Bangladesh Taka, (BDT)", 
                "Barbados Dollar, (BBD)", 
                "Belarus Ruble, (BYR)", 
                "Belize Dollar, (BZD)", 
                "Bermuda Dollar, (BMD)", 
                "Bhutan Ngultrum, (BTN)", 
                "Bolivian Boliviano, (BOB)", 
                "Botswana Pula, (BWP)", 
                "Brazilian Real, (BRL)", 
                "Brunei Dollar, (BND)", 
                "Bulgarian Lev, (BGN)", 
                "Burundi Franc, (BIF)", 
                "Cambodia Riel, (KHR)", 
                "Cape Verde Escudo, (CVE)", 
                "Cayman Islands Dollar, (KYD)", 
                "CFA Franc (BCEAO), (XOF)", 
                "CFA Franc (BEAC), (XAF)", 
                "Chilean Peso, (CLP)", 
                "Chinese Yuan, (CNY)", 
                "Colombian Peso, (COP)", 
                "Comoros Franc, (KMF)", 
                "Copper Ounces, (XCP)", 
                "Costa Rica Colon, (CRC)", 
                "Croatian Kuna, (HRK)", 
                "Cuban Peso, (CUP)", 
                "Cyprus Pound, (CYP)", 
                "Czech Koruna, (CZK)", 
                "Danish Krone, (DKK)", 
                "Dijibouti Franc, (DJF)", 
                "Dominican Peso, (DOP)", 
                "East Caribbean Dollar, (XCD)", 
                "Ecuador Sucre, (ECS)", 
                "Egyptian Pound, (EGP)", 
                "El Salvador Colon, (SVC)", 
                "Eritrea Nakfa, (ERN)", 
                "Estonian Kroon, (EEK)", 
                "Ethiopian Birr, (ETB)", 
                "Falkland Islands Pound, (FKP)", 
                "Fiji Dollar, (FJD)", 
                "Gambian Dalasi, (GMD)", 
                "Ghanian Cedi, (GHC)", 
                "Gibraltar Pound, (GIP)", 
                "Gold Ounces, (XAU)", 
                "Guatemala Quetzal, (GTQ)", 
                "Guinea Franc, (GNF)", 
                "Guyana Dollar, (GYD)", 
                "Haiti Gourde, (HTG)", 
                "Honduras Lempira, (HNL)", 
                "Hong Kong Dollar, (HKD)", 
                "Hungarian Forint, (HUF)", 
                "Iceland Krona, (ISK)", 
                "Indonesian Rupiah, (IDR)", 
                "Iran Rial, (IRR)", 
                "Iraqi Dinar, (IQD)", 
                "Israeli Shekel, (ILS)", 
                "Jamaican Dollar, (JMD)", 
                "Jordanian Dinar, (JOD)", 
                "Kazakhstan Tenge, (KZT)", 
                "Kenyan Shilling, (KES)", 
                "Korean Won, (KRW)", 
                "Kuwaiti Dinar, (KWD)", 
                "Lao Kip, (LAK)", 
                "Latvian Lat, (LVL)", 
                "Lebanese Pound, (LBP)", 
                "Lesotho Loti, (LSL)", 
                "Liberian Dollar, (LRD)", 
                "Libyan Dinar, (LYD)", 
                "Lithuanian Lita, (LTL)", 
                "Macau Pataca, (MOP)", 
                "Macedonian Denar, (MKD)", 
                "Malagasy Franc, (MGF)", 
                "Malawi Kwacha, (MWK)", 
                "Malaysian Ringgit, (MYR)", 
                "Maldives Rufiyaa, (MVR)", 
                "Maltese Lira, (MTL)", 
                "Mauritania Ougulya, (MRO)", 
                "Mauritius Rupee, (MUR)", 
                "Mexican Peso, (MXN)", 
                "Moldovan Leu, (MDL)", 
                "Mongolian Tugrik, (MNT)", 
                "Moroccan Dirham, (MAD)", 
                "Mozambique Metical, (MZM)", 
                "Myanmar Kyat, (MMK)", 
                "Namibian Dollar, (NAD)", 
                "Nepalese Rupee, (NPR)", 
                "Neth Antilles Guilder, (ANG)", 
                "New Turkish Lira, (TRY)", 
                "New Zimbabwe Dollar, (ZWN)", 
                "Nicaragua Cordoba, (NIO)", 
                "Nigerian Naira, (NGN)", 
                "North Korean Won, (KPW)", 
                "Norwegian Krone, (NOK)", 
                "Omani Rial, (OMR)", 
                "Pacific Franc, (XPF)", 
                "Pakistani Rupee, (PKR)", 
                "Palladium Ounces, (XPD)", 
                "Panama Balboa, (PAB)", 
                "Papua New Guinea Kina, (PGK)", 
                "Paraguayan Guarani, (PYG)", 
                "Peruvian Nuevo Sol, (PEN)", 
                "Philippine Peso, (PHP)", 
                "Platinum Ounces, (XPT)", 
                "Polish Zloty, (PLN)", 
                "Qatar Rial, (QAR)", 
                "Romanian Leu, (ROL)", 
                "Romanian New Leu, (RON)", 
                "Russian Rouble, (RUB)", 
                "Rwanda Franc, (RWF)", 
                "Samoa Tala, (WST)", 
                "Sao Tome Dobra, (STD)", 
                "Saudi Arabian Riyal, (SAR)", 
                "Seychelles Rupee, (SCR)", 
                "Sierra Leone Leone, (SLL)", 
                "Silver Ounces, (XAG)", 
                "Singapore Dollar, (SGD)", 
                "Slovak Koruna, (SKK)", 
                "Slovenian Tolar, (SIT)", 
                "Solomon Islands Dollar, (SBD)", 
                "Somali Shilling, (SOS)", 
                "Sri Lanka Rupee, (LKR)", 
                "St Helena Pound, (SHP)", 
                "Sudanese Dinar, (SDD)", 
                "Surinam Guilder, (SRG)", 
                "Swaziland Lilageni, (SZL)", 
                "Swedish Krona, (SEK)", 
                "Syrian Pound, (SYP)", 
                "Taiwan Dollar, (TWD)", 
                "Tanzanian Shilling, (TZS)", 
                "Thai Baht, (THB)", 
                "Tonga Pa'anga, (TOP)", 
                "Trinidad&Tobago Dollar, (TTD)", 
                "Tunisian Dinar, (TND)", 
                "UAE Dirham, (AED)", 
                "Ugandan Shilling, (UGX)", 
                "Ukraine Hryvnia, (UAH)", 
                "Uruguayan New Peso, (UYU)", 
                "Vanuatu Vatu, (VUV)", 
                "Venezuelan Bolivar, (VEB)", 
                "Vietnam Dong, (VND)", 
                "Yemen Riyal, (YER)", 
                "Zambian Kwacha, (ZMK)", 
                "Zimbabwe Dollar, (ZWD)"

			};
            rnd = new Random();
            // A failed load jumps to the catch, leaving this image and any later ones null, so
            // menu entries then show without icons.
            credits = Image.createImage("/credits.png");
            off = Image.createImage("/off.png");
            money = Image.createImage("/money.png");
        } catch (IOException err) {
            System.out.println(err);
        }

        // Placed after the try so the Display is obtained even when an image fails to load.
        display = Display.getDisplay(this);
        // Back and Convert are shared by several forms; commandAction matches them by label.
        back = new Command("Back", Command.ITEM, 2);
        convert = new Command("Convert", Command.ITEM, 1);
    }

    public void startConvert() {
        // The HTTP read blocks, so it runs on its own thread and commandAction can return to the
        // event thread at once.
        Runnable runnable = new Runnable() {
            public void run() {
                // This placeholder stays visible if the request or parsing fails, because the
                // catch below only logs.
                resultI.setText("Converting Now...");
                int fromIndex = from.getSelectedIndex();
                int toIndex = to.getSelectedIndex();
                String fromCode = countryArray[fromIndex];
                String toCode = countryArray[toIndex];

                // Extract the three-letter currency code from " (XXX)"
                fromCode = split(fromCode, ",")[1];
                toCode = split(toCode, ",")[1];
                // For "U.S. Dollar, (USD)" the split yields " (USD)", and characters 2 to 4 skip
                // the space and parenthesis to give "USD".
                fromCode = fromCode.substring(2, 5);
                toCode = toCode.substring(2, 5);
                // For example USD to EUR gives "USDEUR", which goes into the query string below.
                String pair = fromCode + toCode;
                String url = "http://download.finance.yahoo.com/d/quotes.csv?s=" + pair + "=X&f=sl1d1t1ba&e=.csv";
                StreamConnection connection = null;
                InputStream inputStream = null;
                StringBuffer sb = new StringBuffer();
                try {
                    connection = (StreamConnection) Connector.open(url);
                    inputStream = connection.openInputStream();

                    int ch;
                    // Reads byte by byte until end of stream, casting each byte to a char.
                    while ((ch = inputStream.read()) != -1) {
                        sb.append((char) ch);
                    }

                    inputStream.close();
                    connection.close();
                    // The amount is parsed only after the download, so an unparsable amount throws
                    // into the catch and shows no result.
                    int amount = MathFP.toFP(amountField.getString());
                    String response = sb.toString();
                    System.out.println("Result URL: " + response);
                    // Takes the second comma-separated field of the reply as the rate; a reply
                    // without a comma throws an index exception that the catch handles.
                    String rateString = split(response, ",")[1];
                    int rate = MathFP.toFP(rateString);
                    // Fixed-point product, e.g. amount 10 and rate 0.8 give 8.
                    int finalValue = MathFP.mul(rate, amount);

                    // Same currency on both sides returns the amount unchanged, but only after the
                    // download has succeeded, since this check follows the request.
                    if (fromIndex == toIndex) {
                        finalValue = amount;
                    }
                    resultI.setText(MathFP.toString(finalValue));
                } catch (Exception ex) {
                    // Failures are only printed, leaving the result text at "Converting Now...".
                    System.out.println(ex);
                    ex.printStackTrace();
                }
            }
        };



        // Each Convert press starts a new thread, so two quick presses run side by side and
        // whichever finishes last sets the result.
        Thread t = new Thread(runnable);
        t.start();
    }

    public void commandAction(Command c, Displayable d) {
        String lab = c.getLabel();

        if (lab == "Convert") {
            startConvert();
        }
		
        if (lab == "Exit") {
            destroyApp(true);
        }

        if (lab == "Back") {
            if (activation == false) {
                // Clearing the flag makes the next Get Code press show the code form again instead
                // of sending.
                act.getCodeStatus = false;
                display.setCurrent(actForm);
            } else {
                MainMenu();
            }
        }

        if (lab == "Submit Code") {
            // The app moves to the main menu and is marked activated only when submitCode reports
            // success; otherwise the activation form stays.
            if (act.submitCode() == true) {
                MainMenu();
                activation = true;
            }
        }

        if (lab == "Get Code") {
            // Get Code toggles: the first press shows the code form, the second sends the code and
            // returns to the activation form.
            if (act.getCodeStatus == false) {
                Form gc = act.getCodeForm();
                gc.setCommandListener(this);
                display.setCurrent(gc);
                act.getCodeStatus = true;
            } else {
                act.sendCode();
                act.getCodeStatus = false;
                display.setCurrent(actForm);
            }
        }


        // Indexes follow the append order in MainMenu: 0 opens the converter, 1 the credits, 2
        // exits.
        if (d.equals(main) && c == List.SELECT_COMMAND) {
            int sel = ((List) d).getSelectedIndex();
            if (sel == 0) {

                convertUi();
            } else if (sel == 1) {
                credits();

            } else if (sel == 2) {
                destroyApp(true);
            }

        }
    }

    public void MainMenu() {
        // The ticker is stored in a field and reused by credits, which can only be reached from
        // this menu, so it is set by then.
        ticker = new Ticker("Q-CurrencyConverter");
        // The list is rebuilt on each call and stored in the static field that commandAction
        // compares the sender against.
        main = new List("Q-CurrencyConverter", List.IMPLICIT);
        main.append("Currency Converter", money);
        main.append("Credits", credits);
        main.append("Exit", off);
        main.setTicker(ticker);
        main.setCommandListener(this);
        display.setCurrent(main);
    }

    public void startApp() {

        act = new Activation(appName);
        act.initRecordStore();
        // The returned flag picks the first screen: false shows the activation form, true the main
        // menu.
        activation = act.needActivating();

        if (!activation) {
            actForm = act.activationForm();
            actForm.setCommandListener(this);
            display.setCurrent(actForm);
            try {
                String make = System.getProperty("microedition.platform");
                // On platforms whose name does not start with "Nokia" the code field gets focus;
                // any exception, including a missing platform property, is ignored so the form
                // still shows.
                if (!make.startsWith("Nokia")) {
                    display.setCurrentItem(act.cf2);
                }
            } catch (Exception e) {
            }
        } else {
            MainMenu();
        }
    }

    public void credits() {
        Form helpForm = new Form("Q-CurrencyConverter Version 2.0");
        helpForm.setCommandListener(this);
        // Fixed text shown with the shared Back command, which leads back to the menu once
        // activated.
        StringItem cf = new StringItem("", "Q-CurrencyConverter 2.0\n\nBy Sample Author\nWebsite: http://www.author-site.example\n\u00a9Sample Author 2006");
        helpForm.append(cf);
        helpForm.addCommand(back);
        helpForm.setTicker(ticker);
        display.setCurrent(helpForm);

    }

    public void convertUi() {
        Form convertForm = new Form("Q-CurrencyConverter Version 2.0");
        convertForm.setCommandListener(this);
        // New groups on each visit, so selections reset to the first currency; startConvert reads
        // these fields when it runs.
        from = new ChoiceGroup("From:", ChoiceGroup.POPUP, countryArray, imageArray);
        to = new ChoiceGroup("To:", ChoiceGroup.POPUP, countryArray, imageArray);
        resultI = new StringItem("Result:", "");
        // Accepts at most 5 characters in decimal format, which bounds the amount MathFP has to
        // parse.
        amountField = new TextField("Amount:", "", 5, TextField.DECIMAL);
        convertForm.append(amountField);
        convertForm.append(from);
        convertForm.append(to);
        convertForm.append(resultI);
        convertForm.addCommand(convert);
        convertForm.addCommand(back);
        display.setCurrent(convertForm);
    }

    /**
     * Returns a value in lo..hi: with lo 1 and hi 6, n is 6, nextInt() % 6 lies in -5..5, the sign
     * flip makes it 0..5, and the result is 1..6.
     */
    public int rand(int lo, int hi) {
        int n = hi - lo + 1;
        int i = rnd.nextInt() % n;
        if (i < 0) {
            i = -i;
        }
        return lo + i;
    }

    /**
     * Splits on each occurrence of separator, keeping empty pieces: "a,b" gives ["a","b"], "a,"
     * gives ["a",""], and a string without the separator gives a one-element array.
     */
    private String[] split(String original, String separator) {
        Vector nodes = new Vector();

        // Parse nodes into vector
        int index = original.indexOf(separator);
        while (index >= 0) {
            nodes.addElement(original.substring(0, index));
            // Cuts off the consumed piece and the separator so the next search starts after it.
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement(original);

        // Create split string array
        String[] result = new String[nodes.size()];
        if (nodes.size() > 0) {
            for (int loop = 0; loop < nodes.size(); loop++) {
                result[loop] = (String) nodes.elementAt(loop);
            }
        }
        return result;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Ends the MIDlet without cleanup; commandAction calls this directly for Exit.
        notifyDestroyed();
    }
}
