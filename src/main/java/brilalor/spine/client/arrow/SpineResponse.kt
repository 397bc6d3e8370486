/*
 * Turns a received SpineResponse into one of three outcomes: its body read as Out, a declared
 * failure raised into the caller's Raise context, or a thrown SpineReceptionException. There is
 * one body() overload per spec shape, from Never up to six nested Or levels, and Kotlin picks the
 * overload from the static type of failureSpec. A spec therefore has to be built left-nested from
 * Never to reach any of them. Every overload compares the status with each ByCode code in
 * declaration order, raises the first match decoded as that failure type, throws for any other
 * non-2xx status and otherwise decodes Out. A caller's either<Any, …> block gives a single
 * Raise<Any>, which stands in for every Raise<Fi> receiver.
 */
@file:Suppress("SUBTYPING_BETWEEN_CONTEXT_RECEIVERS")

package brilalor.spine.client.arrow

import arrow.core.raise.Raise
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import brilalor.spine.api.FailureSpec
import brilalor.spine.client.SpineReceptionException
import brilalor.spine.client.SpineResponse

/**
 * Interprets this response body according to its failure spec.
 *
 * Automatically retrieves the declared expected failures and their status codes:
 * - if the status code of an expected failure is returned, raises its associated value;
 * - if the returned status code doesn't match any expected failures, assuming everything is OK, deserializes the response as an [Out] value;
 * - if the status code represents a failure not declared in the failure spec, throws a [SpineReceptionException].
 */
suspend inline fun <reified Out> SpineResponse<Out, FailureSpec.Never>.body(): Out {
	// With FailureSpec.Never there is nothing to raise, so any unsuccessful response throws.
	if (isSuccessful)
		// Out is reified, so at each inlined call site the client's body() is asked for the
		// concrete type.
		return httpResponse.body()

	// The whole body is read as text so the exception carries what the server sent for an
	// undeclared failure status.
	throw SpineReceptionException(httpResponse, httpResponse.bodyAsText())
}

// Variants for one to six expected failures, checked from the innermost one outwards.

context(Raise<F1>)
suspend inline fun <reified Out, reified F1> SpineResponse<Out, FailureSpec.Or<FailureSpec.Never, FailureSpec.ByCode<F1>>>.body(): Out {
	// Declared failure codes are checked before isSuccessful, so a failure declared with a code
	// that also counts as successful is still raised as F1 rather than deserialized as Out.
	if (this.httpResponse.status == this.failureSpec.b.statusCode)
		// raise leaves body immediately, so the later checks never run for this status.
		raise(this.httpResponse.body<F1>())

	// Reached only when no declared code matched; a status that is neither declared nor successful
	// is thrown, not raised.
	if (!isSuccessful)
		throw SpineReceptionException(this.httpResponse, this.httpResponse.bodyAsText())

	// Reached only for a 2xx status that matches no declared code: with F1 declared at 401, a 200
	// response passes both checks and is decoded as Out.
	return this.httpResponse.body()
}

context(Raise<F1>, Raise<F2>)
/**
 * Each Or wraps the previous spec on its left, so the first failure sits deepest: Or(Or(Never,
 * ByCode<F1>), ByCode<F2>) puts F1 at failureSpec.a.b and F2 at failureSpec.b.
 */
suspend inline fun <reified Out, reified F1, reified F2> SpineResponse<Out, FailureSpec.Or<FailureSpec.Or<FailureSpec.Never, FailureSpec.ByCode<F1>>, FailureSpec.ByCode<F2>>>.body(): Out {
	// Checks run from F1 onwards, so if two declared failures share a status code, the earlier one
	// is always the one raised.
	if (this.httpResponse.status == this.failureSpec.a.b.statusCode)
		// With F1 at 401 and F2 at 402, a 402 response fails this first check and is raised as F2
		// by the next one.
		raise(this.httpResponse.body<F1>())

	if (this.httpResponse.status == this.failureSpec.b.statusCode)
		raise(this.httpResponse.body<F2>())

	if (!isSuccessful)
		// The body is read only once every declared code has failed to match, so a 500 under a
		// spec declaring 401 and 402 reaches this throw.
		throw SpineReceptionException(this.httpResponse, this.httpResponse.bodyAsText())

	return this.httpResponse.body()
}

context(Raise<F1>, Raise<F2>, Raise<F3>)
/**
 * With n declared failures, Fi is reached through n − i steps of a and then b, so here F1 is at
 * a.a.b and F3 at b.
 */
suspend inline fun <reified Out, reified F1, reified F2, reified F3> SpineResponse<Out, FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Never, FailureSpec.ByCode<F1>>, FailureSpec.ByCode<F2>>, FailureSpec.ByCode<F3>>>.body(): Out {
	if (this.httpResponse.status == this.failureSpec.a.a.b.statusCode)
		raise(this.httpResponse.body<F1>())

	if (this.httpResponse.status == this.failureSpec.a.b.statusCode)
		raise(this.httpResponse.body<F2>())

	if (this.httpResponse.status == this.failureSpec.b.statusCode)
		raise(this.httpResponse.body<F3>())

	// Same fallback as the smaller overloads: an undeclared status outside 2xx throws and raises
	// nothing.
	if (!isSuccessful)
		throw SpineReceptionException(this.httpResponse, this.httpResponse.bodyAsText())

	return this.httpResponse.body()
}

context(Raise<F1>, Raise<F2>, Raise<F3>, Raise<F4>)
/**
 * Four failures follow the same pattern, with F1 three a steps deep.
 */
suspend inline fun <reified Out, reified F1, reified F2, reified F3, reified F4> SpineResponse<Out, FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Never, FailureSpec.ByCode<F1>>, FailureSpec.ByCode<F2>>, FailureSpec.ByCode<F3>>, FailureSpec.ByCode<F4>>>.body(): Out {
	if (this.httpResponse.status == this.failureSpec.a.a.a.b.statusCode)
		raise(this.httpResponse.body<F1>())

	if (this.httpResponse.status == this.failureSpec.a.a.b.statusCode)
		raise(this.httpResponse.body<F2>())

	if (this.httpResponse.status == this.failureSpec.a.b.statusCode)
		raise(this.httpResponse.body<F3>())

	if (this.httpResponse.status == this.failureSpec.b.statusCode)
		raise(this.httpResponse.body<F4>())

	if (!isSuccessful)
		throw SpineReceptionException(this.httpResponse, this.httpResponse.bodyAsText())

	return this.httpResponse.body()
}

context(Raise<F1>, Raise<F2>, Raise<F3>, Raise<F4>, Raise<F5>)
/**
 * Five failures follow the same order, with the earliest ByCode checked first.
 */
suspend inline fun <reified Out, reified F1, reified F2, reified F3, reified F4, reified F5> SpineResponse<Out, FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Never, FailureSpec.ByCode<F1>>, FailureSpec.ByCode<F2>>, FailureSpec.ByCode<F3>>, FailureSpec.ByCode<F4>>, FailureSpec.ByCode<F5>>>.body(): Out {
	if (this.httpResponse.status == this.failureSpec.a.a.a.a.b.statusCode)
		raise(this.httpResponse.body<F1>())

	if (this.httpResponse.status == this.failureSpec.a.a.a.b.statusCode)
		raise(this.httpResponse.body<F2>())

	if (this.httpResponse.status == this.failureSpec.a.a.b.statusCode)
		raise(this.httpResponse.body<F3>())

	if (this.httpResponse.status == this.failureSpec.a.b.statusCode)
		raise(this.httpResponse.body<F4>())

	if (this.httpResponse.status == this.failureSpec.b.statusCode)
		raise(this.httpResponse.body<F5>())

	if (!isSuccessful)
		throw SpineReceptionException(this.httpResponse, this.httpResponse.bodyAsText())

	return this.httpResponse.body()
}

context(Raise<F1>, Raise<F2>, Raise<F3>, Raise<F4>, Raise<F5>, Raise<F6>)
/**
 * F1 lies five a steps deep and each following failure one step shallower, down to F6 at
 * failureSpec.b.
 */
suspend inline fun <reified Out, reified F1, reified F2, reified F3, reified F4, reified F5, reified F6> SpineResponse<Out, FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Or<FailureSpec.Never, FailureSpec.ByCode<F1>>, FailureSpec.ByCode<F2>>, FailureSpec.ByCode<F3>>, FailureSpec.ByCode<F4>>, FailureSpec.ByCode<F5>>, FailureSpec.ByCode<F6>>>.body(): Out {
	// F1 is checked first, so a code shared with any later failure always raises F1.
	if (this.httpResponse.status == this.failureSpec.a.a.a.a.a.b.statusCode)
		raise(this.httpResponse.body<F1>())

	if (this.httpResponse.status == this.failureSpec.a.a.a.a.b.statusCode)
		raise(this.httpResponse.body<F2>())

	if (this.httpResponse.status == this.failureSpec.a.a.a.b.statusCode)
		raise(this.httpResponse.body<F3>())

	if (this.httpResponse.status == this.failureSpec.a.a.b.statusCode)
		raise(this.httpResponse.body<F4>())

	if (this.httpResponse.status == this.failureSpec.a.b.statusCode)
		raise(this.httpResponse.body<F5>())

	if (this.httpResponse.status == this.failureSpec.b.statusCode)
		raise(this.httpResponse.body<F6>())

	// Only a status matching none of the six codes and outside 2xx is thrown.
	if (!isSuccessful)
		throw SpineReceptionException(this.httpResponse, this.httpResponse.bodyAsText())

	// A 2xx status that none of the six codes claims is decoded as Out.
	return this.httpResponse.body()
}
