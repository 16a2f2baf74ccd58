/*
 * Converts between byte arrays and colon-separated uppercase hex text, and switches a text area
 * between a hex view and an ASCII view. b2h produces the hex layout, validateHex checks text
 * against that strict layout, and hex2bytes is lenient, dropping every non-hex character before
 * decoding.
 */
package demo.jprov;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.swing.JTextField;

public class JProvUtil {

    /**
     * bytesPerLine 0 means a single line. Bytes are joined by ':' except right after a line break,
     * so {1, 0xAB} gives "01:AB".
     */
    private static String b2h(byte[] buf, int bytesPerLine) {
        StringBuffer sb = new StringBuffer();
        boolean lineStart=true;
        int count=0;
        for(byte b : buf) {
            if(!lineStart)
                sb.append(':');
            lineStart=false;
            sb.append(String.format("%02X",b));
            count++;
            if(bytesPerLine!=0 && count%bytesPerLine==0) {
                sb.append("\n");
                lineStart=true;
            }
        }
        return sb.toString();
    }

    public static String bytes2hex(byte[] buf) {
        return b2h(buf,0);
    }

    public static String bytes2hex8(byte[] buf) {
        return b2h(buf,8);
    }

    private static boolean allowedHexCharacter(char n)
    {
        String set="0123456789abcdefABCDEF";
        return set.indexOf(n)>=0;
    }

    /**
     * Subtracts the character code offset for each range, e.g. 'c' (99) minus 87 gives 12; any
     * character outside the three ranges gives 0.
     */
    private static byte hex2halfbyte(char n) {
        byte b=0;
        byte bn = (byte)n;
        if(bn>=48 && bn<=57)
            b=(byte)(bn-48);
        else if(bn>=65 && bn<=70)
            b=(byte)(bn-55);
        else if(bn>=97 && bn<=102)
            b=(byte)(bn-87);
        return b;
    }

/*
 * checks whether hex string is valid
 */
    public static boolean validateHex(String hex) {
        StringBuffer sb = new StringBuffer(hex);
        for(int i=0;i<sb.length();) {
            if(sb.charAt(i)=='\n') {
                i++;
                continue;
            }
            if(i+1>=sb.length())
                return false;
            if(!allowedHexCharacter(sb.charAt(i)) || !allowedHexCharacter(sb.charAt(i+1)))
                return false;
            if(i+2<sb.length() && sb.charAt(i+2)!=':' && sb.charAt(i+2)!='\n')
                return false;
            i+=3;
        }
        return true;
    }

/*
 * returns the bytes encoded by the hex characters in the string
 * non-hex characters are discarded
 */
    public static byte[] hex2bytes(String hex) {
        StringBuffer sb = new StringBuffer(hex);
        for(int i=0;i<sb.length();i++)
            if(!allowedHexCharacter(sb.charAt(i))) {
                // After a delete, i steps back so the character that shifted into position i is
                // checked as well.
                sb.deleteCharAt(i);
                i--;
            }
        String h=sb.toString();
        // An odd digit count gets a trailing zero, so "ABC" decodes as "ABC0" to {0xAB, 0xC0}.
        if(1==h.length()%2)
            h+="0";
        byte[] by = new byte[h.length()/2];
        for(int i=0;i<by.length;i++)
            by[i]=(byte)((hex2halfbyte(h.charAt(i*2))<<4)+hex2halfbyte(h.charAt(i*2+1)));
        return by;
    }

    public static void changeToAscii(JTextArea t) {
        // Reverses changeToHex: the hex text is decoded, and the bytes are shown as US-ASCII
        // characters in the text font.
        byte[]b = hex2bytes(t.getText());
        t.setFont(JProvDemo.textFont);
        t.setText(new String(b, StandardCharsets.US_ASCII));
        t.setCaretPosition(0);
    }

    public static void changeToHex(JTextArea t) {
        // Characters outside US-ASCII are encoded as '?' before the eight-bytes-per-line hex
        // layout is applied.
        byte[] b=t.getText().getBytes(StandardCharsets.US_ASCII);
        t.setFont(JProvDemo.monoPlainFont);
        t.setText(bytes2hex8(b));
        t.setCaretPosition(0);
    }

    public static BigInteger readBigInt(JTextField t) {
        // The text must be plain hex digits with an optional sign; colons, newlines or empty text
        // throw NumberFormatException.
        return new BigInteger(t.getText(),16);
    }

}
