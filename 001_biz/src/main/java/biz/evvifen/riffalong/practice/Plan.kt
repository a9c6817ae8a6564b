package biz.evvifen.riffalong.practice

import biz.evvifen.riffalong.pro.ProStore

/** Whether the Pro part of the app may be used, decided from the store's Pro flag. */
enum class Plan {
    Free, Pro;

    companion object {
        /**
         * Read on each access, so it follows the flag's current value.
         */
        val current: Plan
            get() = if (ProStore.isPro.value) Plan.Pro else Plan.Free
    }
}
