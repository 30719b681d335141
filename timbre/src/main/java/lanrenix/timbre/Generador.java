package lanrenix.timbre;

import com.google.zxing.pdf417.encoder.PDF417;

import java.math.BigDecimal;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

/**
 * Builds the signed TED (Timbre Electrónico Digital) of a tax document from its CAF, and its
 * PDF417 barcode.
 */
public class Generador {

    /**
     * Characters that must be written as entities in the text of the DD.
     */
    private static final CharactersList caracteresEspeciales = new CharactersList();

    static {
        caracteresEspeciales.put('&', "&amp;");
        caracteresEspeciales.put('<', "&lt;");
        caracteresEspeciales.put('>', "&gt;");
        caracteresEspeciales.put('"', "&quot;");
        caracteresEspeciales.put('\'', "&apos;");
    }

    /**
     * Writes the DD with the CAF element and the time of generation, signs it with SHA1withRSA and
     * the CAF's private key (RSASK), and encodes the whole TED as PDF417 with the given columns,
     * error correction level (0 to 8) and truncation. tipoPdf417 and directorioTemporal are not
     * needed: the TED holds both the font text and the image, drawn in memory in pdfFormato (GIF or
     * JPEG).
     *
     * @throws Exception when the CAF holds no CAF element or key, or the barcode cannot be encoded
     */
    public static TED GenerarTimbre(String rutEmisor, TipoDocumento tipo, Date fechaEmision, int folio,
            String rutReceptor, String nombreReceptor, double montoTotal, String nombreItem, byte[] caf,
            int tipoPdf417, int pdfColumnas, int pdfNivelCorreccion, boolean pdfTruncado, String pdfFormato,
            String directorioTemporal) throws Exception {
        // ISO-8859-1 maps each byte to one char, so no byte of the CAF is lost or altered.
        String textoCaf = new String(caf, "ISO-8859-1");
        // The +6 keeps the closing "</CAF>" tag. A missing tag makes indexOf return -1 and
        // substring throw.
        String cafXml = textoCaf.substring(textoCaf.indexOf("<CAF"), textoCaf.indexOf("</CAF>") + 6).replaceAll(">\\s+<", "><");
        // The +7 skips the opening "<RSASK>" tag, leaving only the PEM text.
        String rsask = textoCaf.substring(textoCaf.indexOf("<RSASK>") + 7, textoCaf.indexOf("</RSASK>"));

        // Truncation runs before escaping, so a 40th character '&' stays whole as "&amp;". MNT
        // drops trailing zeros without an exponent: 219557.0 gives "219557", 219557.5 gives
        // "219557.5". TSTED uses the current time in the default time zone.
        String dd = "<DD><RE>" + escapar(rutEmisor) + "</RE><TD>" + tipo.getValue() + "</TD><F>" + folio + "</F>"
                + "<FE>" + new SimpleDateFormat("yyyy-MM-dd").format(fechaEmision) + "</FE>"
                + "<RR>" + escapar(rutReceptor) + "</RR><RSR>" + escapar(recortar(nombreReceptor)) + "</RSR>"
                + "<MNT>" + BigDecimal.valueOf(montoTotal).stripTrailingZeros().toPlainString() + "</MNT>"
                + "<IT1>" + escapar(recortar(nombreItem)) + "</IT1>" + cafXml
                + "<TSTED>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "</TSTED></DD>";
        Signature firma = Signature.getInstance("SHA1withRSA");
        firma.initSign(KeyHandler.getPrivateKeyPEM(rsask));
        // The signed bytes must match the DD text exactly, in the same charset the CAF was read
        // with.
        firma.update(dd.getBytes("ISO-8859-1"));
        String valor = "<TED version=\"1.0\">" + dd + "<FRMT algoritmo=\"SHA1withRSA\">"
                + Base64.getEncoder().encodeToString(firma.sign()) + "</FRMT></TED>";

        PDF417 pdf417 = new PDF417(pdfTruncado);
        // ZXing takes maximum and minimum columns, then maximum and minimum rows, so the columns
        // are fixed and the rows range from 3 to 90.
        pdf417.setDimensions(pdfColumnas, pdfColumnas, 90, 3);
        pdf417.generateBarcodeLogic(valor, pdfNivelCorreccion);
        byte[][] filas = pdf417.getBarcodeMatrix().getMatrix();
        // ZXing holds the rows bottom first
        Collections.reverse(Arrays.asList(filas));
        return new TED(valor, filas, pdfFormato);
    }

    /**
     * Keeps the first 40 characters, the most that RSR and IT1 take.
     */
    private static String recortar(String texto) {
        // A null text throws here.
        return texto.length() > 40 ? texto.substring(0, 40) : texto;
    }

    private static String escapar(String texto) {
        StringBuilder escapado = new StringBuilder();
        // Every ampersand is escaped, so text already holding "&amp;" comes out as "&amp;amp;".
        for (char c : texto.toCharArray()) {
            escapado.append(caracteresEspeciales.containsKey(c) ? caracteresEspeciales.get(c) : String.valueOf(c));
        }
        return escapado.toString();
    }
}
