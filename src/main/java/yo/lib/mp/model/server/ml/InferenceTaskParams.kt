/*
 * Pairs a remote file id with a task id to identify one server inference job.
 */
package yo.lib.mp.model.server.ml

class InferenceTaskParams(val fileId: String, val taskId: Long) {
    override fun toString(): String {
        return "f=$fileId, t=$taskId"
    }
}
