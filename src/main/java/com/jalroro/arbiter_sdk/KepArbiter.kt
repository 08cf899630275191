/*
 * Keeps SDK-wide state in a companion object and routes calls to a tracker, preference storage and
 * HTTP clients. init parses the key, records identifiers, configures VertebraTracker's common
 * fields and starts two background requests whose results PreferenceUtil stores. Later calls read
 * that stored data: getExperimentInfo and logEvent look up experiment lists by event name, and
 * setWebView sends the stored sync ids, experiments and user properties to a page. The identifier
 * and property fields are shared by every caller, so each event or page push uses whatever was
 * last set. init must run first, and since its requests finish later on the main thread, reads
 * made right after it may still see earlier stored values.
 */
package com.jalroro.arbiter_sdk

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.jalroro.arbiter_sdk.dao.ArbiterIdentifier
import com.jalroro.arbiter_sdk.dao.SdkKey
import com.jalroro.arbiter_sdk.dao.response.SyncResponse
import com.jalroro.arbiter_sdk.network.ArbiterAPIs
import com.jalroro.arbiter_sdk.network.moai.MoaiAPIs
import com.jalroro.arbiter_sdk.network.pandora.PandoraAPIS
import com.jalroro.arbiter_sdk.util.KeyParserUtil
import com.jalroro.arbiter_sdk.util.PreferenceUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import privorix.DeploymentType
import privorix.VertebraTracker
import java.util.Date

class KepArbiter {
    companion object {
        private val TAG = KepArbiter::class.java.simpleName
        /**
         * Assigned before validation, so it keeps the raw string even when parsing fails.
         */
        var sdkKeyString: String = ""
        /**
         * Stays null until init runs, and after init if KeyParserUtil.parseKey returns null.
         */
        var sdkKey: SdkKey? = null

        /**
         * A single instance mutated in place by setUserId and setAdId; getId hands out this same
         * object, so callers see later changes.
         */
        private val arbiterIdentifier = ArbiterIdentifier("", "")

        /**
         * Null until set; org.json drops a key whose value is null, so logEvent and setWebView
         * omit these sections until they are set.
         */
        private var userProperties: JSONObject? = null
        private var targetingProperties: JSONObject? = null

        private fun syncId(context: Context) {
            // Runs on the io scheduler and stores the response on the main thread; on error it
            // only logs, so any earlier stored sync response stays in place.
            MoaiAPIs.create(context).checkSync(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> PreferenceUtil.putSyncResponse(context, response) },
                    { error -> Log.e(TAG, "error: ${error.message}") }
                )
        }

        private fun fetchEventInfo(context: Context) {
            val workspaceId: String? = sdkKey?.workspaceId
            // Requires sdkKey to hold a non-null numeric workspaceId, because of the !! assertion
            // and toInt.
            ArbiterAPIs.create(context, Config.getArbiterServerHost(sdkKey)).getActionEvents(workspaceId!!.toInt())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> PreferenceUtil.putEvents(context, response) },
                    { error -> Log.e(TAG, "error: ${error.message}") }
                )
        }

        // Init
        fun init(context: Context, sdkKey: String, userId: String?, adId: String?) {

            sdkKeyString = sdkKey
            this.sdkKey = KeyParserUtil.parseKey(sdkKey)

            // parse value from key
            val workspaceId = this.sdkKey?.workspaceId
            // Only the value 1 selects DEV at the deployment choice below; null or any other value
            // gives PROD.
            val isDev = this.sdkKey?.isDev

            // Returning here skips identifier setup, tracker setup and both network calls.
            if (this.sdkKey == null) {
                Log.w(TAG, "sdk key is unvalidated. please chekc sdk key.")
                return
            }

            if (userId != null) {
                arbiterIdentifier.userId = userId
                VertebraTracker.setID { id -> id.setCustom_id(userId) }
            }
            if (adId != null) setAdId(adId)

            // The tracker is initialised before setCommon so the common fields apply to it.
            VertebraTracker.init(context)
            VertebraTracker.setCommon { c ->
                c.setSvcdomain(context.packageName)
                c.setService_name("arbiter_sdktest_android")
                // For a workspaceId of "7" this yields "X1-G5-C2-S1-7".
                c.setService_id("X1-G5-C2-S1-${workspaceId}")
                c.setDeployment(if(isDev == 1) DeploymentType.DEV else DeploymentType.PROD)

            }
            // Both requests are started without waiting, so they may complete in either order.
            syncId(context)
            fetchEventInfo(context)
        }


        // UserId & AdId
        fun setUserId(userId: String) {
            arbiterIdentifier.userId = userId
            VertebraTracker.setID { id -> id.setCustom_id(userId) }
        }
        fun setAdId(_adId: String) {
            arbiterIdentifier.adId = _adId
            VertebraTracker.setID { id -> id.setAdid(_adId) }
        }


        fun getId(context: Context): ArbiterIdentifier {
            // The tracker's id is only logged; the returned value is the SDK's own identifier
            // object.
            val id = VertebraTracker.getId(context)
            Log.d(TAG, "$id")
            return arbiterIdentifier
        }


        // Properties
        fun setUserProperties(userProperties: JSONObject) {
            this.userProperties = userProperties
            val freeJson: JSONObject = JSONObject()
            // Uses the key "user_property", while logEvent uses "user_properties" for the same
            // data.
            freeJson.put("user_property", this.userProperties)
            VertebraTracker.setFree(freeJson)
        }

        fun getUserProperties(): JSONObject? {
            return userProperties
        }

        fun setTargeting(targetings: JSONObject) {
            targetingProperties = targetings
            val freeJson: JSONObject = JSONObject()
            freeJson.put("pre_segment", targetingProperties)
            VertebraTracker.setFree(freeJson)
        }

        fun getTargeting(): JSONObject? {
            return targetingProperties
        }


        // Event
        fun getExperimentInfo(context: Context, eventName: String): List<String>? {
            return PreferenceUtil.getEvent(context, eventName)
        }

        /**
         * Must be inline with reified T so that T::class and TypeToken<T> see the caller's real
         * type; the callbacks are noinline because subscribe stores them.
         */
        inline fun <reified T> fetchVariation(
            context: Context,
            token: String,
            noinline onFetchExperiment: (response: T) -> Unit,
            noinline onError: (error: Throwable) -> Unit
        ) {
            val observable: Observable<String> = PandoraAPIS.create(context).getExperiment(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            observable.subscribe(
                { response ->
                    try {
                        // A String target receives the raw body unparsed; any other type is parsed
                        // by Gson, and only JsonSyntaxException is passed to onError.
                        if(T::class == String::class)
                            onFetchExperiment(response as T)
                        else
                            onFetchExperiment(Gson().fromJson(response, object : TypeToken<T>() {}.type))
                    } catch (e: JsonSyntaxException) {
                        onError(e)
                    }
                },
                { error -> onError(error) }
            )
        }

        fun logEvent(context: Context, name: String) {
            logEvent(context, name, null)
        }

        fun logEvent(context: Context, name: String, parameters: Bundle?) {
            // A new object per call, e.g. no targeting and user properties {"a":1} give
            // {"user_properties":{"a":1}} before event properties are added.
            val freeJson: JSONObject = JSONObject()
            freeJson.put("pre_segment", targetingProperties)
            freeJson.put("user_properties", userProperties)

            // If converting the Bundle throws, the error is logged and the event is still tracked,
            // just without event_properties.
            try {
                if (parameters != null) {
                    // Bundle's values are read entry by entry and serialised through Gson
                    freeJson.put(
                        "event_properties",
                        JSONObject(Gson().toJson(parameters.keySet().associateWith { parameters.get(it) }))
                    )
                }
            } catch (error: Exception) {
                Log.e(TAG, error.message.toString())
            }

            VertebraTracker.setAction { act ->
                act.setType("event")
                act.setKind("feedback")
                act.setName("arbiter_feedback")
            }
            .setFeedback { fb ->
                fb.setTarget_experiments(PreferenceUtil.getEvent(context, name))
                // Milliseconds since the epoch at the time of the call; the target experiments
                // above come from the event lists stored by fetchEventInfo.
                fb.setFeedback_timestamp(Date().getTime())
                fb.setEvent_name(name)
            }
            .setFree(freeJson)
            .track()
        }

        fun setWebView(webView: WebView) {
            val sync: SyncResponse? = PreferenceUtil.getSyncResponse(webView.getContext())

            val experiment = PreferenceUtil.getExperimentAll(webView.getContext())
            val allDataJson = JSONObject()
            // Only the first sync entry supplies the xid values; a missing or empty list leaves
            // out the "id" section.
            if (sync?.data != null) {
                if (sync.data.isNotEmpty()) {
                    val xidJsonObject: JSONObject = JSONObject()
                    xidJsonObject.put("cid", sync.data[0].cid)
                    xidJsonObject.put("did", sync.data[0].did)
                    xidJsonObject.put("sid", sync.data[0].sid)
                    allDataJson.put("id", JSONObject().put("xid", xidJsonObject))
                }
            }

            // Copies the stored experiments into a JSON object keyed the same way.
            if (experiment.isNotEmpty()) {
                val experimentJson = JSONObject()
                for (key in experiment.keys) {
                    experimentJson.put(key, experiment.get(key))
                }
                allDataJson.put("experiment", experimentJson)
            }

            allDataJson.put("property", userProperties)
            // The JSON is inlined as a JavaScript literal, so the page must define
            // KepArbiter.setAllData; the result is ignored because the callback is null.
            webView.evaluateJavascript("KepArbiter.setAllData($allDataJson);", null)
        }
    }
}
