/*
 * Callbacks for an authorization flow: success with a result bundle, client exception, error or
 * cancellation.
 */
package unnamed;

import android.os.Bundle;

public interface AuthListener
{
    void onComplete(final Bundle p0);
    
    void onWeiboException(final ClientException p0);
    
    void onError(final AuthError p0);
    
    void onCancel();
}
