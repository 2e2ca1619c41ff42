package net.selvotec.mod.utils.http

/** An answer with an error status, with its code and the start of its body. */
class HttpError(val code: Int, message: String) : Exception(message)

fun HttpResponse.httpErrorOf(): Exception =
    HttpError(code, "HTTP $code $message${body?.string()?.take(200)?.let { ": $it" } ?: ""}")

@JvmName("httpErrorOfResponse")
fun httpErrorOf(response: HttpResponse): Exception = response.httpErrorOf()
