// Stand-in for the web ordering SDK's navigation callbacks.
package com.venuenext.vnwebsdk.protocol;

import com.venuenext.vnwebsdk.types.VNWebPageType;

public interface VNNavigationControllerInterface {

    /** The SDK is done: the host screen may close. */
    void vnFinish();

    /** The SDK is done with a page that the given host class opened. */
    void vnFinish(VNWebPageType pageType, String originClass);

    void vnDidDismissWebView(VNWebPageType pageType);
}
