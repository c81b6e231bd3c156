/*
 * Computes the SHA-1 fingerprint of this app's first signing certificate. getSignatureSha1 reads
 * the signature from PackageManager, parses it as an X.509 certificate, digests its encoding, and
 * formats the bytes through bytesToHex as colon-separated uppercase hex.
 */
package com.sec.free.vpn.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object SignatureHelper {

    private fun bytesToHex(bytes: ByteArray): String {
        val hex = StringBuilder(bytes.size * 2)
        for (i in bytes.indices) {
            // Negative bytes sign-extend to eight hex digits, so only the last two are kept, and
            // single digits get a leading zero. Bytes 0x0A and 0xAB become "0A:AB".
            var temp = Integer.toHexString(bytes[i].toInt())
            if (temp.length == 1) {
                temp = "0$temp"
            }
            if (temp.length > 2) {
                temp = temp.substring(temp.length - 2, temp.length)
            }
            hex.append(temp.toUpperCase())
            if (i < bytes.size - 1) {
                hex.append(':')
            }
        }
        return hex.toString()
    }

    fun getSignatureSha1(context: Context): String? {
        val manager = context.packageManager
        var info: PackageInfo? = null
        try {
            info = manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Only the first signature is used. This and the later !! dereferences throw if an earlier
        // step failed, so null is returned only for the two exceptions caught below.
        val sig = info!!.signatures[0]
        val input = ByteArrayInputStream(sig.toByteArray())
        var factory: CertificateFactory? = null
        try {
            factory = CertificateFactory.getInstance("X509")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var cert: X509Certificate? = null
        try {
            cert = factory!!.generateCertificate(input) as X509Certificate
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val digestSha1 = MessageDigest.getInstance("SHA1")
            return bytesToHex(digestSha1.digest(cert!!.encoded))
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: CertificateEncodingException) {
            e.printStackTrace()
        }
        return null
    }
}
