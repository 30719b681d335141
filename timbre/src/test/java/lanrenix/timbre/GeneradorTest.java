/*
 * Calls Generador.GenerarTimbre directly with the CAF file and fixed document values. It then
 * checks the TED by regex, that the image can be read back, and the cutting and escaping of RSR
 * and IT1. It also checks the decimal amount of type 110 and KeyHandler's PKCS#12 loading.
 */
package lanrenix.timbre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GeneradorTest {

    private static TED generar(TipoDocumento tipo, String nombreReceptor, double monto, String nombreItem) throws Exception {
        byte[] caf = Files.readAllBytes(Paths.get("../stubs/CAF.xml"));
        // Folio 7, 18 columns, level 5, untruncated GIF; the null directory is never read by
        // Generador.
        return Generador.GenerarTimbre("76543210-3", tipo, new SimpleDateFormat("dd/MM/yyyy").parse("15/04/2016"), 7,
                "12345678-5", nombreReceptor, monto, nombreItem, caf, 2, 18, 5, false, "GIF", null);
    }

    @Test
    public void generaElTedFirmadoYSuImagen() throws Exception {
        TED ted = generar(TipoDocumento.FacturaElectronica, "GONZALEZ TAPIA", 219557, "Pisco");
        // TSTED is the generation time, so only its shape is matched; 86 base64 characters plus ==
        // encode 64 bytes, a signature from a 512-bit RSA key.
        assertTrue(ted.getValor().matches("<TED version=\"1.0\"><DD><RE>76543210-3</RE><TD>33</TD><F>7</F><FE>2016-04-15</FE>"
                + "<RR>12345678-5</RR><RSR>GONZALEZ TAPIA</RSR><MNT>219557</MNT><IT1>Pisco</IT1>"
                + "<CAF version=\"1.0\"><DA><RE>76543210-3</RE>.*</FRMA></CAF>"
                + "<TSTED>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d</TSTED></DD><FRMT algoritmo=\"SHA1withRSA\">[A-Za-z0-9+/]{86}==</FRMT></TED>"));
        assertTrue(ImageIO.read(new ByteArrayInputStream(ted.codigoComoBytes())).getWidth() > 0);
    }

    @Test
    public void escapaLosTextosDespuesDeCortarlosA40() throws Exception {
        // 39 characters come before the &, so the cut at 40 keeps the & and drops the rest; the
        // result has &amp; and is longer than 40, which shows the cut comes before the escaping.
        String valor = generar(TipoDocumento.FacturaElectronica, "123456789012345678901234567890123456789&cortado", 1,
                "A&B <C> \"D\" 'E'").getValor();
        assertTrue(valor, valor.contains("<RSR>123456789012345678901234567890123456789&amp;</RSR>"));
        assertTrue(valor, valor.contains("<IT1>A&amp;B &lt;C&gt; &quot;D&quot; &apos;E&apos;</IT1>"));
    }

    @Test
    public void elMontoDeExportacionGuardaSusDecimales() throws Exception {
        // BigDecimal.stripTrailingZeros keeps the .5 here, while 219557 in the first test prints
        // with no .0.
        String valor = generar(TipoDocumento.FacturaExportacion110, "X", 219557.5, "Y").getValor();
        assertTrue(valor, valor.contains("<TD>110</TD>"));
        assertTrue(valor, valor.contains("<MNT>219557.5</MNT>"));
    }

    @Test
    public void cargaElAlmacenPkcs12TrasUnaClaveErronea() throws Exception {
        // firma.p12 is loaded from the classpath beside this test class.
        String ruta = new File(getClass().getResource("firma.p12").toURI()).getPath();
        try {
            // A wrong password must throw IOException, and the same file must still load with the
            // right one afterwards.
            KeyHandler.getPrivateKeyPKCS12(ruta, "erronea");
            fail();
        } catch (IOException e) {
        }
        assertEquals("RSA", KeyHandler.getPrivateKeyPKCS12(ruta, "clave123").getAlgorithm());
    }
}
