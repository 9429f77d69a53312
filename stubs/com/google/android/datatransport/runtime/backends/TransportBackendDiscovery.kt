// Stand-in for the transport runtime's discovery service: the manifest's meta-data on it names the
// backends. The transport runtime is not served here.
package com.google.android.datatransport.runtime.backends

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TransportBackendDiscovery : Service() {
  override fun onBind(intent: Intent): IBinder? = null
}
