/*
 * The three bands a tuner can select, scan and report stations for.
 */
package eu.cyrilor.digilogradio

enum class RadioBand {
    AM,
    FM,
    DAB,
}
