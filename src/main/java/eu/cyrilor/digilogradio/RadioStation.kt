/*
 * Immutable description of one station; only id, name and frequencyLabel are required, and the
 * rest default to null.
 */
package eu.cyrilor.digilogradio

data class RadioStation(
    val id: String,
    val name: String,
    val frequencyLabel: String,
    val logoUrl: String? = null,
    val frequencyHz: Long? = null,
    val serviceId: Long? = null,
    val ensembleName: String? = null,
    val subchannel: Int? = null,
    val codec: String? = null,
    val bitrateKbps: Int? = null,
) {
    /**
     * Built once from name and frequencyLabel in the constructor, so copy() recomputes both.
     */
    val displayName: String = "$name  $frequencyLabel"
    val shortLabel: String = "$name\n$frequencyLabel"
}
