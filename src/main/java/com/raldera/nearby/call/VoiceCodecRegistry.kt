/*
 * Finds supported codecs by name or id.
 */
package com.raldera.nearby.call

object VoiceCodecRegistry {
    private val codecs: List<VoiceCodec> = listOf(ImaAdpcmVoiceCodec, Pcm16VoiceCodec)
    val offeredNames: List<String> = codecs.map { it.name }

    /**
     * List order sets local preference: ImaAdpcm is chosen over Pcm16 when the remote offers both,
     * and null is returned when no name matches.
     */
    fun select(remoteOffered: List<String>): VoiceCodec? =
        codecs.firstOrNull { it.name in remoteOffered }

    fun byName(name: String): VoiceCodec? = codecs.firstOrNull { it.name == name }

    fun byId(id: Byte): VoiceCodec? = codecs.firstOrNull { it.id == id }
}
