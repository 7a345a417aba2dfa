package com.welvivel.app

import java.net.URI

/**
 * Reescrita de manifestos HLS (m3u8).
 *
 * Só transformação de String, sem dependência de Android.
 *
 *  1) [absolutize] — URIs relativas → absolutas.
 *  2) [stabilizeSegments] — aponta cada segmento para `<base>/s/<alias>/<nome>`.
 *  3) [pickSegmentTarget] — escolhe a linha de segmento pedida.
 */
object HlsRewriter {
    /**
     * Only quoted attribute values are matched.
     */
    private val URI_ATTRIBUTE = Regex("""URI="([^"]*)"""")

    // Nome de segmento no formato `<número>_<número>.ts`, ex.: `11439_6746.ts`.
    private val SEGMENT_NAME = Regex("""^[0-9]+_[0-9]+\.ts$""")

    /**
     * Devolve o manifesto com toda URI relativa virando absoluta contra [effectiveUrl].
     * Se [effectiveUrl] não é uma URI válida, devolve o manifesto intacto.
     */
    fun absolutize(manifest: String, effectiveUrl: String): String {
        // A base that cannot be parsed returns the manifest as it is, with nothing trimmed.
        val base = try { URI(effectiveUrl) } catch (_: Throwable) { return manifest }
        // Every line comes back trimmed, which also drops a trailing "\r" from CRLF manifests.
        return manifest.split("\n").joinToString("\n") { rewriteLine(it, base) }
    }

    /**
     * Aponta cada linha de segmento cujo nome casa com [SEGMENT_NAME] para
     * `<segmentBase>/s/<alias>/<nome>`.
     *
     * Linhas vazias e tags passam intactas; as demais linhas que a regex não
     * reconhece saem aparadas, sem outra mudança.
     */
    fun stabilizeSegments(absolutized: String, segmentBase: String, alias: String): String {
        return absolutized.split("\n").joinToString("\n") { line ->
            val uri = line.trim()
            when {
                // Empty lines and tags keep their original spacing here, unlike the segment lines.
                uri.isEmpty() -> line
                uri.startsWith("#") -> line
                else -> {
                    val name = uri.substringAfterLast('/')
                    // Example: ".../a/11439_6746.ts" becomes
                    // "<segmentBase>/s/<alias>/11439_6746.ts". A name with a query string does not
                    // match and is only trimmed.
                    if (SEGMENT_NAME.matches(name)) "$segmentBase/s/$alias/$name" else uri
                }
            }
        }
    }

    /**
     * Devolve a linha de segmento cujo nome cru bate com [wanted].
     *
     * Sem correspondência, devolve o primeiro segmento do manifesto; `null` se
     * [exactOnly] estiver ligado ou se não há nenhum segmento.
     */
    fun pickSegmentTarget(absolutized: String, wanted: String, exactOnly: Boolean = false): String? {
        var first: String? = null
        absolutized.split("\n").forEach { line ->
            val uri = line.trim()
            if (uri.isEmpty() || uri.startsWith("#")) return@forEach
            if (!SEGMENT_NAME.matches(uri.substringAfterLast('/'))) return@forEach
            // The first segment is recorded before the match test, so the fallback is always the
            // earliest segment.
            if (first == null) first = uri
            if (uri.substringAfterLast('/') == wanted) return uri
        }
        return if (exactOnly) null else first
    }

    private fun rewriteLine(raw: String, base: URI): String {
        val line = raw.trim()
        if (line.isEmpty()) return ""
        if (line.startsWith("#")) return rewriteAttributes(line, base)
        return resolve(base, line)
    }

    /**
     * Trata as URIs que vivem dentro dos atributos de uma tag (`URI="..."`),
     * por exemplo EXT-X-MAP, EXT-X-KEY e EXT-X-MEDIA.
     */
    private fun rewriteAttributes(line: String, base: URI): String {
        if (!line.contains("URI=\"")) return line
        return URI_ATTRIBUTE.replace(line) { m -> "URI=\"${resolve(base, m.groupValues[1])}\"" }
    }

    // Só usa o resultado se o esquema for http/https; senão devolve o alvo original.
    private fun resolve(base: URI, target: String): String {
        return try {
            // An already absolute target resolves to itself.
            val resolved = base.resolve(target)
            // Other schemes, such as data: or key schemes, keep the target exactly as written.
            if (resolved.scheme?.lowercase() == "http" || resolved.scheme?.lowercase() == "https") {
                resolved.toString()
            } else {
                target
            }
        } catch (_: Throwable) {
            target
        }
    }
}
