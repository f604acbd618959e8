package at.orf.android.video

import android.annotation.TargetApi
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

@TargetApi(21)
fun WebView.grantDrmPermission() {
    this.webChromeClient = object : WebChromeClient() {
        @TargetApi(21)
        override fun onPermissionRequest(request: PermissionRequest) {
            val resources = request.resources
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
