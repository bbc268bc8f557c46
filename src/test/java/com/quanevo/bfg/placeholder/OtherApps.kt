/*
 * Registers a package with Robolectric's package manager. The package gets one provider at the
 * given authority and a single signature made from the signer string's bytes. Apps installed with
 * the same signer string therefore carry equal signatures.
 */
package com.quanevo.bfg.placeholder

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import org.robolectric.Shadows.shadowOf

// Other apps installed beside this one: a package with a provider at authority, signed by signer
object OtherApps {
    fun install(context: Context, packageName: String, authority: String, signer: String = "quanevo") {
        val provider = ProviderInfo()
        provider.packageName = packageName
        provider.name = "$packageName.Provider"
        provider.authority = authority
        val info = PackageInfo()
        info.packageName = packageName
        info.providers = arrayOf(provider)
        info.signatures = arrayOf(Signature(signer.toByteArray()))
        shadowOf(context.packageManager).installPackage(info)
    }
}
