/*
 * Builds a Swing window of labelled input fields, command buttons and two text areas, and turns
 * each button press into calls on the current JProvProvider, JProvCrypto or JProvKeyManager. Each
 * button reports its action command to actionPerformed. That method reads the fields it needs and
 * takes input bytes from the Data area as hex. It writes bytes back to the Result area as hex, or
 * writes lines of text, and puts success or any thrown error on the status line. Open replaces
 * provider and crypto together, so state JProvCrypto keeps between calls, such as the last IV,
 * starts afresh; the IV field carries that value across.
 */
package demo.jprov;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The window of the demo. It opens a provider with its crypto functions, and keeps one key
 * manager, made with the starting provider, whose keys stay when another provider is opened.
 */
public class JProvDemo implements ActionListener {
    /**
     * Prose output and the data area use textFont; hex output uses the monospaced font so its
     * digits line up in columns.
     */
    public static Font textFont = new Font("SansSerif", Font.PLAIN, 12);
    public static Font monoPlainFont = new Font("Monospaced", Font.PLAIN, 12);

    /**
     * The order sets the layout: with four grid columns, each label and its field take two cells,
     * so the 14 names fill 7 rows. field() looks these names up by exact spelling, so calls such
     * as text("Size") depend on them.
     */
    private static final String[] fieldNames = {"Provider", "Category", "Algorithm", "Mode", "Padding", "Size",
        "Alias", "Other Alias", "Password", "File", "IV", "P", "Q", "G"};
    /**
     * Each name is both a button label and the action command matched in actionPerformed, so
     * renaming one here needs the same change there; 24 buttons in 8 columns fill 3 rows.
     */
    private static final String[] buttonNames = {"Open", "Remove", "Algorithms", "Random", "Secret Key", "Key Pair",
        "Parameters", "Agree", "Encrypt", "Decrypt", "Sign", "Verify", "Digest", "MAC", "Aliases", "Info",
        "Delete", "Certificate", "Keytool", "Save", "Load", "Log Out", "Wrap", "Unwrap"};

    /**
     * Parallel to fieldNames: fields[i] is the box labelled fieldNames[i].
     */
    private JTextField[] fields = new JTextField[fieldNames.length];
    private JTextArea data = new JTextArea(10, 40);
    private JTextArea result = new JTextArea(10, 40);
    private JLabel status = new JLabel(" ");

    /**
     * Replaced together with crypto on Open; both the constructor and Open build crypto on the
     * provider held here, right after setting it.
     */
    private JProvProvider provider;
    private JProvCrypto crypto;
    private JProvKeyManager keyManager;

    /**
     * Any error from opening the named provider is thrown before a window exists, so a bad name
     * from main ends the program rather than reaching the status line; RulesTest shows an unknown
     * name gives a ProviderException.
     */
    public JProvDemo(String providerName) throws Throwable {
        provider = new JProvProvider(providerName);
        crypto = new JProvCrypto(provider);
        keyManager = new JProvKeyManager(provider, "");

        JPanel fieldPanel = new JPanel(new GridLayout(0, 4));
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new JTextField(20);
            fieldPanel.add(new JLabel(fieldNames[i]));
            fieldPanel.add(fields[i]);
        }
        // Prefills the starting provider's name, which Open and Remove read back from this field.
        field("Provider").setText(providerName);
        JPanel buttonPanel = new JPanel(new GridLayout(0, 8));
        // Label and command are the same string for these buttons, which is what actionPerformed
        // compares against.
        for (int i = 0; i < buttonNames.length; i++)
            buttonPanel.add(button(buttonNames[i], buttonNames[i]));
        JPanel north = new JPanel(new BorderLayout());
        north.add(fieldPanel, BorderLayout.NORTH);
        north.add(buttonPanel, BorderLayout.SOUTH);
        JPanel areaPanel = new JPanel(new GridLayout(1, 2));
        areaPanel.add(areaPanel("Data", data));
        areaPanel.add(areaPanel("Result", result));

        JFrame frame = new JFrame("JProv Demo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(north, BorderLayout.NORTH);
        frame.getContentPane().add(areaPanel, BorderLayout.CENTER);
        frame.getContentPane().add(status, BorderLayout.SOUTH);
        // pack sizes the frame from the preferred sizes of the grids and of the two 10-row,
        // 40-column areas.
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Every button, including the Hex and ASCII ones under each area, reports to this object's
     * actionPerformed; the command can differ from the label, as it does for those area buttons.
     */
    private JButton button(String label, String command) {
        JButton b = new JButton(label);
        b.setActionCommand(command);
        b.addActionListener(this);
        return b;
    }

    /**
     * The area's name prefixes the commands of its Hex and ASCII buttons, e.g. "Data Hex", so the
     * one handler can tell which area to convert.
     */
    private JPanel areaPanel(String name, JTextArea area) {
        area.setFont(textFont);
        JPanel buttons = new JPanel();
        buttons.add(button("Hex", name + " Hex"));
        buttons.add(button("ASCII", name + " ASCII"));
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(name), BorderLayout.NORTH);
        p.add(new JScrollPane(area), BorderLayout.CENTER);
        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }

    /**
     * Linear search by label; name must be one of fieldNames, otherwise i runs past the end and an
     * ArrayIndexOutOfBoundsException ends the search.
     */
    private JTextField field(String name) {
        int i = 0;
        while (!fieldNames[i].equals(name))
            i++;
        return fields[i];
    }

    private String text(String name) {
        return field(name).getText();
    }

    /**
     * Parses Size as a decimal int; an empty or non-numeric field throws NumberFormatException,
     * which actionPerformed shows on the status line. Branches where Size is optional test its
     * length before calling this.
     */
    private int size() {
        return Integer.parseInt(text("Size"));
    }

    /**
     * Data must already be hex; text typed as plain characters must first be converted with the
     * Data area's Hex button, or this message appears on the status line.
     */
    private byte[] readData() {
        if (!JProvUtil.validateHex(data.getText()))
            throw new IllegalArgumentException("Data is not hex: use the Hex button first...");
        return JProvUtil.hex2bytes(data.getText());
    }

    /**
     * Each display sets its own font, because showLines and showInfo put textFont on the same
     * area.
     */
    private void showBytes(byte[] b) {
        result.setFont(monoPlainFont);
        result.setText(JProvUtil.bytes2hex8(b));
    }

    /**
     * Each entry gets its own line ending in a newline, so an empty array clears Result.
     */
    private void showLines(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            sb.append(lines[i]).append("\n");
        result.setFont(textFont);
        result.setText(sb.toString());
    }

    /**
     * RulesTest shows that an unknown alias yields a "does not occur" message rather than an
     * exception.
     */
    private void showInfo(String alias) {
        result.setFont(textFont);
        result.setText(keyManager.getAliasInfo(alias));
    }

    // A key pair's half where the alias names a pair, else the key kept under the alias.
    private PublicKey publicKey(String alias) {
        if (keyManager.isKeyPair(alias))
            return keyManager.getKeyPair(alias).getPublic();
        return keyManager.getPublicKey(alias);
    }

    /**
     * Counterpart of publicKey for the private half; Agree, Decrypt, Sign and the Other Alias
     * branch of Key Pair take it.
     */
    private PrivateKey privateKey(String alias) {
        if (keyManager.isKeyPair(alias))
            return keyManager.getKeyPair(alias).getPrivate();
        return keyManager.getPrivateKey(alias);
    }

    /**
     * Writes the values in base 16, the base readBigInt reads back, so the Parameters button fills
     * P, Q and G in the form that Key Pair's last branch expects; a P of 511 shows as "1ff". DH
     * has no Q, so that field is cleared; any other spec type throws before a field changes.
     */
    private void showSpec(AlgorithmParameterSpec spec) {
        if (spec instanceof DHParameterSpec) {
            field("P").setText(((DHParameterSpec) spec).getP().toString(16));
            field("Q").setText("");
            field("G").setText(((DHParameterSpec) spec).getG().toString(16));
        }
        else if (spec instanceof DSAParameterSpec) {
            field("P").setText(((DSAParameterSpec) spec).getP().toString(16));
            field("Q").setText(((DSAParameterSpec) spec).getQ().toString(16));
            field("G").setText(((DSAParameterSpec) spec).getG().toString(16));
        }
        else
            throw new IllegalArgumentException("No parameters for " + text("Algorithm") + "...");
    }

    /**
     * The fields are read once before dispatch. Any Throwable from a branch ends in the catch, so
     * errors appear on the status line and the window stays open. Sign writes its signature to
     * Result as hex, and Verify reads it back from Result, so Verify right after Sign on the same
     * Data works while Result still holds hex. Verify reports its boolean on the status line.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        String algorithm = text("Algorithm");
        String alias = text("Alias");
        String otherAlias = text("Other Alias");
        // Clears the previous message; a single space, like the label's first text, keeps the
        // label at its line height.
        status.setText(" ");
        try {
            if (command.equals("Data Hex"))
                JProvUtil.changeToHex(data);
            else if (command.equals("Data ASCII"))
                JProvUtil.changeToAscii(data);
            else if (command.equals("Result Hex"))
                JProvUtil.changeToHex(result);
            else if (command.equals("Result ASCII"))
                JProvUtil.changeToAscii(result);
            else if (command.equals("Open")) {
                // The new provider is built first; if opening fails, the exception comes before
                // either assignment, so the old provider and crypto stay in use.
                provider = new JProvProvider(text("Provider"));
                crypto = new JProvCrypto(provider);
                showLines(provider.getProperties());
                status.setText("Provider " + provider.getName() + " opened");
            }
            else if (command.equals("Remove")) {
                // Removes whatever name is in the field, which need not be the open provider; the
                // provider and crypto objects held here are kept.
                provider.removeProvider(text("Provider"));
                status.setText("Provider " + text("Provider") + " removed");
            }
            else if (command.equals("Algorithms"))
                showLines(provider.getProperties(text("Category")));
            else if (command.equals("Random"))
                showBytes(crypto.getRandomBytes(size()));
            else if (command.equals("Secret Key")) {
                SecretKey key;
                // A non-empty Size generates a key of that size; job 4 gets 16 bytes for AES at
                // 128. An empty Size takes the key bytes from Data instead.
                if (text("Size").length() > 0)
                    key = crypto.generateKey(algorithm, size());
                else
                    key = crypto.generateKey(algorithm, readData());
                keyManager.setSecretKey(alias, key);
                showInfo(alias);
            }
            else if (command.equals("Key Pair")) {
                KeyPair keyPair;
                // Three sources in order: Size, then Other Alias, then the P, G and Q fields. The
                // Other Alias branch re-encodes that pair in X.509 and PKCS#8 form, so the current
                // crypto provider rebuilds keys that may have been made under another provider.
                if (text("Size").length() > 0)
                    keyPair = crypto.generateKeyPair(algorithm, size());
                else if (otherAlias.length() > 0)
                    keyPair = crypto.createKeyPair(algorithm, new X509EncodedKeySpec(publicKey(otherAlias).getEncoded()),
                        new PKCS8EncodedKeySpec(privateKey(otherAlias).getEncoded()));
                else {
                    BigInteger p = JProvUtil.readBigInt(field("P"));
                    BigInteger g = JProvUtil.readBigInt(field("G"));
                    // Only the exact name "DSA" reads Q and builds a DSA spec; any other algorithm
                    // name gets a DH spec from P and G, and Q is ignored.
                    if (algorithm.equals("DSA"))
                        keyPair = crypto.generateKeyPair(algorithm, new DSAParameterSpec(p, JProvUtil.readBigInt(field("Q")), g));
                    else
                        keyPair = crypto.generateKeyPair(algorithm, new DHParameterSpec(p, g));
                }
                // Job 5 shows that storing a pair under alias also registers alias_pub and
                // alias_pri.
                keyManager.setKeyPair(alias, keyPair);
                showInfo(alias);
            }
            else if (command.equals("Parameters")) {
                AlgorithmParameterSpec spec;
                // Precedence: parameters of the key under Alias, else newly generated ones of
                // Size, else the provider's current default.
                if (alias.length() > 0)
                    spec = keyManager.getSpecFrom(alias);
                else if (text("Size").length() > 0)
                    spec = crypto.generateSpec(algorithm, size());
                else
                    spec = crypto.getDefaultSpec(algorithm);
                // showSpec runs first, so a spec of an unsupported type throws before it can
                // become the default. Job 6 shows that the stored default is what later
                // getDefaultSpec calls return for this algorithm.
                showSpec(spec);
                crypto.setDefaultSpec(algorithm, spec);
            }
            else if (command.equals("Agree")) {
                // With Mode set, the secret comes as a key of that algorithm.
                if (text("Mode").length() > 0) {
                    // Other Alias supplies the peer's public key and Alias the own private key;
                    // job 7 shows swapping the roles gives the same bytes. Without Mode the raw
                    // secret bytes are shown.
                    SecretKey key = crypto.keyAgree(algorithm, text("Mode"), publicKey(otherAlias), privateKey(alias));
                    status.setText(key.getAlgorithm() + " secret key agreed");
                    showBytes(key.getEncoded());
                }
                else
                    showBytes(crypto.keyAgree(algorithm, publicKey(otherAlias), privateKey(alias)));
            }
            else if (command.equals("Encrypt")) {
                // An empty Alias selects password-based encryption: Password, Mode and Size fill
                // the places that job 10 fills with "secret", "saltsalt" and 1000, so Size must be
                // a number here. Any alias that is not a secret key uses its public half and only
                // the Padding field.
                if (alias.length() == 0)
                    showBytes(crypto.encrypt(algorithm, text("Password"), text("Mode"), size(), readData()));
                else if (keyManager.isSecretKey(alias)) {
                    showBytes(crypto.encrypt(algorithm, text("Mode"), text("Padding"), keyManager.getSecretKey(alias), readData()));
                    // Copies the IV the crypto object kept, so Decrypt can restore it after a
                    // later encryption or after Open has replaced crypto.
                    field("IV").setText(JProvUtil.bytes2hex(crypto.getIv()));
                }
                else
                    showBytes(crypto.encrypt(algorithm, text("Padding"), publicKey(alias), readData()));
            }
            else if (command.equals("Decrypt")) {
                if (alias.length() == 0)
                    showBytes(crypto.decrypt(algorithm, text("Password"), text("Mode"), size(), readData()));
                else if (keyManager.isSecretKey(alias)) {
                    // With the IV field empty, crypto keeps the IV from its last encryption
                    // (RulesTest cbcDecryptUsesTheKeptIv). The field goes straight to hex2bytes
                    // without validateHex.
                    if (text("IV").length() > 0)
                        crypto.setIv(JProvUtil.hex2bytes(text("IV")));
                    showBytes(crypto.decrypt(algorithm, text("Mode"), text("Padding"), keyManager.getSecretKey(alias), readData()));
                }
                else
                    showBytes(crypto.decrypt(algorithm, text("Padding"), privateKey(alias), readData()));
            }
            else if (command.equals("Sign"))
                showBytes(crypto.sign(algorithm, privateKey(alias), readData()));
            else if (command.equals("Verify"))
                status.setText("Verified: " + crypto.verify(algorithm, publicKey(alias), readData(), JProvUtil.hex2bytes(result.getText())));
            else if (command.equals("Digest"))
                showBytes(crypto.messageDigest(algorithm, readData()));
            else if (command.equals("MAC"))
                showBytes(crypto.mac(algorithm, keyManager.getSecretKey(alias), readData()));
            else if (command.equals("Aliases"))
                showLines(keyManager.getAliases());
            else if (command.equals("Info"))
                showInfo(alias);
            else if (command.equals("Delete")) {
                keyManager.deleteAlias(alias);
                status.setText(alias + " deleted");
            }
            else if (command.equals("Certificate")) {
                // Reads the file as one X.509 certificate; the finally closes the stream whether
                // parsing and storing succeed or throw, and the alias info is shown only on
                // success.
                FileInputStream in = new FileInputStream(text("File"));
                try {
                    Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
                    keyManager.setCertificate(alias, certificate);
                }
                finally {
                    in.close();
                }
                showInfo(alias);
            }
            else if (command.equals("Keytool")) {
                // The returned pair is stored under alias; job 16 shows the certificate from the
                // same call lands under alias_cer.
                keyManager.setKeyPair(alias, keyManager.invokeKeyTool(alias, size()));
                showInfo(alias);
            }
            else if (command.equals("Save")) {
                // The password is set right before each save and load; job 15 shows that after Log
                // Out a save fails with KeyStoreException.
                keyManager.setPassword(text("Password"));
                keyManager.saveKeyStore(text("File"));
                status.setText("Key store saved");
            }
            else if (command.equals("Load")) {
                keyManager.setPassword(text("Password"));
                keyManager.loadKeyStore(text("File"));
                showLines(keyManager.getAliases());
                status.setText("Key store loaded");
            }
            else if (command.equals("Log Out")) {
                keyManager.logOut();
                status.setText("Logged out");
            }
            else if (command.equals("Wrap"))
                showBytes(keyManager.wrapKey(keyManager.getKey(alias), algorithm, keyManager.getKey(otherAlias)));
            else if (command.equals("Unwrap")) {
                // Pairs with Wrap, which wraps the key under Alias with the key under Other Alias
                // and shows the bytes. Here Data holds those bytes, the key under Other Alias
                // unwraps them, and the result is stored under Alias; job 17 shows the round trip.
                // RulesTest shows a SunJCE key manager refuses to wrap.
                keyManager.unwrapKey(keyManager.getKey(otherAlias), algorithm, readData(), alias);
                status.setText(alias + " unwrapped onto the token");
            }
        }
        catch (Throwable t) {
            status.setText(t.toString());
        }
    }

    public static void main(String[] args) throws Throwable {
        // The first argument names the starting provider; with none, SunJCE is used.
        new JProvDemo(args.length > 0 ? args[0] : "SunJCE");
    }

}
