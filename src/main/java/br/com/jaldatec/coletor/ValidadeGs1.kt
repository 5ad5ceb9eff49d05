/*
 * Turns scanner reads of GS1 data into a LeituraGs1 built from the product code, lot, expiry date
 * as yyyy-MM-dd and a flag for whether GS1 parsing worked. It also normalizes typed expiry dates
 * into that same ISO form, which estaVencido then compares with the current time. interpretar
 * tries the parenthesized form first, then a raw element string starting with "01", and otherwise
 * returns the trimmed text with the flag false. The object holds no state.
 */
package br.com.jaldatec.coletor

import java.util.Calendar

/** Interpreta leituras GS1 (GTIN, validade e lote) e datas de validade digitadas. */
object ValidadeGs1 {

    fun interpretar(raw: String): LeituraGs1 {
        var s = raw.trim()
        // Remove o identificador de simbologia enviado por alguns leitores
        if (s.startsWith("]d2") || s.startsWith("]C1") || s.startsWith("]Q3")) {
            s = s.substring(3)
        }
        // A leading group separator is dropped so that the raw "01" check below can match at
        // position zero.
        if (s.startsWith("\u001D")) s = s.substring(1)

        // In the parenthesized form each AI is found by its own regex, so their order does not
        // matter, and the lot stops at the next "(" or group separator. If no 14-digit (01) is
        // found, the code falls through to the raw parsing.
        if (s.contains("(01)")) {
            val gtin = Regex("\\(01\\)(\\d{14})").find(s)?.groupValues?.get(1) ?: ""
            val valRaw = Regex("\\(17\\)(\\d{6})").find(s)?.groupValues?.get(1) ?: ""
            val lote = Regex("\\(10\\)([^(\u001D]+)").find(s)?.groupValues?.get(1)?.trim() ?: ""
            if (gtin.isNotEmpty()) {
                return LeituraGs1(gtinParaEan(gtin), lote, yymmddParaIso(valRaw), true)
            }
        }

        // The 18-character minimum is "01" plus 14 digits plus at least two more characters.
        if (s.length >= 18 && s.startsWith("01")) {
            var idx = 2
            val gtin = s.substring(idx, idx + 14)
            if (!gtin.all { it.isDigit() }) return LeituraGs1(s, "", "", false)
            idx += 14
            var validade = ""
            var lote = ""
            while (idx < s.length) {
                val ch = s[idx]
                if (ch == '\u001D') {
                    idx++
                    continue
                }
                val rem = s.substring(idx)
                when {
                    // AIs 17 and 11 are fixed-length: the AI plus 6 digits takes 8 characters, so
                    // "17261200" gives "2026-12-28".
                    rem.startsWith("17") && rem.length >= 8 && rem.substring(2, 8).all { it.isDigit() } -> {
                        validade = yymmddParaIso(rem.substring(2, 8))
                        idx += 8
                    }
                    rem.startsWith("11") && rem.length >= 8 && rem.substring(2, 8).all { it.isDigit() } -> {
                        // produção — ignora
                        idx += 8
                    }
                    // The lot is variable-length and runs to the first group separator or to the
                    // end of the string, and the index moves past that separator.
                    rem.startsWith("10") -> {
                        val gs = rem.indexOf('\u001D')
                        lote = if (gs > 2) rem.substring(2, gs) else rem.substring(2)
                        idx += if (gs > 0) gs + 1 else rem.length
                    }
                    // The value of AI 21 is skipped the same way as a lot and is not stored.
                    rem.startsWith("21") -> {
                        val gs = rem.indexOf('\u001D')
                        idx += if (gs > 0) gs + 1 else rem.length
                    }
                    else -> break
                }
            }
            return LeituraGs1(gtinParaEan(gtin), lote.trim(), validade, true)
        }

        return LeituraGs1(s, "", "", false)
    }

    /**
     * Drops one leading zero, so "07891234567895" becomes "7891234567895".
     */
    private fun gtinParaEan(gtin14: String): String {
        if (gtin14.length == 14 && gtin14.startsWith("0")) {
            return gtin14.substring(1)
        }
        return gtin14
    }

    /**
     * Years always fall in 2000–2099, and the day is only bounded to 1..31 without checking the
     * month's length.
     */
    private fun yymmddParaIso(yymmdd: String): String {
        if (yymmdd.length != 6) return ""
        val yy = yymmdd.substring(0, 2).toIntOrNull() ?: return ""
        val mm = yymmdd.substring(2, 4).toIntOrNull() ?: return ""
        var dd = yymmdd.substring(4, 6).toIntOrNull() ?: 1
        if (mm !in 1..12) return ""
        val yyyy = 2000 + yy
        // Dia "00" indica apenas mês/ano; usa o dia 28
        if (dd == 0) {
            dd = 28
        }
        return "%04d-%02d-%02d".format(yyyy, mm, dd.coerceIn(1, 31))
    }

    /** Aceita MM/AA, MM/AAAA ou DD/MM/AA(AA). */
    fun normalizarDigitada(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        val mExp = Regex("^(\\d{2})/(\\d{2,4})$").matchEntire(s)
        if (mExp != null) {
            val mm = mExp.groupValues[1].toIntOrNull() ?: return s
            val y = mExp.groupValues[2]
            // A month/year entry resolves to the last day of that month through Calendar, so
            // "02/28" gives "2028-02-29".
            val yyyy = if (y.length == 2) 2000 + (y.toIntOrNull() ?: 26) else (y.toIntOrNull() ?: 2026)
            if (mm !in 1..12) return s
            val cal = Calendar.getInstance().apply {
                set(Calendar.YEAR, yyyy)
                set(Calendar.MONTH, mm - 1)
                set(Calendar.DAY_OF_MONTH, 1)
            }
            val dd = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            return "%04d-%02d-%02d".format(yyyy, mm, dd)
        }
        // The typed day is kept as given. An invalid month or day returns the trimmed input
        // unchanged.
        val mDmy = Regex("^(\\d{2})/(\\d{2})/(\\d{2,4})$").matchEntire(s)
        if (mDmy != null) {
            val dd = mDmy.groupValues[1].toIntOrNull() ?: return s
            val mm = mDmy.groupValues[2].toIntOrNull() ?: return s
            val ySuffix = mDmy.groupValues[3]
            val yyyy = when {
                ySuffix.length == 2 -> 2000 + (ySuffix.toIntOrNull() ?: 26)
                else -> ySuffix.toIntOrNull() ?: 2026
            }
            if (mm !in 1..12 || dd !in 1..31) return s
            return "%04d-%02d-%02d".format(yyyy, mm, dd)
        }
        return s
    }

    /**
     * A date counts as expired only after 23:59:59 local time on that day. Text that is not
     * yyyy-MM-dd is never reported as expired.
     */
    fun estaVencido(isoDate: String): Boolean {
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").matchEntire(isoDate) ?: return false
        val cal = Calendar.getInstance()
        cal.set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt(), 23, 59, 59)
        return cal.timeInMillis < System.currentTimeMillis()
    }
}
