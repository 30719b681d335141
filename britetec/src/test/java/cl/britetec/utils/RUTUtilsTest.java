/*
 * Checks RUTUtils.isValid against check digits from each branch of the modulo 11 rule and against
 * malformed input; for 10000013-K the weighted sum is 12, and 11 − 12 % 11 = 10 gives K.
 */
package cl.britetec.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RUTUtilsTest {

    @Test
    public void aceptaElDigitoVerificadorDelModulo11() {
        for (String rut : new String[] {"30686957-4", "10000013-K", "10000013-k", "1000013-0"}) {
            assertTrue(rut, RUTUtils.isValid(rut));
        }
    }

    @Test
    public void rechazaOtrasFormas() {
        for (String rut : new String[] {null, "", "30686957-5", "30.686.957-4", "306869574"}) {
            assertFalse(rut, RUTUtils.isValid(rut));
        }
    }
}
