/*
 * Rejects any region or view id that the sequence does not list.
 */
package art.dinkel.sabai

data class MassageStep(val regionId: String, val view: String) {
    init {
        require(regionId in MassageSequence.regionIds)
        require(view in MassageSequence.views)
    }
}
