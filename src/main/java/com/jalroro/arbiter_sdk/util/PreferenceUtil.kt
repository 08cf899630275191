/*
 * Keeps SDK state as JSON strings, encoded with Gson, in one private SharedPreferences file. Three
 * separate keys hold cached event lists, experiment values per URL, and the sync response. Every
 * write uses commit, which blocks until the value is written. Every read parses the stored string
 * again on each call. The readers fall back in different ways: the event and sync readers return
 * null, and the experiment reader returns an empty map.
 */
package com.jalroro.arbiter_sdk.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalroro.arbiter_sdk.dao.response.ActionEventResponse
import com.jalroro.arbiter_sdk.dao.response.SyncResponse

/**
 * shared 처리 클래스
 *
 */
internal object PreferenceUtil {
    private val TAG = PreferenceUtil::class.java.simpleName
    private val PREF_FILE_NAME = "ARBITER_PREF"
    private val PREF_EVENT_STORAGE = "PREF_EVENT_STORAGE"
    private val PREF_EXPERIMENT_STORAGE = "PREF_EXPERIMENT_STORAGE"
    private val PREF_ID_STORAGE = "PREF_ID_STORAGE"

    /**
     * @param context Context
     * @return SharedPreferences.Editor
     */
    private fun getEditPreference(context: Context): SharedPreferences.Editor {
        val pref: SharedPreferences =
            context.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE)
        return pref.edit()
    }

    /**
     * @param context Context
     * @return SharedPreferences
     */
    private fun getReadPreference(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE)
    }

    /**
     * 이벤트 저장
     * @param context Context
     * @param events 이벤트 리스트
     */
    fun putEvents(context: Context, events: ActionEventResponse) {
        getEditPreference(context).putString(
            PREF_EVENT_STORAGE,
            Gson().toJson(events)
        ).commit()
    }

    /**
     * 이벤트 가져오기
     * @param context Context
     * @return ActionEventResponse?
     */
    fun getEvents(context: Context): ActionEventResponse? {
        // With nothing stored, the string is empty. Gson returns null for empty input, so the
        // caller gets null rather than an exception.
        val eventsString = getReadPreference(context)
            .getString(PREF_EVENT_STORAGE, "") ?: ""

        return try {
            Gson().fromJson(
                eventsString,
                ActionEventResponse::class.java
            )
        } catch (e: JsonSyntaxException) {
            // Only malformed JSON is caught here. Any other exception from parsing reaches the
            // caller.
            null
        }
    }

    /**
     * Maps an event name to the matching list field of the stored response. An unknown name, or
     * nothing stored, gives null.
     */
    fun getEvent(context: Context, eventName: String): List<String>? {
        return (getEvents(context)?.let { events ->
            when (eventName) {
                "view_promotion" -> {
                    events.view_promotion
                }

                "click" -> {
                    events.click
                }

                "visit" -> {
                    events.visit
                }

                "purchase" -> {
                    events.purchase
                }

                "cxv" -> {
                    events.cxv
                }

                "test" -> {
                    events.test
                }

                else -> {
                    null
                }
            }
        })
    }

    /**
     * 이벤트 삭제
     * @param context Context
     */
    fun clearEvents(context: Context) {
        getEditPreference(context).remove(PREF_EVENT_STORAGE).commit()
    }

    /**
     * Read-modify-write of the whole map: a second value for the same url replaces the first.
     * Nothing locks this sequence, so two concurrent callers can lose one of their updates.
     */
    fun putExperiment(context: Context, url:String, experiment: String) {
        val experiments = getExperimentAll(context).apply {
            put(url, experiment)
        }

        getEditPreference(context).putString(
            PREF_EXPERIMENT_STORAGE,
            Gson().toJson(experiments)
        ).commit()
    }

    fun getExperiment(context: Context, url: String): String {
        val experiments = getExperimentAll(context)

        // A url with no stored value returns the empty string, not null.
        return experiments[url] ?: ""
    }

    /**
     * @param context Context
     * @return HashMap<String, String>
     */
    fun getExperimentAll(context: Context): HashMap<String, String> {
        try {
            val experimentString = getReadPreference(context)
                .getString(PREF_EXPERIMENT_STORAGE, "") ?: ""

            // For an empty stored string Gson returns null, so the cast throws. The catch below
            // then turns that into an empty map.
            return Gson().fromJson(
                experimentString,
                HashMap<String, String>().javaClass
            ) as HashMap<String, String>
        } catch (error: Exception) {
            Log.e(TAG, error.message.toString())

            // Any failure, including unparsable JSON, is logged and yields a fresh empty map, so
            // putExperiment then starts from nothing.
            return HashMap()
        }
    }

    fun putSyncResponse(context: Context, sync: SyncResponse) {
        getEditPreference(context).putString(
            PREF_ID_STORAGE,
            Gson().toJson(sync)
        ).commit()
    }

    /**
     * Same fallback as getEvents: empty or malformed storage gives null.
     */
    fun getSyncResponse(context: Context): SyncResponse? {
        val syncString = getReadPreference(context)
            .getString(PREF_ID_STORAGE, "") ?: ""

        return try {
            Gson().fromJson(
                syncString,
                SyncResponse::class.java
            )
        } catch (e: JsonSyntaxException) {
            null
        }
    }
}
