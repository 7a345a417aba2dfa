package com.welvivel.app

import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Ouderlijk-slot PIN: 4 cijfers.
 *
 * Het PIN wordt NOOIT in klare tekst bewaard. We slaan alleen op:
 *  - een willekeurig **salt** (16 bytes, hex), en
 *  - `SHA-256("welvivel-pin-v1|" + salt + "|" + PIN)` als hex.
 * Met 4 cijfers (10⁴ mogelijkheden) is dit **anti-kind/Brute-force-ontradend**, geen zware
 * kraak-bescherming.
 *
 * **Mislukpoging-throttle:** na [MAX_ATTEMPTS] foute pogingen achter elkaar wordt de invoer
 * [LOCK_MS] geblokkeerd, zodat 4 cijfers niet eenvoudig te raden zijn. De teller wordt gereset
 * bij een juist PIN, bij [clear] en bij [save] (vers setup).
 */
object ParentalPin {

    /**
     * PINs are exactly this many ASCII digits, so there are 10^4 possible values; isValidFormat
     * rejects any other length.
     */
    const val LENGTH = 4
    const val MAX_ATTEMPTS = 5
    const val LOCK_MS = 60_000L

    // SharedPreferences-sleutels.
    const val KEY_SALT = "parental_pin_salt"
    const val KEY_HASH = "parental_pin_hash"
    const val KEY_FAILS = "parental_pin_fails"
    const val KEY_LOCKED_UNTIL = "parental_pin_locked_until"

    /**
     * Lazy, so the SecureRandom is only built on the first newSalt call.
     */
    private val random by lazy { SecureRandom() }

    /** Precies [LENGTH] cijfers 0-9? */
    fun isValidFormat(pin: String): Boolean = pin.length == LENGTH && pin.all { it in '0'..'9' }

    /** Vers willekeurig salt (hex). */
    fun newSalt(rnd: SecureRandom = random): String =
        ByteArray(16).also { rnd.nextBytes(it) }.let { hex(it) }

    /** SHA-256 over versie-prefix, salt en pin als hex — het deterministische "bewijs" dat opgeslagen wordt. */
    fun hash(pin: String, salt: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest("welvivel-pin-v1|$salt|$pin".toByteArray(Charsets.UTF_8)))

    /** Constante-tijd-ish controle van een ingevoerd PIN tegen opgeslagen salt/hash. Géén throttle-logica. */
    fun verify(pin: String, salt: String?, expectedHash: String?): Boolean {
        // With no stored salt or hash nothing matches, so attempt() counts every try as a failure
        // until a PIN is saved.
        if (salt.isNullOrEmpty() || expectedHash.isNullOrEmpty()) return false
        if (!isValidFormat(pin)) return false
        // hex() always writes lowercase, so a stored uppercase hash still matches. isEqual
        // compares every byte, whatever the first mismatch.
        return MessageDigest.isEqual(
            hash(pin, salt).toByteArray(Charsets.US_ASCII),
            expectedHash.lowercase().toByteArray(Charsets.US_ASCII),
        )
    }

    /** Is er een geldig opgeslagen PIN? */
    fun isSet(prefs: SharedPreferences): Boolean =
        !prefs.getString(KEY_HASH, null).isNullOrEmpty() && !prefs.getString(KEY_SALT, null).isNullOrEmpty()

    /** Sla het PIN op (verse salt + hash) en wis de throttle/mislukpoging-teller. */
    fun save(prefs: SharedPreferences, pin: String) {
        // Every save gets a new salt, so saving the same PIN twice stores a different hash.
        val salt = newSalt()
        // Salt, hash and the throttle reset go in one edit, so they are committed together.
        prefs.edit()
            .putString(KEY_SALT, salt)
            .putString(KEY_HASH, hash(pin, salt))
            .remove(KEY_FAILS).remove(KEY_LOCKED_UNTIL)
            .apply()
    }

    /** Verwijder het PIN (en de throttle-teller). */
    fun clear(prefs: SharedPreferences) {
        prefs.edit().remove(KEY_HASH).remove(KEY_SALT).remove(KEY_FAILS).remove(KEY_LOCKED_UNTIL).apply()
    }

    /** Resultaat van een PIN-poging in de throttle-wereld. */
    enum class Attempt { OK, WRONG, LOCKED }

    /**
     * Status van de mislukpoging-throttle, los van Android-prefs. Na [MAX_ATTEMPTS]
     * mislukkingen wordt de invoer [LOCK_MS] lang geblokkeerd en begint de teller opnieuw.
     */
    data class Throttle(val fails: Int = 0, val lockedUntilMs: Long = 0L) {
        /**
         * Milliseconden te wachten voor herhaal-invoer; 0 = invoer is nu vrij. Een vergrendeling
         * die verder dan [LOCK_MS] in de toekomst ligt, telt niet.
         */
        fun remainingMs(now: Long): Long =
            if (lockedUntilMs > 0L && (lockedUntilMs - now) <= LOCK_MS) (lockedUntilMs - now).coerceAtLeast(0L) else 0L

        /**
         * A lock more than LOCK_MS ahead (e.g. after the clock was set back) counts as unlocked.
         */
        fun isLocked(now: Long): Boolean = remainingMs(now) > 0L

        /** Status na één mislukte poging (zet eventueel de vergrendeling). */
        fun afterFailure(now: Long): Throttle {
            val f = fails + 1
            // The fifth failure resets fails to 0 and locks until now + 60000 ms. For example,
            // fails 4 at now 1000 gives Throttle(0, 61000).
            return if (f >= MAX_ATTEMPTS) Throttle(0, now + LOCK_MS) else Throttle(f, lockedUntilMs)
        }

        /** Pogingen die we nog aan de gebruiker tonen ("2 pogingen over"). */
        fun attemptsLeft(): Int = (MAX_ATTEMPTS - fails).coerceAtLeast(0)
    }

    private fun storeThrottle(prefs: SharedPreferences, t: Throttle) {
        prefs.edit().putInt(KEY_FAILS, t.fails).putLong(KEY_LOCKED_UNTIL, t.lockedUntilMs).apply()
    }

    fun throttle(prefs: SharedPreferences): Throttle =
        Throttle(prefs.getInt(KEY_FAILS, 0), prefs.getLong(KEY_LOCKED_UNTIL, 0L))

    /**
     * Hele throttle-wereld in één aanroep, op basis van opgeslagen prefs. LOCKED ⇒ er is een
     * wachttijd actief (toon die, vraag geen gok). Anders: controleren tegen hash; juist ⇒ teller
     * reset ⇒ OK; fout ⇒ teller op ⇒ WRONG, of na de laatste poging LOCKED.
     */
    fun attempt(prefs: SharedPreferences, pin: String, now: Long = System.currentTimeMillis()): Attempt {
        val t = throttle(prefs)
        // Checked before verify, so even a correct PIN is refused during the lock and the counter
        // stays unchanged.
        if (t.isLocked(now)) return Attempt.LOCKED
        val ok = verify(pin, prefs.getString(KEY_SALT, null), prefs.getString(KEY_HASH, null))
        if (ok) {
            // A correct PIN clears both the counter and any expired lock.
            storeThrottle(prefs, Throttle())
            return Attempt.OK
        }
        val next = t.afterFailure(now)
        storeThrottle(prefs, next)
        // The failure that reaches MAX_ATTEMPTS reports LOCKED, because the new lock is already
        // active at this same now.
        return if (next.isLocked(now)) Attempt.LOCKED else Attempt.WRONG
    }

    private fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking turns the signed byte into 0..255. For example, -1 becomes 255 and is
            // written as "ff".
            val v = b.toInt() and 0xff
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0x0f])
        }
        return sb.toString()
    }
}
