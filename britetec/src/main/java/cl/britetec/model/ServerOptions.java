/*
 * Declares the command-line options main reads: OptionsParser fills each annotated public field
 * from its long name or one-letter abbreviation, using defaultValue when the option is absent. No
 * field is checked here. main validates RUTs, document type, amount, folio, date, barcode mode,
 * image format and output directory before use. The PDF417 layout fields reach the generator
 * unchecked.
 */
package cl.britetec.model;

import com.google.devtools.common.options.Option;
import com.google.devtools.common.options.OptionsBase;

public class ServerOptions extends OptionsBase {
	
	/**
	 * When true, main prints the long option descriptions and skips all checks and generation.
	 */
	@Option(
			name = "help",
			abbrev = 'h',
			help = "Imprime la informaciÃ³n de uso de los comandos.",
			defaultValue = "false",
			valueHelp = "Ex: java -jar DTETimbreJava.jar -i \"76543210-3\" -r \"12345678-5\" -n \"GONZALEZ TAPIA LUIS ANDRES\" -d 33 -t \"15/04/2016\" -c 101 -m 219557 -l \"Pisco papel 35Â°\" --caf \"C:\\Users\\usuario\\Desktop\\Test\\Caf\\Caf.xml\" -s 2 -u 18 -v 2 --pdfTruncado -o \"Jpeg\" -p \"C:\\Users\\usuario\\Desktop\\Test\\Salida\""
			)
	public boolean help;
			
    /**
     * Compared with the first RE element of the CAF, so it must match that text exactly, not only
     * be a valid RUT.
     */
    @Option(
    		name = "rutEmisor",
    		abbrev = 'i',
    		help = "RUT Emisor del documento tributario.",
    		category = "mandatory",
    		defaultValue = "",
    		valueHelp = "Ex: (30686957-4)"
    		)
    public String rutEmisor;
    
    /**
     * main checks only its format with RUTUtils, then passes it to the generator.
     */
    @Option(
    		name = "rutReceptor",
    		abbrev = 'r',
    		help = "Rut del receptor. Ejem (30686957-4).",
    		category = "mandatory",
    		defaultValue = "",
    		valueHelp = "Ex: (30686957-4)"
    		)
    public String rutReceptor;

    @Option(
    		name = "nombreReceptor",
    		abbrev = 'n',
    		help = "Nombre del receptor del documento tributario.",
    		category = "mandatory",
    		defaultValue = ""
    		)
    public String nombreReceptor;

    /**
     * The default 33 maps to FacturaElectronica, and codes outside the twelve listed make main
     * print the allowed values. It also forms the T prefix of generated names, padded so that 33
     * becomes 033.
     */
    @Option(
    		name = "tipoDocumento",
    		abbrev = 'd',
    		help = "Tipo de documento.",
    		category = "mandatory",
    		defaultValue = "33",
    		valueHelp = "Ex: 33(Factura ElectrÃ³nica); 34(Factura ElectrÃ³nica No Afecta O Exenta); 39(Boleta ElectrÃ³nica); 41(Boleta Exenta ElectrÃ³nica); 43(LiquidaciÃ³n Factura ElectrÃ³nica); 46(Factura Compra ElectrÃ³nica); 52(Guia Despacho ElectrÃ³nica); 56(Nota Debito ElectrÃ³nica); 61(Nota CrÃ©dito ElectrÃ³nica); 110(Factura ExportaciÃ³n 110); 111(Factura ExportaciÃ³n 111); 112(Factura ExportaciÃ³n 112)"
    		)
	public int tipoDocumento;

    
    /**
     * Parsed by main as dd/MM/yyyy, not leniently.
     */
    @Option(name = "fechaEmision",
    		abbrev = 't',
    		help = "Fecha de emisiÃ³n del documento tributario, DD/MM/YYYY.",
    		category = "mandatory",
    		defaultValue = "",
    		valueHelp = "Ex: (03/06/2014)")
	public String fechaEmision;

    
    /**
     * Must satisfy D ≤ folio ≤ H from the CAF; the default 0 passes only when D is 0 or less.
     */
    @Option(name = "folio",
    		abbrev = 'c',
    		help = "Folio del documento tributario. El folio debe estar en el rango especificado en el archivo de consumo de folios (CAF).",
    		category = "mandatory",
    		defaultValue = "0")
	public int folio;
    
    

    /**
     * Declared as double so fractional input parses, but main rejects fractions unless
     * tipoDocumento is 110, 111 or 112.
     */
    @Option(name = "montoTotal",
    		abbrev = 'm',
    		help = "Monto total del documento tributario.",
    		category = "mandatory",
    		defaultValue = "0")
	public double montoTotal;
    
    @Option(name = "nombreItem",
    		abbrev = 'l',
    		help = "Nombre del Item de la primera l\u00c3\u00adnea del detalle del documento tributario.",
    		category = "mandatory",
    		defaultValue = "",
    		valueHelp = "Ex: Leche Descremada")
	public String nombreItem;
    
    /**
     * Read both as XML, for the emitter, folio and type checks, and as raw bytes for the
     * generator. Any failure while reading it is reported as a wrong path.
     */
    @Option(name = "caf",
    		help = "Ruta y nombre del archivo de consumo de folios (CAF).",
    		category = "mandatory",
    		defaultValue = "",
    		valueHelp = "Ex: C:\\FacturaElectronica\\SII\\CAF\\FoliosSII.xml")
    public String caf;
    
    

    /**
     * Only 1 and 2 are accepted. With 1 the barcode goes to a .txt file; with 2 image bytes are
     * written using pdfFormato as the extension.
     */
    @Option(name = "tipoPdf417",
    		abbrev = 's',
    		help = "Tipo de cÃ³digo de barras (PDF417) a generar.",
    		category = "secondary",
    		defaultValue = "1",
    		valueHelp = "Ex: 1-fuente (instalar las fuentes en el sistema operativo); 2-imagen"
    		)
    public int tipoPdf417;

    
    /**
     * Neither this value, the correction level nor the truncation flag is checked by main; all
     * three go straight to the generator.
     */
    @Option(name = "pdfColumnas",
    		abbrev = 'u',
    		help = "Cantidad de columnas que tendrÃ¡ el cÃ³digo de barras (PDF417).",
    		category = "secondary",
    		defaultValue = "18"
    		)
	public int pdfColumnas;
    

    @Option(name = "pdfNivelCorreccion",
    		abbrev = 'v',
    		help = "Nivel de correcciÃ³n del cÃ³digo de barras (PDF417), esto permite que el cÃ³digo perdure sin perder datos.",
    		category = "secondary",
    		defaultValue = "5",
    		valueHelp = "Se recomienda como m\u00c3\u00adnimo 2 y el rango permitido es de 0 a 8")
	public int pdfNivelCorreccion;

    
    @Option(name = "pdfTruncado",
    		abbrev = 'w',
    		help = "El cÃ³digo de barras truncado usa menos Ã¡rea que el cÃ³digo de barras normal, el lado derecho del cÃ³digo se trunca.",
    		category = "secondary",
    		defaultValue = "false"
    		)
	public boolean pdfTruncado;

    
    /**
     * Checked case-insensitively against GIF and JPEG even in mode 1, where no image is written.
     * The default gives the extension .jpeg.
     */
    @Option(name = "pdfFormato",
    		abbrev = 'o',
    		help = "Formato de la imagen del cÃ³digo de barras (PDF417).",
    		category = "secondary",
    		defaultValue = "Jpeg",
    		valueHelp = "EX: Jpeg; Gif (Depende del valor del parÃ¡metro -tipoPdf417)"
    		)
	public String pdfFormato;

    
    /**
     * Must be an existing, writable directory. The error XML is written inside it when generation
     * fails.
     */
    @Option(name = "directorioSalida",
    		abbrev = 'p',
    		help = "Ruta en el sistema de archivos donde se copiarÃ¡n el Timbre ElectrÃ³nico Digital (TED) y el CÃ³digo de Barras (PDF417) generados.",
    		category = "mandatory",
    		defaultValue = "",
    		valueHelp = "Se crearÃ¡n dos archivos correspondientes con la siguiente nomenclatura {T}{NÃºmero del Documento}_{RUT Emisor}_{Folio}_{Marca de Tiempo}.xml, {T}{NÃºmero del Documento}_{RUT Emisor}_{Folio}_{Marca de Tiempo}.{jpeg, gif o txt}"
    		)
	public String directorioSalida;
    
    
    /**
     * When empty, the generated T-prefixed names are used. Otherwise both output files take this
     * base name plus .xml and the barcode extension.
     */
    @Option(name = "nombreSalida",
    		abbrev = 'x',
    		help = "Nombre de los archivos de salida sin extensiÃ³n, Timbre ElectrÃ³nico Digital (TED) y el CÃ³digo de Barras (PDF417) que serÃ¡n generados.",
    		category = "secondary",
    		defaultValue = "",
    		valueHelp = "Ex. Factura_555_30686957-X, serÃ¡n generados dos archivos Factura_555_30686957-X.xml (TED) y Factura_555_30686957-X.jpeg (CÃ³digo de Barras PDF417)"
    		)
    public String nombreSalida;
}
