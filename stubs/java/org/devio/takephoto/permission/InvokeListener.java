/* Stand-in for TakePhoto (org.devio.takephoto), which no registry serves: asked before every call
 * on the TakePhoto proxy whether it may go ahead. */
package org.devio.takephoto.permission;

import org.devio.takephoto.model.InvokeParam;

public interface InvokeListener {
    /**
     * WAIT holds the call back until the permission answer comes.
     */
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
