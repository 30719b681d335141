package cl.britetec.utils;

/**
 * Checks of Chilean RUT numbers.
 */
public class RUTUtils {

    /**
     * Returns true for digits, a hyphen and the check digit (0-9, K or k) that the modulo 11 rule
     * gives for those digits, for example "30686957-4". Dots are not accepted.
     */
    public static boolean isValid(String rut) {
        if (rut == null || !rut.matches("\\d+-[0-9kK]")) {
            return false;
        }
        int suma = 0;
        int factor = 2;
        // Weights 2 to 7 repeat from the rightmost body digit. For 30686957-4 the sum is 194, 194
        // % 11 is 7, and 11 - 7 gives 4.
        for (int i = rut.length() - 3; i >= 0; i--) {
            suma += (rut.charAt(i) - '0') * factor;
            factor = factor == 7 ? 2 : factor + 1;
        }
        int resto = 11 - suma % 11;
        char dv = resto == 11 ? '0' : resto == 10 ? 'K' : (char) ('0' + resto);
        return Character.toUpperCase(rut.charAt(rut.length() - 1)) == dv;
    }
}
