package landscape2

import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

open class SpineItem(
    landscape: Landscape,
    private val atlasPath:String,
    private val skelPaths:Array<String>,
    fileName:String, id:Int
):LandscapeFileDownload(landscape, fileName, id) {
    var obj: SpineObject? = null;


    override fun onFinished() {

        // Building is deferred to the landscape's thread, so getRenderer() and getDir() are read
        // only when the task runs.
        val t = DeferredTask(this.landscape.threadController, object : TaskBuilder {
            override fun build(): Task2 {

                var t = SpineLoadTask(this@SpineItem.landscape.getRenderer(), this@SpineItem.targetDir.getPath(), atlasPath,  skelPaths);
                t.setOnFinishCallbackFun(fun(itt: TaskEvent){

                    this@SpineItem.run {
                        val task = itt.getTask() as SpineLoadTask;
                        // obj is set only on success without cancellation; otherwise it stays
                        // null.
                        if (task.isSuccess() && !task.isCancelled())
                        {
                            this.obj = task.obj;
                        }
                    }
                })
                return t;
            }
        })

        add(t)
    }
}
