/*
 * Decides whether a published offer may replace the installed library; require throws
 * IllegalArgumentException on a downgrade or on a reused release number with a different token.
 */
package com.telrania.playback

object LibraryOfferPolicy {
    /**
     * Example with installed release 3 and token "a": offer 4 gives true, offer 3 "a" gives false,
     * offer 3 "b" or offer 2 throws; a blank installed token skips the token check.
     */
    fun newer(installedRelease: Int, installedToken: String, offer: LibraryOffer): Boolean {
        require(offer.release >= installedRelease) {
            "The published library is older than your installed version. Existing library is preserved."
        }
        require(offer.release != installedRelease || installedToken.isBlank() || installedToken == offer.token) {
            "The published manifest changed without a new release number. Existing library is preserved."
        }
        return offer.release > installedRelease
    }
    /**
     * Passes only for mode update or redownload, an expectedToken equal to the offer's, and a
     * strictly newer release.
     */
    fun confirmed(mode: String, expectedToken: String, offer: LibraryOffer, installedRelease: Int, installedToken: String) {
        require(mode in listOf("update", "redownload") && expectedToken == offer.token) { "Check for updates again before confirming" }
        require(newer(installedRelease, installedToken, offer)) {
            "Your library is already up to date. Update and redownload are blocked."
        }
    }
}
