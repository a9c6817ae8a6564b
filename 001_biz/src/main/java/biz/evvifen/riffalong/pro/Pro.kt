package biz.evvifen.riffalong.pro

/**
 * Product ids of the Pro subscriptions and the limit of the free tier.
 */
object Pro {
    /** Monthly subscription product id. */
    const val MONTHLY_ID = "riffalong.pro.monthly"

    /** Yearly subscription product id. */
    const val YEARLY_ID = "riffalong.pro.yearly"

    /** How many songs a free user can add per calendar month; Pro is unlimited. */
    const val FREE_SONGS_PER_MONTH = 3
}
