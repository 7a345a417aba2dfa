package com.welvivel.app

/**
 * Причина сбоя загрузки плейлиста: по ней выбирается понятное
 * сообщение (R.string.list_err_*).
 */
enum class ListErrorKind {
    /** Нет сети. */
    NO_INTERNET,
    /** exp_date в прошлом ИЛИ status=expired. */
    ACCOUNT_EXPIRED,
    /** status не active, но и не expired (disabled/banned/...). */
    ACCOUNT_INACTIVE,
    /** Провайдер открылся, но логин/пароль не подошли (auth≠1, 401/403/884). */
    LOGIN_WRONG,
    /** 5xx / сеть работает, а до провайдера нет связи. */
    SERVER_UNREACHABLE,
    /** Что-то иное. */
    UNKNOWN
}
