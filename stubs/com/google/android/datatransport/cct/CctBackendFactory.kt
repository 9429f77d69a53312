// Stand-in for the transport runtime's "cct" backend factory, made by name from the manifest's
// meta-data. The transport runtime is not served here.
package com.google.android.datatransport.cct

/**
 * Empty, unlike the real class, which implements BackendFactory.
 */
class CctBackendFactory
