package app.messaging

import app.relay.AddressList

/**
 * What a server signs for this phone: the client certificate it issued for the device key (cert),
 * its own signing key as X.509 SubjectPublicKeyInfo (sign), and the address list as JSON text
 * (listText) with its signature (sig), already checked and parsed into addressList.
 */
class SignedRemote(
    @JvmField val cert: ByteArray,
    @JvmField val sign: ByteArray,
    @JvmField val listText: String,
    @JvmField val sig: ByteArray,
    @JvmField val addressList: AddressList,
)
