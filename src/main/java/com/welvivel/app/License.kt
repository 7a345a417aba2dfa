package com.welvivel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale

/**
 * Licentiesysteem: proefperiode plus ontgrendeling via een ECDSA-P256-handtekening.
 *
 *  - De apparaatcode (8 tekens) wordt afgeleid uit SHA-256("welvivel-dev|" + ANDROID_ID).
 *  - Een ontgrendelcode is "base64url(handtekening)": een ECDSA-P256/SHA-256-handtekening over
 *    de apparaatcode, gecontroleerd met de ingebakken publieke sleutels. Een code hoort dus bij
 *    één apparaat.
 *  - Een master-sleutel wordt gecontroleerd via sha256(salt|code) en als "master" opgeslagen.
 *
 * Opslag: voorkeuren "settings" + bestand in filesDir + bestand in externalFilesDir.
 */
object License {
    private const val PREFS = "settings"
    private const val KEY_UNLOCK = "unlock"
    private const val KEY_TRIAL = "trial_start"
    private const val KEY_SEEN = "last_seen"    // laatst waargenomen tijd (tegen terugzetten van de klok)
    private const val KEY_PURCHASE = "purchase_code"

    private const val TRIAL_DAYS = 7L
    private const val DAY_MS = 24L * 60 * 60 * 1000

    private const val DEVICE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // zonder 0/O/1/I

    const val PAY_URL = ""

    // Basis-URL van de ontgrendel-API (zonder afsluitende slash). De systeemeigenschap
    // "welvivel.unlock_api" wijst voor proefdraaien en tests naar een lokale vervanger.
    val UNLOCK_API get() = (System.getProperty("welvivel.unlock_api") ?: "https://unlock-api.example").trimEnd('/')

    /**
     * Laat de activity door als de app ontgrendeld is of de proefperiode nog loopt;
     * anders wordt LockActivity gestart en deze activity gesloten.
     */
    fun gate(activity: Activity): Boolean {
        if (isUnlocked(activity)) {
            AppLog.i("Lic", "Toegang: ontgrendeld")
            return true
        }
        // Unlock is checked first, so trialDaysLeft, which writes to the stores, is skipped when
        // unlocked.
        val left = trialDaysLeft(activity)
        if (left > 0) {
            AppLog.i("Lic", "Toegang: proefversie, nog $left dagen")
            return true
        }
        AppLog.w("Lic", "Toegang geblokkeerd: proefperiode afgelopen")
        activity.startActivity(Intent(activity, LockActivity::class.java))
        // The activity is finished so that going back does not return to the blocked screen.
        activity.finish()
        return false
    }

    /** Apparaatcode voor weergave (XXXX-XXXX). */
    fun deviceCode(context: Context): String = formatDeviceCode(deviceHash8(androidId(context)))

    /** Betaalpagina-URL voor dit toestel, met een `lang=`-hint voor de app-taal.
     *  Null als er geen ontgrendel-API is geconfigureerd. */
    fun payUrl(context: Context): String? {
        // UNLOCK_API has its trailing slash trimmed, so appending "/start" yields a single slash.
        val base = UNLOCK_API
        if (base.isBlank()) return null
        return base + "/start?code=" + deviceHash8(androidId(context)) + langParam(appLanguage())
    }

    /** Actieve app-taal als taalcode (in-app-lokaliteit wint van de systeemtaal; zonder
     *  app-lokaliteit volgt de app het apparaat). */
    private fun appLanguage(): String {
        val appLocales = AppCompatDelegate.getApplicationLocales()
        val locale = if (!appLocales.isEmpty) appLocales[0] else null
        return (locale ?: Locale.getDefault()).language
    }

    /** `lang`-hint: alleen `de`/`nl`/`en`; andere talen vallen terug op Engels. */
    fun langParam(language: String?): String {
        val l = (language ?: "").lowercase(java.util.Locale.ROOT)
        // Only the first two letters count. For example, "nl-BE" gives "nl", and null or empty
        // input gives "en".
        val code = l.take(2)
        return "&lang=" + if (code in setOf("nl", "de")) code else "en"
    }

    /** URL van het claim-eindpunt voor dit toestel; null als er geen API is geconfigureerd. */
    fun claimUrl(context: Context): String? {
        val base = UNLOCK_API
        if (base.isBlank()) return null
        return "$base/claim?code=${deviceHash8(androidId(context))}"
    }

    /** URL om een aankoop met een koopcode te herstellen voor dit toestel.
     *  Null als er geen API is geconfigureerd of de koopcode ongeldig is. */
    fun restoreUrl(context: Context, purchaseInput: String): String? {
        val base = UNLOCK_API; if (base.isBlank()) return null
        val norm = normalizePurchase(purchaseInput) ?: return null
        return "$base/restore?purchase=$norm&code=${deviceHash8(androidId(context))}"
    }

    /** Normaliseert invoer naar de 12-tekens koopcode (hoofdletters, zonder scheidingstekens
     *  en zonder "MPTV"-voorvoegsel) of null als de invoer geen geldige koopcode is. */
    fun normalizePurchase(input: String): String? {
        // For example, "mptv-ab23-cd45-ef67" becomes "MPTVAB23CD45EF67" (16 characters) and then
        // "AB23CD45EF67".
        var b = input.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        // The prefix is stripped only at exactly 16 characters, so a 12-character code starting
        // with MPTV is kept as is.
        if (b.startsWith("MPTV") && b.length == 16) b = b.substring(4)
        return if (b.length == 12 && b.all { it in DEVICE_ALPHABET }) b else null
    }

    /** Of de invoer een geldige koopcode is. */
    fun isPurchaseCode(input: String): Boolean = normalizePurchase(input) != null

    /** Weergave met streepjes: MPTV-XXXX-YYYY-ZZZZ. */
    fun formatPurchase(p12: String): String =
        "MPTV-${p12.substring(0, 4)}-${p12.substring(4, 8)}-${p12.substring(8)}"

    /** De opgeslagen koopcode in weergavevorm, of null als er geen geldige is opgeslagen. */
    fun purchaseCode(context: Context): String? {
        // The stored value is normalized again when read, so an invalid stored value yields null.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PURCHASE, null) ?: return null
        return normalizePurchase(stored)?.let { formatPurchase(it) }
    }

    /** Slaat de genormaliseerde koopcode op; ongeldige of lege invoer wordt genegeerd. */
    fun savePurchaseCode(context: Context, input: String?) {
        val norm = normalizePurchase(input ?: return) ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PURCHASE, norm).apply()
    }

    /** 8-tekens apparaatcode: 8 karakters uit SHA-256("welvivel-dev|" + ANDROID_ID). */
    fun deviceHash8(androidId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(("welvivel-dev|" + androidId).toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(8)
        // Each of the first 8 digest bytes is read as 0..255 and reduced modulo the 32-letter
        // alphabet. Since 256 is a multiple of 32, every letter is equally likely. For example,
        // byte 0xC5 = 197, and 197 % 32 = 5 gives 'F'.
        for (i in 0 until 8) sb.append(DEVICE_ALPHABET[(digest[i].toInt() and 0xFF) % DEVICE_ALPHABET.length])
        return sb.toString()
    }

    /** Zet een 8-tekens code om naar XXXX-XXXX; andere lengtes blijven ongewijzigd. */
    fun formatDeviceCode(code8: String): String =
        if (code8.length == 8) code8.substring(0, 4) + "-" + code8.substring(4) else code8

    /** Hoofdletters, alleen letters en cijfers. */
    fun normalizeDeviceCode(input: String): String =
        input.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** Probeert te ontgrendelen; schrijft bij succes de ontgrendelwaarde naar alle stores. */
    fun tryUnlock(context: Context, input: String): Boolean {
        val reason = validate(context, input)
        if (reason == null) {
            AppLog.w("Lic", "Ontgrendelpoging mislukt (code ongeldig)")
            return false
        }
        // The stored value is the code itself or "master", not a flag, so isUnlocked re-verifies
        // it against this device's code on every read.
        for (s in unlockStores(context)) s.write(reason) // stempel op alle stores schrijven
        AppLog.i("Lic", "Ontgrendeld met " + (if (reason == "master") "master key" else "apparaatcode"))
        return true
    }

    /**
     * Controleert een opgeslagen ontgrendelwaarde bij elke toegang: "master" is geldig, anders moet
     * de waarde een geldige handtekening over de apparaatcode zijn.
     */
    private fun isUnlockValueValid(context: Context, value: String): Boolean {
        if (value == "master") return true
        return try {
            val sig = Base64.getUrlDecoder().decode(padBase64Url(value))
            verifySignature(deviceHash8(androidId(context)), sig)
        } catch (_: Throwable) {
            false
        }
    }

    /** Controleert of de invoer de master-sleutel is (sha256(salt|code) == hash). */
    fun isMasterKey(input: String): Boolean {
        // Only trimming and uppercasing apply here; inner whitespace is kept before hashing with
        // the salt prefix.
        val code = input.trim().uppercase(java.util.Locale.ROOT)
        return sha256Hex(MASTER_SALT + code) == MASTER_HASH
    }

    /** Geeft "master", de geldige ontgrendelcode zelf, of null (= ongeldig) terug. */
    private fun validate(context: Context, input: String): String? {
        val code = input.trim()
        if (code.isEmpty()) return null
        if (isMasterKey(code)) return "master"

        // Inner whitespace is removed so a code split over lines still decodes; this compact form
        // is what gets stored.
        val compact = code.filterNot { it.isWhitespace() }
        val sig = try { Base64.getUrlDecoder().decode(padBase64Url(compact)) } catch (_: Throwable) { null } ?: return null
        return if (verifySignature(deviceHash8(androidId(context)), sig)) compact else null
    }

    /** Hex-weergave (kleine letters) van SHA-256 over de UTF-8-bytes. */
    fun sha256Hex(value: String): String {
        val b = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        // Negative bytes format as two hex digits, e.g. -1 as "ff", giving 64 characters in total.
        return b.joinToString("") { "%02x".format(it) }
    }

    // ─── IO-abstractie (meerdere onafhankelijke stores) ───────────────────
    private interface Store {
        /** Opgeslagen waarde of null. */
        fun read(): String?
        fun write(value: String)
    }

    /** Voorkeur + bestand in filesDir/externalFilesDir voor de ontgrendelwaarde. */
    private fun unlockStores(context: Context): List<Store> = stampedStores(context, KEY_UNLOCK, ".licentie")
    /** Voorkeur + bestand in filesDir/externalFilesDir voor de proefstart. */
    private fun trialStores(context: Context): List<Store> = stampedStores(context, KEY_TRIAL, ".trial")
    /** Voorkeur + bestand in filesDir/externalFilesDir voor de laatst geziene tijd. */
    private fun seenStores(context: Context): List<Store> = stampedStores(context, KEY_SEEN, ".seen")

    /** Voorkeur-store plus bestand-stores (filesDir en, indien beschikbaar, externalFilesDir). */
    private fun stampedStores(context: Context, prefsKey: String, fileName: String): List<Store> {
        // The order is fixed: preference at index 0, filesDir at 1, externalFilesDir at 2.
        // isUnlocked relies on these indices.
        val list = ArrayList<Store>(3)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        list.add(object : Store {
            override fun read(): String? = prefs.getString(prefsKey, null)
            override fun write(value: String) { prefs.edit().putString(prefsKey, value).apply() }
        })
        list.add(fileStore(java.io.File(context.filesDir, fileName)))
        // External storage may be null or throw; then only the first two stores are used.
        try { context.getExternalFilesDir(null)?.let { list.add(fileStore(java.io.File(it, fileName))) } } catch (_: Throwable) {}
        return list
    }

    private fun fileStore(f: java.io.File) = object : Store {
        override fun read(): String? = try {
            // A missing, blank or unreadable file reads as null, so that store counts as unset.
            if (f.exists()) f.readText().trim().ifBlank { null } else null
        } catch (_: Throwable) { null }
        // A failed write is ignored; the other stores still receive the value.
        override fun write(value: String) { try { f.writeText(value) } catch (_: Throwable) {} }
    }

    /**
     * Begin van de proefperiode: de vroegste positieve stempel uit de stores of de
     * Android-installatietijd. Is er geen enkele, dan wordt nu vastgelegd in alle stores.
     */
    private fun trialStart(context: Context): Long {
        // Zero and negative values count as unset, so the 0 that installTime returns on failure
        // never becomes the start.
        fun isSet(t: Long?) = t != null && t >= 1L
        var best = Long.MAX_VALUE
        for (s in trialStores(context)) { val t = s.read()?.toLongOrNull(); if (isSet(t) && t!! < best) best = t }
        val install = installTime(context)
        // Taking the minimum means that clearing some stores, or writing a later time into one,
        // cannot move the start forward.
        if (isSet(install) && install < best) best = install
        if (best != Long.MAX_VALUE) return best
        val now = System.currentTimeMillis()
        // This write only happens when nothing was found; an existing start is never rewritten
        // here.
        for (s in trialStores(context)) s.write(now.toString())
        return now
    }

    /**
     * Huidige tijd, nooit vroeger dan de hoogste eerder geziene tijd (tegen terugzetten van de
     * systeemklok); het resultaat wordt in alle stores opgeslagen.
     */
    private fun effectiveNow(context: Context): Long {
        var seen = 0L
        for (s in seenStores(context)) { val t = s.read()?.toLongOrNull(); if (t != null && t > seen) seen = t }
        // If the clock is set back, time is counted from the highest value seen, so elapsed days
        // never shrink.
        val now = maxOf(System.currentTimeMillis(), seen)
        // The stores are written on every call, so each trialDaysLeft call advances the stored
        // time.
        for (s in seenStores(context)) s.write(now.toString())
        return now
    }

    private fun installTime(context: Context): Long =
        try { context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime } catch (_: Throwable) { 0L }

    /**
     * Every device without an ANDROID_ID gets the same device code, derived from "unknown".
     */
    private fun androidId(context: Context): String =
        try { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown" }
        catch (_: Throwable) { "unknown" }

    fun isUnlocked(context: Context): Boolean {
        for ((i, s) in unlockStores(context).withIndex()) {
            val v = s.read() ?: continue
            // "master" telt alleen uit de app-eigen opslag (voorkeur en filesDir, de eerste twee
            // stores); het bestand in externalFilesDir is daarvoor niet voldoende afgeschermd.
            if (v == "master" && i >= 2) continue
            if (isUnlockValueValid(context, v)) return true
        }
        return false
    }

    /** Aantal resterende proefdagen (0 = vervallen). */
    fun trialDaysLeft(context: Context): Long {
        val start = trialStart(context)
        // Integer division floors the result. For example, 6.9 days elapsed counts as 6, leaving 1
        // day until a full 7 days have passed.
        val elapsedDays = (effectiveNow(context) - start) / DAY_MS
        return (TRIAL_DAYS - elapsedDays).coerceAtLeast(0)
    }

    /** Achtervoegsel met de resterende proefdagen (plurals); leeg als de app ontgrendeld is. */
    fun trialSuffix(context: Context): String {
        if (isUnlocked(context)) return ""
        val days = trialDaysLeft(context)
        // The count is clamped to 1 only for choosing the plural form; the formatted number stays
        // days, so 0 is shown with the form used for 1.
        return context.resources.getQuantityString(R.plurals.home_trial_suffix_days, days.coerceAtLeast(1).toInt(), days)
    }

    /** Bannertekst met de resterende proefdagen (plurals); leeg als de app ontgrendeld is. */
    fun trialBannerText(context: Context): String {
        if (isUnlocked(context)) return ""
        val days = trialDaysLeft(context)
        return context.resources.getQuantityString(R.plurals.home_trial_banner_days, days.coerceAtLeast(1).toInt(), days)
    }

    // ─── ECDSA ────────────────────────────────────────────────────────────

    fun padBase64Url(s: String): String {
        // Pads to a multiple of 4. For example, a 64-byte signature is 86 characters unpadded and
        // gets "==" to make 88.
        val mod = s.length % 4
        return if (mod == 0) s else s + "=".repeat(4 - mod)
    }

    /** Controleert een handtekening in IEEE-P1363-formaat (raw r||s, 64 bytes) of DER-formaat. */
    fun verifySignature(payload: String, signature: ByteArray): Boolean {
        // With no decodable key, no signature unlocks; a master key still passes through
        // isMasterKey.
        if (publicKeys.isEmpty()) return false
        // Exactly 64 bytes is treated as raw r||s; any other length is passed on unchanged as DER.
        val der = if (signature.size == 64) rawToDer(signature) else signature
        val data = payload.toByteArray(Charsets.UTF_8)
        // Elke sleutel proberen; een fout bij het verifiëren telt als ongeldig.
        for (key in publicKeys) {
            if (try { java.security.Signature.getInstance("SHA256withECDSA").run {
                initVerify(key); update(data); verify(der) } } catch (_: Throwable) { false }) return true
        }
        return false
    }

    /** Converteert een 64-byte raw-ECDSA-handtekening (r||s) naar DER (SEQUENCE{INTEGER r, INTEGER s}). */
    fun rawToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64) { "raw signature moet 64 bytes zijn" }
        fun encodeInt(bytesIn: ByteArray): ByteArray {
            var s = 0
            // Leading zero bytes are stripped for minimal DER, but at least one byte is kept, so a
            // zero value still encodes as 02 01 00.
            while (s < bytesIn.size - 1 && bytesIn[s] == 0.toByte()) s++
            var v = bytesIn.copyOfRange(s, bytesIn.size)
            // A DER INTEGER is signed, so a value whose first byte has the top bit set gets a 0x00
            // prefix to stay positive. For example, an r starting with 0x9A becomes 33 bytes: 00
            // 9A ...
            if (v[0].toInt() and 0x80 != 0) v = byteArrayOf(0) + v
            return byteArrayOf(0x02, v.size.toByte()) + v
        }
        val content = encodeInt(raw.copyOfRange(0, 32)) + encodeInt(raw.copyOfRange(32, 64))
        // Each INTEGER is at most 2 + 33 = 35 bytes, so for P-256 the content is at most 70 bytes
        // and the short length form applies. The 0x81 form covers lengths 128..255.
        return if (content.size < 128)
            byteArrayOf(0x30, content.size.toByte()) + content
        else
            byteArrayOf(0x30, 0x81.toByte(), content.size.toByte()) + content
    }

    // Ingebakken ECDSA-P256 publieke sleutels (X.509/SPKI-DER, base64).
    private const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEANWb8rYz99hKoP6H/hdrxgVwBz46h" +
        "b/3tmErFOjtHb27e7+NOk/bMvRuv8vYpyhrOe0mvyMfTPSy5iaHnNhACA=="

    private const val PUBLIC_KEY_ONLINE_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+oxKEllqz72BI1Ke78y6GNPp6sLgdQr+xvBElK+byD/I2myj3qB+dKC9xSx3YwZF9W0BXLMeRTwYgeWhGx6GnQ=="

    // Sleutels die niet te decoderen zijn worden overgeslagen.
    private val publicKeys: List<PublicKey> by lazy {
        // Either key accepts a signature; a key that fails to decode is dropped.
        listOf(PUBLIC_KEY_B64, PUBLIC_KEY_ONLINE_B64).mapNotNull { b64 ->
            runCatching {
                KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(java.util.Base64.getDecoder().decode(b64)))
            }.getOrNull()
        }
    }

    // ─── Master-sleutel ───────────────────────────────────────────────────
    private const val MASTER_HASH = "346336f01121fcac6b345c0ff222cbe90752f29e35bf6dfd63f0b430656ac7eb" // sha256(salt|code)
    private const val MASTER_SALT = "welvivel-master-v1|"
}
