/*
 * Defines a fixed set of document type constants, each wrapping an integer code, with equality and
 * hashing based on that code alone. The private constructor limits instances to the named
 * constants, and toString yields the bare code as text.
 */
package lanrenix.timbre;

public class TipoDocumento {

    public static final TipoDocumento FacturaElectronica = new TipoDocumento(33);
    public static final TipoDocumento FacturaElectronicaNoAfectaOExenta = new TipoDocumento(34);
    public static final TipoDocumento BoletaElectronica = new TipoDocumento(39);
    public static final TipoDocumento BoletaExentaElectronica = new TipoDocumento(41);
    public static final TipoDocumento LiquidacionFacturaElectronica = new TipoDocumento(43);
    public static final TipoDocumento FacturaCompraElectronica = new TipoDocumento(46);
    public static final TipoDocumento GuiaDespachoElectronica = new TipoDocumento(52);
    public static final TipoDocumento NotaDebitoElectronica = new TipoDocumento(56);
    public static final TipoDocumento NotaCreditoElectronica = new TipoDocumento(61);
    public static final TipoDocumento FacturaExportacion110 = new TipoDocumento(110);
    public static final TipoDocumento FacturaExportacion111 = new TipoDocumento(111);
    public static final TipoDocumento FacturaExportacion112 = new TipoDocumento(112);
    
    private TipoDocumento(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * True only for another TipoDocumento with the same code; null and objects of other types give
     * false.
     */
    public boolean equals(Object object) {
        if (object instanceof TipoDocumento) {
            if (((TipoDocumento)object).getValue() == this.getValue()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Depends only on value, so it agrees with equals; for code 33 it gives 23 * 7 + 33 = 194.
     */
    public int hashCode() {
        int hash = 7;
        hash = 23 * hash + this.value;
        return hash;
    }
    
    /**
     * Returns just the number, so FacturaElectronica prints as "33".
     */
    public String toString() {
        return String.valueOf(this.value);
    }

    private int value;

}
