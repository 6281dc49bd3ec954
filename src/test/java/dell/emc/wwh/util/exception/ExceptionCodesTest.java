/*
 * Checks the lookup between exception code names and numbers in both directions, with -1 and null
 * returned for unknown entries. It also checks that RuntimeCodeException takes its code and
 * message from a wrapped CodeException, and that it keeps whatever cause it is given.
 */
package dell.emc.wwh.util.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExceptionCodesTest {

    @Test
    public void mapsNamesAndCodesBothWaysAndMisses() {
        assertEquals(1059, ExceptionCodes.getCodeByName("JOB_ABORTED"));
        assertEquals("LOCAL_JOB_FAILED", ExceptionCodes.getNameByCode(1011));
        assertEquals(-1, ExceptionCodes.getCodeByName("NO_SUCH_CODE"));
        assertNull(ExceptionCodes.getNameByCode(1));
    }

    @Test
    public void runtimeCodeExceptionKeepsTheCodeOfItsCause() {
        // This anonymous subclass sets code only inside setFields. The expected 1009 below
        // therefore needs CodeException's constructor to call setFields.
        CodeException cause = new CodeException("failed") {
            @Override
            protected void setFields() {
                code = ExceptionCodes.GLOBAL_JOB_FAILED.value();
            }
        };
        RuntimeCodeException wrapped = new RuntimeCodeException(cause);
        assertEquals(1009, wrapped.getCode());
        assertEquals("failed", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());
        assertEquals("GLOBAL_JOB_FAILED", cause.getName());
        Error error = new AssertionError("broken");
        assertSame(error, new RuntimeCodeException("failed", error).getCause());
    }
}
