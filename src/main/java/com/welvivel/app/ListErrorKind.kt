package com.welvivel.app

/**
 * Reason a playlist load failed: it selects a clear
 * message (R.string.list_err_*).
 */
enum class ListErrorKind {
    /** No network. */
    NO_INTERNET,
    /** exp_date in the past OR status=expired. */
    ACCOUNT_EXPIRED,
    /** status is not active, but not expired either (disabled/banned/...). */
    ACCOUNT_INACTIVE,
    /** The provider responded, but the login/password did not match (auth≠1, 401/403/884). */
    LOGIN_WRONG,
    /** 5xx / the network works, but the provider cannot be reached. */
    SERVER_UNREACHABLE,
    /** Something else. */
    UNKNOWN
}
