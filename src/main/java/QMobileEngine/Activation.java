package QMobileEngine;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The activation check of a QMobileEngine program. The record store named after the
 * program holds the install's random ID (record 1) and, once the activation server has
 * confirmed a code, the activation (record 2). The server takes a POST whose lines are
 * the request ("submit" or "getcode"), the program's name, the ID and the code, and
 * answers "OK" when it confirms the code.
 */
public class Activation {

    static final String SITE = "http://www.author-site.example";
    static final String SERVER = SITE + "/activation";

    public TextField cf2;
    public boolean getCodeStatus = false;
    String appName;
    String id = "";
    RecordStore rs;

    public Activation(String appName) {
        this.appName = appName;
    }

    public void initRecordStore() {
        try {
            // Opens the store named after the program, creating it when missing. The first record
            // added gets ID 1, which the read below relies on.
            rs = RecordStore.openRecordStore(appName, true);
            if (rs.getNumRecords() == 0) {
                // A six-digit ID from 100000 to 999999, stored as its decimal text.
                byte[] newId = String.valueOf(100000 + new Random().nextInt(900000)).getBytes();
                rs.addRecord(newId, 0, newId.length);
            }
            id = new String(rs.getRecord(1));
        } catch (Exception e) {
            // On failure id stays "" and rs may stay null. needActivating then returns false.
            System.out.println(e);
        }
    }

    /** True when the record store holds the activation that submitCode() stored. */
    public boolean needActivating() {
        try {
            // Record 1 is the ID, so a second record means an activation was stored. A null rs
            // throws here and gives false.
            return rs.getNumRecords() > 1;
        } catch (Exception e) {
            return false;
        }
    }

    public Form activationForm() {
        Form form = new Form(appName);
        form.append(appName + " needs an activation code.\nID: " + id);
        cf2 = new TextField("Code:", "", 20, TextField.ANY);
        form.append(cf2);
        form.addCommand(new Command("Submit Code", Command.OK, 1));
        form.addCommand(new Command("Get Code", Command.SCREEN, 2));
        form.addCommand(new Command("Exit", Command.EXIT, 3));
        return form;
    }

    public boolean submitCode() {
        String code = cf2.getString();
        // An empty code returns false without contacting the server. Only an exact "OK", after
        // trimming, is stored.
        if (code.length() == 0 || !"OK".equals(request("submit", code))) {
            return false;
        }
        try {
            byte[] activation = code.getBytes();
            // Each confirmed submit adds another record, and any count above one reads as
            // activated.
            rs.addRecord(activation, 0, activation.length);
            return true;
        } catch (Exception e) {
            System.out.println(e);
            return false;
        }
    }

    public Form getCodeForm() {
        Form form = new Form(appName);
        form.append("To get the activation code for ID " + id
                + ", choose Get Code to send a request, or visit " + SITE + ".");
        form.addCommand(new Command("Get Code", Command.OK, 1));
        form.addCommand(new Command("Back", Command.BACK, 2));
        return form;
    }

    public void sendCode() {
        // A getcode request carries an empty code line, and its answer is ignored.
        request("getcode", "");
    }

    /** Sends a request to the activation server; returns its answer, or "" when none came. */
    String request(String action, String code) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(SERVER);
            // The method must be set before the body is written. getResponseCode then sends the
            // request.
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            // The body is encoded with the platform's default charset, one field per line, with
            // the code last.
            out.write((action + "\n" + appName + "\n" + id + "\n" + code + "\n").getBytes());
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.openInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;
            // Each byte becomes one char, so only single-byte answers read correctly.
            while ((ch = in.read()) != -1) {
                sb.append((char) ch);
            }
            in.close();
            // Trimming drops a trailing newline, so "OK\n" still matches "OK".
            return sb.toString().trim();
        } catch (Exception e) {
            System.out.println(e);
            return "";
        } finally {
            // A failed close is ignored, and the answer already computed is still returned.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
