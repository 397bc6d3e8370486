package brilalor.spine.api

import io.ktor.http.HttpStatusCode

/**
 * The failures an endpoint declares.
 *
 * A spec starts from [Never] and adds one failure at a time with [Or], so that
 * `Or(Or(Never, ByCode<F1>(…)), ByCode<F2>(…))` holds F1 at `a.b` and F2 at `b`.
 */
sealed interface FailureSpec {

	/**
	 * No failure is declared.
	 */
	object Never : FailureSpec

	/**
	 * A failure answered with [statusCode], whose body is read as an [F] value.
	 */
	class ByCode<F>(val statusCode: HttpStatusCode) : FailureSpec

	/**
	 * The failures declared in [a], followed by the one declared in [b].
	 */
	class Or<A : FailureSpec, B : FailureSpec>(val a: A, val b: B) : FailureSpec
}
