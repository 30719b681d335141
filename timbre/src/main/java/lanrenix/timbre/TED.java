package lanrenix.timbre;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A generated TED: its signed XML and its PDF417 symbol, as text for a PDF417 font or as an image.
 */
public class TED {

    /** Pixels a module is wide in the image. */
    private static final int PIXELES_MODULO = 2;
    /** Modules a row is high in the image. */
    private static final int ALTO_FILA = 3;
    /** Modules of white around the symbol in the image. */
    private static final int MARGEN = 5;

    private final String valor;
    private final byte[][] modulos;
    private final String formato;

    /**
     * @param modulos the symbol's rows, top row first, 1 for a black module
     * @param formato the image format of codigoComoBytes, GIF or JPEG
     */
    TED(String valor, byte[][] modulos, String formato) {
        this.valor = valor;
        this.modulos = modulos;
        this.formato = formato;
    }

    /**
     * The signed TED XML.
     */
    public String getValor() {
        return valor;
    }

    /**
     * One line per row of the symbol, top row first; each character is the hexadecimal digit of
     * four modules read as bits, leftmost highest and 1 for black. Rows are padded with white.
     */
    public String getCodigo() {
        StringBuilder codigo = new StringBuilder();
        for (byte[] fila : modulos) {
            // Each group of four modules becomes one digit. For example 1,0,1,1 gives binary 1011,
            // which is "B". A 17-module row gives five digits, the last padded with three white
            // bits.
            for (int i = 0; i < fila.length; i += 4) {
                int digito = 0;
                for (int j = i; j < i + 4; j++) {
                    // Modules must be 0 or 1; any other value would spill into the neighbouring
                    // bits.
                    digito = digito << 1 | (j < fila.length ? fila[j] : 0);
                }
                codigo.append(Character.toUpperCase(Character.forDigit(digito, 16)));
            }
            codigo.append(System.lineSeparator());
        }
        return codigo.toString();
    }

    /**
     * The symbol as an image in the format given to the generator: black modules on white, with a
     * white quiet zone.
     */
    public byte[] codigoComoBytes() throws IOException {
        // modulos must hold at least one row, and the width comes from the first row. For example
        // 100 modules by 10 rows gives (100 + 10) * 2 = 220 pixels wide and (30 + 10) * 2 = 80
        // high. Gray with no alpha channel suits both the GIF and JPEG writers.
        BufferedImage imagen = new BufferedImage((modulos[0].length + 2 * MARGEN) * PIXELES_MODULO,
                (modulos.length * ALTO_FILA + 2 * MARGEN) * PIXELES_MODULO, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D grafico = imagen.createGraphics();
        grafico.setColor(Color.WHITE);
        grafico.fillRect(0, 0, imagen.getWidth(), imagen.getHeight());
        grafico.setColor(Color.BLACK);
        for (int y = 0; y < modulos.length; y++) {
            for (int x = 0; x < modulos[y].length; x++) {
                if (modulos[y][x] == 1) {
                    // Each black module is a 2 by 6 pixel block.
                    grafico.fillRect((MARGEN + x) * PIXELES_MODULO, (MARGEN + y * ALTO_FILA) * PIXELES_MODULO,
                            PIXELES_MODULO, ALTO_FILA * PIXELES_MODULO);
                }
            }
        }
        grafico.dispose();
        ByteArrayOutputStream imagenBytes = new ByteArrayOutputStream();
        // A format name with no ImageIO writer makes write return false, and an empty array is
        // returned.
        ImageIO.write(imagen, formato, imagenBytes);
        return imagenBytes.toByteArray();
    }
}
