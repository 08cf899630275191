/*
 * An OkHttp cookie jar that holds the sync host's three id cookies in a BehaviorSubject and builds
 * a LogData.Xid from them. At construction the subject is filled once, asynchronously, from
 * load(). A response from the sync host replaces the whole cookie set through emit, which cancels
 * a pending load, publishes the new set and restarts store with the cookies as strings. createXid
 * can renew expirations and then publish the result the same way. The two createWith factories
 * back load and store with a file or with SharedPreferences.
 */
package privorix

import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie jar keeping the fa_cid / fa_did / fa_sid cookies set by the sync host.
 * The base class keeps them in memory only; subclasses persist them by overriding [load] and [store].
 */
@Suppress("unused")
open class XidJar(private val syncUrl: HttpUrl) : CookieJar {
	/**
	 * Replaying the latest value lets loadForRequest and createXid read the current set at any
	 * time.
	 */
	private val cookiesSubject = BehaviorSubject.create<Iterable<Cookie>>()
	private val loading: Disposable
	private var storing: Disposable

	init {
		// Lines that fail to parse are dropped by mapNotNull. An empty load still publishes an
		// empty list, so readers waiting on the subject are not left blocked.
		loading = load()
			.map{it.mapNotNull{Cookie.parse(syncUrl, it)}}
			.defaultIfEmpty(emptyList())
			.subscribeBy(onSuccess = cookiesSubject::onNext)
		storing = Disposables.disposed()
	}

	/**
	 * Builds the Xid from the current cookies. Unless [nonInteraction] is set, the cookie
	 * expirations are extended and the updated cookies are stored; completes empty on failure.
	 */
	fun createXid(nonInteraction: Boolean = false): Maybe<LogData.Xid> {
		// Only the current value is taken, so later emissions do not re-run the mapping.
		return cookiesSubject.firstElement()
			.map { cookies ->
				val map = cookies.associateBy { it.name }.toMutableMap()
				// With nonInteraction nothing is renewed or stored. If touch fails, the throw
				// becomes an empty result through onErrorComplete, as does a missing cookie in
				// checkNotNull.
				when {
					nonInteraction -> Unit
					touch(map) -> emit(map.values)
					else -> throw IllegalArgumentException()
				}

				LogData.Xid(
					fa_cid = checkNotNull(map[FA_CID]).value,
					fa_did = checkNotNull(map[FA_DID]).value,
					fa_sid = checkNotNull(map[FA_SID]).value
				)
			}
			.onErrorComplete()
	}

	protected open fun load(): Maybe<List<String>> = Maybe.empty()

	protected open fun store(data: List<String>): Completable = Completable.complete()

	private fun emit(cookies: Iterable<Cookie>) {
		// Cancelling the load keeps a late load result from overwriting newer cookies.
		if (!loading.isDisposed) loading.dispose()

		cookiesSubject.onNext(cookies)
		// Only the most recent set is written; an unfinished earlier write is cancelled.
		if (!storing.isDisposed) storing.dispose()
		storing = store(cookies
			.map(Cookie::toString)
			.toList())
			.subscribe()
	}

	/**
	 * Blocks the calling thread until the subject holds its first value.
	 */
	override fun loadForRequest(url: HttpUrl) = cookiesSubject
		.blockingFirst()
		.filter { it.matches(url) && !isExpired(it) }

	override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
		// The set is replaced by exactly this response's cookies.
		if (url.host == syncUrl.host) 
			emit(cookies)
	}

	companion object {
		private const val FA_CID = "fa_cid"
		private const val FA_DID = "fa_did"
		private const val FA_SID = "fa_sid"
		internal const val XID = "xid"

		private fun isExpired(cookie: Cookie) = cookie.expiresAt < System.currentTimeMillis()

		private fun newBuilder(cookie: Cookie) = Cookie.Builder()
			.name(cookie.name)
			.value(cookie.value)
			.expiresAt(cookie.expiresAt)
			.also {
				when {
					cookie.hostOnly -> it.hostOnlyDomain(cookie.domain)
					else -> it.domain(cookie.domain)
				}
				// OkHttp's builder rejects a path that does not start with '/'.
				if (cookie.path.startsWith('/')) it.path(cookie.path)
				if (cookie.secure) it.secure()
				if (cookie.httpOnly) it.httpOnly()
			}

		// Renews unexpired cookies: cid for 730 days, did for 1 day, sid for 30 minutes.
		private fun touch(cookies: MutableMap<String, Cookie>): Boolean {
			// Returns false, leaving the map unchanged, if any cookie is missing or expired.
			val cid = cookies[FA_CID]?.takeIf { !isExpired(it) } ?: return false
			val did = cookies[FA_DID]?.takeIf { !isExpired(it) } ?: return false
			val sid = cookies[FA_SID]?.takeIf { !isExpired(it) } ?: return false

			val time = System.currentTimeMillis()
			cookies[FA_CID] = newBuilder(cid).expiresAt(time + 730L * 86_400_000).build()
			cookies[FA_DID] = newBuilder(did).expiresAt(time + 1L * 86_400_000).build()
			cookies[FA_SID] = newBuilder(sid).expiresAt(time + 30L * 60_000).build()

			return true
		}

		fun createWith(syncUrl: HttpUrl, cache: File) = object : XidJar(syncUrl) {
			// A null result makes the Maybe complete empty.
			override fun load(): Maybe<List<String>> = Maybe.fromCallable{ if (cache.exists()) cache.readLines() else null }
			override fun store(data: List<String>): Completable = Completable.fromCallable{
				// Writes one cookie per line, which matches readLines in load.
				cache.writer().use{sink -> data.forEach{sink.append(it).append('\n')}}
			}
		}

		fun createWith(syncUrl: HttpUrl, prefs: SharedPreferences) = object : XidJar(syncUrl) {
			override fun load(): Maybe<List<String>> = Maybe.fromCallable{prefs.getStringSet(XID, emptySet())?.toList()}
			override fun store(data: List<String>): Completable = Completable.fromCallable{
				// Stored as a set, so order is not kept.
				prefs.edit().putStringSet(XID, data.toSet()).apply()
			}
		}

		fun getId(prefs: SharedPreferences): Set<String> {
			return prefs.getStringSet(XID, emptySet()) ?: emptySet()
		}
	}
}
