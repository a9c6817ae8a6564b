package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.sources.BuyOptions

/** Look up where this song can be bought on iTunes. */
suspend fun lookUpOffer(query: String): BuyOptions.Offer? = BuyOptions.iTunes(query)
