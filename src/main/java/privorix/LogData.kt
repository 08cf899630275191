/*
 * Builds one tracker log step by step and hands it to VertebraTracker. The tracker's newLog gives
 * each log its own copies of the shared sections, so a log's setters and setFree never touch the
 * tracker's state or other logs. The set methods return the log itself for chaining. track passes
 * the log to VertebraTracker.track, which drops it while the tracker has no queue.
 */
package privorix

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONObject

/**
 * One tracker log. It starts with copies of the tracker-wide common, id and free sections; each
 * section serialises with its snake_case field names, and free data as plain JSON.
 */
class LogData internal constructor(
    private val common: Common,
    private val id: Id,
    private val free: JsonObject
) {
    /**
     * These stay null until their setter runs. Each setter builds a fresh section, so a second
     * call replaces the first instead of adding to it.
     */
    private var action: Action? = null
    private var feedback: Feedback? = null
    private var experiment: Experiment? = null

    fun setAction(block: (Action) -> Unit) = apply { action = Action().also(block) }

    fun setFeedback(block: (Feedback) -> Unit) = apply { feedback = Feedback().also(block) }

    fun setExperiment(block: (Experiment) -> Unit) = apply { experiment = Experiment().also(block) }

    // Keys given here replace the tracker-wide free data of the same name.
    fun setFree(free: JSONObject) = apply { merge(this.free, free) }

    fun track() = VertebraTracker.track(this)

    /**
     * Being a data class, it gives each log its own section through copy(), and the setters then
     * change only that copy.
     */
    data class Common(
        private var svcdomain: String? = null,
        private var service_name: String? = null,
        private var service_id: String? = null,
        private var deployment: DeploymentType? = null
    ) {
        fun setSvcdomain(svcdomain: String) { this.svcdomain = svcdomain }
        fun setService_name(service_name: String) { this.service_name = service_name }
        fun setService_id(service_id: String) { this.service_id = service_id }
        fun setDeployment(deployment: DeploymentType) { this.deployment = deployment }
    }

    data class Id(private var custom_id: String? = null, private var adid: String? = null) {
        fun setCustom_id(custom_id: String) { this.custom_id = custom_id }
        fun setAdid(adid: String) { this.adid = adid }
    }

    class Action {
        private var type: String? = null
        private var kind: String? = null
        private var name: String? = null
        fun setType(type: String) { this.type = type }
        fun setKind(kind: String) { this.kind = kind }
        fun setName(name: String) { this.name = name }
    }

    class Feedback {
        private var target_experiments: List<String>? = null
        private var feedback_timestamp: Long? = null
        private var event_name: String? = null
        fun setTarget_experiments(target_experiments: List<String>?) { this.target_experiments = target_experiments }
        fun setFeedback_timestamp(feedback_timestamp: Long) { this.feedback_timestamp = feedback_timestamp }
        fun setEvent_name(event_name: String) { this.event_name = event_name }
    }

    class Experiment {
        private var experiment_info: String? = null
        private var impression_timestamp: Long? = null
        fun setExperiment_info(experiment_info: String) { this.experiment_info = experiment_info }
        fun setImpression_timestamp(impression_timestamp: Long) { this.impression_timestamp = impression_timestamp }
    }

    /**
     * The three sync cookie values, as XidJar.createXid returns them.
     */
    data class Xid(val fa_cid: String, val fa_did: String, val fa_sid: String)

    internal companion object {
        /**
         * Round-trips through the string form to move org.json data into a Gson tree. add replaces
         * a top-level key whole, with no deep merge: merging {"b":{"y":2}} into
         * {"a":1,"b":{"x":1}} gives {"a":1,"b":{"y":2}}.
         */
        fun merge(into: JsonObject, free: JSONObject) {
            JsonParser.parseString(free.toString()).asJsonObject.entrySet().forEach { into.add(it.key, it.value) }
        }
    }
}
