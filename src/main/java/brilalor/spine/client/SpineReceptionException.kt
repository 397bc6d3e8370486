package brilalor.spine.client

import io.ktor.client.statement.HttpResponse

/**
 * Thrown when [httpResponse] has a failing status code that its failure spec does not declare; [bodyText] is what the server sent.
 */
class SpineReceptionException(
	val httpResponse: HttpResponse,
	val bodyText: String,
) : RuntimeException("Unexpected response ${httpResponse.status}: $bodyText")
