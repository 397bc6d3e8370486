/*
 * Serves a user request through a mock client whose status and body come from the command line. It
 * declares 404 as NotFound and 403 as Forbidden, and prints the result of body(): a Left for a
 * declared failure, a Right for a decoded User, or the exception message for an undeclared failing
 * status.
 */
package brilalor.spine.example

import arrow.core.raise.either
import brilalor.spine.api.FailureSpec.ByCode
import brilalor.spine.api.FailureSpec.Never
import brilalor.spine.api.FailureSpec.Or
import brilalor.spine.client.SpineReceptionException
import brilalor.spine.client.SpineResponse
import brilalor.spine.client.arrow.body
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

/**
 * The user an endpoint answers with.
 */
@Serializable
data class User(val name: String)

/**
 * The failure answered with 404: no user has this [id].
 */
@Serializable
data class NotFound(val id: Int)

/**
 * The failure answered with 403: the caller may not see the user.
 */
@Serializable
data class Forbidden(val reason: String)

/**
 * A client whose every request is answered by Ktor's MockEngine, standing in for the HTTP server, with [status] and the JSON [body].
 */
fun mockClient(status: HttpStatusCode, body: String) = HttpClient(MockEngine {
	/**
	 * The JSON Content-Type lets the json() converter installed below decode the body into the
	 * requested type.
	 */
	respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))
}) {
	// Without this plugin, body() could not turn the JSON text into User, NotFound or Forbidden.
	install(ContentNegotiation) { json() }
}

/**
 * Asks for a user, answered with the status code given as the first argument and the body made of the others, and prints what `body()` makes of it.
 */
fun main(args: Array<String>) = runBlocking {
	// args[0] must be an integer; toInt() rejects anything else, and an empty argument list fails
	// here.
	val status = args[0]
	// The remaining arguments are joined with spaces, so `404 {"id":7}` gives the body `{"id":7}`
	// and a Left holding NotFound(id=7).
	val text = args.drop(1).joinToString(" ")
	val spec = Or(Or(Never, ByCode<NotFound>(HttpStatusCode.NotFound)), ByCode<Forbidden>(HttpStatusCode.Forbidden))
	// The `_` lets Kotlin infer the spec type from spec, which selects the two-failure overload of
	// body().
	val response = SpineResponse<User, _>(mockClient(HttpStatusCode.fromValue(status.toInt()), text).get("/users"), spec)
	try {
		// either<Any, User> supplies the Raise context that both Raise<NotFound> and
		// Raise<Forbidden> need.
		println(either<Any, User> { response.body() })
	} catch (e: SpineReceptionException) {
		// A status such as 500 matches neither declared code and is not 2xx, so the exception's
		// message, with the status and the body text, is printed instead.
		println(e.message)
	}
}
