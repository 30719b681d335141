/*
 * Builds a TED and its PDF417 barcode from command-line options and writes both into an output
 * directory. main parses the options into ServerOptions and checks them in a fixed order: document
 * type, RUTs, amount, CAF contents against the options, issue date, barcode settings and output
 * directory. Only after all checks pass does it call Generador.GenerarTimbre with the raw CAF
 * bytes. The TED XML goes to a .xml file and the barcode to a .txt or image file, both named with
 * one shared timestamp. getTipoDocumentoByInteger maps numeric codes to TipoDocumento, both for
 * the option and for the CAF's own type.
 */
package cl.britetec;

import cl.britetec.model.ServerOptions;
import cl.britetec.utils.RUTUtils;

import com.google.devtools.common.options.OptionsParser;

import lanrenix.timbre.Generador;
import lanrenix.timbre.TED;
import lanrenix.timbre.TipoDocumento;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DTETimbreJar {

    /**
     * Failures are reported only as printed messages. The returns inside the check chain skip the
     * closing "Listo!!!!" banner. The invalid-RUT, invalid-type and invalid-barcode-setting
     * branches do not return, so they fall through and still print it.
     */
    public static void main(String[] args) {
        OptionsParser argParser = OptionsParser.newOptionsParser(ServerOptions.class);
        try {
        	argParser.parseAndExitUponError(args);
            ServerOptions argData = argParser.getOptions(ServerOptions.class);
            if(argData != null){
            	// With help set, only the option descriptions are printed and nothing is checked
            	// or generated.
            	if(argData.help){
            		System.out.println("--------------------------------HELP--------------------------------");
            		System.out.println(argParser.describeOptions(Collections.<String, String>emptyMap(), OptionsParser.HelpVerbosity.LONG));
            	}else{
            		TipoDocumento docType = TipoDocumento.FacturaElectronica;
            		// The lookup returns null for any code outside the twelve mapped ones, which
            		// leads to the allowed-values message at the end of this chain. The
            		// FacturaElectronica default assigned above is always replaced when this
            		// branch runs.
            		if(getTipoDocumentoByInteger(argData.tipoDocumento) != null){
            			docType = getTipoDocumentoByInteger(argData.tipoDocumento);
                        if(!RUTUtils.isValid(argData.rutEmisor) || !RUTUtils.isValid(argData.rutReceptor)){
                        	System.out.println("--------------------------------INFO--------------------------------");
                        	System.out.println("El formato del parÃ¡metro Rut (Emisor y/o Receptor ) no es vÃ¡lido. Ej: (30686957-4)");
                        }else{
        					// Amounts must be whole except for types 110, 111 and 112. With type
        					// 33, 219557.5 is rejected here; with type 110 the same value passes
        					// on to the generator.
        					if(isDecimal(argData.montoTotal) && docType.getValue() != 110 && docType.getValue() != 111 && docType.getValue() != 112){
        						System.out.println("El Monto Total debe ser un valor entero. ");
        						return;
        					}else{
                                // The CAF is read twice: once parsed for the checks below, and
                                // once as raw bytes into caf, which is what the generator
                                // receives. The buffer is sized from the file length.
                                File file = new File(argData.caf);
                                byte[] caf = new byte[(int) file.length()];
                                try {
                                	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                	// With DOCTYPE declarations disallowed, a CAF that contains
                                	// one makes parse throw, and the catch below reports it as a
                                	// bad path.
                                	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	                        DocumentBuilder builder = factory.newDocumentBuilder();
        	                        Document xml = builder.parse(file);
        	                        
        	                        FileInputStream fis = new FileInputStream(file);
                                    fis.read(caf);                                    
                                    fis.close();
                                    
                                    if(xml != null){
            	                    // Only the first RE, D, H and TD elements are read. If one is
            	                    // missing, item(0) yields null and the resulting exception is
            	                    // also reported as a bad CAF path.
            	                    String rutEmisor = xml.getElementsByTagName("RE").item(0).getTextContent();
            	                    long folioI = Long.parseLong(xml.getElementsByTagName("D").item(0).getTextContent());
            	                    long folioF = Long.parseLong(xml.getElementsByTagName("H").item(0).getTextContent());
                                    String tipoDoc = xml.getElementsByTagName("TD").item(0).getTextContent();
                                    if(!rutEmisor.equals(argData.rutEmisor)){
                                        System.out.println("El Rut Emisor especificado no coincide con el campo Rut emisor del Caf suministrado.");
                                        return;
                                    }
                                    // The range is inclusive at both ends. With D = 1 and H = 100,
                                    // folios 1 and 100 pass and 101 is rejected.
                                    if(argData.folio < folioI || folioF < argData.folio){
                                        System.out.println("El folio especificado no se encuentra en el rango del Caf suministrado.");
                                        return;
                                    }
                                    // An unmapped TD code gives null, which never equals docType,
                                    // so it is rejected the same way as a mismatch.
                                    if(!docType.equals(getTipoDocumentoByInteger(Integer.parseInt(tipoDoc)))){
                                        System.out.println("El tipo de documento especificado no coincide con el campo tipo de documento del Caf suministrador.");
                                        return;
                                    }
                                    }
                                } catch (Exception e) {
                                    System.out.println("La ruta especificada para el caf es incorrecta.");
                                    return;
                                }                                
                                // This value is never used as is: the parse below either replaces
                                // it or the method returns.
                                Date fechaEmision = new Date();
                                try{                    
                                    // Not lenient, so out-of-range days or months fail instead
                                    // of rolling over.
                                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                                    format.setLenient(false);
                                    fechaEmision = format.parse(argData.fechaEmision);
                                }catch(Exception fex){
                                	System.out.println();
                                	System.out.println("El formato del parametro fecha no es valido. El formato correcto es DD/MM/YYYY. Ejem (03/06/2014).");
                                    return;
                                }
                                // Invalid barcode settings print a message but do not return, so
                                // the closing banner still prints.
                                if (argData.tipoPdf417 != 1 && argData.tipoPdf417 != 2) {
                                	System.out.println("Los valores permitidos para el parametro tipoPdf417 son: 1: fuente (instalar las fuentes en el sistema operativo), 2: imagen (ver parÃ¡metro -pdfFormato).");
                                } else {
                                	// Upper-casing makes the check case-insensitive, so "Jpeg",
                                	// "jpeg" and "JPEG" all pass. The generator receives this
                                	// upper-case form.
                                	String format = argData.pdfFormato.toUpperCase();
                                	if (!format.equals("GIF") && !format.equals("JPEG")) {
                                		System.out.println("Los valores permitidos para el parametro pdfFormato son: Jpeg, Gif)");
                                	} else {
                                		File folder = new File(argData.directorioSalida);
                                		if (!folder.isDirectory() || !folder.canWrite()){
                    						System.out.println("El directorio de salida especificado no existe o no tiene permisos de escritura.");
                    						return;
                                		}
                                		System.out.println("-------------------------------GENERANDO TEDS----------------------------------");
                                		try {
                                			// The returned TED carries XML text in getValor and
                                			// the barcode content in getCodigo and
                                			// codigoComoBytes. Any exception from here to the end
                                			// of this try produces an error XML file instead of
                                			// the outputs.
                                			TED ted = Generador.GenerarTimbre(argData.rutEmisor, docType, fechaEmision, argData.folio, argData.rutReceptor, argData.nombreReceptor, argData.montoTotal, argData.nombreItem, caf, argData.tipoPdf417, argData.pdfColumnas, argData.pdfNivelCorreccion, argData.pdfTruncado, format, argData.directorioSalida);
                                			String tedValor = ted.getValor();

                                			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                			DocumentBuilder builder = factory.newDocumentBuilder();
                                			// The text is parsed and then written through a
                                			// Transformer built without a stylesheet, which copies
                                			// the tree to the file unchanged.
                                			Document xmlTed = builder.parse(new InputSource(new StringReader(tedValor)));
                                			// Document type codes shorter than three digits get a leading zero
                                			String doctype = Integer.toString(argData.tipoDocumento).length() >= 3 ? Integer.toString(argData.tipoDocumento) : "0"+Integer.toString(argData.tipoDocumento);
                                			// One timestamp is taken once and shared by the .xml
                                			// and barcode names so the pair can be matched. For
                                			// example, type 33, emitter 76543210-3 and folio 101
                                			// give T033_76543210-3_101_<yyyyMMddHHmmss>.xml.
                                			String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                                			String xmlFileName = String.format("T%s_%s_%d_%s.xml", doctype, argData.rutEmisor, argData.folio, date);
                                			// A non-empty nombreSalida replaces the generated base
                                			// name of both files, so repeated runs with the same
                                			// name overwrite earlier output.
                                			if(!argData.nombreSalida.isEmpty()){
                                				xmlFileName = argData.nombreSalida+".xml";
                                			}
                                			String pathName = argData.directorioSalida+File.separator+xmlFileName;
                                			TransformerFactory tf = TransformerFactory.newInstance();
                                			Transformer t = tf.newTransformer();
                                			DOMSource source = new DOMSource(xmlTed);
                                			FileOutputStream fosXml = new FileOutputStream(new File(pathName));
                                			StreamResult result = new StreamResult(fosXml);
                                			t.transform(source, result);
                                			fosXml.close();
                                			System.out.println("Generado el XML: "+xmlFileName);
                                			// Mode 1 writes getCodigo as text to a .txt file. Mode
                                			// 2 writes codigoComoBytes as binary, with the
                                			// extension taken from the lowercased option, so
                                			// "Jpeg" gives ".jpeg".
                                			String ext = argData.tipoPdf417 == 1 ? "txt" : argData.pdfFormato.toLowerCase();
                                			String fileName = String.format("T%s_%s_%d_%s.%s", doctype, argData.rutEmisor, argData.folio, date, ext);
                                			if(!argData.nombreSalida.isEmpty()){
                                				fileName = argData.nombreSalida+"."+ext;
                                			}
                                			String absPath = argData.directorioSalida+File.separator+fileName;
                                			if (argData.tipoPdf417 == 1) {
                                				try {
                                					FileWriter fwted = new FileWriter(absPath);
                                					fwted.write(ted.getCodigo());
                                					fwted.close();
                                				} catch (IOException ex) {
                                					System.out.println("--------------------------------INFO--------------------------------");
                                					System.out.println("Existen problemas a la hora de salvar el codigo del TED dentro del fichero");
                                					return;
                                				}
                                			} else {
                                				FileOutputStream fos = new FileOutputStream(absPath);
                                				fos.write(ted.codigoComoBytes());
                                				fos.close();
                                			}
                                			System.out.println("Generado el "+ext.toUpperCase()+":"+fileName);
                                		} catch (Exception e) {
                                			// The millisecond field gives error files from runs
                                			// within the same second distinct names. The file is
                                			// error_<timestamp>.xml inside directorioSalida, which
                                			// was checked above to be a writable directory.
                                			// String.valueOf turns a null exception message into
                                			// the text "null".
                                			String date = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date());
                                			// The exception message is escaped so that markup
                                			// characters in it do not break the parse that follows.
                                			String errorXml = "<?xml version='1.0' encoding='UTF-8'?><error><fecha>"+date+"</fecha><mensaje>"+String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")+"</mensaje></error>";
                                			// An exception raised while building or writing this
                                			// error file is not caught here and reaches the outer
                                			// handler at the end of main.
                                			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                			DocumentBuilder builder = factory.newDocumentBuilder();
                                			Document xml = builder.parse(new InputSource(new StringReader(errorXml)));
                                			TransformerFactory tf = TransformerFactory.newInstance();
                                			Transformer t = tf.newTransformer();
                                			DOMSource source = new DOMSource(xml);
                                			FileOutputStream fosXml = new FileOutputStream(new File(argData.directorioSalida, "error_"+date+".xml"));
                                			StreamResult result = new StreamResult(fosXml);
                                			t.transform(source, result);
                                			fosXml.close();
                                			return;
                                		}                                    	
                                	}
                                }
                            }
                        }
                    }else{
                    	System.out.println("--------------------------------INFO--------------------------------");
                    	System.out.println("Los valores permitidos para el parametro tipoDocumento son: 33(Factura ElectrÃ³nica), 34(Factura ElectrÃ³nica No Afecta O Exenta), 39(Boleta ElectrÃ³nica), 41(Boleta Exenta ElectrÃ³nica), 43(LiquidaciÃ³n Factura ElectrÃ³nica), 46(Factura Compra ElectrÃ³nica), 52(Guia Despacho ElectrÃ³nica), 56(Nota Debito ElectrÃ³nica), 61(Nota CrÃ©dito ElectrÃ³nica), 110(Factura ExportaciÃ³n 110), 111(Factura ExportaciÃ³n 111), 112(Factura ExportaciÃ³n 112)");
                    }
            	}
            }
            // Reached after help output, after successful generation, and after the check branches
            // that print a message without returning.
            System.out.println();
            System.out.println("--------------------------------------------------------------------");
            System.out.println("Listo!!!!");
        }catch (Exception ex) {
        	System.out.println();
        	System.out.println("--------------------------------ERROR--------------------------------");
        	System.out.println("1");
        	System.out.println(ex.getMessage());
        }
    }
    
    /**
     * Returns true when value has a fractional part. The long cast truncates toward zero, so 12.7
     * gives 0.7 and true.
     */
    private static boolean isDecimal(double value){
    	 // Negative values behave the same way: -12.7 truncates to -12, leaving -0.7 and true,
    	 // while 5.0 leaves 0 and false.
    	 if(value-(long)value!=0)
    	        return true;
    	    return false;
    }
    
    /**
     * The map is rebuilt on every call, and main calls this up to three times per run. Codes
     * outside the twelve keys, such as 40, return null, which every caller treats as an
     * unsupported type.
     */
    private static TipoDocumento getTipoDocumentoByInteger(int docType){
    	Map<Integer, TipoDocumento> type = new HashMap<Integer, TipoDocumento>();
    	type.put(33, TipoDocumento.FacturaElectronica); 
    	type.put(34, TipoDocumento.FacturaElectronicaNoAfectaOExenta);
    	type.put(39, TipoDocumento.BoletaElectronica);
    	type.put(41, TipoDocumento.BoletaExentaElectronica);
    	type.put(43, TipoDocumento.LiquidacionFacturaElectronica);
    	type.put(46, TipoDocumento.FacturaCompraElectronica);
    	type.put(52, TipoDocumento.GuiaDespachoElectronica);
    	type.put(56, TipoDocumento.NotaDebitoElectronica);
    	type.put(61, TipoDocumento.NotaCreditoElectronica);
    	type.put(110, TipoDocumento.FacturaExportacion110);
    	type.put(111, TipoDocumento.FacturaExportacion111);
    	type.put(112, TipoDocumento.FacturaExportacion112);
    	
    	return type.containsKey(docType) ? type.get(docType) : null;
    }

}
