/*
 * Replaces the WebView's chrome client with one that grants protected media (DRM) permission
 * requests from the page. This lets encrypted video play without asking the user.
 */
package at.orf.android.video

import android.annotation.TargetApi
import android.os.Build
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun WebView.grantDrmPermission() {
    this.webChromeClient = object : WebChromeClient() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            val resources = request.resources
            // Only the first protected media resource found is granted, even when the request
            // lists others. A request without one goes to the default handler, which denies it.
            for (resource in resources) {
                if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID == resource) {
                    request.grant(arrayOf(resource))
                    return
                }
            }
            super.onPermissionRequest(request)
        }
    }
}
