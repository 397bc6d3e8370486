package brilalor.spine.client

import brilalor.spine.api.FailureSpec
import io.ktor.http.isSuccess
import io.ktor.client.statement.HttpResponse

/**
 * A received [httpResponse], whose success is read as an [Out] value and whose failures are declared by [failureSpec].
 */
class SpineResponse<Out, Failure : FailureSpec>(
	val httpResponse: HttpResponse,
	val failureSpec: Failure,
) {

	/**
	 * Whether the status code of [httpResponse] is a 2xx.
	 */
	val isSuccessful: Boolean
		get() = httpResponse.status.isSuccess()
}
