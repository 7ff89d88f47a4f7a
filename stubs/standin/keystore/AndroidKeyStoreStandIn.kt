// Stand-in for Android's "AndroidKeyStore" JCA provider, which does not exist under Robolectric.
// It keeps EC key pairs (KeyPairGenerator "EC") and AES keys (KeyGenerator "AES") under their
// KeyGenParameterSpec alias, in memory or, when install is given a directory, in a file there so a
// restarted app process finds its keys again. Keys are ordinary software keys. The host side of a
// run (a test or a start harness) calls install(); the app never does.
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private val entries = LinkedHashMap<String, Any>()
    private var file: File? = null

    /** Registers the provider once; with a directory, keys persist in it across processes. */
    @JvmStatic
    @JvmOverloads
    fun install(directory: File? = null) = synchronized(entries) {
        if (directory != null && file == null) {
            directory.mkdirs()
            file = File(directory, "android-keystore-stand-in.bin").also(::read)
        }
        // A provider left by another Robolectric sandbox holds that sandbox's Android classes.
        val present = Security.getProvider(NAME)
        if (present != null && present.javaClass != StandInProvider::class.java) Security.removeProvider(NAME)
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    internal fun get(alias: String): Any? = synchronized(entries) { entries[alias] }

    internal fun aliases(): List<String> = synchronized(entries) { entries.keys.toList() }

    internal fun put(alias: String, entry: Any) = synchronized(entries) { entries[alias] = entry; write() }

    internal fun remove(alias: String) = synchronized(entries) { entries.remove(alias); write() }

    private fun write() {
        val target = file ?: return
        DataOutputStream(target.outputStream().buffered()).use { output ->
            output.writeInt(entries.size)
            for ((alias, entry) in entries) {
                output.writeUTF(alias)
                when (entry) {
                    is KeyPair -> {
                        output.writeByte(1)
                        output.writeUTF(entry.public.algorithm)
                        output.writeBlob(entry.public.encoded)
                        output.writeBlob(entry.private.encoded)
                    }
                    is SecretKey -> {
                        output.writeByte(2)
                        output.writeUTF(entry.algorithm)
                        output.writeBlob(entry.encoded)
                    }
                }
            }
        }
    }

    private fun read(source: File) {
        if (!source.isFile) return
        DataInputStream(source.inputStream().buffered()).use { input ->
            repeat(input.readInt()) {
                val alias = input.readUTF()
                entries[alias] = when (input.readByte().toInt()) {
                    1 -> {
                        val factory = KeyFactory.getInstance(input.readUTF())
                        val public = factory.generatePublic(X509EncodedKeySpec(input.readBlob()))
                        KeyPair(public, factory.generatePrivate(PKCS8EncodedKeySpec(input.readBlob())))
                    }
                    else -> {
                        val algorithm = input.readUTF()
                        SecretKeySpec(input.readBlob(), algorithm)
                    }
                }
            }
        }
    }

    private fun DataOutputStream.writeBlob(bytes: ByteArray) {
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readBlob(): ByteArray = ByteArray(readInt()).also(::readFully)
}

private class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
        put("KeyPairGenerator.EC", StandInKeyPairGenerator::class.java.name)
        put("KeyGenerator.AES", StandInKeyGenerator::class.java.name)
    }
}

/** Carries the public key of a stored pair, as the keystore's self-signed certificate would. */
private class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * Both verify overloads accept any key without checking a signature, whereas a real X.509
     * certificate's verify throws when the signature does not match.
     */
    override fun verify(key: PublicKey) = Unit
    override fun verify(key: PublicKey, sigProvider: String) = Unit
    override fun toString(): String = "AndroidKeyStore stand-in certificate"
    override fun getPublicKey(): PublicKey = key
}

class StandInKeyStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? =
        when (val entry = AndroidKeyStoreStandIn.get(alias)) {
            is KeyPair -> entry.private
            is SecretKey -> entry
            else -> null
        }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        engineGetCertificate(alias)?.let { arrayOf(it) }

    override fun engineGetCertificate(alias: String): Certificate? =
        (AndroidKeyStoreStandIn.get(alias) as? KeyPair)?.let { StandInCertificate(it.public) }

    /**
     * Returns the time of each call rather than when the entry was stored, as the real keystore
     * reports it.
     */
    override fun engineGetCreationDate(alias: String): Date? = AndroidKeyStoreStandIn.get(alias)?.let { Date() }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        when (key) {
            is SecretKey -> AndroidKeyStoreStandIn.put(alias, key)
            is PrivateKey -> AndroidKeyStoreStandIn.put(alias, KeyPair(requireNotNull(chain?.firstOrNull()).publicKey, key))
            else -> throw UnsupportedOperationException("Unsupported key")
        }
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Encoded key entries are not supported")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificate entries are not supported")

    override fun engineDeleteEntry(alias: String) = AndroidKeyStoreStandIn.remove(alias)

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(AndroidKeyStoreStandIn.aliases())

    override fun engineContainsAlias(alias: String): Boolean = AndroidKeyStoreStandIn.get(alias) != null

    override fun engineSize(): Int = AndroidKeyStoreStandIn.aliases().size

    override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? =
        AndroidKeyStoreStandIn.aliases().firstOrNull { engineGetCertificate(it)?.publicKey == cert.publicKey }

    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class StandInKeyPairGenerator : KeyPairGeneratorSpi() {
    private var alias: String? = null
    private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")
    private var random: SecureRandom? = null

    /**
     * Accepts a bare key size and later yields a pair stored under no alias, while the real
     * generator rejects initialization without a KeyGenParameterSpec.
     */
    override fun initialize(keysize: Int, random: SecureRandom?) {
        this.random = random
    }

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        // Only the alias and curve are read from the spec; its purposes, digests and
        // user-authentication requirements are ignored here, while the real keystore enforces them
        // when the key is used.
        alias = spec.keystoreAlias
        spec.algorithmParameterSpec?.let { curve = it }
        this.random = random
    }

    override fun generateKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(curve, random ?: SecureRandom())
        val pair = generator.generateKeyPair()
        alias?.let { AndroidKeyStoreStandIn.put(it, pair) }
        return pair
    }
}

class StandInKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random: SecureRandom = SecureRandom()

    /**
     * The real AES generator refuses initialization without a KeyGenParameterSpec; here both
     * spec-less overloads are accepted and the key they produce is kept under no alias.
     */
    override fun engineInit(random: SecureRandom?) {
        random?.let { this.random = it }
    }

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        alias = spec.keystoreAlias
        if (spec.keySize > 0) bits = spec.keySize
        random?.let { this.random = it }
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        bits = keysize
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        alias?.let { AndroidKeyStoreStandIn.put(it, key) }
        return key
    }
}
