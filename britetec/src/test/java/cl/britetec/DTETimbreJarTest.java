/*
 * Runs DTETimbreJar.main in the same process with a full set of valid arguments plus per-test
 * extras, captures what it prints, and inspects the files it writes into a per-test temporary
 * folder. A written TED is checked by verifying its FRMT against the public key (M, E) read from
 * the CAF file. Its barcode is checked by decoding it with ZXing's PDF417 reader, either from the
 * written image or from the hexadecimal font text redrawn as pixels. Failure cases assert the
 * printed message and that the folder holds nothing new. The helpers all share the one temporary
 * folder.
 */
package cl.britetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command line as a user does, on the stand-in CAF, and reads back what it writes.
 */
public class DTETimbreJarTest {

    /**
     * Relative path, resolved against the working directory, so the tests only find the CAF when
     * run from a directory that sits beside stubs.
     */
    private static final String CAF = "../stubs/CAF.xml";

    /**
     * JUnit makes a fresh folder before each test and deletes it after, so unico and the file
     * counts only ever see the current test's output.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /** Runs main with the arguments of a valid type 33 document and the extra ones, which win. */
    private String ejecutar(String... extra) throws Exception {
        // The default -p points at the temporary folder, so every run writes there unless a case
        // passes another -p.
        List<String> args = new ArrayList<String>(Arrays.asList("-i", "76543210-3", "-r", "12345678-5",
                "-n", "MUÑOZ TAPIA LUIS ANDRES", "-d", "33", "-t", "15/04/2016", "-c", "50", "-m", "219557",
                "-l", "Pisco papel", "--caf", CAF, "-p", carpeta.getRoot().getPath()));
        args.addAll(Arrays.asList(extra));
        PrintStream original = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // UTF-8 with autoflush, matching the toString("UTF-8") below, so accented text in the
        // messages survives the capture.
        System.setOut(new PrintStream(salida, true, "UTF-8"));
        try {
            DTETimbreJar.main(args.toArray(new String[0]));
        } finally {
            // Restored in finally so an exception from main does not leave later tests printing
            // into this buffer.
            System.setOut(original);
        }
        return salida.toString("UTF-8");
    }

    /** A copy of the stand-in CAF, in a temporary file, with one text replaced. */
    private String cafCon(String texto, String reemplazo) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so after the replace every other byte of
        // the CAF is written back unchanged whatever its real encoding.
        String caf = new String(Files.readAllBytes(Paths.get(CAF)), StandardCharsets.ISO_8859_1);
        // Created outside carpeta so the copy never counts among the folder's files checked by
        // unico and list().
        File copia = File.createTempFile("caf", ".xml");
        copia.deleteOnExit();
        Files.write(copia.toPath(), caf.replace(texto, reemplazo).getBytes(StandardCharsets.ISO_8859_1));
        return copia.getPath();
    }

    private File archivo(String nombre) {
        return new File(carpeta.getRoot(), nombre);
    }

    /**
     * Fails the test unless exactly one file in the folder ends with the extension, then returns
     * that file's name.
     */
    private String unico(String extension) {
        String[] nombres = carpeta.getRoot().list((dir, nombre) -> nombre.endsWith(extension));
        assertEquals(1, nombres.length);
        return nombres[0];
    }

    private static String leer(File archivo) throws Exception {
        return new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);
    }

    /** Checks the FRMT of the TED in the file against the RSAPK of the CAF, and returns the TED. */
    private static String tedFirmado(File xml) throws Exception {
        String texto = leer(xml);
        String caf = new String(Files.readAllBytes(Paths.get(CAF)), StandardCharsets.ISO_8859_1);
        // The sign byte 1 reads the decoded bytes as a positive number even when the first byte
        // has its high bit set.
        RSAPublicKeySpec clave = new RSAPublicKeySpec(new BigInteger(1, base64(entre(caf, "M"))),
                new BigInteger(1, base64(entre(caf, "E"))));
        Signature firma = Signature.getInstance("SHA1withRSA");
        firma.initVerify(KeyFactory.getInstance("RSA").generatePublic(clave));
        // The DD is rebuilt exactly as written and encoded as ISO-8859-1, the same bytes Generador
        // signs; the file was read as UTF-8 at leer, so an Ñ round-trips to its single ISO-8859-1
        // byte.
        firma.update(("<DD>" + entre(texto, "DD") + "</DD>").getBytes(StandardCharsets.ISO_8859_1));
        // 13 is the length of SHA1withRSA"> (eleven letters, the quote and the bracket), so the
        // substring starts at the first base64 character.
        assertTrue(firma.verify(base64(texto.substring(texto.indexOf("SHA1withRSA\">", texto.indexOf("<FRMT")) + 13,
                texto.indexOf("</FRMT>")))));
        // Runs to the end of the file, so equality with the decoded barcode holds only when the
        // file ends right after </TED>.
        return texto.substring(texto.indexOf("<TED"));
    }

    /**
     * Only plain tags without attributes match, and the first pair found wins, so a name repeated
     * in nested elements yields its first occurrence.
     */
    private static String entre(String texto, String etiqueta) {
        return texto.substring(texto.indexOf("<" + etiqueta + ">") + etiqueta.length() + 2,
                texto.indexOf("</" + etiqueta + ">"));
    }

    private static byte[] base64(String texto) {
        return Base64.getDecoder().decode(texto);
    }

    private static String leerPdf417(BufferedImage imagen) throws Exception {
        // Packs ARGB pixels row by row with a stride of the width, the layout RGBLuminanceSource
        // takes.
        int[] pixeles = imagen.getRGB(0, 0, imagen.getWidth(), imagen.getHeight(), null, 0, imagen.getWidth());
        RGBLuminanceSource fuente = new RGBLuminanceSource(imagen.getWidth(), imagen.getHeight(), pixeles);
        // decode throws when no symbol is found, which fails the calling test.
        return new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(fuente))).getText();
    }

    /** Draws the font text, each hexadecimal digit as four modules, 2 pixels wide and 6 high. */
    private static BufferedImage dibujar(String codigo) {
        String[] filas = codigo.split("\\R");
        // Each hex digit is 4 modules of 2 pixels, so 8 pixels, plus 20 white pixels on each side;
        // a row of 3 digits gives 24 + 40 = 64 pixels wide.
        BufferedImage imagen = new BufferedImage(filas[0].length() * 8 + 40, filas.length * 6 + 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < imagen.getWidth(); x++) {
            for (int y = 0; y < imagen.getHeight(); y++) {
                // Example: x = 29 gives modulo 4, so digit 1 and shift 3, its leftmost bit;
                // integer division rounds x = 19 to module 0, hence the x >= 20 check.
                int modulo = (x - 20) / 2, fila = (y - 20) / 6;
                boolean negro = x >= 20 && y >= 20 && fila < filas.length && modulo < filas[fila].length() * 4
                        && (Character.digit(filas[fila].charAt(modulo / 4), 16) >> (3 - modulo % 4) & 1) == 1;
                imagen.setRGB(x, y, negro ? 0 : 0xFFFFFF);
            }
        }
        return imagen;
    }

    @Test
    public void generaTedYCodigoComoTextoPorDefecto() throws Exception {
        String salida = ejecutar();
        String nombre = unico(".xml");
        // 14 digits follow the type, issuer RUT and folio of the defaults.
        assertTrue(nombre.matches("T033_76543210-3_50_\\d{14}\\.xml"));
        assertTrue(salida.contains("Generado el XML: " + nombre));
        String ted = tedFirmado(archivo(nombre));
        assertTrue(ted.contains("<RSR>MUÑOZ TAPIA LUIS ANDRES</RSR><MNT>219557</MNT><IT1>Pisco papel</IT1><CAF version=\"1.0\"><DA>"));
        // The .txt sibling holds the font text; redrawing and decoding it must give back the
        // signed TED exactly.
        assertEquals(ted, leerPdf417(dibujar(leer(archivo(nombre.replace(".xml", ".txt"))))));
    }

    @Test
    public void generaImagenJpegYGifConNombreFijo() throws Exception {
        // -s 2 writes an image instead of the text, -x fixes the base name, and the extension is
        // the lowercased -o; -v 3 lies within the 0 to 8 correction levels.
        ejecutar("-s", "2", "-o", "Jpeg", "-x", "factura", "-u", "12", "-v", "3");
        assertEquals(tedFirmado(archivo("factura.xml")), leerPdf417(ImageIO.read(archivo("factura.jpeg"))));
        ejecutar("-s", "2", "-o", "Gif", "-x", "truncada", "--pdfTruncado");
        assertEquals(tedFirmado(archivo("truncada.xml")), leerPdf417(ImageIO.read(archivo("truncada.gif"))));
        // Two runs, each leaving one XML and one image, with no .txt in image mode.
        assertEquals(4, carpeta.getRoot().list().length);
    }

    @Test
    public void ayudaDescribeLasOpciones() throws Exception {
        String salida = ejecutar("-h");
        assertTrue(salida.contains("HELP"));
        for (String opcion : new String[] {"--rutEmisor", "--caf", "--pdfNivelCorreccion", "--nombreSalida", "DD/MM/YYYY"}) {
            assertTrue(opcion, salida.contains(opcion));
        }
        // Help writes no files.
        assertEquals(0, carpeta.getRoot().list().length);
    }

    @Test
    public void cadaChequeoDaSuMensajeYNoEscribeArchivos() throws Exception {
        // This ordinary file serves both as an invalid -p and as a sentinel: after every failing
        // case it must be the folder's only entry and still be empty.
        File archivoComun = carpeta.newFile("no_es_carpeta");
        String conDoctype = cafCon("<AUTORIZACION>", "<!DOCTYPE AUTORIZACION []><AUTORIZACION>");
        // Each row is a message fragment, then arguments; 12345678-6 fails the check digit (5 is
        // right), 31/02 needs strict date parsing, folios 0 and 101 lie outside the CAF range, and
        // 34 is a valid type that differs from the CAF's.
        String[][] casos = {
            {"tipoDocumento son", "-d", "99"},
            {"Rut (Emisor y/o Receptor ) no es", "-r", "12345678-6"},
            {"El Monto Total debe ser un valor entero.", "-m", "219557.5"},
            {"El formato del parametro fecha no es valido", "-t", "31/02/2016"},
            {"El formato del parametro fecha no es valido", "-t", "15/13/2016"},
            {"tipoPdf417 son", "-s", "3"},
            {"pdfFormato son", "-s", "2", "-o", "Png"},
            {"El directorio de salida especificado no existe", "-p", new File(carpeta.getRoot(), "falta").getPath()},
            {"El directorio de salida especificado no existe", "-p", archivoComun.getPath()},
            {"La ruta especificada para el caf es incorrecta.", "--caf", "falta.xml"},
            {"La ruta especificada para el caf es incorrecta.", "--caf", conDoctype},
            {"El Rut Emisor especificado no coincide", "-i", "12345678-5"},
            {"El folio especificado no se encuentra", "-c", "0"},
            {"El folio especificado no se encuentra", "-c", "101"},
            {"El tipo de documento especificado no coincide", "-d", "34"},
        };
        for (String[] caso : casos) {
            String salida = ejecutar(Arrays.copyOfRange(caso, 1, caso.length));
            assertTrue(caso[0] + " en " + salida, salida.contains(caso[0]));
            assertEquals(caso[0], Arrays.asList("no_es_carpeta"), Arrays.asList(carpeta.getRoot().list()));
            assertEquals(0, archivoComun.length());
        }
    }

    @Test
    public void aceptaLosBordes() throws Exception {
        // Folios 1 and 100 are the accepted edges, and 3000000000 is above the int maximum of
        // 2147483647, so the amount must not be read as an int.
        String[][] casos = {
            {"-c", "1"},
            {"-c", "100"},
            {"-m", "3000000000"},
        };
        for (String[] caso : casos) {
            ejecutar(caso);
            // Cases that don't set -c keep the default folio 50.
            assertTrue(Arrays.toString(caso), leer(archivo(unico(".xml"))).contains("<F>" + ("-c".equals(caso[0]) ? caso[1] : "50") + "</F>"));
            // Emptied so unico finds exactly one XML on the next pass.
            for (File archivo : carpeta.getRoot().listFiles()) {
                archivo.delete();
            }
        }
        // A CAF copy with TD 110 makes type 110 match; unlike type 33, it accepts a decimal
        // amount.
        ejecutar("--caf", cafCon("<TD>33</TD>", "<TD>110</TD>"), "-d", "110", "-m", "219557.5", "-x", "exportacion");
        assertTrue(archivo("exportacion.xml").exists());
    }

    @Test
    public void unaGeneracionFallidaDejaElErrorEnLaCarpeta() throws Exception {
        // Level 9 is outside 0 to 8, so generation itself fails and an error file is written
        // instead.
        ejecutar("-v", "9");
        String nombre = unico(".xml");
        assertTrue(nombre, nombre.matches("error_\\d{18}\\.xml"));
        String error = leer(archivo(nombre));
        // The 18 digits in the name equal the text of the fecha element.
        assertEquals(nombre, "error_" + entre(error, "fecha") + ".xml");
        assertEquals("Error correction level must be between 0 and 8!", entre(error, "mensaje"));
        // No partial TED XML or image is left beside the error file.
        assertArrayEquals(new String[] {nombre}, carpeta.getRoot().list());
    }
}
