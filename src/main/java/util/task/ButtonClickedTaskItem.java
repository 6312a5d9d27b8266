/*
 * Task item whose start just returns a generated unique ID; cancelling does nothing.
 */
package util.task;

import util.misc.utils;

public class ButtonClickedTaskItem extends TaskItem {

    @Override
    public int DoTask() {

        return utils.generateUniqueID();
    }

    @Override
    public void CancelTask() {

    }
}
