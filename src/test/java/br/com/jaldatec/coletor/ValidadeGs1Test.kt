/*
 * Unit tests for ValidadeGs1: parsing scanner strings into GTIN, lot, ISO validity and a GS1 flag;
 * normalizing typed validity dates; and the expiry check.
 */
package br.com.jaldatec.coletor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidadeGs1Test {
    @Test
    fun interpretaLeiturasGs1() {
        assertEquals(LeituraGs1("7891000100103", "AB12", "2026-12-31", true),
            ValidadeGs1.interpretar("(01)07891000100103(17)261231(10)AB12"))
        assertEquals(LeituraGs1("7891000100103", "L0T", "2027-01-28", true),
            ValidadeGs1.interpretar("]d2\u001D010789100010010310L0T\u001D11260101172701002112345"))
        // An impossible date (month 13) leaves validity empty, while the reading still counts as
        // GS1.
        assertEquals(LeituraGs1("17896006711114", "", "", true), ValidadeGs1.interpretar("]C1011789600671111417261399"))
        assertEquals(LeituraGs1("7891000100103", "", "", false), ValidadeGs1.interpretar(" 7891000100103 "))
        // A leading 01 followed by non-digits is not taken as GS1.
        assertEquals(LeituraGs1("01ABCDEFGHIJKLMNOP", "", "", false), ValidadeGs1.interpretar("01ABCDEFGHIJKLMNOP"))
    }

    @Test
    fun normalizaValidadeDigitada() {
        // A month and year give the last day of that month, leap years included.
        assertEquals("2024-02-29", ValidadeGs1.normalizarDigitada("02/24"))
        assertEquals("2023-02-28", ValidadeGs1.normalizarDigitada("02/2023"))
        assertEquals("2026-03-15", ValidadeGs1.normalizarDigitada("15/03/2026"))
        assertEquals("2027-07-01", ValidadeGs1.normalizarDigitada("01/07/27"))
        // Input that is not a valid date comes back trimmed but otherwise as typed.
        assertEquals("13/26", ValidadeGs1.normalizarDigitada(" 13/26 "))
        assertEquals("32/01/2026", ValidadeGs1.normalizarDigitada("32/01/2026"))
        assertEquals("", ValidadeGs1.normalizarDigitada("  "))
    }

    @Test
    fun venceDepoisDoFimDoDia() {
        assertTrue(ValidadeGs1.estaVencido("2020-01-31"))
        // Today's date is not yet expired, and a date that is not ISO is never reported as
        // expired.
        assertFalse(ValidadeGs1.estaVencido(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())))
        assertFalse(ValidadeGs1.estaVencido("2999-12-31"))
        assertFalse(ValidadeGs1.estaVencido("31/01/2020"))
    }
}
