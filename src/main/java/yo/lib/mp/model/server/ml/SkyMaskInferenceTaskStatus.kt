/*
 * Parses an inference server's JSON task report into a status object holding the estimated
 * processing time, the file and task identifiers, and optional status and error strings. parseJson
 * returns null when either identifier is missing, so callers must handle a null result.
 */
package yo.lib.mp.model.server.ml

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

/*
Inference server returns data about task,
- task id
- processing time in milliseconds
- file id of file related to task
- status and error code
*/
class SkyMaskInferenceTaskStatus (
    val processingTime: Long,
    val taskParams: InferenceTaskParams,
    val errorCode: String?,
    val status: String?,
) {
    override fun toString(): String {
        return "time=$processingTime, $taskParams, e=$errorCode, s=$status"
    }

    companion object {
        /**
         * Compare errorCode against this value to detect that no sky was found in the image.
         */
        const val ERROR_SKY_NOT_FOUND = "sky_not_found"

        fun parseJson(json: JsonElement): SkyMaskInferenceTaskStatus? {
            // A missing processing time falls back to 1000 ms rather than rejecting the report.
            val processingTime: Long = JsonUtils.getLongOrDefault(json, "estimated_processing_time_in_milliseconds", 1000);
            val fileId = JsonUtils.getString(json, "file_id")
            if (fileId == null) {
                return null
            }
            // -1 marks an absent task id, so a report whose task_id really is -1 is rejected too.
            val taskId = JsonUtils.getLongOrDefault(json, "task_id", -1)
            if (taskId == -1L) {
                return null
            }
            val status = JsonUtils.getString(json, "status")
            val errorCode = JsonUtils.getString(json, "error_code")

            val taskParams = InferenceTaskParams(fileId, taskId)
            return SkyMaskInferenceTaskStatus(
                processingTime,
                taskParams,
                errorCode,
                status
            )
        }
    }
}
