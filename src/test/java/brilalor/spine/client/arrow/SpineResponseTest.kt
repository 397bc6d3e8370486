/*
 * Runs each body() overload against a mock response through read(failures, status). read builds
 * the spec with that many failures and runs body() inside either<Any, Out>, so a raised failure
 * comes back as Left and Out as Right, while a SpineReceptionException propagates out of
 * runBlocking. The body echoes the status, so every assertion shows both the type that was decoded
 * and the response it came from.
 */
package brilalor.spine.client.arrow

import arrow.core.Either
import arrow.core.left
import arrow.core.raise.either
import arrow.core.right
import brilalor.spine.api.FailureSpec
import brilalor.spine.api.FailureSpec.ByCode
import brilalor.spine.api.FailureSpec.Never
import brilalor.spine.api.FailureSpec.Or
import brilalor.spine.client.SpineReceptionException
import brilalor.spine.client.SpineResponse
import brilalor.spine.example.mockClient
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/**
 * Every test type has the single field v, so the same JSON decodes as any of them, and data class
 * equality tells the types apart.
 */
@Serializable data class Out(val v: String)
@Serializable data class F1(val v: String)
@Serializable data class F2(val v: String)
@Serializable data class F3(val v: String)
@Serializable data class F4(val v: String)
@Serializable data class F5(val v: String)
@Serializable data class F6(val v: String)

class SpineResponseTest {

	private fun code(value: Int) = HttpStatusCode.fromValue(value)

	// Fi is declared with the code 400 + i.
	private val s1 = Or(Never, ByCode<F1>(code(401)))
	/**
	 * Each spec wraps the previous one on its left, giving the nesting that the overload for that
	 * count expects.
	 */
	private val s2 = Or(s1, ByCode<F2>(code(402)))
	private val s3 = Or(s2, ByCode<F3>(code(403)))
	private val s4 = Or(s3, ByCode<F4>(code(404)))
	private val s5 = Or(s4, ByCode<F5>(code(405)))
	private val s6 = Or(s5, ByCode<F6>(code(406)))

	/** A response with [status] and the body `{"v":"status"}`. */
	private suspend fun <S : FailureSpec> response(status: Int, spec: S) =
		SpineResponse<Out, S>(mockClient(code(status), """{"v":"$status"}""").get("/"), spec)

	/** Reads a response with [status] through the body() that declares [failures] failures. */
	private fun read(failures: Int, status: Int): Either<Any, Out> = runBlocking {
		either {
			// Each branch has a different static spec type and so calls a different overload; else
			// handles 6 and any larger count.
			when (failures) {
				0 -> response(status, Never).body()
				1 -> response(status, s1).body()
				2 -> response(status, s2).body()
				3 -> response(status, s3).body()
				4 -> response(status, s4).body()
				5 -> response(status, s5).body()
				else -> response(status, s6).body()
			}
		}
	}

	@Test
	fun `a 2xx that no declared code matches is read as Out`() {
		for (failures in 0..6)
			// 200 matches none of the codes 401 to 406, so every overload decodes Out.
			assertEquals(Out("200").right(), read(failures, 200), "$failures failures")
	}

	@Test
	fun `every declared code raises its own failure`() {
		val failure = listOf(::F1, ::F2, ::F3, ::F4, ::F5, ::F6)
		for (failures in 1..6)
			for (i in 1..failures)
				// For failures = 3 and i = 2 the status is 402, and the expected result is
				// F2("402") as Left.
				assertEquals(failure[i - 1]("${400 + i}").left(), read(failures, 400 + i), "$failures failures, F$i")
	}

	@Test
	fun `an undeclared failing status throws with the response and its body text`() {
		for (failures in 0..6) {
			// 500 matches no declared code and is not 2xx, so every overload throws.
			val e = assertFailsWith<SpineReceptionException>("$failures failures") { read(failures, 500) }
			assertEquals(HttpStatusCode.InternalServerError, e.httpResponse.status)
			assertEquals("""{"v":"500"}""", e.bodyText)
		}
	}

	@Test
	fun `the earliest declared code wins, even over a 2xx`() = runBlocking {
		// Both failures share 409, and F1 is raised because it is checked first.
		val shared = Or(Or(Never, ByCode<F1>(code(409))), ByCode<F2>(code(409)))
		assertEquals(F1("409").left(), either<Any, Out> { response(409, shared).body() })
		// A 200 declared as F1 is raised, even though 200 counts as success.
		assertEquals(F1("200").left(), either<Any, Out> { response(200, Or(Never, ByCode<F1>(code(200)))).body() })
	}
}
